package dev.jalrelor.fitconnect.api.domain.limits.destination;

import com.fasterxml.jackson.annotation.JsonInclude;

import dev.jalrelor.fitconnect.api.domain.limits.Limit;
import dev.jalrelor.fitconnect.core.utils.Preconditions;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Representation of a change request regarding limits. In case the request was created locally,
 * only the fields <code>values</code>, <code>requestReason</code>, <code>status</code> and <code>contactEmail</code> need to be provided.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LimitChangeRequest {

	/**
	 * The constructor and builder never set id, decisionComment, receivedAt or decidedAt. In a
	 * locally built request they stay null, and NON_NULL omits them from JSON.
	 */
	private UUID id;

	private Limit values;
	private String contactEmail;
	private String requestReason;
	private String decisionComment;
	private ChangeRequestStatus status;

	private Instant receivedAt;
	private Instant decidedAt;

	/**
	 * Initiates a local instance of a ChangeRequest.
	 *
	 * @param values        values requested in the change
	 * @param requestReason justification of the change request
	 * @param status        the current status of the change request
	 * @param contactEmail  a contact address for potential questions regarding the change request
	 */
	public LimitChangeRequest(
	  Limit values,
	  String requestReason,
	  ChangeRequestStatus status,
	  String contactEmail
	) {
		// Only status is checked here. values, requestReason and contactEmail may be null and are
		// then left out of the JSON.
		Preconditions.checkNotNull("status", status);
		this.values = values;
		this.requestReason = requestReason;
		this.status = status;
		this.contactEmail = contactEmail;
	}

	public static LimitChangeRequest.Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private Limit values;
		private String contactEmail;
		private String requestReason;
		private ChangeRequestStatus status;

		/**
		 * This constructor is package-private, so code outside the package gets a builder through
		 * builder().
		 */
		Builder() {}

		public LimitChangeRequest.Builder values(Limit values) {
			this.values = values;
			return this;
		}

		public LimitChangeRequest.Builder contactEmail(String contactEmail) {
			this.contactEmail = contactEmail;
			return this;
		}

		public LimitChangeRequest.Builder requestReason(String requestReason) {
			this.requestReason = requestReason;
			return this;
		}

		public LimitChangeRequest.Builder status(ChangeRequestStatus status) {
			this.status = status;
			return this;
		}

		/**
		 * Goes through the four-argument constructor, so builder-made requests get the same status
		 * check.
		 */
		public LimitChangeRequest build() {
			return new LimitChangeRequest(
			  values,
			  requestReason,
			  status,
			  contactEmail
			);
		}
	}
}
