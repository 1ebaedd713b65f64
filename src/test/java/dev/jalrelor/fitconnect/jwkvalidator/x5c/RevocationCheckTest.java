/*
 * Tests CRLVerifier and OCSPVerifier against certificates minted in memory with Bouncy Castle and
 * a loopback HTTP server. The server builds the CRL and each OCSP answer anew on every request
 * from the shared REVOKED set, so a test revokes a certificate just by adding its serial before
 * asking. The responder's signing certificate, signature algorithm and serial offset are static,
 * and each OCSP test sets them before its first check. The cases cover valid, revoked and unknown
 * results, caching, answers about the wrong serial, a silent responder, a refused signature
 * algorithm and a delegated signer revoked through its CRL.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.jalrelor.fitconnect.jwkvalidator.x5c.crl.CRLVerifier;
import dev.jalrelor.fitconnect.jwkvalidator.x5c.ocsp.OCSPVerifier;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CRL and OCSP checks against a CA -> intermediate -> leaf chain whose CRL and OCSP responder are
 * served on loopback. The OCSP cache is static, so every leaf gets a fresh serial.
 */
class RevocationCheckTest {

    private static final X500Name CA = new X500Name("CN=Test CA");
    private static final X500Name INTERMEDIATE = new X500Name("CN=Test Intermediate");
    /**
     * cert hands out 1001, 1002 and so on, so every minted certificate gets its own serial unless
     * a test passes one explicitly. REVOKED is never cleared, and these unique serials keep a
     * revocation in one test from touching another.
     */
    private static final AtomicLong SERIALS = new AtomicLong(1000);
    /** Serials listed by the intermediate's CRL and answered as revoked by the responder. */
    private static final Set<BigInteger> REVOKED = ConcurrentHashMap.newKeySet();

    /**
     * caKeys sign the root and every certificate the root issues. interKeys sign leaves, OCSP
     * signers and the CRL. signerKeys sign every OCSP response and are the subject key of every
     * responder certificate. leafKeys are the subject key of every leaf.
     */
    private static KeyPair caKeys;
    private static KeyPair interKeys;
    private static KeyPair signerKeys;
    private static KeyPair leafKeys;
    private static X509Certificate root;
    private static X509Certificate intermediate;
    private static HttpServer server;
    private static String base;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private static volatile X509Certificate ocspSigner;
    private static volatile String ocspAlgorithm;
    /** Added to the asked serial to give the serial the responder answers for. */
    private static volatile BigInteger answeredSerialOffset = BigInteger.ZERO;

    @BeforeAll
    static void setUp() throws Exception {
        // Registers Bouncy Castle with the JCA before any key, certificate or signature work.
        Security.addProvider(new BouncyCastleProvider());
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        interKeys = generator.generateKeyPair();
        signerKeys = generator.generateKeyPair();
        leafKeys = generator.generateKeyPair();
        // Self-signed: issuer and subject are both CA and it is signed by its own key, marked as a
        // CA through basic constraints.
        root = cert(CA, caKeys.getPrivate(), CA, caKeys.getPublic(),
                ext(Extension.basicConstraints, new BasicConstraints(true)));
        // keyCertSign and cRLSign let the intermediate issue leaves and sign the CRL served at
        // /int.crl.
        intermediate = cert(CA, caKeys.getPrivate(), INTERMEDIATE, interKeys.getPublic(),
                ext(Extension.basicConstraints, new BasicConstraints(true)),
                ext(Extension.keyUsage, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        // Throws if the intermediate was not signed by the root key, so a broken chain stops setup
        // instead of failing tests later.
        intermediate.verify(root.getPublicKey());
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = startServer();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    /**
     * A fresh leaf is not in REVOKED, so it is VALID; once its serial is added, the next CRL fetch
     * lists it. /missing.crl has no context on the server, so the fetch gets a 404 and the result
     * is UNKNOWN.
     */
    @Test
    void crlGivesValidRevokedAndUnknownOn404() throws Exception {
        final CRLVerifier crlVerifier = new CRLVerifier(Proxy.NO_PROXY);
        final X509Certificate leaf = leaf(base + "/int.crl", base + "/ocsp");
        assertEquals(CertStatus.VALID, crlVerifier.checkCertStatus(leaf, intermediate));
        REVOKED.add(leaf.getSerialNumber());
        assertEquals(CertStatus.REVOKED, crlVerifier.checkCertStatus(leaf, intermediate));
        final X509Certificate noCrl = leaf(base + "/missing.crl", base + "/ocsp");
        assertEquals(CertStatus.UNKNOWN, crlVerifier.checkCertStatus(noCrl, intermediate));
    }

    @Test
    void crlOfSigningCertWithoutCrlSignBitIsStillVerifiedWhenThatIsAllowed() throws Exception {
        final CRLVerifier crlVerifier = new CRLVerifier(Proxy.NO_PROXY);
        final X509Certificate leaf = leaf(base + "/int.crl", base + "/ocsp");
        final Extension noCrlSign = ext(Extension.keyUsage, new KeyUsage(KeyUsage.digitalSignature));
        final X509Certificate crlSigner = cert(CA, caKeys.getPrivate(), INTERMEDIATE, interKeys.getPublic(), noCrlSign);
        final X509Certificate otherKey = cert(CA, caKeys.getPrivate(), INTERMEDIATE, signerKeys.getPublic(), noCrlSign);
        assertEquals(CertStatus.VALID, crlVerifier.checkCertStatus(leaf, crlSigner, false));
        assertEquals(CertStatus.UNKNOWN, crlVerifier.checkCertStatus(leaf, otherKey, false));
    }

    @Test
    void ocspGivesValidAndRevoked() throws Exception {
        // A responder certificate carrying nocheck, issued by the intermediate, signing with the
        // allowed SHA-256 algorithm.
        respondWith(signer(true), "SHA256withRSA");
        final X509Certificate good = leaf(base + "/int.crl", base + "/ocsp");
        final X509Certificate revoked = leaf(base + "/int.crl", base + "/ocsp");
        REVOKED.add(revoked.getSerialNumber());
        assertEquals(CertStatus.VALID, ocspVerifier().checkCertStatus(good, intermediate));
        assertEquals(CertStatus.REVOKED, ocspVerifier().checkCertStatus(revoked, intermediate));
    }

    @Test
    void ocspUsesCacheOnceResponderIsGoneAndOtherwiseGivesUnknown() throws Exception {
        respondWith(signer(true), "SHA256withRSA");
        // A separate server used only for this test, so it can be stopped while the shared one
        // keeps serving the CRL.
        final HttpServer responder = startServer();
        final String url = "http://127.0.0.1:" + responder.getAddress().getPort() + "/ocsp";
        final X509Certificate cached = leaf(base + "/int.crl", url);
        final X509Certificate uncached = leaf(base + "/int.crl", url);
        REVOKED.add(cached.getSerialNumber());
        // The first check reaches the responder and caches REVOKED for this serial.
        assertEquals(CertStatus.REVOKED, ocspVerifier().checkCertStatus(cached, intermediate));
        responder.stop(0);
        // With the responder stopped, the same certificate still reports REVOKED, which can only
        // come from the cache; the never-asked certificate has nothing cached and gets UNKNOWN.
        assertEquals(CertStatus.REVOKED, ocspVerifier().checkCertStatus(cached, intermediate));
        assertEquals(CertStatus.UNKNOWN, ocspVerifier().checkCertStatus(uncached, intermediate));
    }

    @Test
    void ocspCacheKeepsEqualSerialsOfDifferentIssuersApart() throws Exception {
        respondWith(signer(true), "SHA256withRSA");
        final X509Certificate fromIntermediate = leaf(base + "/int.crl", base + "/ocsp");
        // Caches VALID for serial s as issued by the intermediate.
        assertEquals(CertStatus.VALID, ocspVerifier().checkCertStatus(fromIntermediate, intermediate));
        REVOKED.add(fromIntermediate.getSerialNumber());
        // The responder switches to a root-issued signer with nocheck, and s is now revoked.
        respondWith(cert(CA, caKeys.getPrivate(), new X500Name("CN=Root OCSP Signer"), signerKeys.getPublic(),
                ext(Extension.extendedKeyUsage, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)),
                ext(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, DERNull.INSTANCE)), "SHA256withRSA");
        // fromRoot reuses serial s under issuer CA and has only an OCSP location. REVOKED shows
        // the check ignored the VALID entry cached for the intermediate's s and asked the
        // responder.
        final X509Certificate fromRoot = cert(fromIntermediate.getSerialNumber(), CA, caKeys.getPrivate(),
                new X500Name("CN=Leaf"), leafKeys.getPublic(), ocspLocation(base + "/ocsp"));
        assertEquals(CertStatus.REVOKED, ocspVerifier().checkCertStatus(fromRoot, root));
    }

    @Test
    void ocspGivesUnknownForResponseAboutAnotherCertificate() throws Exception {
        respondWith(signer(true), "SHA256withRSA");
        final X509Certificate revoked = leaf(base + "/int.crl", base + "/ocsp");
        REVOKED.add(revoked.getSerialNumber());
        // The responder now answers for serial + 1. That serial is not in REVOKED, so the response
        // would say GOOD, but it names another certificate and the result must be UNKNOWN rather
        // than VALID.
        answeredSerialOffset = BigInteger.ONE;
        try {
            assertEquals(CertStatus.UNKNOWN, ocspVerifier().checkCertStatus(revoked, intermediate));
        } finally {
            // Reset in finally because the offset is static and later tests expect answers for the
            // serial they asked about.
            answeredSerialOffset = BigInteger.ZERO;
        }
    }

    @Test
    void ocspGivesUnknownWhenResponderNeverAnswers() throws Exception {
        respondWith(signer(true), "SHA256withRSA");
        // Never accepted: the connection completes from the backlog, but nothing is ever read or sent.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final X509Certificate leaf = leaf(base + "/int.crl", "http://127.0.0.1:" + silent.getLocalPort() + "/ocsp");
            // The preemptive 60-second limit turns a verifier that never times out into a failure
            // instead of a hung build.
            assertEquals(CertStatus.UNKNOWN, assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> ocspVerifier().checkCertStatus(leaf, intermediate)));
        }
    }

    @Test
    void ocspGivesUnknownForSignatureAlgorithmNotAllowed() throws Exception {
        // The responder signs with SHA384withRSA, but ocspVerifier allows only the SHA-256 OID, so
        // the response is not accepted and the result is UNKNOWN.
        respondWith(signer(true), "SHA384withRSA");
        final X509Certificate leaf = leaf(base + "/int.crl", base + "/ocsp");
        assertEquals(CertStatus.UNKNOWN, ocspVerifier().checkCertStatus(leaf, intermediate));
    }

    @Test
    void signerWithoutNocheckIsCheckedThroughItsCrl() throws Exception {
        // Without nocheck the verifier must also check the responder certificate itself, through
        // the CRL named in it.
        final X509Certificate signer = signer(false);
        respondWith(signer, "SHA256withRSA");
        final X509Certificate first = leaf(base + "/int.crl", base + "/ocsp");
        assertEquals(CertStatus.VALID, ocspVerifier().checkCertStatus(first, intermediate));
        // Revokes the responder's own certificate, not the leaf's, so the next CRL lists the
        // signer.
        REVOKED.add(signer.getSerialNumber());
        final X509Certificate second = leaf(base + "/int.crl", base + "/ocsp");
        // The second leaf has a fresh serial, so it cannot come from the cache; the leaf is not
        // revoked, but its response is signed by a revoked signer, so the result is UNKNOWN.
        assertEquals(CertStatus.UNKNOWN, ocspVerifier().checkCertStatus(second, intermediate));
    }

    private static OCSPVerifier ocspVerifier() {
        // 1.2.840.113549.1.1.11 is sha256WithRSAEncryption.
        return new OCSPVerifier(Proxy.NO_PROXY, new CRLVerifier(Proxy.NO_PROXY), List.of("1.2.840.113549.1.1.11"));
    }

    private static void respondWith(final X509Certificate signer, final String algorithm) {
        ocspSigner = signer;
        ocspAlgorithm = algorithm;
    }

    private static HttpServer startServer() throws IOException {
        final HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only these two paths are registered, so any other path, such as /missing.crl, gets the
        // server's 404.
        httpServer.createContext("/int.crl", exchange -> reply(exchange, RevocationCheckTest::crl));
        httpServer.createContext("/ocsp",
                exchange -> reply(exchange, () -> ocsp(exchange.getRequestBody().readAllBytes())));
        httpServer.start();
        return httpServer;
    }

    /**
     * Sends the bytes with their exact length as status 200. If building the body throws, it sends
     * 500 with length -1, meaning no body. The exchange is closed in either case.
     */
    private static void reply(final HttpExchange exchange, final Callable<byte[]> body) throws IOException {
        try {
            final byte[] bytes = body.call();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (final Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private static byte[] crl() throws Exception {
        final Date now = new Date();
        // thisUpdate lies a minute in the past and nextUpdate an hour ahead, so the CRL is current
        // when checked.
        final X509v2CRLBuilder builder = new X509v2CRLBuilder(INTERMEDIATE, new Date(now.getTime() - 60_000));
        builder.setNextUpdate(new Date(now.getTime() + 3_600_000));
        // Lists every serial in REVOKED at the moment of the request.
        REVOKED.forEach(serial -> builder.addCRLEntry(serial, now, CRLReason.keyCompromise));
        // Signed with the intermediate's key, matching the issuer name set above.
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(interKeys.getPrivate())).getEncoded();
    }

    private static byte[] ocsp(final byte[] body) throws Exception {
        final OCSPReq request = new OCSPReq(body);
        // Only the first entry of the request is answered.
        final CertificateID asked = request.getRequestList()[0].getCertID();
        // Keeps the asked issuer hashes but shifts the serial. For example, with an offset of 1, a
        // request for serial 1005 is answered for serial 1006.
        final CertificateID id = CertificateID.deriveCertificateID(asked, asked.getSerialNumber().add(answeredSerialOffset));
        final Date now = new Date();
        final X509CertificateHolder signer = new JcaX509CertificateHolder(ocspSigner);
        // The responder is named by the signer certificate's subject.
        final BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(signer.getSubject()));
        // The status is looked up for the answered serial, so with a nonzero offset it describes
        // the shifted serial.
        final CertificateStatus status = REVOKED.contains(id.getSerialNumber())
                ? new RevokedStatus(now, CRLReason.keyCompromise) : CertificateStatus.GOOD;
        builder.addResponse(id, status, new Date(now.getTime() - 60_000), new Date(now.getTime() + 3_600_000), null);
        // Copies the request's nonce extension into the response.
        builder.setResponseExtensions(new Extensions(request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
        // Signs with signerKeys, which every responder certificate here carries, using
        // ocspAlgorithm. The signer certificate is embedded so the verifier can check it against
        // the issuer.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                new JcaContentSignerBuilder(ocspAlgorithm).build(signerKeys.getPrivate()),
                new X509CertificateHolder[] {signer}, now)).getEncoded();
    }

    /** A delegated OCSP signer issued by the intermediate, with CRL distribution point. */
    private static X509Certificate signer(final boolean noCheck) throws Exception {
        final Extension crlDp = crlDistributionPoint(base + "/int.crl");
        final Extension eku = ext(Extension.extendedKeyUsage, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
        // Uses the current counter value without advancing it, so the name carries the last serial
        // handed out; the signer's own serial comes from the cert call below.
        final X500Name name = new X500Name("CN=OCSP Signer " + SERIALS.get());
        // The nocheck extension is added with a DER NULL value.
        return noCheck
                ? cert(INTERMEDIATE, interKeys.getPrivate(), name, signerKeys.getPublic(), crlDp, eku,
                        ext(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, DERNull.INSTANCE))
                : cert(INTERMEDIATE, interKeys.getPrivate(), name, signerKeys.getPublic(), crlDp, eku);
    }

    private static X509Certificate leaf(final String crlUrl, final String ocspUrl) throws Exception {
        // Every leaf shares the subject CN=Leaf and leafKeys, so only its fresh serial tells
        // leaves apart for the static OCSP cache.
        return cert(INTERMEDIATE, interKeys.getPrivate(), new X500Name("CN=Leaf"), leafKeys.getPublic(),
                crlDistributionPoint(crlUrl), ocspLocation(ocspUrl));
    }

    private static Extension ocspLocation(final String url) throws IOException {
        // Authority information access with a single OCSP location.
        return ext(Extension.authorityInfoAccess, new AuthorityInformationAccess(new AccessDescription(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url))));
    }

    private static Extension crlDistributionPoint(final String url) throws IOException {
        // One distribution point whose full name is the URL, with no reasons and no CRL issuer.
        final GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url));
        return ext(Extension.cRLDistributionPoints, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(names), null, null)}));
    }

    private static Extension ext(final ASN1ObjectIdentifier oid, final ASN1Encodable value) throws IOException {
        // Every extension built here is non-critical.
        return new Extension(oid, false, value.toASN1Primitive().getEncoded());
    }

    private static X509Certificate cert(final X500Name issuer, final PrivateKey issuerKey, final X500Name subject,
                                        final PublicKey subjectKey, final Extension... extensions) throws Exception {
        // Takes the next serial from the shared counter.
        return cert(BigInteger.valueOf(SERIALS.incrementAndGet()), issuer, issuerKey, subject, subjectKey, extensions);
    }

    private static X509Certificate cert(final BigInteger serial, final X500Name issuer, final PrivateKey issuerKey,
                                        final X500Name subject, final PublicKey subjectKey,
                                        final Extension... extensions) throws Exception {
        // Valid from one minute before now to one day after.
        final long now = System.currentTimeMillis();
        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial,
                new Date(now - 60_000), new Date(now + 86_400_000), subject, subjectKey);
        for (final Extension extension : extensions) {
            builder.addExtension(extension);
        }
        // Signed by the issuer key with SHA256withRSA and converted to a JCA certificate the
        // verifiers can take.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
}
