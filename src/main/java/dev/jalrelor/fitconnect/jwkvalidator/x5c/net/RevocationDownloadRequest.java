/*
 * Downloads revocation data for a certificate over a connection opened through the configured
 * proxy. A subclass opens a connection with createHttpConnection, checks its status with
 * validateHttpConnectionResponseCode, and reads the body with readResponseFromHttpConnection,
 * which passes the stream to buildResponseObject. Each step logs its failure and returns an empty
 * Optional, so the steps chain with flatMap and stop at the first failure.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RevocationDownloadRequest<T> {

    private static final Logger log = LoggerFactory.getLogger(RevocationDownloadRequest.class);

    private final Proxy proxy;

    protected RevocationDownloadRequest(final Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * openConnection only creates the connection object without contacting the server. Both a
     * malformed URL and an I/O error give an empty result, and there is no connection to close in
     * either case.
     */
    protected Optional<HttpURLConnection> createHttpConnection(final X509Certificate cert, final String serviceURL) {
        try {
            final URL url = new URL(serviceURL);
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection(proxy);
            return Optional.of(httpConnection);
        } catch (final MalformedURLException e) {
            log.error("Invalid source {} for certificate {}", serviceURL, cert.getSerialNumber(), e);
        } catch (final IOException e) {
            log.error("Failed opening connection to source {} for certificate {}", serviceURL, cert.getSerialNumber(),
                    e);
        }
        return Optional.empty();
    }

    protected Optional<HttpURLConnection> validateHttpConnectionResponseCode(
            final ValidResponseCodes validResponseCodes,
            final HttpURLConnection httpConnection,
            final X509Certificate cert,
            final String serviceURL) {

        try {
            final int responseCode = httpConnection.getResponseCode();
            // A rejected code disconnects the connection here, so a caller that gets an empty
            // result must not touch the connection again.
            if (!validResponseCodes.contains(responseCode)) {
                log.error("Invalid response {} for connection from source {} for certificate {}", responseCode,
                        serviceURL, cert.getSerialNumber());
                closeHttpConnection(httpConnection);
                return Optional.empty();
            }
            return Optional.of(httpConnection);
        } catch (final IOException e) {
            log.error("Failed obtaining response code from source {} for certificate {}", serviceURL,
                    cert.getSerialNumber(), e);
            closeHttpConnection(httpConnection);
            return Optional.empty();
        }
    }

    protected Optional<T> readResponseFromHttpConnection(final HttpURLConnection httpConnection,
                                                         final X509Certificate cert,
                                                         final String serviceURL) {
        // The try-with-resources closes the stream, and the finally block disconnects whether
        // parsing succeeded or not, so a connection can be read only once.
        try (final InputStream in = httpConnection.getInputStream()) {
            return buildResponseObject(in, cert, serviceURL);
        } catch (final IOException e) {
            log.error("Failed reading response from source {} for certificate {}", serviceURL, cert.getSerialNumber(),
                    e);
        } finally {
            closeHttpConnection(httpConnection);
        }
        return Optional.empty();
    }

    protected void closeHttpConnection(final HttpURLConnection httpConnection) {
        httpConnection.disconnect();
    }

    protected boolean isHttpURL(final String serviceURL) {
        return serviceURL.startsWith("http://");
    }

    protected boolean isHttpsURL(final String serviceURL) {
        return serviceURL.startsWith("https://");
    }

    protected boolean isFtpURL(final String serviceURL) {
        return serviceURL.startsWith("ftp://");
    }

    protected boolean isLdapURL(final String serviceURL) {
        return serviceURL.startsWith("ldap://");
    }

    /**
     * Implementations parse the body into T and return empty when they cannot. They must not close
     * the connection, because readResponseFromHttpConnection does that.
     */
    protected abstract Optional<T> buildResponseObject(InputStream in, X509Certificate cert, String serviceURL);
}
