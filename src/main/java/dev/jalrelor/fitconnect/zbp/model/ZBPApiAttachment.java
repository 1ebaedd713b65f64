/*
 * Carries one attachment as its file name, MIME type and raw bytes.
 */
package dev.jalrelor.fitconnect.zbp.model;

public record ZBPApiAttachment(String filename, String mimeType, byte[] data) {
}
