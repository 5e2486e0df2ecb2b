/*
 * Drives ViewPdfActivity through the Screens and Pdfs helpers, checking page navigation, the page
 * counter and the error toast for a file that is not a PDF. It also tests ZoomableImageView by
 * itself: fitted() lays a bitmap out in a 400x400 view, touch() builds MotionEvents and feeds them
 * to onTouchEvent, and matrix() reads back the image matrix. The expected scales and offsets
 * follow from the fit that the comment above fitted() describes.
 */
package com.solnotro.pdfmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewPdfTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the files written
     * there do not outlive a test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ViewPdfActivity pick(File f) {
        ViewPdfActivity a = Screens.open(ViewPdfActivity.class, "View PDF");
        Screens.choosePdf(a, f);
        return a;
    }

    /** The page on screen, and how many of its pixels are dark in the given rows. */
    private static int darkPixels(ViewPdfActivity a, int fromRow, int toRow) {
        // Takes the first ZoomableImageView under the decor view and assumes its drawable is a
        // BitmapDrawable holding the rendered page.
        ZoomableImageView view = Screens.all(a.getWindow().getDecorView(), ZoomableImageView.class).get(0);
        Bitmap page = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int dark = 0;
        // Rows run from fromRow up to but not including toRow, across the full width; a pixel
        // counts as dark when its luminance is below one half.
        for (int y = fromRow; y < toRow; y++)
            for (int x = 0; x < page.getWidth(); x++)
                if (Color.luminance(page.getPixel(x, y)) < 0.5f) dark++;
        return dark;
    }

    @Test public void showsThePagesOfAPickedPdf() throws Exception {
        ViewPdfActivity a = pick(Pdfs.twoPages(tmp.newFile()));
        Screens.withText(a, "Page 1 / 2");
        // 36-point text on a baseline 92 points below the top, rendered at twice the page size.
        int first = darkPixels(a, 110, 210);
        assertTrue(first > 500);
        // Bitmap.getPixel throws for a row outside the image, so the page bitmap must be at least
        // 1584 pixels high, twice 792 points.
        assertEquals(0, darkPixels(a, 250, 1584));

        Screens.click(a, "Next");
        Screens.withText(a, "Page 2 / 2");
        int second = darkPixels(a, 110, 210);
        // The second page must show text in the same band, and it must differ from the first
        // page's, so the view changed its page and did not redraw the old one.
        assertTrue(second > 500 && second != first);
        // Pressing Next again on the last page must leave the counter at 2 / 2.
        Screens.click(a, "Next");
        Screens.withText(a, "Page 2 / 2");
    }

    @Test public void aFileThatIsNotAPdfGivesAToast() throws Exception {
        File notPdf = tmp.newFile();
        // Plain text with no PDF structure, so opening it has to fail.
        Files.writeString(notPdf.toPath(), "just some words");
        ViewPdfActivity a = pick(notPdf);
        assertEquals("Could not open this PDF", ShadowToast.getTextOfLatestToast());
        Screens.withText(a, "No PDF open");
    }

    // ZoomableImageView: a 200x100 image in a 400x400 view fits at scale 2, 100 pixels from the top.

    private static ZoomableImageView fitted() {
        ZoomableImageView v = new ZoomableImageView(RuntimeEnvironment.getApplication());
        v.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        v.layout(0, 0, 400, 400);
        return v;
    }

    private static float[] matrix(ZoomableImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Returns only the x scale and the two translations; the y scale is not read, so these
        // checks assume the scale is the same on both axes.
        return new float[]{m[Matrix.MSCALE_X], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
    }

    private static void touch(ZoomableImageView v, long t, int action, float... xy) {
        // xy holds x,y pairs, one per pointer; pointer ids are 0 to n-1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties(); props[i].id = i; props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords(); coords[i].x = xy[2 * i]; coords[i].y = xy[2 * i + 1];
        }
        // For a second finger going down or up, the pointer index packed into the action is the
        // last pointer, n-1, not the first.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Down time 0, meta and button state 0, precision 1 on both axes, and device, edge flags,
        // source and flags all 0.
        v.onTouchEvent(MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Two taps, each 50 ms long, with 100 ms between the first lift and the second press.
     */
    private static void doubleTap(ZoomableImageView v, long t, float x, float y) {
        touch(v, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(v, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Both fingers sit on the row y=200, centred on x=200, so the pinch focus is the view's
     * centre.
     */
    private static void pinch(ZoomableImageView v, long t, float fromSpan, float toSpan) {
        touch(v, t, MotionEvent.ACTION_DOWN, 200 - fromSpan / 2, 200);
        touch(v, t + 10, MotionEvent.ACTION_POINTER_DOWN, 200 - fromSpan / 2, 200, 200 + fromSpan / 2, 200);
        for (int i = 1; i <= 10; i++) {
            // The span steps linearly over ten moves 20 ms apart; for 200 to 800 the moves are
            // 260, 320, and so on up to 800.
            float span = fromSpan + (toSpan - fromSpan) * i / 10;
            touch(v, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 200 - span / 2, 200, 200 + span / 2, 200);
        }
        // Lifts finger 1 only; finger 0 stays down at 200 - toSpan/2.
        touch(v, t + 300, MotionEvent.ACTION_POINTER_UP, 200 - toSpan / 2, 200, 200 + toSpan / 2, 200);
    }

    @Test public void fitsCentredAndDoubleTapZoomsInAndBack() {
        ZoomableImageView v = fitted();
        assertArrayEquals(new float[]{2, 0, 100}, matrix(v));
        doubleTap(v, 1000, 200, 200);
        // A tap at (200,200) hits image point (100,50) at scale 2; at scale 5 that point stays
        // under the finger: 200 - 100*5 = -300 and 200 - 50*5 = -50.
        assertArrayEquals(new float[]{5, -300, -50}, matrix(v));
        doubleTap(v, 5000, 200, 200);
        assertArrayEquals(new float[]{2, 0, 100}, matrix(v));
    }

    @Test public void pinchStaysBetweenTheFitAndSixAndTheFingerLeftDownDragsOn() {
        ZoomableImageView v = fitted();
        // A span from 200 to 800 is a factor of 4, so 2*4 = 8 would result, which is capped at 6.
        pinch(v, 1000, 200, 800);
        float[] pinched = matrix(v);
        assertEquals(6, pinched[0], 0.001f);
        // Finger 0 was last at 200 - 800/2 = -200, so moving it to -190 pans right by 10 pixels
        // with no scale change.
        touch(v, 1400, MotionEvent.ACTION_MOVE, -190, 200);
        pinched[1] += 10;
        assertArrayEquals(pinched, matrix(v));
        // 800 to 200 is a factor of 1/4, so 6/4 = 1.5 is raised to the fit scale of 2 and the
        // image returns to the fitted, centred place.
        pinch(v, 5000, 800, 200);
        assertArrayEquals(new float[]{2, 0, 100}, matrix(v));
    }

    @Test public void dragsLeaveNoGapAndResizesKeepTheZoom() {
        ZoomableImageView v = fitted();
        doubleTap(v, 1000, 200, 200);
        touch(v, 5000, MotionEvent.ACTION_DOWN, 200, 200);
        // At scale 5 the image is 1000x500, so x can only run from -600 to 0 and y from -100 to 0;
        // a drag of +1000 stops at 0,0.
        touch(v, 5100, MotionEvent.ACTION_MOVE, 1200, 1200);
        assertArrayEquals(new float[]{5, 0, 0}, matrix(v));
        // A drag of -3000 from 0,0 stops at the other limits, -600 and -100.
        touch(v, 5200, MotionEvent.ACTION_MOVE, -1800, -1800);
        touch(v, 5300, MotionEvent.ACTION_UP, -1800, -1800);
        assertArrayEquals(new float[]{5, -600, -100}, matrix(v));
        // A bigger view keeps the zoom and offsets exactly as they were; no refit happens.
        v.layout(0, 0, 600, 600);
        assertArrayEquals(new float[]{5, -600, -100}, matrix(v));
    }

    private static void assertArrayEquals(float[] expected, float[] actual) {
        // Compares the arrays with a tolerance of 0.001 per value.
        org.junit.Assert.assertArrayEquals(expected, actual, 0.001f);
    }
}
