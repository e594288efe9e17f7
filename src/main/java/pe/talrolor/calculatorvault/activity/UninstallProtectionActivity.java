/*
 * Runs the settings screen that turns uninstall protection on or off through a device-admin grant.
 * Checking the switch shows a confirmation dialog, then the system's add-admin screen with request
 * code 1, and onActivityResult stores the outcome in the "uninstall" preference. Unchecking
 * removes the admin grant. The screen also shows ads and, when the "faceDown" preference is on,
 * runs an accelerometer listener that is registered in onCreate and onResume and unregistered in
 * onStop. onStop also schedules a one-second check that closes this screen and two others, and the
 * adminPending flag stops that check from closing them while the consent screen is in front.
 */
package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.deviceadmin.MyAdmin;
import pe.talrolor.calculatorvault.widget.SwitchButton;

public class UninstallProtectionActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    SwitchButton uninstallToggle;

    /**
     * True from the moment the user checks the switch until a result, onStart or a cancel clears
     * it, so the onStop timer leaves the screens open while the system consent screen covers this
     * one.
     */
    boolean adminPending;

    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    Sensor sensor;
    SensorManager sensorManager;

    /**
     * Face-down action read from the "selectedPos" preference: 0 opens the home screen, 1 launches
     * the stored package, 2 opens the stored URL.
     */
    public int selectedPos;
    String url;
    /**
     * Set on the first face-down reading and never cleared here, so the action runs at most once
     * for each instance of this screen.
     */
    boolean faceDownTriggered;
    private SensorEventListener sensorListener;
    AdView adView;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_uninstall_protection);
        app = (MyApplication) getApplication();
        // An interstitial ad is shown only if one has already loaded; otherwise this call just
        // starts loading one.
        app.createInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        // The banner request is made on every launch, and its container rl_ad is made visible only
        // once an ad has actually loaded.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UninstallProtectionActivity.this.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

        });
        // The listener is created in every case but is registered below only when the face-down
        // preference is on.
        this.sensorListener = new FaceDownListener();

        AppUtils.applyNightMode(this.findViewById(R.id.viewNightMode));
        findViewById(R.id.rlstart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the switch, which goes through
                // onCheckedChanged just as a direct tap would.
                uninstallToggle.setChecked(!uninstallToggle.isChecked());
            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // "hideAd" defaults to true; when it is stored as false, a second request is made on the
        // same AdView and replaces the listener set above.
        if (!prefs.getBoolean("hideAd", true)) {
            this.adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    UninstallProtectionActivity.this.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }
            });
        }
        prefsEditor = prefs.edit();

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdmin.class);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        uninstallToggle = (SwitchButton) findViewById(R.id.uninstall_toggle);
        // The saved state is applied before the listener is attached on the next line, so
        // restoring it neither opens the dialog nor removes the admin grant.
        uninstallToggle.setChecked(prefs.getBoolean("uninstall", false));

        uninstallToggle.setOnCheckedChangeListener(this);

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Face-down detection is used only when the "faceDown" preference is on. It uses the
        // accelerometer at the normal rate. A device without an accelerometer throws
        // on get(0); that is swallowed and detection stays off.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                this.selectedPos = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

    }


    /**
     * Opens the system screen that asks the user to activate MyAdmin; request code 1 is the one
     * onActivityResult handles.
     */
    private void requestDeviceAdmin() {
        Intent intent =

                new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin Permissions Need To Lock Screen Manually By App.");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cleared for every result, so the next onStop check can close the screens again.
        adminPending = false;

        switch (requestCode) {
            case 1:
                // Any result other than RESULT_OK, such as backing out of the system screen,
                // stores false and unchecks the switch, and through onCheckedChanged also removes
                // any admin grant.
                if (resultCode != Activity.RESULT_OK) {
                    prefsEditor.putBoolean("uninstall", false).commit();
                    Toast.makeText(this, "Without permission Protection will not work", Toast.LENGTH_SHORT).show();
                    uninstallToggle.setChecked(false);
                } else if (resultCode == Activity.RESULT_OK) {
                    prefsEditor.putBoolean("uninstall", true).commit();
                    uninstallToggle.setChecked(true);
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the uninstall switch is handled; the commit at the end runs for every id.
        switch (buttonView.getId()) {
            case R.id.uninstall_toggle:
                // Turning the toggle off drops the admin grant right away.
                if (!isChecked) {
                    devicePolicyManager.removeActiveAdmin(adminComponent);
                    prefsEditor.putBoolean("uninstall", false).commit();

                } else {
                    // Set before the dialog appears so that the onStop check, which fires once the
                    // system consent screen covers this one, does not close the screens.
                    adminPending = true;

                    new SweetAlertDialog(UninstallProtectionActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Administrator Permission?")
                            .setContentText("This app uses Device Administrator Permission for prevent accidental uninstall of this " + getString(R.string.app_name) + "! \nDo You want to enable this permission?")
                            .setConfirmText("Yes,Enable it!")
                            .setCancelText("No,Cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // The switch stays checked while the system screen is open,
                                    // and onActivityResult then confirms it or unchecks it.
                                    requestDeviceAdmin();
                                    sDialog.cancel();
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Unchecking here goes through onCheckedChanged again and
                                    // removes any admin grant. No consent flow follows, so leaving
                                    // the app closes it again.
                                    adminPending = false;
                                    uninstallToggle.setChecked(false);
                                    prefsEditor.putBoolean("uninstall", false).commit();
                                    sDialog.cancel();
                                }
                            })
                            .show();
                }
                break;
        }

        // Commits any edits still pending; each branch above already commits its own change.
        prefsEditor.commit();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();

    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // The exit animation is applied on every pause, not only when the screen finishes.
        overridePendingTransition(0, R.anim.exit);

        super.onPause();

    }


    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }

        try {
            if (this.sensorManager != null) {
                // Registers the listener again after onStop removed it; sensorManager is set only
                // when face-down was on at creation.
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each return to the foreground starts with adminPending false, whether from the consent
        // screen or another app.
        adminPending = false;
    }

    @Override
    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }

        // The check is scheduled only when the telephony service was obtained in onCreate.
        if (telephonyManager != null) {
            final Timer timer = new Timer();

            // Runs once on the Timer's own background thread, 1000 ms after the screen stops.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        // When a call is ringing or another package is in the foreground, and no
                        // admin request is pending, this screen is closed along with the static
                        // MainActivity and AppSettingActivity instances. If any step throws, the
                        // steps after it are skipped and the catch below swallows the error.
                        if ((AppUtils.isPhoneRinging(telephonyManager) || (!AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName()))) && !adminPending) {
                            MainActivity.instance.finish();
                            AppSettingActivity.instance.finish();
                            finish();
                        }
                        // With the screen off, the calculator screen is opened and all three
                        // screens are closed, whatever the value of adminPending.
                        if (!AppUtils.isScreenInteractive(powerManager)) {

                            startActivity(new Intent(getApplicationContext(), Activity_Calc.class));
                            MainActivity.instance.finish();
                            AppSettingActivity.instance.finish();
                            finish();
                        }
                    } catch (Exception e) {

                    }
                    // Cancelling stops the Timer's thread; it runs even when the checks above
                    // threw.
                    timer.cancel();
                }
            }, 1000);
        }
        super.onStop();
    }


    /**
     * Fires the chosen face-down action when gravity points out of the screen's back.
     */
    class FaceDownListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the axis out of the screen in m/s²; lying face
                // down gives about -9.8, so for example z = -9.6 passes the -10 < z < -9 window,
                // while a face-up reading of 9.8 fails it.
                float z = event.values[2];

                if (((z <= 9.0F) || (z >= 10.0F)) && (z > -10.0F) && (z < -9.0F) && (!UninstallProtectionActivity.this.faceDownTriggered)) {
                    UninstallProtectionActivity.this.faceDownTriggered = true;
                    if (UninstallProtectionActivity.this.selectedPos == 1) {
                        // The stored package name defaults to null when the preference was never
                        // set.
                        AppUtils.launchApp(UninstallProtectionActivity.this.getApplicationContext(), UninstallProtectionActivity.this.getPackageManager(), UninstallProtectionActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (UninstallProtectionActivity.this.selectedPos == 2) {
                        UninstallProtectionActivity.this.url = UninstallProtectionActivity.this.prefs.getString("URL_Name", null);
                        // A missing URL or any failure to start the viewer is swallowed by the
                        // catch below, and faceDownTriggered stays true.
                        UninstallProtectionActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UninstallProtectionActivity.this.url)));
                    }
                    if (UninstallProtectionActivity.this.selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK starts the home screen in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        UninstallProtectionActivity.this.startActivity(intent);
                    }
                }
            } catch (Exception ignored) {
            }
        }

    }
}
