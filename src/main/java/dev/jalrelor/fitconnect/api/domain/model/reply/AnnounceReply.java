/*
 * Pairs a case identifier with the identifiers of the attachments announced for it, mapped to JSON
 * by the annotated names.
 */
package dev.jalrelor.fitconnect.api.domain.model.reply;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Unlike AcceptReply and RejectReply, there is no NON_NULL rule, so null fields serialize as
 * explicit JSON nulls.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
public class AnnounceReply {

    @JsonProperty("caseId")
    private UUID caseId;

    @JsonProperty("announcedAttachments")
    private List<UUID> announcedAttachments;
}
