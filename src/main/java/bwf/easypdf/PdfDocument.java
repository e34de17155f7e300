package bwf.easypdf;

/**
 * A rendered PDF document.
 *
 * @param bytes     the complete PDF file
 * @param pageCount number of pages
 */
public record PdfDocument(byte[] bytes, int pageCount) { }
