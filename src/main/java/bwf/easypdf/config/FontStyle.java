package bwf.easypdf.config;

/** Font style of a registered font face, used for CSS font matching. */
public enum FontStyle {
    /**
     * Each registered face has one style; font(family, data) always registers NORMAL.
     */
    NORMAL,
    ITALIC,
    OBLIQUE
}
