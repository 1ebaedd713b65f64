package dev.jalrelor.fitconnect.zbp.model;

import java.util.UUID;

/**
 * A message for the mailbox mailboxUuid, shown there with its title and content.
 */
public record CreateMessage(UUID mailboxUuid, String title, String content) {
}
