/*
 * Exercises the builder API. One test builds a document using nearly every page element, extracts
 * its text with Pdfs and checks that the same text comes out of each output path: render, toBytes,
 * toPdf, toFile, writeTo and both async calls. The other tests inspect the generated HTML directly
 * for escaping, table markup, theme CSS order and the refusal of bad arguments.
 */
package bwf.easypdf.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bwf.easypdf.PdfDocument;
import bwf.easypdf.Pdfs;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfBuilderTest {

    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private static PdfBuilder fullDocument() {
        // LinkedHashMap keeps the key order; values mix a plain string with a Link, and the name
        // and URL carry characters that must be escaped and still come back as plain text.
        Map<String, Object> kv = new LinkedHashMap<>();
        kv.put("Customer", "ACME <Ltd>");
        kv.put("Web", new Link("acme site", "https://acme.example/?a=1&b=2"));
        return new PdfBuilder()
                .config(c -> c.title("Full"))
                .theme(Theme.CORPORATE.density(Density.COMPACT).bodyAlign(Align.JUSTIFY))
                .css(".note { color: #333333; }")
                .page(p -> p.headerBlock("Header block")
                        .heading("Main heading")
                        .heading("Sub heading", Level.H2, s -> s.color("#aa0000").align(Align.CENTER))
                        .paragraph("Plain paragraph")
                        .paragraph("Right paragraph", Align.RIGHT)
                        .link("Link text", "https://example.com/")
                        .bulletList("bullet one", "bullet two")
                        .numberedList("numbered one")
                        .image(PNG, "image/png", "10mm", "a dot")
                        .addressBlock(s -> s.boldFirstLine().align(Align.RIGHT), "Firm Name", "Street 1")
                        .letterhead(l -> l.paragraph("left column"), r -> r.paragraph("right column"))
                        .keyValue(kv, s -> s.keyWidth("30mm").valueAlign(Align.RIGHT))
                        .html("<p class=\"note\">raw html</p>")
                        .table(t -> t.headerRow(Cell.of("Group").colspan(2), "Qty")
                                .columns("Item", "Note", "Qty")
                                .row(Cell.of("Spanning").rowspan(2), "first", 1)
                                .row("second", 2)
                                .rows(List.of("bound-a", "bound-b"), s -> List.of(s, "", 3))
                                .totalRow(Cell.of("Total").colspan(2), 9))
                        .pageBreak()
                        .footerBlock("Footer block"));
    }

    @Test
    void builtDocumentRendersThroughEveryOutput(@TempDir Path dir) throws Exception {
        PdfBuilder builder = fullDocument();
        PdfDocument doc = builder.render();
        String text = Pdfs.text(doc.bytes());
        for (String item : List.of("Header block", "Main heading", "Sub heading", "Plain paragraph",
                "Right paragraph", "Link text", "bullet one", "numbered one", "Firm Name", "Street 1",
                "left column", "right column", "Customer", "ACME <Ltd>", "acme site", "raw html",
                "Group", "Spanning", "second", "bound-b", "Total", "Footer block")) {
            assertTrue(text.contains(item), item + " missing in: " + text);
        }
        assertEquals(2, doc.pageCount());

        // Only the first 40 characters are compared for toBytes, so the extracted text must be at
        // least that long or substring throws.
        String firstPage = text.substring(0, 40);
        assertTrue(Pdfs.text(builder.toBytes()).startsWith(firstPage));
        builder.toPdf(dir.resolve("a.pdf"));
        builder.toFile(dir.resolve("b.pdf"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        builder.writeTo(out);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            var async = builder.renderAsync(ex);
            var asyncBytes = builder.toBytesAsync(ex);
            // Added after both async calls were made; the unchanged text expected from them means
            // each async render works from the builder as it stood when called.
            builder.page(p -> p.paragraph("added after the async call"));
            assertEquals(text, Pdfs.text(async.get().bytes()));
            assertEquals(text, Pdfs.text(asyncBytes.get()));
        } finally {
            ex.shutdown();
        }
        // Both files and the stream were written before the extra paragraph, so each must yield
        // the original text.
        for (byte[] pdf : List.of(Files.readAllBytes(dir.resolve("a.pdf")),
                Files.readAllBytes(dir.resolve("b.pdf")), out.toByteArray())) {
            assertEquals(text, Pdfs.text(pdf));
        }
    }

    @Test
    void pageContentIsEscapedExceptRawHtml() {
        String html = new PdfBuilder().page(p -> p.paragraph("a <b> & \"c\"")
                .heading("<h>", Level.H3, s -> s.color("red"))
                .bulletList("<li>", null)
                .addressBlock("line <1>", null, "line 2")
                .keyValue(Map.of("k<", "v>"))
                .link("t<", "u?a=1&b=\"2\"")
                .image(PNG, "image/png\"x", null, "alt\"")
                .html("<i>raw</i>")).toHtml();
        assertTrue(html.contains("<p>a &lt;b&gt; &amp; &quot;c&quot;</p>"), html);
        assertTrue(html.contains("<h3 style=\"color:red;\">&lt;h&gt;</h3>"), html);
        assertTrue(html.contains("<li>&lt;li&gt;</li><li></li>"), html);
        assertTrue(html.contains(">line &lt;1&gt;<br/>line 2</div>"), html);
        assertTrue(html.contains(">k&lt;</td><td>v&gt;</td>"), html);
        // In the href, & becomes &amp; and " becomes &quot;, while ? and = stay as they are.
        assertTrue(html.contains("<a href=\"u?a=1&amp;b=&quot;2&quot;\">t&lt;</a>"), html);
        // The media type is escaped where it goes into the data URI, and the alt text is escaped
        // inside its attribute.
        assertTrue(html.contains("data:image/png&quot;x;base64,") && html.contains("alt=\"alt&quot;\""), html);
        assertTrue(html.contains("<i>raw</i>"), html);
    }

    @Test
    void tableWritesSpansPaddingAlignmentAndBoldColumns() {
        // Three columns but only two alignments, so the third column gets no align class; a null
        // width gives a bare col; boldColumns(1) is zero-based and picks column B.
        String plain = new PdfBuilder().page(p -> p.table(t -> t.style(TableStyle.STRIPED)
                .columns("A", "B", "C").align(Align.LEFT, Align.RIGHT).boldColumns(1)
                .widths("20mm", null, "30%").headerColor("#003366", "white")
                .row(Cell.of("wide").colspan(2).align(Align.CENTER).background("#eeeeee"))
                .row("x")
                .totalRow("sum", "9", "z"))).toHtml();
        assertTrue(plain.contains("<table class=\"epdf-table epdf-table--striped\"><colgroup>"
                + "<col style=\"width:20mm\"/><col/><col style=\"width:30%\"/></colgroup>"), plain);
        assertTrue(plain.contains("<th class=\"epdf-align-right\" style=\"background-color:#003366;color:white;\">B</th>"), plain);
        // The colspan-2 cell keeps its own centre alignment instead of the column's, and one empty
        // td pads the row to three columns.
        assertTrue(plain.contains("<tr><td colspan=\"2\" class=\"epdf-align-center\" style=\"background-color:#eeeeee;\">wide</td><td></td></tr>"), plain);
        // The short row is padded to three cells, the second column bold and right-aligned.
        assertTrue(plain.contains("<tr><td class=\"epdf-align-left\">x</td>"
                + "<td class=\"epdf-align-right\" style=\"font-weight:700;\"></td><td></td></tr>"), plain);
        // The total row is marked with the epdf-total class and keeps the column alignment.
        assertTrue(plain.contains("<tr class=\"epdf-total\"><td class=\"epdf-align-left\">sum</td>"), plain);

        // PLAIN adds no modifier class, and with no columns or widths there is no colgroup or
        // header. Rows are written as given: b2 sits beside the rowspan cell and c is not padded.
        String spanned = new PdfBuilder().page(p -> p.table(t -> t.style(TableStyle.PLAIN)
                .row(Cell.of("tall").rowspan(2).bold(), "b1").row("b2").row("c"))).toHtml();
        assertTrue(spanned.contains("<table class=\"epdf-table\"><tbody><tr><td rowspan=\"2\" style=\"font-weight:700;\">tall</td>"
                + "<td>b1</td></tr><tr><td>b2</td></tr><tr><td>c</td></tr>"), spanned);
    }

    @Test
    void themeEmitsAccentDensityAndAlignmentBeforeUserCss() {
        // Accent colours all heading levels, border and surface feed the key-value table CSS, and
        // the density CSS is included as is.
        String html = new PdfBuilder().theme(Theme.of("teal").surface("#fafafa").border("gray")
                .density(Density.RELAXED).bodyAlign(Align.CENTER)).css("h1 { color: red; }").toHtml();
        assertTrue(html.contains("h1, h2, h3, h4, h5, h6 { color: teal; }"), html);
        assertTrue(html.contains(".epdf-kv td { border: 0.75pt solid gray;"), html);
        assertTrue(html.contains(".epdf-kv-key { background-color: #fafafa; }"), html);
        assertTrue(html.contains(Density.RELAXED.css()), html);
        // Theme rules come before user CSS, so at equal specificity the user's rules win.
        assertTrue(html.indexOf("body { text-align: center; }") < html.indexOf("h1 { color: red; }"), html);

        String plain = new PdfBuilder().theme(Theme.PLAIN.bodyAlign(Align.LEFT)).toHtml();
        // Counts occurrences of "<style": a PLAIN theme with only an alignment emits exactly one
        // style block.
        assertEquals(1, plain.split("<style", -1).length - 1, plain);
        assertTrue(Theme.CORPORATE.css().contains("#14346b"));
        // PLAIN with a density adds spacing but no colour rule.
        assertFalse(Theme.PLAIN.density(Density.COMPACT).css().contains("color"));
    }

    @Test
    void unsafeOrInvalidInputsAreRefused() {
        // A width containing a semicolon would add its own declaration, so it is refused; quotes
        // and angle brackets in a header colour are refused too.
        assertThrows(IllegalArgumentException.class, () -> new TableBuilder().widths("10mm", "10mm;color:red"));
        assertThrows(IllegalArgumentException.class, () -> new TableBuilder().headerColor("red", "red\"><script>"));
        // A colour in rgb() notation is refused, as are a zero colspan, a theme accent ending in a
        // semicolon, and a heading colour with a semicolon.
        assertThrows(IllegalArgumentException.class, () -> new TableBuilder().row(Cell.of("x").color("rgb(1,2,3)")));
        assertThrows(IllegalArgumentException.class, () -> Cell.of("x").colspan(0));
        assertThrows(IllegalArgumentException.class, () -> Theme.of("#12;"));
        assertThrows(IllegalArgumentException.class, () -> new HeadingStyle().color("red;x"));
        // A key width of auto is refused, not passed into the CSS.
        assertThrows(IllegalArgumentException.class, () -> new KeyValueStyle().keyWidth("auto"));
        StringBuilder body = new StringBuilder();
        // PageBuilder writes straight into the given StringBuilder, so the length of 0 at the end
        // shows the refused image calls appended nothing.
        PageBuilder page = new PageBuilder(body);
        assertThrows(IllegalArgumentException.class, () -> page.image(new byte[0], "image/png"));
        // A width with a space between number and unit is refused, as is an empty image byte
        // array.
        assertThrows(IllegalArgumentException.class, () -> page.image(PNG, "image/png", "50 mm"));
        assertEquals(0, body.length());
    }
}
