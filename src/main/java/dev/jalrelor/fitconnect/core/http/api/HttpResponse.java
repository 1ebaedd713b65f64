package dev.jalrelor.fitconnect.core.http.api;

/**
 * A 2xx answer; body is null for Void.
 */
public record HttpResponse<T>(T body) {
}
