/*
 * Collects PDF rendering options and document metadata through chained setters, each of which
 * mutates this instance and returns it. Setters with constraints validate at call time and throw,
 * so page count stays positive and font or logo data is never empty; unconstrained string fields
 * stay null until set. Font and logo byte arrays are cloned on the way in, and the logo again on
 * the way out, while the watermark style is one owned instance changed in place. copyFrom
 * overwrites every field from another config, and the getters read the stored state back.
 */
package bwf.easypdf.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Options and document metadata for PDF rendering.
 */
public final class PdfConfig {

    /**
     * Defaults below apply until a setter overrides them: A4 in portrait orientation with 20 mm on
     * every side.
     */
    private PageSize pageSize = PageSize.A4;
    private Margins margins = Margins.of(20);
    private boolean landscape = false;
    private String title;
    private String author;
    private String subject;
    private String keywords;
    private String creator;
    /**
     * Center column for both header overloads; header(String) writes only this field, so left and
     * right columns set earlier stay in place, and the same holds for footer.
     */
    private String header;
    private String footer;
    private String headerLeft;
    private String headerRight;
    private String footerLeft;
    private String footerRight;
    private String footerHtml;
    private boolean firstPagePlain = false;
    /**
     * Private copy of the logo bytes, null until headerLogo is called; once set, the MIME type
     * beside it is non-null too.
     */
    private byte[] headerLogo;
    private String headerLogoMime;
    private String headerLogoWidth;
    private PagePosition headerLogoPosition = PagePosition.RIGHT;
    /**
     * Default cap used when maxPages is never called; the setter only ever replaces it with a
     * positive value.
     */
    private int maxPages = 1000;
    private Duration timeout = Duration.ofSeconds(60);
    private PdfAConformance pdfA = PdfAConformance.NONE;
    private boolean pdfUa = false;
    /**
     * Final, so it is only appended to or replaced in copyFrom; each font call adds an entry with
     * no check for a repeated family, weight and style.
     */
    private final List<FontRef> fonts = new ArrayList<>();
    private String watermark;
    /**
     * Final, so styling mutates this one instance; watermark(text, styler) and copyFrom change its
     * values in place rather than replacing it.
     */
    private final WatermarkStyle watermarkStyle = new WatermarkStyle();
    private boolean bookmarksFromHeadings = false;
    private String language;
    /**
     * Either password being non-null makes isEncrypted true; both null means no encryption.
     */
    private String userPassword;
    private String ownerPassword;
    /**
     * Permission flags default to true and are stored independently of whether a password is set.
     */
    private boolean allowPrinting = true;
    private boolean allowCopying = true;
    private boolean allowModification = true;
    private boolean allowAnnotation = true;

    /** Page format (default A4). */
    public PdfConfig pageSize(PageSize pageSize) {
        this.pageSize = Objects.requireNonNull(pageSize, "pageSize");
        return this;
    }

    /** Page margins in millimetres. */
    public PdfConfig margins(Margins margins) {
        this.margins = Objects.requireNonNull(margins, "margins");
        return this;
    }

    /** Same margin in millimetres on all four sides. */
    public PdfConfig margins(double allMm) {
        // Delegates to Margins.of, whose constructor rejects negative or non-finite values, so
        // margins(-1) throws IllegalArgumentException before this config changes.
        return margins(Margins.of(allMm));
    }

    /** Render in landscape orientation. */
    public PdfConfig landscape() {
        this.landscape = true;
        return this;
    }

    public PdfConfig landscape(boolean landscape) {
        this.landscape = landscape;
        return this;
    }

    /** Sets title and author of the resulting PDF. */
    public PdfConfig metadata(String title, String author) {
        // Overwrites both fields, so passing null for author clears an author set earlier.
        this.title = title;
        this.author = author;
        return this;
    }

    public PdfConfig title(String title) {
        this.title = title;
        return this;
    }

    public PdfConfig author(String author) {
        this.author = author;
        return this;
    }

    public PdfConfig subject(String subject) {
        this.subject = subject;
        return this;
    }

    public PdfConfig keywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public PdfConfig creator(String creator) {
        this.creator = creator;
        return this;
    }

    /** Request a PDF/A conformance level. */
    public PdfConfig pdfA(PdfAConformance conformance) {
        this.pdfA = Objects.requireNonNull(conformance, "conformance");
        return this;
    }

    /** Registers a normal-weight font variant for CSS {@code font-family}. */
    public PdfConfig font(String family, byte[] data) {
        // 400 is the weight of the CSS normal keyword, paired with the NORMAL style.
        return font(family, 400, FontStyle.NORMAL, data);
    }

    /** Registers a font face with explicit weight (1-1000) and style. */
    public PdfConfig font(String family, int weight, FontStyle style, byte[] data) {
        // All checks run before the list is touched, so a rejected call leaves the registered
        // fonts unchanged; blank means empty or whitespace only.
        if (family == null || family.isBlank())
            throw new IllegalArgumentException("font family must not be null or blank");
        // Inclusive bounds: 1 and 1000 pass, 0 and 1001 throw.
        if (weight < 1 || weight > 1000)
            throw new IllegalArgumentException(
                    "font weight must be between 1 and 1000 (e.g. 400 or 700)");
        Objects.requireNonNull(style, "style");
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("font data must not be null or empty");
        // The clone keeps later edits to the caller's array from reaching the registered font;
        // entries keep the order in which they were added.
        fonts.add(new FontRef(family, data.clone(), weight, style));
        return this;
    }

    /** Request a PDF/UA (universally accessible) document. */
    public PdfConfig pdfUa(boolean enabled) {
        this.pdfUa = enabled;
        return this;
    }

    /** Watermark text stamped on the pages. */
    public PdfConfig watermark(String text) {
        this.watermark = text;
        return this;
    }

    /** Watermark with styling; chain calls on the passed {@link WatermarkStyle}. */
    public PdfConfig watermark(String text, Consumer<WatermarkStyle> styler) {
        this.watermark = text;
        // The styler receives this config's own WatermarkStyle, so its changes persist and
        // accumulate across repeated watermark calls.
        Objects.requireNonNull(styler, "styler").accept(watermarkStyle);
        return this;
    }

    /** Generate PDF outline entries from headings. */
    public PdfConfig bookmarksFromHeadings(boolean enabled) {
        this.bookmarksFromHeadings = enabled;
        return this;
    }

    /** Document language (BCP47 tag). */
    public PdfConfig language(String bcp47) {
        this.language = bcp47;
        return this;
    }

    /** Allow printing of the encrypted output (default true). */
    public PdfConfig allowPrinting(boolean allowed) {
        this.allowPrinting = allowed;
        return this;
    }

    /** Allow copying of the encrypted output (default true). */
    public PdfConfig allowCopying(boolean allowed) {
        this.allowCopying = allowed;
        return this;
    }

    /** Allow modification of the encrypted output (default true). */
    public PdfConfig allowModification(boolean allowed) {
        this.allowModification = allowed;
        return this;
    }

    /** Allow annotations on the encrypted output (default true). */
    public PdfConfig allowAnnotation(boolean allowed) {
        this.allowAnnotation = allowed;
        return this;
    }

    /** Encrypt the output with separate user and owner passwords. */
    public PdfConfig password(String userPassword, String ownerPassword) {
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
        return this;
    }

    /** Encrypt the output with one password for both user and owner. */
    public PdfConfig password(String password) {
        // Passes the same string for both roles; password(null) leaves both null, so isEncrypted
        // stays false.
        return password(password, password);
    }

    /** Simple header text (center column). */
    public PdfConfig header(String header) {
        this.header = header;
        return this;
    }

    /** Three-column header (left, center, right). */
    public PdfConfig header(String left, String center, String right) {
        // Overwrites all three columns, so null for a column clears whatever was set there before.
        this.headerLeft = left;
        this.header = center;
        this.headerRight = right;
        return this;
    }

    /** Simple footer text (center column). */
    public PdfConfig footer(String footer) {
        this.footer = footer;
        return this;
    }

    /** Three-column footer (left, center, right). */
    public PdfConfig footer(String left, String center, String right) {
        this.footerLeft = left;
        this.footer = center;
        this.footerRight = right;
        return this;
    }

    /** Footer given as HTML markup. */
    public PdfConfig footerHtml(String html) {
        this.footerHtml = html;
        return this;
    }

    /** Suppresses header and footer on the first page. */
    public PdfConfig firstPagePlain(boolean plain) {
        this.firstPagePlain = plain;
        return this;
    }

    /**
     * Image shown in the page header (e.g. a company logo), placed on the right.
     *
     * @param widthCss CSS width (e.g. {@code "30mm"}) or {@code null} for auto
     */
    public PdfConfig headerLogo(byte[] data, String mimeType, String widthCss) {
        // Defaults the position to RIGHT.
        return headerLogo(data, mimeType, widthCss, PagePosition.RIGHT);
    }

    /** Like {@link #headerLogo(byte[], String, String)}, choosing the horizontal position. */
    public PdfConfig headerLogo(byte[] data, String mimeType, String widthCss,
                                PagePosition position) {
        // Null or empty data throws before any field changes; widthCss may be null for automatic
        // width and is stored unchecked.
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("logo data must not be null or empty");
        // Cloned so the caller can reuse its array; getHeaderLogo hands back yet another clone.
        this.headerLogo = data.clone();
        this.headerLogoMime = Objects.requireNonNull(mimeType, "mimeType");
        this.headerLogoWidth = widthCss;
        this.headerLogoPosition = Objects.requireNonNull(position, "position");
        return this;
    }

    /** Upper bound for the page count. */
    public PdfConfig maxPages(int maxPages) {
        // Zero and negatives throw; any positive int is stored, for example 1.
        if (maxPages <= 0)
            throw new IllegalArgumentException("maxPages must be positive");
        this.maxPages = maxPages;
        return this;
    }

    /** Rendering timeout (default 60 seconds). */
    public PdfConfig timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    /** Copies all values from another configuration into this one. */
    public PdfConfig copyFrom(PdfConfig other) {
        // Rejects a null source before any field is overwritten, so that failure leaves this
        // config intact.
        Objects.requireNonNull(other, "other");
        this.pageSize = other.pageSize;
        this.margins = other.margins;
        this.landscape = other.landscape;
        this.title = other.title;
        this.author = other.author;
        this.subject = other.subject;
        this.keywords = other.keywords;
        this.creator = other.creator;
        this.header = other.header;
        this.footer = other.footer;
        this.headerLeft = other.headerLeft;
        this.headerRight = other.headerRight;
        this.footerLeft = other.footerLeft;
        this.footerRight = other.footerRight;
        this.footerHtml = other.footerHtml;
        this.firstPagePlain = other.firstPagePlain;
        // Cloned so the two configs never share a logo array.
        this.headerLogo = other.headerLogo == null ? null : other.headerLogo.clone();
        this.headerLogoMime = other.headerLogoMime;
        this.headerLogoWidth = other.headerLogoWidth;
        this.headerLogoPosition = other.headerLogoPosition;
        this.maxPages = other.maxPages;
        this.timeout = other.timeout;
        this.pdfA = other.pdfA;
        this.pdfUa = other.pdfUa;
        // Clear then addAll replaces the contents because the field is final; the FontRef entries
        // themselves are shared between both configs, not copied.
        this.fonts.clear();
        this.fonts.addAll(other.fonts);
        this.watermark = other.watermark;
        // The style instance is final, so its four values are copied through the setters, which
        // rerun their validation on values that already passed it.
        this.watermarkStyle.color(other.watermarkStyle.color())
                .opacity(other.watermarkStyle.opacity())
                .fontSize(other.watermarkStyle.fontSize())
                .angle(other.watermarkStyle.angle());
        this.bookmarksFromHeadings = other.bookmarksFromHeadings;
        this.language = other.language;
        this.userPassword = other.userPassword;
        this.ownerPassword = other.ownerPassword;
        this.allowPrinting = other.allowPrinting;
        this.allowCopying = other.allowCopying;
        this.allowModification = other.allowModification;
        this.allowAnnotation = other.allowAnnotation;
        return this;
    }

    public PageSize getPageSize() { return pageSize; }
    public Margins getMargins() { return margins; }
    public boolean isLandscape() { return landscape; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getSubject() { return subject; }
    public String getKeywords() { return keywords; }
    public String getCreator() { return creator; }
    public PdfAConformance getPdfA() { return pdfA; }
    /**
     * Read-only view over the live list: later font calls show up in it, but callers cannot add or
     * remove entries.
     */
    public List<FontRef> getFonts() { return Collections.unmodifiableList(fonts); }
    public boolean isPdfUa() { return pdfUa; }
    public String getWatermark() { return watermark; }
    /**
     * Returns the owned mutable instance, so setters called on it change this config's watermark
     * directly.
     */
    public WatermarkStyle getWatermarkStyle() { return watermarkStyle; }
    public boolean isBookmarksFromHeadings() { return bookmarksFromHeadings; }
    public String getLanguage() { return language; }
    public String getUserPassword() { return userPassword; }
    public String getOwnerPassword() { return ownerPassword; }
    /**
     * True when either password is set, so password("u", null) counts as encrypted.
     */
    public boolean isEncrypted() { return userPassword != null || ownerPassword != null; }
    public boolean isAllowPrinting() { return allowPrinting; }
    public boolean isAllowCopying() { return allowCopying; }
    public boolean isAllowModification() { return allowModification; }
    public boolean isAllowAnnotation() { return allowAnnotation; }
    public String getHeader() { return header; }
    public String getFooter() { return footer; }
    public String getHeaderLeft() { return headerLeft; }
    public String getHeaderRight() { return headerRight; }
    public String getFooterLeft() { return footerLeft; }
    public String getFooterRight() { return footerRight; }
    public String getFooterHtml() { return footerHtml; }
    public boolean isFirstPagePlain() { return firstPagePlain; }
    /**
     * Clones on every call, so changes to the returned array never reach the stored logo.
     */
    public byte[] getHeaderLogo() { return headerLogo == null ? null : headerLogo.clone(); }
    public String getHeaderLogoMime() { return headerLogoMime; }
    public String getHeaderLogoWidth() { return headerLogoWidth; }
    public PagePosition getHeaderLogoPosition() { return headerLogoPosition; }
    public int getMaxPages() { return maxPages; }
    public Duration getTimeout() { return timeout; }
}
