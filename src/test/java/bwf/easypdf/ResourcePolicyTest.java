/*
 * Checks which image sources the renderer loads. Before each test a loopback HTTP server on a free
 * port answers every path with the same PNG bytes and records the path asked for; images() counts
 * the image XObjects on the first page of the resulting PDF. By default only data URIs should be
 * embedded and no request made; allowRemoteResources adds absolute and base-relative HTTP images,
 * while file URIs, unlisted data types and relative URIs without a base stay out.
 */
package bwf.easypdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePolicyTest {

    private static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private HttpServer server;
    private String base;
    /**
     * Written by the server's handler thread and read by the test thread, hence a concurrent list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @BeforeEach
    void serveImages() throws IOException {
        byte[] png = java.util.Base64.getDecoder().decode(PNG_BASE64);
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Counts only image XObjects on page 0, so forms and other resources are ignored; every test
     * image fits on that one page.
     */
    private static int images(byte[] pdf) throws IOException {
        try (PDDocument doc = Pdfs.load(pdf)) {
            PDResources resources = doc.getPage(0).getResources();
            int count = 0;
            for (COSName name : resources.getXObjectNames()) {
                if (resources.getXObject(name) instanceof PDImageXObject) {
                    count++;
                }
            }
            return count;
        }
    }

    @Test
    void dataImagesLoadAndOtherSourcesOnlyWhenAllowed(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("local.png");
        Files.write(file, java.util.Base64.getDecoder().decode(PNG_BASE64));
        String html = "<img src=\"data:image/png;base64," + PNG_BASE64 + "\"/>"
                + "<img src=\"" + base + "abs.png\"/><img src=\"rel.png\"/>"
                + "<img src=\"" + file.toUri() + "\"/>";

        // Without allowRemoteResources only the data URI image is embedded, and the empty request
        // list shows the HTTP URLs were never fetched.
        assertEquals(1, images(EasyPdf.fromHtml(html).baseUri(base).toBytes()));
        assertEquals(List.of(), requested);

        // Three images means the data URI plus the two HTTP ones, with rel.png resolved against
        // base; the file URI is still left out. Requests are sorted because their order is not
        // fixed.
        assertEquals(3, images(EasyPdf.fromHtml(html).baseUri(base).allowRemoteResources().toBytes()));
        assertEquals(List.of("/abs.png", "/rel.png"), requested.stream().sorted().toList());
    }

    @Test
    void disallowedDataTypesAndRelativeUrisWithoutBaseAreRefused() throws IOException {
        // An SVG data type, a data URI with no media type and a relative URI with no base are all
        // refused, even with remote loading on, so nothing is embedded or requested.
        String html = "<img src=\"data:image/svg+xml;base64,PHN2Zy8+\"/><img src=\"data:,plain\"/><img src=\"rel.png\"/>";
        assertEquals(0, images(EasyPdf.fromHtml(html).allowRemoteResources().toBytes()));
        assertEquals(List.of(), requested);
    }
}
