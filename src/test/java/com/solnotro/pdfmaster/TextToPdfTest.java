/*
 * Drives the Text to PDF screen the way a user would and checks the saved file with both PDFBox
 * and PdfTextExtractor. create types into the screen's two edit texts and waits for the work to
 * finish, and save answers the create-document picker with a temporary file. words lets texts be
 * compared no matter where lines wrapped or pages broke. Together the tests cover page count, the
 * suggested file name, sharing through CacheFileProvider, wrapping, blank lines, page size and the
 * error paths.
 */
package com.solnotro.pdfmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TextToPdfTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TextToPdfActivity open() { return Screens.open(TextToPdfActivity.class, "Text to PDF"); }

    /** Types the title and text, taps Create PDF and waits for the toast that ends the work. */
    private String create(TextToPdfActivity a, String title, String body) throws Exception {
        // The first edit text on the screen is the title and the second is the body.
        List<EditText> fields = Screens.all(a.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(title);
        fields.get(1).setText(body);
        Screens.click(a, "Create PDF");
        // The work has ended once the latest toast is no longer the in-progress one, whether it
        // reports success or an error.
        Screens.await(() -> !"Creating PDF...".equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the create-document picker with a file of the test's own. */
    private File save(TextToPdfActivity a, Intent picker) throws Exception {
        File saved = tmp.newFile();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        return saved;
    }

    private static List<String> words(String text) {
        // Page headers become spaces before the split on whitespace, so a text with a header
        // between b and c still gives the words A, b and c.
        return Arrays.asList(text.replaceAll("----- Page \\d+ -----", " ").trim().split("\\s+"));
    }

    @Test public void createsSavesAndSharesAPdf() throws Exception {
        TextToPdfActivity a = open();
        Screens.click(a, "Letter");
        // The assertion of two pages below depends on this seek bar setting together with the 22
        // lines and the wrapping paragraph.
        Screens.all(a.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(18);
        StringBuilder body = new StringBuilder();
        for (int i = 1; i <= 22; i++) body.append("Line ").append(i).append(" of the quarterly figures\n");
        body.append("A closing paragraph long enough to wrap across more than one line of the page in its large font.");

        Matcher created = Pattern.compile("PDF created \\((\\d+) page\\(s\\)\\)")
                .matcher(create(a, "Quarterly Report", body.toString()));
        assertTrue(created.matches());
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        // The title's space becomes an underscore, and .pdf is appended.
        assertEquals("Quarterly_Report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));

        File saved = save(a, picker);
        assertEquals("PDF saved successfully!", ShadowToast.getTextOfLatestToast());
        // The started activity is the chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Reading the shared URI goes through CacheFileProvider, and its bytes must equal the
        // saved file, so the cache copy and the saved copy match.
        try (InputStream in = a.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
        }

        int pages = Integer.parseInt(created.group(1));
        assertEquals(2, pages);
        // PDFBox must open the saved file and count the same number of pages as the toast
        // reported.
        try (PDDocument pdf = Loader.loadPDF(saved)) { assertEquals(pages, pdf.getNumberOfPages()); }
        String text = PdfTextExtractor.extractText(saved);
        assertTrue(text.startsWith("----- Page 1 -----\nQuarterly Report\n"));
        assertTrue(text.contains("----- Page 2 -----"));
        // Every word of the title and body comes back in order, whatever the wrapping.
        assertEquals(words("Quarterly Report " + body), words(text));
    }

    @Test public void longWordsStayWholeAndBlankLinesKeepTheirSpace() throws Exception {
        TextToPdfActivity a = open();
        String longWord = "Pneumonoultramicroscopicsilicovolcanoconiosis".repeat(3);
        create(a, "", "short " + longWord + " tail\nalpha\n\n\nbeta");
        File saved = save(a, shadowOf(a).getNextStartedActivity());

        assertEquals(Arrays.asList("short", longWord, "tail", "alpha", "beta"),
                Arrays.asList(PdfTextExtractor.extractText(saved).split("\n")).subList(1, 6));
        Map<String, Float> top = new HashMap<>();
        try (PDDocument pdf = Loader.loadPDF(saved)) {
            new PDFTextStripper() {
                // Records, for each written string, the vertical position of its first glyph.
                @Override protected void writeString(String s, List<TextPosition> at) { top.put(s, at.get(0).getYDirAdj()); }
            }.getText(pdf);
        }
        // Two blank lines between them: three 21-point lines at the default 14-point font.
        assertEquals(63f, top.get("beta") - top.get("alpha"), 0.5f);
    }

    @Test public void pageSizeFollowsTheChoice() throws Exception {
        TextToPdfActivity a = open();
        // With no size chosen the page is A4, 595 by 842 points; Letter gives 612 by 792.
        create(a, "", "A4 page");
        File a4 = save(a, shadowOf(a).getNextStartedActivity());
        // The choice stays on the same screen for the next create.
        Screens.click(a, "Letter");
        create(a, "", "Letter page");
        File letter = save(a, shadowOf(a).getNextStartedActivity());
        try (PDDocument pa4 = Loader.loadPDF(a4); PDDocument pl = Loader.loadPDF(letter)) {
            assertEquals(595f, pa4.getPage(0).getMediaBox().getWidth(), 0f);
            assertEquals(842f, pa4.getPage(0).getMediaBox().getHeight(), 0f);
            assertEquals(612f, pl.getPage(0).getMediaBox().getWidth(), 0f);
            assertEquals(792f, pl.getPage(0).getMediaBox().getHeight(), 0f);
        }
    }

    @Test public void suggestedNameEmptyTextFailedSaveAndCancel() throws Exception {
        TextToPdfActivity a = open();
        create(a, "My Doc!", "Some text");
        Intent picker = shadowOf(a).getNextStartedActivity();
        // Both the space and the exclamation mark become underscores.
        assertEquals("My_Doc_.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));

        // A cancelled picker shows no new toast, so the creation message is still the latest one.
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("PDF created (1 page(s))", ShadowToast.getTextOfLatestToast());
        File nowhere = new File(tmp.getRoot(), "missing/folder/out.pdf");
        // A file in a folder that does not exist cannot be opened for writing, so saving fails and
        // nothing is shared.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(nowhere)));
        assertEquals("Could not save PDF", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Text made only of whitespace is refused before any picker is started.
        assertEquals("Please enter some text", create(a, "Title", "  \n\t "));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
