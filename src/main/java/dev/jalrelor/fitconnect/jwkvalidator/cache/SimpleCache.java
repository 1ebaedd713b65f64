package dev.jalrelor.fitconnect.jwkvalidator.cache;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe key-value store whose entries expire at a given instant. An expired entry is never
 * returned and is dropped when it is next looked up.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class SimpleCache<K, V> {

    private final String identifier;
    private final Map<K, SimpleCacheEntry<V>> entries = new ConcurrentHashMap<>();

    /**
     * @param identifier name of this cache, shown in log output
     */
    public SimpleCache(final String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Adds or replaces the entry for the key.
     *
     * @throws IllegalArgumentException if expiresAt is not in the future
     */
    public void addEntry(final K key, final V value, final Instant expiresAt) {
        if (!expiresAt.isAfter(Instant.now())) {
            throw new IllegalArgumentException("[" + identifier + "] - expiry " + expiresAt + " has already passed");
        }
        entries.put(key, new SimpleCacheEntry<>(value, expiresAt));
    }

    /**
     * @return the entry for the key, or empty if there is none or it has expired
     */
    public Optional<SimpleCacheEntry<V>> getEntry(final K key) {
        final SimpleCacheEntry<V> entry = entries.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        if (entry.isExpired(Instant.now())) {
            // Removes only this entry, not one a concurrent addEntry has just put.
            entries.remove(key, entry);
            return Optional.empty();
        }
        return Optional.of(entry);
    }
}
