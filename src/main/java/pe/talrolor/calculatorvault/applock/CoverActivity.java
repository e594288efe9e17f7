/*
 * Keeps the switch and the "isFakeCover" preference in step. Every change goes through
 * onCheckedChanged, whether it comes from the switch, from a tap on its row or from a passed
 * trial, so one place saves the value and shows the toast. The static instance lets other screens
 * finish this one. onStop schedules a one-shot check that closes the app-lock screens when the
 * user has left.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.widget.SwitchButton;

/**
 * Fake cover setting: the switch turns "isFakeCover" on or off, which makes the lock screen first
 * show a fake "has stopped" message that only a left-to-right swipe on its button removes. "Try
 * it" opens CoverTrialActivity to practise the swipe; passing it turns the cover on.
 */
public class CoverActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so
     * closeScreens elsewhere never finishes a stale screen.
     */
    public static CoverActivity instance;
    SwitchButton fakeCoverSwitch;
    SharedPreferences prefs;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.applock_fake_cover);
        instance = this;
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        fakeCoverSwitch = (SwitchButton) findViewById(R.id.fake_cover_btn);
        // set before the listener, so restoring the state writes nothing
        fakeCoverSwitch.setChecked(prefs.getBoolean("isFakeCover", false));
        fakeCoverSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlFakeCover).setOnClickListener(this);
        findViewById(R.id.btnTry).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                onBackPressed();
                break;
            case R.id.rlFakeCover:
                // Toggling the switch fires onCheckedChanged, so a tap on the row saves the
                // preference by the same path as the switch itself.
                fakeCoverSwitch.setChecked(!fakeCoverSwitch.isChecked());
                break;
            case R.id.btnTry:
                // Request code 333 is the one onActivityResult checks for the trial's outcome.
                startActivityForResult(new Intent(getApplicationContext(), CoverTrialActivity.class), 333);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // commit writes synchronously, so a lock screen that reads the preference right afterwards
        // already sees the new value.
        prefs.edit().putBoolean("isFakeCover", isChecked).commit();
        Toast.makeText(getApplicationContext(), "Fake cover " + (isChecked ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the swipe was done right
        if (requestCode == 333 && resultCode == RESULT_OK) {
            // When the cover is already on, the user is only praised; otherwise setChecked(true)
            // goes through onCheckedChanged, which saves the preference and shows "Fake cover
            // enabled".
            if (fakeCoverSwitch.isChecked())
                Toast.makeText(getApplicationContext(), "Well done! That is how the fake cover opens.", Toast.LENGTH_SHORT).show();
            else
                fakeCoverSwitch.setChecked(true);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced this one, and it must stay reachable.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // As on the other app-lock screens: a second after leaving, close the open screens if a
        // call rings, another app is in front or the screen is off (then the calculator shows).
        if (telephonyManager != null) {
            // Each stop creates its own timer; cancel at the end of the task stops the timer
            // thread after the single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Either a ringing phone or any other package in front counts as leaving,
                        // and both close the screens.
                        if (AppUtils.isPhoneRinging(telephonyManager) || !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())) {
                            closeScreens();
                        }
                        // Checked separately from the test above, so with the screen off the
                        // screens are closed and the calculator is brought up, even if the first
                        // test already closed them.
                        if (!AppUtils.isScreenInteractive(powerManager)) {
                            closeScreens();
                            Intent intent = new Intent(getApplicationContext(), Activity_Calc.class);
                            // CLEAR_TOP brings back an existing calculator and removes the
                            // activities above it, instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Any failure is only printed, and the timer is still cancelled after it.
                        e.printStackTrace();
                    }
                    timer.cancel();
                }
            }, 1000);
        }
        super.onStop();
    }

    /**
     * Finishes this screen and each other app-lock or vault screen whose static instance is still
     * set; each is null-checked because those screens may already be closed.
     */
    void closeScreens() {
        finish();
        if (Activity_AppLists.instance != null)
            Activity_AppLists.instance.finish();
        if (Activity_AppLockSettings.instance != null)
            Activity_AppLockSettings.instance.finish();
        if (AppSettingActivity.instance != null)
            AppSettingActivity.instance.finish();
        if (MainActivity.instance != null)
            MainActivity.instance.finish();
    }
}
