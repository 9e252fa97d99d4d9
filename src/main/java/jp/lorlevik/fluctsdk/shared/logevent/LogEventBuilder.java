/*
 * Accumulates fields into a JSONObject through put, with chained setters for error codes; build
 * wraps that same object, not a copy, in a LogEvent. LogEventDataProvider writes the shared app
 * and device fields through the package-private put.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import org.json.JSONException;
import org.json.JSONObject;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Collects the fields of one LogEvent.
 */
public class LogEventBuilder {
    private final String endpoint;
    final JSONObject json = new JSONObject();

    LogEventBuilder(String endpoint) {
        this.endpoint = endpoint;
    }

    /** Puts a value; a null value leaves the field out. */
    final void put(String key, Object value) {
        try {
            // putOpt skips a null key or value, so an earlier value under that key stays; a
            // non-null value replaces it. A JSONException, e.g. for a NaN number, surfaces as
            // IllegalArgumentException.
            json.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public LogEventBuilder setErrorCode(LorlevikErrorCode errorCode) {
        put("err", errorCode == null ? null : errorCode.getCode());
        return this;
    }

    public LogEventBuilder setErrorCode(int errorCode) {
        put("err", errorCode);
        return this;
    }

    public LogEventBuilder setAdnwErrorCode(String adnwErrorCode) {
        put("adnw_err", adnwErrorCode);
        return this;
    }

    public LogEvent build() {
        return new LogEvent(endpoint, json);
    }
}
