package bwf.easypdf.builder;

import bwf.easypdf.internal.html.HtmlEscape;

/**
 * A hyperlink: usable in {@link PageBuilder#link(String, String)}, as a table
 * cell and as a key-value value.
 *
 * @param text the visible text
 * @param url  the link target
 */
public record Link(String text, String url) {

    /** The {@code <a>} element, with text and URL escaped. */
    String toHtml() {
        return "<a href=\"" + HtmlEscape.escape(url) + "\">" + HtmlEscape.escape(text) + "</a>";
    }
}
