/*
 * Identifies a reply waiting for pickup by its reply and case identifiers, with both no-args and
 * all-args constructors.
 */
package dev.jalrelor.fitconnect.api.domain.model.reply;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.AllArgsConstructor;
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
@AllArgsConstructor
public class ReplyForPickup {

    /**
     * The all-args constructor takes replyId first and caseId second, following field order.
     */
    @JsonProperty("replyId")
    private UUID replyId;

    @JsonProperty("caseId")
    private UUID caseId;
}
