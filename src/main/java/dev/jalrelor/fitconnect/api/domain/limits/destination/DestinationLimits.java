package dev.jalrelor.fitconnect.api.domain.limits.destination;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Encapsulates the limits regarding a destination.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DestinationLimits {

	@JsonProperty("attachments")
	private DestinationAttachmentLimits attachmentLimits;

	/**
	 * Convenience factory, required to prepare a change request
	 *
	 * @param limitChangeRequest Value used in the change request
	 * @return prepared destination limits object
	 */
	@JsonIgnore
	public static DestinationLimits withChangeRequest(LimitChangeRequest limitChangeRequest) {
		// The current limit stays null, so Receive's NON_NULL rule drops it and only the change
		// request is sent.
		Receive receiveLimits = new Receive(null, limitChangeRequest);
		// The platform limit is left null. The result carries nothing but the change request under
		// attachments.receive.
		DestinationAttachmentLimits attachmentLimits = new DestinationAttachmentLimits(null, receiveLimits);
		return new DestinationLimits(attachmentLimits);
	}

}
