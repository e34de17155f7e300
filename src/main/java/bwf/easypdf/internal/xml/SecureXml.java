package bwf.easypdf.internal.xml;

import bwf.easypdf.EasyPdfException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the sanitizer's XHTML into a W3C DOM with DTDs, external entities
 * and XInclude switched off, so a document can never make the parser read a
 * file or a URL.
 */
public final class SecureXml {

    private SecureXml() {}

    /**
     * @param xhtml well-formed XHTML
     * @return the parsed document
     * @throws EasyPdfException with {@link EasyPdfException.Reason#INPUT} when it does not parse
     */
    public static Document parse(String xhtml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Not namespace-aware: sanitized real-world HTML keeps undeclared prefixes such as
            // <o:p> or xlink:href, which a namespace-aware parse refuses.
            f.setNamespaceAware(false);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xhtml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new EasyPdfException("Document is not well-formed XHTML: " + e.getMessage(),
                    EasyPdfException.Reason.INPUT, e);
        }
    }
}
