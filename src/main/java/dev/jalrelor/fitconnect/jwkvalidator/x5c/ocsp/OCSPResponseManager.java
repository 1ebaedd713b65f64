/*
 * Validates one OCSP location through a fixed chain in obtainValidatedBasicOcspResponse: download,
 * response status, cast to BasicOCSPResp, null check, single-response check, then the optional
 * nonce comparison. Each failed step logs and returns empty instead of throwing, so a bad location
 * never aborts the caller with an exception. The proxy, fixed at construction, is the only state,
 * and each download builds a fresh OCSPDownloadRequest with it. The signature and the
 * thisUpdate/nextUpdate window are not checked here; OCSPResponseSignatureValidator and
 * OCSPTimestampValidator do that on the returned response.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the OCSP response from one location and checks its status, basic response, single
 * response and nonce.
 */
class OCSPResponseManager {

    private static final Logger log = LoggerFactory.getLogger(OCSPResponseManager.class);

    private final Proxy proxy;

    OCSPResponseManager(final Proxy proxy) {
        // A null proxy means direct connections.
        this.proxy = proxy == null ? Proxy.NO_PROXY : proxy;
    }

    /**
     * The steps run in this order because each one uses what the step before checked: the status
     * must be SUCCESSFUL before a response object exists, and the object must be non-null before
     * its single responses are read.
     */
    Optional<BasicOCSPResp> obtainValidatedBasicOcspResponse(final OCSPReq ocspReq, final String serviceURL, final X509Certificate leafCert) {
        try {
            final Optional<OCSPResp> ocspResponse = executeOCSPResponse(serviceURL, ocspReq, leafCert);
            if (ocspResponse.isEmpty()) {
                return Optional.empty();
            }
            final OCSPResp response = ocspResponse.get();
            // Any status other than SUCCESSFUL, such as tryLater or unauthorized, rejects the
            // location even though the responder answered.
            if (OCSPResponseStatus.SUCCESSFUL != response.getStatus()) {
                log.warn("OCSP response status {} for leaf cert {} in url {}", response.getStatus(), leafCert.getSerialNumber(), serviceURL);
                return Optional.empty();
            }

            // A null response object is handled by basicResponseValid right below.
            final BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();
            if (!basicResponseValid(basicResponse, leafCert, serviceURL)) {
                return Optional.empty();
            }

            final SingleResp[] responses = basicResponse.getResponses();
            // This check must stay ahead of the timestamp validation, which reads
            // getResponses()[0] without a length check of its own.
            if (!singleResponsesValid(responses, ocspReq)) {
                return Optional.empty();
            }

            // A response without a nonce is still accepted, with only a warning. A nonce that
            // is present but does not match rejects the response from this location.
            final Optional<Extension> responseNonceExtension = obtainResponseNonceExtension(basicResponse, leafCert, serviceURL);
            if (responseNonceExtension.isPresent()) {
                if (!responseNonceValid(ocspReq, responseNonceExtension.get(), leafCert, serviceURL)) {
                    log.error("Invalid nonce for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
                    return Optional.empty();
                }
            }
            return Optional.of(basicResponse);
        } catch (OCSPException e) {
            // getResponseObject throws OCSPException when the response bytes cannot be decoded;
            // the method then falls through to the empty return below.
            log.warn("Invalid OCSP response object for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL, e);
        }
        return Optional.empty();
    }

    /**
     * Only null is rejected here; any other content is left to the following checks.
     */
    private boolean basicResponseValid(BasicOCSPResp response, X509Certificate leafCert, String serviceURL) {
        if (response == null) {
            log.warn("Invalid response for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        return true;
    }

    /**
     * A null or multi-entry array is rejected, since the request asks about exactly one
     * certificate, and so is a single response about another certificate than the request's.
     */
    private boolean singleResponsesValid(final SingleResp[] singleResponses, final OCSPReq ocspReq) {
        // Only the first request entry is compared, so the request must hold at least one entry.
        // CertID equality covers hash algorithm, issuer name hash, issuer key hash and serial
        // number, so a response about another serial or issuer fails.
        return singleResponses != null && singleResponses.length == 1
                && singleResponses[0].getCertID().equals(ocspReq.getRequestList()[0].getCertID());
    }

    /**
     * Both cases return empty: a response with no extensions at all, or one whose extensions lack
     * the nonce. The caller then accepts the response without a nonce check.
     */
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

    /**
     * A nonce in the response but none in the request counts as a mismatch.
     */
    private boolean responseNonceValid(final OCSPReq ocspReq, final Extension idPkixOcspNonceResponseExtension, final X509Certificate leafCert, final String serviceURL) {
        final Extension idPkixOcspNonceRequestExtension = ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (idPkixOcspNonceRequestExtension == null) {
            log.error("OCSP request for leaf cert {} and url {} returned no id_pkix_ocsp_nonce extension", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        // The extnValue octet strings are compared whole, so both sides must carry byte-identical
        // encodings. A nonce wrapped in an extra OCTET STRING on one side only fails even if the
        // inner bytes match.
        final ASN1OctetString reqNonce = idPkixOcspNonceRequestExtension.getExtnValue();
        final ASN1OctetString respNonce = idPkixOcspNonceResponseExtension.getExtnValue();
        if (!reqNonce.equals(respNonce)) {
            log.error("Request nonce and response nonce are not equal for leaf cert {} and url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        return true;
    }

    private Optional<OCSPResp> executeOCSPResponse(final String serviceURL, final OCSPReq request, final X509Certificate leafCert) {
        // A new download request per call keeps no connection state between locations.
        final Optional<OCSPResp> response = new OCSPDownloadRequest(proxy).downloadResponse(serviceURL, request, leafCert);
        if (response.isEmpty()) {
            log.warn("Failed obtaining OCSP response for leaf cert {} in url {}", leafCert.getSerialNumber(), serviceURL);
            return Optional.empty();
        }
        return response;
    }
}
