/*
 * Intercepts every touch aimed at its children and treats a down followed by an up inside its
 * bounds as a click. performClick then animates a circle growing from the touch point to the
 * farthest corner, and draw() paints it over the children. When the animation ends, the radius and
 * touch point are reset and the listener is told.
 */
package pe.talrolor.calculatorvault.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A tile container that draws a circle growing from the touch point when tapped, and tells its
 * listener once the ripple has finished.
 */
public class RippleView extends RelativeLayout {

    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView rippleView);
    }

    /**
     * Ripple length in milliseconds.
     */
    private static final int RIPPLE_DURATION = 300;
    private static final int RIPPLE_COLOR = 0x55FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener onRippleCompleteListener;
    private ValueAnimator animator;
    /**
     * -1 means no touch point; startRipple then grows the circle from the centre.
     */
    private float touchX = -1;
    private float touchY = -1;
    private float radius;

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Without this the layout may skip its own draw() and the ripple would never show.
        setWillNotDraw(false);
        setClickable(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RIPPLE_COLOR);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.onRippleCompleteListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children never see touches, so the whole tile behaves as one button.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // Lifting the finger outside the view, after dragging off it, gives no click and
                // no ripple.
                if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
                    touchX = event.getX();
                    touchY = event.getY();
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
        }
        // Returning true for MOVE and other actions keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    public boolean performClick() {
        // The click listener runs first, and the ripple's completion listener is called later,
        // when the animation ends.
        boolean handled = super.performClick();
        startRipple();
        return handled;
    }

    private void startRipple() {
        // A click during a running ripple starts no second one, so the completion listener is
        // called once for that animation.
        if (animator != null && animator.isRunning()) {
            return;
        }
        if (touchX < 0 || touchY < 0) {
            touchX = getWidth() / 2f;
            touchY = getHeight() / 2f;
        }
        // Distance to the farthest corner, so the circle covers the whole view; in a 200 by 100
        // view, a touch at (50,20) gives hypot(150, 80) = 170.
        float maxRadius = (float) Math.hypot(Math.max(touchX, getWidth() - touchX), Math.max(touchY, getHeight() - touchY));
        animator = ValueAnimator.ofFloat(0f, maxRadius);
        animator.setDuration(RIPPLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The circle disappears, and a later click with no touch point uses the centre
                // again.
                radius = 0;
                touchX = -1;
                touchY = -1;
                invalidate();
                if (onRippleCompleteListener != null) {
                    onRippleCompleteListener.onRippleComplete(RippleView.this);
                }
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super so the circle lies over the children.
        super.draw(canvas);
        if (radius > 0) {
            canvas.drawCircle(touchX, touchY, radius, paint);
        }
    }
}
