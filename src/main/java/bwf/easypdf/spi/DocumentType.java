package bwf.easypdf.spi;

/**
 * Source document types.
 */
public enum DocumentType {
    /**
     * Converters declare which of these they handle via DocumentConverter.supports.
     */
    HTML,
    DOCX
}
