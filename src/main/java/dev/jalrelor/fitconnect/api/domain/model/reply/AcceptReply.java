/*
 * Holds the body of an accept reply, a list of problems plus authentication tags, either of which
 * is omitted from serialized JSON when null.
 */
package dev.jalrelor.fitconnect.api.domain.model.reply;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.jalrelor.fitconnect.api.domain.model.event.authtags.AuthenticationTags;
import dev.jalrelor.fitconnect.api.domain.model.event.problems.Problem;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Only an all-arguments constructor is generated, so instances are built by passing problems and
 * tags together, in that order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
public class AcceptReply {

    /**
     * May be null, in which case the problems key is left out of the JSON.
     */
    @JsonProperty("problems")
    private List<Problem> problems;

    @JsonProperty("authenticationTags")
    private AuthenticationTags authenticationTags;
}
