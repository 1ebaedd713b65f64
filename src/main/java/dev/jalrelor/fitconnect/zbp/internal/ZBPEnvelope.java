/*
 * Request body for both ZBP calls. It is serialized with the shared mapper, which omits null
 * author fields, and built through Lombok's builder.
 */
package dev.jalrelor.fitconnect.zbp.internal;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

@Builder
public record ZBPEnvelope(
        @JsonProperty("content") String content,
        @JsonProperty("sha512sum") String sha512sum,
        @JsonProperty("authorToken") String authorToken,
        @JsonProperty("authorCertificate") String authorCertificate
) {
}
