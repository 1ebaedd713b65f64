package dev.jalrelor.fitconnect.core.http.api;

import java.io.IOException;
import java.util.Map;

/**
 * Sends requests and parses the answer as the requested type. A body that is not already a
 * request body of the underlying client is sent as JSON.
 */
public interface HttpService {

    <T> HttpResponse<T> put(String url, Map<String, String> headers, Object body, Class<T> responseType) throws IOException;

    <T> HttpResponse<T> post(String url, Map<String, String> headers, Object body, Class<T> responseType) throws IOException;
}
