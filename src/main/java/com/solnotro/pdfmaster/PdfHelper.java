/*
 * Builds every screen of the app in code and moves bytes between the cache and document URIs.
 * buildScreen sets the activity's content and hands back the column the caller fills. makeCard,
 * makeButton and rounded give views the shared dark style, and every size goes through dp. The
 * picker helpers start system document pickers, whose answers arrive in the calling activity's
 * onActivityResult under the request code passed in. copyToCache and writeUri then move the chosen
 * bytes through copy, and shareFile offers a cache file through CacheFileProvider.
 */
package com.solnotro.pdfmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Builds the app's screens in code (dark cards, white text, rounded backgrounds) and moves its files. */
public class PdfHelper {

    /**
     * Opaque ARGB colours: BG goes behind every screen and CARD behind each card.
     */
    static final int BG = 0xFF0B1020, CARD = 0xFF141B2D;

    /** Sets a scrolling screen with a header, and a back control when asked; returns the column to fill. */
    public static LinearLayout buildScreen(Activity a, String title, boolean back) {
        ScrollView scroll = new ScrollView(a);
        // Fill-viewport stretches the column to at least the screen's height, so a weighted child
        // such as the PDF page view can take the space left below the other views.
        scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a,16),dp(a,12),dp(a,16),dp(a,16));
        scroll.addView(root, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,ScrollView.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0,0,0,dp(a,12));
        if (back) {
            TextView bk = new TextView(a); bk.setText("←");
            bk.setTextSize(24); bk.setTextColor(Color.WHITE);
            bk.setPadding(0,0,dp(a,16),0); bk.setContentDescription("Back");
            // The back arrow only finishes the activity.
            bk.setOnClickListener(v -> a.finish());
            header.addView(bk);
        }
        TextView tv = new TextView(a); tv.setText(title);
        tv.setTextSize(22); tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setTextColor(Color.WHITE);
        header.addView(tv);
        root.addView(header);

        // The scroll view becomes the activity's whole content here, so callers add their views to
        // the returned column and must not set content of their own.
        a.setContentView(scroll);
        return root;
    }

    public static LinearLayout makeCard(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(rounded(CARD,14,c));
        card.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0,0,0,dp(c,12)); card.setLayoutParams(p);
        return card;
    }

    public static Button makeButton(Context c, String text, int colour) {
        Button b = new Button(c); b.setText(text);
        b.setAllCaps(false); b.setTextSize(16); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(Color.WHITE); b.setBackground(rounded(colour,12,c));
        b.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0,dp(c,6),0,dp(c,6)); b.setLayoutParams(p);
        return b;
    }

    public static GradientDrawable rounded(int colour, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(colour); d.setCornerRadius(dp(c,radiusDp));
        return d;
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel: at
     * density 2, dp(c,16) is 32, and at density 1.5, dp(c,14) is 21.
     */
    public static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static void toast(Context c, String msg) { Toast.makeText(c,msg,Toast.LENGTH_SHORT).show(); }

    public static void toastLong(Context c, String msg) { Toast.makeText(c,msg,Toast.LENGTH_LONG).show(); }

    /** Asks the system's document picker for a place to create a PDF, suggesting fileName. */
    public static void createPdfDoc(Activity a, int request, String fileName) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/pdf");
        i.putExtra(Intent.EXTRA_TITLE,fileName);
        a.startActivityForResult(i,request);
    }

    /** Asks the system's document picker for a PDF to open. */
    public static void openPdfDoc(Activity a, int request) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/pdf");
        a.startActivityForResult(i,request);
    }

    /** Copies the file to the URI; true only when all of it was written. */
    public static boolean writeUri(Context c, Uri uri, File f) {
        try (InputStream in = new FileInputStream(f);
             OutputStream out = c.getContentResolver().openOutputStream(uri)) {
            // Success needs an opened output stream and a byte count equal to the file's length. A
            // 10,000-byte file copied in full gives true, while any exception, including one from
            // opening either stream, gives false.
            return out != null && copy(in,out) == f.length();
        } catch (Exception e) {
            return false;
        }
    }

    /** Copies a picked document into the cache under the given name; null when it can't be read. */
    public static File copyToCache(Context c, Uri uri, String name) {
        // The name fixes the cache file, so each new copy under the same name replaces the one
        // before it.
        File f = new File(c.getCacheDir(),name);
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(f)) {
            copy(in,out);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192]; long n = 0; int r;
        // Reads in 8 KB chunks and keeps a running total for writeUri's length check; the loop
        // ends once read returns no bytes.
        while ((r = in.read(buf)) > 0) { out.write(buf,0,r); n += r; }
        return n;
    }

    /** Offers a cache file to other apps through the app's own provider. */
    public static void shareFile(Context c, File f, String mime) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        // The provider URI carries only f's name, so f must lie directly in the cache directory.
        send.putExtra(Intent.EXTRA_STREAM,CacheFileProvider.uriFor(f));
        // The read grant lets the receiving app open the URI through CacheFileProvider.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(send,"Share " + f.getName()));
    }
}
