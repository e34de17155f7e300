package bwf.easypdf.builder;

/** Cell styles of a key-value list, see {@link PageBuilder#keyValue(java.util.Map, java.util.function.Consumer)}. */
public final class KeyValueStyle {

    private String keyWidth;
    private Align valueAlign;

    KeyValueStyle() {
    }

    /**
     * Width of the key column.
     *
     * @param cssWidth a CSS length (number + unit), or {@code null} for automatic
     * @return this style
     * @throws IllegalArgumentException when the value is not a number with a
     *                                  px/pt/mm/cm/in or % unit
     */
    public KeyValueStyle keyWidth(String cssWidth) {
        if (cssWidth != null && !TableBuilder.CSS_LENGTH.matcher(cssWidth).matches()) {
            throw new IllegalArgumentException("Invalid key width: " + cssWidth
                    + " (allowed: number + px/pt/mm/cm/in or %)");
        }
        this.keyWidth = cssWidth;
        return this;
    }

    /**
     * Alignment of the value cells.
     *
     * @param align the alignment, or {@code null} for the default
     * @return this style
     */
    public KeyValueStyle valueAlign(Align align) {
        this.valueAlign = align;
        return this;
    }

    /** {@code ""} or {@code style="…"} with a leading space, for the key cells. */
    String keyCellAttr() {
        return keyWidth == null ? "" : " style=\"width:" + keyWidth + "\"";
    }

    /** {@code ""} or {@code style="…"} with a leading space, for the value cells. */
    String valueCellAttr() {
        return valueAlign == null || valueAlign.textAlign() == null ? ""
                : " style=\"text-align:" + valueAlign.textAlign() + "\"";
    }
}
