/*
 * Keeps certificate status results from OCSP in a static cache shared by every instance, keyed by
 * issuing certificate plus leaf serial. Lookups return only the stored status. Saving stores the
 * status until the nextUpdate time of the response's first single response and returns the status
 * even when the cache rejects the entry.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import dev.jalrelor.fitconnect.jwkvalidator.cache.SimpleCache;
import dev.jalrelor.fitconnect.jwkvalidator.cache.SimpleCacheEntry;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.CertStatus;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Optional;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OCSPCacheManager {

    private static final Logger log = LoggerFactory.getLogger(OCSPCacheManager.class);

    /**
     * The key is the intermediateCert together with the leaf serial number, so leaves with equal
     * serials from different issuers keep apart.
     */
    private static final SimpleCache<CacheKey, CertStatus> certStatusCache = new SimpleCache<>("OCSP_CERTSTATUS");

    /**
     * Record equality relies on X509Certificate.equals, which compares encoded certificates, so
     * two equal copies of the same issuer give the same key.
     */
    private record CacheKey(X509Certificate intermediateCert, BigInteger leafSerial) {
    }

    /**
     * Gives an empty result only when SimpleCache reports no entry for the key. This method does
     * not inspect any expiry itself.
     */
    Optional<CertStatus> checkForEntryInCache(final X509Certificate leafCert,final X509Certificate intermediateCert) {
        final Optional<SimpleCacheEntry<CertStatus>> optionalEntry =
                certStatusCache.getEntry(new CacheKey(intermediateCert, leafCert.getSerialNumber()));

        if (optionalEntry.isEmpty()) {
            log.debug("[{}] - No cache entry for leafCert {} and intermediateCert {}", certStatusCache.getIdentifier(),
                    leafCert.getSerialNumber(), intermediateCert.getSerialNumber());
            return Optional.empty();
        }

        log.info("[{}] - Returning OCSP response from cache for leafCert {} and intermediateCert {}",
                certStatusCache.getIdentifier(),
                leafCert.getSerialNumber(),
                intermediateCert.getSerialNumber());

        return Optional.of(optionalEntry.get().getValue());
    }

    CertStatus saveToCache(final CertStatus certStatus,
                           final BasicOCSPResp basicResponse,
                           final X509Certificate leafCert,
                           final X509Certificate intermediateCert) {

        try {
            // The first SingleResp provides the expiry. For example, a nextUpdate one hour ahead
            // keeps the status cached for about that hour.
            final Instant nextUpdateDate = basicResponse.getResponses()[0].getNextUpdate().toInstant();
            certStatusCache.addEntry(new CacheKey(intermediateCert, leafCert.getSerialNumber()), certStatus, nextUpdateDate);

            log.info("[{}] - Saving OCSP response in cache for leafCert {} and intermediateCert {}",
                    certStatusCache.getIdentifier(),
                    leafCert.getSerialNumber(),
                    intermediateCert.getSerialNumber());

            // The status passes through unchanged, so callers can return the result of this call
            // directly.
            return certStatus;

        } catch (final IllegalArgumentException e) {

            log.error("[{}] - Cannot save OCSP response for leafCert {} and intermediateCert {}",
                    certStatusCache.getIdentifier(),
                    leafCert.getSerialNumber(),
                    intermediateCert.getSerialNumber(),
                    e);

            // When addEntry rejects the entry, nothing is cached but the status still counts.
            return certStatus;
        }
    }
}
