/*
 * Static argument checks; checkNotNull returns its value so it can wrap an assignment, and
 * isNullOrEmpty treats null and an empty string alike.
 */
package dev.jalrelor.fitconnect.core.utils;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
