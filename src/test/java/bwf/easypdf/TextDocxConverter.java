package bwf.easypdf;

import bwf.easypdf.spi.DocumentConverter;
import bwf.easypdf.spi.DocumentType;

import java.nio.charset.StandardCharsets;

/** The caller's part in the tests: a DOCX converter registered through META-INF/services. */
public class TextDocxConverter implements DocumentConverter {

    @Override
    public boolean supports(DocumentType type) {
        return type == DocumentType.DOCX;
    }

    @Override
    public String toHtml(byte[] source) {
        return "<h1>Converted DOCX</h1><p>" + new String(source, StandardCharsets.UTF_8) + "</p>";
    }
}
