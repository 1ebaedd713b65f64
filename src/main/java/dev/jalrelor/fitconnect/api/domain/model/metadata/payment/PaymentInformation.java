/*
 * JSON model describing a payment transaction, built through the Lombok builder or the
 * constructors; null fields are dropped on serialization.
 */
package dev.jalrelor.fitconnect.api.domain.model.metadata.payment;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaymentInformation {

	@JsonProperty("transactionUrl")
	private URI transactionUrl;

	@JsonProperty("transactionId")
	private String transactionId;

	@JsonProperty("transactionReference")
	private String transactionReference;

	/**
	 * Kept as a plain string, so no date format is parsed or checked here.
	 */
	@JsonProperty("transactionTimestamp")
	private String transactionTimestamp;

	@JsonProperty("paymentMethod")
	private PaymentMethod paymentMethod;

	@JsonProperty("paymentMethodDetail")
	private String paymentMethodDetail;

	@JsonProperty("status")
	private PaymentStatus status;

	/**
	 * A primitive double is never null, so NON_NULL never drops it; an unset amount serializes as
	 * 0.0.
	 */
	@JsonProperty("grossAmount")
	private double grossAmount;
}
