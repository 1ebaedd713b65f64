package dev.jalrelor.fitconnect.jwkvalidator.x5c.crl;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.net.RevocationDownloadRequest;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.net.ValidResponseCodes;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download Request for certificate revocation lists (CRL) from locations given in the certificate.
 */
public class CRLDownloadRequest extends RevocationDownloadRequest<X509CRL> {

  private static final Logger log = LoggerFactory.getLogger(CRLDownloadRequest.class);

  public CRLDownloadRequest(Proxy proxy) {
    super(proxy);
  }

  /**
   * Sends a download request for the certificate revocation list to the given serviceURL.
   *
   * @param cert       X509Certificate The certificate to check
   * @param serviceURL String The service url, e.g. an http url, ldap url, ftp url ...
   * @return Optional X509CRL The certificate revocation list if downloading was successful
   */
  public Optional<X509CRL> downloadResponse(X509Certificate cert, String serviceURL) {
    // HTTP and HTTPS share one set of accepted response codes and FTP has its own. LDAP and any
    // other scheme are only logged, and the method then returns empty.
    if (isHttpURL(serviceURL) || isHttpsURL(serviceURL)) {
      return downloadFromWeb(cert, serviceURL, ValidResponseCodes.HTTP);
    } else if (isFtpURL(serviceURL)) {
      return downloadFromWeb(cert, serviceURL, ValidResponseCodes.FTP);
    } else if (isLdapURL(serviceURL)) {
      log.info("Cannot download CRL from source {} for certificate {} - LDAP not supported",
              serviceURL, cert.getSerialNumber());
    } else {
      log.error("Cannot download CRL from source {} for certificate {} - Unknown source",
              serviceURL, cert.getSerialNumber());
    }
    // An empty result means this URL gave no CRL. The caller then moves on to the next URL.
    return Optional.empty();
  }

  /**
   * Downloads the CRL from HTTP(S) or FTP
   *
   * @param cert                   The certificate
   * @param serviceUrl             The source url
   * @param validCRLResponseCodes  Valid http or ftp response codes from this source
   * @return                       The CRL if downloading and parsing were successful
   */
  private Optional<X509CRL> downloadFromWeb(X509Certificate cert, String serviceUrl, ValidResponseCodes validCRLResponseCodes) {
    // The body is read only when the connection opened and its response code is in the given set.
    // Otherwise empty is returned without reading anything.
    Optional<HttpURLConnection> httpConnection = createHttpConnection(cert, serviceUrl)
            .flatMap(connection -> validateHttpConnectionResponseCode(validCRLResponseCodes, connection, cert, serviceUrl));
    if (httpConnection.isEmpty()) return Optional.empty();
    return readResponseFromHttpConnection(httpConnection.get(), cert, serviceUrl);
  }

  @Override
  protected Optional<X509CRL> buildResponseObject(InputStream in, X509Certificate cert, String serviceURL) {
    try {
      // The stream is parsed as one X.509 CRL. A parse or provider failure is logged and turns
      // into empty instead of an exception.
      var response = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
      return Optional.of(response);
    } catch (CertificateException e) {
      log.error("Failed reading CRL response from source {} for certificate {} - no provider for X.509", serviceURL, cert, e);
    } catch (CRLException e) {
      log.error("Failed reading CRL response from source {} for certificate {}", serviceURL, cert, e);
    }
    return Optional.empty();
  }
}
