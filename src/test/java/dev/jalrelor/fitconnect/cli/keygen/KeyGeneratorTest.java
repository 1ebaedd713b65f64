/*
 * Runs the key generator command and checks what it writes. The output is two JWK key pairs, one
 * for encryption and one for signatures, plus a config.yml that points at the private key files
 * and names the TEST environment. A key size RSA refuses must throw and leave the output directory
 * empty. A missing output directory must make a separate JVM end with status 1 and report
 * NoSuchFileException.
 */
package dev.jalrelor.fitconnect.cli.keygen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyOperation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyGeneratorTest {

    /**
     * JUnit gives each test a fresh empty directory, so the empty-directory check sees only that
     * test's files.
     */
    @TempDir
    Path dir;

    @Test
    void writesBothKeyPairsAndConfigYaml() throws Exception {
        // --config-yaml asks for config.yml next to the keys.
        KeyGenerator.main(new String[]{"--output-dir", dir.toString(), "--config-yaml", "--key-size", "2048"});

        assertPair(KeyWriter.PUBLIC_ENCRYPTION_KEY_NAME, KeyWriter.PRIVATE_DECRYPTION_KEY_NAME, KeyOperation.WRAP_KEY, KeyOperation.UNWRAP_KEY);
        assertPair(KeyWriter.PUBLIC_SIGNATURE_VERIFICATION_KEY_NAME, KeyWriter.PRIVATE_SIGNING_KEY_NAME, KeyOperation.VERIFY, KeyOperation.SIGN);
        var config = Files.readString(dir.resolve("config.yml"));
        assertTrue(config.contains(dir.resolve(KeyWriter.PRIVATE_DECRYPTION_KEY_NAME).toString()));
        assertTrue(config.contains("privateSigningKeyPath: " + dir.resolve(KeyWriter.PRIVATE_SIGNING_KEY_NAME)));
        assertTrue(config.contains("activeEnvironment: TEST"));
    }

    @Test
    void keySizeThatRsaRefusesWritesNoKeys() throws Exception {
        // 100 bits is refused for RSA; the listing afterwards shows nothing was written before the
        // failure.
        assertThrows(RuntimeException.class, () -> KeyGenerator.main(new String[]{"--output-dir", dir.toString(), "--key-size", "100"}));
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void missingOutputDirEndsTheCommandWithFailureStatus() throws Exception {
        // Runs the command in a child JVM with the same classpath so its exit status can be read.
        // Merging stderr into stdout lets the exception name show up in the captured output.
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), KeyGenerator.class.getName(),
                "--output-dir", dir.resolve("missing").toString(), "--key-size", "2048")
                .redirectErrorStream(true).start();
        var output = new String(process.getInputStream().readAllBytes());
        // The captured output is the assertion message, so a failure shows what the command
        // printed.
        assertEquals(1, process.waitFor(), output);
        assertTrue(output.contains("NoSuchFileException"), output);
    }

    /**
     * Both halves of a pair share a key ID, only the public half carries an X.509 chain, and each
     * half lists exactly one operation: wrapKey/unwrapKey for encryption, verify/sign for
     * signatures.
     */
    private void assertPair(String publicName, String privateName, KeyOperation publicOp, KeyOperation privateOp) throws Exception {
        var publicKey = JWK.parse(Files.readString(dir.resolve(publicName)));
        var privateKey = JWK.parse(Files.readString(dir.resolve(privateName)));
        assertEquals(publicKey.getKeyID(), privateKey.getKeyID());
        assertNotNull(publicKey.getX509CertChain());
        assertNull(privateKey.getX509CertChain());
        assertTrue(privateKey.isPrivate());
        assertEquals(Set.of(publicOp), publicKey.getKeyOperations());
        assertEquals(Set.of(privateOp), privateKey.getKeyOperations());
    }
}
