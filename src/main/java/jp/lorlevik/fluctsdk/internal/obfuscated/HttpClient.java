/*
 * Performs one blocking HTTP exchange. It opens a connection to the request URL, applies the
 * timeout, method and headers, writes the body for a POST, and then reads the whole reply into an
 * HttpResponse. The connection is always disconnected, even when a step throws. Because execute
 * blocks on the network, it must run off the Android main thread.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one HttpRequest over HttpURLConnection. A POST sends the request's tag as its body. Any
 * status is returned as a response; only transport failures throw.
 */
public class HttpClient {
    /**
     * The same value limits both connecting and reading, so each phase may take this long on its
     * own; set it before execute.
     */
    private int timeoutMillis = 10000;

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A POST with no tag sends no body at all.
            if (request.getMethod() == HttpMethod.POST && request.getTag() != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(request.getTag().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or above is read from the error stream, since getInputStream throws
            // for those statuses.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null, for example when there is no error body; the body is
            // then empty rather than null.
            return new HttpResponse(request, status, in == null ? "" : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
