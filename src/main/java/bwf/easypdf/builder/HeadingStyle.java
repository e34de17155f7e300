package bwf.easypdf.builder;

/** Text style of one heading, see {@link PageBuilder#heading(String, Level, java.util.function.Consumer)}. */
public final class HeadingStyle {

    private String color;
    private Align align;

    HeadingStyle() {
    }

    /**
     * Text color of the heading.
     *
     * @param cssColor hex or CSS color name, or {@code null} for the default
     * @return this style
     * @throws IllegalArgumentException when the color is not a safe CSS color
     */
    public HeadingStyle color(String cssColor) {
        this.color = TableBuilder.validateColor(cssColor);
        return this;
    }

    /**
     * Alignment of the heading.
     *
     * @param align the alignment, or {@code null} for the default
     * @return this style
     */
    public HeadingStyle align(Align align) {
        this.align = align;
        return this;
    }

    /** {@code ""} when nothing is set, else {@code style="…"} with a leading space. */
    String styleAttr() {
        StringBuilder css = new StringBuilder();
        if (color != null) {
            css.append("color:").append(color).append(';');
        }
        if (align != null && align.textAlign() != null) {
            css.append("text-align:").append(align.textAlign()).append(';');
        }
        return css.length() == 0 ? "" : " style=\"" + css + "\"";
    }
}
