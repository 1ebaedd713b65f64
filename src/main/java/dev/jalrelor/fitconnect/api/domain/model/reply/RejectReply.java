/*
 * Wraps the list of problems sent when rejecting, leaving the key out of JSON if the list is null.
 */
package dev.jalrelor.fitconnect.api.domain.model.reply;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.jalrelor.fitconnect.api.domain.model.event.problems.Problem;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality compares only the problems list, so two rejections with equal problem lists are equal.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
public class RejectReply {

    @JsonProperty("problems")
    private List<Problem> problems;
}
