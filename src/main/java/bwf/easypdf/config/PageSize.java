/*
 * A page format in millimetres, with A4 and Letter presets and a constructor that checks both
 * sides.
 */
package bwf.easypdf.config;

/** Page format in millimetres (portrait orientation). */
public record PageSize(double widthMm, double heightMm) {

    public static final PageSize A4 = new PageSize(210, 297);
    public static final PageSize LETTER = new PageSize(215.9, 279.4);

    public PageSize {
        // The negated comparisons also reject NaN, because every comparison with NaN is false.
        if (!(widthMm > 0) || !(heightMm > 0) || !Double.isFinite(widthMm) || !Double.isFinite(heightMm))
            throw new IllegalArgumentException("Page size must be positive and finite");
    }
}
