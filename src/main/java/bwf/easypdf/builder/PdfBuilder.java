package bwf.easypdf.builder;

import bwf.easypdf.EasyPdf;
import bwf.easypdf.HtmlPdfBuilder;
import bwf.easypdf.PdfDocument;
import bwf.easypdf.config.PdfConfig;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Fluent entry point for code-built documents. The builder produces an HTML
 * document and hands it to the HTML pipeline, which remains the only
 * conversion and configuration path.
 *
 * <p>Content is scripted via {@link #page(Consumer)}. Text that comes from the
 * caller is escaped automatically, except where raw HTML is explicitly
 * injected via {@link PageBuilder#html(String)}.
 */
public final class PdfBuilder {

    /**
     * Built-in styles for the builder output: page header/footer, standard
     * tables with grid and striping variants, alignment classes, and list
     * styling. Theme CSS and user CSS come later, so user CSS can always
     * override these defaults.
     */
    private static final String BUILDER_CSS = String.join("\n",
            ".epdf-header { font-size: 14pt; font-weight: 700; border-bottom: 1pt solid #333333; padding-bottom: 6px; margin-bottom: 12px; }",
            ".epdf-footer { font-size: 9pt; color: #666666; border-top: 1pt solid #cccccc; padding-top: 6px; margin-top: 12px; }",
            ".epdf-table { width: 100%; border-collapse: collapse; margin: 8px 0; }",
            ".epdf-table th, .epdf-table td { padding: 4px 6px; text-align: left; vertical-align: top; }",
            ".epdf-table--grid th, .epdf-table--grid td { border: 1pt solid #999999; }",
            ".epdf-table--striped tbody tr:nth-child(even) { background-color: #f2f2f2; }",
            ".epdf-table .epdf-align-right { text-align: right; }",
            ".epdf-table .epdf-align-center { text-align: center; }",
            ".epdf-table .epdf-align-justify { text-align: justify; }",
            ".epdf-list { margin: 8px 0 8px 18px; padding: 0; }",
            ".epdf-list li { margin: 2px 0; }",
            ".epdf-image { max-width: 100%; margin: 8px 0; }",
            ".epdf-table tr.epdf-total td { font-weight: 700; background-color: #f0f4fa; border-top: 1.5pt solid #333333; }",
            ".epdf-address { margin: 0 0 8px 0; line-height: 1.3; }",
            ".epdf-cols { width: 100%; border-collapse: collapse; margin: 8px 0; }",
            ".epdf-cols > tbody > tr > td { width: 50%; vertical-align: top; padding: 0 8px 0 0; }",
            ".epdf-kv { border-collapse: collapse; margin: 8px 0; }",
            ".epdf-kv td { padding: 2px 8px 2px 0; vertical-align: top; }",
            ".epdf-kv-key { font-weight: 700; white-space: nowrap; }",
            ".epdf-pagebreak { page-break-after: always; height: 0; }",
            "body > *:last-child { margin-bottom: 0; }");

    /**
     * All page() calls write into this one buffer. Their content is joined in call order with no
     * separator, and a new PDF page starts only at a pageBreak().
     */
    private final StringBuilder body = new StringBuilder(512);
    /**
     * Each css() call adds a block followed by a newline. Later blocks come after earlier ones and
     * win ties in specificity.
     */
    private final StringBuilder userCss = new StringBuilder();
    /**
     * Held here and copied into the HTML builder each time delegate() runs, so one PdfBuilder can
     * render several times.
     */
    private final PdfConfig config = new PdfConfig();
    private Theme theme = Theme.PLAIN;

    /**
     * Format settings for the whole document, such as page size, margins, and
     * fonts.
     *
     * @return this builder
     */
    public PdfBuilder config(Consumer<PdfConfig> configurer) {
        Objects.requireNonNull(configurer, "configurer").accept(config);
        return this;
    }

    /**
     * Adds content to the page flow. Multiple {@code page(...)} calls are
     * appended one after another.
     *
     * @return this builder
     */
    public PdfBuilder page(Consumer<PageBuilder> configurer) {
        // Each call gets a new PageBuilder, but all of them share body.
        Objects.requireNonNull(configurer, "configurer").accept(new PageBuilder(body));
        return this;
    }

    /**
     * Adds extra CSS. It is always applied after the builder's default styles
     * and the theme, so the caller can override them.
     *
     * @return this builder
     */
    public PdfBuilder css(String css) {
        if (css != null) {
            userCss.append(css).append('\n');
        }
        return this;
    }

    /**
     * Sets the visual style that is always applied (accent color, spacing,
     * body alignment), see {@link Theme}. Default is {@link Theme#PLAIN}.
     *
     * @param theme style that applies to the document; not {@code null}
     * @return this builder
     */
    public PdfBuilder theme(Theme theme) {
        this.theme = Objects.requireNonNull(theme, "theme");
        return this;
    }

    /**
     * The HTML document built from everything filled in so far, exactly as the
     * PDF engine receives it: body plus the CSS.
     *
     * @return the HTML document
     */
    String toHtml() {
        // The style blocks are emitted in cascade order: builder CSS, then theme, then user CSS.
        // With equal specificity, later rules win. Empty theme or user CSS emits no <style>
        // element.
        String extra = this.userCss.length() == 0 ? "" : "<style type=\"text/css\">" + this.userCss + "</style>";
        String themeCss = this.theme.css();
        String themeBlock = themeCss.isEmpty() ? "" : "<style type=\"text/css\">" + themeCss + "</style>";
        // The body is inserted unescaped, because PageBuilder already escaped caller text as it
        // was appended.
        return "<html><head><style type=\"text/css\">" + BUILDER_CSS + "</style>" + themeBlock + extra + "</head><body>"
                + this.body + "</body></html>";
    }

    private HtmlPdfBuilder delegate() {
        // toHtml() is evaluated at this call, so the HTML reflects the builder's state at that
        // moment.
        return EasyPdf.fromHtml(toHtml()).config(c -> c.copyFrom(this.config));
    }

    /**
     * Sends the content to the HTML pipeline and renders the document in memory.
     *
     * @return the rendered document
     */
    public PdfDocument render() {
        return delegate().render();
    }

    /**
     * Renders the complete document and returns the PDF bytes.
     *
     * @return the complete document as PDF bytes
     */
    public byte[] toBytes() {
        return delegate().toBytes();
    }

    /**
     * Renders this document and writes it to a PDF file.
     *
     * @param path the target path; not {@code null}
     */
    public void toPdf(Path path) {
        delegate().toPdf(path);
    }

    /**
     * Alias of {@link #toPdf(Path)}.
     *
     * @param path the target path; not {@code null}
     */
    public void toFile(Path path) {
        toPdf(path);
    }

    /**
     * Renders this document and writes the PDF to {@code out}.
     *
     * @param out the target stream; not {@code null}
     */
    public void writeTo(OutputStream out) {
        delegate().writeTo(out);
    }

    /**
     * Asynchronous version of {@link #render()} on {@code executor}. The HTML
     * and configuration are copied when this method is called, so the builder
     * can be changed while the document is being rendered.
     *
     * @param executor executor for rendering; not {@code null}
     * @return the future of the rendered document
     */
    public CompletableFuture<PdfDocument> renderAsync(Executor executor) {
        return delegate().renderAsync(executor);
    }

    /**
     * Asynchronous version of {@link #toBytes()} on {@code executor}.
     *
     * @param executor executor for rendering; not {@code null}
     * @return the document in PDF form
     */
    public CompletableFuture<byte[]> toBytesAsync(Executor executor) {
        return delegate().toBytesAsync(executor);
    }
}
