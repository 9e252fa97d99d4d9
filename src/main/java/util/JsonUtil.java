/*
 * Builds one Gson eagerly inside a singleton. getGson and the static toJson share that instance,
 * so saving objects and reading them back use the same settings.
 */
package util;

import com.google.gson.Gson;

/**
 * One shared Gson instance for saving objects as JSON and reading them back.
 */
public class JsonUtil {

    private static final JsonUtil instance = new JsonUtil();

    private final Gson gson = new Gson();

    private JsonUtil() {
    }

    public static JsonUtil getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }

    public static String toJson(Object value) {
        return instance.gson.toJson(value);
    }
}
