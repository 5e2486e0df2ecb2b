/*
 * Opens a picked PDF with PdfRenderer and shows one rendered page at a time in a zoomable view,
 * with buttons to step between pages. Each pick copies the document into the cache as view.pdf,
 * closes any earlier renderer and shows page 0. renderer and pageIndex are the state that the
 * navigation handlers and show share, and the renderer is released on a new pick, on a failed open
 * and in onDestroy.
 */
package com.solnotro.pdfmaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Shows a picked PDF one page at a time, with pinch and double-tap zoom. */
public class ViewPdfActivity extends Activity {

    private static final int REQ_OPEN = 4004;
    private ZoomableImageView pageView;
    private TextView pageLabel;
    private PdfRenderer renderer;
    /**
     * Zero-based index of the page on screen; it has meaning only while renderer is non-null.
     */
    private int pageIndex;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = PdfHelper.buildScreen(this, "View PDF", true);
        Button pick = PdfHelper.makeButton(this,"Choose PDF",0xFF3A86FF);
        pick.setOnClickListener(v -> PdfHelper.openPdfDoc(this,REQ_OPEN));
        root.addView(pick);

        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        pageLabel = new TextView(this); pageLabel.setText("No PDF open");
        pageLabel.setTextColor(Color.WHITE); pageLabel.setTextSize(15); pageLabel.setGravity(Gravity.CENTER);
        nav.addView(navButton("◀  Prev",-1), new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        nav.addView(pageLabel, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        nav.addView(navButton("Next  ▶",1), new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        root.addView(nav);

        pageView = new ZoomableImageView(this);
        pageView.setBackground(PdfHelper.rounded(0xFF1D2640,8,this));
        // One pixel of its own keeps the column within the window, and the weight gives the page the rest.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1,1);
        lp.setMargins(0,PdfHelper.dp(this,8),0,0);
        root.addView(pageView, lp);
    }

    private Button navButton(String text, int step) {
        Button btn = PdfHelper.makeButton(this,text,0xFF2A3350);
        btn.setOnClickListener(v -> {
            // Steps only when a document is open and the target page exists: on page 0 of a 3-page
            // file, Prev does nothing and Next shows index 1.
            if (renderer!=null && pageIndex+step>=0 && pageIndex+step<renderer.getPageCount()) show(pageIndex+step);
        });
        return btn;
    }

    private void show(int i) {
        // A Letter page of 612 by 792 points is drawn into a 1224 by 1584 bitmap, about 7.8 MB at
        // four bytes a pixel.
        PdfRenderer.Page page = renderer.openPage(i);
        // Rendered at twice the page's size in points, so that a zoomed page stays sharp.
        Bitmap bm = Bitmap.createBitmap(page.getWidth()*2, page.getHeight()*2, Bitmap.Config.ARGB_8888);
        // Starting from white keeps areas the page leaves unpainted from showing as transparent.
        bm.eraseColor(Color.WHITE);
        page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so this page must be closed before the
        // next openPage.
        page.close();
        pageIndex = i;
        pageView.setImageBitmap(bm);
        pageView.resetZoom();
        // The label counts from one: index 0 of a 5-page file reads Page 1 / 5.
        pageLabel.setText("Page "+(i+1)+" / "+renderer.getPageCount());
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req==REQ_OPEN && res==RESULT_OK && data!=null && data.getData()!=null) {
            // The old document is released before the new copy overwrites view.pdf.
            closeRenderer();
            File f = PdfHelper.copyToCache(this,data.getData(),"view.pdf");
            try {
                renderer = new PdfRenderer(ParcelFileDescriptor.open(f,ParcelFileDescriptor.MODE_READ_ONLY));
                show(0);
            } catch (Exception e) {
                // Any failure to open or render leaves no renderer, so the navigation buttons do
                // nothing.
                closeRenderer();
                PdfHelper.toast(this,"Could not open this PDF");
            }
        }
    }

    private void closeRenderer() {
        if (renderer!=null) { renderer.close(); renderer = null; }
    }

    @Override protected void onDestroy() {
        closeRenderer();
        super.onDestroy();
    }
}
