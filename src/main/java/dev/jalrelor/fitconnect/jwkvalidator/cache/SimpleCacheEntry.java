package dev.jalrelor.fitconnect.jwkvalidator.cache;

import java.time.Instant;

/**
 * A cached value and the instant from which it no longer counts.
 */
public class SimpleCacheEntry<V> {

    private final V value;
    private final Instant expiresAt;

    SimpleCacheEntry(final V value, final Instant expiresAt) {
        this.value = value;
        this.expiresAt = expiresAt;
    }

    public V getValue() {
        return value;
    }

    boolean isExpired(final Instant now) {
        return !now.isBefore(expiresAt);
    }
}
