package bwf.easypdf.builder;

/**
 * Spacing density of a {@link Theme}: the margins and paddings of paragraphs,
 * headings, tables, key-value lists and lists.
 */
public enum Density {
    /** Tighter spacing, for dense documents such as reports. */
    COMPACT(String.join("\n",
            "p { margin: 4px 0; }",
            "h1, h2, h3, h4, h5, h6 { margin: 8px 0 4px 0; }",
            ".epdf-table { margin: 4px 0; }",
            ".epdf-table th, .epdf-table td { padding: 2px 4px; }",
            ".epdf-kv td { padding: 1px 6px 1px 0; }",
            ".epdf-list li { margin: 0; }")),

    /** The default spacing of the builder CSS; adds no rules. */
    NORMAL(""),

    /** Looser spacing, for letters and short documents. */
    RELAXED(String.join("\n",
            "p { margin: 10px 0; line-height: 1.6; }",
            "h1, h2, h3, h4, h5, h6 { margin: 20px 0 10px 0; }",
            ".epdf-table { margin: 14px 0; }",
            ".epdf-table th, .epdf-table td { padding: 7px 10px; }",
            ".epdf-kv td { padding: 5px 12px 5px 0; }",
            ".epdf-list li { margin: 5px 0; }"));

    private final String css;

    Density(String css) {
        this.css = css;
    }

    /** The CSS rules for this density; empty for NORMAL. */
    String css() {
        return css;
    }
}
