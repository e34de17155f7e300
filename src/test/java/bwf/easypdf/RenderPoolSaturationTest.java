package bwf.easypdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bwf.easypdf.internal.render.HtmlRenderer;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM (see pom.xml) with easypdf.render.maxThreads=2 and
 * easypdf.render.onSaturation=reject.
 */
class RenderPoolSaturationTest {

    private static EasyPdfException render(Duration timeout) {
        return assertThrows(EasyPdfException.class, () -> EasyPdf.fromHtml(RenderLimitsTest.LONG_DOCUMENT)
                .config(c -> c.timeout(timeout)).render());
    }

    @Test
    void aSaturatedPoolRejectsWithBusy() {
        // Two renders that time out leave both pool threads busy with their layout.
        assertEquals(EasyPdfException.Reason.TIMEOUT, render(Duration.ofMillis(1)).getReason());
        assertEquals(EasyPdfException.Reason.TIMEOUT, render(Duration.ofMillis(1)).getReason());
        assertEquals(EasyPdfException.Reason.BUSY, render(Duration.ofSeconds(30)).getReason());
        assertEquals(1, HtmlRenderer.metrics().rejected());
    }
}
