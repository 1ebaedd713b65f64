/*
 * Determines a certificate's revocation status through OCSP. It first checks a cache, then builds
 * an OCSP request for the leaf and intermediate pair and reads responder locations from the leaf,
 * and finally hands both to an evaluator that shares the same cache. Missing inputs, an
 * undetermined result and errors thrown while building or evaluating the request are all reported
 * as UNKNOWN instead of propagating.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.CertStatus;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.crl.CRLVerifier;

import java.net.Proxy;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCSPVerifier {

    private static final Logger log = LoggerFactory.getLogger(OCSPVerifier.class);

    static {
        // Runs once when the class is loaded, so the Bouncy Castle provider is registered before
        // any instance generates a request.
        Security.addProvider(new BouncyCastleProvider());
    }

    private final OCSPCacheManager cache;
    private final OCSPRequestGenerator ocspRequestGenerator;
    private final OCSPLocationGenerator ocspLocationGenerator;
    private final OCSPLocationEvaluator ocspLocationEvaluator;

    public OCSPVerifier(final Proxy proxy, final CRLVerifier crlVerifier, final List<String> ocspResponsSignatureAlgOIDs) {
        this.cache = new OCSPCacheManager();
        this.ocspRequestGenerator = new OCSPRequestGenerator();
        this.ocspLocationGenerator = new OCSPLocationGenerator();
        // The evaluator gets the same cache instance that checkCertStatus reads at its start, so
        // the two share cache state.
        this.ocspLocationEvaluator = new OCSPLocationEvaluator(this.cache, crlVerifier, ocspResponsSignatureAlgOIDs, proxy);
    }

    /**
     * Checks the revocation status for the given certificate.
     *
     * @param leafCert         certificate to be validated
     * @param intermediateCert intermediate certificate which signed the given {@code leafCert}
     * @return the revocation status
     */
    public CertStatus checkCertStatus(final X509Certificate leafCert, final X509Certificate intermediateCert) {
        // A cache hit returns at once, without building a request or contacting any responder.
        final Optional<CertStatus> cacheEntry = this.cache.checkForEntryInCache(leafCert, intermediateCert);
        if (cacheEntry.isPresent()) {
            return cacheEntry.get();
        }

        try {
            final Optional<OCSPReq> ocspReq = this.ocspRequestGenerator.generateOCSPRequest(leafCert, intermediateCert);
            final List<String> locations = this.ocspLocationGenerator.getAIALocations(leafCert);

            // With no request or no responder location there is nothing to query, so the status is
            // UNKNOWN without calling the evaluator.
            if (ocspReq.isEmpty() || locations.isEmpty()) {
                log.error("Could not create ocspReq and/or locations for leaf {} and intermediate {}", leafCert.getSerialNumber(), intermediateCert.getSerialNumber());
                return CertStatus.UNKNOWN;
            }

            final CertStatus certStatus = this.ocspLocationEvaluator.checkCertStatusForLocations(ocspReq.get(), locations, leafCert, intermediateCert);

            // A null from the evaluator means no location produced a status, and that case falls
            // through to UNKNOWN below.
            if (certStatus != null) {
                return certStatus;
            }
            log.error("Cannot determine revocation status via OCSP for leafCert {} and intermediateCert {}", leafCert.getSerialNumber(), intermediateCert.getSerialNumber());
            return CertStatus.UNKNOWN;

        } catch (Exception e) {
            // Exceptions from request generation, location lookup or evaluation are logged with
            // the stack trace and turned into UNKNOWN.
            log.error("OCSP validation for leaf {} and intermediate {} caused a problem", leafCert.getSerialNumber(), intermediateCert.getSerialNumber(), e);
            return CertStatus.UNKNOWN;
        }
    }
}
