package dev.jalrelor.fitconnect.api.domain.model.event.authtags;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The authentication tags of the encrypted metadata, data and each attachment (by attachment id).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthenticationTags {

	@JsonProperty("metadata")
	private String metadata;

	@JsonProperty("data")
	private String data;

	@JsonProperty("attachments")
	private Map<UUID, String> attachments;

}
