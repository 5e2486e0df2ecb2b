package com.solnotro.pdfmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfToTextTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the tool from the home screen and answers its picker with the file. */
    private PdfToTextActivity pick(File f) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(home, "PDF to Text");
        PdfToTextActivity a = Robolectric.buildActivity(PdfToTextActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Screens.click(a, "Choose PDF");
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return a;
    }

    @Test public void showsTheTextOfAPickedPdf() throws Exception {
        PdfToTextActivity a = pick(Pdfs.twoPages(tmp.newFile()));
        TextView shown = Screens.all(a.getWindow().getDecorView(), TextView.class).stream()
                .filter(TextView::isTextSelectable).findFirst().get();
        Screens.await(() -> shown.getText().length() > 0);
        assertEquals("----- Page 1 -----\nFirst page words\n\n----- Page 2 -----\nSecond page words", shown.getText().toString());
    }

    @Test public void aFileWithoutTextSaysSo() throws Exception {
        File notPdf = tmp.newFile();
        Files.writeString(notPdf.toPath(), "just some words");
        pick(notPdf);
        Screens.await(() -> "No text found in this PDF".equals(ShadowToast.getTextOfLatestToast()));
    }
}
