/*
 * Sends PUT and POST requests through one OkHttpClient built at construction and maps each answer
 * to a typed HttpResponse. Both public methods build an OkHttp request from the URL, header map
 * and body, convert the body in toRequestBody, and hand the request to execute. execute turns any
 * non-2xx status into a RestApiException and otherwise parses the body as JSON with a static
 * ObjectMapper, except when Void is requested.
 */
package dev.jalrelor.fitconnect.core.http.impl;

import dev.jalrelor.fitconnect.core.http.api.HttpResponse;
import dev.jalrelor.fitconnect.core.http.api.HttpService;
import dev.jalrelor.fitconnect.core.http.api.RestApiException;
import dev.jalrelor.fitconnect.core.http.config.HttpConfig;
import dev.jalrelor.fitconnect.zbp.internal.ObjectMapperProvider;

import java.io.IOException;
import java.net.Proxy;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tools.jackson.databind.ObjectMapper;

/**
 * HttpService on OkHttp. A null proxy, an empty interceptor list or a null SSL context leaves
 * OkHttp's default in place.
 */
public class DefaultHttpService implements HttpService {

    /**
     * RequestBody.create encodes the JSON string with this media type's UTF-8 charset.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by all instances and all threads; a configured Jackson mapper can be used
     * concurrently.
     */
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperProvider.createObjectMapper();

    private final OkHttpClient client;

    public DefaultHttpService(HttpConfig httpConfig) {
        this(httpConfig, null, List.of(), null);
    }

    public DefaultHttpService(HttpConfig httpConfig, Proxy proxy, List<Interceptor> interceptors, HttpClientSSLContext sslContext) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
        // Interceptors are added as application interceptors and run in list order.
        interceptors.forEach(builder::addInterceptor);
        if (sslContext != null) {
            // OkHttp takes the trust manager together with the socket factory, so both must come
            // from the same SSL setup.
            builder.sslSocketFactory(sslContext.sslSocketFactory(), sslContext.trustManager());
        }
        this.client = builder.build();
    }

    @Override
    public <T> HttpResponse<T> put(String url, Map<String, String> headers, Object body, Class<T> responseType) throws IOException {
        return execute(new Request.Builder().url(url).headers(Headers.of(headers)).put(toRequestBody(body)).build(), responseType);
    }

    @Override
    public <T> HttpResponse<T> post(String url, Map<String, String> headers, Object body, Class<T> responseType) throws IOException {
        return execute(new Request.Builder().url(url).headers(Headers.of(headers)).post(toRequestBody(body)).build(), responseType);
    }

    private RequestBody toRequestBody(Object body) {
        // A caller-built RequestBody, for example non-JSON content, is sent unchanged; any other
        // object is serialized to JSON.
        if (body instanceof RequestBody requestBody) {
            return requestBody;
        }
        return RequestBody.create(OBJECT_MAPPER.writeValueAsString(body), JSON);
    }

    private <T> HttpResponse<T> execute(Request request, Class<T> responseType) throws IOException {
        // try-with-resources closes the response and releases its connection on every path,
        // including when RestApiException is thrown.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // The error body is never read; the message carries only method, URL and status,
                // for example ending in "failed with status 404".
                throw new RestApiException(request.method() + " " + request.url() + " failed with status " + response.code(), null);
            }
            // Void.class skips reading the body, so an empty answer such as a 204 is not parsed.
            T body = responseType == Void.class ? null : OBJECT_MAPPER.readValue(response.body().string(), responseType);
            return new HttpResponse<>(body);
        }
    }
}
