import bwf.easypdf.EasyPdf;

import java.nio.file.Path;

/** Writes a one-page PDF to the path given as the first argument. */
public class HelloPdf {
    public static void main(String[] args) {
        EasyPdf.fromHtml("<h1>Hello, easypdf</h1><p>This PDF was made from HTML.</p>")
                .config(c -> c.title("Hello").footer("Page {page} of {total}"))
                .toPdf(Path.of(args[0]));
    }
}
