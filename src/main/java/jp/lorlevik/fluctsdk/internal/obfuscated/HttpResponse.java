/*
 * Immutable result of one exchange. It is built only inside this package, by HttpClient, which
 * never passes a null body.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

/**
 * The status and body an HTTP request got back, with the request itself.
 */
public class HttpResponse {
    private final HttpRequest request;
    /**
     * Holds any status, error statuses included; ErrorCodeMapper reads it to choose an error code.
     */
    private final int statusCode;
    private final String body;

    HttpResponse(HttpRequest request, int statusCode, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
