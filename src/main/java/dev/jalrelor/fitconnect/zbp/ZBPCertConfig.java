/*
 * Holds the client identity for ZBP calls: an RSA private key, the client certificate as PEM text,
 * and an optional server certificate. The path constructor reads both files and parses the key.
 * The PEM constructor parses only the key and keeps the certificate text as given. The third
 * constructor takes an already parsed key. Read and parse failures surface at construction as
 * unchecked RuntimeExceptions. Only the three-argument constructor can set a server certificate;
 * the other two leave it empty.
 */
package dev.jalrelor.fitconnect.zbp;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;

import dev.jalrelor.fitconnect.core.utils.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class ZBPCertConfig {

    private final RSAKey clientPrivateKey;
    private final String clientCertificate;
    /**
     * Empty unless the three-argument constructor receives a non-null value. SSLContextBuilder
     * uses this to choose between pinned trust and platform trust.
     */
    private final Optional<String> zbpServerCertificate;

    public ZBPCertConfig(Path privateKeyPath, Path clientCertPath) {
        this.clientPrivateKey = parseKeyFromPath(privateKeyPath);
        this.clientCertificate = readPemStringFromPath(clientCertPath);
        this.zbpServerCertificate = Optional.empty();
    }

    public ZBPCertConfig(String privateKeyAsPem, String clientCertAsPem) {
        this.clientPrivateKey = getRsaKeyFromPem(privateKeyAsPem);
        this.clientCertificate = clientCertAsPem;
        this.zbpServerCertificate = Optional.empty();
    }

    public ZBPCertConfig(RSAKey clientPrivateKey, String clientCertificateAsPem, String zbpServerCertificateAsPem) {
        this.clientPrivateKey = clientPrivateKey;
        this.clientCertificate = clientCertificateAsPem;
        this.zbpServerCertificate = Optional.ofNullable(zbpServerCertificateAsPem);
    }

    public RSAKey getClientPrivateKey() {
        return clientPrivateKey;
    }

    public String getClientCertificate() {
        return clientCertificate;
    }

    public Optional<String> getZbpServerCertificate() {
        return zbpServerCertificate;
    }

    /**
     * True only when a key object exists and the certificate string is not null or empty. It does
     * not parse the certificate or check that it matches the key.
     */
    public boolean hasValidConfiguration() {
        return this.clientPrivateKey != null
                && !Preconditions.isNullOrEmpty(this.clientCertificate);
    }

    private RSAKey parseKeyFromPath(Path keyPath) {
        return getRsaKeyFromPem(readPemStringFromPath(keyPath));
    }

    private RSAKey getRsaKeyFromPem(String privateKey) {
        try {
            // The PEM text is parsed into a JWK and converted to an RSAKey. A JOSEException
            // becomes an unchecked exception, so a bad key fails the constructor.
            return RSAKey.parseFromPEMEncodedObjects(privateKey).toRSAKey();
        } catch (JOSEException e) {
            throw new RuntimeException("Could not parse key", e);
        }
    }

    private String readPemStringFromPath(Path certPathObject) {
        try {
            // Files.readString decodes the file as UTF-8 and throws on malformed input, which is
            // wrapped like any other IOException.
            return Files.readString(certPathObject);
        } catch (IOException e) {
            throw new RuntimeException("Could not read PEM from path", e);
        }
    }
}
