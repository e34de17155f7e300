package bwf.easypdf;

import bwf.easypdf.config.PdfConfig;
import bwf.easypdf.internal.render.HtmlRenderer;
import bwf.easypdf.internal.render.RenderResult;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Configures and renders one HTML document. Obtained from {@link EasyPdf}.
 */
public final class HtmlPdfBuilder {

    private final String html;
    private final PdfConfig config = new PdfConfig();
    private String baseUri;
    private boolean allowRemote;

    HtmlPdfBuilder(String html) {
        this.html = html;
    }

    /**
     * Format settings and metadata, see {@link PdfConfig}.
     *
     * @return this builder
     */
    public HtmlPdfBuilder config(Consumer<PdfConfig> configurer) {
        Objects.requireNonNull(configurer, "configurer").accept(config);
        return this;
    }

    /**
     * Base URI that relative resource references resolve against; they load
     * only together with {@link #allowRemoteResources()}.
     *
     * @return this builder
     */
    public HtmlPdfBuilder baseUri(String baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    /**
     * Allows {@code http(s)} and relative resources to be loaded. Without this
     * call only {@code data:} images are loaded.
     *
     * @return this builder
     */
    public HtmlPdfBuilder allowRemoteResources() {
        this.allowRemote = true;
        return this;
    }

    /**
     * Renders the document in memory.
     *
     * @return the rendered document
     */
    public PdfDocument render() {
        RenderResult r = HtmlRenderer.shared().render(html, baseUri, allowRemote, config);
        return new PdfDocument(r.bytes(), r.pageCount());
    }

    /**
     * Renders the document and returns the PDF bytes.
     *
     * @return the PDF bytes
     */
    public byte[] toBytes() {
        return render().bytes();
    }

    /**
     * Renders the document and writes it to a PDF file.
     *
     * @param path the target path; not {@code null}
     */
    public void toPdf(Path path) {
        Objects.requireNonNull(path, "path");
        byte[] pdf = toBytes();
        try {
            Files.write(path, pdf);
        } catch (IOException e) {
            throw new EasyPdfException("Could not write PDF to " + path,
                    EasyPdfException.Reason.OUTPUT, e);
        }
    }

    /**
     * Renders the document and writes the PDF to {@code out}.
     *
     * @param out the target stream; not {@code null}
     */
    public void writeTo(OutputStream out) {
        Objects.requireNonNull(out, "out");
        byte[] pdf = toBytes();
        try {
            out.write(pdf);
        } catch (IOException e) {
            throw new EasyPdfException("Could not write PDF", EasyPdfException.Reason.OUTPUT, e);
        }
    }

    /**
     * Asynchronous version of {@link #render()} on {@code executor}. The HTML
     * and configuration are copied when this method is called.
     *
     * @param executor executor for rendering; not {@code null}
     * @return the future of the rendered document
     */
    public CompletableFuture<PdfDocument> renderAsync(Executor executor) {
        Objects.requireNonNull(executor, "executor");
        HtmlPdfBuilder copy = new HtmlPdfBuilder(html).config(c -> c.copyFrom(config)).baseUri(baseUri);
        copy.allowRemote = allowRemote;
        return CompletableFuture.supplyAsync(copy::render, executor);
    }

    /**
     * Asynchronous version of {@link #toBytes()} on {@code executor}.
     *
     * @param executor executor for rendering; not {@code null}
     * @return the future of the PDF bytes
     */
    public CompletableFuture<byte[]> toBytesAsync(Executor executor) {
        return renderAsync(executor).thenApply(PdfDocument::bytes);
    }
}
