/*
 * Unchecked exception for failed REST calls, with a message and a cause that may be null.
 */
package dev.jalrelor.fitconnect.core.http.api;

public class RestApiException extends RuntimeException {

    public RestApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
