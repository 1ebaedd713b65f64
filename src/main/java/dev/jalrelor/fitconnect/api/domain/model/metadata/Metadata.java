package dev.jalrelor.fitconnect.api.domain.model.metadata;

/**
 * Base of the document-level metadata versions MetadataV1 and MetadataV2.
 */
public class Metadata {
}
