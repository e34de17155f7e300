package bwf.easypdf.builder;

/** Heading level, H1 (top) to H6. */
public enum Level {
    H1, H2, H3, H4, H5, H6;

    /** The HTML tag name, {@code h1} to {@code h6}. */
    String tag() {
        return "h" + (ordinal() + 1);
    }
}
