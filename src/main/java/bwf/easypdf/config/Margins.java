package bwf.easypdf.config;

/** Page margins in millimetres. */
public record Margins(double top, double right, double bottom, double left) {

    public Margins {
        if (top < 0 || right < 0 || bottom < 0 || left < 0)
            throw new IllegalArgumentException("Margins must not be negative");
        // NaN compares false against zero, so it passes the sign test above and is rejected only
        // here.
        if (!Double.isFinite(top) || !Double.isFinite(right)
                || !Double.isFinite(bottom) || !Double.isFinite(left))
            throw new IllegalArgumentException("Margins must be finite");
    }

    /** Same margin on all four sides. */
    public static Margins of(double allMm) {
        return new Margins(allMm, allMm, allMm, allMm);
    }

    /** Vertical and horizontal margins. */
    public static Margins of(double verticalMm, double horizontalMm) {
        // Example: of(10, 15) gives 10 mm top and bottom and 15 mm right and left.
        return new Margins(verticalMm, horizontalMm, verticalMm, horizontalMm);
    }

    /** Explicit margins: top, right, bottom, left. */
    public static Margins of(double topMm, double rightMm, double bottomMm, double leftMm) {
        return new Margins(topMm, rightMm, bottomMm, leftMm);
    }
}
