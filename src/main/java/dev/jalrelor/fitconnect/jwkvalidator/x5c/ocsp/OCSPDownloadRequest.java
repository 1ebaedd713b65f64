/*
 * Sends a DER-encoded OCSP request by HTTP POST and parses the reply into an OCSPResp.
 * downloadResponse rejects non-http URLs, then chains four steps: open the connection, set the
 * request properties, write the body, and check the status code. Each failing step closes the
 * connection and gives an empty result. A connection that passes all four steps is read and parsed
 * through the base class, which then disconnects it.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.net.RevocationDownloadRequest;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.net.ValidResponseCodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCSPDownloadRequest extends RevocationDownloadRequest<OCSPResp> {

    private static final Logger log = LoggerFactory.getLogger(OCSPDownloadRequest.class);

    public OCSPDownloadRequest(final Proxy proxy) {
        super(proxy);
    }

    public Optional<OCSPResp> downloadResponse(
            final String serviceURL,
            final OCSPReq request,
            final X509Certificate leafCert) {

        if (!isHttpURL(serviceURL)) {
            log.error("Failed obtaining OCSP response for {}. Only http is supported", serviceURL);
            return Optional.empty();
        }

        // The order matters. The request method and headers must be set before getOutputStream
        // connects, and getResponseCode in the last step sends the request and reads the status.
        final Optional<HttpURLConnection> httpConnection = createHttpConnection(leafCert, serviceURL)
                .flatMap(connection -> setHttpConnectionRequestProperties(connection, serviceURL, leafCert))
                .flatMap(connection -> writeRequestToHttpConnection(connection, request, leafCert, serviceURL))
                .flatMap(connection -> validateHttpConnectionResponseCode(ValidResponseCodes.HTTP,
                        connection,
                        leafCert,
                        serviceURL));

        if (httpConnection.isEmpty()) {
            return Optional.empty();
        }

        // The base class disconnects this connection after reading, whether parsing works or not.
        return readResponseFromHttpConnection(httpConnection.get(), leafCert, serviceURL);
    }

    /**
     * setRequestMethod throws ProtocolException if the connection is already connected or the
     * method is not valid. That is the only checked failure here, and it also closes the
     * connection.
     */
    private Optional<HttpURLConnection> setHttpConnectionRequestProperties(final HttpURLConnection httpConnection,
                                                                           final String serviceURL,
                                                                           final X509Certificate leafCert) {
        try {
            httpConnection.setRequestProperty("Content-Type", "application/ocsp-request");
            httpConnection.setRequestProperty("Accept", "application/ocsp-response");
            httpConnection.setRequestMethod("POST");
            // Without doOutput set to true, getOutputStream would refuse to give a body stream.
            httpConnection.setDoOutput(true);
            // 10 s connect and read timeout, so a server that accepts but never answers does not
            // block the read.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            return Optional.of(httpConnection);
        } catch (final ProtocolException e) {
            log.error("Failed setting request method for http connection with service url {} for leaf cert {}",
                    serviceURL, leafCert.getSerialNumber(), e);
            closeHttpConnection(httpConnection);
        }
        return Optional.empty();
    }

    private Optional<HttpURLConnection> writeRequestToHttpConnection(final HttpURLConnection httpConnection,
                                                                     final OCSPReq request,
                                                                     final X509Certificate leafCert,
                                                                     final String serviceURL) {
        // getOutputStream opens the connection, so refused connections and connect timeouts appear
        // here. ConnectException and SocketTimeoutException are subclasses of IOException, so
        // their catches must stay before the general one.
        try (final OutputStream out = httpConnection.getOutputStream()) {
            // The encoded request includes the nonce extension added by the request generator.
            out.write(request.getEncoded());
            return Optional.of(httpConnection);
        } catch (final ConnectException e) {
            log.error("Failed connecting to service url {} for OCSP request of leaf cert {}", serviceURL,
                    leafCert.getSerialNumber(), e);
            closeHttpConnection(httpConnection);
        } catch (final SocketTimeoutException e) {
            log.error("Failed writing OCSP request for service url {} in leaf cert {} - connection timeout",
                    serviceURL, leafCert.getSerialNumber(), e);
            closeHttpConnection(httpConnection);
        } catch (final IOException e) {
            log.error("Failed writing OCSP request for service url {} in leaf cert {}", serviceURL,
                    leafCert.getSerialNumber(), e);
            closeHttpConnection(httpConnection);
        }
        return Optional.empty();
    }

    @Override
    protected Optional<OCSPResp> buildResponseObject(InputStream in, X509Certificate cert, String serviceURL) {
        try {
            // The OCSP response status is not checked here, so a response that reports an error
            // status from the responder is still returned as present.
            final OCSPResp response = new OCSPResp(in);
            return Optional.of(response);
        } catch (final IOException e) {
            log.error("Failed reading OCSP response for service url {} in leaf cert {}", serviceURL, cert, e);
        }
        return Optional.empty();
    }
}
