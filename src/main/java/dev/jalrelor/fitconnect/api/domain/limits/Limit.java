package dev.jalrelor.fitconnect.api.domain.limits;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents the limits on the number and size of Attachments.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Limit {

	/**
	 * A missing JSON key leaves this at 0 because the field is primitive, so absent and zero look
	 * the same.
	 */
	@JsonProperty("maxNumber")
	private int maxNumber;

	@JsonProperty("maxSizeIndividualBytes")
	private long maxSizeIndividualBytes;

	@JsonProperty("maxSizeAggregateBytes")
	private long maxSizeAggregateBytes;

}
