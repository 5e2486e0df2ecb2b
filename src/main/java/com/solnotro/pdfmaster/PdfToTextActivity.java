/*
 * Lets the user pick a PDF, copies it into the cache on a worker thread, and shows the text that
 * PdfTextExtractor returns in a selectable card. The picker result comes back through
 * onActivityResult under REQ_OPEN, and the text view is touched only on the UI thread.
 */
package com.solnotro.pdfmaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Shows the text of a PDF that the user picks, as PdfTextExtractor reads it. */
public class PdfToTextActivity extends Activity {

    private static final int REQ_OPEN = 4003;
    private TextView textView;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = PdfHelper.buildScreen(this, "PDF to Text", true);
        Button pick = PdfHelper.makeButton(this,"Choose PDF",0xFF3A86FF);
        pick.setOnClickListener(v -> PdfHelper.openPdfDoc(this,REQ_OPEN));
        root.addView(pick);

        LinearLayout card = PdfHelper.makeCard(this);
        textView = new TextView(this);
        textView.setHint("The text of the PDF shows here"); textView.setHintTextColor(0xFF9AA3B2);
        textView.setTextColor(Color.WHITE); textView.setTextSize(14);
        textView.setTextIsSelectable(true);
        card.addView(textView);
        root.addView(card);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req==REQ_OPEN && res==RESULT_OK && data!=null && data.getData()!=null) {
            Uri uri = data.getData();
            PdfHelper.toast(this,"Extracting text...");
            // Copying and extraction run off the UI thread; only the view update is posted back
            // with runOnUiThread.
            new Thread(() -> {
                File f = PdfHelper.copyToCache(this,uri,"extract.pdf");
                // A failed copy is treated the same as an empty result.
                String text = f==null ? "" : PdfTextExtractor.extractText(f);
                runOnUiThread(() -> {
                    // An empty result shows a toast and leaves any earlier text on screen.
                    if (text.isEmpty()) PdfHelper.toast(this,"No text found in this PDF");
                    else textView.setText(text);
                });
            }).start();
        }
    }
}
