package pe.talrolor.calculatorvault.ImageSelect;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image of one preview page. It fits the picture to the page, zooms with a pinch or a double
 * tap and pans while zoomed. While zoomed the pager is kept from swiping, so a pan does not turn
 * the page; HackyViewPager swallows the errors multi-touch can cause in the pager.
 */
public class PagerImageView extends ImageView {

    /**
     * The largest zoom relative to the fitted picture.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PagerImageView(Context context) {
        super(context);
        init(context);
    }

    public PagerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect in MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getZoom();
                float factor = detector.getScaleFactor();
                // Keeps the zoom between the fitted size and MAX_ZOOM.
                if (scale * factor < 1f) factor = 1f / scale;
                // For example, at zoom 3.5 a pinch factor of 1.5 would reach 5.25, so the factor
                // becomes 4 / 3.5 ≈ 1.14.
                if (scale * factor > MAX_ZOOM) factor = MAX_ZOOM / scale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the zoom: any zoom goes back to the fit, and the fitted
                // size zooms in around the tap.
                if (getZoom() > 1f) {
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoom() > 1f) {
                    // The scroll distances are old minus new positions, so they are negated to
                    // move the picture with the finger.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    /**
     * Reads only the zoom on top of the fit (1 means fitted), taken from the X scale and so
     * assuming an even scale without rotation.
     */
    private float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Fits the drawable inside the view, centred, and forgets any zoom. */
    private void fitImage() {
        zoomMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the size is 0 and the base stays identity; onSizeChanged fits the picture
        // again once there is a size.
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, width, height);
            // CENTER keeps the aspect ratio and centres the picture, leaving bars on one axis.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed picture over the view (no empty edge while it is larger than the view). */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // The zoom is applied on top of the fit.
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            int width = getWidth(), height = getHeight();
            // A picture narrower than the view is centred; a wider one is shifted only to close an
            // empty edge. For example, with a width of 1000 and an 800-wide picture at left 50, dx
            // = 100 - 50 = 50.
            if (rect.width() <= width) dx = (width - rect.width()) / 2 - rect.left;
            else if (rect.left > 0) dx = -rect.left;
            else if (rect.right < width) dx = width - rect.right;
            if (rect.height() <= height) dy = (height - rect.height()) / 2 - rect.top;
            else if (rect.top > 0) dy = -rect.top;
            else if (rect.bottom < height) dy = height - rect.bottom;
            // The shift is kept in zoomMatrix as well, so the next gesture starts from the
            // corrected place.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinches, double taps and pans are all tracked.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // Only a zoomed picture or a pinch keeps the pager from taking the gesture.
            getParent().requestDisallowInterceptTouchEvent(getZoom() > 1f || event.getPointerCount() > 1);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
