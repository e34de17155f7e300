/*
 * Holds watermark color, opacity, font size and rotation behind chainable setters that validate
 * their input, with accessors named after the fields; PdfConfig owns one instance and mutates it
 * in place.
 */
package bwf.easypdf.config;

import java.util.regex.Pattern;

/** Styling of the watermark text. */
public final class WatermarkStyle {

    /**
     * Whole-string match of either # followed by 3 to 8 hex digits or a run of letters; "#e6e6e6"
     * and "red" pass, "rgb(0,0,0)" fails on its digits and parentheses.
     */
    private static final Pattern CSS_COLOR =
            Pattern.compile("#[0-9a-fA-F]{3,8}|[a-zA-Z]+");

    private String color = "#e6e6e6";
    private double opacity = 1.0;
    private int fontSize = 64;
    private int angle = 0;

    /** CSS color (e.g. {@code "#e6e6e6"} or {@code "red"}). */
    public WatermarkStyle color(String cssColor) {
        // Null skips the check and is stored, replacing the default color.
        if (cssColor != null && !CSS_COLOR.matcher(cssColor).matches())
            throw new IllegalArgumentException("Invalid watermark color: " + cssColor);
        this.color = cssColor;
        return this;
    }

    /** Opacity between 0.0 (invisible) and 1.0 (opaque). */
    public WatermarkStyle opacity(double opacity) {
        // Inclusive range: 0.0 and 1.0 pass, 1.01 throws.
        if (opacity < 0 || opacity > 1)
            throw new IllegalArgumentException("opacity must be between 0 and 1");
        this.opacity = opacity;
        return this;
    }

    /** Font size in points. */
    public WatermarkStyle fontSize(int pointSize) {
        if (pointSize <= 0)
            throw new IllegalArgumentException("fontSize must be positive");
        this.fontSize = pointSize;
        return this;
    }

    /** Rotation angle in degrees. */
    public WatermarkStyle angle(int degrees) {
        // Any int is accepted, including negative values and values above 360.
        this.angle = degrees;
        return this;
    }

    public String color() { return color; }
    public double opacity() { return opacity; }
    public int fontSize() { return fontSize; }
    public int angle() { return angle; }
}
