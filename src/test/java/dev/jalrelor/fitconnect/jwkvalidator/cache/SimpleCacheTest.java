/*
 * Checks that SimpleCache refuses an entry whose expiry has already passed and stores nothing for
 * it. It also checks that a stored entry is returned before its expiry and is gone afterwards.
 */
package dev.jalrelor.fitconnect.jwkvalidator.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class SimpleCacheTest {

    @Test
    void refusesPassedExpiryAndHidesExpiredEntries() throws InterruptedException {
        final SimpleCache<String, String> cache = new SimpleCache<>("TEST");
        assertThrows(IllegalArgumentException.class, () -> cache.addEntry("a", "x", Instant.now().minusSeconds(1)));
        assertTrue(cache.getEntry("a").isEmpty());

        cache.addEntry("b", "y", Instant.now().plusMillis(300));
        assertEquals("y", cache.getEntry("b").orElseThrow().getValue());
        // Sleeping 400 ms puts the check 100 ms past the 300 ms expiry.
        Thread.sleep(400);
        assertTrue(cache.getEntry("b").isEmpty());
    }
}
