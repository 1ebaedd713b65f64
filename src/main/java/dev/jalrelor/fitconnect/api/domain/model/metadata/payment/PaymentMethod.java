package dev.jalrelor.fitconnect.api.domain.model.metadata.payment;

/**
 * How a payment was made.
 */
public enum PaymentMethod {

	CREDITCARD,
	GIROPAY,
	PAYPAL,
	INVOICE,
	OTHER

}
