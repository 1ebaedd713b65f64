/*
 * Jackson-mapped bean for one author; the name is written under the key name and left out entirely
 * when null.
 */
package dev.jalrelor.fitconnect.api.domain.model.metadata.v2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The author of a document in MetadataV2.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Author {

	@JsonProperty("name")
	private String name;

}
