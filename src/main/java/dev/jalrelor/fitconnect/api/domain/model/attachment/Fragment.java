package dev.jalrelor.fitconnect.api.domain.model.attachment;

/**
 * One encrypted piece of a fragmented attachment, as listed in AttachmentForValidation.
 */
public class Fragment {
}
