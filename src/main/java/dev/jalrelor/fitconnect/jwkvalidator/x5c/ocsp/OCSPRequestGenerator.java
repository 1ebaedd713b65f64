/*
 * Builds an OCSP request for one leaf certificate. The leaf is identified through its issuing
 * certificate by a SHA-1 CertificateID, and each request carries a fresh random 16-byte nonce.
 * generateOCSPRequest chains ID creation and request building, and any failure is logged and gives
 * an empty result.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OCSPRequestGenerator {

    private static final Logger log = LoggerFactory.getLogger(OCSPRequestGenerator.class);

    private static final int NONCE_LENGTH = 16;

    /**
     * A single static generator is shared by every instance, which is possible because
     * SecureRandom is thread-safe.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * This field is initialized during construction, so a missing SHA-1 provider makes the
     * constructor throw RuntimeException.
     */
    private final DigestCalculator digestCalculator = createDigestCalculator();

    public OCSPRequestGenerator() {
    }

    private DigestCalculator createDigestCalculator() {
        try {
            // CertificateID uses SHA-1 to hash the issuer's name and public key.
            return new JcaDigestCalculatorProviderBuilder()
                    .build()
                    .get(CertificateID.HASH_SHA1);
        } catch (final OperatorCreationException e) {
            log.error("Could not create DigestCalculator instance", e);
            throw new RuntimeException(e);
        }
    }

    Optional<OCSPReq> generateOCSPRequest(final X509Certificate leafCert, final X509Certificate intermediateCert) {
        return generateCertificateID(leafCert, intermediateCert)
                .flatMap(this::buildOCSPReq);
    }

    private Optional<CertificateID> generateCertificateID(final X509Certificate leafCert,
                                                          final X509Certificate intermediateCert) {

        try {
            // The issuer name hash and key hash come from intermediateCert, while only the serial
            // comes from the leaf. The intermediate must therefore be the leaf's issuer for the ID
            // to describe the leaf.
            final CertificateID certId = new CertificateID(digestCalculator,
                    new X509CertificateHolder(intermediateCert.getEncoded()), leafCert.getSerialNumber());
            return Optional.of(certId);
        } catch (final Exception e) {
            log.error("Failed generating CertificateID for leaf {} and intermediate {}", leafCert.getSerialNumber(),
                    intermediateCert.getSerialNumber(), e);
        }
        return Optional.empty();
    }

    private Optional<OCSPReq> buildOCSPReq(final CertificateID certificateID) {
        try {
            final OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
            ocspReqBuilder.addRequest(certificateID);

            // A new 16-byte nonce is drawn for each request, so two requests for the same
            // certificate encode differently.
            final byte[] nonce = new byte[NONCE_LENGTH];
            secureRandom.nextBytes(nonce);

            // The extension is non-critical. Its value is the DER encoding of an OCTET STRING
            // holding the 16 nonce bytes.
            final Extension extension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                    new DEROctetString(nonce).getEncoded());
            final Extensions extensions = new Extensions(extension);
            ocspReqBuilder.setRequestExtensions(extensions);

            return Optional.of(ocspReqBuilder.build());
        } catch (final Exception e) {
            // certificateID is non-null at this point because generateCertificateID returns a
            // present ID only after a successful construction.
            log.error("Failed building OCSPReq from certificate {}", certificateID.getSerialNumber(), e);
        }
        return Optional.empty();
    }
}
