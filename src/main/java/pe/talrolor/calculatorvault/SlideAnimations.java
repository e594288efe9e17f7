/*
 * Plays the slid_up or slid_down animation resource on a view and sets the view's visibility to
 * match the direction.
 */
package pe.talrolor.calculatorvault;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class SlideAnimations {

    public static void slideUp(View view, Context context) {

        Animation bottomUp = AnimationUtils.loadAnimation(context,
                R.anim.slid_up);

        view.startAnimation(bottomUp);
        // The view is made visible right after its animation starts, so it shows while sliding in.
        view.setVisibility(View.VISIBLE);
    }

    public static void slideDown(View view, Context context) {

        Animation downside = AnimationUtils.loadAnimation(context,
                R.anim.slid_down);

        view.startAnimation(downside);
        view.setVisibility(View.GONE);
    }
}
