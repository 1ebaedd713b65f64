package dev.jalrelor.fitconnect.zbp;

/**
 * The ZBP endpoint, and whether the client certificate goes in a cookie instead of through mutual
 * TLS.
 */
public class ZBPEnvironment {

    private final String baseUrl;
    private final boolean sendCertAsCookie;

    public ZBPEnvironment(String baseUrl, boolean sendCertAsCookie) {
        this.baseUrl = baseUrl;
        this.sendCertAsCookie = sendCertAsCookie;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isSendCertAsCookie() {
        return sendCertAsCookie;
    }
}
