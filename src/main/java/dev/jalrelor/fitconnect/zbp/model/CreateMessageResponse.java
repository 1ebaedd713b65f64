/*
 * Carries two UUIDs together, one for a destination state and one for a message.
 */
package dev.jalrelor.fitconnect.zbp.model;

import java.util.UUID;

public record CreateMessageResponse(UUID destinationStateUuid, UUID messageUuid) {
}
