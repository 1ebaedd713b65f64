/*
 * Records a sent reply's identifiers and attachment list as read-only values: only getters are
 * generated, with no setters, equals or toString.
 */
package dev.jalrelor.fitconnect.api.domain.model.reply;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SentReply {

    @JsonProperty("replyId")
    private UUID replyId;

    @JsonProperty("caseId")
    private UUID caseId;

    /**
     * Starts as an empty list under the no-args constructor, so the getter returns non-null there;
     * the all-args constructor replaces it with whatever is passed, null included.
     */
    @JsonProperty("attachments")
    private List<UUID> attachments = new ArrayList<>();
}
