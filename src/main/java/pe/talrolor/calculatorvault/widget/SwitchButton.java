package pe.talrolor.calculatorvault.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings rows. As a CompoundButton it reports itself to a
 * CompoundButton.OnCheckedChangeListener, and a programmatic setChecked fires the listener only
 * when the state changes.
 */
public class SwitchButton extends SwitchCompat {

    /**
     * This adds nothing to SwitchCompat. The constructors let it be built in code or inflated from
     * layouts.
     */
    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
