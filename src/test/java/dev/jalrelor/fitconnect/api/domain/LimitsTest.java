/*
 * Checks how Jackson maps destination limits. A value built around a change request writes only
 * attachments.receive.changeRequest. A change request without a status is refused, whether it
 * comes from the builder or the constructor. Platform and current limits read back into equal
 * records.
 */
package dev.jalrelor.fitconnect.api.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.jalrelor.fitconnect.api.domain.limits.Limit;
import dev.jalrelor.fitconnect.api.domain.limits.destination.ChangeRequestStatus;
import dev.jalrelor.fitconnect.api.domain.limits.destination.DestinationAttachmentLimits;
import dev.jalrelor.fitconnect.api.domain.limits.destination.DestinationLimits;
import dev.jalrelor.fitconnect.api.domain.limits.destination.LimitChangeRequest;
import dev.jalrelor.fitconnect.api.domain.limits.destination.Receive;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class LimitsTest {

	/**
	 * M and j are shared through static imports with PayloadJsonTest, so changing them changes
	 * both test classes.
	 */
	static final JsonMapper M = new JsonMapper();

	/**
	 * Turns every single quote into a double quote, so expected JSON can be written inline without
	 * escapes; a literal apostrophe inside a value cannot be expressed this way.
	 */
	static String j(String s) {
		return s.replace('\'', '"');
	}

	@Test
	void changeRequestIsTheOnlyContent() {
		LimitChangeRequest request = LimitChangeRequest.builder().values(new Limit(5, 10, 20))
		  .requestReason("more").status(ChangeRequestStatus.PENDING).contactEmail("a@b.de").build();
		String json = M.writeValueAsString(DestinationLimits.withChangeRequest(request));
		// Comparing parsed trees rather than strings makes field order and whitespace irrelevant.
		assertEquals(M.readTree(j("{'attachments':{'receive':{'changeRequest':{'values':{'maxNumber':5,"
		  + "'maxSizeIndividualBytes':10,'maxSizeAggregateBytes':20},'requestReason':'more',"
		  + "'status':'PENDING','contactEmail':'a@b.de'}}}}")), M.readTree(json));
	}

	@Test
	void statusIsRequired() {
		// Both the builder path and the four-argument constructor must fail with the same message
		// when status is absent.
		assertEquals("status must not be null", assertThrows(IllegalArgumentException.class,
		  () -> LimitChangeRequest.builder().requestReason("r").build()).getMessage());
		assertEquals("status must not be null", assertThrows(IllegalArgumentException.class,
		  () -> new LimitChangeRequest(new Limit(), "r", null, "a@b.de")).getMessage());
	}

	@Test
	void readsPlatformAndCurrentLimits() {
		DestinationLimits read = M.readValue(j("{'attachments':{'platform':{'maxNumber':1,"
		  + "'maxSizeIndividualBytes':2,'maxSizeAggregateBytes':3},'receive':{'current':{'maxNumber':4,"
		  + "'maxSizeIndividualBytes':5,'maxSizeAggregateBytes':6}}}}"), DestinationLimits.class);
		// The input has no changeRequest, so Receive is expected with null in that place.
		assertEquals(new DestinationLimits(new DestinationAttachmentLimits(new Limit(1, 2, 3),
		  new Receive(new Limit(4, 5, 6), null))), read);
	}
}
