package bwf.easypdf.internal.render;

import bwf.easypdf.EasyPdfException;
import bwf.easypdf.RenderMetrics;
import bwf.easypdf.config.FontRef;
import bwf.easypdf.config.FontStyle;
import bwf.easypdf.config.PdfAConformance;
import bwf.easypdf.config.PdfConfig;
import bwf.easypdf.internal.html.HtmlSanitizer;
import bwf.easypdf.internal.xml.SecureXml;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Renders HTML (converted to XHTML) into a complete PDF byte[] using OpenHTMLtoPDF.
 *
 * <p>The HTML is sanitized and converted to XHTML, then parsed through {@link SecureXml#parse}
 * before the DOM is handed to the renderer.</p>
 *
 * <ol>
 *   <li><b>Shared font cache</b> — fonts are registered through the shared {@link FontManager};
 *       a new {@code PdfRendererBuilder} is built per call.</li>
 *   <li><b>Timed render thread pool</b> — when the config carries a positive timeout, the render
 *       is submitted to a bounded {@link ThreadPoolExecutor} of at most
 *       {@link #MAX_RENDER_THREADS} daemon threads (idle threads are reclaimed after 60 seconds),
 *       fed through a {@link SynchronousQueue}. When the pool is saturated the render runs inline
 *       on the caller's thread, or fails fast with {@link EasyPdfException.Reason#BUSY} if
 *       {@link #REJECT_ON_SATURATION} is set. If the deadline is exceeded the future is
 *       cancelled. Without a timeout, the render runs on the caller's thread.</li>
 *   <li><b>URI resolution</b> — resources are resolved through a {@link BlockingUriResolver}
 *       configured with the caller's allow-remote flag.</li>
 * </ol>
 *
 * <p>The sRGB ICC profile used for PDF/A output is cached in a static field.</p>
 */
public final class HtmlRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(HtmlRenderer.class);

    /**
     * This runs before the static fields declared below it are set. The constructor must keep to
     * FontManager and not touch the pool, limits or counters.
     */
    private static final HtmlRenderer INSTANCE = new HtmlRenderer();

    /**
     * Maximum number of threads in the bounded render pool. Default is
     * {@code Math.max(2, 2 * availableProcessors())}; override via {@code -Deasypdf.render.maxThreads=N}.
     */
    public static final int MAX_RENDER_THREADS = Math.max(
            2,
            Integer.getInteger("easypdf.render.maxThreads",
                               Runtime.getRuntime().availableProcessors() * 2));

    /**
     * {@code true} → once the pool is full, further timed render calls fail fast with
     * {@link EasyPdfException.Reason#BUSY} instead of running inline on the caller thread.
     * Configure via {@code -Deasypdf.render.onSaturation=<caller-runs|reject>}; default
     * {@code caller-runs}.
     */
    static final boolean REJECT_ON_SATURATION =
            "reject".equalsIgnoreCase(System.getProperty("easypdf.render.onSaturation", "caller-runs"));

    /** Executor shared by all timed renders. */
    private static volatile ExecutorService timedExecutor = newRenderPool();

    private static ExecutorService newRenderPool() {
        // The counter belongs to one pool, so thread names restart at easypdf-render-1 after the
        // pool is rebuilt.
        AtomicInteger seq = new AtomicInteger();
        // When the pool is saturated, run the task inline on the submitting thread.
        final RejectedExecutionHandler runInline = (task, ex) -> task.run();
        // Core size 0 with a SynchronousQueue means nothing is queued. Each task goes to an idle
        // worker or a new thread until MAX_RENDER_THREADS are busy, and the next one goes to the
        // rejection handler. Workers idle for 60 s exit, so an unused pool holds no threads.
        return new ThreadPoolExecutor(
                0, MAX_RENDER_THREADS,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                r -> {
                    Thread t = new Thread(r, "easypdf-render-" + seq.incrementAndGet());
                    // Daemon threads keep an idle or stuck render from holding the JVM open at
                    // exit.
                    t.setDaemon(true);
                    return t;
                },
                REJECT_ON_SATURATION
                        ? new ThreadPoolExecutor.AbortPolicy()
                        : runInline);
    }

    /**
     * Returns the live render pool, re-creating it if a previous {@link #shutdown()} killed it,
     * so timed renders keep working after a {@code shutdown()}.
     */
    private static ExecutorService pool() {
        // Read the volatile field once so the check and the return use the same executor. The lock
        // is taken only after a shutdown, and the second check stops two racing callers from each
        // building a pool.
        ExecutorService e = timedExecutor;
        if (!e.isShutdown()) {
            return e;
        }
        synchronized (HtmlRenderer.class) {
            if (timedExecutor.isShutdown()) {
                timedExecutor = newRenderPool();
            }
            return timedExecutor;
        }
    }

    /** Process-wide singleton. */
    public static HtmlRenderer shared() {
        return INSTANCE;
    }

    /**
     * Stops the shared render pool and its worker threads. The pool is lazily rebuilt the next
     * time a timed render is submitted.
     */
    public static void shutdown() {
        // Only the current executor is stopped. Running workers are interrupted, and pool() builds
        // a new executor on the next timed render.
        timedExecutor.shutdownNow();
    }

    // ─── Render counters (observability) ────────────────────────────
    private static final AtomicLong STARTED       = new AtomicLong();
    private static final AtomicLong COMPLETED     = new AtomicLong();
    private static final AtomicLong TIMED_OUT     = new AtomicLong();
    private static final AtomicLong REJECTED      = new AtomicLong();
    private static final AtomicInteger IN_FLIGHT  = new AtomicInteger();

    /** Returns a point-in-time snapshot of the render counters. */
    public static RenderMetrics metrics() {
        return new RenderMetrics(STARTED.get(), COMPLETED.get(),
                                 TIMED_OUT.get(), REJECTED.get(), IN_FLIGHT.get());
    }

    private final FontManager fontManager;
    private static volatile byte[] sRgb;

    private HtmlRenderer() {
        this.fontManager = FontManager.shared();
    }

    /**
     * @param rawHtml                     HTML to sanitize, convert to XHTML and render
     * @param baseUri                     base URI for relative resource resolution (may be {@code null})
     * @param allowRemote                 passed to the {@link BlockingUriResolver} to allow or block remote resources
     * @param config                      page settings
     */
    public RenderResult render(String rawHtml, String baseUri, boolean allowRemote,
                               PdfConfig config) {
        final Duration timeout = config.getTimeout();
        // STARTED counts every call. COMPLETED counts only calls that return, so STARTED minus
        // COMPLETED includes failures, timeouts and rejections.
        STARTED.incrementAndGet();
        IN_FLIGHT.incrementAndGet();
        try {
            // A null, zero or negative timeout means no deadline, and the render runs on the
            // caller's thread without touching the pool.
            RenderResult r = (timeout == null || timeout.isZero() || timeout.isNegative())
                    ? doRender(rawHtml, baseUri, allowRemote, config)
                    : renderWithTimeout(rawHtml, baseUri, allowRemote, config, timeout);
            COMPLETED.incrementAndGet();
            return r;
        } finally {
            IN_FLIGHT.decrementAndGet();
        }
    }

    private RenderResult renderWithTimeout(String rawHtml, String baseUri, boolean allowRemote,
                                           PdfConfig config, Duration timeout) {
        Future<RenderResult> future;
        try {
            // In caller-runs mode a saturated pool runs the task inside submit() on this thread,
            // so the future is already done when get() is called and the timeout does not bound
            // that render. A RejectedExecutionException only reaches the catch below under
            // AbortPolicy, that is, in reject mode.
            future = pool().submit(() -> doRender(rawHtml, baseUri, allowRemote, config));
        } catch (RejectedExecutionException e) {
            // Pool saturated: fail fast in reject mode.
            if (REJECT_ON_SATURATION) {
                REJECTED.incrementAndGet();
                throw new EasyPdfException(
                        "Renderer at capacity: " + MAX_RENDER_THREADS
                                + " concurrent renders in flight. Retry later or raise 'easypdf.render.maxThreads'.",
                        EasyPdfException.Reason.BUSY, e);
            }
            // Otherwise render on the caller's thread.
            return doRender(rawHtml, baseUri, allowRemote, config);
        }
        try {
            // toMillis() truncates, so a timeout under 1 ms (e.g. 500 µs) becomes 0 and get()
            // times out unless the task has already finished.
            return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the worker, but the render stops only at its next interruptible point.
            // IN_FLIGHT is decremented by render() even though that thread may still be running.
            future.cancel(true); // best-effort cancellation
            TIMED_OUT.incrementAndGet();
            LOG.warn("Render timed out after {} ms and was cancelled; the render thread may keep " +
                     "running until the next interruptible point.", timeout.toMillis());
            throw new EasyPdfException(
                    "Render timed out after " + timeout.toMillis() + " ms",
                    EasyPdfException.Reason.TIMEOUT);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Rethrow the renderer's own exceptions unchanged so their reason (INPUT, PAGE_LIMIT,
            // OUTPUT, …) survives. Any other cause, including an Error, becomes RENDER.
            if (cause instanceof EasyPdfException epe) throw epe;
            throw new EasyPdfException("PDF rendering failed",
                    EasyPdfException.Reason.RENDER, cause);
        } catch (InterruptedException e) {
            // Cancel the render we no longer wait for, and restore the interrupt flag that get()
            // cleared.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new EasyPdfException("Rendering was interrupted",
                    EasyPdfException.Reason.RENDER, e);
        }
    }

    private RenderResult doRender(String rawHtml, String baseUri, boolean allowRemote,
                                  PdfConfig config) {
        String xhtml = HtmlSanitizer.toXhtml(rawHtml, config);
        final Document dom = SecureXml.parse(xhtml);

        // A null base URI is passed on as "", so relative references have no base to resolve
        // against.
        byte[] pdfBytes = renderDomToPdf(dom, baseUri == null ? "" : baseUri,
                                         allowRemote, config);
        return finalizePdf(pdfBytes, config);
    }

    /**
     * Single finalization pass: validates the page limit, writes document metadata, sets the
     * catalog language and applies encryption (AES-256) in one load + save.
     */
    private RenderResult finalizePdf(byte[] pdfBytes, PdfConfig config) {
        // PDF/A forbids encryption, so asking for both is rejected explicitly.
        final boolean pdfA   = config.getPdfA() != PdfAConformance.NONE;
        final boolean encrypt = config.isEncrypted();
        if (pdfA && encrypt) {
            throw new EasyPdfException(
                    "PDF/A documents cannot be encrypted (PDF/A forbids encryption)",
                    EasyPdfException.Reason.INPUT);
        }
        // The Info dictionary is not written for PDF/A documents.
        final boolean writeInfo = !pdfA && (config.getTitle() != null || config.getAuthor() != null || config.getSubject() != null
                || config.getKeywords() != null || config.getCreator() != null);
        // An empty language string is treated the same as no language.
        final boolean setLang  = config.getLanguage() != null && !config.getLanguage().isEmpty();
        // PDF/A-1 forbids the object and cross-reference streams that PDFBox 3 saves by default.
        final boolean pdfA1 = config.getPdfA() == PdfAConformance.PDFA_1_A
                || config.getPdfA() == PdfAConformance.PDFA_1_B;

        try (PDDocument doc = Loader.loadPDF(pdfBytes)) {
            int pages = doc.getNumberOfPages();
            int limit = config.getMaxPages();
            // The page limit is enforced before the early return, so it applies even when no
            // metadata or encryption is requested. A limit of 0 rejects every document that has a
            // page.
            if (pages > limit) {
                throw new EasyPdfException("Page limit exceeded: " + pages + " > " + limit,
                        EasyPdfException.Reason.PAGE_LIMIT);
            }
            // No requested feature → return the renderer output as-is, skipping the re-save.
            if (!writeInfo && !encrypt && !setLang && !pdfA1) {
                // Returns the renderer's array itself. The PDF is loaded here only to count pages.
                return new RenderResult(pdfBytes, pages);
            }
            if (setLang) {
                doc.getDocumentCatalog().setLanguage(config.getLanguage());
            }
            if (writeInfo) {
                PDDocumentInformation info = doc.getDocumentInformation();
                if (config.getTitle()    != null) info.setTitle(config.getTitle());
                if (config.getAuthor()   != null) info.setAuthor(config.getAuthor());
                if (config.getSubject()  != null) info.setSubject(config.getSubject());
                if (config.getKeywords() != null) info.setKeywords(config.getKeywords());
                if (config.getCreator()  != null) info.setCreator(config.getCreator());
            }
            if (encrypt) {
                AccessPermission permissions = new AccessPermission();
                permissions.setCanPrint(config.isAllowPrinting());
                permissions.setCanExtractContent(config.isAllowCopying());
                permissions.setCanModify(config.isAllowModification());
                permissions.setCanModifyAnnotations(config.isAllowAnnotation());

                // With no owner password a random one is used, since PDFBox would otherwise give
                // the user password owner rights. A null user password becomes the empty string:
                // the document then opens without a prompt, and the permission flags still apply.
                String owner = config.getOwnerPassword();
                StandardProtectionPolicy policy = new StandardProtectionPolicy(
                        owner == null || owner.isEmpty() ? UUID.randomUUID().toString() : owner,
                        config.getUserPassword()  == null ? "" : config.getUserPassword(),
                        permissions);
                // A 256-bit key with AES preferred selects AES-256 rather than RC4.
                policy.setEncryptionKeyLength(256);
                policy.setPreferAES(true);                                       // AES-256
                doc.protect(policy);
            }
            // Pre-sized a little above the input, since the added metadata or encryption makes the
            // saved file slightly larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(pdfBytes.length + 256);
            doc.save(out, pdfA1 ? CompressParameters.NO_COMPRESSION : CompressParameters.DEFAULT_COMPRESSION);
            return new RenderResult(out.toByteArray(), pages);
        } catch (IOException e) {
            throw new EasyPdfException("Could not finalize PDF",
                    EasyPdfException.Reason.OUTPUT, e);
        }
    }

    private byte[] renderDomToPdf(Document dom, String baseUri,
                                  boolean allowRemote,
                                  PdfConfig config) {
        // One render pass through OpenHTMLtoPDF; metadata, language, page counting and
        // encryption are handled afterwards in finalizePdf(…).

        ByteArrayOutputStream os = new ByteArrayOutputStream(32 * 1024);
        PdfRendererBuilder builder = new PdfRendererBuilder();

        // ── Shared font cache ───────────────────────────────────────
        fontManager.registerFonts(builder);

        // ── Configured fonts ────────────────────────────────────────
        // Each configured font is registered from its in-memory bytes with its family, weight
        // and style; the supplier opens a fresh stream each time it is called. subset=true.
        for (FontRef font : config.getFonts()) {
            final byte[] data = font.data();
            // The bytes are captured once, and the supplier hands out a new stream on every call
            // so the builder can read the font more than once. The final true subsets the font to
            // the glyphs used.
            builder.useFont(() -> new ByteArrayInputStream(data),
                            font.family(),
                            font.weight(),
                            toBackendStyle(font.style()),
                            true);
        }

        // ── PDF/A conformance selection ─────────────────────────────
        if (config.getPdfA() != PdfAConformance.NONE) {
            builder.usePdfAConformance(toBackend(config.getPdfA()));
            // PDF/A needs an output intent colour profile; sRGB is used.
            builder.useColorProfile(sRgbProfile());
        }

        // ── PDF/UA accessibility ────────────────────────────────────
        if (config.isPdfUa() || config.getPdfA().isAccessible()) {
            builder.usePdfUaAccessibility(true);
        }

        // ── Bidi reordering ─────────────────────────────────────────
        // ICU4J-backed Unicode bidi splitter and reorderer, left-to-right by default.
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
        builder.defaultTextDirection(BaseRendererBuilder.TextDirection.LTR);

        // ── Blocking URI resolver ───────────────────────────────────
        builder.useUriResolver(new BlockingUriResolver(allowRemote));

        builder.withW3cDocument(dom, baseUri);
        builder.toStream(os);

        try {
            builder.run();
        } catch (IOException e) {
            throw new EasyPdfException("PDF rendering failed", EasyPdfException.Reason.RENDER, e);
        } catch (RuntimeException e) {
            throw new EasyPdfException("PDF rendering failed: " + e.getMessage(),
                    EasyPdfException.Reason.RENDER, e);
        }
        return os.toByteArray();
    }

    /** Maps the public {@link PdfAConformance} to the OpenHTMLtoPDF backend enum. */
    private static PdfRendererBuilder.PdfAConformance toBackend(PdfAConformance c) {
        // The switch covers every constant with no default, so a new public PdfAConformance value
        // fails compilation here until it is mapped.
        return switch (c) {
            case PDFA_1_B -> PdfRendererBuilder.PdfAConformance.PDFA_1_B;
            case PDFA_1_A -> PdfRendererBuilder.PdfAConformance.PDFA_1_A;
            case PDFA_2_B -> PdfRendererBuilder.PdfAConformance.PDFA_2_B;
            case PDFA_2_U -> PdfRendererBuilder.PdfAConformance.PDFA_2_U;
            case PDFA_2_A -> PdfRendererBuilder.PdfAConformance.PDFA_2_A;
            case PDFA_3_B -> PdfRendererBuilder.PdfAConformance.PDFA_3_B;
            case PDFA_3_U -> PdfRendererBuilder.PdfAConformance.PDFA_3_U;
            case PDFA_3_A -> PdfRendererBuilder.PdfAConformance.PDFA_3_A;
            case NONE     -> PdfRendererBuilder.PdfAConformance.NONE;
        };
    }

    /** Maps the public {@link FontStyle} to the OpenHTMLtoPDF backend enum. */
    private static BaseRendererBuilder.FontStyle toBackendStyle(FontStyle s) {
        return switch (s) {
            case NORMAL  -> BaseRendererBuilder.FontStyle.NORMAL;
            case ITALIC  -> BaseRendererBuilder.FontStyle.ITALIC;
            case OBLIQUE -> BaseRendererBuilder.FontStyle.OBLIQUE;
        };
    }

    private static byte[] sRgbProfile() {
        byte[] b = sRgb;
        // Two threads may both load the profile at the same time. The profiles are equal and the
        // last write wins. The same array is handed to every builder afterwards.
        if (b == null) {
            b = ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB).getData();
            sRgb = b;
        }
        return b;
    }
}
