package bwf.easypdf.builder;

import bwf.easypdf.internal.html.HtmlEscape;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Scripted page content for {@link PdfBuilder}: an entirely generated HTML body.
 * The {@code heading} methods take a heading level and optionally a
 * {@link HeadingStyle}, and {@link #table(Consumer)} supplies a configured table;
 * the methods that do not take a style parameter keep their simple defaults.
 *
 * <p>Also here: {@link #image(byte[], String)} (an embedded image),
 * {@link #addressBlock(String...)} (a block of address lines),
 * {@link #twoColumns(Consumer, Consumer)} (two columns),
 * {@link #keyValue(java.util.Map)} (a key-value list),
 * {@link #bulletList(Object...)} / {@link #numberedList(Object...)} (lists), and
 * {@link #html(String)} (a raw HTML injection). Text is escaped automatically,
 * except in {@link #html}.
 */
public final class PageBuilder {

    /** Validates a CSS length such as {@code "50mm"} or {@code "200pt"}. */
    private static final Pattern CSS_LENGTH = Pattern.compile("\\d+(\\.\\d+)?(px|pt|mm|cm|in|%)");

    /**
     * Shared output buffer. PdfBuilder passes its body, and twoColumns passes one buffer per
     * column. Every method appends in call order, and nothing is ever removed.
     */
    private final StringBuilder out;

    /**
     * Package-private, so only PdfBuilder and twoColumns create builders, each bound to the buffer
     * it writes into.
     */
    PageBuilder(StringBuilder out) {
        this.out = out;
    }

    /**
     * A page header: extra space and a stronger separator line.
     *
     * @return this builder
     */
    public PageBuilder headerBlock(String text) {
        out.append("<div class=\"epdf-header\">").append(HtmlEscape.escape(text)).append("</div>");
        return this;
    }

    /**
     * A heading at the default level H1.
     *
     * @param text the heading text
     * @return this builder
     */
    public PageBuilder heading(String text) {
        return heading(text, Level.H1);
    }

    /**
     * A heading at the specified level in the default style.
     *
     * @param text  the heading text
     * @param level the heading level; not {@code null}
     * @return this builder
     */
    public PageBuilder heading(String text, Level level) {
        // Checked before anything is appended, so a null level leaves the buffer unchanged.
        Objects.requireNonNull(level, "level");
        String tag = level.tag();
        out.append('<').append(tag).append('>')
                .append(HtmlEscape.escape(text))
                .append("</").append(tag).append('>');
        return this;
    }

    /**
     * A heading where the level and the text style are configured; the style is
     * written as an attribute of the heading tag.
     *
     * @param text   the heading text
     * @param level  the heading level; not {@code null}
     * @param styler receives the {@link HeadingStyle} to configure; not {@code null}
     * @return this builder
     */
    public PageBuilder heading(String text, Level level, Consumer<HeadingStyle> styler) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(styler, "styler");
        // A fresh style per call, so settings from one heading never carry over to the next.
        HeadingStyle style = new HeadingStyle();
        // The styler runs before the opening tag is written, so the attribute reflects every
        // setting it made.
        styler.accept(style);
        String tag = level.tag();
        // styleAttr() is appended directly after the tag name, with no separator added here.
        out.append('<').append(tag).append(style.styleAttr()).append('>')
                .append(HtmlEscape.escape(text))
                .append("</").append(tag).append('>');
        return this;
    }

    /**
     * A paragraph of free text. Entities are escaped automatically.
     *
     * @return this builder
     */
    public PageBuilder paragraph(String text) {
        out.append("<p>").append(HtmlEscape.escape(text)).append("</p>");
        return this;
    }

    /**
     * A paragraph with an explicit alignment: useful for centered notices,
     * right-aligned dates, or justified text.
     *
     * @param text  the paragraph text
     * @param align the alignment; not {@code null}
     * @return this builder
     */
    public PageBuilder paragraph(String text, Align align) {
        // Checked up front, so nothing is appended for a null alignment.
        Objects.requireNonNull(align, "align");
        String ta = align.textAlign();
        out.append("<p");
        // An alignment whose textAlign() is null writes a bare <p>, the same as paragraph(String).
        if (ta != null) {
            out.append(" style=\"text-align:").append(ta).append('"');
        }
        out.append('>').append(HtmlEscape.escape(text)).append("</p>");
        return this;
    }

    /**
     * A link to the URL; the HTML is produced by {@link Link}.
     *
     * @return this builder
     */
    public PageBuilder link(String text, String url) {
        // Unlike the other text methods, escaping here is left entirely to Link.
        out.append(new Link(text, url).toHtml());
        return this;
    }

    /**
     * A table. Columns, alignments, style, and rows are configured in the
     * {@link TableBuilder} before it is written.
     *
     * @param configurer receives the {@link TableBuilder} to fill; not {@code null}
     * @return this builder
     */
    public PageBuilder table(Consumer<TableBuilder> configurer) {
        Objects.requireNonNull(configurer, "configurer");
        // A fresh TableBuilder per call. The table is written only after the configurer returns,
        // so every setting applies regardless of the order in which it was made.
        TableBuilder table = new TableBuilder();
        configurer.accept(table);
        table.appendTo(out);
        return this;
    }

    /**
     * A bulleted list; the items are escaped. A {@code null} item produces an
     * empty list item.
     *
     * @param items the rows
     * @return this builder
     */
    public PageBuilder bulletList(Object... items) {
        return list("ul", items);
    }

    /**
     * A numbered list; the items are escaped. A {@code null} item produces an
     * empty list item.
     *
     * @param items the rows
     * @return this builder
     */
    public PageBuilder numberedList(Object... items) {
        return list("ol", items);
    }

    /**
     * Shared by bulletList and numberedList, so tag is only ever "ul" or "ol". An empty items
     * array writes an empty list element.
     */
    private PageBuilder list(String tag, Object... items) {
        // Rejects a null varargs array, such as an explicit null argument. Null elements inside it
        // are allowed.
        Objects.requireNonNull(items, "items");
        out.append('<').append(tag).append(" class=\"epdf-list\">");
        for (Object item : items) {
            // Null items are mapped to an empty string first, since String.valueOf would render
            // them as the text "null".
            out.append("<li>")
                    .append(HtmlEscape.escape(item == null ? "" : String.valueOf(item)))
                    .append("</li>");
        }
        out.append("</").append(tag).append('>');
        return this;
    }

    /**
     * Embeds an image as a Base64 data URI ({@code data}, e.g. via
     * {@code Files.readAllBytes(...)}). The width is at most the content-area
     * width (the CSS {@code .epdf-image { max-width: 100% }}).
     *
     * @param data     the image bytes; not {@code null} or empty
     * @param mimeType the image MIME type, e.g. {@code image/png}; not {@code null}
     * @return this builder
     */
    public PageBuilder image(byte[] data, String mimeType) {
        return image(data, mimeType, null);
    }

    /**
     * Embeds an image with optional width.
     *
     * @param data     the image bytes; not {@code null} or empty
     * @param mimeType the image MIME type; not {@code null}
     * @param widthCss an optional CSS length (number + unit, e.g. {@code "50mm"}, {@code "200pt"}); {@code null} = no explicit width
     * @return this builder
     */
    public PageBuilder image(byte[] data, String mimeType, String widthCss) {
        return image(data, mimeType, widthCss, null);
    }

    /**
     * Embeds an image as a Base64 data URI with optional width and alternative
     * text. The MIME type and alternative text are HTML-escaped, and the width is
     * validated as a CSS length.
     *
     * @param data     the image bytes; not {@code null} or empty
     * @param mimeType the image MIME type; not {@code null}
     * @param widthCss an optional CSS length; {@code null} = no explicit width
     * @param alt      an optional alternative text; {@code null} omits {@code alt}
     * @return this builder
     * @throws IllegalArgumentException when the bytes are null or empty or the width is
     *                                  not a valid CSS length
     */
    public PageBuilder image(byte[] data, String mimeType, String widthCss, String alt) {
        // All checks run before anything is written, so a rejected image leaves the buffer
        // unchanged.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Image data must not be null or empty");
        }
        Objects.requireNonNull(mimeType, "mimeType");
        // Only a number plus a unit matches, such as "50mm" or "12.5%". "50 mm", "-1px" and "auto"
        // are rejected. The pattern admits no quotes, so the value is later appended without
        // escaping.
        if (widthCss != null && !CSS_LENGTH.matcher(widthCss).matches()) {
            throw new IllegalArgumentException("Invalid CSS width: " + widthCss
                    + " (allowed: number + px/pt/mm/cm/in or %)");
        }
        // Base64 output uses only letters, digits, '+', '/' and '=', so it is appended unescaped.
        // Every 3 bytes become 4 characters, so a 30,000-byte image adds 40,000 characters of
        // HTML.
        String base64 = Base64.getEncoder().encodeToString(data);
        out.append("<img class=\"epdf-image\" src=\"data:")
                .append(HtmlEscape.escape(mimeType)).append(";base64,").append(base64).append('"');
        if (alt != null) {
            out.append(" alt=\"").append(HtmlEscape.escape(alt)).append('"');
        }
        if (widthCss != null) {
            out.append(" style=\"width:").append(widthCss).append('"');
        }
        out.append("/>");
        return this;
    }

    /**
     * An address block: each line is escaped and placed in a separate line.
     *
     * @param lines the address lines (e.g. name, street, zip code/place); may be empty
     * @return this builder
     */
    public PageBuilder addressBlock(String... lines) {
        // The cast selects the private overload, because a bare null would be ambiguous with the
        // Consumer overload.
        return addressBlock((AddressBlockStyle) null, lines);
    }

    /**
     * An address block with optional styles. The first line (typically the
     * company/recipient) may be emphasized, see {@link AddressBlockStyle}.
     *
     * @param styler  optional configuration, or {@code null} for the default layout;
     *                receives the {@link AddressBlockStyle} to configure
     * @param lines   the address lines (e.g. name, street, zip code/place); may be empty
     * @return this builder
     */
    public PageBuilder addressBlock(Consumer<AddressBlockStyle> styler, String... lines) {
        // A null styler means no style object at all, unlike keyValue, which always builds one.
        AddressBlockStyle style = null;
        if (styler != null) {
            style = new AddressBlockStyle();
            styler.accept(style);
        }
        return addressBlock(style, lines);
    }

    private PageBuilder addressBlock(AddressBlockStyle style, String... lines) {
        Objects.requireNonNull(lines, "lines");
        // With no style there is no block attribute and no first-line span.
        String blockAttr = style == null ? "" : style.blockStyleAttr();
        boolean styleFirst = style != null && style.hasFirstLineStyle();
        out.append("<div class=\"epdf-address\"").append(blockAttr).append('>');
        // first tracks the first non-null line, so <br/> separators go only between written lines.
        // For example, lines {"A", null, "B"} give A<br/>B.
        boolean first = true;
        for (String line : lines) {
            if (line == null) {
                continue;  // null lines are ignored
            }
            if (!first) {
                out.append("<br/>");
            }
            // Only the first written line gets the span. If the first array entry is null, the
            // next non-null line is styled instead.
            if (first && styleFirst) {
                out.append("<span").append(style.firstLineStyleAttr()).append('>')
                        .append(HtmlEscape.escape(line)).append("</span>");
            } else {
                out.append(HtmlEscape.escape(line));
            }
            first = false;
        }
        out.append("</div>");
        return this;
    }

    /**
     * A header block with a left part (e.g. the company block) and a right part
     * (e.g. reference/date fields), laid out as two columns.
     *
     * @param left  configures the left part; not {@code null}
     * @param right configures the right part; not {@code null}
     * @return this builder
     */
    public PageBuilder letterhead(Consumer<PageBuilder> left, Consumer<PageBuilder> right) {
        return twoColumns(left, right);
    }

    /**
     * Two equal-width columns side by side. Each column is filled with its own
     * buffer from a configurer, then written as a table cell. Use this to place
     * an address block next to a logo or a reference field next to a total.
     *
     * @param left  configures the left column; not {@code null}
     * @param right configures the right column; not {@code null}
     * @return this builder
     */
    public PageBuilder twoColumns(Consumer<PageBuilder> left, Consumer<PageBuilder> right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Each column gets its own buffer so its content can be placed inside its cell. Writing to
        // out directly would put the content before the table.
        StringBuilder l = new StringBuilder();
        StringBuilder r = new StringBuilder();
        // Left is filled before right. Both run before anything is appended to out, so an
        // exception in either configurer leaves out unchanged.
        left.accept(new PageBuilder(l));
        right.accept(new PageBuilder(r));
        // The 50% cell width and top alignment come from the .epdf-cols rules in the builder CSS.
        out.append("<table class=\"epdf-cols\"><tbody><tr><td>")
                .append(l).append("</td><td>").append(r).append("</td></tr></tbody></table>");
        return this;
    }

    /**
     * A key-value list (properties, metadata) as a two-column table with the
     * default styling.
     *
     * @param entries the pairs in display order; not {@code null}
     * @return this builder
     */
    public PageBuilder keyValue(Map<String, ?> entries) {
        return keyValue(entries, null);
    }

    /**
     * A key-value list with optional styles for the key and value cells.
     *
     * @param entries the pairs in display order; not {@code null}
     * @param styler  optional configuration, or {@code null} for the default layout;
     *                receives the {@link KeyValueStyle} to configure
     * @return this builder
     */
    public PageBuilder keyValue(Map<String, ?> entries, Consumer<KeyValueStyle> styler) {
        Objects.requireNonNull(entries, "entries");
        // A style object is always created, so the cell attributes come from its defaults when no
        // styler is given.
        KeyValueStyle style = new KeyValueStyle();
        if (styler != null) {
            styler.accept(style);
        }
        String keyAttr = style.keyCellAttr();
        String valueAttr = style.valueCellAttr();
        out.append("<table class=\"epdf-kv\"><tbody>");
        // Rows follow the map's iteration order. A LinkedHashMap or a sorted map gives a fixed
        // order.
        for (Map.Entry<String, ?> e : entries.entrySet()) {
            // Keys are escaped with newline support, like table cells, and a null key shows as
            // empty. Values go through cellHtml, so a Link value is written as a link.
            out.append("<tr><td class=\"epdf-kv-key\"").append(keyAttr).append('>')
                    .append(TableBuilder.escapeMultiline(e.getKey() == null ? "" : e.getKey()))
                    .append("</td><td").append(valueAttr).append('>')
                    .append(TableBuilder.cellHtml(e.getValue()))
                    .append("</td></tr>");
        }
        out.append("</tbody></table>");
        return this;
    }

    /**
     * Injects a raw HTML string WITHOUT escaping, for content that is not
     * covered by the builder's API. The caller is responsible for the
     * trustworthiness and escaping of the passed HTML. {@code null} is ignored.
     *
     * @return this builder
     */
    public PageBuilder html(String rawHtml) {
        if (rawHtml != null) {
            out.append(rawHtml);
        }
        return this;
    }

    /**
     * An explicit page break after the preceding content.
     *
     * @return this builder
     */
    public PageBuilder pageBreak() {
        // An empty block that carries page-break-after from the builder CSS, so the content after
        // it starts on a new page.
        out.append("<div class=\"epdf-pagebreak\"></div>");
        return this;
    }

    /**
     * A footer block: smaller, gray, and separated from the content above. It is
     * appended in the flow.
     *
     * @return this builder
     */
    public PageBuilder footerBlock(String text) {
        out.append("<div class=\"epdf-footer\">").append(HtmlEscape.escape(text)).append("</div>");
        return this;
    }
}
