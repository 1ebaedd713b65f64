/*
 * Provides a static helper that reads a certificate's Authority Information Access extension for
 * the OCSP classes.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.asn1.x509.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate helpers shared by the OCSP classes.
 */
final class OCSPUtils {

    private static final Logger log = LoggerFactory.getLogger(OCSPUtils.class);

    private OCSPUtils() {
    }

    /**
     * Returns the raw DER bytes from getExtensionValue, an OCTET STRING wrapping the extension
     * value, not parsed access locations; the caller shown only tests presence. Logs at error
     * level whenever the extension is missing.
     */
    static Optional<byte[]> readAuthorityInformationAccessBytes(final X509Certificate cert) {
        final byte[] aiaExtensionValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExtensionValue == null) {
            log.error("Certificate {} does not have Authority Information Access points", cert.getSerialNumber());
            return Optional.empty();
        }

        return Optional.of(aiaExtensionValue);
    }
}
