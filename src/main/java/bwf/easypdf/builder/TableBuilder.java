package bwf.easypdf.builder;

import bwf.easypdf.internal.html.HtmlEscape;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * A table in the builder API: header rows, data rows, column alignment,
 * column widths, colored header, bold columns and cells, colspan/rowspan,
 * styles and rows from bound data. Cells are written as generated HTML
 * (separate lines become {@code <br/>}, HTML in the caller's string is escaped);
 * {@link PageBuilder#table(java.util.function.Consumer)} writes the configured
 * table via {@link #appendTo(StringBuilder)}.
 *
 * <p>Columns are determined by the widest row. Shorter rows are padded with
 * empty cells, unless a cell uses {@code rowspan}; in that case the rows are
 * written as given, so make sure all rows are consistent.
 */
public final class TableBuilder {

    /** Validates a CSS length such as {@code "50mm"} or {@code "30%"}. */
    static final Pattern CSS_LENGTH = Pattern.compile("\\d+(\\.\\d+)?(px|pt|mm|cm|in|%)");
    /** Validates a CSS color value: hex ({@code #fff}) or a name ({@code red}). */
    private static final Pattern CSS_COLOR = Pattern.compile("#[0-9a-fA-F]{3,8}|[a-zA-Z]+");

    /**
     * A resolved cell: HTML, span, boldness, alignment, and color overrides from
     * a rich {@link Cell}, so output can stay one-pass.
     */
    private record ResolvedCell(String html, int colspan, int rowspan, boolean bold,
                                Align align, String color, String background) {
    }

    /**
     * One list per header row. Rows may differ in width.
     */
    private final List<List<ResolvedCell>> headerRows = new ArrayList<>();
    /**
     * Per-column default alignments. A shorter array is fine, because columns past its end get no
     * alignment.
     */
    private Align[] aligns = new Align[0];
    private TableStyle style = TableStyle.GRID;
    private final List<List<ResolvedCell>> rows = new ArrayList<>();
    /**
     * Empty means no colgroup is written.
     */
    private String[] widths = new String[0];
    /**
     * null means no override. Header colors apply only to header cells that have no color of their
     * own.
     */
    private String headerBackground;
    private String headerText;
    /**
     * Indexed by column. The length is the highest requested index + 1, and columns beyond it are
     * not bold.
     */
    private boolean[] boldColumns = new boolean[0];
    /**
     * null until totalRow is called. When set, it is written last in tbody.
     */
    private List<ResolvedCell> total;

    TableBuilder() {
    }

    /**
     * Adds a header row of plain texts. This method can be called multiple
     * times for a header that spans multiple rows.
     *
     * @param headers the header row texts; not {@code null}
     * @return this table builder
     */
    public TableBuilder columns(String... headers) {
        // Header texts become plain cells: escaped, 1x1, with no overrides.
        List<ResolvedCell> row = new ArrayList<>(headers.length);
        for (String h : headers) {
            row.add(plain(h));
        }
        headerRows.add(row);
        return this;
    }

    /**
     * Add a header row as a row of cells, for example with {@code colspan} for a
     * group heading. Multiple calls to this method can be used for header rows
     * that continue across lines.
     *
     * @param cells the cells in this header row; not {@code null}
     * @return this table builder
     */
    public TableBuilder headerRow(Object... cells) {
        headerRows.add(toCells(cells));
        return this;
    }

    /**
     * Sets the alignment per column. A cell's own alignment takes precedence.
     *
     * @return this table builder
     */
    public TableBuilder align(Align... aligns) {
        // Cloned, so later changes to the caller's array do not affect the table.
        this.aligns = aligns.clone();
        return this;
    }

    /**
     * Selects a generated style variant for the table, such as {@code GRID}
     * for borders around all cells or {@code STRIPED} for alternating lines.
     *
     * @param style the table style variant; not {@code null}
     * @return this table builder
     */
    public TableBuilder style(TableStyle style) {
        this.style = Objects.requireNonNull(style, "style");
        return this;
    }

    /**
     * Sets the width of each column. Use {@code null} for a column without an
     * explicit width.
     *
     * @param cssWidths the column widths; not {@code null}
     * @return this table builder
     * @throws IllegalArgumentException when a value is not a number with a
     *                                  px/pt/mm/cm/in or % unit
     */
    public TableBuilder widths(String... cssWidths) {
        // Every value is checked before any is stored, so an invalid width keeps the previous
        // widths.
        for (String w : cssWidths) {
            if (w != null && !CSS_LENGTH.matcher(w).matches()) {
                throw new IllegalArgumentException("Invalid column width: " + w
                        + " (allowed: number + px/pt/mm/cm/in or %)");
            }
        }
        this.widths = cssWidths.clone();
        return this;
    }

    /**
     * Sets the table's header colors. Both values are validated as CSS colors
     * and cannot be used for HTML or CSS injection.
     *
     * @param background the header background color, or {@code null}
     * @param text       the header text color, or {@code null}
     * @return this table builder
     * @throws IllegalArgumentException when a color is not a safe CSS color
     */
    public TableBuilder headerColor(String background, String text) {
        // The background is validated and stored before the text color is checked. An invalid text
        // color therefore throws with the new background already in place.
        this.headerBackground = validateColor(background);
        this.headerText = validateColor(text);
        return this;
    }

    /**
     * Bold text in the specified columns for all body cells. Negative indexes
     * are ignored.
     *
     * @param columnIndexes the columns where text should be bold
     *                      (0-based); not {@code null}
     * @return this table builder
     */
    public TableBuilder boldColumns(int... columnIndexes) {
        // The array length is the highest index + 1. For example, (0, 3) gives length 4 with flags
        // at 0 and 3. Negative indexes never raise max, and an empty call clears all bold columns.
        int max = 0;
        for (int i : columnIndexes) {
            max = Math.max(max, i + 1);
        }
        boolean[] flags = new boolean[max];
        for (int i : columnIndexes) {
            if (i >= 0) {
                flags[i] = true;
            }
        }
        this.boldColumns = flags;
        return this;
    }

    /**
     * Add rows from a list of items. {@code mapper} turns each item into one
     * row. This is useful for binding domain objects to the table.
     *
     * @param data   the line items; not {@code null}
     * @param mapper item per row; not {@code null}
     * @return this {@code TableBuilder}
     */
    public <T> TableBuilder rows(Iterable<T> data, Function<? super T, ? extends List<?>> mapper) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(mapper, "mapper");
        for (T item : data) {
            // The mapper's list becomes one row via toArray, and each element is resolved like a
            // row() argument.
            this.rows.add(toCells(mapper.apply(item).toArray()));
        }
        return this;
    }

    /**
     * Add one body row. Cells are escaped unless you use {@link Link}.
     *
     * @param cells the row to be added; a {@code null} cell becomes an empty cell
     * @return this table builder
     */
    public TableBuilder row(Object... cells) {
        this.rows.add(toCells(cells));
        return this;
    }

    /**
     * Sets the total row, written emphasized after the body rows; this replaces
     * a previously specified total.
     *
     * @param cells the row of results to be added; a {@code null} cell becomes an empty cell
     * @return this table builder
     */
    public TableBuilder totalRow(Object... cells) {
        // Replaces any earlier total.
        this.total = toCells(cells);
        return this;
    }

    /**
     * Translates raw table cells to resolved cells, see {@link #toResolvedCell(Object)}.
     *
     * @param cells the raw table cells
     * @return the corresponding list of resolved cells
     */
    private static List<ResolvedCell> toCells(Object[] cells) {
        List<ResolvedCell> row = new ArrayList<>(cells.length);
        for (Object cell : cells) {
            row.add(toResolvedCell(cell));
        }
        return row;
    }

    /**
     * Translates a raw table cell to a resolved cell: a {@link Cell} keeps its
     * span, boldness, alignment, and validated colors, anything else goes
     * through {@link #plain(Object)}.
     *
     * @param cell the raw table cell
     * @return the corresponding resolved cell
     */
    private static ResolvedCell toResolvedCell(Object cell) {
        if (cell instanceof Cell c) {
            // A Cell's colors are validated here, when the row is added. An invalid color
            // therefore throws from row(), headerRow() or totalRow(), not during rendering.
            return new ResolvedCell(cellHtml(c.content), c.colspan, c.rowspan, c.bold,
                    c.align, validateColor(c.color), validateColor(c.background));
        }
        return plain(cell);
    }

    private static ResolvedCell plain(Object value) {
        // A plain cell is 1x1 and not bold, with no alignment or color override.
        return new ResolvedCell(cellHtml(value), 1, 1, false, null, null, null);
    }

    /**
     * HTML content for a cell. A {@link Link} emits its HTML; anything else is
     * escaped and newlines become {@code <br/>}, so multiple lines are displayed
     * within a single cell. {@code null} is displayed as empty.
     *
     * @param cell the cell
     * @return the HTML content
     */
    static String cellHtml(Object cell) {
        if (cell == null) {
            return "";
        }
        // A Link is written as its own HTML without escaping here. Everything else is escaped.
        if (cell instanceof Link link) {
            return link.toHtml();
        }
        return escapeMultiline(String.valueOf(cell));
    }

    /**
     * Validates a CSS color value (hex/name) before it is inlined, so it
     * cannot be used for HTML injection. {@code null} remains allowed.
     *
     * @param color the CSS color value
     * @return the given color value
     */
    static String validateColor(String color) {
        if (color != null && !CSS_COLOR.matcher(color).matches()) {
            throw new IllegalArgumentException("Invalid CSS color: " + color);
        }
        return color;
    }

    /**
     * Appends the table as HTML.
     *
     * @param out target buffer
     */
    void appendTo(StringBuilder out) {
        out.append("<table class=\"epdf-table");
        if (style.cssClass() != null) {
            out.append(' ').append(style.cssClass());
        }
        out.append("\">");
        if (widths.length > 0) {
            out.append("<colgroup>");
            for (String w : widths) {
                out.append("<col");
                if (w != null) {
                    out.append(" style=\"width:").append(w).append('"');
                }
                out.append("/>");
            }
            out.append("</colgroup>");
        }
        // Computed once for the whole table. A single rowspan anywhere in the header or body turns
        // off padding for every row.
        boolean usesRowspan = anyRowspan();
        if (!headerRows.isEmpty()) {
            out.append("<thead>");
            for (List<ResolvedCell> headerRow : headerRows) {
                // Header rows are padded to the same column count as body rows.
                appendRow(out, headerRow, effectiveColumns(), true, false, usesRowspan);
            }
            out.append("</thead>");
        }
        // The widest of the header, body and total rows, counting colspans. For example, a row
        // with "A" and a colspan-2 Cell counts as 3.
        int columns = effectiveColumns();
        out.append("<tbody>");
        for (List<ResolvedCell> row : rows) {
            appendRow(out, row, columns, false, false, usesRowspan);
        }
        if (total != null) {
            appendRow(out, total, columns, false, true, usesRowspan);
        }
        out.append("</tbody></table>");
    }

    private int effectiveColumns() {
        int max = 0;
        for (List<ResolvedCell> r : headerRows) {
            max = Math.max(max, rowWidth(r));
        }
        for (List<ResolvedCell> r : rows) {
            max = Math.max(max, rowWidth(r));
        }
        if (total != null) {
            max = Math.max(max, rowWidth(total));
        }
        return max;
    }

    /**
     * Width of a row in columns: the sum of the colspans of its cells.
     *
     * @param row the row
     * @return the row width
     */
    private static int rowWidth(List<ResolvedCell> row) {
        int w = 0;
        for (ResolvedCell c : row) {
            w += c.colspan();
        }
        return w;
    }

    private boolean anyRowspan() {
        for (List<ResolvedCell> r : headerRows) {
            for (ResolvedCell c : r) {
                if (c.rowspan() > 1) {
                    return true;
                }
            }
        }
        for (List<ResolvedCell> r : rows) {
            for (ResolvedCell c : r) {
                if (c.rowspan() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void appendRow(StringBuilder out, List<ResolvedCell> row, int columns, boolean header,
                           boolean totalRow, boolean usesRowspan) {
        out.append(totalRow ? "<tr class=\"epdf-total\">" : "<tr>");
        String tag = header ? "th" : "td";
        // col is the grid column of the next cell and advances by colspan. After a colspan-2 cell
        // at column 0, the next cell uses column 2's alignment and bold settings.
        int col = 0;
        for (ResolvedCell cell : row) {
            appendCell(out, tag, cell, col, header);
            col += cell.colspan();
        }
        if (!usesRowspan) {
            // Fill short rows up to the full column count.
            // With rowspan, rows stay ragged because cells from earlier rows occupy the missing slots.
            for (; col < columns; col++) {
                appendCell(out, tag, plain(null), col, header);
            }
        }
        out.append("</tr>");
    }

    private void appendCell(StringBuilder out, String tag, ResolvedCell cell, int column, boolean header) {
        out.append('<').append(tag);
        if (cell.colspan() > 1) {
            out.append(" colspan=\"").append(cell.colspan()).append('"');
        }
        if (cell.rowspan() > 1) {
            out.append(" rowspan=\"").append(cell.rowspan()).append('"');
        }
        // Precedence is the cell's own alignment, then the column alignment. Columns past the
        // aligns array get none.
        Align align = cell.align() != null ? cell.align()
                : column < aligns.length ? aligns[column] : null;
        if (align != null) {
            out.append(" class=\"").append(align.cssClass()).append('"');
        }
        // Collects the inline declarations. The style attribute is written only if at least one
        // applies.
        StringBuilder inline = new StringBuilder();
        // A Cell's own colors win in both header and body. headerColor() values fill in only for
        // header cells.
        String background = cell.background() != null ? cell.background()
                : header ? headerBackground : null;
        String color = cell.color() != null ? cell.color()
                : header ? headerText : null;
        // Bold columns apply to body and total rows, never to headers. A bold Cell is bold in any
        // row.
        boolean bold = cell.bold() || (!header && column < boldColumns.length && boldColumns[column]);
        if (background != null) {
            inline.append("background-color:").append(background).append(';');
        }
        if (color != null) {
            inline.append("color:").append(color).append(';');
        }
        if (bold) {
            inline.append("font-weight:700;");
        }
        if (inline.length() > 0) {
            out.append(" style=\"").append(inline).append('"');
        }
        out.append('>')
                .append(cell.html())
                .append("</").append(tag).append('>');
    }

    /**
     * Escapes the caller's text for multi-line cells: newlines become
     * {@code <br/>}.
     *
     * @param text input text from the caller
     * @return escaped output for a cell that can contain multiple lines
     */
    static String escapeMultiline(String text) {
        // Escaping runs first and the <br/> tags are inserted afterwards, so the inserted tags are
        // not escaped themselves.
        return HtmlEscape.escape(text).replace("\n", "<br/>");
    }

}
