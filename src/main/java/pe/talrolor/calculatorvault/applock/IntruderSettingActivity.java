/*
 * Settings screen for intruder detection, where two switches and a try-count picker write straight
 * to the default shared preferences. onCreate fills the views from stored values and makes this
 * activity both the click and the check listener, so a row tap flips its switch and the switch
 * change is saved in onCheckedChanged. When the face-down preference is set, an accelerometer
 * listener runs between onResume and onStop and fires one configured action. onStop also schedules
 * a one-second check that closes the app's screens once the user has left the app, a call rings or
 * the screen is off.
 */
package pe.talrolor.calculatorvault.applock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.rey.material.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.widget.SwitchButton;

public class IntruderSettingActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * muteSwitch is stored under "isMute" and enableSwitch under "isSelfie", and both default to
     * true when nothing is stored.
     */
    SwitchButton muteSwitch, enableSwitch;
    TextView intruderText, tryCountText;
    View enableRow, soundRow, nightModeView;
    TelephonyManager telephonyManager;
    MyApplication app;
    PowerManager powerManager;
    SensorManager sensorManager;
    Sensor mySensor;
    private SensorEventListener sensorListener;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Chooses the face-down action: 0 goes home, 1 launches a stored package and 2 opens a stored
     * URL. It is read from "selectedPos" in onCreate.
     */
    public int selectedAction;
    /**
     * Set on the first face-down reading and never cleared here, so the action fires at most once
     * per activity instance.
     */
    boolean faceDownHandled;
    String url;
    /**
     * Kept so the previous sound can be released before a new one plays, and the last one in
     * onDestroy.
     */
    MediaPlayer shutterPlayer;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the two switches are handled, and any other id still reaches commit with nothing
        // new to write.
        switch (buttonView.getId()) {
            case R.id.enable_btn: {
                editor.putBoolean("isSelfie", isChecked);
                break;
            }
            case R.id.shutter_btn: {
                editor.putBoolean("isMute", isChecked);
                break;
            }
        }
        // commit writes synchronously, so the value is stored before this returns.
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tryCount: {
                // Each label starts with its count. There is no 9, so the last item stores 10.
                CharSequence[] tryCountLabels = {"1 times", "2 times", "3 times", "4 times", "5 times", "6 times", "7 times", "8 times", "10 times"};
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                else
                    builder = new AlertDialog.Builder(this);
                builder.setTitle("Wrong Password attempts");
                builder.setItems(tryCountLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        tryCountText.setText(tryCountLabels[which]);
                        // The count is the text before the first space, so "3 times" splits into
                        // "3" and "times" and stores 3.
                        editor.putInt("tryCount", Integer.parseInt(tryCountLabels[which].toString().split(" ")[0]));
                        editor.commit();
                    }
                });
                builder.create().show();
                break;
            }
            case R.id.rl_help: {
                // Releases the player from an earlier tap so that only one MediaPlayer is held at
                // a time.
                if (shutterPlayer != null) {
                    shutterPlayer.release();
                }
                shutterPlayer = MediaPlayer.create(getApplicationContext(), R.raw.shuttersound);
                shutterPlayer.start();
                final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
                final View dialogView = getLayoutInflater().inflate(R.layout.selfie_dialog, null);
                dialogView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogView);
                dialog.show();
                // The dialog view fades out, and FadeInListener fades it back in when that
                // animation ends, which makes it blink after the shutter sound.
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
                fadeOut.setAnimationListener(new FadeInListener(dialogView));
                dialogView.startAnimation(fadeOut);
                break;
            }
            case R.id.rlSound: {
                // Tapping the row toggles the switch, and setChecked then calls onCheckedChanged,
                // which saves the new value.
                muteSwitch.setChecked(muteSwitch.isChecked() ? false : true);
                break;
            }
            case R.id.rlEnable: {
                enableSwitch.setChecked(enableSwitch.isChecked() ? false : true);
                break;
            }
        }
    }


//**************************ON CREATE START*****************************
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before setContentView so the flag is on the window from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_intruder_setting);
        app = (MyApplication) this.getApplication();
        // An interstitial is shown here only if one has already loaded; otherwise nothing is shown
        // at this point.
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }

        NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Set an AdListener for the AdView.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad row stays hidden until an ad has actually loaded.
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        nightModeView = findViewById(R.id.viewNightMode);
        sensorListener = new FaceDownListener();
        AppUtils.setVisibleIfNightMode(nightModeView);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        intruderText = (TextView) findViewById(R.id.tvIntruder);
        // The default of true matches the enable switch default below, so the text and the switch
        // agree when nothing is stored.
        intruderText.setText("Intruder Detector is turned " + (prefs.getBoolean("isSelfie", true) ? "ON" : "OFF"));
        tryCountText = (TextView) findViewById(R.id.tvCount);
        // Shows 2 when no count has been saved.
        tryCountText.setText(prefs.getInt("tryCount", 2) + " times");
        enableSwitch = (SwitchButton) findViewById(R.id.enable_btn);
        muteSwitch = (SwitchButton) findViewById(R.id.shutter_btn);
        enableSwitch.setChecked(prefs.getBoolean("isSelfie", true));
        muteSwitch.setChecked(prefs.getBoolean("isMute", true));
        // Listeners are attached after setChecked so the initial values don't trigger writes back
        // to prefs.
        enableSwitch.setOnCheckedChangeListener( this);
        muteSwitch.setOnCheckedChangeListener( this);
        enableRow = findViewById(R.id.rlEnable);
        soundRow = findViewById(R.id.rlSound);
        findViewById(R.id.rl_tryCount).setOnClickListener( this);
        findViewById(R.id.rl_help).setOnClickListener( this);
        enableRow.setOnClickListener( this);
        soundRow.setOnClickListener( this);
        try {
            // The sensor is set up only when face-down is enabled. Otherwise sensorManager stays
            // null, and onResume and onStop skip it.
            if (prefs.getBoolean("faceDown", false)) {
                selectedAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // Takes the first accelerometer. An empty list throws here, the catch swallows it,
                // and registerListener is never reached.
                mySensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, mySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }
//*************************END ONCREATE*********************************

    @Override
    protected void onDestroy() {
        // Frees the last shutter sound player.
        if (shutterPlayer != null) {
            shutterPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Reads accelerometer values and runs the selected action once the device lies face down.
     */
    class FaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z-axis acceleration in m/s², which reads about -9.8 when the
                // device lies face down.
                float z = event.values[2];
                // gravity on the z axis close to -9.8 means the device lies face down
                if ((z <= 9.0f || z >= 10.0f) && z > -10.0f && z < -9.0f && !faceDownHandled) {
                    faceDownHandled = true;
                    // The three checks are separate ifs, but selectedAction holds a single value,
                    // so at most one of them runs.
                    if (selectedAction == 1) {
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }
                    if (selectedAction == 2) {
                        url = prefs.getString("URL_Name", null);
                        // A failure here, such as no activity that can handle the URL, is caught
                        // and ignored below.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    if (selectedAction == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // Sends the user to the home screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a fade-in on the given view when the fade-out attached to it ends.
     */
    class FadeInListener implements Animation.AnimationListener {
        private final View view;

        FadeInListener(View view) {
            this.view = view;
        }

        public void onAnimationEnd(Animation animation) {
            view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    @Override
    protected void onResume() {
        try {
            // Re-registers the listener after onStop removed it, but only if onCreate set up the
            // sensor.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, mySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                // Stops sensor readings while the activity isn't visible, pairing with the
                // registration in onResume.
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            // After one second, checks why the activity stopped. The timer cancels itself after
            // this single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        // Leaving the app or an incoming call finishes this screen and each other
                        // open app screen that has a live instance, closing the app's screen
                        // stack.
                        if (AppUtils.isPhoneRinging(telephonyManager) || !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            if (Activity_AppLists.instance != null) {
                                Activity_AppLists.instance.finish();
                            }
                            if (Activity_AppLockSettings.instance != null) {
                                Activity_AppLockSettings.instance.finish();
                            }
                            if (AppIntruderActivity.instance != null) {
                                AppIntruderActivity.instance.finish();
                            }
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            MainActivity.instance.finish();
                        }
                        // A screen that is off also finishes the screens and then opens
                        // Activity_Calc. Both blocks can run in the same pass.
                        if (!AppUtils.isScreenInteractive(powerManager)) {
                            finish();
                            if (Activity_AppLists.instance != null) {
                                Activity_AppLists.instance.finish();
                            }
                            if (Activity_AppLockSettings.instance != null) {
                                Activity_AppLockSettings.instance.finish();
                            }
                            if (AppIntruderActivity.instance != null) {
                                AppIntruderActivity.instance.finish();
                            }
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            MainActivity.instance.finish();
                            // CLEAR_TOP drops any activities above an existing Activity_Calc in
                            // the task.
                            Intent intent = new Intent(getApplicationContext(), Activity_Calc.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timer.cancel();
                }
            }, 1000);
        }
        super.onStop();
    }
}
