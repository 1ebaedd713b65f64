/*
 * Checks that AttachmentForValidation takes its attachment id and hash from the ApiAttachment
 * metadata it is built from. It also checks that its fragmentation and data-purpose answers follow
 * from which factory built it and which purpose the metadata carried.
 */
package dev.jalrelor.fitconnect.api.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalrelor.fitconnect.api.domain.model.attachment.Fragment;
import dev.jalrelor.fitconnect.api.domain.model.metadata.attachment.ApiAttachment;
import dev.jalrelor.fitconnect.api.domain.model.metadata.attachment.AttachmentForValidation;
import dev.jalrelor.fitconnect.api.domain.model.metadata.attachment.Hash;
import dev.jalrelor.fitconnect.api.domain.model.metadata.attachment.Purpose;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AttachmentForValidationTest {

	@Test
	void takesIdAndHashFromMetadataAndAnswersFromHowItWasBuilt() {
		UUID id = UUID.randomUUID();
		ApiAttachment data = new ApiAttachment(id, new Hash("h1"), Purpose.DATA);
		// Both metadata values share one id but differ in hash and purpose, so each getter shows
		// it reads the metadata it was given.
		ApiAttachment other = new ApiAttachment(id, new Hash("h2"), Purpose.ATTACHMENT);

		AttachmentForValidation whole = AttachmentForValidation.forAttachmentWithoutFragments(data, new byte[] {1}, "tag");
		AttachmentForValidation split = AttachmentForValidation.forFragmentedAttachment(other,
		  List.of(new Fragment()), new File("merged"));

		assertEquals(id, whole.getAttachmentId());
		assertEquals("h1", whole.getHash());
		assertEquals("h2", split.getHash());
		// Only the instance built from a fragment list and a merged file reports a fragmented
		// payload; DATA purpose alone makes isDataAttachment true.
		assertFalse(whole.hasFragmentedPayload());
		assertTrue(split.hasFragmentedPayload());
		assertTrue(whole.isDataAttachment());
		assertFalse(split.isDataAttachment());
	}
}
