package bwf.easypdf.spi;

/**
 * Converts a source document into HTML.
 */
public interface DocumentConverter {

    /** @return true if this converter handles {@code type}. */
    boolean supports(DocumentType type);

    /**
     * Converts the source bytes to HTML.
     *
     * @param source raw document bytes
     * @return HTML text
     */
    String toHtml(byte[] source);
}
