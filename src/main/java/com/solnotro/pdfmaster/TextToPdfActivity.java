/*
 * Builds a form for a title, body text, font size and page size, then turns the text into a PDF
 * and lets the user save it. Tapping the button runs createPdf, which reads the inputs on the UI
 * thread and does the layout and drawing on a background thread. That thread wraps the text into
 * lines, draws them over as many pages as needed and writes the PDF to the cache directory. It
 * then keeps the file in pendingPdf and asks PdfHelper.createPdfDoc for a save target under
 * REQ_SAVE. onActivityResult copies pendingPdf to the chosen URI and shares it.
 */
package com.solnotro.pdfmaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TextToPdfActivity extends Activity {

    /**
     * Request code that ties the save-target request made in createPdf to its result in
     * onActivityResult.
     */
    private static final int REQ_SAVE = 4002;
    private EditText titleEt, bodyEt;
    private SeekBar sizeBar;
    private TextView sizeLabel;
    private RadioGroup sizeGroup;
    /**
     * Cache file from the last successful createPdf, held until onActivityResult copies it to the
     * URI the user picked.
     */
    private File pendingPdf;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = PdfHelper.buildScreen(this, "Text to PDF", true);
        LinearLayout card = PdfHelper.makeCard(this);

        TextView tvT = new TextView(this); tvT.setText("Document Title (optional)");
        tvT.setTextSize(14); tvT.setTypeface(Typeface.DEFAULT_BOLD);
        tvT.setTextColor(Color.WHITE); card.addView(tvT);
        titleEt = textBox("My Document"); card.addView(titleEt);

        TextView tvC = new TextView(this); tvC.setText("Content");
        tvC.setTextSize(14); tvC.setTypeface(Typeface.DEFAULT_BOLD);
        tvC.setTextColor(Color.WHITE);
        tvC.setPadding(0,PdfHelper.dp(this,8),0,PdfHelper.dp(this,4)); card.addView(tvC);

        bodyEt = new EditText(this);
        bodyEt.setHint("Type or paste your text here...");
        bodyEt.setTextColor(Color.WHITE); bodyEt.setHintTextColor(0xFF9AA3B2);
        bodyEt.setMinLines(8); bodyEt.setGravity(Gravity.TOP);
        bodyEt.setBackground(PdfHelper.rounded(0xFF1D2640,8,this));
        bodyEt.setPadding(PdfHelper.dp(this,12),PdfHelper.dp(this,10),PdfHelper.dp(this,12),PdfHelper.dp(this,10));
        bodyEt.setTextSize(15);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,PdfHelper.dp(this,220));
        bp.setMargins(0,0,0,PdfHelper.dp(this,4)); bodyEt.setLayoutParams(bp);
        card.addView(bodyEt);

        sizeLabel = new TextView(this); sizeLabel.setText("Font Size: 14");
        sizeLabel.setTextSize(14); sizeLabel.setTextColor(Color.WHITE);
        sizeLabel.setPadding(0,PdfHelper.dp(this,8),0,0); card.addView(sizeLabel);
        // Progress 0..18 maps to font sizes 10..28 by adding 10; the starting progress of 4 gives
        // the 14 shown in the label.
        sizeBar = new SeekBar(this); sizeBar.setMax(18); sizeBar.setProgress(4);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s,int p,boolean u){ sizeLabel.setText("Font Size: "+(p+10)); }
            public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}
        });
        card.addView(sizeBar);

        TextView tvPS = new TextView(this); tvPS.setText("Page Size");
        tvPS.setTextSize(14); tvPS.setTypeface(Typeface.DEFAULT_BOLD);
        tvPS.setTextColor(Color.WHITE);
        tvPS.setPadding(0,PdfHelper.dp(this,8),0,PdfHelper.dp(this,4)); card.addView(tvPS);
        sizeGroup = new RadioGroup(this); sizeGroup.setOrientation(RadioGroup.HORIZONTAL);
        // A4 starts checked, so a page size is normally selected; createPdf still falls back to A4
        // if none is.
        addOpt("A4",true); addOpt("Letter",false);
        card.addView(sizeGroup);

        root.addView(card);
        Button btn = PdfHelper.makeButton(this,"📄  Create PDF",0xFF25D366);
        btn.setTextColor(0xFF062B16); btn.setOnClickListener(v -> createPdf());
        root.addView(btn);
    }

    private EditText textBox(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint); et.setTextColor(Color.WHITE); et.setHintTextColor(0xFF9AA3B2);
        et.setBackground(PdfHelper.rounded(0xFF1D2640,8,this));
        et.setPadding(PdfHelper.dp(this,12),PdfHelper.dp(this,10),PdfHelper.dp(this,12),PdfHelper.dp(this,10));
        et.setTextSize(15);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0,PdfHelper.dp(this,4),0,PdfHelper.dp(this,4)); et.setLayoutParams(p);
        return et;
    }

    private void addOpt(String t, boolean c) {
        RadioButton rb = new RadioButton(this); rb.setText(t);
        rb.setTextColor(Color.WHITE); rb.setChecked(c);
        rb.setPadding(PdfHelper.dp(this,8),PdfHelper.dp(this,4),PdfHelper.dp(this,16),PdfHelper.dp(this,4));
        sizeGroup.addView(rb);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Acts only on the save request, and only when the user picked a location; a cancelled
        // picker leaves pendingPdf in place and shows nothing.
        if (req==REQ_SAVE && res==RESULT_OK && data!=null && data.getData()!=null) {
            if (pendingPdf!=null && PdfHelper.writeUri(this,data.getData(),pendingPdf)) {
                PdfHelper.toastLong(this,"PDF saved successfully!");
                PdfHelper.shareFile(this,pendingPdf,"application/pdf");
            } else PdfHelper.toast(this,"Could not save PDF");
        }
    }

    private void createPdf() {
        String title = titleEt.getText().toString().trim();
        String content = bodyEt.getText().toString();
        if (content.trim().isEmpty()) { PdfHelper.toast(this,"Please enter some text"); return; }
        // Uses the same offset as the seek bar label, so progress 4 gives 14 point text.
        final int fs = sizeBar.getProgress() + 10;
        int selId = sizeGroup.getCheckedRadioButtonId();
        // The choice is found by the checked button's text, so the "Letter" string here must match
        // the label passed to addOpt.
        final boolean isLetter = selId!=-1
                && ((RadioButton)sizeGroup.findViewById(selId)).getText().toString().equals("Letter");
        PdfHelper.toast(this,"Creating PDF...");
        new Thread(() -> {
            // Page sizes in PDF points: Letter is 612 by 792 and A4 is 595 by 842.
            int pw = isLetter?612:595, ph = isLetter?792:842;
            int margin = 56;
            try {
                PdfDocument doc = new PdfDocument();

                Paint tp = new Paint(); tp.setColor(Color.BLACK);
                tp.setTextSize(fs); tp.setAntiAlias(true);

                Paint tp2 = new Paint(tp);
                tp2.setTextSize(fs+8);
                tp2.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
                tp2.setTextAlign(Paint.Align.CENTER);

                // Each line takes 1.5 times the font size; at 14 point that is 21 points.
                float lineH = fs * 1.5f;
                // Usable width between the 56 point margins, for example 595 - 112 = 483 on A4.
                float textW = pw - margin*2;
                List<String> lines = new ArrayList<>();
                // Trailing empty strings are dropped by String.split, so blank lines at the end of
                // the text produce no empty pages or lines.
                for (String para : content.split("\n")) {
                    // A blank paragraph becomes an empty line so the gap is kept in the output.
                    if (para.trim().isEmpty()) { lines.add(""); continue; }
                    String[] words = para.split("\\s+");
                    StringBuilder line = new StringBuilder();
                    for (String w : words) {
                        String test = line.length()==0 ? w : line+" "+w;
                        // Greedy wrap: a word moves to a new line only when adding it overflows
                        // and the current line is not empty, so one word wider than the page still
                        // gets a line of its own.
                        if (tp.measureText(test)>textW && line.length()>0) {
                            lines.add(line.toString()); line = new StringBuilder(w);
                        } else line = new StringBuilder(test);
                    }
                    lines.add(line.toString());
                }

                float y = margin;
                int pages = 1;
                PdfDocument.Page page = doc.startPage(
                    new PdfDocument.PageInfo.Builder(pw,ph,pages).create());
                Canvas c = page.getCanvas();
                c.drawColor(Color.WHITE);

                // With a 14 point font the title block moves y from 56 by 22 * 1.6 = 35.2 to 91.2,
                // draws the rule there, then adds one line height to reach 112.2.
                if (!title.isEmpty()) {
                    c.drawText(title, pw/2f, y+fs, tp2);
                    y += (fs+8)*1.6f;
                    Paint lp = new Paint(); lp.setColor(0xFFE63946); lp.setStrokeWidth(3f);
                    c.drawLine(margin,y,pw-margin,y,lp); y+=lineH;
                }

                for (String line : lines) {
                    // A new page starts when the next line would cross the bottom margin; on A4 at
                    // 14 point with no title, lines start at y = 56, 77, ... 749, so 34 fit per
                    // page.
                    if (y+lineH > ph-margin) {
                        doc.finishPage(page); pages++;
                        page = doc.startPage(new PdfDocument.PageInfo.Builder(pw,ph,pages).create());
                        c = page.getCanvas(); c.drawColor(Color.WHITE); y=margin;
                    }
                    // The baseline sits at 0.8 of the font size below the line's top; empty lines
                    // draw nothing but still advance y.
                    if (!line.isEmpty()) c.drawText(line, margin, y+fs*0.8f, tp);
                    y+=lineH;
                }

                doc.finishPage(page);
                // The timestamp in the name keeps each run's cache file separate.
                File out = new File(getCacheDir(), "Text_" + System.currentTimeMillis() + ".pdf");
                try (FileOutputStream fos = new FileOutputStream(out)) { doc.writeTo(fos); }
                doc.close(); pendingPdf = out; final int pc = pages;
                runOnUiThread(()->{
                    PdfHelper.toast(this,"PDF created ("+pc+" page(s))");
                    // Runs of non-alphanumeric characters become one underscore, so "My Report 2!"
                    // gives "My_Report_2_.pdf"; an empty title gives "Document.pdf".
                    String fname = (title.isEmpty()?"Document":title.replaceAll("[^a-zA-Z0-9]+","_"))+".pdf";
                    PdfHelper.createPdfDoc(this,REQ_SAVE,fname);
                });
            } catch (Exception e) {
                // Any failure in layout, drawing or writing is shown as a long toast with the
                // exception message, and no save request is made.
                runOnUiThread(()->PdfHelper.toastLong(this,"Failed: "+e.getMessage()));
            }
        }).start();
    }
}
