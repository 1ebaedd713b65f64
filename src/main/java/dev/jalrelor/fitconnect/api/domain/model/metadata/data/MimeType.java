package dev.jalrelor.fitconnect.api.domain.model.metadata.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The media type of a submission's data, written as JSON by its media type name.
 */
public enum MimeType {

	@JsonProperty("application/json")
	APPLICATION_JSON,

	@JsonProperty("application/xml")
	APPLICATION_XML

}
