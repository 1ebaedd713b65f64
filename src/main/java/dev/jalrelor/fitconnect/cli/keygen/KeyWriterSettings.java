/*
 * Immutable, builder-built inputs for KeyWriter.writeKeys: the target directory (null means a
 * temporary one), whether to add config.yml, and both key pairs to write.
 */
package dev.jalrelor.fitconnect.cli.keygen;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class KeyWriterSettings {

    private final String outputDir;
    private final boolean createConfigYaml;
    private final JWKPair encryptionKeyPair;
    private final JWKPair signatureKeyPair;

}
