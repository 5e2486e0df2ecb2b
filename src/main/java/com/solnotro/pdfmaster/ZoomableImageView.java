/*
 * Shows an image through a matrix that the user can pinch-zoom, double-tap-zoom and pan with one
 * finger. The matrix and the separately tracked curScale change together at each step. After each
 * change, fixBounds moves the image so it stays centred when smaller than the view, or leaves no
 * gap at an edge when larger. fitToView scales the drawable to fit and centres it, and it sets
 * minScale, the lower zoom limit. onSizeChanged calls fitToView on the first layout, while both
 * scales still hold their starting value of 1.
 */
package com.solnotro.pdfmaster;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    /**
     * Holds every scale and translation applied to the image; setImageMatrix must be called after
     * each change for it to show.
     */
    private final Matrix matrix   = new Matrix();
    private final float[] mVals   = new float[9];
    private float minScale        = 1f;
    private float maxScale        = 6f;
    /**
     * Kept in step with the matrix's scale by hand, since the clamps and the double-tap choice
     * read it and not the matrix.
     */
    private float curScale        = 1f;
    private final PointF last     = new PointF();
    private boolean dragging      = false;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector      gestureDetector;

    public ZoomableImageView(Context ctx) { this(ctx, null); }

    public ZoomableImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(ctx,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    float f = d.getScaleFactor();
                    // Example: with curScale 5 and maxScale 6, a factor of 1.5 would give 7.5, so
                    // f becomes 1.2 and curScale ends at exactly 6.
                    float ns = curScale * f;
                    // Clamp scale
                    if (ns < minScale) f = minScale / curScale;
                    if (ns > maxScale) f = maxScale / curScale;
                    curScale *= f;
                    matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                    fixBounds(); setImageMatrix(matrix);
                    return true;
                }
            });

        gestureDetector = new GestureDetector(ctx,
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Toggles zoom: from the fitted scale it zooms to 2.5 times around the tap
                    // point, and from anything more than 0.1 above it, it returns to the fitted
                    // scale.
                    float target = curScale > minScale + 0.1f ? minScale : minScale * 2.5f;
                    float f = target / curScale;
                    curScale = target;
                    matrix.postScale(f, f, e.getX(), e.getY());
                    fixBounds(); setImageMatrix(matrix);
                    return true;
                }
            });
    }

    /** Resets the zoom and fits the image to the view. */
    public void resetZoom() {
        // fitToView recomputes minScale from the view and drawable sizes and sets curScale to
        // match.
        curScale = minScale;
        matrix.reset();
        fitToView();
    }

    public void fitToView() {
        if (getDrawable() == null) return;
        float vw = getWidth(), vh = getHeight();
        if (vw == 0 || vh == 0) return;
        float iw = getDrawable().getIntrinsicWidth();
        float ih = getDrawable().getIntrinsicHeight();
        matrix.reset();
        // The smaller ratio makes the whole image fit; a 2000 by 1000 image in a 1000 by 1000 view
        // gets scale 0.5 and is moved down by 250 to centre it.
        float scale = Math.min(vw / iw, vh / ih);
        minScale = curScale = scale;
        matrix.postScale(scale, scale);
        float dx = (vw - iw * scale) / 2f;
        float dy = (vh - ih * scale) / 2f;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private void fixBounds() {
        matrix.getValues(mVals);
        float tx = mVals[Matrix.MTRANS_X];
        float ty = mVals[Matrix.MTRANS_Y];
        float sx = mVals[Matrix.MSCALE_X];
        float sy = mVals[Matrix.MSCALE_Y];
        if (getDrawable() == null) return;
        float iw = getDrawable().getIntrinsicWidth() * sx;
        float ih = getDrawable().getIntrinsicHeight() * sy;
        float vw = getWidth(), vh = getHeight();
        float cdx = 0, cdy = 0;

        // Example with a 1000 wide view: a 600 wide image at tx 100 is moved by 100 to centre it;
        // a 1500 wide image at tx -600 ends at 900, so it is moved by 100 to close the right gap.
        if (iw <= vw) cdx = (vw - iw) / 2f - tx;
        else if (tx > 0) cdx = -tx;
        else if (tx + iw < vw) cdx = vw - (tx + iw);

        if (ih <= vh) cdy = (vh - ih) / 2f - ty;
        else if (ty > 0) cdy = -ty;
        else if (ty + ih < vh) cdy = vh - (ty + ih);

        matrix.postTranslate(cdx, cdy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan logic, so pinch and double tap work
        // alongside dragging.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning stops while a pinch is in progress, so a pinch does not also drag the
                // image.
                if (dragging && !scaleDetector.isInProgress()) {
                    float dx = event.getX() - last.x;
                    float dy = event.getY() - last.y;
                    last.set(event.getX(), event.getY());
                    matrix.postTranslate(dx, dy);
                    fixBounds(); setImageMatrix(matrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down, where it is now.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(stays), event.getY(stays));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Consumes every event so that this view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Fits only while both scales are still 1, so later size changes do not undo the user's
        // zoom once fitToView has set them.
        if (w > 0 && h > 0 && getDrawable() != null && curScale == 1f && minScale == 1f)
            fitToView();
    }
}
