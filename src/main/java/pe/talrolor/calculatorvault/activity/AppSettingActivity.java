/*
 * Shows a settings screen where each row either toggles a switch whose state is written to the
 * default shared preferences, or opens a dialog or another activity. Rows that hold a switch flip
 * it from onClick, and the change then lands in onCheckedChanged, which stores the flag and
 * applies its side effect. The face-down feature ties several parts together: an action index kept
 * as selectedPos (0 go to the home screen, 1 launch a picked app, 2 open a website), the dialogs
 * that set it, and an accelerometer listener that runs it when the device lies face down. onStop
 * schedules a one-shot check one second later that closes this screen and MainActivity when the
 * phone rings or another package is in front, and opens Activity_Calc when the screen is no longer
 * interactive.
 */
package pe.talrolor.calculatorvault.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.adapter.ApplicationInfoAdapter;
import pe.talrolor.calculatorvault.applock.Activity_AppLockSettings;
import pe.talrolor.calculatorvault.widget.SwitchButton;

public class AppSettingActivity extends Activity
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        RadioDialogFragment.OnOptionSelectedListener {

    /**
     * Set in onCreate before the AppUtils calls that take it as the activity, and used again by
     * the hint row in onClick.
     */
    public static AppSettingActivity instance;
    MyApplication app;
    int pendingPos;
    /**
     * Option index last chosen in RadioDialogFragment, or the saved selectedPos when an earlier
     * pick is still pending.
     */
    public int selectedAction;
    /**
     * Saved face-down action under the key selectedPos: 0 home screen, 1 the package in
     * Package_Name, 2 the address in URL_Name; onCreate picks the summary text from it and the
     * sensor listener picks the action.
     */
    public int selectedPos;
    String selectedPackage;
    String websiteUrl;
    String savedUrl;
    /**
     * Becomes true on the first face-down reading; while it is true, later face-down readings skip
     * the action, so it does not repeat on every sensor event.
     */
    boolean faceDownTriggered;
    /**
     * Filled from the accelerometer lookup in onCreate and checked before the face-down switch may
     * turn on.
     */
    boolean hasAccelerometer;
    /**
     * Mirrors the stored faceDown flag and decides whether onCreate, onResume and onStop register
     * or unregister the sensor listener.
     */
    boolean faceDownEnabled;
    /**
     * Set after an app is picked or a website is opened by the sensor, and cleared when the
     * website dialog is cancelled or given an invalid address.
     */
    boolean pendingSelection;
    TextView recoveryEmailText;

    SwitchButton equalSwitch;
    SwitchButton fingerSwitch;
    SwitchButton nightSwitch;
    SwitchButton faceDownSwitch;

    TextView intervalText;

    TextView faceDownActionText;

    KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    /**
     * A single editor is shared by every handler; each change is followed by commit, which writes
     * synchronously.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    SensorManager sensorManager;
    Sensor accelerometer;
    private SensorEventListener sensorListener;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    View nightModeView;
    View.OnClickListener disabledClickListener;

    @TargetApi(21)
    private void showIntervalDialog() {
        final CharSequence[] items = {"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        final int[] intervals = {1, 2, 4, 8, 20, 40, 60};
        AlertDialog.Builder builder;
        // From API 21 the dialog uses the app's own alert style; older releases get the default
        // theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Select Slideshow Interval");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                intervalText.setText(items[item]);
                editor.putInt("interval", intervals[item]);
                editor.commit();
            }
        });
        builder.create().show();
    }

    /**
     * Returns a new list of the installed applications that have a launch intent, in the order the
     * package manager reports them; it is empty when none qualify, which leaves the picker list
     * empty.
     */
    public List<ApplicationInfo> getLaunchableApps(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        // Apps with no launcher intent are skipped, so every
        // listed package can be started by launchApp.
        List installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList launchableApps = new ArrayList();
        Iterator iterator = installedApps.iterator();
        // The loop ends only through the return once the iterator runs out.
        while (true)
        {
            if (!iterator.hasNext())
                return launchableApps;
            ApplicationInfo appInfo = (ApplicationInfo)iterator.next();
            if (packageManager.getLaunchIntentForPackage(appInfo.packageName) != null)
                launchableApps.add(appInfo);
        }
    }


    @TargetApi(21)
    public void showWebsiteDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("New Website");
        builder.setMessage("Enter your URL here")
                .setPositiveButton("OK", null)
                .setNegativeButton("CANCEL", null);
        builder.setCancelable(false);
        EditText urlInput = new EditText(getApplicationContext());
        urlInput.setTextColor(Color.BLACK);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        AlertDialog dialog = builder.create();
        dialog.setView(urlInput);
        dialog.setOnShowListener(new WebsiteDialogListener(dialog, urlInput));
        dialog.show();
    }

    @Override
    public void onPositionSelected(int position) {
        this.selectedAction = position;
        switch (position) {
            default:
                return;
            case 0:
                this.selectedPos = 0;
                this.editor.putString("CloseAppIns", "CLS_APP");
                this.editor.putInt("selectedPos", this.selectedPos);
                this.editor.commit();
                faceDownActionText.setText(getResources().getString(R.string.action_close_app));
                return;
            case 1:
                showAppPicker();
                // showAppPicker returns as soon as the dialog is shown, so this test sees
                // pendingSelection as left by an earlier pick, not by the one just opened.
                if (pendingSelection) {
                    selectedAction = selectedPos;
                } else {
                    selectedAction = position;
                }
                return;
            case 2:
                showWebsiteDialog();
                if (pendingSelection) {
                    selectedAction = selectedPos;
                } else {
                    selectedAction = position;
                }
        }
    }

    /**
     * A tap in the list stores the package name and its label, sets selectedPos to 1 and commits
     * before dismissing, so the sensor listener can launch that package later.
     */
    public void showAppPicker()
    {
        ApplicationInfoAdapter adapter = new ApplicationInfoAdapter(this, getLaunchableApps(this), getPackageManager());
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.app_layout);
        ListView appList = (ListView)dialog.findViewById(R.id.lvApp);
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                ApplicationInfo appInfo = (ApplicationInfo)parent.getAdapter().getItem(pos);
                selectedPackage = appInfo.packageName;
                editor.putString("Package_Name", selectedPackage);
                // The label is loaded now and saved as a string so onCreate can rebuild the
                // summary without the package manager.
                editor.putString("app_name", "" + appInfo.loadLabel(getPackageManager()));
                pendingSelection = true;
                selectedPos = 1;
                editor.putInt("selectedPos", selectedPos);
                editor.commit();
                pendingPos = 1;
                dialog.dismiss();
                faceDownActionText.setText(getResources().getString(R.string.action_another_app) + preferences.getString("app_name", ""));
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 87 && resultCode == RESULT_OK) {
            recoveryEmailText.setText(preferences.getString("regEmail", "you did not set any e-mailId to recover password"));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {

            case R.id.equal_btn:
                editor.putBoolean("IsNeedEqual", isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), "Remember to press = button after enter correct password into calculator", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.finger_btn:
                editor.putBoolean("isFinger", isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), "Fingerprint enabled for calculator and App lock", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Fingerprint Disabled", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.night_btn:
                // Keeps the static flag, which onCreate fills through
                // AppUtils.loadNightModePreference, in step with the stored value.
                AppUtils.isNightMode = isChecked;
                editor.putBoolean("isNightMode",isChecked);
                if (!isChecked) {
                    // Turning off only fades the overlay to transparent without changing its
                    // visibility, which is why turning on sets VISIBLE before fading back in.
                    nightModeView.animate().alpha(0f);

                } else {
                    nightModeView.setVisibility(View.VISIBLE);
                    nightModeView.animate().alpha(1);
                }
                break;

            case R.id.face_btn:
                if (isChecked) {
                    // With no accelerometer the switch is flipped back, which calls this method
                    // again with false and stores faceDown as false; faceDownEnabled is still
                    // false then, so nothing is unregistered.
                    if (!hasAccelerometer) {
                        Toast.makeText(getApplicationContext(), "Accelerometer sensor is not preset to avail this function.", Toast.LENGTH_LONG).show();
                        faceDownSwitch.setChecked(false);
                    } else {
                        editor.putBoolean("faceDown", true);
                        editor.commit();
                        faceDownEnabled = true;
                        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                } else {
                    editor.putBoolean("faceDown", false);
                    editor.commit();
                    // Unregistering only when the flag was on matches registration, which happens
                    // only while faceDownEnabled is true.
                    if (faceDownEnabled) {
                        sensorManager.unregisterListener(sensorListener);
                    }
                    faceDownEnabled = false;
                }
                break;
        }
        // Saves the putBoolean from the equal, finger and night cases; the face case has already
        // committed.
        this.editor.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlHint:
                AppUtils.showForgetPasswordHint(instance);
                break;
            case R.id.rlBack:
                onBackPressed();
                break;

            case R.id.rl_policy:
                Uri uri = Uri.parse("http://policy.example/privacy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "You can See Policy from Google Play Store!", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.rl_changePassword:
                startActivity(new Intent(getApplicationContext(), ChangePasscodeActivity.class));
                overridePendingTransition(0, R.anim.exit);
                break;

            case R.id.rlFaceDown:
                this.faceDownSwitch.setChecked(!this.faceDownSwitch.isChecked());
                break;
            case R.id.rlEqual:
                this.equalSwitch.setChecked(!this.equalSwitch.isChecked());
                break;

            case R.id.rlFingerMode:
                this.fingerSwitch.setChecked(!this.fingerSwitch.isChecked());
                break;

            case R.id.rlNightMode:
                this.nightSwitch.setChecked(!this.nightSwitch.isChecked());
                break;

            case R.id.rl_interval:
                showIntervalDialog();
                break;
            case R.id.rlFaceDownAction:
                FragmentManager fm = this.getFragmentManager();
                RadioDialogFragment radioDialog = new RadioDialogFragment();
                Bundle bundle = new Bundle();
                // The saved index goes in as the position argument of RadioDialogFragment, whose
                // choice comes back through onPositionSelected.
                bundle.putInt("position", this.selectedPos);
                radioDialog.setArguments(bundle);
                radioDialog.show(fm, "alert_dialog_radio");
                break;
            case R.id.rl_uninstall_protection:
                editor.putBoolean("isNew", false);
                editor.commit();
                startActivity(new Intent(getApplicationContext(), UninstallProtectionActivity.class));
                break;
            case R.id.rl_rateApp:
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName())));
                break;
            case R.id.rl_recovery:
                Intent i = new Intent(getApplicationContext(), SetEmailActivity.class);
                i.putExtra("fromReset", true);
                // Code 87 is checked in onActivityResult to refresh the e-mail label.
                startActivityForResult(i, 87);
                overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
                break;
            case R.id.btnApplocksettings:
                startActivity(new Intent(getApplicationContext(), Activity_AppLockSettings.class));
                overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept awake while settings are open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        overridePendingTransition(R.anim.scale_up, R.anim.exit);
        app = (MyApplication) getApplication();
        app.createInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        // Must be set before AppUtils.loadNightModePreference receives it below.
        instance = this;
        pendingSelection = false;
        sensorListener = new FaceDownSensorListener();
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        nightModeView = findViewById(R.id.viewNightMode);

        NativeExpressAdView adView = (NativeExpressAdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        // The rl_ad container is made visible only once an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        findViewById(R.id.rl_policy).setOnClickListener(this);
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rlNightMode).setOnClickListener(this);
        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);

        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);

        // Each switch gets its saved state before its listener is attached, so restoring state
        // neither rewrites preferences nor shows toasts.
        nightSwitch = (SwitchButton) this.findViewById(R.id.night_btn);
        AppUtils.loadNightModePreference(instance);
        nightSwitch.setChecked(AppUtils.isNightMode);
        AppUtils.setVisibleIfNightMode(nightModeView);

        fingerSwitch = (SwitchButton) this.findViewById(R.id.finger_btn);
        nightSwitch.setOnCheckedChangeListener(this);
        faceDownSwitch = (SwitchButton) this.findViewById(R.id.face_btn);
        faceDownEnabled = preferences.getBoolean("faceDown", false);
        faceDownSwitch.setChecked(faceDownEnabled);
        faceDownSwitch.setOnCheckedChangeListener(this);
        equalSwitch = (SwitchButton) this.findViewById(R.id.equal_btn);
        equalSwitch.setChecked(preferences.getBoolean("IsNeedEqual", false));
        equalSwitch.setOnCheckedChangeListener(this);

        TextView tvQue = (TextView) findViewById(R.id.tvQue);
        String question = preferences.getString("que", "Doesn't save any question yet.");
        tvQue.setText(question);

        TextView tvAns = (TextView) findViewById(R.id.tvAns);
        String answer = preferences.getString("ans", "default");
        tvAns.setText(answer);

        View fingerRow = findViewById(R.id.rlFingerMode);
        // Fingerprint APIs exist from API 23. The checks run in order: hardware, permission,
        // enrolled prints, secure lock screen; only when all pass is the row made clickable and
        // the switch given its saved state and listener. In the other branches no change listener
        // is attached, so the switch's state is never saved.
        if (Build.VERSION.SDK_INT >= 23) {
            this.keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            this.fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (!this.fingerprintManager.isHardwareDetected()) {
                this.fingerSwitch.setClickable(false);
                this.fingerSwitch.setEnabled(false);
                fingerRow.setTag("Suitable FingerPrint hardware not detected in your phone");
                fingerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
                    }
                });

                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled", Toast.LENGTH_SHORT).show();
            } else if (!this.fingerprintManager.hasEnrolledFingerprints()) {
                fingerRow.setTag("Please set atLeast one fingerprint on your phone");
                fingerRow.setOnClickListener(this.disabledClickListener);
                this.fingerSwitch.setClickable(false);
                this.fingerSwitch.setEnabled(false);
                Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings", Toast.LENGTH_SHORT).show();
            } else if (!this.keyguardManager.isKeyguardSecure()) {
                Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings", Toast.LENGTH_SHORT).show();
            } else {
                fingerRow.setOnClickListener(this);
                this.fingerSwitch.setChecked(preferences.getBoolean("isFinger", false));
                this.fingerSwitch.setOnCheckedChangeListener(this);
            }
        } else {
            this.fingerSwitch.setClickable(false);
            this.fingerSwitch.setEnabled(false);
            fingerRow.setTag("Suitable FingerPrint hardware not detected in your phone");
            fingerRow.setOnClickListener(this.disabledClickListener);
        }

        this.recoveryEmailText = (TextView) findViewById(R.id.textView5);
        this.recoveryEmailText.setText(this.preferences.getString("regEmail",
                "you did not set any e-mailId to recover password"));
        this.intervalText = (TextView) findViewById(R.id.tvIntervalTime);
        this.faceDownActionText = (TextView) findViewById(R.id.tvFDAction);
        // With no saved interval the default 2 shows as "2 sec".
        this.intervalText.setText(this.preferences.getInt("interval", 2) + " sec");
        this.selectedPos = this.preferences.getInt("selectedPos", 0);

        // Any saved value other than 0 or 1 shows the website summary.
        if (this.selectedPos == 0) {
            this.faceDownActionText.setText(this.getResources().getString(R.string.action_close_app));
        } else if (this.selectedPos == 1) {
            this.faceDownActionText.setText(this.getResources().getString(R.string.action_another_app)
                    + this.preferences.getString("app_name", ""));
        } else {
            this.faceDownActionText.setText(this.getResources().getString(R.string.action_website)
                    + this.preferences.getString("URL_Name", ""));
        }

        // If this lookup throws, hasAccelerometer keeps its default false, so turning on the
        // face-down switch is refused.
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (list.size() > 0) {
                hasAccelerometer = true;
                accelerometer = list.get(0);
            } else {
                hasAccelerometer = false;
            }
        } catch (Exception e) {
        }
        // Starts listening at once when the feature was saved as on; onResume registers again each
        // time the screen returns.
        if (faceDownEnabled) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (faceDownEnabled) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (faceDownEnabled) {
            sensorManager.unregisterListener(sensorListener);
        }

        if (telephonyManager != null) {
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A failure in the ringing or foreground lookup is logged and does not stop
                    // the screen-state check below.
                    try {
                        if (AppUtils.isPhoneRinging(telephonyManager) ||
                                !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())){
                            MainActivity.instance.finish();
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if ( !AppUtils.isScreenInteractive(powerManager)) {
                        startActivity(new Intent(getApplicationContext(), Activity_Calc.class));
                        MainActivity.instance.finish();
                        finish();
                    }
                    // Ends the timer's thread after its single run.
                    timer.cancel();
                }
            };

            timer.schedule(timerTask, 1000L);
        }
    }

    /**
     * Runs as the show listener because the dialog's buttons exist only once it is shown; setting
     * the positive button's click listener replaces its automatic dismiss.
     */
    class WebsiteDialogListener implements DialogInterface.OnShowListener {
        private final EditText urlInput;
        private AlertDialog dialog;

        WebsiteDialogListener(final AlertDialog dialog, final EditText urlInput) {
            this.dialog = dialog;
            this.urlInput = urlInput;
        }

        @Override
        public void onShow(final DialogInterface dialogInterface) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = urlInput.getEditableText().toString();
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        if (!url.startsWith("https://") && !url.startsWith("http://"))
                            url = "http://" + url;
                        websiteUrl = url;
                        dialog.dismiss();
                        selectedPos = 2;
                        editor.putString("URL_Name", websiteUrl);
                        editor.putInt("selectedPos", selectedPos);
                        editor.commit();
                        faceDownActionText.setText(getResources().getString(R.string.action_website) + url);
                    } else {
                        Toast.makeText(getApplicationContext(), "INVALID URL", Toast.LENGTH_SHORT).show();
                        // On invalid input the dialog stays open for another try and
                        // selectedAction keeps pointing at the website option.
                        pendingSelection = false;
                        selectedAction = 2;
                    }
                    pendingPos = 2;
                }
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Cancel leaves the stored action and address as they were.
                    pendingSelection = false;
                }
            });
        }
    }

    /**
     * Reads gravity along the z axis, about +9.8 m/s² when the device lies face up and about -9.8
     * when it lies face down.
     */
    class FaceDownSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            float z = event.values[2];

            // Only readings strictly between 9 and 10 in size count, so a tilted device, whose z
            // is smaller, matches neither band and nothing happens.
            if (z > 9 && z < 10) {
                // device is facing up: nothing to do
            } else if (z > -10 && z < -9) {
                if (!faceDownTriggered) {
                    faceDownTriggered = true;
                    if (selectedPos == 1) {
                        // Launches the package stored under Package_Name by the app picker.
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), preferences.getString("Package_Name", null));
                    }
                    if (selectedPos == 2) {
                        savedUrl = preferences.getString("URL_Name", null);
                        // Opens the address stored under URL_Name, which the website dialog saved
                        // with an http or https scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(savedUrl)));

                        pendingSelection = true;
                        selectedPos = 2;
                    }
                    if (selectedPos == 0) {
                        // Option 0 starts the home screen, sending this app to the background.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
