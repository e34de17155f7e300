package bwf.easypdf.builder;

import java.util.Objects;

/**
 * A rich table cell with spans, bold text, alignment and colors. Any other
 * object in a row is written as a plain cell. Colors are validated by
 * {@link TableBuilder} when the row is added.
 */
public final class Cell {

    final Object content;
    int colspan = 1;
    int rowspan = 1;
    boolean bold;
    Align align;
    String color;
    String background;

    private Cell(Object content) {
        this.content = content;
    }

    /**
     * A cell with the given content: text is escaped, a {@link Link} is written as a link.
     *
     * @param content the content; {@code null} gives an empty cell
     * @return the new cell
     */
    public static Cell of(Object content) {
        return new Cell(content);
    }

    /**
     * Number of columns this cell spans.
     *
     * @throws IllegalArgumentException when below 1
     */
    public Cell colspan(int columns) {
        if (columns < 1) {
            throw new IllegalArgumentException("colspan must be at least 1");
        }
        this.colspan = columns;
        return this;
    }

    /**
     * Number of rows this cell spans.
     *
     * @throws IllegalArgumentException when below 1
     */
    public Cell rowspan(int rows) {
        if (rows < 1) {
            throw new IllegalArgumentException("rowspan must be at least 1");
        }
        this.rowspan = rows;
        return this;
    }

    /** Bold text. */
    public Cell bold() {
        this.bold = true;
        return this;
    }

    /** Alignment of this cell; takes precedence over the column alignment. */
    public Cell align(Align align) {
        this.align = Objects.requireNonNull(align, "align");
        return this;
    }

    /** Text color (hex or CSS name). */
    public Cell color(String cssColor) {
        this.color = cssColor;
        return this;
    }

    /** Background color (hex or CSS name). */
    public Cell background(String cssColor) {
        this.background = cssColor;
        return this;
    }
}
