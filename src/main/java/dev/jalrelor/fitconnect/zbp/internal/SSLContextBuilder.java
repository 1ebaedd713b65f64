/*
 * Builds the TLS material for mutual TLS with ZBP. createTrustManager supplies either a store
 * pinned to the configured server certificate or the platform default trust manager.
 * createIdentityStore supplies key managers holding the client key and certificate. build combines
 * both into a TLS SSLContext and returns its socket factory together with the first trust manager.
 * Every checked or runtime failure along the way becomes a ZBPException. ZBPClientFactory calls
 * build only when the environment does not send the certificate as a cookie.
 */
package dev.jalrelor.fitconnect.zbp.internal;

import dev.jalrelor.fitconnect.core.http.impl.HttpClientSSLContext;
import dev.jalrelor.fitconnect.zbp.ZBPCertConfig;
import dev.jalrelor.fitconnect.zbp.ZBPException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;

/**
 * Utility class providing methods for creating {@link SSLContext} objects.
 */
public class SSLContextBuilder {

    private SSLContextBuilder() {

    }

    public static HttpClientSSLContext build(ZBPCertConfig config) {
        try {
            TrustManager[] trustManagers = createTrustManager(config);
            KeyManager[] keyManagers = createIdentityStore(config);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the JSSE provider use its default randomness source.
            sslContext.init(keyManagers, trustManagers, null);

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // The HTTP client needs the trust manager alongside the socket factory, so element 0
            // of the array is passed as an X509TrustManager.
            return new HttpClientSSLContext(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            throw new ZBPException(e.getMessage(), e);
        }
    }

    private static TrustManager[] createTrustManager(ZBPCertConfig config) throws Exception {
        if (config.getZbpServerCertificate().isEmpty()) {
            // With no pinned server certificate, OkHttp's platform trust manager is used, which
            // trusts the system's default certificate authorities.
            return new TrustManager[]{Platform.get().platformTrustManager()};
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // generateCertificate reads only the first certificate in the stream. Any further PEM
        // blocks in the string are ignored.
        InputStream serverCertStream = new ByteArrayInputStream(config.getZbpServerCertificate().get().getBytes(StandardCharsets.UTF_8));
        Certificate trustedCertificate = certificateFactory.generateCertificate(serverCertStream);
        // Put the trusted server certificate into a key store
        KeyStore trustStore = createEmptyKeyStore();
        // The store holds only this certificate, so servers are trusted only if their chain leads
        // to it, not to the system authorities.
        trustStore.setCertificateEntry("server-certificate", trustedCertificate);
        // Generate a TrustManager that trusts the server certificate
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        return trustManagerFactory.getTrustManagers();
    }

    private static KeyManager[] createIdentityStore(ZBPCertConfig config) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The JWK key is re-encoded through its PKCS#8 bytes so that KeyFactory can rebuild it as
        // a standard JCA private key for the key store.
        byte[] privateKeyAsBytes = config.getClientPrivateKey().toRSAPrivateKey().getEncoded();
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyAsBytes);

        InputStream clientCertStream = new ByteArrayInputStream(config.getClientCertificate().getBytes());
        Certificate clientCertificate = certificateFactory.generateCertificate(clientCertStream);
        KeyStore identityStore = createEmptyKeyStore();
        // The key is stored under alias "client" with a null password and a one-element chain.
        // Only the leaf certificate is offered during the handshake.
        identityStore.setKeyEntry("client", keyFactory.generatePrivate(keySpec), null, new Certificate[]{ clientCertificate });
        // Put the private key into a key manager
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The null password here must match the null password used when the key entry was stored,
        // or the key cannot be recovered.
        keyManagerFactory.init(identityStore, null);

        return keyManagerFactory.getKeyManagers();
    }

    private static KeyStore createEmptyKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initializes an empty in-memory store. Without it, setCertificateEntry
        // and setKeyEntry throw KeyStoreException.
        keyStore.load(null, null);
        return keyStore;
    }
}
