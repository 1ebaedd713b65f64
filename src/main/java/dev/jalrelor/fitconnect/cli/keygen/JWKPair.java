package dev.jalrelor.fitconnect.cli.keygen;

import com.nimbusds.jose.jwk.JWK;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The public and private half of one generated key, sharing one key id.
 */
@AllArgsConstructor
@Getter
public final class JWKPair {

    private final JWK publicKey;
    private final JWK privateKey;

}
