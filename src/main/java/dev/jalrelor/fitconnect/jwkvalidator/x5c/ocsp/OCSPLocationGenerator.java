/*
 * Reads the URIs listed in a certificate's Authority Information Access extension. The raw
 * extension bytes from OCSPUtils are unwrapped from their outer OCTET STRING, then parsed as an
 * AuthorityInformationAccess sequence. Every URI-form access location is collected. A failure at
 * any step is logged and gives an empty list.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OCSPLocationGenerator {

    private static final Logger log = LoggerFactory.getLogger(OCSPLocationGenerator.class);

    /**
     * Never returns null. An empty list means either extraction failed or the extension held no
     * URI entries, and only the first case is logged.
     */
    List<String> getAIALocations(final X509Certificate cert) {
        final Optional<List<String>> ocspUrlList = OCSPUtils.readAuthorityInformationAccessBytes(cert)
                .flatMap(this::convertToDEROctet)
                .flatMap(this::convertToAuthorityInformationAccess)
                .flatMap(this::generateListOfOcspUrls);

        if (ocspUrlList.isEmpty()) {
            log.error("Could not generate OCSP URL list from certificate {}", cert.getSerialNumber());
            return Collections.emptyList();
        }

        return ocspUrlList.get();
    }

    /**
     * The bytes must start with an OCTET STRING. Catching Exception also covers the
     * ClassCastException thrown when the first object has some other type.
     */
    private Optional<DEROctetString> convertToDEROctet(final byte[] aiaExtensionValue) {
        try (final ASN1InputStream asn1In = new ASN1InputStream(aiaExtensionValue)) {
            return Optional.of((DEROctetString) asn1In.readObject());
        } catch (final Exception e) {
            log.error("Error in ASN1InputStream while reading extension values", e);
            return Optional.empty();
        }
    }

    /**
     * The octets inside the wrapper hold the AIA SEQUENCE. A different type again ends up in the
     * catch block as a ClassCastException.
     */
    private Optional<AuthorityInformationAccess> convertToAuthorityInformationAccess(final DEROctetString octetString) {
        try (final ASN1InputStream asn1In = new ASN1InputStream(octetString.getOctets())) {
            final ASN1Sequence asn1Sequence = (ASN1Sequence) asn1In.readObject();
            return Optional.of(AuthorityInformationAccess.getInstance(asn1Sequence));
        } catch (final Exception e) {
            log.error("Error in ASN1InputStream while reading DEROctet", e);
            return Optional.empty();
        }
    }

    private Optional<List<String>> generateListOfOcspUrls(final AuthorityInformationAccess aia) {
        final ArrayList<String> ocspUrlList = new ArrayList<>();
        final AccessDescription[] accessDescriptions = aia.getAccessDescriptions();
        for (AccessDescription accessDescription : accessDescriptions) {

            final GeneralName gn = accessDescription.getAccessLocation();
            // Only the location's tag is checked, not the access method, so every URI entry is
            // kept in extension order. Entries of other forms, such as directory names, are
            // skipped.
            if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                ocspUrlList.add(ASN1IA5String.getInstance(gn.getName()).getString());
            }
        }
        return Optional.of(ocspUrlList);
    }
}
