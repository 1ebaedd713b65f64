package dev.jalrelor.fitconnect.api.domain.model.metadata.payment;

/**
 * The state of a payment.
 */
public enum PaymentStatus {

	INITIAL,
	BOOKED,
	FAILED,
	CANCELED

}
