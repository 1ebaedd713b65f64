/*
 * Tests ZBPClient against two local ZBPStandInServer instances started once for the whole class: a
 * plain http one that reads the client certificate from a cookie, and an https one that requires a
 * client certificate. Each test builds a client through ZBPClientFactory, sends, and then compares
 * the newest line the server recorded in its received list with the expected envelope, author
 * fields and file summaries. The keys and certificates made in startStandIns must exist before any
 * client is built. The failure tests inspect the cause and the API exception inside ZBPException.
 * One test swaps in a capturing HttpService to read the multipart JSON directly.
 */
package dev.jalrelor.fitconnect.zbp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.jwk.RSAKey;

import dev.jalrelor.fitconnect.core.http.api.HttpResponse;
import dev.jalrelor.fitconnect.core.http.api.HttpService;
import dev.jalrelor.fitconnect.zbp.internal.ZBPApiService;
import dev.jalrelor.fitconnect.zbp.internal.ZBPEnvelope;
import dev.jalrelor.fitconnect.zbp.model.CreateMessage;
import dev.jalrelor.fitconnect.zbp.model.CreateMessageResponse;
import dev.jalrelor.fitconnect.zbp.model.CreateState;
import dev.jalrelor.fitconnect.zbp.model.ZBPApiAttachment;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLException;

import okhttp3.MultipartBody;
import okio.Buffer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ZBPStandInServer;

/**
 * Runs the client against the stand-in in stubs/, over http in cookie mode and over https with
 * mutual TLS and a pinned server certificate.
 */
class ZBPClientTest {

    /**
     * Unlocks the server's private key entry in the in-memory PKCS12 store, and is handed to the
     * https server so its KeyManagerFactory can read that entry.
     */
    private static final char[] PASSWORD = "secret".toCharArray();
    /**
     * The mailbox UUID is random on every run, so the assertions build the expected JSON from
     * MESSAGE.mailboxUuid() instead of a fixed string.
     */
    private static final CreateMessage MESSAGE = new CreateMessage(UUID.randomUUID(), "Bescheid", "Ihr Antrag ist da.");
    /**
     * The recorded sizes count raw bytes: "hello" is 5 bytes in UTF-8, and {0, 13, 10, -1} is 4
     * bytes, which gives the asserted "5 bytes" and "4 bytes".
     */
    private static final List<ZBPApiAttachment> FILES = List.of(
            new ZBPApiAttachment("a.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8)),
            new ZBPApiAttachment("b.bin", "application/octet-stream", new byte[]{0, 13, 10, -1}));

    /**
     * Signs the tokens for every client except the one in
     * keyNotMatchingTheCertificateGetsTheServersUnauthorized, which pairs a fresh key with this
     * same clientCertificate.
     */
    private static KeyPair clientKeys;
    private static String clientCertificate;
    /**
     * PEM of the https server's own certificate; tlsClient pins whatever it is given, and passing
     * this value is what lets the handshake succeed.
     */
    private static String serverCertificate;
    private static ZBPStandInServer http;
    private static ZBPStandInServer https;

    @BeforeAll
    static void startStandIns() throws Exception {
        clientKeys = rsa();
        clientCertificate = pem(selfSigned(clientKeys, "test-client"));
        KeyPair serverKeys = rsa();
        X509Certificate server = selfSigned(serverKeys, "localhost");
        serverCertificate = pem(server);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; loading from null creates an empty
        // store.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverKeys.getPrivate(), PASSWORD, new Certificate[]{server});
        // Port 0 lets the system choose a free port, and baseUrl() reports the real one. A null
        // key store gives plain http.
        http = new ZBPStandInServer(0, null, null);
        https = new ZBPStandInServer(0, keyStore, PASSWORD);
    }

    @AfterAll
    static void stopStandIns() {
        http.stop();
        https.stop();
    }

    @Test
    void sendMessageInCookieModeAnswersWithTheUuidsTheServerGave() {
        // The server makes up both UUIDs. Because the recorded line starts with those same values,
        // the test shows that the client returns the parsed response rather than making the values
        // itself.
        CreateMessageResponse response = cookieClient(clientKeys).sendMessage(MESSAGE);

        String received = last(http);
        assertTrue(received.startsWith("message " + response.messageUuid() + " (state " + response.destinationStateUuid() + ")"), received);
        // Without author arguments the envelope has no authorToken, so the server prints it as
        // "null".
        assertTrue(received.contains("signed by test-client: content {\"mailboxUuid\":\"" + MESSAGE.mailboxUuid()
                + "\",\"title\":\"Bescheid\",\"content\":\"Ihr Antrag ist da.\"}, authorToken null"), received);
    }

    @Test
    void sendMessageWithAttachmentsInCookieModeCarriesFilesAndAuthor() {
        cookieClient(clientKeys).sendMessageWithAttachments(MESSAGE, FILES, "author-cert", "author-token");

        String received = last(http);
        assertTrue(received.contains("authorToken author-token, authorCertificate author-cert, "
                + "files [a.txt (text/plain, 5 bytes), b.bin (application/octet-stream, 4 bytes)]"), received);
    }

    @Test
    void createStateInCookieModeCarriesStateAndAuthor() {
        cookieClient(clientKeys).createState(new CreateState("app-1", "NONE"), "author-cert", "author-token");

        // A state line holds no random UUIDs, so the whole line can be compared exactly.
        assertEquals("state signed by test-client: content {\"applicationId\":\"app-1\",\"state\":\"NONE\"}, "
                + "authorToken author-token, authorCertificate author-cert", last(http));
    }

    @Test
    void tlsModeWithPinnedServerCertificateSendsMessagesAndStates() {
        ZBPClient client = tlsClient(serverCertificate);

        client.sendMessageWithAttachments(MESSAGE, FILES);
        assertTrue(last(https).contains("signed by test-client") && last(https).contains("b.bin"), last(https));
        client.createState(new CreateState("app-2", "NONE"));
        assertTrue(last(https).startsWith("state signed by test-client: content {\"applicationId\":\"app-2\""), last(https));
    }

    @Test
    void tlsModeRefusesAServerOtherThanThePinnedOne() {
        int before = https.received.size();

        // Pins the client's certificate instead of the server's, so the TLS handshake fails before
        // any HTTP request is sent.
        ZBPException e = assertThrows(ZBPException.class, () -> tlsClient(clientCertificate).sendMessage(MESSAGE));

        assertInstanceOf(SSLException.class, e.getCause());
        assertTrue(e.getApiException().isEmpty());
        // An unchanged count shows that no request reached a handler.
        assertEquals(before, https.received.size());
    }

    @Test
    void keyNotMatchingTheCertificateGetsTheServersUnauthorized() throws Exception {
        // The token is signed by a new key that does not match clientCertificate, so the server's
        // signature check answers 401.
        ZBPException e = assertThrows(ZBPException.class, () -> cookieClient(rsa()).sendMessage(MESSAGE));

        assertTrue(e.getApiException().orElseThrow().getMessage().contains("status 401"), e.getMessage());
    }

    @Test
    void envelopeJsonLeavesOutFieldsThatAreNull() throws Exception {
        List<Object> sent = new ArrayList<>();
        // Records the body of each put. post throws, so the test fails if sendMessageToMailbox
        // uses POST.
        HttpService capture = new HttpService() {
            @Override
            public <T> HttpResponse<T> put(String url, Map<String, String> headers, Object body, Class<T> responseType) {
                sent.add(body);
                return new HttpResponse<>(null);
            }

            @Override
            public <T> HttpResponse<T> post(String url, Map<String, String> headers, Object body, Class<T> responseType) {
                throw new UnsupportedOperationException();
            }
        };
        RSAKey key = new RSAKey.Builder((RSAPublicKey) clientKeys.getPublic()).privateKey(clientKeys.getPrivate()).build();
        // Only content and sha512sum are set on the envelope. The sum is not checked here because
        // no request reaches a server.
        new ZBPApiService(capture, new ZBPEnvironment(http.baseUrl(), false), null).sendMessageToMailbox(key, "test-client",
                ZBPEnvelope.builder().content("{}").sha512sum("sum").build(), List.of());

        // Part 0 of the captured multipart body is the envelope JSON. The expected text holds just
        // the two set fields, in that order.
        Buffer json = new Buffer();
        ((MultipartBody) sent.get(0)).part(0).body().writeTo(json);
        assertEquals("{\"content\":\"{}\",\"sha512sum\":\"sum\"}", json.readUtf8());
    }

    /**
     * Sends the given key as PEM together with the shared clientCertificate. The true flag selects
     * the cookie mode that the http server expects.
     */
    private static ZBPClient cookieClient(KeyPair keys) {
        ZBPCertConfig certConfig = new ZBPCertConfig(pem(keys.getPrivate()), clientCertificate);
        return ZBPClientFactory.createZBPClient(certConfig, new ZBPEnvironment(http.baseUrl(), true));
    }

    /**
     * The client key goes in as an RSAKey, and the pinned certificate decides which https server
     * the client will accept.
     */
    private static ZBPClient tlsClient(String pinnedServerCertificate) {
        RSAKey key = new RSAKey.Builder((RSAPublicKey) clientKeys.getPublic()).privateKey(clientKeys.getPrivate()).build();
        ZBPCertConfig certConfig = new ZBPCertConfig(key, clientCertificate, pinnedServerCertificate);
        return ZBPClientFactory.createZBPClient(certConfig, new ZBPEnvironment(https.baseUrl(), false));
    }

    private static String last(ZBPStandInServer server) {
        // Returns the newest recorded line. If nothing has been recorded, the index is -1 and get
        // throws IndexOutOfBoundsException.
        return server.received.get(server.received.size() - 1);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Issuer and subject are the same name. The serial number is the current time in milliseconds,
     * and the certificate is valid from one minute before now until one hour after.
     */
    private static X509Certificate selfSigned(KeyPair keys, String commonName) throws Exception {
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 3_600_000), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Writes either a private key or a certificate as PEM text, and rethrows checked exceptions
     * unchecked so the helper needs no throws clause.
     */
    private static String pem(Object object) {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out.toString();
    }
}
