package bwf.easypdf.internal.html;

import bwf.easypdf.config.Margins;
import bwf.easypdf.config.PagePosition;
import bwf.easypdf.config.PageSize;
import bwf.easypdf.config.PdfConfig;

import java.util.Locale;

/**
 * Builds the print stylesheet easypdf injects ahead of the caller's own CSS:
 * an {@code @page} rule carrying the page size, margins and headers/footers,
 * plus a small set of print defaults — font family, 12pt body, page-break
 * controls for headings, images and table rows, collapsed full-width tables
 * and repeating table headers.
 *
 * <p>Everything is injected as a leading {@code <style>} block, so the caller's
 * stylesheet (which comes after it) overrides any default.
 */
final class DefaultStylesheet {

    private DefaultStylesheet() {}

    /** Returns the CSS to prepend to the document. */
    static String build(PdfConfig config) {
        // The builder starts at 512 characters and grows as needed.
        StringBuilder css = new StringBuilder(512);
        appendPageRule(css, config);
        // The @page rule comes first; the newline only separates it from the print defaults.
        css.append('\n').append(PRINT_DEFAULTS);
        return css.toString();
    }

    // ---------------------------------------------------------------- @page

    private static void appendPageRule(StringBuilder css, PdfConfig config) {
        PageSize ps = config.getPageSize();
        // Landscape swaps the two sides, so a 210 × 297 mm page is emitted as size: 297mm 210mm.
        double w = config.isLandscape() ? ps.heightMm() : ps.widthMm();
        double h = config.isLandscape() ? ps.widthMm() : ps.heightMm();

        Margins m = config.getMargins();
        css.append("@page {")
           .append(" size: ").append(mm(w)).append(' ').append(mm(h)).append(';')
           .append(" margin: ").append(mm(m.top())).append(' ')
                               .append(mm(m.right())).append(' ')
                               .append(mm(m.bottom())).append(' ')
                               .append(mm(m.left())).append(';');

        // If the header logo is placed in one of the header slots, that slot
        // shows the running logo instead of text.
        boolean logo = config.getHeaderLogo() != null;
        // The position matters only when a logo is set; with no logo every header slot falls back
        // to its text.
        PagePosition logoPos = config.getHeaderLogoPosition();

        // Top margin box — optional logo in a slot, otherwise the header text.
        appendHeaderSlot(css, "@top-left", config.getHeaderLeft(),
                logo && logoPos == PagePosition.LEFT);
        appendHeaderSlot(css, "@top-center", config.getHeader(),
                logo && logoPos == PagePosition.CENTER);
        appendHeaderSlot(css, "@top-right", config.getHeaderRight(),
                logo && logoPos == PagePosition.RIGHT);

        // Bottom margin box — combines the footer text slots and an optional
        // HTML footer (rendered as a running element in the center).
        appendMarginBox(css, "@bottom-left", config.getFooterLeft());
        // An HTML footer takes the center slot over the plain footer text; the left and right text
        // slots still render.
        if (config.getFooterHtml() != null && !config.getFooterHtml().isEmpty()) {
            css.append(" @bottom-center { content: element(epdf-footer-running); }");
        } else {
            appendMarginBox(css, "@bottom-center", config.getFooter());
        }
        appendMarginBox(css, "@bottom-right", config.getFooterRight());

        // Closes the @page block; @page:first must follow as a separate rule.
        css.append(" }");

        // Every margin box is cleared on the first page, including the logo and HTML footer slots,
        // since those are @top-* and @bottom-center boxes too.
        if (config.isFirstPagePlain()) {
            css.append(" @page:first {")
               .append(" @top-left { content: none; } @top-center { content: none; }")
               .append(" @top-right { content: none; }")
               .append(" @bottom-left { content: none; } @bottom-center { content: none; }")
               .append(" @bottom-right { content: none; } }");
        }
    }

    /** A header slot shows the running logo when it is the logo's slot, else the text. */
    private static void appendHeaderSlot(StringBuilder css, String box, String text, boolean isLogo) {
        if (isLogo) {
            css.append(' ').append(box).append(
                    " { content: element(epdf-header-logo); vertical-align: middle; }");
        } else {
            appendMarginBox(css, box, text);
        }
    }

    private static void appendMarginBox(StringBuilder css, String box, String text) {
        // Null or empty text emits no box at all, so the slot stays blank instead of holding an
        // empty string.
        if (text == null || text.isEmpty()) {
            return;
        }
        css.append(' ').append(box).append(" {")
           .append(" content: ").append(toContentValue(text)).append(';')
           .append(" font-family: 'Noto Sans', 'Noto Sans Arabic', sans-serif;")
           .append(" font-size: 9pt; color: #666666;")
           .append(" }");
    }

    /**
     * Turns a text slot into a CSS {@code content:} value. {@code {page}} and
     * {@code {total}} placeholders become page counters (which the PDF layout
     * engine fills in); the surrounding text becomes quoted string literals.
     * Example: {@code "Page {page} of {total}"} →
     * {@code "Page " counter(page) " of " counter(pages)}.
     */
    static String toContentValue(String text) {
        StringBuilder out = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // Matching is exact and case-sensitive; anything else, such as {pages} or {Page},
            // stays literal text.
            if (text.startsWith("{page}", i)) {
                // Pending text is flushed first so the literal and the counter keep their order in
                // the output.
                flushLiteral(out, literal);
                appendToken(out, "counter(page)");
                i += "{page}".length();
            } else if (text.startsWith("{total}", i)) {
                flushLiteral(out, literal);
                appendToken(out, "counter(pages)");
                i += "{total}".length();
            } else {
                literal.append(text.charAt(i));
                i++;
            }
        }
        flushLiteral(out, literal);
        // Empty input yields an empty string literal, so content: always has a value.
        return out.length() == 0 ? "\"\"" : out.toString();
    }

    private static void flushLiteral(StringBuilder out, StringBuilder literal) {
        if (literal.length() == 0) {
            return;
        }
        appendToken(out, "\"" + escape(literal.toString()) + "\"");
        literal.setLength(0);
    }

    private static void appendToken(StringBuilder out, String token) {
        // CSS content concatenates space-separated values, so tokens get one space between them
        // and none in front.
        if (out.length() > 0) {
            out.append(' ');
        }
        out.append(token);
    }

    /** Escapes a string for a CSS string literal; line breaks become spaces. */
    private static String escape(String s) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for each quote would be doubled too. Raw line breaks are not allowed inside a CSS
        // string.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }

    /** Formats a millimetre length without floating-point noise, e.g. {@code 10mm} or {@code 297.05mm}. */
    private static String mm(double value) {
        // Whole numbers print without decimals, 210.0 → 210mm; others keep two places, 215.9 →
        // 215.90mm.
        if (value == Math.rint(value)) {
            return ((long) value) + "mm";
        }
        // Locale.ROOT keeps the decimal separator a dot; a comma-decimal locale would produce
        // invalid CSS.
        return String.format(Locale.ROOT, "%.2fmm", value);
    }

    // ---------------------------------------------------------------- defaults

    private static final String PRINT_DEFAULTS = String.join("\n",
            "html { font-family: 'Noto Sans', 'Noto Sans Arabic', sans-serif; font-size: 12pt; line-height: 1.4; }",
            "body { margin: 0; }",
            "h1, h2, h3, h4, h5, h6 { page-break-after: avoid; }",
            "img { max-width: 100%; page-break-inside: avoid; }",
            "table { border-collapse: collapse; width: 100%; }",
            "thead { display: table-header-group; }",
            "tr { page-break-inside: avoid; }",
            "th, td { padding: 4px 6px; text-align: left; vertical-align: top; }");
}
