package dev.jalrelor.fitconnect.zbp.model;

/**
 * A state for the application applicationId, e.g. "NONE" to initialize one.
 */
public record CreateState(String applicationId, String state) {
}
