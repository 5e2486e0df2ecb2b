/*
 * Runs the PDF to Text screen end to end. The tool is opened from the home screen, the picker is
 * answered with a test file, and the main looper is pumped until the worker thread's result shows.
 */
package com.solnotro.pdfmaster;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfToTextTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private PdfToTextActivity pick(File f) {
        PdfToTextActivity a = Screens.open(PdfToTextActivity.class, "PDF to Text");
        Screens.choosePdf(a, f);
        return a;
    }

    @Test public void showsTheTextOfAPickedPdf() throws Exception {
        PdfToTextActivity a = pick(Pdfs.twoPages(tmp.newFile()));
        // The result view is the only selectable text view on the screen.
        TextView shown = Screens.all(a.getWindow().getDecorView(), TextView.class).stream()
                .filter(TextView::isTextSelectable).findFirst().get();
        Screens.await(() -> shown.getText().length() > 0);
        assertEquals("----- Page 1 -----\nFirst page words\n\n----- Page 2 -----\nSecond page words", shown.getText().toString());
    }

    @Test public void aFileWithoutTextSaysSo() throws Exception {
        File notPdf = tmp.newFile();
        // The file is not a PDF, so extraction yields nothing and the empty-result toast must
        // appear.
        Files.writeString(notPdf.toPath(), "just some words");
        pick(notPdf);
        Screens.await(() -> "No text found in this PDF".equals(ShadowToast.getTextOfLatestToast()));
    }
}
