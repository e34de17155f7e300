package bwf.easypdf.builder;

/**
 * Horizontal alignment of text in paragraphs, headings, table cells and the
 * document body.
 */
public enum Align {
    LEFT(null, "epdf-align-left"),
    CENTER("center", "epdf-align-center"),
    RIGHT("right", "epdf-align-right"),
    JUSTIFY("justify", "epdf-align-justify");

    /**
     * null for LEFT, the default alignment, so callers write no text-align for it.
     */
    private final String textAlign;
    private final String cssClass;

    Align(String textAlign, String cssClass) {
        this.textAlign = textAlign;
        this.cssClass = cssClass;
    }

    /** The CSS {@code text-align} value, or {@code null} for the default (LEFT). */
    String textAlign() {
        return textAlign;
    }

    /** The CSS class styled by the builder CSS; never {@code null}. */
    String cssClass() {
        return cssClass;
    }
}
