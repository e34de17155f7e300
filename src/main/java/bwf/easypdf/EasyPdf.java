package bwf.easypdf;

/**
 * Entry point of the library: every conversion starts here and continues on
 * the returned {@link HtmlPdfBuilder}.
 */
public final class EasyPdf {

    private EasyPdf() {}

    /**
     * Starts a conversion of an HTML document.
     *
     * @param html the HTML; {@code null} is treated as an empty document
     * @return the builder for configuration and output
     */
    public static HtmlPdfBuilder fromHtml(String html) {
        return new HtmlPdfBuilder(html);
    }
}
