/*
 * Lombok data bean with one string field, so equality and hashCode follow that content.
 */
package dev.jalrelor.fitconnect.api.domain.model.metadata.attachment;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The hash of an attachment.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Hash {

	private String content;

}
