/*
 * Holds an endpoint and an already serialized JSON string in final fields, so neither changes
 * after construction; the package-private constructor leaves creation to this package, e.g.
 * LogEvent.copyAsImmutable.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

/**
 * A frozen copy of a LogEvent, safe to hand to the sending thread.
 */
public final class ImmutableLogEvent implements ILogEvent {
    private final String endpoint;
    private final String jsonString;

    ImmutableLogEvent(String endpoint, String jsonString) {
        this.endpoint = endpoint;
        this.jsonString = jsonString;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getJsonString() {
        return jsonString;
    }

    @Override
    public String toString() {
        // Prints only the endpoint, which keeps the body out of log output.
        return "ImmutableLogEvent{" + endpoint + "}";
    }
}
