package com.solnotro.pdfmaster.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the host's android.graphics.pdf.PdfRenderer, which has no native code under Robolectric.
 * Apache PDFBox reads the document and renders each page, scaled to fill the Bitmap it is given.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument pdf;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The renderer owns the descriptor and closes it in close(), so the stream over it is left open.
        pdf = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        this.input = input;
    }

    @Implementation
    protected int getPageCount() { return pdf.getNumberOfPages(); }

    /**
     * A page opened while another is still open is not refused here, unlike Android.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            pdf.close();
            input.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A page: its size in points, and its rendering over what the Bitmap already holds. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument pdf;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            pdf = ((ShadowPdfRenderer) Shadow.extract(renderer)).pdf;
            this.index = index;
            box = pdf.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() { return (int) box.getWidth(); }

        @Implementation
        protected int getHeight() { return (int) box.getHeight(); }

        /**
         * Clip, transform and mode are ignored and the page always fills the Bitmap, which Android
         * does only when clip and transform are null.
         */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) {
            int w = dest.getWidth(), h = dest.getHeight();
            int[] px = new int[w * h];
            dest.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            Graphics2D g = img.createGraphics();
            try {
                // The page's unpainted parts stay transparent, so what the Bitmap held shows through them.
                g.drawImage(new PDFRenderer(pdf).renderImage(index, w / box.getWidth(), ImageType.ARGB), 0, 0, w, h, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                g.dispose();
            }
            img.getRGB(0, 0, w, h, px, 0, w);
            dest.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {}
    }
}
