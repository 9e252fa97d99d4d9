/*
 * Keeps the HTTP status beside the message, so a catch block can branch on the code without
 * parsing text.
 */
package http;

/**
 * A member service answer with an error status; the message is the one the answer carried, if any.
 */
public class HttpErrorException extends Exception {
    private final int statusCode;

    public HttpErrorException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
