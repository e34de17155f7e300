package bwf.easypdf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** Test helper: reads rendered PDFs back with PDFBox. */
public final class Pdfs {

    private Pdfs() {}

    public static PDDocument load(byte[] pdf) {
        try {
            return Loader.loadPDF(pdf);
        } catch (IOException e) {
            throw new AssertionError("not a readable PDF", e);
        }
    }

    public static String text(byte[] pdf) {
        return text(pdf, 1, Integer.MAX_VALUE);
    }

    /** The text of pages {@code from} to {@code to}, counted from 1. */
    public static String text(byte[] pdf, int from, int to) {
        try (PDDocument doc = load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(from);
            stripper.setEndPage(to);
            return stripper.getText(doc);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Every glyph drawn on every page, with its position and font. */
    public static List<TextPosition> glyphs(byte[] pdf) {
        List<TextPosition> glyphs = new ArrayList<>();
        try (PDDocument doc = load(pdf)) {
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    glyphs.addAll(positions);
                }
            }.getText(doc);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return glyphs;
    }

    /** Page {@code index} (from 0) as an image at 36 dpi. */
    public static BufferedImage image(byte[] pdf, int index) {
        try (PDDocument doc = load(pdf)) {
            return new PDFRenderer(doc).renderImage(index, 0.5f);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
