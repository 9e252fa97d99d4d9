/*
 * Describes one HTTP request as a URL, method, headers and tag, built through Builder. Builder
 * starts either from a URL string, with GET and empty maps, or from an existing request. It
 * collects query parameters with URL-encoded values, and build appends them to the URL before
 * parsing it.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;

public class HttpRequest {
    private final URL url;
    private final HttpMethod method;
    private final Map<String, String> headers;
    private final String tag;

    String getTag() {
        return this.tag;
    }

    Map<String, String> getHeaders() {
        return this.headers;
    }

    HttpMethod getMethod() {
        return this.method;
    }

    public URL getUrl() {
        return this.url;
    }

    private HttpRequest(URL url, HttpMethod method, String tag, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.tag = tag;
        this.headers = headers;
    }

    public static class Builder {
        private String urlString;
        private HttpMethod method;
        private final Map<String, String> headers;
        private final Map<String, String> queryParams;
        private String tag;

        /**
         * Reuses the source request's header map rather than copying it, so addHeader on this
         * builder also changes the headers the source request returns; query parameters start
         * empty.
         */
        public Builder(HttpRequest request) {
            this.urlString = request.getUrl().toString();
            this.method = request.getMethod();
            this.headers = request.getHeaders();
            this.tag = request.getTag();
            this.queryParams = new HashMap<>();
        }

        public Builder(String urlString) {
            this.urlString = urlString;
            this.method = HttpMethod.GET;
            this.headers = new HashMap<>();
            this.queryParams = new HashMap<>();
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public Builder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        /**
         * Adds "?" or "&" depending on whether the URL already holds a query, then appends
         * key=value& for each entry and drops the final "&". For example, {a:1, b:2} on a URL
         * without "?" adds ?a=1&b=2, in HashMap iteration order. A string that URL rejects becomes
         * an IllegalStateException.
         */
        public HttpRequest build() {
            if (!queryParams.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                if (urlString.contains("?")) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }
                for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(entry.getValue());
                    sb.append("&");
                }
                sb.delete(sb.length() - 1, sb.length());
                urlString += sb.toString();
            }

            URL url;
            try {
                url = new URL(this.urlString);
            } catch (MalformedURLException e) {
                throw new IllegalStateException("illegal URL: " + this.urlString);
            }

            return new HttpRequest(url, this.method, this.tag, this.headers);
        }

        /**
         * Only the value is encoded; the key goes into the URL as given, and a repeated key keeps
         * the last value.
         */
        public Builder addQueryParam(String key, String value) {
            queryParams.put(key, LorlevikUtils.urlEncode(value));
            return this;
        }
    }
}
