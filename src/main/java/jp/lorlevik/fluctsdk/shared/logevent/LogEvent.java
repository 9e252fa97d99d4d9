/*
 * Pairs an endpoint with a live JSONObject whose text is produced anew each time it is asked for;
 * copyAsImmutable freezes that text into an ImmutableLogEvent for handing off.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import org.json.JSONObject;

/**
 * One measured event: the endpoint it is sent to and its fields.
 */
public class LogEvent implements ILogEvent {
    private final String endpoint;
    private final JSONObject json;

    LogEvent(String endpoint, JSONObject json) {
        this.endpoint = endpoint;
        // Keeps the builder's object itself, so puts made on the builder after build still appear
        // in this event.
        this.json = json;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getJsonString() {
        return json.toString();
    }

    public ImmutableLogEvent copyAsImmutable() {
        return new ImmutableLogEvent(endpoint, json.toString());
    }

    /** One line for logcat: the event name followed by the fields. */
    public String logMessage() {
        return json.optString("event", "event") + ": " + json;
    }
}
