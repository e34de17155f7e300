package bwf.easypdf.builder;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A visual style that can be applied to the entire document, styling headings,
 * the page header, table headers, and key-value lists. You can set the accent
 * color, surface and border colors, spacing density, and body alignment; the
 * theme's CSS block is emitted after the default CSS and before extra user CSS.
 *
 * <p>{@link #PLAIN} keeps the standard look. Every color in the {@code Theme}
 * is validated before it is inlined, so color values cannot be used for HTML
 * or CSS injection.
 */
public final class Theme {

    /** Validates a CSS color value: hex ({@code #fff}) or a name ({@code red}). */
    private static final Pattern CSS_COLOR = Pattern.compile("#[0-9a-fA-F]{3,8}|[a-zA-Z]+");
    /**
     * Used by every theme unless surface() or border() replace them. These colors appear in the
     * CSS only when an accent is set.
     */
    private static final String DEFAULT_SURFACE = "#f5f7fa";
    private static final String DEFAULT_BORDER = "#c9c9c9";

    /** No style other than the default formatting (default). */
    public static final Theme PLAIN = new Theme(null, DEFAULT_SURFACE, DEFAULT_BORDER,
            Density.NORMAL, null);

    /** A business look with a dark blue accent. */
    public static final Theme CORPORATE = Theme.PLAIN.accent("#14346b");

    /**
     * Stays null until accent() is called. accent() rejects null, so an accent cannot be unset
     * once given.
     */
    private final String accent;
    private final String surface;
    private final String border;
    private final Density density;
    /**
     * null adds no body alignment rule.
     */
    private final Align bodyAlign;

    /**
     * Instances are immutable, and every setter returns a new Theme. Shared constants such as
     * PLAIN and CORPORATE are never changed.
     */
    private Theme(String accent, String surface, String border, Density density, Align bodyAlign) {
        this.accent = accent;
        this.surface = surface;
        this.border = border;
        this.density = density;
        this.bodyAlign = bodyAlign;
    }

    /**
     * The starting point for an own theme.
     *
     * @return the plain theme
     */
    public static Theme plain() {
        return PLAIN;
    }

    /**
     * Shortcut for the common case: a plain theme with only an accent color.
     *
     * @param accentColor the accent color (hex or CSS name); not {@code null}
     * @return a new Theme based on the plain style
     */
    public static Theme of(String accentColor) {
        return plain().accent(accentColor);
    }

    /**
     * Sets the accent color (headings, page header, table header) and returns a new style.
     *
     * @param accentColor the accent color (hex or CSS name); not {@code null}
     * @return a new Theme based on this style
     * @throws IllegalArgumentException when the color is not a safe CSS color
     */
    public Theme accent(String accentColor) {
        Objects.requireNonNull(accentColor, "accentColor");
        // Validated at construction time, so css() inlines the value without escaping.
        return new Theme(validateColor(accentColor), surface, border, density, bodyAlign);
    }

    /**
     * Sets the background of the key column of the key-value table, and returns a new style.
     * @param color the background color; not {@code null}
     * @return a new Theme based on this style
     * @throws IllegalArgumentException when the color is not a safe CSS color
     */
    public Theme surface(String color) {
        Objects.requireNonNull(color, "color");
        return new Theme(accent, validateColor(color), border, density, bodyAlign);
    }

    /**
     * Sets the border color of the key-value table and returns a new style.
     * @param color the border color; not {@code null}
     * @return a new Theme based on this style
     * @throws IllegalArgumentException when the color is not a safe CSS color
     */
    public Theme border(String color) {
        Objects.requireNonNull(color, "color");
        return new Theme(accent, surface, validateColor(color), density, bodyAlign);
    }

    /**
     * Sets the spacing density and returns a new style.
     *
     * @param density the spacing density; not {@code null}
     * @return a new Theme based on this style
     */
    public Theme density(Density density) {
        Objects.requireNonNull(density, "density");
        return new Theme(accent, surface, border, density, bodyAlign);
    }

    /**
     * Sets the default alignment of running text and returns a new style.
     * Table cell and column alignment always take precedence.
     *
     * @param align the default alignment; not {@code null}
     * @return a new Theme based on this style
     */
    public Theme bodyAlign(Align align) {
        Objects.requireNonNull(align, "align");
        return new Theme(accent, surface, border, density, align);
    }

    /**
     * Validates a CSS color value before use in CSS markup, so it cannot be used
     * for HTML or CSS injection.
     *
     * @param color the CSS color value
     * @return the given color value
     */
    private static String validateColor(String color) {
        // null is not accepted here, unlike TableBuilder's check. Every caller rejects null before
        // calling.
        if (!CSS_COLOR.matcher(color).matches()) {
            throw new IllegalArgumentException("Invalid theme color: " + color
                    + " (allowed: #hex or a CSS color name)");
        }
        return color;
    }

    /**
     * CSS definitions for this theme.
     *
     * @return the CSS definitions
     */
    String css() {
        StringBuilder css = new StringBuilder();
        // Surface and border colors are written only inside this block, so they take effect only
        // together with an accent.
        if (accent != null) {
            append(css, String.join("\n",
                    "h1, h2, h3, h4, h5, h6 { color: " + accent + "; }",
                    "h2 { border-bottom: 1.5pt solid " + accent + "; padding-bottom: 3px; }",
                    ".epdf-header { color: " + accent + "; border-bottom-color: " + accent + "; }",
                    ".epdf-table thead th { background-color: " + accent + "; color: #ffffff; }",
                    // Key-value cells use the theme's border and surface colors
                    ".epdf-kv td { border: 0.75pt solid " + border + "; padding: 5px 8px; }",
                    ".epdf-kv-key { background-color: " + surface + "; }"));
        }
        // The density CSS is always passed in. append() drops it when it is empty.
        append(css, density.css());
        // An alignment whose textAlign() is null adds no body rule.
        if (bodyAlign != null && bodyAlign.textAlign() != null) {
            append(css, "body { text-align: " + bodyAlign.textAlign() + "; }");
        }
        return css.toString();
    }

    /**
     * Adds a CSS block to the buffer, separated from the previous block.
     *
     * @param css target buffer
     * @param block CSS block
     */
    private static void append(StringBuilder css, String block) {
        // Empty blocks are skipped, so no blank lines appear. A theme producing nothing yields "",
        // and toHtml then omits its style element.
        if (block.isEmpty()) {
            return;
        }
        if (css.length() > 0) {
            css.append('\n');
        }
        css.append(block);
    }
}
