package dev.jalrelor.fitconnect.api.domain.model.metadata.attachment;

/**
 * What an attachment is for.
 */
public enum Purpose {

	/**
	 * The attachment carries the submission's data.
	 */
	DATA,

	/**
	 * A plain attachment beside the data.
	 */
	ATTACHMENT

}
