package bwf.easypdf.config;

/** Horizontal position of an element within a page header. */
public enum PagePosition {
    /**
     * Only the header logo uses a position, and PdfConfig defaults it to RIGHT.
     */
    LEFT,
    CENTER,
    RIGHT
}
