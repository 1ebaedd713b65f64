package dev.jalrelor.fitconnect.api.domain.model.metadata.attachment;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The metadata of one attachment: its id, hash and purpose.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiAttachment {

	private UUID attachmentId;
	private Hash hash;
	private Purpose purpose;

}
