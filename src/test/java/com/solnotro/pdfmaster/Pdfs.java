/*
 * Writes minimal PDFs from object strings: a header, numbered objects and a trailer naming object
 * 1 as the root, with no cross-reference table. stream wraps bytes with an exact /Length, and page
 * and twoPages build Letter pages whose font is object 7.
 */
package com.solnotro.pdfmaster;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Writes small PDFs for the tests: object n is the n-th string given, object 1 the catalog. */
class Pdfs {

    static File write(File f, String... objects) throws IOException {
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) s.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        s.append("trailer\n<< /Root 1 0 R >>\n%%EOF\n");
        Files.write(f.toPath(), s.toString().getBytes(ISO_8859_1));
        return f;
    }

    static String stream(String dict, byte[] data) {
        // ISO-8859-1 maps each byte to one char and back, so binary data such as deflated bytes
        // survives the trip through a String.
        return "<< " + dict + " /Length " + data.length + " >>\nstream\n" + new String(data, ISO_8859_1) + "\nendstream";
    }

    static String stream(String content) { return stream("", content.getBytes(ISO_8859_1)); }

    static String page(String contents) {
        return "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 7 0 R >> >> /Contents "
                + contents + " >>";
    }

    /** Two Letter pages in Helvetica: "First page words" and "Second page words". */
    static File twoPages(File f) throws IOException {
        // Objects 5 and 6 are the two pages' content streams, and object 7 is the font that page()
        // refers to.
        return write(f, "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                page("5 0 R"), page("6 0 R"),
                stream("BT /F1 36 Tf 72 700 Td (First page words) Tj ET"),
                stream("BT /F1 36 Tf 72 700 Td (Second page words) Tj ET"),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
    }
}
