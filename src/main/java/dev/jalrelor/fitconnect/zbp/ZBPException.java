/*
 * Unchecked exception for ZBP failures. getApiException returns the direct cause only when it is a
 * RestApiException, and otherwise returns empty.
 */
package dev.jalrelor.fitconnect.zbp;

import dev.jalrelor.fitconnect.core.http.api.RestApiException;

import java.util.Optional;

public class ZBPException extends RuntimeException {

    public ZBPException(String message, Throwable cause) {
        super(message, cause);
    }

    public Optional<RestApiException> getApiException() {
        Throwable cause = getCause();
        if (cause instanceof RestApiException) {
            return Optional.of((RestApiException) cause);
        }
        return Optional.empty();
    }
}
