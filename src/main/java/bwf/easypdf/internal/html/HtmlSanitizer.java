package bwf.easypdf.internal.html;

import bwf.easypdf.config.PdfConfig;
import bwf.easypdf.config.WatermarkStyle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Normalises arbitrary HTML into a well-formed XHTML document the layout
 * engine can consume, and injects easypdf's default print stylesheet.
 *
 * <p>The sanitizer parses with jsoup (permissive, spec-compliant), strips any
 * DOCTYPE declarations, injects the default stylesheet and — if configured — a
 * header logo, an HTML-authored footer, a watermark and heading bookmarks, and
 * then serialises as well-formed XML via {@code xhtml} entity escaping.
 */
public final class HtmlSanitizer {

    private HtmlSanitizer() {}

    /**
     * Decodes raw bytes into a string. jsoup is used to honour the declared
     * encoding of the HTML bytes (Latin-1, UTF-16, …).
     */
    public static String decodeHtml(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        try {
            // A null charset makes jsoup detect the encoding from a BOM or meta declaration,
            // defaulting to UTF-8. The result is the re-serialised document, not the raw text.
            Document doc = Jsoup.parse(new ByteArrayInputStream(bytes), null, "");
            return doc.outerHtml();
        } catch (IOException e) {
            // Reading from memory should not fail; fall back to UTF-8.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Produces XHTML from arbitrary HTML using a default {@link PdfConfig}.
     */
    public static String toXhtml(String html) {
        return toXhtml(html, new PdfConfig());
    }

    /**
     * Produces an XHTML document that will parse as strict XML.
     * Handles HTML omission of the required root/head/body, strips doctypes,
     * and injects the default stylesheet as an early {@code <style>}.
     */
    public static String toXhtml(String html, PdfConfig config) {
        // jsoup always builds html, head and body, so head() and body() below are never null; null
        // input is treated as empty.
        Document doc = Jsoup.parse(html == null ? "" : html);
        removeDoctypes(doc);

        Element head = doc.head();

        // Inject the default stylesheet first so the caller's own CSS (which
        // appears later) overrides it.
        Element style = new Element("style").attr("type", "text/css")
                .text(DefaultStylesheet.build(config));
        // Prepended, so it is the first child of head and any caller style after it wins ties.
        head.prependChild(style);

        // Embedded title.
        if (config.getTitle() != null && !config.getTitle().isEmpty()) {
            doc.title(config.getTitle());
        }

        // The renderer copies these head entries into the information dictionary and, for PDF/A,
        // into XMP. It writes unknown names under their own key, so "Creator" lands as Creator.
        addMeta(head, "author", config.getAuthor());
        addMeta(head, "subject", config.getSubject());
        addMeta(head, "keywords", config.getKeywords());
        addMeta(head, "Creator", config.getCreator());

        // Document language.
        if (config.getLanguage() != null && !config.getLanguage().isEmpty()
                && head.parent() != null) {
            // head's parent is the html element, so lang lands on the root.
            head.parent().attr("lang", config.getLanguage());
        }

        // Header logo → a CSS running element placed into the header margin box.
        if (config.getHeaderLogo() != null) {
            // These rules are appended after the caller's CSS, so they take precedence at equal
            // specificity.
            head.appendChild(new Element("style").attr("type", "text/css")
                    .text(".epdf-header-logo { position: running(epdf-header-logo); text-align: "
                            + config.getHeaderLogoPosition().name().toLowerCase(Locale.ROOT) + "; }"));
            String src = "data:" + config.getHeaderLogoMime() + ";base64,"
                    + Base64.getEncoder().encodeToString(config.getHeaderLogo());
            Element img = new Element("img").attr("src", src);
            if (config.getHeaderLogoWidth() != null && !config.getHeaderLogoWidth().isEmpty()) {
                img.attr("style", "width: " + config.getHeaderLogoWidth() + ";");
            }
            // Prepended to body so the running element is defined from the first page on.
            doc.body().prependChild(
                    new Element("div").addClass("epdf-header-logo").appendChild(img));
        }

        // HTML-authored footer → a running element in the bottom margin box.
        if (config.getFooterHtml() != null && !config.getFooterHtml().isEmpty()) {
            head.appendChild(new Element("style").attr("type", "text/css")
                    .text(".epdf-footer-running { position: running(epdf-footer-running); "
                            + "width: 100%; font-size: 9pt; color: #666666; }"));
            Element footer = new Element("div").addClass("epdf-footer-running");
            // append() parses the string as an HTML fragment, so footer markup is kept as
            // elements.
            footer.append(config.getFooterHtml());
            // Prepended like the logo: a running element applies only from where it stands.
            doc.body().prependChild(footer);
        }

        // Watermark: a fixed-position overlay appended to body.
        if (config.getWatermark() != null && !config.getWatermark().isEmpty()) {
            WatermarkStyle ws = config.getWatermarkStyle();
            StringBuilder css = new StringBuilder(
                    ".epdf-watermark { position: fixed; top: 45%; left: 0; right: 0; "
                    + "text-align: center; letter-spacing: 8px; font-size: "
                    + ws.fontSize() + "pt; color: ")
                    .append(watermarkColor(ws.color(), ws.opacity())).append(';');
            // An angle of 0 emits no transform.
            if (ws.angle() != 0) {
                css.append(" transform: rotate(").append(ws.angle()).append("deg);");
            }
            css.append(" }");
            head.appendChild(new Element("style").attr("type", "text/css").text(css.toString()));
            // text() stores the watermark as text, so markup in it is escaped, not parsed.
            doc.body().appendChild(new Element("div").addClass("epdf-watermark").text(config.getWatermark()));
        }

        // Built-in PDF bookmarks / outline from the document's headings.
        if (config.isBookmarksFromHeadings()) {
            buildBookmarks(doc, head);
        }

        // XML syntax with xhtml escaping emits only XML-safe entities and self-closed void
        // elements, so the output parses as strict XML. Pretty printing is off so no whitespace is
        // added inside inline content.
        doc.outputSettings()
                .syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml)
                .charset(StandardCharsets.UTF_8)
                .prettyPrint(false);

        // The doctypes were removed above, so this is just the <html> element.
        return doc.html();
    }

    private static void addMeta(Element head, String name, String content) {
        if (content != null && !content.isEmpty()) {
            head.appendElement("meta").attr("name", name).attr("content", content);
        }
    }

    /**
     * Builds PDF bookmarks from the document's headings. Each heading gets an
     * anchor {@code id} (if it has none) and contributes a {@code <bookmark>}
     * to the outline in the head; the nesting is derived from the heading
     * level (h1 &gt; h2 &gt; …).
     */
    private static void buildBookmarks(Document doc, Element head) {
        Elements headings = doc.select("h1, h2, h3, h4, h5, h6");
        if (headings.isEmpty()) {
            return;
        }
        Element bookmarks = new Element("bookmarks");
        // Stack of {level, bookmark element} for nesting.
        Deque<Object[]> stack = new ArrayDeque<>();
        int counter = 0;
        for (Element h : headings) {
            // Tag names are h1 to h6, so the second character is the level: h3 → 3.
            int level = h.tagName().charAt(1) - '0';
            // Existing ids are kept; the counter advances only when an id is generated, giving
            // epdf-bm-1, epdf-bm-2, and so on.
            if (h.id().isEmpty()) {
                h.attr("id", "epdf-bm-" + (++counter));
            }
            Element bm = new Element("bookmark")
                    .attr("name", h.text())
                    .attr("href", "#" + h.id());
            // Close bookmarks at this level or deeper, then attach under the
            // nearest enclosing shallower bookmark.
            while (!stack.isEmpty() && (int) stack.peek()[0] >= level) {
                stack.pop();
            }
            // For h1, h2, h2, h1 both h2 bookmarks nest under the first h1 and the second h1
            // returns to the top level. A skipped level, h1 then h3, nests the h3 directly under
            // the h1.
            Element parent = stack.isEmpty() ? bookmarks : (Element) stack.peek()[1];
            parent.appendChild(bm);
            stack.push(new Object[]{level, bm});
        }
        head.appendChild(bookmarks);
    }

    /**
     * Resolves the watermark CSS colour. When {@code opacity} is below 1.0 a
     * hex colour ({@code #rgb} or {@code #rrggbb}) is blended with the white
     * page into an opaque hex colour, since the renderer draws neither
     * {@code rgba()} nor CSS opacity; any other format is passed through unchanged.
     * {@code #000000} at {@code 0.4} opacity → {@code #999999}.
     */
    private static String watermarkColor(String color, double opacity) {
        // Opaque colours, non-hex formats and null are returned unchanged.
        if (opacity >= 1.0 || color == null || !color.startsWith("#")) {
            return color;
        }
        String hex = color.substring(1);
        if (hex.length() == 3) {
            // Shorthand expands per digit: #abc → aabbcc.
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                    + hex.charAt(2) + hex.charAt(2);
        }
        if (hex.length() != 6) {
            return color;
        }
        // A non-hex digit throws NumberFormatException here instead of passing the colour through.
        int r = Integer.parseInt(hex.substring(0, 2), 16);
        int g = Integer.parseInt(hex.substring(2, 4), 16);
        int b = Integer.parseInt(hex.substring(4, 6), 16);
        return String.format("#%02x%02x%02x", onWhite(r, opacity), onWhite(g, opacity), onWhite(b, opacity));
    }

    private static int onWhite(int channel, double opacity) {
        return (int) Math.round(channel * opacity + 255 * (1 - opacity));
    }

    /** Removes every {@link DocumentType} node anywhere in the tree. */
    private static void removeDoctypes(Document doc) {
        // Nodes are collected first and removed afterwards, since removing one while recursing
        // over childNodes would change the list being walked.
        List<Node> doctypes = new ArrayList<>();
        collectDoctypes(doc, doctypes);
        for (Node node : doctypes) {
            node.remove();
        }
    }

    private static void collectDoctypes(Node node, List<Node> out) {
        if (node instanceof DocumentType) {
            out.add(node);
        }
        for (Node child : node.childNodes()) {
            collectDoctypes(child, out);
        }
    }
}
