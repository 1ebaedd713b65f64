package dev.jalrelor.fitconnect.jwkvalidator.x5c;

/**
 * Revocation status of a certificate as found by the CRL or OCSP check.
 */
public enum CertStatus {
    VALID,
    REVOKED,
    UNKNOWN
}
