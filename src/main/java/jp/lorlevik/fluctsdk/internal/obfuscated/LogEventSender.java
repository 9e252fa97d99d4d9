/*
 * Sends logged events to the server as JSON. sendByEndpoint groups the given events by their
 * endpoint, and each group becomes one POST whose body is a JSON array of the events' JSON
 * strings, built by createRequest and executed on a client taken fresh from the ClientFactory.
 * Each result pairs the response, or null when the request threw IOException, with that group's
 * events. isSuccessful then decides from the response whether the group counts as sent. The static
 * helpers also build requests and log messages for other callers.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.logevent.ILogEvent;

/**
 * サーバサイドに計測データを送信するクラス
 */
public class LogEventSender<T extends ILogEvent> {
    private final LogWriter logWriter;
    private final Context context;
    private final ClientFactory clientFactory;

    /**
     * Used when no factory is injected; each call returns a new client with its timeout set to
     * 10000.
     */
    private static HttpClient createDefaultClient() {
        HttpClient httpClient = new HttpClient();
        httpClient.setTimeout(10000);
        return httpClient;
    }

    public LogEventSender(Context context, LogWriter logWriter) {
        this(context, logWriter, new ClientFactory() {
            @Override
            public HttpClient createClient() {
                return createDefaultClient();
            }
        });
    }

    LogEventSender(Context context, LogWriter logWriter, ClientFactory clientFactory) {
        // Keeps the application context rather than the one passed in, so the sender does not hold
        // an Activity or other short-lived context.
        this.context = context.getApplicationContext();
        this.logWriter = logWriter;
        this.clientFactory = clientFactory;
    }

    /**
     * Grouping keeps input order within each endpoint, but HashMap key order decides the order of
     * batches in the result. Example: events for A, B, A give two requests, one with both A events
     * and one with the B event; an empty list sends nothing and returns an empty list.
     */
    public List<Pair<HttpResponse, List<T>>> sendByEndpoint(List<T> sendLogEvents) {
        Map<String, List<T>> endpointClassifiedLogEvents = new HashMap<>();
        for (T logEvent : sendLogEvents) {
            final String endpoint = logEvent.getEndpoint();
            if (!endpointClassifiedLogEvents.containsKey(endpoint)) {
                endpointClassifiedLogEvents.put(endpoint, new LinkedList<T>());
            }
            endpointClassifiedLogEvents.get(endpoint).add(logEvent);
        }
        List<Pair<HttpResponse, List<T>>> pairList = new LinkedList<>();
        for (String endpoint : new ArrayList<>(endpointClassifiedLogEvents.keySet())) {
            pairList.add(sendEndpointBatch(endpoint, endpointClassifiedLogEvents.get(endpoint)));
        }
        return pairList;
    }

    /**
     * An event whose endpoint differs from the batch endpoint is logged and left out of the body,
     * yet the returned pair still carries the whole targetLogEvents list.
     */
    private Pair<HttpResponse, List<T>> sendEndpointBatch(String endpoint, List<T> targetLogEvents) {
        List<String> jsonStringList = new LinkedList<>();
        for (T logEvent : targetLogEvents) {
            String tempEndpoint = logEvent.getEndpoint();
            if (!endpoint.equals(tempEndpoint)) {
                logWriter.warn("LogEventSender", String.format(Locale.ROOT,
                        "Internal error: Endpoint \"%s\" not \"%s\". Skipped.", tempEndpoint, endpoint
                ));
                continue;
            }
            jsonStringList.add(logEvent.getJsonString());
        }
        HttpRequest request = createRequest(context, endpoint, joinJsonArray(jsonStringList));
        HttpResponse response = sendRequest(request, clientFactory.createClient());
        return new Pair<>(response, targetLogEvents);
    }

    /**
     * Joins already-serialized objects with commas inside brackets without re-encoding them: {a}
     * and {b} give [{a},{b}], and an empty list gives [].
     */
    private static String joinJsonArray(List<String> jsonObjectList) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean head = true;
        for (String json : jsonObjectList) {
            if (head) {
                head = false;
            } else {
                sb.append(",");
            }
            sb.append(json);
        }
        sb.append("]");
        return sb.toString();
    }

    @NonNull
    public static String successMessage(int positiveTargetSize, @NonNull String endpoint) {
        return String.format(Locale.ROOT, "Succeeded to send %d LogEvents to %s", positiveTargetSize, endpoint);
    }

    @NonNull
    public static String insertedMessage(@NonNull ILogEvent logEvent) {
        return String.format(Locale.ROOT, "inserted %s, %s", logEvent, logEvent.getJsonString());
    }

    @NonNull
    public static HttpRequest createRequest(@Nullable Context context, @NonNull String endpoint, String jsonString) {
        // With a context the default user agent is initialized first; with null the request uses
        // whatever value DeviceInfoUtils already holds.
        if (context != null) {
            DeviceInfoUtils.initUserAgentDefault(context);
        }
        return createPostRequest(DeviceInfoUtils.getUserAgent(), endpoint, jsonString);
    }

    @NonNull
    public static HttpRequest createPostRequest(@NonNull String userAgent, @NonNull String endpoint, String jsonString) {
        return new HttpRequest.Builder(endpoint)
                .setMethod(HttpMethod.POST)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent)
                .setTag(jsonString)
                .build();
    }

    @Nullable
    private static HttpResponse sendRequest(@NonNull HttpRequest request,
                                            HttpClient httpClient) {
        // Any IOException is printed and turned into a null response, which isSuccessful treats as
        // a failure.
        try {
            return httpClient.execute(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 送信結果が成功とみなせるかを判定する
     * @param result httpリクエストの結果。null可
     * @return trueなら成功。送信済みとみなす。
     */
    public static boolean isSuccessful(@Nullable HttpResponse result) {
        if (result == null) {
            return false;
        }
        // Only a missing response or status 503 or 504 counts as failure; every other status, such
        // as 200, 404 or 500, counts as sent.
        if (result.getStatusCode() == 503 || result.getStatusCode() == 504) {
            return false;
        }
        return true;
    }

    /**
     * Lets the package-private constructor supply another HttpClient source; the public
     * constructor uses createDefaultClient.
     */
    interface ClientFactory {
        HttpClient createClient();
    }
}
