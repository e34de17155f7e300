package bwf.easypdf.builder;

import java.util.regex.Pattern;

/** Text style of one heading, see {@link PageBuilder#heading(String, Level, java.util.function.Consumer)}. */
public final class HeadingStyle {

    /** Validates a CSS color value: hex ({@code #fff}) or a name ({@code red}). */
    private static final Pattern CSS_COLOR = Pattern.compile("#[0-9a-fA-F]{3,8}|[a-zA-Z]+");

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
        if (cssColor != null && !CSS_COLOR.matcher(cssColor).matches()) {
            throw new IllegalArgumentException("Invalid CSS color: " + cssColor);
        }
        this.color = cssColor;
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
