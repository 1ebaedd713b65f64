package dev.jalrelor.fitconnect.api.domain.limits.destination;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.jalrelor.fitconnect.api.domain.limits.Limit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Encapsulates information regarding the current limits and the current
 * limit change request for a specific destination.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Receive {

	/**
	 * With NON_NULL, a null current limit or change request is not written, so payloads can carry
	 * just one of them.
	 */
	@JsonProperty("current")
	private Limit currentLimit;

	@JsonProperty("changeRequest")
	private LimitChangeRequest limitChangeRequest;

}
