/*
 * Builds the home screen through PdfHelper and adds one coloured, full-width button for each of
 * three tools; a tap starts that tool's activity with an explicit intent.
 */
package com.solnotro.pdfmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/** The home screen: one button a tool. */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = PdfHelper.buildScreen(this, "PDF Master", false);
        addTool(root, "Text to PDF", 0xFF3A86FF, TextToPdfActivity.class);
        addTool(root, "PDF to Text", 0xFF8338EC, PdfToTextActivity.class);
        addTool(root, "View PDF", 0xFFE63946, ViewPdfActivity.class);
    }

    private void addTool(LinearLayout root, String name, int colour, Class<? extends Activity> tool) {
        Button btn = PdfHelper.makeButton(this, name, colour);
        // Each button's lambda captures its own tool class, so every button starts a different
        // screen.
        btn.setOnClickListener(v -> startActivity(new Intent(this, tool)));
        root.addView(btn);
    }
}
