/*
 * Decides whether a certificate is revoked using the CRLs named in its own cRLDistributionPoints
 * extension. The extension bytes are decoded through ASN.1 into distribution points that have a
 * full name. Each URI in them is downloaded with a new CRLDownloadRequest and the CRL's signature
 * is checked against signingCert's public key. The CRL must then pass the issuer, issuing
 * distribution point, validity window and delta checks. The first CRL that passes everything
 * decides between VALID and REVOKED, and every other path ends in UNKNOWN. The only shared state
 * is the proxy, which is handed to each download request.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.crl;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.CertStatus;

import java.io.ByteArrayInputStream;
import java.net.Proxy;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify Certificate revocation status by downloading certificate revocation lists from locations
 * given in the certificate.
 */
public class CRLVerifier {

  private static final Logger log = LoggerFactory.getLogger(CRLVerifier.class);

  /**
   * Passed unchanged to every CRLDownloadRequest this class creates; nothing here checks it for
   * null.
   */
  private final Proxy proxy;

  public CRLVerifier(Proxy proxy) {
        this.proxy = proxy;
    }

  /**
   * Defaults the flag to true, so a signing certificate whose key usage lacks cRLSign causes its
   * CRLs to be rejected.
   */
  public CertStatus checkCertStatus(X509Certificate cert, X509Certificate signingCert) {
      return checkCertStatus(cert, signingCert, true);
  }

  /**
   * Downloads the CRL url(s) from the provided certificate and validates whether the certificate is
   * revoked (valid, revoked, unknown)
   *
   * @param cert                            X509Certificate
   * @param ifNoCrlSignKeyUsageThanInvalid  boolean  Default:true  Whether a signing certificate
   *                                        without CRLSign key usage makes the CRL invalid
   * @return certificate status
   */
  public CertStatus checkCertStatus(X509Certificate cert, X509Certificate signingCert,
                                    boolean ifNoCrlSignKeyUsageThanInvalid
  ) {
    // Exceptions from parsing, downloading or checking are caught, logged and reported as UNKNOWN
    // instead of being propagated to the caller.
    try {
      var crlDistPoints = getCrlDistributionPoints(cert);
      // An absent or unparseable extension, or one with no full-name distribution points, gives
      // UNKNOWN without any network access.
      if (crlDistPoints.isEmpty()) return CertStatus.UNKNOWN;
      return checkCertStatusForCrlDistPoints(cert, signingCert, crlDistPoints, ifNoCrlSignKeyUsageThanInvalid);
    } catch (Exception e) {
      log.error("Failed verifying CRL in certificate {}", cert.getSerialNumber(), e);
    }
    return CertStatus.UNKNOWN;
  }

  private CertStatus checkCertStatusForCrlDistPoints(
          X509Certificate cert, X509Certificate signingCert,
          List<DistributionPoint> crlDistPoints,
          boolean ifNoCrlSignKeyUsageThanInvalid
  ) {
    // Distribution points are tried in certificate order and their URLs in name order, and the
    // first usable CRL decides. For example, with URLs A and B, if A fails to download and B
    // passes every check without listing the certificate, the result is VALID and no later point
    // is tried.
    for (var dp : crlDistPoints) {
      if (validReasonFlagInDistributionPoint(dp, cert)) {
        var crlUrls = extractCRLUrlsFromDistributionPoint(dp);
        for (var url : crlUrls) {
          Optional<X509CRL> x509CRL = downloadCRL(cert, signingCert, url, ifNoCrlSignKeyUsageThanInvalid);
          if (!x509CRL.isEmpty()) {
            // The && chain stops at the first failed check, and a failed CRL just moves on to the
            // next URL.
            if ((validCRLIssuerInDistributionPoint(x509CRL.get(), dp, cert)) &&
                validIssuingDistributionPointInCRL(x509CRL.get(), cert) &&
                validNextUpdateValue(x509CRL.get(), cert) &&
                validateDeltaCRLIndicator(x509CRL.get(), cert)
            ) {
              // isRevoked matches this certificate in the CRL's entries. The logged value is the
              // CRL-level reasonCode extension as raw bytes, or null.
              if (x509CRL.get().isRevoked(cert)) {
                log.error("Certificate {} was revoked by distribution point {} with url {}: {}", cert.getSerialNumber(), dp, url, x509CRL.get().getExtensionValue(Extension.reasonCode.getId()));
                return CertStatus.REVOKED;
              } else {
                return CertStatus.VALID;
              }
            }
          }
        }
      }
    }
    return CertStatus.UNKNOWN;
  }

  /**
   * Any deltaCRLIndicator extension makes the CRL unusable, so only complete CRLs decide the
   * status.
   */
  private boolean validateDeltaCRLIndicator(X509CRL x509CRL, X509Certificate cert) {
    byte[] deltaCrlIndicator = x509CRL.getExtensionValue(Extension.deltaCRLIndicator.getId());
    if (deltaCrlIndicator != null) {
      log.warn("CRL has a delta indicator for cert {}", cert.getSerialNumber());
      return false;
    }
    return true;
  }

  /**
   * A CRL is accepted only if both thisUpdate and nextUpdate are present and thisUpdate <= now <=
   * nextUpdate. For example, with thisUpdate on day 1 and nextUpdate on day 8, a check on day 9
   * fails and a check on day 8 passes.
   */
  private boolean validNextUpdateValue(X509CRL x509CRL, X509Certificate cert) {
    Date curDate = Calendar.getInstance().getTime();
    Date thisUpdate = x509CRL.getThisUpdate();
    if (thisUpdate == null) {
      log.warn("CRL contains no 'thisUpdate' field for cert {}", cert.getSerialNumber());
      return false;
    }

    Date nextUpdate = x509CRL.getNextUpdate();
    if (nextUpdate == null) {
      log.warn("CRL contains no 'nextUpdate' field for cert {}", cert.getSerialNumber());
      return false;
    }

    // compareTo returns 0 on equality, so a CRL issued at exactly the current instant still
    // passes.
    if (curDate.compareTo(thisUpdate) < 0) {
      log.warn("Current date {} < thisUpdate {} field for cert {}", curDate, thisUpdate, cert);
      return false;
    }

    if (curDate.compareTo(nextUpdate) > 0) {
      log.warn("Current date {} > nextUpdate {} field for cert {}", curDate, nextUpdate, cert.getSerialNumber());
      return false;
    }
    return true;
  }

  /**
   * The point is skipped if its reasons field is present at all, whatever bits it sets.
   */
  private boolean validReasonFlagInDistributionPoint(DistributionPoint dp, X509Certificate cert) {
    if (dp.getReasons() != null) {
      log.warn("Distribution Point suddenly specifies a reason flag for cert {}", cert.getSerialNumber());
      return false;
    }
    return true;
  }

  /**
   * Any issuingDistributionPoint extension rejects the CRL, regardless of its content.
   */
  private boolean validIssuingDistributionPointInCRL(X509CRL x509CRL, X509Certificate cert) {
    byte[] idp = x509CRL.getExtensionValue(Extension.issuingDistributionPoint.getId());
    if (idp != null) {
      log.warn("CRL has suddenly an issuing distribution point for cert {}", cert.getSerialNumber());
      return false;
    }
    return true;
  }

  /**
   * A distribution point naming a separate CRL issuer is rejected. Otherwise the CRL's issuer name
   * must equal the certificate's issuer name by X500Principal.equals.
   */
  private boolean validCRLIssuerInDistributionPoint(X509CRL x509CRL, DistributionPoint dp, X509Certificate cert) {
    if (dp.getCRLIssuer() != null) {
      log.warn("Distribution Point has suddenly an CRL issuer for cert {}", cert.getSerialNumber());
      return false;
    }
    return x509CRL.getIssuerX500Principal().equals(cert.getIssuerX500Principal());
  }

  /**
   * dpn is non-null and of type FULL_NAME here, because generateListOfCRLs kept only such points.
   * Only URI-tagged general names are collected, so other name types are ignored, and the list may
   * come back empty.
   */
  private List<String> extractCRLUrlsFromDistributionPoint(DistributionPoint dp) {
    var crlUrls = new ArrayList<String>();
    var dpn = dp.getDistributionPoint();
    // Look for URLs in distributionPoint
    var generalNames = GeneralNames.getInstance(dpn.getName()).getNames();
    for (var generalName : generalNames) {
      if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {  // <-- URL-Type
        var url = ASN1IA5String.getInstance(generalName.getName()).getString();  // <-- crlUrl
        crlUrls.add(url);
      }
    }
    return crlUrls;
  }

  /**
   * Downloads the CRL from the given URL and verifies the signature
   *
   * @param cert                   X509Certificate  The certificate to check
   * @param signingCert            X509Certificate  the certificate whose key is used to verify the
   *                               CRL signature
   * @param crlURL                 String           The url to download the CRL from
   * @param ifNoCrlSignKeyUsageThanInvalid boolean Whether a signing certificate without CRLSign key
   *                                        usage makes the CRL invalid
   * @return Optional X509CRL  The certification revocation list or empty if there is no CRL
   *                               or the signature was not valid
   */
  private Optional<X509CRL> downloadCRL(X509Certificate cert, X509Certificate signingCert, String crlURL,
                                        boolean ifNoCrlSignKeyUsageThanInvalid
  ) {
    // A new request is built per URL with no caching, so a URL listed under two distribution
    // points is downloaded twice.
    Optional<X509CRL> x509CRL = new CRLDownloadRequest(proxy).downloadResponse(cert, crlURL);
    if (x509CRL.isEmpty()) {
      log.warn("Failed downloading CRL for source {} in certificate {}", crlURL, cert.getSerialNumber());
      return Optional.empty();
    }
    // The signature is checked before any content check. A failure returns empty so the caller
    // moves on to the next URL.
    if (!x509CRLIsValid(cert, signingCert, x509CRL.get(), ifNoCrlSignKeyUsageThanInvalid)) return Optional.empty();
    return x509CRL;
  }

  /**
   * Every checked exception thrown by verify is logged and turned into false. A true result
   * therefore means verify returned without throwing.
   */
  private boolean x509CRLIsValid(X509Certificate cert, X509Certificate signingCert, X509CRL x509CRL, boolean ifNoCrlSignKeyUsageThanInvalid) {
    try {
      log.debug("[x509CRLIsValid] - Signature algorithm {} ({}) in x509CRL and {} ({}) in signingCert {} for cert {}", x509CRL.getSigAlgOID(), x509CRL.getSigAlgName(), signingCert.getSigAlgOID(), signingCert.getSigAlgName(), signingCert.getSerialNumber(), cert.getSerialNumber());
      // A null key usage means the extension is absent, so verification goes ahead. Bit 6 is
      // cRLSign. When the bit is clear, the CRL is invalid if ifNoCrlSignKeyUsageThanInvalid is set,
      // and is still verified otherwise.
      if (signingCert.getKeyUsage() == null || signingCert.getKeyUsage()[6]) {  // <- index 6: KeyUsage: CRL Sign
        // verify throws SignatureException when the signature does not match this public key, so
        // reaching the return means the signature checked out.
        x509CRL.verify(signingCert.getPublicKey());
        return true;
      } else {
        log.error("CRLSign key usage not specified for cert {} and signing cert {}", cert.getSerialNumber(), signingCert.getSerialNumber());
        if (ifNoCrlSignKeyUsageThanInvalid) return false;
        x509CRL.verify(signingCert.getPublicKey());
        return true;
      }
    } catch (CRLException e) {
      log.error("X509CRL has wrong encoding for cert {} and signging cert {}", cert.getSerialNumber(), signingCert.getSerialNumber(), e);
    } catch (NoSuchAlgorithmException e) {
      log.error("Signature algorithm in X509CRL is not supported for cert {} and signing cert {}", cert.getSerialNumber(), signingCert.getSerialNumber(), e);
    } catch (InvalidKeyException e) {
      log.error("Incorrect key in X509CRL check with cert {} and signing cert {}", cert.getSerialNumber(), signingCert.getSerialNumber(), e);
    } catch (NoSuchProviderException e) {
      log.error("No provider found for X509CRL check with cert {} and signing cert {}", cert.getSerialNumber(), signingCert.getSerialNumber(), e);
    } catch (SignatureException e) {
      log.error("Incorrect signature for X509CRL check with cert {} and signing cert {}", cert.getSerialNumber(), signingCert.getSerialNumber(), e);
    }
    return false;
  }

  /**
   * getExtensionValue returns the extension value still wrapped in a DER OCTET STRING. That is why
   * decoding takes two steps: first to the octet string, then from its contents to CRLDistPoint.
   * Any empty stage ends in an empty list.
   */
  private List<DistributionPoint> getCrlDistributionPoints(X509Certificate cert) {
    Optional<List<DistributionPoint>> distributionPoints = readDistributionPointBytes(cert)
            .flatMap(this::convertToDEROctet)
            .flatMap(this::convertToCRLDistPoint)
            .flatMap(this::generateListOfCRLs);
    if (distributionPoints.isEmpty()) {
      log.error("Could not generate list of distribution points from certificate {}", cert.getSerialNumber());
      return Collections.emptyList();
    }
    return distributionPoints.get();
  }

  /**
   * A first object that is not an octet string throws ClassCastException, which the generic catch
   * also turns into an empty result.
   */
  private Optional<DEROctetString> convertToDEROctet(byte[] crlDpExt) {
    try(var crlDpExtIn = new ByteArrayInputStream(crlDpExt);
        var asn1In = new ASN1InputStream(crlDpExtIn)) {
      var asn1Primitive = asn1In.readObject();
      return Optional.of((DEROctetString) asn1Primitive);
    } catch (Exception e) {
      log.error("Failed reading extension", e);
    }
    return Optional.empty();
  }

  private Optional<byte[]> readDistributionPointBytes(X509Certificate cert) {
    var crlDpExt = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
    if (crlDpExt == null) {
      log.error("Certificate {} does not have CRL Distribution points", cert.getSerialNumber());
      return Optional.empty();
    }
    return Optional.of(crlDpExt);
  }

  /**
   * The octets of the outer string hold the encoded CRLDistributionPoints sequence, which
   * CRLDistPoint.getInstance parses. A parse failure is logged and yields empty.
   */
  private Optional<CRLDistPoint> convertToCRLDistPoint(DEROctetString octetString) {
    try (var crldpExtOctetsInputStream = new ByteArrayInputStream(octetString.getOctets());
         var asnOctetInStream = new ASN1InputStream(crldpExtOctetsInputStream)) {
      var derOctetObj = asnOctetInStream.readObject();
      return Optional.of(CRLDistPoint.getInstance(derOctetObj));
    } catch (Exception e) {
      log.error("Failed reading distribution point", e);
      return Optional.empty();
    }
  }

  /**
   * This always returns a present Optional, possibly holding an empty list. Points with a relative
   * name or no name are dropped because no URL can be read from them.
   */
  private Optional<List<DistributionPoint>> generateListOfCRLs(CRLDistPoint crlDistPoint) {
    var distributionPoints = new ArrayList<DistributionPoint>();
    for (var dp : crlDistPoint.getDistributionPoints()) {
      var dpn = dp.getDistributionPoint();
      if (validDistributionPointName(dpn)) distributionPoints.add(dp);
    }
    return Optional.of(distributionPoints);
  }

  private boolean validDistributionPointName(DistributionPointName dpn) {
    // A null name is rejected before getType is read, so points whose distributionPoint field is
    // absent never reach URL extraction.
    return (dpn != null) && (dpn.getType() == DistributionPointName.FULL_NAME);
  }
}
