/*
 * Tests that each PdfConfig setting reaches the rendered PDF. The output is loaded with PDFBox to
 * check page boxes, glyph positions, document info, encryption, outline and fonts, or drawn as a
 * page image to inspect pixels. Every test renders through the pdf helper, which applies a
 * configurer to EasyPdf.fromHtml and returns the bytes. PDF/A output is checked by the veraPDF
 * validator, whose provider must be initialised before Foundries creates parsers or validators.
 */
package bwf.easypdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bwf.easypdf.config.Margins;
import bwf.easypdf.config.PageSize;
import bwf.easypdf.config.PagePosition;
import bwf.easypdf.config.PdfAConformance;
import bwf.easypdf.config.PdfConfig;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.ValidationResult;

class PdfConfigTest {

    /**
     * The forced break gives exactly two pages, and the header, footer, watermark and first-page
     * checks rely on that.
     */
    private static final String TWO_PAGES = "<h1>One</h1><div style=\"page-break-before: always\">Two</div>";

    private static byte[] pdf(String html, Consumer<PdfConfig> config) {
        return EasyPdf.fromHtml(html).config(config).toBytes();
    }

    private static byte[] redSquarePng() throws IOException {
        // A solid 20 x 20 red PNG: the rest of the page is black text on white, so pure-red pixels
        // can come only from the logo.
        BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                img.setRGB(x, y, 0xff0000);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Returns the media box of the first page in PDF points and turns IOException into an
     * assertion failure, so the helper can be used inside expressions.
     */
    private static PDRectangle pageBox(byte[] pdf) {
        try (PDDocument doc = Pdfs.load(pdf)) {
            return doc.getPage(0).getMediaBox();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void pageSizeOrientationAndMarginsSetThePageBox() {
        // At 72 / 25.4 points per millimetre, 210 x 297 mm comes to about 595.3 x 841.9 points.
        PDRectangle a4 = pageBox(pdf("<p>x</p>", c -> c.pageSize(PageSize.A4)));
        assertEquals(595.3, a4.getWidth(), 0.5);
        assertEquals(841.9, a4.getHeight(), 0.5);
        // Landscape swaps the sides: Letter's 215.9 x 279.4 mm is 612 x 792 points, so the width
        // becomes 792.
        PDRectangle letterLandscape = pageBox(pdf("<p>x</p>", c -> c.pageSize(PageSize.LETTER).landscape()));
        assertEquals(792, letterLandscape.getWidth(), 0.5);
        assertEquals(612, letterLandscape.getHeight(), 0.5);

        // Only the fourth value, 40 mm, and the first, 10 mm, are checked here, as the left and
        // top offsets of the first glyph.
        TextPosition first = Pdfs.glyphs(pdf("<p>Margin</p>", c -> c.margins(Margins.of(10, 15, 10, 40)))).get(0);
        // 40 mm is 40 * 72 / 25.4 ≈ 113.4 points, with a tolerance of 3 points.
        assertEquals(40 * 72 / 25.4, first.getXDirAdj(), 3);
        // The baseline must lie between 10 mm and 20 mm, about 28.3 and 56.7 points, because it
        // sits below the top margin by part of a line.
        assertTrue(first.getYDirAdj() > 10 * 72 / 25.4 && first.getYDirAdj() < 20 * 72 / 25.4, "y " + first.getYDirAdj());
    }

    @Test
    void headerAndFooterShowPageNumbersAndSkipAPlainFirstPage() {
        // {page} and {total} are filled per page, so on page 1 of this two-page document they
        // become Left 1 and Page 1 of 2.
        byte[] pdf = pdf(TWO_PAGES, c -> c.header("Left {page}", "Report", "Right")
                .footer("Page {page} of {total}"));
        String first = Pdfs.text(pdf, 1, 1);
        for (String part : List.of("Left 1", "Report", "Right", "Page 1 of 2")) {
            assertTrue(first.contains(part), part + " missing in " + first);
        }
        // The footer markup is rendered rather than printed, so only its text Footer html is
        // found, on both pages.
        byte[] html = pdf(TWO_PAGES, c -> c.footerHtml("<b>Footer</b> html"));
        assertTrue(Pdfs.text(html, 1, 1).contains("Footer html"));
        assertTrue(Pdfs.text(html, 2, 2).contains("Footer html"));

        // firstPagePlain removes the footer from page 1 only; page 2 still counts the total as 2.
        byte[] plain = pdf(TWO_PAGES, c -> c.footer("Page {page} of {total}").firstPagePlain(true));
        assertFalse(Pdfs.text(plain, 1, 1).contains("Page"));
        assertTrue(Pdfs.text(plain, 2, 2).contains("Page 2 of 2"));
    }

    @Test
    void headerLogoIsDrawnAtItsPosition() throws IOException {
        byte[] png = redSquarePng();
        for (PagePosition position : List.of(PagePosition.LEFT, PagePosition.RIGHT)) {
            BufferedImage page = Pdfs.image(pdf("<p>x</p>", c -> c.headerLogo(png, "image/png", "15mm", position)), 0);
            int w = page.getWidth();
            int redLeft = 0;
            int redRight = 0;
            // Only the top eighth of the page, where the header logo is drawn, is scanned, and the
            // middle third of the width counts for neither side.
            for (int y = 0; y < page.getHeight() / 8; y++) {
                for (int x = 0; x < w; x++) {
                    // getRGB includes an opaque alpha byte, so pure red reads as 0xffff0000.
                    if (page.getRGB(x, y) == 0xffff0000) {
                        if (x < w / 3) redLeft++; else if (x > 2 * w / 3) redRight++;
                    }
                }
            }
            // This requires more than 50 red pixels on the chosen side and none on the opposite
            // side.
            assertTrue(position == PagePosition.LEFT ? redLeft > 50 && redRight == 0 : redRight > 50 && redLeft == 0,
                    position + ": " + redLeft + " left, " + redRight + " right");
        }
    }

    @Test
    void metadataAndLanguageReachTheFile() throws IOException {
        // metadata sets title and author together; the other setters add one field each.
        byte[] pdf = pdf("<p>x</p>", c -> c.metadata("The Title", "Ann Author").subject("Subj")
                .keywords("k1, k2").creator("Tool 1").language("de-DE"));
        try (PDDocument doc = Pdfs.load(pdf)) {
            PDDocumentInformation info = doc.getDocumentInformation();
            assertEquals(List.of("The Title", "Ann Author", "Subj", "k1, k2", "Tool 1"),
                    List.of(info.getTitle(), info.getAuthor(), info.getSubject(), info.getKeywords(), info.getCreator()));
            assertEquals("de-DE", doc.getDocumentCatalog().getLanguage());
        }
        // In PDF/A mode the same values must appear in the catalog's XMP metadata stream, which is
        // read as UTF-8.
        byte[] pdfA = pdf("<p>x</p>", c -> c.pdfA(PdfAConformance.PDFA_2_B).title("The Title")
                .author("Ann Author").subject("Subj").keywords("k1, k2").creator("Tool 1"));
        try (PDDocument doc = Pdfs.load(pdfA)) {
            String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), "UTF-8");
            for (String value : List.of("The Title", "Ann Author", "Subj", "k1, k2", "Tool 1")) {
                assertTrue(xmp.contains(value), value + " missing in " + xmp);
            }
        }
    }

    @Test
    void passwordEncryptsWithAes256AndThePermissionsSet() throws IOException {
        byte[] pdf = pdf("<p>Secret</p>", c -> c.password("user", "owner").allowPrinting(false)
                .allowCopying(false).allowModification(true).allowAnnotation(false));
        // A user password is set, so opening the file without one must fail.
        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(pdf).close());
        try (PDDocument doc = Loader.loadPDF(pdf, "user")) {
            // Key length 256 with encryption version 5 is the AES-256 scheme of the PDF standard.
            assertEquals(256, doc.getEncryption().getLength());
            assertEquals(5, doc.getEncryption().getVersion());
            // The file is opened with the user password, so these are the restricted permissions,
            // and each flag mirrors one allow call.
            AccessPermission p = doc.getCurrentAccessPermission();
            assertFalse(p.canPrint());
            assertFalse(p.canExtractContent());
            assertTrue(p.canModify());
            assertFalse(p.canModifyAnnotations());
        }
        // Without an owner password the open password must not give owner rights.
        byte[] noOwner = pdf("<p>Secret</p>", c -> c.password("", null).allowCopying(false));
        // An empty user password lets the file open without one, yet the copy restriction must
        // still hold.
        try (PDDocument doc = Pdfs.load(noOwner)) {
            assertFalse(doc.getCurrentAccessPermission().isOwnerPermission());
            assertFalse(doc.getCurrentAccessPermission().canExtractContent());
        }
    }

    @Test
    void pdfAOutputPassesValidationForItsLevel() throws Exception {
        // Registers the Greenfield implementation that the createParser and createValidator calls
        // below depend on.
        VeraGreenfieldFoundryProvider.initialise();
        for (PdfAConformance level : List.of(PdfAConformance.PDFA_1_B, PdfAConformance.PDFA_1_A,
                PdfAConformance.PDFA_2_B, PdfAConformance.PDFA_3_A)) {
            byte[] pdf = pdf("<h1>Archive</h1><p>Body <b>bold</b></p>",
                    c -> c.pdfA(level).title("Archive").author("Ann").creator("Tool").language("en"));
            // The enum name is mapped to veraPDF's flavour id: PDFA_2_B loses its first five
            // characters to give 2_B, then 2B, then 2b.
            PDFAFlavour flavour = PDFAFlavour.fromString(level.name().substring(5).replace("_", "").toLowerCase());
            try (InputStream in = new ByteArrayInputStream(pdf);
                 PDFAParser parser = Foundries.defaultInstance().createParser(in, flavour);
                 PDFAValidator validator = Foundries.defaultInstance().createValidator(flavour, false)) {
                ValidationResult result = validator.validate(parser);
                // The failed assertions go into the message, so a failing level shows which rules
                // broke.
                assertTrue(result.isCompliant(), level + ": " + result.getTestAssertions());
            }
        }
    }

    @Test
    void pdfUaIsTaggedAndPdfAWithPasswordIsRefused() throws IOException {
        // PDF/UA output must have a structure tree and mark the document as tagged.
        try (PDDocument doc = Pdfs.load(pdf("<h1>Tagged</h1>", c -> c.pdfUa(true).title("Tagged")))) {
            assertNotNull(doc.getDocumentCatalog().getStructureTreeRoot());
            assertTrue(doc.getDocumentCatalog().getMarkInfo().isMarked());
        }
        EasyPdfException e = assertThrows(EasyPdfException.class,
                () -> pdf("<p>x</p>", c -> c.pdfA(PdfAConformance.PDFA_2_B).password("pw")));
        assertEquals(EasyPdfException.Reason.INPUT, e.getReason());
    }

    @Test
    void watermarkIsOnEveryPageAndOpacityLightensIt() {
        // Both pages hold only white text, so the darkest pixels and all of the extracted letters
        // come from the watermark.
        byte[] pdf = pdf("<div style=\"page-break-after: always; color: white\">.</div><p style=\"color: white\">.</p>",
                c -> c.watermark("DRAFT", s -> s.color("#000000").opacity(0.4).fontSize(80).angle(30)));
        // The rotated text comes back in pieces.
        assertEquals("DRAFT", Pdfs.text(pdf, 1, 1).replaceAll("[\\s.]", ""));
        assertEquals("DRAFT", Pdfs.text(pdf, 2, 2).replaceAll("[\\s.]", ""));
        BufferedImage page = Pdfs.image(pdf, 1);
        int darkest = 255;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                darkest = Math.min(darkest, new Color(page.getRGB(x, y)).getRed());
            }
        }
        // Black at opacity 0.4 over white gives 255 × (1 − 0.4) = 153, that is 0x99, in the red
        // channel, with a tolerance of 3.
        assertEquals(0x99, darkest, 3);

        PdfConfig config = new PdfConfig();
        // A colour with its own alpha is refused, and so is an opacity above 1.
        assertThrows(IllegalArgumentException.class, () -> config.watermark("x", s -> s.color("rgba(0,0,0,0.5)")));
        assertThrows(IllegalArgumentException.class, () -> config.watermark("x", s -> s.opacity(1.5)));
    }

    @Test
    void headingsBecomeNestedBookmarks() throws IOException {
        // The h2 must nest under the h1 before it, the next h1 becomes that h1's sibling, and the
        // &amp; entity becomes a plain & in the title.
        byte[] pdf = pdf("<h1>Intro</h1><h2>Detail &amp; more</h2><h1>End</h1>", c -> c.bookmarksFromHeadings(true));
        try (PDDocument doc = Pdfs.load(pdf)) {
            PDOutlineItem intro = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            assertEquals("Intro", intro.getTitle());
            assertEquals("Detail & more", intro.getFirstChild().getTitle());
            assertEquals("End", intro.getNextSibling().getTitle());
        }
    }

    @Test
    void bundledAndRegisteredFontsAreEmbedded() throws IOException {
        byte[] bold;
        // The bundled bold face is registered again as a custom font named Brand.
        try (InputStream in = getClass().getResourceAsStream("/bwf/easypdf/fonts/NotoSans-Bold.ttf")) {
            bold = in.readAllBytes();
        }
        // Arial has no embedded file of its own and is expected to render in NotoSans-Regular, and
        // the Arabic line needs a separate Arabic font.
        byte[] pdf = pdf("<p>plain <b>strong</b> <span style=\"font-family: Arial\">alias</span></p>"
                        + "<p>مرحبا بالعالم</p><p style=\"font-family: Brand\">branded</p>",
                c -> c.font("Brand", bold));
        List<TextPosition> glyphs = Pdfs.glyphs(pdf);
        // fontOf takes the first matching glyph, so p is found in plain, s in strong, and d only
        // in branded.
        assertEquals("NotoSans-Regular", fontOf(glyphs, "p"));
        assertEquals("NotoSans-Bold", fontOf(glyphs, "s"));
        assertEquals("NotoSans-Regular", fontOf(glyphs, "a"));
        // Shaping gives the initial form of meem.
        assertEquals("NotoSansArabic-Regular", fontOf(glyphs, "\uFEE3"));
        assertEquals("NotoSans-Bold", fontOf(glyphs, "d"));
        // Every glyph, including those in the custom Brand font, must use an embedded font.
        for (TextPosition g : glyphs) {
            assertTrue(g.getFont().isEmbedded(), g.getFont().getName());
        }
    }

    /** The font of the first glyph with this text, without its subset prefix. */
    private static String fontOf(List<TextPosition> glyphs, String unicode) {
        // Subset fonts carry six capital letters and a plus sign before the name, as in
        // ABCDEF+NotoSans-Bold, which the regex strips; when no glyph matches, the result is none,
        // so the assertion fails with a readable value.
        return glyphs.stream().filter(g -> g.getUnicode().equals(unicode)).findFirst()
                .map(g -> g.getFont().getName().replaceFirst("^[A-Z]{6}\\+", "")).orElse("none");
    }
}
