package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.CertStatus;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.crl.CRLVerifier;

import java.net.Proxy;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines the revocation status of a leaf certificate through the OCSP responders named in its
 * AIA extension, with intermediateCert as issuer. VALID or REVOKED come only from a response that
 * passed all checks; everything else is UNKNOWN.
 */
public class OCSPVerifier {

    private static final Logger log = LoggerFactory.getLogger(OCSPVerifier.class);

    private static final Integer TIMESTAMP_TOLERANCE_IN_SECONDS = 1;

    private static final int NONCE_LENGTH_IN_BYTES = 16;

    /**
     * One shared SecureRandom serves all instances and threads, and SecureRandom tolerates
     * concurrent use.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * CertificateID hashes issuer name and key with SHA-1. If the calculator cannot be created,
     * construction fails with a RuntimeException.
     */
    private final DigestCalculator digestCalculator = createDigestCalculator();
    private final CRLVerifier crlVerifier;
    private final Proxy proxy;

    static {
        // Registering an already installed provider has no effect, so repeated class loading adds
        // no duplicates.
        Security.addProvider(new BouncyCastleProvider());
    }

    public OCSPVerifier(final Proxy proxy, final CRLVerifier crlVerifier) {
        this.crlVerifier = crlVerifier;
        // A null proxy means direct connections.
        this.proxy = proxy == null ? Proxy.NO_PROXY : proxy;
    }

    private DigestCalculator createDigestCalculator() {
        try {
            return new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
        } catch (OperatorCreationException e) {
            log.error("Could not create DigestCalculator instance", e);
            throw new RuntimeException(e);
        }
    }

    public CertStatus checkCertStatus(final X509Certificate leafCert, final X509Certificate intermediateCert) {
        try {
            final Optional<OCSPReq> ocspReq = generateOCSPRequest(leafCert, intermediateCert);

            final List<String> locations = getAIALocations(leafCert);

            // Without a request or at least one URI, no network call is made and the status is
            // UNKNOWN.
            if (ocspReq.isEmpty() || locations.isEmpty()) {
                log.error("Could not create ocspReq and/or locations for leaf {} and intermediate {}", leafCert.getSerialNumber(), intermediateCert.getSerialNumber());
                return CertStatus.UNKNOWN;
            }

            final CertStatus certStatus = checkCertStatusForLocations(ocspReq.get(), locations, leafCert, intermediateCert);
            if (certStatus != null) {
                return certStatus;
            }
            log.error("Cannot determine revocation status via OCSP for leafCert {} and intermediateCert {}", leafCert.getSerialNumber(), intermediateCert.getSerialNumber());
            return CertStatus.UNKNOWN;
        } catch (Exception e) {
            log.error("OCSP validation for leaf {} and intermediate {} caused a problem", leafCert.getSerialNumber(), intermediateCert.getSerialNumber(), e);
            return CertStatus.UNKNOWN;
        }
    }

    private CertStatus checkCertStatusForLocations(
            final OCSPReq ocspReq,
            final List<String> locations,
            final X509Certificate leafCert,
            final X509Certificate intermediateCert
    ) {
        // Locations are tried in AIA order. The first response passing every check decides the
        // status, and any failed check moves on to the next URL.
        for (final String serviceURL : locations) {
            try {
                final Optional<OCSPResp> ocspResponse = executeOCSPResponse(serviceURL, ocspReq, leafCert);
                if (ocspResponse.isEmpty()) {
                    continue;
                }
                final OCSPResp response = ocspResponse.get();
                if (OCSPResponseStatus.SUCCESSFUL != response.getStatus()) {
                    continue;
                }

                // A null response object is handled by basicResponseValid right below.
                final BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();
                if (!basicResponseValid(basicResponse, leafCert, serviceURL)) {
                    continue;
                }

                final SingleResp[] responses = basicResponse.getResponses();
                if (!singleResponsesValid(responses)) {
                    continue;
                }

                // A response without a nonce is still accepted, with only a warning. A nonce that
                // is present but does not match ends the whole check with null. No further
                // locations are tried, and the caller turns that into UNKNOWN.
                final Optional<Extension> responseNonceExtension = obtainResponseNonceExtension(basicResponse, leafCert, serviceURL);
                if (responseNonceExtension.isPresent()) {
                    final boolean responseNonceValid = responseNonceValid(ocspReq, responseNonceExtension.get(), leafCert, serviceURL);
                    if (!responseNonceValid) {
                        log.error("Invalid nonce for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                        return null;
                    }
                }

                if (!responseTimestampValid(basicResponse, leafCert, serviceURL)) {
                    continue;
                }

                if (!responseSignatureValid(basicResponse, leafCert, intermediateCert, serviceURL)) {
                    continue;
                }

                // Index 0 is the only entry, as singleResponsesValid ensured.
                return convertToCertStatus(responses[0]);
            } catch (OCSPException e) {
                log.warn("Invalid OCSP response object for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
            }
        }

        log.error("No valid OCSP response for leaf cert {} from any of the following locations: {}", leafCert.getSerialNumber(), locations);
        // null means no location produced an accepted answer. checkCertStatus reports this as
        // UNKNOWN.
        return null;
    }

    private boolean basicResponseValid(BasicOCSPResp response, X509Certificate leafCert, String serviceURL) {
        if (response == null) {
            log.warn("Invalid response for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        return true;
    }

    /**
     * A null or multi-entry array is rejected, since the request asks about exactly one
     * certificate.
     */
    private boolean singleResponsesValid(final SingleResp[] singleResponses) {
        return singleResponses != null && singleResponses.length == 1;
    }

    private Optional<Extension> obtainResponseNonceExtension(final BasicOCSPResp basicResponse, final X509Certificate leafCert, final String serviceURL) {
        if (!basicResponse.hasExtensions()) {
            log.warn("OCSP response for leaf cert {} and url {} returned no extensions and therefore no nonce", leafCert.getSerialNumber(), serviceURL);
            return Optional.empty();
        }
        final Extension idPkixOcspNonceResponseExtension = basicResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (idPkixOcspNonceResponseExtension == null) {
            log.warn("OCSP response for leaf cert {} and url {} returned no id_pkix_ocsp_nonce extension", leafCert.getSerialNumber(), serviceURL);
            return Optional.empty();
        }
        return Optional.of(idPkixOcspNonceResponseExtension);
    }

    private boolean responseNonceValid(final OCSPReq ocspReq, final Extension idPkixOcspNonceResponseExtension, final X509Certificate leafCert, final String serviceURL) {
        final Extension idPkixOcspNonceRequestExtension = ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (idPkixOcspNonceRequestExtension == null) {
            log.error("OCSP request for leaf cert {} and url {} returned no id_pkix_ocsp_nonce extension", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        final ASN1OctetString reqNonce = idPkixOcspNonceRequestExtension.getExtnValue();
        final ASN1OctetString respNonce = idPkixOcspNonceResponseExtension.getExtnValue();
        if (!reqNonce.equals(respNonce)) {
            log.error("Request nonce and response nonce are not equal for leaf cert {} and url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        return true;
    }

    private boolean responseTimestampValid(final BasicOCSPResp basicResponse, final X509Certificate leafCert, final String serviceURL) {
        // Indexing [0] relies on singleResponsesValid having run first in
        // checkCertStatusForLocations. That check guarantees exactly one SingleResp, so keep it
        // before this method.
        final SingleResp response = basicResponse.getResponses()[0];

        // Both bounds get one second of slack. With now at 12:00:00, a thisUpdate of 12:00:00.5
        // passes because 12:00:01 is not before it. A nextUpdate of 11:59:59.5 passes because
        // 11:59:59 is not after it.
        final Calendar calenderThisUpdate = Calendar.getInstance();
        calenderThisUpdate.add(Calendar.SECOND, TIMESTAMP_TOLERANCE_IN_SECONDS);
        final Date curDateThisUpdate = calenderThisUpdate.getTime();

        final Calendar calenderNextUpdate = Calendar.getInstance();
        calenderNextUpdate.add(Calendar.SECOND, TIMESTAMP_TOLERANCE_IN_SECONDS * -1);
        final Date curDateNextUpdate = calenderNextUpdate.getTime();

        final Date thisUpdate = response.getThisUpdate();
        // Both thisUpdate and nextUpdate are required. A response without nextUpdate is rejected,
        // not treated as open-ended.
        if (thisUpdate == null) {
            log.error("Response contains no 'thisUpdate' field for leaf cert {} and url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        final Date nextUpdate = response.getNextUpdate();
        if (nextUpdate == null) {
            log.error("Response contains no 'nextUpdate' field for leaf cert {} and url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }

        if (curDateThisUpdate.before(thisUpdate)) {
            log.error("thisUpdate {} is after current date {} field for cert {} and url {}", thisUpdate, curDateThisUpdate, leafCert.getSerialNumber(), serviceURL);
            return false;
        }

        if (curDateNextUpdate.after(nextUpdate)) {
            log.error("nextUpdate {} is before current date {} field for cert {} and url {}", nextUpdate, curDateNextUpdate, leafCert.getSerialNumber(), serviceURL);
            return false;
        }

        return true;
    }

    private boolean responseSignatureValid(final BasicOCSPResp basicOCSPResp, final X509Certificate leafCert, final X509Certificate intermediateCert, final String serviceURL) {
        try {
            final X509Certificate delegationCert = extractDelegationCertFromResponse(basicOCSPResp, leafCert, serviceURL);
            if (delegationCert == null) {
                log.error("Cannot extract signature cert from response for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            // The signer certificate is checked in this order: extended key usage, extensions with
            // CRL lookup, then its signature by intermediateCert. Only after that is the response
            // signature verified with its key. The network CRL lookup is reached only after the
            // usage check passes.
            if (!delegationCertHasCorrectKeyUsages(delegationCert, leafCert, serviceURL)) {
                log.error("Delegation certificate has invalid key usages for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            if (!delegationCertHasCorrectExtensions(delegationCert, leafCert, serviceURL)) {
                log.error("Delegation certificate has invalid extensions for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            if (!delegationCertSignedCorrectly(delegationCert, intermediateCert, leafCert, serviceURL)) {
                log.error("Delegation certificiate is not signed correctly for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            if (!validSignatureAlgorithm(basicOCSPResp, leafCert, serviceURL)) {
                log.error("Signature algorithm in response is invalid for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                return false;
            }
            // "BC" resolves because the static block registers BouncyCastleProvider.
            final ContentVerifierProvider contentVerifierProvider = new JcaContentVerifierProviderBuilder().setProvider("BC").build(delegationCert);
            return basicOCSPResp.isSignatureValid(contentVerifierProvider);
        } catch (OperatorCreationException e) {
            log.error("Could not create ContentVerifierProvider for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        } catch (OCSPException e) {
            log.error("Failed verifying signature for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        }
        return false;
    }

    private boolean validSignatureAlgorithm(final BasicOCSPResp basicOCSPResp, final X509Certificate leafCert, final String serviceURL) {
        log.debug("[validSignatureAlgorithm] - Signature algorithm {} in response for leaf cert {} in url {}", basicOCSPResp.getSignatureAlgOID(), leafCert.getSerialNumber(), serviceURL);
        if (!basicOCSPResp.getSignatureAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
            log.warn(
                    "Signature algorithm in response is not {} as expected but {} for leaf cert {} in url {}",
                    PKCSObjectIdentifiers.sha256WithRSAEncryption,
                    basicOCSPResp.getSignatureAlgOID(),
                    leafCert.getSerialNumber(),
                    serviceURL
            );
        }
        // FIXME: Aktuell kÃ¶nnen wir weder den "correct used algorithm" noch den "allowed" feststellen
        return true;
    }

    private boolean delegationCertHasCorrectExtensions(final X509Certificate delegationCert, final X509Certificate leafCert, final String serviceURL) {
        // The JDK returns null here when the certificate has no extensions at all.
        if (delegationCert.getNonCriticalExtensionOIDs() == null) {
            log.error("Delegation certificate does not have any non critical extensions for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        // With id-pkix-ocsp-nocheck present, the signer is accepted without any revocation check
        // of its own. Only the non-critical extension set is searched.
        if (delegationCert.getNonCriticalExtensionOIDs().contains(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId())) {
            // OCSP Signer Zertifikat mit id-pkix-ocsp-nocheck: keine Sperrstatusprüfung des Signer Zertifikats
            return true;
        }
        log.debug("Delegation certificate does not have id-pkix-ocsp-nocheck extension for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
        // An AIA extension on the signer only produces a warning. It does not change the outcome,
        // and the CRL path below still applies.
        if (readAuthorityInformationAccessBytes(delegationCert).isPresent()) {
            // OCSP Signer Zertifikat mit AIA Extension: Diese wird nicht benutzt, d.h. das Zertifikat muss so behandelt werden,
            // als hÃ¤tte es ein id-pkix-ocsp-nocheck und es muss mittels CRL geprÃ¼ft werden.
            log.warn(
                    "Delegation certificate unexpectedly contains OCSP extension {} for leaf cert {} in url {}",
                    Extension.authorityInfoAccess,
                    leafCert.getSerialNumber(),
                    serviceURL
            );
        }
        // ASN1ObjectIdentifier.toString gives the dotted OID, the same form as getId, so the set
        // lookup matches.
        if (!delegationCert.getNonCriticalExtensionOIDs().contains(Extension.cRLDistributionPoints.toString())) {
            log.error(
                    "Delegation certificate does not have the required CRL Distribution Points extension {} for leaf cert {} in url {}. Signer certificate cannot be verified.",
                    Extension.cRLDistributionPoints,
                    leafCert.getSerialNumber(),
                    serviceURL
            );
            return false;
        }
        return validateOCSPSignerCertificate(delegationCert, leafCert, serviceURL);
    }

    private boolean validateOCSPSignerCertificate(final X509Certificate delegationCert, final X509Certificate leafCert, final String serviceURL) {
        // Any status other than VALID, including UNKNOWN, rejects the signer and thus this
        // location.
        final CertStatus crlStatus = crlVerifier.checkCertStatus(delegationCert, delegationCert, false);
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

    private boolean delegationCertHasCorrectKeyUsages(final X509Certificate delegationCert, final X509Certificate leafCert, final String serviceURL) {
        try {
            // getExtendedKeyUsage returns null when the extension is absent, and that is rejected.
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

    private X509Certificate extractDelegationCertFromResponse(final BasicOCSPResp response, X509Certificate leafCert, final String serviceURL) {
        final JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
        final ResponderID responderID = response.getResponderId().toASN1Primitive();

        // A ResponderID holds either a key hash or a name. The lookup for the form it does not
        // hold returns null at once, so trying both is enough.
        X509Certificate signatureCert = extractSignatureCertFromResponseByKeyHash(response, leafCert, serviceURL, responderID, certificateConverter);
        if (signatureCert != null) {
            return signatureCert;
        }

        signatureCert = extractSignatureCertFromResponseByName(response, leafCert, serviceURL, responderID, certificateConverter);
        return signatureCert;
    }

    private X509Certificate extractSignatureCertFromResponseByName(final BasicOCSPResp response, final X509Certificate leafCert, final String serviceURL, final ResponderID responderID, final JcaX509CertificateConverter certificateConverter) {
        final X500Name x500Name = responderID.getName();
        if (x500Name == null) {
            return null;
        }
        final X509CertificateHolder[] certHolders = response.getCerts();
        // The first certificate with a matching subject that converts is returned. A conversion
        // failure moves on to the next candidate.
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

    private X509Certificate extractSignatureCertFromResponseByKeyHash(final BasicOCSPResp response, final X509Certificate leafCert, final String serviceURL, final ResponderID responderID, final JcaX509CertificateConverter certificateConverter) {
        final byte[] keyHash = responderID.getKeyHash();
        if (keyHash == null) {
            return null;
        }
        final X509CertificateHolder[] certHolders = response.getCerts();
        for (final X509CertificateHolder certHolder : certHolders) {
            final byte[] digest = getKeyHashFromCertHolder(certHolder);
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

    private byte[] getKeyHashFromCertHolder(X509CertificateHolder certHolder) {
        try {
            SubjectPublicKeyInfo info = certHolder.getSubjectPublicKeyInfo();
            // This is the ResponderID byKey form: SHA-1 over the subjectPublicKey bit string
            // contents only, without tag, length or unused-bits byte. A null result never equals a
            // key hash.
            return MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("No algorithm of type SHA-1", e);
            return null;
        }
    }

    /**
     * UnknownStatus and any other non-revoked, non-good value map to UNKNOWN.
     */
    private CertStatus convertToCertStatus(final SingleResp resp) {
        final CertificateStatus status = resp.getCertStatus();
        // Bouncy Castle represents the good status as a null CertificateStatus. Identity
        // comparison is therefore the test, and instanceof could not detect it.
        if (status == CertificateStatus.GOOD) {
            return CertStatus.VALID;
        }

        if (status instanceof RevokedStatus) {
            return CertStatus.REVOKED;
        }

        return CertStatus.UNKNOWN;
    }

    private Optional<OCSPResp> executeOCSPResponse(final String serviceURL, final OCSPReq request, final X509Certificate leafCert) {
        final Optional<OCSPResp> response = new OCSPDownloadRequest(proxy).downloadResponse(serviceURL, request, leafCert);
        if (response.isEmpty()) {
            log.warn("Failed obtaining OCSP response for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
            return Optional.empty();
        }
        return response;
    }

    private Optional<OCSPReq> generateOCSPRequest(final X509Certificate leafCert, final X509Certificate intermediateCert) {
        return generateCertificateID(leafCert, intermediateCert)
                .flatMap(this::buildOCSPReq);
    }

    private Optional<CertificateID> generateCertificateID(final X509Certificate leafCert, final X509Certificate intermediateCert) {
        try {
            final CertificateID certId = new CertificateID(
                    digestCalculator,
                    new X509CertificateHolder(intermediateCert.getEncoded()),
                    leafCert.getSerialNumber()
            );
            return Optional.of(certId);
        } catch (Exception e) {
            log.error("Failed generating CertificateID for leaf {} and intermediate {}", leafCert.getSerialNumber(), intermediateCert.getSerialNumber(), e);
            return Optional.empty();
        }
    }

    /**
     * A fresh 16-byte random nonce goes into every request, as a non-critical extension. The same
     * request object is then sent to every location.
     */
    private Optional<OCSPReq> buildOCSPReq(final CertificateID certificateID) {
        try {
            final OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
            ocspReqBuilder.addRequest(certificateID);
            final byte[] nonce = new byte[NONCE_LENGTH_IN_BYTES];
            NONCE_RANDOM.nextBytes(nonce);
            // The byte[] constructor wraps the DER OCTET STRING into extnValue. A 16-byte nonce
            // becomes 18 bytes (tag, length, nonce). The response must carry the identical
            // encoding to pass the equals check in responseNonceValid.
            final Extension extension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce).getEncoded());
            final Extensions extensions = new Extensions(extension);
            ocspReqBuilder.setRequestExtensions(extensions);
            return Optional.of(ocspReqBuilder.build());
        } catch (Exception e) {
            log.error("Failed building OCSPReq from certificate {}", certificateID.getSerialNumber(), e);
            return Optional.empty();
        }
    }

    /**
     * An absent or malformed AIA extension gives an empty list, never null.
     */
    private List<String> getAIALocations(final X509Certificate cert) {
        final Optional<List<String>> ocspUrlList = readAuthorityInformationAccessBytes(cert)
                .flatMap(this::convertToDEROctet)
                .flatMap(this::convertToAuthorityInformationAccess)
                .flatMap(this::generateListOfOcspUrls);

        if (ocspUrlList.isEmpty()) {
            log.error("Could not generate OCSP URL list from certificate {}", cert.getSerialNumber());
            return Collections.emptyList();
        }
        return ocspUrlList.get();
    }

    private Optional<byte[]> readAuthorityInformationAccessBytes(final X509Certificate cert) {
        // getExtensionValue returns the extnValue still wrapped in a DER OCTET STRING. That is why
        // convertToDEROctet and convertToAuthorityInformationAccess unwrap two levels.
        final byte[] aiaExtensionValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExtensionValue == null) {
            log.error("Certificate {} does not have Authority Information Access points", cert.getSerialNumber());
            return Optional.empty();
        }

        return Optional.of(aiaExtensionValue);
    }

    private Optional<DEROctetString> convertToDEROctet(final byte[] aiaExtensionValue) {
        try (ASN1InputStream asn1In = new ASN1InputStream(aiaExtensionValue)) {
            return Optional.of((DEROctetString) asn1In.readObject());
        } catch (Exception e) {
            log.error("Error in ASN1InputStream while reading extension values", e);
            return Optional.empty();
        }
    }

    private Optional<AuthorityInformationAccess> convertToAuthorityInformationAccess(final DEROctetString octetString) {
        try (ASN1InputStream asn1In = new ASN1InputStream(octetString.getOctets())) {
            final ASN1Sequence asn1Sequence = (ASN1Sequence) asn1In.readObject();
            return Optional.of(AuthorityInformationAccess.getInstance(asn1Sequence));
        } catch (Exception e) {
            log.error("Error in ASN1InputStream while reading DEROctet", e);
            return Optional.empty();
        }
    }

    /**
     * Collects every access location given as a URI, in certificate order. Other name forms are
     * skipped, and if none qualifies the list is empty.
     */
    private Optional<List<String>> generateListOfOcspUrls(final AuthorityInformationAccess aia) {
        final ArrayList<String> ocspUrlList = new ArrayList<>();
        final AccessDescription[] accessDescriptions = aia.getAccessDescriptions();
        for (final AccessDescription accessDescription : accessDescriptions) {
            GeneralName gn = accessDescription.getAccessLocation();
            if (gn.getTagNo() != 6)
                continue;
            // 6 for Uniform Resource Identifier
            DERIA5String deria5String = (DERIA5String) ASN1IA5String.getInstance(gn.getName());
            ocspUrlList.add(deria5String.getString());
        }
        return Optional.of(ocspUrlList);
    }
}
