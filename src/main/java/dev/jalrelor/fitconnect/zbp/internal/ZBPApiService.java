/*
 * Performs the two HTTP calls to ZBP. sendMessageToMailbox PUTs a multipart body, with the
 * envelope as a "json" part and one "files" part per attachment, and returns the parsed
 * CreateMessageResponse. createNewState POSTs the envelope as JSON and ignores the response. Each
 * call builds a fresh token and headers first. In cookie mode the client certificate also travels
 * in a Cookie header. Any failure, including token or serialization errors, is wrapped in a
 * RestApiException with the original as cause.
 */
package dev.jalrelor.fitconnect.zbp.internal;

import com.nimbusds.jose.jwk.RSAKey;

import dev.jalrelor.fitconnect.core.crypto.util.CertUtils;
import dev.jalrelor.fitconnect.core.http.api.HttpService;
import dev.jalrelor.fitconnect.core.http.api.RestApiException;
import dev.jalrelor.fitconnect.zbp.ZBPCertConfig;
import dev.jalrelor.fitconnect.zbp.ZBPEnvironment;
import dev.jalrelor.fitconnect.zbp.model.CreateMessageResponse;
import dev.jalrelor.fitconnect.zbp.model.ZBPApiAttachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Internal representation of the web requests to post messages to ZBP.
 */
public class ZBPApiService {

    public static final String MAILBOX_MESSAGE_PATH = "/v6/mailbox/messages";
    public static final String CREATE_STATE_PATH = "/v6/mailbox/applications/states";
    public static final String ZBP_PEM_COOKIE_NAME = "AL_ENV_SSL_CLIENT_CERT";

    /**
     * One shared mapper, so all envelopes follow the same null-omission and Instant rules.
     */
    private final static ObjectMapper OBJECT_MAPPER = ObjectMapperProvider.createObjectMapper();

    private final HttpService httpClient;
    private final String baseUrl;
    private final ZBPEnvironment environment;
    private final ZBPCertConfig certConfig;

    public ZBPApiService(HttpService httpClient, ZBPEnvironment environment, ZBPCertConfig certConfig) {
        this.httpClient = httpClient;
        this.baseUrl = environment.getBaseUrl();
        this.environment = environment;
        this.certConfig = certConfig;
    }

    public CreateMessageResponse sendMessageToMailbox(
            RSAKey signingKey,
            String signer,
            ZBPEnvelope envelope,
            List<ZBPApiAttachment> attachments
    ) throws RestApiException {
        // The URL is the environment's base URL with the fixed messages path appended.
        String url = String.format(baseUrl + MAILBOX_MESSAGE_PATH);

        try {
            // A fresh token per call gives each request its own 30-minute window.
            String token = TokenGenerator.buildToken(signingKey, signer);
            Map<String, String> headers = buildHeaders(token, "multipart/form-data");
            MultipartBody multipartBody = buildMultipartBody(envelope, attachments);

            // The response body is deserialized into CreateMessageResponse by the HTTP service.
            return httpClient.put(url, headers, multipartBody, CreateMessageResponse.class).body();
        } catch (Exception e) {
            throw new RestApiException("Could not send message to zbp mailbox", e);
        }
    }

    public void createNewState(RSAKey signingKey, String signer, ZBPEnvelope createStateEnvelope) throws RestApiException {
        String url = String.format(baseUrl + CREATE_STATE_PATH);

        try {
            String token = TokenGenerator.buildToken(signingKey, signer);
            Map<String, String> headers = buildHeaders(token, "application/json");
            // Void.class discards the response body; only a failure matters here.
            httpClient.post(url, headers, createStateEnvelope, Void.class);
        } catch (Exception e) {
            throw new RestApiException("Could not create application state", e);
        }
    }

    private MultipartBody buildMultipartBody(ZBPEnvelope messageEnvelope, List<ZBPApiAttachment> attachments) {
        // The envelope part comes first. Attachments follow in list order, and an empty list
        // yields a body with only the "json" part.
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", writeToString(messageEnvelope));

        for (ZBPApiAttachment attachment: attachments) {
            // OkHttp's MediaType.parse returns null for a malformed type string, in which case the
            // part is sent without a content type.
            RequestBody requestBody = RequestBody.create(MediaType.parse(attachment.mimeType()), attachment.data());
            multipartBodyBuilder.addFormDataPart("files", attachment.filename(), requestBody);
        }

        return multipartBodyBuilder.build();
    }

    private Map<String, String> buildHeaders(String bearerToken, String contentType) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + bearerToken);
        headers.put("Content-Type", contentType);
        // In cookie mode the client certificate is sent as a cookie holding only the PEM content without markers
        if (environment.isSendCertAsCookie()) {
            headers.put("Cookie", ZBP_PEM_COOKIE_NAME + "=" + CertUtils.removeMarker(certConfig.getClientCertificate()));
        }

        return headers;
    }

    private String writeToString(ZBPEnvelope envelope) {
        try {
            // A serialization failure becomes unchecked and is then wrapped again as a
            // RestApiException by the caller's catch.
            return OBJECT_MAPPER.writeValueAsString(envelope);
        } catch (JacksonException e) {
            throw new RuntimeException(e);
        }
    }
}
