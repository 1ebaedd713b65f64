/*
 * Both public operations serialize their content to JSON and wrap it in an envelope with the
 * SHA-512 hex digest of that exact JSON string and the author's certificate and token. They then
 * hand it to ZBPApiService with the client private key and a signer name. The signer name is read
 * again on every call by parsing the configured client certificate. Failures in hashing or
 * certificate parsing surface as RuntimeException.
 */
package dev.jalrelor.fitconnect.zbp.internal;

import dev.jalrelor.fitconnect.zbp.ZBPCertConfig;
import dev.jalrelor.fitconnect.zbp.model.CreateMessage;
import dev.jalrelor.fitconnect.zbp.model.CreateMessageResponse;
import dev.jalrelor.fitconnect.zbp.model.CreateState;
import dev.jalrelor.fitconnect.zbp.model.ZBPApiAttachment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;

import javax.naming.ldap.LdapName;

import tools.jackson.databind.ObjectMapper;

/**
 * Wraps messages and states in a ZBPEnvelope and sends them through ZBPApiService, signed with
 * the client key; the signer is the common name of the client certificate.
 */
public class ZBPServiceAdapter {

    /**
     * One mapper shared by all instances, so every envelope uses the same serialization settings.
     */
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperProvider.createObjectMapper();

    private final ZBPApiService apiService;
    private final ZBPCertConfig certConfig;

    public ZBPServiceAdapter(ZBPApiService apiService, ZBPCertConfig certConfig) {
        this.apiService = apiService;
        this.certConfig = certConfig;
    }

    public CreateMessageResponse sendMessage(CreateMessage createMessage, List<ZBPApiAttachment> attachments,
                                             String authorCertificate, String authorToken) {
        ZBPEnvelope envelope = buildEnvelope(createMessage, authorCertificate, authorToken);
        return apiService.sendMessageToMailbox(certConfig.getClientPrivateKey(), getSigner(), envelope, attachments);
    }

    public void createNewState(CreateState createState, String authorCertificate, String authorToken) {
        ZBPEnvelope envelope = buildEnvelope(createState, authorCertificate, authorToken);
        apiService.createNewState(certConfig.getClientPrivateKey(), getSigner(), envelope);
    }

    private ZBPEnvelope buildEnvelope(Object content, String authorCertificate, String authorToken) {
        // The digest must be taken over this same string; serializing the content a second time
        // could produce different bytes and a sha512sum that no longer matches.
        String json = OBJECT_MAPPER.writeValueAsString(content);
        return ZBPEnvelope.builder()
                .content(json)
                .sha512sum(sha512(json))
                .authorCertificate(authorCertificate)
                .authorToken(authorToken)
                .build();
    }

    private static String sha512(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // The UTF-8 bytes give a 64-byte digest, which HexFormat.of() turns into 128 lowercase
            // hex characters.
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getSigner() {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certConfig.getClientCertificate().getBytes(StandardCharsets.UTF_8)));
            // LdapName lists RDNs right to left, so findFirst takes the CN nearest the end of the
            // RFC 2253 name: "CN=signer,O=org,CN=top" gives "top". A subject without CN makes
            // orElseThrow fail.
            return new LdapName(certificate.getSubjectX500Principal().getName()).getRdns().stream()
                    .filter(rdn -> rdn.getType().equalsIgnoreCase("CN"))
                    .map(rdn -> rdn.getValue().toString())
                    .findFirst()
                    .orElseThrow();
        } catch (Exception e) {
            throw new RuntimeException("Could not read the signer from the client certificate", e);
        }
    }
}
