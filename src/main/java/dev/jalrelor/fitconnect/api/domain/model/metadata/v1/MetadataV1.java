/*
 * Carries document-level metadata as a Metadata subtype that adds a list of authentication
 * information entries. Lombok generates accessors and both constructors, and Jackson writes the
 * list under its JSON name, leaving the list out when it is null.
 */
package dev.jalrelor.fitconnect.api.domain.model.metadata.v1;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.jalrelor.fitconnect.api.domain.model.metadata.AuthenticationInformation;
import dev.jalrelor.fitconnect.api.domain.model.metadata.Metadata;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Document-level metadata.
 * Supports authentication information.
 */
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class MetadataV1 extends Metadata {

    /**
     * Equality and hash code depend on this list alone, because callSuper is false, so inherited
     * Metadata state is not compared.
     */
    @JsonProperty("authenticationInformation")
    private List<AuthenticationInformation> authenticationInformation;
}
