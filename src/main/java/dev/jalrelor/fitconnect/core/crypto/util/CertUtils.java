package dev.jalrelor.fitconnect.core.crypto.util;

public final class CertUtils {

    private CertUtils() {

    }

    /**
     * The base64 content of a PEM without its BEGIN/END lines and without line breaks.
     */
    public static String removeMarker(String pem) {
        return pem.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
    }
}
