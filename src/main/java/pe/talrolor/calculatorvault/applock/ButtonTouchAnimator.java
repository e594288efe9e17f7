/*
 * Plays the scale_btn animation on the view it is attached to for every touch event it receives
 * (down, move and up each restart it), and never consumes the event.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import pe.talrolor.calculatorvault.R;

public class ButtonTouchAnimator implements View.OnTouchListener {

    Context context;

    public ButtonTouchAnimator(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_btn);
        v.startAnimation(animation);
        // Returning false leaves the event unconsumed, so the view's own click listener still
        // fires.
        return false;
    }
}
