package bwf.easypdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyPdfTest {

    @Test
    void htmlRendersToPdfWithItsTextAndPages() {
        PdfDocument doc = EasyPdf.fromHtml("<h1>Invoice 42</h1><p>Total &amp; due</p>"
                + "<div style=\"page-break-before: always\">Second page</div>").render();
        String text = Pdfs.text(doc.bytes());
        assertTrue(text.contains("Invoice 42"), text);
        assertTrue(text.contains("Total & due"), text);
        assertTrue(text.contains("Second page"), text);
        assertEquals(2, doc.pageCount());
    }

    @Test
    void unwritablePathFailsWithOutput(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("missing-folder").resolve("out.pdf");
        EasyPdfException e = assertThrows(EasyPdfException.class,
                () -> EasyPdf.fromHtml("<p>x</p>").toPdf(target));
        assertEquals(EasyPdfException.Reason.OUTPUT, e.getReason());
        assertTrue(Files.notExists(target));
    }
}
