/*
 * Pairs an SSL socket factory with its trust manager for DefaultHttpService's OkHttp client.
 */
package dev.jalrelor.fitconnect.core.http.impl;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public record HttpClientSSLContext(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
}
