package bwf.easypdf.internal.template;

import bwf.easypdf.EasyPdfException;
import bwf.easypdf.internal.html.HtmlEscape;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A minimal, deterministic template engine. It understands exactly two
 * constructs:
 * <ul>
 *   <li>{@code ${name}} &mdash; replaced by the HTML-escaped String value of
 *       {@code model.get("name")}. A null value renders as the empty string.
 *       A missing key fails with an exception.</li>
 *   <li>{@code $$} &mdash; a literal {@code $} (escape hatch, e.g. {@code $$5}
 *       renders {@code $5}).</li>
 * </ul>
 * Nothing else is interpreted. No expressions, no conditionals, no loops, no
 * method calls, no code execution.
 */
public final class TemplateEngine {

    // group(1) is set for ${name}, null for the $$ escape.
    private static final Pattern TOKEN = Pattern.compile("\\$\\$|\\$\\{([^}]*)}");

    private TemplateEngine() {
    }

    /**
     * Renders {@code template} against {@code model}.
     *
     * @param template the raw template HTML/text; {@code null} is treated as empty
     * @param model    key/value pairs bound to {@code ${key}} placeholders; null-tolerant
     * @return the rendered text, never {@code null}
     * @throws EasyPdfException if a {@code ${key}} has no entry in the model
     */
    public static String render(String template, Map<String, ?> model) {
        if (template == null) {
            return "";
        }
        Map<String, ?> safeModel = model == null ? Map.of() : model;

        Matcher m = TOKEN.matcher(template);
        StringBuilder out = new StringBuilder(template.length() + 32);
        // A lone $ or an unclosed ${ matches no token and is copied through unchanged.
        while (m.find()) {
            if (m.group(1) == null) {
                // $$ -> literal $
                m.appendReplacement(out, Matcher.quoteReplacement("$"));
                continue;
            }
            // Surrounding whitespace is ignored, so ${ name } binds key "name".
            String key = m.group(1).trim();
            // Fail on an unknown key rather than emit a blank.
            if (!safeModel.containsKey(key)) {
                throw new EasyPdfException("Unknown template placeholder: ${" + key + "}", EasyPdfException.Reason.INPUT);
            }
            // A key mapped to null renders empty; only an absent key throws.
            Object value = safeModel.get(key);
            String text = HtmlEscape.escape(value == null ? "" : String.valueOf(value));
            // quoteReplacement is required because appendReplacement treats $ and backslash as
            // group references, so a value such as $5 would otherwise throw.
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        // Copies the text after the last token.
        m.appendTail(out);
        return out.toString();
    }
}
