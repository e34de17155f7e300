/*
 * Checks two render limits through the public builder: a page cap that fails with PAGE_LIMIT, and
 * a timeout that fails with TIMEOUT and raises the renderer's timed-out count. The timeout test
 * then calls HtmlRenderer.shutdown and still expects a render to finish, so the static renderer
 * and its metrics must keep working after shutdown. Counters are compared as before/after deltas
 * because they are static and shared by every test in the JVM.
 */
package bwf.easypdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bwf.easypdf.internal.render.HtmlRenderer;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RenderLimitsTest {

    /** A document that takes far longer than a millisecond to lay out. */
    static final String LONG_DOCUMENT = "<p>Lorem ipsum dolor sit amet, consectetur adipiscing elit.</p>".repeat(3000);

    @Test
    void pageLimitRefusesLongerDocuments() {
        // The forced page break makes two pages, one more than maxPages(1) allows.
        EasyPdfException e = assertThrows(EasyPdfException.class, () -> EasyPdf.fromHtml(
                "<p>1</p><p style=\"page-break-before: always\">2</p>").config(c -> c.maxPages(1)).render());
        assertEquals(EasyPdfException.Reason.PAGE_LIMIT, e.getReason());
    }

    @Test
    void timeoutFailsTheRenderAndIsCountedAndThePoolSurvivesShutdown() {
        // Baseline read first, since earlier tests may already have raised the counter.
        long timedOut = HtmlRenderer.metrics().timedOut();
        EasyPdfException e = assertThrows(EasyPdfException.class, () -> EasyPdf.fromHtml(LONG_DOCUMENT)
                .config(c -> c.timeout(Duration.ofMillis(1))).render());
        assertEquals(EasyPdfException.Reason.TIMEOUT, e.getReason());
        assertEquals(timedOut + 1, HtmlRenderer.metrics().timedOut());

        // After shutdown a short render with a 30 s timeout must still give one page and raise
        // completed by exactly one.
        HtmlRenderer.shutdown();
        long completed = HtmlRenderer.metrics().completed();
        assertEquals(1, EasyPdf.fromHtml("<p>after shutdown</p>")
                .config(c -> c.timeout(Duration.ofSeconds(30))).render().pageCount());
        assertEquals(completed + 1, HtmlRenderer.metrics().completed());
    }
}
