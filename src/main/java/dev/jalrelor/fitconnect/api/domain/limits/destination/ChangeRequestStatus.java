package dev.jalrelor.fitconnect.api.domain.limits.destination;

/**
 * This enum contains possible values for the status of a limit change
 * request.
 */
public enum ChangeRequestStatus {

	/**
	 * The limit change request is pending.
	 */
	PENDING,
	/**
	 * The changes requested for the limit were accepted.
	 */
	ACCEPTED,

	/**
	 * The changes requested for the limit were rejected.
	 */
	REJECTED,

	/**
	 * The change request was withdrawn.
	 */
	WITHDRAWN

}
