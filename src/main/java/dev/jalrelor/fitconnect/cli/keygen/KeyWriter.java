/*
 * Writes the four JWKs of two key pairs as JSON files into one directory, and can add a config.yml
 * that points at the two private key files. writeKeys resolves the directory first, then writes
 * the public encryption, private decryption, public verification and private signing keys in that
 * order, then the optional YAML. Each file goes through writeFile, which overwrites any existing
 * file. An I/O failure there or when creating a temporary directory is logged and ends the JVM
 * with status 1, so files written before the failure stay on disk.
 */
package dev.jalrelor.fitconnect.cli.keygen;

import com.nimbusds.jose.jwk.JWK;

import dev.jalrelor.fitconnect.api.config.defaults.DefaultEnvironments;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class KeyWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyWriter.class);

    /**
     * File names and log descriptions for the four key files; config.yml reuses the two private
     * key names to build its paths.
     */
    public static final String PUBLIC_ENCRYPTION_KEY_NAME = "publicKey_encryption.json";
    public static final String PUBLIC_ENCRYPTION_KEY_DESC = "Encryption Public Key (key_use=wrapKey)";
    public static final String PRIVATE_DECRYPTION_KEY_NAME = "privateKey_decryption.json";
    public static final String PRIVATE_DECRYPTION_KEY_DESC = "Decryption Private Key (key_use=unwrapKey)";
    public static final String PUBLIC_SIGNATURE_VERIFICATION_KEY_NAME = "publicKey_signature_verification.json";
    public static final String PUBLIC_SIGNATURE_VERIFICATION_KEY_DESC = "Signature Verification Public Key (key_use=verify)";
    public static final String PRIVATE_SIGNING_KEY_NAME = "privateKey_signing.json";
    public static final String PRIVATE_SIGNING_KEY_DESC = "Signing Private Key (key_use=sign)";
    /**
     * Prefix for the temporary directory created when no output directory is given; the JDK
     * appends a random suffix to it.
     */
    public static final String TEMP_DIR_NAME = "testJWKs";

    /**
     * Both key pairs are dereferenced unconditionally, so the settings must hold them. The YAML is
     * written only after all four key files succeed.
     */
    public void writeKeys(final KeyWriterSettings settings) {
        final var dir = getKeyDirectory(settings.getOutputDir());
        LOGGER.info("Writing keys to directory {}", dir);
        final var encryptionKeyPair = settings.getEncryptionKeyPair();
        final var signatureKeyPair = settings.getSignatureKeyPair();

        writeKeyToFile(dir, PUBLIC_ENCRYPTION_KEY_NAME, PUBLIC_ENCRYPTION_KEY_DESC, encryptionKeyPair.getPublicKey());
        writeKeyToFile(dir, PRIVATE_DECRYPTION_KEY_NAME, PRIVATE_DECRYPTION_KEY_DESC, encryptionKeyPair.getPrivateKey());
        writeKeyToFile(dir, PUBLIC_SIGNATURE_VERIFICATION_KEY_NAME, PUBLIC_SIGNATURE_VERIFICATION_KEY_DESC, signatureKeyPair.getPublicKey());
        writeKeyToFile(dir, PRIVATE_SIGNING_KEY_NAME, PRIVATE_SIGNING_KEY_DESC, signatureKeyPair.getPrivateKey());

        if (settings.isCreateConfigYaml()) writeConfigYamlToFile(dir);

    }

    /**
     * A null outputDir yields a new temporary directory. Any other value is made absolute against
     * the working directory but is not created here, so writing fails if the directory does not
     * exist.
     */
    private String getKeyDirectory(final String outputDir) {
        if (outputDir == null) {
            try {
                return Files.createTempDirectory(TEMP_DIR_NAME).toFile().getAbsolutePath();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                System.exit(1);
            }
        }
        return Path.of(outputDir).toAbsolutePath().toString();
    }

    private void writeConfigYamlToFile(String dir) {
        // LinkedHashMap keeps the top-level keys in insertion order in the output, while the
        // Map.of entries nested inside have no defined order.
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("senderConfig", Map.of("clientSecret", "", "clientId", ""));
        data.put("subscriberConfig", Map.of(
                "clientSecret", "",
                "clientId", "",
                "privateDecryptionKeyPaths", List.of(Path.of(dir, PRIVATE_DECRYPTION_KEY_NAME).toAbsolutePath().toString()),
                "privateSigningKeyPath", Path.of(dir, PRIVATE_SIGNING_KEY_NAME).toAbsolutePath().toString()
        ));
        // The active environment is the name of the TEST entry in the API defaults, so it follows
        // that definition.
        data.put("activeEnvironment", DefaultEnvironments.TEST.getEnvironmentName().getName());

        final DumperOptions options = new DumperOptions();
        // Plain scalars with block style give indented key: value lines instead of quoted or
        // inline flow output.
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        final StringWriter writer = new StringWriter();

        final Yaml yaml = new Yaml(options);
        yaml.dump(data, writer);
        writer.flush();
        writeFile(Path.of(dir, "config.yml"), writer.toString());
        LOGGER.info("Wrote config.yml");
    }

    /**
     * Serializes the JWK with toJSONString, so a private key file holds its private parameters as
     * plain JSON.
     */
    private void writeKeyToFile(final String dir, final String filename, final String desc, final JWK jwk) {
        writeFile(Path.of(dir, filename), jwk.toJSONString());
        LOGGER.info("Wrote {} as {}", desc, filename);
    }

    private void writeFile(final Path path, final String content) {
        try {
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            System.exit(1);
        }
    }

}
