/*
 * Feeds hand-built PDFs from Pdfs to PdfTextExtractor and compares the whole returned string, page
 * headers included. The tests cover ToUnicode CMaps, text-showing operators and string escapes,
 * stream filters with content arrays and nested page trees, and inputs that must give an empty
 * string.
 */
package com.solnotro.pdfmaster;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.DeflaterOutputStream;

public class PdfTextExtractorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String CATALOG = "<< /Type /Catalog /Pages 2 0 R >>";
    private static final String ONE_PAGE = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";

    /**
     * Object numbers follow argument order, so CATALOG is object 1 and ONE_PAGE is object 2.
     */
    private String extract(String... objects) throws Exception {
        return PdfTextExtractor.extractText(Pdfs.write(tmp.newFile(), objects));
    }

    @Test public void toUnicodeCMapsMapTwoByteCodes() throws Exception {
        String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
                + "1 beginbfchar <0001> <0048> endbfchar\n"
                + "2 beginbfrange <0002> <0003> <0069> <0004> <0005> [<0021> <003F>] endbfrange\n"
                + "1 beginbfchar <0006> <00E9> endbfchar\n" // a further section, as CMaps of over 100 codes have
                + "endcmap CMapName currentdict /CMap defineresource pop end end";
        // The two empty objects keep the font at 7 and the CMap at 8. Traced through the CMap, the
        // codes 0001, 0002, 0003, 0006, 0004 and 0005 give H, then i and j from the range starting
        // at 0069, then é, then ! and ? from the array.
        assertEquals("----- Page 1 -----\nHijé!?", extract(CATALOG, ONE_PAGE,
                "<< /Type /Page /Parent 2 0 R /Resources << /Font << /T1_0.a 7 0 R >> >> /Contents 4 0 R >>",
                Pdfs.stream("BT /T1_0.a 12 Tf <000100020003000600040005> Tj ET"), "", "",
                "<< /Type /Font /Subtype /Type0 /ToUnicode 8 0 R >>", Pdfs.stream(cmap)));
    }

    @Test public void showOperatorsStringsAndGaps() throws Exception {
        String content = "BT 72 700 Td /P <</Lang (en-US) /MCID 0>> BDC [(Spa) -20 (ced) -250 (out)] TJ EMC"
                + " 0 -14 Td (a\\(b\\) \\101\\102 (nested)) Tj T* (line\\nbreak) Tj (quote) ' ET";
        // In the expected text, the -20 adjustment joins Spa and ced while -250 adds a space. The
        // Td, T* and quote operators start new lines. Escaped parentheses, octal 101 and 102 and a
        // balanced inner pair become a(b) AB (nested), and the marked-content dictionary adds
        // nothing.
        assertEquals("----- Page 1 -----\nSpaced out\na(b) AB (nested)\nline\nbreak\nquote",
                extract(CATALOG, ONE_PAGE, Pdfs.page("4 0 R"), Pdfs.stream(content)));
    }

    @Test public void encodedStreamsContentArraysAndNestedPageTrees() throws Exception {
        ByteArrayOutputStream flate = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(flate)) { z.write("BT (Deflated text) Tj ET".getBytes(ISO_8859_1)); }
        String a85 = "6<#'\\7PQ#?1*BP.+=KNS6V0j/2'@!PG]YAW<,*OE;u~>"; // BT /F1 12 Tf (ASCII85 text) Tj ET
        File pdf = Pdfs.write(tmp.newFile(), CATALOG, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                        Pdfs.page("[6 0 R 7 0 R]"), "<< /Type /Pages /Parent 2 0 R /Kids [5 0 R] /Count 1 >>",
                        "<< /Type /Page /Parent 4 0 R /Contents 8 0 R >>",
                        Pdfs.stream("/Filter /FlateDecode", flate.toByteArray()),
                        Pdfs.stream("/Filter /ASCII85Decode", a85.getBytes(ISO_8859_1)),
                        Pdfs.stream("BT (Nested page) Tj ET"));
        // with each dictionary right after its "obj", as some writers put it
        Files.writeString(pdf.toPath(), Files.readString(pdf.toPath(), ISO_8859_1).replace("obj\n<<", "obj<<"), ISO_8859_1);
        // Object 3 lists two content streams, deflated then ASCII85, whose texts are joined by a
        // line break. Object 5 reaches the root only through the intermediate Pages node 4, and
        // pages are separated by a blank line.
        assertEquals("----- Page 1 -----\nDeflated text\nASCII85 text\n\n----- Page 2 -----\nNested page",
                PdfTextExtractor.extractText(pdf));
    }

    @Test public void encryptedOrNotAPdfGivesNothing() throws Exception {
        File encrypted = Pdfs.twoPages(tmp.newFile());
        // A later trailer naming an /Encrypt dictionary must make the result empty, even though
        // the pages hold readable text.
        Files.writeString(encrypted.toPath(), "%" + " ".repeat(4000) + "\ntrailer\n<< /Root 1 0 R /Encrypt 9 0 R >>\n", StandardOpenOption.APPEND);
        assertEquals("", PdfTextExtractor.extractText(encrypted));
        File text = tmp.newFile();
        Files.writeString(text.toPath(), "First page words");
        assertEquals("", PdfTextExtractor.extractText(text));
    }
}
