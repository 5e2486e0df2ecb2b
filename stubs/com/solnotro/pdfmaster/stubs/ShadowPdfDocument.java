/*
 * Records the drawColor, drawText and drawLine calls on each page into a PDFBox document, one
 * content stream per page, and saves it uncompressed in writeTo.
 */
package com.solnotro.pdfmaster.stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Stand-in for the host's android.graphics.pdf.PdfDocument, which has no native code under Robolectric.
 * What is drawn on each page's Canvas (text, lines, a fill colour) is written as a real PDF by Apache PDFBox,
 * with plain numbered objects as Android's own writer saves them.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final PDType1Font REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    private final PDDocument pdf = new PDDocument();
    private PageCanvas canvas;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        pdf.addPage(page);
        try {
            canvas = new PageCanvas(new PDPageContentStream(pdf, page), page.getMediaBox());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        try {
            canvas.out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        pdf.save(out, CompressParameters.NO_COMPRESSION);
    }

    @Implementation
    protected void close() {
        try {
            pdf.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A page's Canvas: Android's top-left coordinates become PDF points measured from the bottom. */
    static class PageCanvas extends Canvas {
        final PDPageContentStream out;
        private final PDRectangle box;

        PageCanvas(PDPageContentStream out, PDRectangle box) {
            this.out = out;
            this.box = box;
        }

        /**
         * Alpha is dropped, so every colour paints opaque, unlike Android, which blends a
         * translucent colour.
         */
        @Override public void drawColor(int color) {
            try {
                out.setNonStrokingColor(red(color), green(color), blue(color));
                out.addRect(0, 0, box.getWidth(), box.getHeight());
                out.fill();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override public void drawText(String text, float x, float y, Paint p) {
            boolean bold = p.isFakeBoldText() || (p.getTypeface() != null && p.getTypeface().isBold());
            PDType1Font font = bold ? BOLD : REGULAR;
            StringBuilder shown = new StringBuilder();
            for (int c : text.codePoints().toArray()) {
                // A character that the font's encoding lacks shows as '?', where the device would fall back.
                try {
                    font.encode(Character.toString(c));
                    shown.appendCodePoint(c);
                } catch (IOException | IllegalArgumentException e) {
                    shown.append('?');
                }
            }
            try {
                float w = font.getStringWidth(shown.toString()) / 1000 * p.getTextSize();
                if (p.getTextAlign() == Paint.Align.CENTER) x -= w / 2;
                else if (p.getTextAlign() == Paint.Align.RIGHT) x -= w;
                out.setNonStrokingColor(red(p.getColor()), green(p.getColor()), blue(p.getColor()));
                out.beginText();
                out.setFont(font, p.getTextSize());
                out.newLineAtOffset(x, box.getHeight() - y);
                out.showText(shown.toString());
                out.endText();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
            try {
                out.setStrokingColor(red(p.getColor()), green(p.getColor()), blue(p.getColor()));
                out.setLineWidth(p.getStrokeWidth());
                out.moveTo(x0, box.getHeight() - y0);
                out.lineTo(x1, box.getHeight() - y1);
                out.stroke();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static float red(int c) { return ((c >> 16) & 0xFF) / 255f; }
        private static float green(int c) { return ((c >> 8) & 0xFF) / 255f; }
        private static float blue(int c) { return (c & 0xFF) / 255f; }
    }
}
