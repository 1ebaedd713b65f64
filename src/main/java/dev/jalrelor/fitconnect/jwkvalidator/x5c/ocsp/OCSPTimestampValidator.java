/*
 * Accepts an OCSP response only if its single response has both thisUpdate and nextUpdate and the
 * current time lies between them, allowing one second of clock difference at each end; it returns
 * the same response object or empty.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts a response only while now lies between thisUpdate and nextUpdate of its single response.
 */
class OCSPTimestampValidator {

    private static final Logger log = LoggerFactory.getLogger(OCSPTimestampValidator.class);

    /**
     * Added to now for the thisUpdate check and subtracted for the nextUpdate check. Example: at
     * 12:00:00, thisUpdate 12:00:00.800 is compared with 12:00:01 and passes, and nextUpdate
     * 11:59:59.500 is compared with 11:59:59 and also passes.
     */
    private static final Integer TIMESTAMP_TOLERANCE_IN_SECONDS = 1;

    Optional<BasicOCSPResp> validate(final BasicOCSPResp basicResponse, final String serviceURL, final X509Certificate leafCert) {
        if (!responseTimestampValid(basicResponse, leafCert, serviceURL)) {
            return Optional.empty();
        }
        return Optional.of(basicResponse);
    }

    private boolean responseTimestampValid(final BasicOCSPResp basicResponse, final X509Certificate leafCert, final String serviceURL) {
        // Indexing [0] relies on singleResponsesValid having run first in
        // OCSPResponseManager. That check guarantees exactly one SingleResp, so keep it
        // before this method.
        final SingleResp response = basicResponse.getResponses()[0];

        // Calendar uses the default time zone, but only the resulting Date instants are compared,
        // so the zone has no effect.
        final Calendar calenderThisUpdate = Calendar.getInstance();
        calenderThisUpdate.add(Calendar.SECOND, TIMESTAMP_TOLERANCE_IN_SECONDS);
        final Date curDateThisUpdate = calenderThisUpdate.getTime();

        final Calendar calenderNextUpdate = Calendar.getInstance();
        calenderNextUpdate.add(Calendar.SECOND, TIMESTAMP_TOLERANCE_IN_SECONDS * -1);
        final Date curDateNextUpdate = calenderNextUpdate.getTime();

        final Date thisUpdate = response.getThisUpdate();
        if (thisUpdate == null) {
            log.error("Response contains no 'thisUpdate' field for leaf cert {} and url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }
        // OCSP lets a responder leave out nextUpdate; this check rejects such a response.
        final Date nextUpdate = response.getNextUpdate();
        if (nextUpdate == null) {
            log.error("Response contains no 'nextUpdate' field for leaf cert {} and url {}", leafCert.getSerialNumber(), serviceURL);
            return false;
        }

        // before and after are strict, so a timestamp exactly at the shifted bound is accepted.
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
}
