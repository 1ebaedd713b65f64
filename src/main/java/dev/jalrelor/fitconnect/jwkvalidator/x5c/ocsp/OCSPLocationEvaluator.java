/*
 * Tries OCSP responder URLs in order and turns the first response that passes download, timestamp
 * and signature checks into a certificate status, which is then cached. The constructor builds the
 * response, timestamp and signature helpers from the proxy, the CRL verifier and the allowed
 * signature algorithm OIDs, and takes the cache from the caller.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import com.nimbusds.jose.util.Pair;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.CertStatus;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.crl.CRLVerifier;

import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OCSPLocationEvaluator {

    private static final Logger log = LoggerFactory.getLogger(OCSPLocationEvaluator.class);

    private final OCSPCacheManager cache;

    private final OCSPResponseManager ocspResponseManager;
    private final OCSPTimestampValidator ocspTimestampValidator;
    private final OCSPResponseSignatureValidator ocspResponseSignatureValidator;

    OCSPLocationEvaluator(
            final OCSPCacheManager cache,
            final CRLVerifier crlVerifier,
            final List<String> ocspResponsSignatureAlgOIDs,
            final Proxy proxy) {

        this.cache = cache;
        this.ocspResponseManager = new OCSPResponseManager(proxy);
        this.ocspTimestampValidator = new OCSPTimestampValidator();
        this.ocspResponseSignatureValidator = new OCSPResponseSignatureValidator(crlVerifier, ocspResponsSignatureAlgOIDs);
    }

    /**
     * Returns null when the list is empty or when every location fails. For example, with three
     * URLs where the first fails the timestamp check, the second is tried next, and a valid answer
     * from the second ends the loop without contacting the third.
     */
    CertStatus checkCertStatusForLocations(
            final OCSPReq ocspReq,
            final List<String> locations,
            final X509Certificate leafCert,
            final X509Certificate intermediateCert) {

        for (final String serviceURL : locations) {
            // Each validator returns empty to reject a response, which moves the loop on to the
            // next location.
            final Optional<Pair<CertStatus, BasicOCSPResp>> optionalResult = ocspResponseManager
                    .obtainValidatedBasicOcspResponse(ocspReq, serviceURL, leafCert)
                    .flatMap(basicResp -> ocspTimestampValidator.validate(basicResp, serviceURL, leafCert))
                    .flatMap(basicResp -> ocspResponseSignatureValidator.validate(basicResp, serviceURL, leafCert,
                            intermediateCert))
                    .flatMap(this::convertToCertStatus);

            if (optionalResult.isPresent()) {
                final Pair<CertStatus, BasicOCSPResp> result = optionalResult.get();
                // REVOKED and UNKNOWN also end the loop.
                return cache.saveToCache(result.getLeft(), result.getRight(), leafCert, intermediateCert);
            }
        }

        log.error("No valid OCSP response for leaf cert {} from any of the following locations: {}",
                leafCert.getSerialNumber(), locations);
        // null is the only result that means no answer was obtained, so callers must check for it
        // separately from the enum values.
        return null;
    }

    /**
     * Always gives a present result and looks only at the first SingleResp. In BouncyCastle, GOOD
     * is null, which is why it is compared with ==. Any status that is neither good nor revoked
     * maps to UNKNOWN.
     */
    private Optional<Pair<CertStatus, BasicOCSPResp>> convertToCertStatus(final BasicOCSPResp basicResp) {
        final CertificateStatus status = basicResp.getResponses()[0].getCertStatus();
        if (status == CertificateStatus.GOOD) {
            return Optional.of(Pair.of(CertStatus.VALID, basicResp));
        } else if (status instanceof RevokedStatus) {
            return Optional.of(Pair.of(CertStatus.REVOKED, basicResp));
        } else {
            return Optional.of(Pair.of(CertStatus.UNKNOWN, basicResp));
        }
    }
}
