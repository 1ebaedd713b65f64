/*
 * Creates fresh RSA key pairs and wraps each one as a matched public/private JSON Web Key pair:
 * one pair for key wrapping with RSA-OAEP-256 and one for PS512 signatures. Each generate method
 * draws a new key pair, self-signs an X.509 certificate for it, and builds two RSAKey objects that
 * share one random UUID key ID. Only the public key carries the certificate chain. The public half
 * is reduced with toPublicJWK before both halves go into a JWKPair. Checked exceptions from key,
 * certificate or signer creation are rethrown as RuntimeException.
 */
package dev.jalrelor.fitconnect.cli.keygen;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.KeyOperation;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class JWKGenerator {

    /**
     * Default RSA modulus length in bits, for callers to pass as keySize.
     */
    public static final int DEFAULT_KEY_SIZE = 4096;

    /**
     * Both keys hold the same modulus and key ID, so a wrapped key can be matched to its unwrap
     * key by kid. The wrap key is built with the private part too, and toPublicJWK strips it. The
     * unwrap key keeps the private part and gets no certificate chain. keySize goes straight to
     * the RSA generator, so an unsupported size surfaces as a RuntimeException.
     */
    public JWKPair generateEncryptionKeyPair(int keySize) {
        var keyPair = getKeyPair(keySize);
        var x509CertChain = getX509CertChain(keyPair);
        var keyId = UUID.randomUUID().toString();
        var encryptionAlgorithm = JWEAlgorithm.RSA_OAEP_256;
        var publicEncryptionKey = buildRSAKey(keyId, keyPair, KeyOperation.WRAP_KEY, encryptionAlgorithm, x509CertChain);
        var privateDecryptionKey = buildRSAKey(keyId, keyPair, KeyOperation.UNWRAP_KEY, encryptionAlgorithm);
        return new JWKPair(publicEncryptionKey.toPublicJWK(), privateDecryptionKey);
    }

    /**
     * Mirrors generateEncryptionKeyPair with PS512 and sign/verify operations: the private signing
     * key has no chain, while the verification key carries the certificate and is reduced to its
     * public part.
     */
    public JWKPair generateSignatureKeyPair(int keySize) {
        var keyPair = getKeyPair(keySize);
        var x509CertChain = getX509CertChain(keyPair);
        var keyId = UUID.randomUUID().toString();
        var signingAlgorithm = JWSAlgorithm.PS512;
        var privateSignatureKey = buildRSAKey(keyId, keyPair, KeyOperation.SIGN, signingAlgorithm);
        var publicSignatureVerificationKey = buildRSAKey(keyId, keyPair, KeyOperation.VERIFY, signingAlgorithm, x509CertChain);

        return new JWKPair(publicSignatureVerificationKey.toPublicJWK(), privateSignatureKey);
    }

    /**
     * Parsing the certificate with RSAKey.parse yields a key whose x5c chain holds that
     * certificate's Base64 DER encoding, so the chain can then be attached to the keys built here.
     */
    private static List<Base64> getX509CertChain(KeyPair keyPair) {
        var cert = getX509Certificate(keyPair);
        try {
            return RSAKey.parse(cert).getX509CertChain();
        } catch (JOSEException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets exactly one key operation and the given algorithm. An empty chain means no x5c member
     * is set, which the four-argument overload below relies on.
     */
    private static RSAKey buildRSAKey(final String keyId, final KeyPair keyPair, final KeyOperation keyOperation, final Algorithm algorithm, List<Base64> x509CertChain) {
        final var builder = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic())
                .privateKey(keyPair.getPrivate())
                .keyID(keyId)
                .keyOperations(Set.of(keyOperation))
                .algorithm(algorithm);
        return x509CertChain.isEmpty()
                ? builder.build()
                : builder.x509CertChain(x509CertChain).build();
    }

    private static RSAKey buildRSAKey(final String keyId, final KeyPair keyPair, final KeyOperation keyOperation, final Algorithm algorithm) {
        return buildRSAKey(keyId, keyPair, keyOperation, algorithm, Collections.emptyList());
    }

    /**
     * Self-signs with SHA512withRSA using the pair's own private key, so the certificate's
     * signature verifies against the public key it contains.
     */
    private static X509Certificate getX509Certificate(KeyPair keyPair) {
        final Instant now = Instant.now();
        final Date notBefore = Date.from(now);
        // Validity is 365 × 10 = 3650 days from now with no leap days counted, so it ends two or
        // three days short of ten calendar years.
        final Date notAfter = Date.from(now.plus(Duration.ofDays(365L * 10L)));
        try {
            final ContentSigner contentSigner = new JcaContentSignerBuilder("SHA512withRSA").build(keyPair.getPrivate());
            final X500Name x500Issuer = new X500Name("CN=localhost");
            final X500Name x500Subject = new X500Name("C=Test");
            // The serial number is the current epoch milliseconds, so two certificates created in
            // the same millisecond get the same serial.
            final BigInteger serialNr = BigInteger.valueOf(now.toEpochMilli());

            final X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                    x500Issuer, serialNr, notBefore, notAfter, x500Subject, keyPair.getPublic());

            return new JcaX509CertificateConverter().getCertificate(certificateBuilder.build(contentSigner));
        } catch (CertificateException | OperatorCreationException e) {
            throw new RuntimeException(e);
        }
    }

    private static KeyPair getKeyPair(int keySize) {
        try {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // Sizes the JDK's RSA provider rejects throw InvalidParameterException, which is
            // wrapped below.
            keyPairGenerator.initialize(keySize);
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidParameterException e) {
            throw new RuntimeException(e);
        }
    }
}
