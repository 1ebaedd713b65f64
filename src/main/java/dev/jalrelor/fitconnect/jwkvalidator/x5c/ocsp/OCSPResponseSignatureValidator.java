/*
 * Decides whether an OCSP response may be believed by checking the certificate that signed it
 * before the signature itself. The signer is looked up among the certificates embedded in the
 * response, first by the SHA-1 key hash in its ResponderID, then by subject name. It must list
 * id-kp-OCSPSigning as extended key usage, either carry id-pkix-ocsp-nocheck or pass a revocation
 * check by the shared CRLVerifier, and verify against the intermediate certificate's public key.
 * Only then is the response's signature algorithm OID matched against the configured list and its
 * signature checked with the signer's key. The checks stop at the first failure, which is logged
 * with the leaf serial and URL, and checked exceptions from the crypto calls end as a rejection
 * instead of propagating.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.CertStatus;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.crl.CRLVerifier;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the certificate that signed an OCSP response, the response's signature algorithm and its
 * signature.
 */
class OCSPResponseSignatureValidator {

    private static final Logger log = LoggerFactory.getLogger(OCSPResponseSignatureValidator.class);

    /**
     * Queried only for the signer certificate, and only when that certificate lacks
     * id-pkix-ocsp-nocheck and names CRL distribution points.
     */
    private final CRLVerifier crlVerifier;
    /**
     * Allowed response signature algorithms as dotted OID strings, matched exactly against
     * getSignatureAlgOID().getId(); an algorithm name such as SHA256withRSA never matches, and an
     * empty list rejects every response.
     */
    private final List<String> ocspResponsSignatureAlgOIDs;

    OCSPResponseSignatureValidator(final CRLVerifier crlVerifier, final List<String> ocspResponsSignatureAlgOIDs) {
        this.crlVerifier = crlVerifier;
        this.ocspResponsSignatureAlgOIDs = ocspResponsSignatureAlgOIDs;
    }

    /**
     * Returns the very response it was given when every check passes, else empty. intermediateCert
     * must be the issuer of the response's signer certificate, because the signer's signature is
     * verified with its key and it is also handed to the CRL check; serviceURL appears only in log
     * lines.
     */
    Optional<BasicOCSPResp> validate(final BasicOCSPResp basicResp, final String serviceURL, final X509Certificate leafCert, final X509Certificate intermediateCert) {
        if (!responseSignatureValid(basicResp, leafCert, intermediateCert, serviceURL)) {
            return Optional.empty();
        }
        return Optional.of(basicResp);
    }

    private boolean responseSignatureValid(final BasicOCSPResp basicOCSPResp, final X509Certificate leafCert, final X509Certificate intermediateCert, final String serviceURL) {
        try {
            // Null when no embedded certificate matches the ResponderID or every match fails to
            // convert.
            final X509Certificate delegationCert = extractDelegationCertFromResponse(basicOCSPResp, leafCert, serviceURL);
            if (delegationCert == null) {
                log.error("Cannot extract signature cert from response for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            // Key usage comes first, so a certificate that is not an OCSP signer never triggers
            // the CRL lookup made inside the extension check.
            if (!delegationCertHasCorrectKeyUsages(delegationCert, leafCert, serviceURL)) {
                log.error("Delegation certificate has invalid key usages for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            if (!delegationCertHasCorrectExtensions(delegationCert, intermediateCert, leafCert, serviceURL)) {
                log.error("Delegation certificate has invalid extensions for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            if (!delegationCertSignedCorrectly(delegationCert, intermediateCert, leafCert, serviceURL)) {
                log.error("Delegation certificiate is not signed correctly for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            // The algorithm is checked before verifying, so a response signed with an algorithm
            // outside the list is rejected even when its signature is correct.
            if (!validSignatureAlgorithm(basicOCSPResp, leafCert, serviceURL)) {
                log.error("Signature algorithm in response is invalid for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            // "BC" resolves because the static block in OCSPVerifier registers BouncyCastleProvider.
            final ContentVerifierProvider contentVerifierProvider = new JcaContentVerifierProviderBuilder().setProvider("BC").build(delegationCert);
            // BouncyCastle verifies the signature over the response data with the signer's public
            // key and returns false on a mismatch; OCSPException is thrown only when verification
            // cannot be carried out.
            return basicOCSPResp.isSignatureValid(contentVerifierProvider);
        } catch (OperatorCreationException e) {
            log.error("Could not create ContentVerifierProvider for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        } catch (OCSPException e) {
            log.error("Failed verifying signature for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        }
        // Reached only through one of the two catch blocks.
        return false;
    }

    private boolean validSignatureAlgorithm(final BasicOCSPResp basicOCSPResp, final X509Certificate leafCert, final String serviceURL) {
        log.debug("[validSignatureAlgorithm] - Signature algorithm {} in response for leaf cert {} in url {}", basicOCSPResp.getSignatureAlgOID(), leafCert.getSerialNumber(), serviceURL);
        // Only the algorithm OIDs given to OCSPVerifier are allowed; any other rejects the response.
        if (!ocspResponsSignatureAlgOIDs.contains(basicOCSPResp.getSignatureAlgOID().getId())) {
            log.warn(
                    "Signature algorithm in response is not in {} as expected but {} for leaf cert {} in url {}",
                    ocspResponsSignatureAlgOIDs,
                    basicOCSPResp.getSignatureAlgOID(),
                    leafCert.getSerialNumber(),
                    serviceURL
            );
            return false;
        }
        return true;
    }

    /**
     * Has three outcomes: id-pkix-ocsp-nocheck accepts at once; otherwise the certificate needs a
     * CRL Distribution Points extension and its result is that of the CRL check. Only non-critical
     * extensions are examined, so a CRL Distribution Points extension marked critical is not found
     * and rejects the certificate.
     */
    private boolean delegationCertHasCorrectExtensions(final X509Certificate delegationCert, final X509Certificate intermediateCert, final X509Certificate leafCert, final String serviceURL) {
        // X509Certificate gives null here only when the certificate has no extensions at all; with
        // only critical ones the set is empty and the check further down fails on CRL Distribution
        // Points.
        if (delegationCert.getNonCriticalExtensionOIDs() == null) {
            log.error("Delegation certificate does not have any non critical extensions for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        if (delegationCert.getNonCriticalExtensionOIDs().contains(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId())) {
            // OCSP Signer Zertifikat mit id-pkix-ocsp-nocheck: keine Sperrstatusprüfung des Signer Zertifikats
            return true;
        }
        log.debug("Delegation certificate does not have id-pkix-ocsp-nocheck extension for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
        // The AIA extension only adds a warning and never changes the outcome. OCSPUtils logs at
        // error level when the extension is absent, so a signer without AIA still leaves an
        // error-level line from that helper even when it is accepted further on.
        if (OCSPUtils.readAuthorityInformationAccessBytes(delegationCert).isPresent()) {
            // OCSP Signer Zertifikat mit AIA Extension: Diese wird nicht benutzt, d.h. das Zertifikat muss so behandelt werden,
            // als hätte es ein id-pkix-ocsp-nocheck und es muss mittels CRL geprüft werden.
            log.warn(
                    "Delegation certificate unexpectedly contains OCSP extension {} for leaf cert {} in url {}",
                    Extension.authorityInfoAccess,
                    leafCert.getSerialNumber(),
                    serviceURL
            );
        }
        // Extension.cRLDistributionPoints.toString() yields the same dotted OID as getId(), so it
        // matches the strings in the set.
        if (!delegationCert.getNonCriticalExtensionOIDs().contains(Extension.cRLDistributionPoints.toString())) {
            log.error(
                    "Delegation certificate does not have the required CRL Distribution Points extension {} for leaf cert {} in url {}. Signer certificate cannot be verified.",
                    Extension.cRLDistributionPoints,
                    leafCert.getSerialNumber(),
                    serviceURL
            );
            return false;
        }
        // Getting here means no nocheck extension but CRL distribution points present, so the
        // revocation check decides.
        return validateOCSPSignerCertificate(delegationCert, intermediateCert, leafCert, serviceURL);
    }

    private boolean validateOCSPSignerCertificate(final X509Certificate delegationCert, final X509Certificate intermediateCert, final X509Certificate leafCert, final String serviceURL) {
        // Any status other than VALID, including UNKNOWN, rejects the signer and thus this
        // location. The intermediate issued the signer, so it signs the signer's CRL.
        final CertStatus crlStatus = crlVerifier.checkCertStatus(delegationCert, intermediateCert, false);
        if (crlStatus != CertStatus.VALID) {
            log.error(
                    "Delegation certificate {} for leaf cert {} in url {} returned status {} for its CRL check.",
                    delegationCert.getSerialNumber(),
                    leafCert.getSerialNumber(),
                    serviceURL,
                    crlStatus
            );
            return false;
        }
        return true;
    }

    /**
     * Passes only with id-kp-OCSPSigning among the extended key usages. getExtendedKeyUsage gives
     * null when the extension is absent and throws CertificateParsingException when it cannot be
     * decoded, and both reject. Its entries are dotted OID strings, hence getId() on the
     * BouncyCastle identifier.
     */
    private boolean delegationCertHasCorrectKeyUsages(final X509Certificate delegationCert, final X509Certificate leafCert, final String serviceURL) {
        try {
            if (delegationCert.getExtendedKeyUsage() == null) {
                log.error("Delegation certificate does not have any extended key usages for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            if (delegationCert.getExtendedKeyUsage().contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
                return true;
            }
            log.error("Delegation certificate does not have id-kp-OCSPSigning extension for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        } catch (CertificateParsingException e) {
            log.error("Cannot extract extended key usage form delegation cert for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
            return false;
        }
    }

    /**
     * Confirms intermediateCert issued the signer by verifying the signer's signature with the
     * intermediate's public key through the default provider. Each exception
     * X509Certificate.verify declares is caught and logged, so any failure, including a key of the
     * wrong type, yields false.
     */
    private boolean delegationCertSignedCorrectly(final X509Certificate delegationCert, final X509Certificate intermediateCert, final X509Certificate leafCert, final String serviceURL) {
        try {
            log.debug("[delegationCertSignedCorrectly] - Signature algorithm {} ({}) in delegation cert {} for leaf cert {} in url {}", delegationCert.getSigAlgOID(), delegationCert.getSigAlgName(), delegationCert.getSerialNumber(), leafCert.getSerialNumber(), serviceURL);
            delegationCert.verify(intermediateCert.getPublicKey());
            return true;
        } catch (CertificateException e) {
            log.error("Delegation cert has wrong encoding for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        } catch (NoSuchAlgorithmException e) {
            log.error("Signature algorithm in delegation cert is not supported for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        } catch (InvalidKeyException e) {
            log.error("Incorrect key in delegation cert check with leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        } catch (NoSuchProviderException e) {
            log.error("No provider found for signature check with leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        } catch (SignatureException e) {
            log.error("Incorrect signature for delegation cert with leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        }
        return false;
    }

    /**
     * A ResponderID carries either a key hash or a name, so one of the two lookups returns null at
     * once and the other does the search; the key hash lookup runs first.
     */
    private X509Certificate extractDelegationCertFromResponse(final BasicOCSPResp response, X509Certificate leafCert, final String serviceURL) {
        final JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
        final ResponderID responderID = response.getResponderId().toASN1Primitive();

        X509Certificate signatureCert = extractSignatureCertFromResponseByKeyHash(response, leafCert, serviceURL, responderID, certificateConverter);
        if (signatureCert != null) {
            return signatureCert;
        }

        return extractSignatureCertFromResponseByName(response, leafCert, serviceURL, responderID, certificateConverter);
    }

    /**
     * Returns the first embedded certificate whose subject equals the responder name. A match that
     * fails to convert is logged and the loop goes on, so a later certificate with the same
     * subject can still be returned.
     */
    private X509Certificate extractSignatureCertFromResponseByName(final BasicOCSPResp response, final X509Certificate leafCert, final String serviceURL, final ResponderID responderID, final JcaX509CertificateConverter certificateConverter) {
        final X500Name x500Name = responderID.getName();
        if (x500Name == null) {
            return null;
        }
        final X509CertificateHolder[] certHolders = response.getCerts();
        for (final X509CertificateHolder certHolder : certHolders) {
            if (x500Name.equals(certHolder.getSubject())) {
                try {
                    return certificateConverter.getCertificate(certHolder);
                } catch (CertificateException e) {
                    log.warn("Failed converting signature cert based on name for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
                }
            }
        }
        return null;
    }

    /**
     * Same search as by name, but compares the responder's key hash with the SHA-1 of each
     * embedded certificate's public key.
     */
    private X509Certificate extractSignatureCertFromResponseByKeyHash(final BasicOCSPResp response, final X509Certificate leafCert, final String serviceURL, final ResponderID responderID, final JcaX509CertificateConverter certificateConverter) {
        final byte[] keyHash = responderID.getKeyHash();
        if (keyHash == null) {
            return null;
        }
        final X509CertificateHolder[] certHolders = response.getCerts();
        for (final X509CertificateHolder certHolder : certHolders) {
            final byte[] digest = getKeyHashFromCertHolder(certHolder);
            // digest is null only if SHA-1 is unavailable; keyHash is not null here, so
            // Arrays.equals then gives false and the certificate is skipped.
            if (Arrays.equals(keyHash, digest)) {
                try {
                    return certificateConverter.getCertificate(certHolder);
                } catch (CertificateException e) {
                    log.warn("Failed converting signature cert based on key hash for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
                }
            }
        }
        return null;
    }

    /**
     * Hashes only the contents of the subjectPublicKey BIT STRING, without tag, length and
     * unused-bits octet, as RFC 6960 defines the responder KeyHash; a hash of the whole
     * SubjectPublicKeyInfo would never match.
     */
    private byte[] getKeyHashFromCertHolder(X509CertificateHolder certHolder) {
        try {
            SubjectPublicKeyInfo info = certHolder.getSubjectPublicKeyInfo();
            return MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("No algorithm of type SHA-1", e);
            return null;
        }
    }
}
