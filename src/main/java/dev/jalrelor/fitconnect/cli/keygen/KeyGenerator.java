/*
 * Parses command-line flags, generates an encryption key pair and a signature key pair of the
 * chosen size, and hands both to KeyWriter with the output settings.
 */
package dev.jalrelor.fitconnect.cli.keygen;

/**
 * Starts the key generator: {@code [--output-dir DIR] [--config-yaml] [--key-size BITS]}.
 */
public final class KeyGenerator {

    public static void main(String[] args) {
        String outputDir = null;
        boolean createConfigYaml = false;
        int keySize = JWKGenerator.DEFAULT_KEY_SIZE;
        // An option that takes a value consumes the next argument by advancing i, so a missing
        // value makes args[++i] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--output-dir" -> outputDir = args[++i];
                case "--config-yaml" -> createConfigYaml = true;
                // A non-numeric size throws NumberFormatException before any key is generated.
                case "--key-size" -> keySize = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        final var generator = new JWKGenerator();
        new KeyWriter().writeKeys(KeyWriterSettings.builder()
                .outputDir(outputDir)
                .createConfigYaml(createConfigYaml)
                .encryptionKeyPair(generator.generateEncryptionKeyPair(keySize))
                .signatureKeyPair(generator.generateSignatureKeyPair(keySize))
                .build());
    }
}
