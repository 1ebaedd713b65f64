/*
 * JSON model pairing a schema URI with a MIME type; null fields are left out when serialized, and
 * Lombok supplies accessors, equality and both constructors.
 */
package dev.jalrelor.fitconnect.api.domain.model.metadata.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmissionSchema {

	@JsonProperty("schemaUri")
	private URI schemaUri;

	@JsonProperty("mimeType")
	private MimeType mimeType;
}
