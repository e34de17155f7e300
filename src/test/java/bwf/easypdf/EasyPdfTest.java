/*
 * End-to-end tests of the public entry points. Each test builds a document through EasyPdf and
 * checks either the text read back from the PDF or the reason of the thrown EasyPdfException. The
 * last test swaps the thread's context class loader and restores it in a finally block.
 */
package bwf.easypdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bwf.easypdf.spi.DocumentType;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyPdfTest {

    @Test
    void htmlRendersToPdfWithItsTextAndPages() {
        // The forced page break before the div is what makes the page count 2, and the escaped
        // &amp; must come back as a plain ampersand.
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
        // The parent folder is never created, so the write fails, and toPdf turns that IOException
        // into OUTPUT.
        Path target = dir.resolve("missing-folder").resolve("out.pdf");
        EasyPdfException e = assertThrows(EasyPdfException.class,
                () -> EasyPdf.fromHtml("<p>x</p>").toPdf(target));
        assertEquals(EasyPdfException.Reason.OUTPUT, e.getReason());
        assertTrue(Files.notExists(target));
    }

    @Test
    void templateFillsEscapedValuesAndRefusesUnknownNames() {
        // $$ gives a literal dollar, and the spaces inside ${ amount } are accepted, so the text
        // reads $12; the name's tags arrive as visible text because values are escaped.
        byte[] pdf = EasyPdf.fromTemplate("<p>Dear ${name}, you owe $$${ amount }.</p>",
                Map.of("name", "<b>Ann</b>", "amount", 12)).toBytes();
        assertTrue(Pdfs.text(pdf).contains("Dear <b>Ann</b>, you owe $12."), Pdfs.text(pdf));

        EasyPdfException e = assertThrows(EasyPdfException.class,
                () -> EasyPdf.fromTemplate("<p>${missing}</p>", Map.of("name", "x")));
        assertEquals(EasyPdfException.Reason.INPUT, e.getReason());
    }

    @Test
    void sourceDocumentsUseTheirEncodingOrARegisteredConverter() {
        // Only the meta charset says these bytes are Latin-1; reading them as UTF-8 would garble
        // the umlauts.
        byte[] latin1 = "<html><head><meta charset=\"ISO-8859-1\"></head><body><p>Grüße aus Köln</p></body></html>"
                .getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(Pdfs.text(EasyPdf.fromDocument(latin1, DocumentType.HTML).toBytes()).contains("Grüße aus Köln"));

        byte[] docx = "contract text".getBytes(StandardCharsets.UTF_8);
        String text = Pdfs.text(EasyPdf.fromDocument(docx, DocumentType.DOCX).toBytes());
        // The registered converter must add its marker and also keep the source text.
        assertTrue(text.contains("Converted DOCX") && text.contains("contract text"), text);
    }

    @Test
    void docxWithoutAConverterFailsWithInput() {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // Hides the test's service registration, as for a caller who registered no converter.
        thread.setContextClassLoader(new ClassLoader(original) {
            @Override
            public Enumeration<URL> getResources(String name) {
                return Collections.emptyEnumeration();
            }
        });
        try {
            EasyPdfException e = assertThrows(EasyPdfException.class,
                    () -> EasyPdf.fromDocument(new byte[] {1}, DocumentType.DOCX));
            assertEquals(EasyPdfException.Reason.INPUT, e.getReason());
            assertTrue(e.getMessage().contains("DOCX"));
        } finally {
            // This keeps the override from leaking into later tests on this thread.
            thread.setContextClassLoader(original);
        }
    }
}
