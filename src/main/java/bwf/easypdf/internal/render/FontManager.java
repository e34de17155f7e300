package bwf.easypdf.internal.render;

import bwf.easypdf.EasyPdfException;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The single source of truth for fonts. It bundles the Noto font families as
 * classpath resources and registers them with the renderer, so rendering does
 * not depend on fonts installed on the system.
 *
 * <h3>One shared instance</h3>
 * {@link #shared()} returns a process-wide instance so the font bytes are loaded
 * only once.
 */
public final class FontManager {

    private static final String FONT_DIR = "bwf/easypdf/fonts/";

    /** Logical family names usable in CSS {@code font-family} rules. */
    public static final String SANS = "Noto Sans";
    public static final String ARABIC = "Noto Sans Arabic";

    /**
     * System/common font family names callers' CSS may name. Registering the
     * bundled Noto Sans under each of them means such CSS still renders
     * consistently instead of falling back to whatever the OS has.
     */
    private static final String[] SANS_ALIASES = {
            "Calibri", "Arial", "Helvetica", "Verdana", "Tahoma", "Segoe UI",
            "Times New Roman", "Cambria", "Georgia", "serif"
    };

    /**
     * Created eagerly at class initialisation; a missing font then fails class loading, and every
     * later use of FontManager fails as well.
     */
    private static final FontManager INSTANCE = new FontManager();

    private final byte[] sansRegular;
    private final byte[] sansBold;
    private final byte[] arabicRegular;

    public static FontManager shared() {
        return INSTANCE;
    }

    private FontManager() {
        // The bytes stay in memory; each registration supplies a fresh stream over the same array,
        // so renders never re-read the classpath.
        this.sansRegular = load(FONT_DIR + "NotoSans-Regular.ttf");
        this.sansBold = load(FONT_DIR + "NotoSans-Bold.ttf");
        this.arabicRegular = load(FONT_DIR + "NotoSansArabic-Regular.ttf");
    }

    /** Registers the Noto families with a renderer builder. */
    public void registerFonts(PdfRendererBuilder builder) {
        registerSans(builder, SANS);
        // Serif names such as Times New Roman and Georgia also map to the sans face.
        for (String alias : SANS_ALIASES) {
            registerSans(builder, alias);
        }

        // Noto Sans Arabic is registered under its own family name; the default
        // stylesheet lists it after Noto Sans as the fallback for Arabic script.
        builder.useFont(() -> new ByteArrayInputStream(arabicRegular), ARABIC, 400,
                BaseRendererBuilder.FontStyle.NORMAL, true);
    }

    /**
     * Registers a sans family (regular + bold) under {@code family}. Weight 400
     * holds the regular face and 700 the bold face, so {@code <b>} / {@code
     * font-weight: bold} pick the real bold glyphs.
     */
    private void registerSans(PdfRendererBuilder builder, String family) {
        // The trailing true asks the renderer to subset the font, embedding only the glyphs used.
        builder.useFont(() -> new ByteArrayInputStream(sansRegular), family, 400,
                BaseRendererBuilder.FontStyle.NORMAL, true);
        builder.useFont(() -> new ByteArrayInputStream(sansBold), family, 700,
                BaseRendererBuilder.FontStyle.NORMAL, true);
    }

    /** Reads a bundled font resource through this class's own classloader. */
    private static byte[] load(String resource) {
        // This class's own loader, not the thread context loader, so the fonts resolve from the
        // archive holding this class.
        ClassLoader cl = FontManager.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(resource)) {
            // getResourceAsStream returns null instead of throwing when the resource is absent.
            if (in == null) {
                throw new EasyPdfException("Bundled font resource missing from classpath: " + resource);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new EasyPdfException("Could not load font: " + resource, e);
        }
    }
}
