package bwf.easypdf;

import bwf.easypdf.internal.html.HtmlSanitizer;
import bwf.easypdf.internal.template.TemplateEngine;
import bwf.easypdf.spi.DocumentConverter;
import bwf.easypdf.spi.DocumentType;

import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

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

    /**
     * Starts a conversion of a template: {@code ${name}} is replaced by the
     * HTML-escaped model value and {@code $$} by {@code $}.
     *
     * @throws EasyPdfException with {@link EasyPdfException.Reason#INPUT} for a placeholder
     *                          that the model lacks
     */
    public static HtmlPdfBuilder fromTemplate(String template, Map<String, ?> model) {
        return fromHtml(TemplateEngine.render(template, model));
    }

    /**
     * Starts a conversion of a source document. The first {@link DocumentConverter}
     * registered in {@code META-INF/services} that supports {@code type} turns it into
     * HTML; without one, HTML bytes are decoded in their declared encoding.
     *
     * @throws EasyPdfException with {@link EasyPdfException.Reason#INPUT} for a type that
     *                          no converter supports
     */
    public static HtmlPdfBuilder fromDocument(byte[] source, DocumentType type) {
        Objects.requireNonNull(type, "type");
        for (DocumentConverter converter : ServiceLoader.load(DocumentConverter.class)) {
            if (converter.supports(type)) {
                return fromHtml(converter.toHtml(source));
            }
        }
        if (type == DocumentType.HTML) {
            return fromHtml(HtmlSanitizer.decodeHtml(source));
        }
        throw new EasyPdfException("No DocumentConverter registered for " + type,
                EasyPdfException.Reason.INPUT);
    }
}
