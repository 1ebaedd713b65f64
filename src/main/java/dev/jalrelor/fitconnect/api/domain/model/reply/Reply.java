/*
 * Carries a full reply: its identifier, its case identifier, attachment identifiers, and the
 * metadata and data as encrypted strings that this class stores without interpreting.
 */
package dev.jalrelor.fitconnect.api.domain.model.reply;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class Reply {

    /**
     * Null fields are written as JSON nulls, since no NON_NULL rule applies here.
     */
    @JsonProperty("replyId")
    private UUID replyId;

    @JsonProperty("caseId")
    private UUID caseId;

    @JsonProperty("attachments")
    private List<UUID> attachments;

    @JsonProperty("encryptedMetadata")
    private String encryptedMetadata;

    @JsonProperty("encryptedData")
    private String encryptedData;
}
