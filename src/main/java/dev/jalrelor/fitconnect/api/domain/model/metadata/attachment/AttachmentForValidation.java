/*
 * Bundles one attachment's metadata with its payload in one of two forms: decrypted bytes plus an
 * auth tag, or a fragment list plus a merged data file. The two static factories choose the form,
 * and the id and hash are copied from the metadata when the object is built.
 */
package dev.jalrelor.fitconnect.api.domain.model.metadata.attachment;

import dev.jalrelor.fitconnect.api.domain.model.attachment.Fragment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class AttachmentForValidation {

	private UUID attachmentId;
	private String hash;
	private byte[] decryptedData;
	private String authTag;
	private ApiAttachment attachmentMetadata;
	private List<Fragment> fragments;
	private File dataFile;

	/**
	 * The metadata and its hash must be non-null, since the id and hash string are read from them
	 * here. The fields of the unused form stay null.
	 */
	private AttachmentForValidation(ApiAttachment attachmentMetadata, byte[] decryptedData, String authTag,
									List<Fragment> fragments, File dataFile) {
		this.attachmentMetadata = attachmentMetadata;
		this.decryptedData = decryptedData;
		this.authTag = authTag;
		this.dataFile = dataFile;
		this.fragments = fragments;
		this.attachmentId = attachmentMetadata.getAttachmentId();
		this.hash = attachmentMetadata.getHash().getContent();
	}

	/**
	 * Fragmented form: decryptedData and authTag are null, so the payload is reached through the
	 * merged file.
	 */
	public static AttachmentForValidation forFragmentedAttachment(ApiAttachment attachmentMetadata,
																  List<Fragment> fragments, File mergedFile) {
		return new AttachmentForValidation(attachmentMetadata, null, null, fragments, mergedFile);
	}

	/**
	 * An empty list rather than null keeps hasFragmentedPayload false without a null check.
	 */
	public static AttachmentForValidation forAttachmentWithoutFragments(ApiAttachment attachmentMetadata, byte[] decryptedData, String authTag) {
		return new AttachmentForValidation(attachmentMetadata, decryptedData, authTag, Collections.emptyList(), null);
	}

	/**
	 * Requires fragments to be set; both factories set it.
	 */
	public boolean hasFragmentedPayload() {
		return !this.fragments.isEmpty();
	}

	/**
	 * Requires the metadata's purpose to be set.
	 */
	public boolean isDataAttachment() {
		return this.attachmentMetadata.getPurpose().equals(Purpose.DATA);
	}

}
