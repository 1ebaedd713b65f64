/*
 * Creates a short-lived JWT signed with RS512 for the Bearer Authorization header of ZBP requests.
 * The claims carry the issue time, an expiry 30 minutes later, the given signer and the fixed role
 * list. ZBPApiService calls buildToken once per request.
 */
package dev.jalrelor.fitconnect.zbp.internal;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

/**
 * Builds a signed JWT token that can be used for authenticating a request to the ZBP API.
 */
public final class TokenGenerator {

    /**
     * Validity period in minutes.
     */
    public static final int VALIDITY_IN_MINUTES = 30;

    private TokenGenerator() {

    }

    /**
     * Written as the "roles" claim of every token.
     */
    public static final List<String> DEFAULT_ROLES = List.of("THIRD_PARTY");

    public static String buildToken(RSAKey signingKey, String signer) {
        JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.RS512)
                .type(JOSEObjectType.JWT)
                .build();

        // One Instant feeds both claims, so expiry is exactly 30 minutes after issue; for example,
        // issue at 12:00:00 gives expiry at 12:30:00.
        Instant issueTime = Instant.now();
        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issueTime(Date.from(issueTime))
                .expirationTime(Date.from(issueTime.plus(VALIDITY_IN_MINUTES, ChronoUnit.MINUTES)))
                .claim("signer", signer)
                .claim("roles", DEFAULT_ROLES)
                .build();

        SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);

        try {
            // Signing needs the private part of the RSA key. A JOSEException from signing is
            // rethrown unchecked.
            RSASSASigner rsassaSigner = new RSASSASigner(signingKey);
            signedJWT.sign(rsassaSigner);
            // Produces the compact header.payload.signature form used after "Bearer ".
            return signedJWT.serialize();
        } catch (JOSEException e) {
            throw new RuntimeException(e);
        }
    }
}
