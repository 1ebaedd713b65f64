/*
 * Carries document-level metadata as a Metadata subtype holding an author and a list of data sets.
 * Null fields are dropped from serialized JSON, and equality compares only these two fields, not
 * inherited state.
 */
package dev.jalrelor.fitconnect.api.domain.model.metadata.v2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.jalrelor.fitconnect.api.domain.model.metadata.Metadata;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Document-level metadata.
 * Does not support authentication information.
 */
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class MetadataV2 extends Metadata {

    /**
     * When null, no author key is written at all rather than an explicit null.
     */
    @JsonProperty("author")
    private Author author;

    @JsonProperty("dataSets")
    private List<DataSet> dataSets;
}
