/*
 * Holds the encrypted data and encrypted metadata of a reply being submitted, as strings mapped to
 * same-named JSON keys.
 */
package dev.jalrelor.fitconnect.api.domain.model.reply;

import com.fasterxml.jackson.annotation.JsonProperty;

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
@AllArgsConstructor
@NoArgsConstructor
public class SubmitReply {

    /**
     * The all-args constructor takes encryptedData first, then encryptedMetadata, the reverse of
     * Reply's field order.
     */
    @JsonProperty("encryptedData")
    private String encryptedData;

    @JsonProperty("encryptedMetadata")
    private String encryptedMetadata;
}
