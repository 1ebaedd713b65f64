/*
 * Carries a destination's attachment limits as JSON, pairing a platform-wide limit with
 * receive-side limits; null members are omitted on serialization.
 */
package dev.jalrelor.fitconnect.api.domain.limits.destination;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.jalrelor.fitconnect.api.domain.limits.Limit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Encapsulates the limits on the number and size of attachments.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DestinationAttachmentLimits {

	@JsonProperty("platform")
	private Limit platformLimit;

	/**
	 * DestinationLimits.withChangeRequest fills only this field, so the null platformLimit is
	 * dropped from change-request JSON.
	 */
	@JsonProperty("receive")
	private Receive receiveLimits;

}
