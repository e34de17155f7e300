package bwf.easypdf.builder;

/**
 * Standard table variants for those who do not want to solve borders and
 * striping themselves. A variant is encoded in the CSS class of the table and
 * defined in the builder's CSS ({@code .epdf-table--grid},
 * {@code .epdf-table--striped}).
 */
public enum TableStyle {

    /** No custom borders or striping: only the built-in cell padding. */
    PLAIN(null),

    /** Border around every header and body cell. */
    GRID("epdf-table--grid"),

    /** Lighter background on every second row. */
    STRIPED("epdf-table--striped");

    /**
     * null for PLAIN, in which case appendTo adds no extra class.
     */
    private final String cssClass;

    TableStyle(String cssClass) {
        this.cssClass = cssClass;
    }

    /** The CSS class to be added to the table, or {@code null} for none. */
    String cssClass() {
        return cssClass;
    }
}
