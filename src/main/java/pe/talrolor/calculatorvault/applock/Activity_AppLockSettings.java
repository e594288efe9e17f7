/*
 * Shows and edits the app lock settings, all stored in the default SharedPreferences. Each switch
 * writes its key with commit() as soon as it changes, and each row click toggles its switch from
 * the stored value so that the same listener does the saving. Dialogs choose a freeze duration,
 * which is scheduled through AlarmManager, and the re-lock mode. Passcode and pattern setup run as
 * child activities, and their results set the "isPattern" key and swap the visible layout. onStart
 * refreshes the accessibility state, onStop schedules a half-second check that can close the vault
 * screens, and an optional accelerometer listener reacts once to the device lying face down.
 */
package pe.talrolor.calculatorvault.applock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rey.material.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppLockManager;
import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.widget.SwitchButton;

public class Activity_AppLockSettings extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate to the most recently created instance; it is used as the Context for the
     * lock type dialog, a result toast and the foreground package check in onStop's timer.
     */
    public static Activity_AppLockSettings instance;
    boolean accessEnabled;
    /**
     * Set just before sending the user to the system accessibility settings, so the onStop check
     * does not close the screens for that trip; onStart clears it again.
     */
    boolean accessRequested;
    TextView accessibilityText;
    MyApplication app;
    TextView immediatelyText;
    /**
     * Becomes true on the first face-down reading and is never reset here, so the chosen action
     * runs at most once per instance.
     */
    boolean faceDownTriggered;
    /**
     * Face-down action read from "selectedPos": 0 goes to the home screen, 1 launches the saved
     * package and 2 opens the saved URL; any other value does nothing.
     */
    public int faceDownAction;
    TextView freezeTimeText;
    SwitchButton instaLockSwitch;
    AppLockManager lockStore;
    TextView lockTypeText;
    TextView newFakeCoverBadge;
    TextView newIntruderBadge;
    SharedPreferences.Editor prefsEditor;
    protected void onCreate(Bundle savedInstanceState) {
        int badgeVisibility = View.GONE;
        super.onCreate(savedInstanceState);
        // The screen stays lit while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_applock_setting);
        overridePendingTransition(R.anim.scale_up,R.anim.exit);

        app = (MyApplication) getApplication();
        // The interstitial is requested here but shown only if a previously requested one has
        // already finished loading.
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));

        NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                // The ad container is revealed only once an ad arrives, so a failed load leaves it
                // as the layout defines it.
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        instance = this;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = this.prefs.edit();
        this.lockStore = new AppLockManager(this);
        this.sensorListener = new FaceDownListener();
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Read once here for setup and read again in onStart, which runs right after onCreate and
        // on every return to the screen.
        this.accessEnabled = AppUtils.isAccessibilityServiceEnabled(getApplicationContext());
        boolean isPattern = this.prefs.getBoolean("isPattern", false);
        this.freezeTimeText = (TextView) findViewById(R.id.tvFreezeTime);
        String freezeStatus = "App Lock Enabled";
        // While a freeze is active the saved time of day is shown instead of the enabled text; if
        // no time was saved, the time part is empty.
        if (this.prefs.getBoolean("isFrozen", false)) {
            freezeStatus = "Disabled Until " + this.prefs.getString("frozenTime", "");
        }
        this.freezeTimeText.setText(freezeStatus);
        this.lockTypeText = (TextView) findViewById(R.id.textView6);
        this.lockTypeText.setText(isPattern ? "Pattern" : "Passcode");
        this.newFakeCoverBadge = (TextView) findViewById(R.id.tvNewFakeCover);
        this.newIntruderBadge = (TextView) findViewById(R.id.tvNewIntruder);
        this.immediatelyText = (TextView) findViewById(R.id.tvImmediately);
        this.accessibilityText = (TextView) findViewById(R.id.tvAccessibility);

//        vib or sound

        this.vibSwitch = (SwitchButton) findViewById(R.id.vib_btn);
        this.soundSwitch = (SwitchButton) findViewById(R.id.sound_btn);

        // The stored flags are applied before the listeners are attached, so these first
        // setChecked calls do not write anything back to prefs.
        this.vibSwitch.setChecked(this.prefs.getBoolean("vib_flag_app", false));

        this.soundSwitch.setChecked(this.prefs.getBoolean("sound_flag_app", false));

        this.vibSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // commit() writes synchronously, so the new flag is on disk before this callback
                // returns.
                Activity_AppLockSettings.this.prefsEditor.putBoolean("vib_flag_app", isChecked);
                Activity_AppLockSettings.this.prefsEditor.commit();

            }
        });

        this.soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Activity_AppLockSettings.this.prefsEditor.putBoolean("sound_flag_app", isChecked);
                Activity_AppLockSettings.this.prefsEditor.commit();

            }
        });

        if (this.prefs.getBoolean("vib_flag_app", false))

        {
            this.vibSwitch.setChecked(true);
        } else {
            vibSwitch.setChecked(false);
        }
        if (this.prefs.getBoolean("sound_flag_app", false))

        {
            this.soundSwitch.setChecked(true);
        } else {
            soundSwitch.setChecked(false);
        }


        this.accessibilityText.setText(this.accessEnabled ? "Enabled" : "Turn on Accessibility Service");
        this.instaLockSwitch = (SwitchButton) findViewById(R.id.lock_new_btn);
        stealthSwitch = (SwitchButton) findViewById(R.id.stealth_btn);
        // This listener is attached before the stored value is applied below, so that setChecked
        // call may write "stealthMode" back unchanged.
        stealthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Activity_AppLockSettings.this.prefsEditor.putBoolean("stealthMode", isChecked);
                Activity_AppLockSettings.this.prefsEditor.commit();

            }
        });
        stealthSwitch.setChecked(this.prefs.getBoolean("stealthMode", false));

        this.instaLockSwitch.setChecked(this.prefs.getBoolean("instaLock", false));
        this.instaLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Activity_AppLockSettings.this.prefsEditor.putBoolean("instaLock", isChecked);
                Activity_AppLockSettings.this.prefsEditor.commit();
                if (isChecked) {
                    Activity_AppLockSettings.this.instaLockSwitch.setChecked(true);
                } else {
                    Activity_AppLockSettings.this.instaLockSwitch.setChecked(false);
                }
            }
        });
        if (this.prefs.getBoolean("stealthMode", false)) {
            stealthSwitch.setChecked(true);
        } else {
            stealthSwitch.setChecked(false);
        }
        // Defaults to "Immediately" when the key has never been set; showRelockDialog is what
        // writes it.
        this.immediatelyText.setText(this.prefs.getBoolean("immediately", true) ? "Immediately" : "After screen turns off");

        uninstallSwitch = (SwitchButton) findViewById(R.id.uninstall_btn);
        uninstallSwitch.setChecked(this.prefs.getBoolean("uninstallProtection", false));
        if (this.prefs.getBoolean("uninstallProtection", false))

        {
            uninstallSwitch.setChecked(true);
        } else {
            uninstallSwitch.setChecked(false);
        }


        uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state is persisted first, then the same change is applied to the lock
                // on the installer package.
                Activity_AppLockSettings.this.prefsEditor.putBoolean("uninstallProtection", isChecked);
                Activity_AppLockSettings.this.prefsEditor.commit();
                if (isChecked) {
                    Activity_AppLockSettings.this.uninstallSwitch.setChecked(true);
                } else {
                    Activity_AppLockSettings.this.uninstallSwitch.setChecked(false);
                }

            int lockStatus = 1;
                AppLockManager appLockManager = new AppLockManager(Activity_AppLockSettings.this.getApplicationContext());
                // locking the package installer keeps the app from being uninstalled
                String installerPackage = Build.VERSION.SDK_INT >= 23 ? "com.google.android.packageinstaller" : "com.android.packageinstaller";
                // lockStatus is 1 when the switch is checked and 0 when it is unchecked, matching
                // the values passed to setLockStatus elsewhere.
                if (!isChecked) {
                    lockStatus = 0;
                }
                appLockManager.setLockStatus(installerPackage, lockStatus);
                // Only one in-memory list is updated: MyService's when it exists, otherwise
                // WCDService's. If neither exists, only the AppLockManager record changes.
                if (isChecked) {
                    if (MyService.lockedPackages != null) {
                        MyService.lockedPackages.add(installerPackage);
                    } else if (WCDService.lockedApps != null) {
                        WCDService.lockedApps.add(installerPackage);
                    }
                } else if (MyService.lockedPackages != null) {
                    MyService.lockedPackages.remove(installerPackage);
                } else if (WCDService.lockedApps != null) {
                    WCDService.lockedApps.remove(installerPackage);
                }
            }
        });
        // Every row uses the activity as its click listener, and onClick dispatches on the view
        // id.
        findViewById(R.id.rl_LockType).setOnClickListener(this);
        findViewById(R.id.rl_fakecover).setOnClickListener(this);
        findViewById(R.id.rl_intruder).setOnClickListener(this);
        findViewById(R.id.rlUninstallProtection).setOnClickListener(this);
        findViewById(R.id.rlFreeze).setOnClickListener(this);
        findViewById(R.id.rlRelock).setOnClickListener(this);
        findViewById(R.id.rlLockNew).setOnClickListener(this);
        findViewById(R.id.rlAccess).setOnClickListener(this);
        findViewById(R.id.rl_stealth).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rl_changePattern).setOnClickListener(this);
        findViewById(R.id.rlSound).setOnClickListener(this);
        findViewById(R.id.rl_lock_themes).setOnClickListener(this);
        findViewById(R.id.rlVib).setOnClickListener(this);
        this.patternLayout = findViewById(R.id.llPattern);
        this.passcodeLayout = findViewById(R.id.llPasscode);
        // Only the setup row for the current lock type is shown; onActivityResult swaps the two
        // after a new passcode or pattern is saved.
        if (isPattern) {
            this.patternLayout.setVisibility(View.VISIBLE);
            this.passcodeLayout.setVisibility(View.GONE);
        } else {
            this.patternLayout.setVisibility(View.GONE);
            this.passcodeLayout.setVisibility(View.VISIBLE);
        }
        // badgeVisibility is still GONE here and serves as this badge's hidden state; it may
        // become VISIBLE only afterwards, for the intruder badge, so these two steps must keep
        // their order.
        this.newFakeCoverBadge.setVisibility(this.prefs.getBoolean("tvNewFakeCover", false) ? View.VISIBLE : badgeVisibility);
        if (this.prefs.getBoolean("tvNewIntruder", false)) {
            badgeVisibility = View.VISIBLE;
        }
        this.newIntruderBadge.setVisibility(badgeVisibility);
        try {
            // The accelerometer is registered only when face-down is enabled; otherwise
            // sensorManager stays null and onResume and onStop skip the sensor.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.faceDownAction = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // get(0) throws when the device lists no accelerometer; the empty catch swallows
                // that, and nothing is registered here.
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                // onStop unregisters this listener and onResume registers it again, so it listens
                // only while the screen is started.
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(21)
    private void showFreezeDialog() {
        // labels and durations are parallel arrays, and the chosen row index selects from both.
        CharSequence[] labels = new CharSequence[]{"Enable App Lock", "Disable for 1 hour", "Disable for 3 hour", "Disable for 6 hour", "Disable for 9 hour", "Disable for 12 hour"};

        // Milliseconds for each label; for example, row 2 gives 3 * 3,600,000 = 10,800,000 ms,
        // three hours. The value at index 0 is never read, because row 0 re-enables the lock
        // instead.
        long[] durations = new long[]{0, 3600000, 10800000, 21600000, 32400000, 43200000};
        android.app.AlertDialog.Builder builder;
        // The custom dialog style is applied only on API 21 and above; older versions get the
        // default builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        } else {
            builder = new android.app.AlertDialog.Builder(this);
        }
        builder.setTitle("Set Time");
        builder.setItems(labels, new FreezeDurationListener(durations));
        builder.create().show();
    }

    @TargetApi(21)
    private void showRelockDialog() {
        CharSequence[] labels = new CharSequence[]{"Immediately", "After screen turns off"};
        android.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        } else {
            builder = new android.app.AlertDialog.Builder(this);
        }
        builder.setTitle("Re-Lock App");
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Both rows update the "immediately" key and the label together, and the single
                // commit after the switch saves either choice.
                switch (which) {
                    case 0:
                        Activity_AppLockSettings.this.prefsEditor.putBoolean("immediately", true);
                        Activity_AppLockSettings.this.immediatelyText.setText("Immediately");
                        break;
                    case 1:
                        Activity_AppLockSettings.this.prefsEditor.putBoolean("immediately", false);
                        Activity_AppLockSettings.this.immediatelyText.setText("After screen turns off");
                        break;
                }
                Activity_AppLockSettings.this.prefsEditor.commit();
            }
        });
        builder.create().show();
    }

    /**
     * Handles the freeze dialog choice, using the same durations array the labels were built
     * against.
     */
    class FreezeDurationListener implements DialogInterface.OnClickListener {
        private final long[] durations;

        FreezeDurationListener(long[] durations) {
            this.durations = durations;
        }

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // This PendingIntent matches the one freezeUntil schedules (request code 1 and
                    // the AlarmReciever intent), so cancelling it removes any pending unfreeze
                    // alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(Activity_AppLockSettings.this.getApplicationContext(), 1, new Intent(Activity_AppLockSettings.this.getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntent.cancel();
                    ((AlarmManager) Activity_AppLockSettings.this.getApplicationContext().getSystemService(ALARM_SERVICE)).cancel(pendingIntent);
                    Activity_AppLockSettings.this.freezeTimeText.setText("App Lock Enabled");
                    Activity_AppLockSettings.this.prefsEditor.putBoolean("startApplock", true);
                    Activity_AppLockSettings.this.prefsEditor.putBoolean("isFrozen", false);
                    Activity_AppLockSettings.this.prefsEditor.commit();
                    // With accessibility off, MyService is started directly and a refresh
                    // broadcast is sent; with accessibility on, only the prefs change.
                    if (!Activity_AppLockSettings.this.accessEnabled) {
                        Activity_AppLockSettings.this.startService(new Intent(Activity_AppLockSettings.this.getApplicationContext(), MyService.class));
                        Activity_AppLockSettings.this.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LIST));
                        return;
                    }
                    break;
                default:
                    // For example, choosing row 1 at 13:00 schedules the alarm for 14:00, and the
                    // label then reads "Disabled until 02:00 PM".
                    Activity_AppLockSettings.this.freezeUntil(System.currentTimeMillis() + this.durations[which]);
                    Activity_AppLockSettings.this.prefsEditor.putBoolean("startApplock", false);
                    Activity_AppLockSettings.this.prefsEditor.putBoolean("isFrozen", true);
                    Activity_AppLockSettings.this.prefsEditor.commit();
                    // The stop broadcast is sent only after the frozen state has been committed.
                    Activity_AppLockSettings.this.sendBroadcast(new Intent(AppUtils.ACTION_STOP_SELF));
                    break;
            }
            return;
        }
    }

    /**
     * Schedules AlarmReciever at triggerAtMillis, using wall-clock time that can wake the device. A
     * later call replaces the earlier alarm because of FLAG_UPDATE_CURRENT and the same request
     * code. Only the time of day is saved, with no date. For example, 13:30 is shown as "01:30
     * PM".
     */
    public void freezeUntil(long triggerAtMillis) {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent(getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT));
        String timeText = new SimpleDateFormat("hh:mm aa").format(new Date(triggerAtMillis));
        this.freezeTimeText.setText("Disabled until " + timeText);
        this.prefsEditor.putString("frozenTime", timeText);
        this.prefsEditor.commit();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlSound:
                // Row clicks toggle from the stored value rather than from the switch's own state;
                // saving the new value is left to the switch's change listener.
                this.soundSwitch.setChecked(!this.prefs.getBoolean("sound_flag_app", false));
                break;
            case R.id.rlVib:
                this.vibSwitch.setChecked(!this.prefs.getBoolean("vib_flag_app", false));
                break;
            case R.id.rl_lock_themes:
                startActivity(new Intent(getApplicationContext(), BackGroundsActivity.class));
                break;
            case R.id.rl_changePassword:
                startPasscodeSetup();
                break;
            case R.id.rl_changePattern:
                startPatternSetup();
                break;
            case R.id.rlFreeze:
                showFreezeDialog();
                break;
            case R.id.rlRelock:
                showRelockDialog();
                break;
            case R.id.rl_LockType:
                // Passes the static instance, which is this activity once onCreate has run.
                AppUtils.showLockTypeDialog(instance);
                break;
            case R.id.rlLockNew:
                this.instaLockSwitch.setChecked(!this.prefs.getBoolean("instaLock", false));
                break;
            case R.id.rlUninstallProtection:
                this.uninstallSwitch.setChecked(!this.prefs.getBoolean("uninstallProtection", false));
                break;
            case R.id.rlAccess:
                // When the service is already on, a confirmation dialog comes first; either way
                // the user ends up in the system accessibility settings with accessRequested set.
                if (this.accessEnabled) {
                    showAccessibilityDialog();
                } else {
                    this.accessRequested = true;
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    Toast.makeText(getApplicationContext(), "Tap on " + getString(R.string.app_name) + "!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rl_fakecover:
                startActivity(new Intent(getApplicationContext(), CoverActivity.class));
                // Opening the fake cover screen clears its "new" badge both on screen and in
                // prefs, so it stays hidden on later visits.
                if (this.newFakeCoverBadge.getVisibility() == View.VISIBLE) {
                    this.newFakeCoverBadge.setVisibility(View.GONE);
                    this.prefsEditor.putBoolean("tvNewFakeCover", false);
                    this.prefsEditor.commit();
                }
                break;
            case R.id.rl_intruder:
                startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
                if (this.newIntruderBadge.getVisibility() == View.VISIBLE) {
                    this.newIntruderBadge.setVisibility(View.GONE);
                    this.prefsEditor.putBoolean("tvNewIntruder", false);
                    this.prefsEditor.commit();
                }
                break;
            case R.id.rl_stealth:
                this.stealthSwitch.setChecked(!this.prefs.getBoolean("stealthMode", false));
                break;
            case R.id.rlBack:
                onBackPressed();
                break;
        }
    }

    private void showAccessibilityDialog() {
        // Confirming only opens the system settings, where the user switches the service off;
        // onStart then picks up the new state.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("Are you sure?").setContentText("Disable Accessibily service for app lock?").setCancelText("No,Cancel!").setConfirmText("Yes,Disable it!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                Activity_AppLockSettings.this.accessRequested = true;
                Activity_AppLockSettings.this.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(Activity_AppLockSettings.this.getApplicationContext(), "Turn on for " + Activity_AppLockSettings.this.getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                sweetAlertDialog.dismiss();
            }
        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.cancel();
            }
        }).show();
    }

    protected void onDestroy() {
        // A stop broadcast is sent on destroy only when the accessibility service was enabled at
        // the last check.
        if (this.accessEnabled) {
            sendBroadcast(new Intent(AppUtils.ACTION_STOP_SELF));
        }
        super.onDestroy();
    }

    SwitchButton soundSwitch;

    SwitchButton vibSwitch;
    PowerManager powerManager;
    View passcodeLayout;
    View patternLayout;
    SharedPreferences prefs;

    public boolean isPatternLock() {
        return this.prefs.getBoolean("isPattern", false);
    }

    public void startPasscodeSetup() {
        // Request code 667 must match the passcode branch in onActivityResult.
        startActivityForResult(new Intent(getApplicationContext(), SetAppPasscodeActivity.class), 667);
    }

    public void startPatternSetup() {
        // Request code 7 pairs with the pattern branch in onActivityResult.
        startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), 7);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 121 is never started from this class.
        if (requestCode == 121 && resultCode != RESULT_OK) {
            Toast.makeText(instance, "Password did not changed ", Toast.LENGTH_LONG).show();
        } else if (requestCode == 667) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Passcode has been set", Toast.LENGTH_LONG).show();
                this.prefsEditor.putBoolean("isPattern", false);
                this.prefsEditor.commit();
                // Re-reads the key that was just committed, so the label follows what is stored.
                this.lockTypeText.setText(isPatternLock() ? "Pattern" : "Passcode");
                this.patternLayout.setVisibility(View.GONE);
                this.passcodeLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                this.prefsEditor.putBoolean("isPattern", true);
                this.prefsEditor.commit();
                this.lockTypeText.setText(isPatternLock() ? "Pattern" : "Passcode");
                this.patternLayout.setVisibility(View.VISIBLE);
                this.passcodeLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Pattern has been set", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onResume() {
        try {
            // sensorManager is non-null only if face-down was enabled when the activity was
            // created.
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    protected void onStart() {
        // Runs on every return to the screen, including coming back from the accessibility
        // settings, so the label and the "isAccess" key follow the live service state.
        this.accessEnabled = AppUtils.isAccessibilityServiceEnabled(getApplicationContext());
        this.accessibilityText.setText(this.accessEnabled ? "Enabled" : "Turn on Accessibility Service");
        this.prefsEditor.putBoolean("isAccess", this.accessEnabled);
        this.prefsEditor.commit();
        // The flag is consumed here whatever the outcome; the stop broadcast goes out only if the
        // service is now enabled.
        if (this.accessRequested) {
            this.accessRequested = false;
            if (this.accessEnabled) {
                sendBroadcast(new Intent(AppUtils.ACTION_STOP_SELF));
            }
        }
        super.onStart();
    }

    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }
        // Skipped when no telephony service was available at creation.
        if (this.telephonyManager != null) {
            // shortly after leaving, close the vault screens if another app came to the front or the screen went off
            final Timer timer = new Timer();
            // Runs once, 500 ms later, on the Timer's own background thread rather than the UI
            // thread; timer.cancel at the end stops that thread.
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        // Closes the vault screens when a call is ringing or another package is in
                        // the foreground, unless the user was deliberately sent to the
                        // accessibility settings; any exception here is printed and skipped.
                        if ((AppUtils.isPhoneRinging(Activity_AppLockSettings.this.telephonyManager) || !AppUtils.getForegroundPackageName(Activity_AppLockSettings.instance).equals(Activity_AppLockSettings.this.getPackageName())) && !Activity_AppLockSettings.this.accessRequested) {
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            if (Activity_AppLists.instance != null) {
                                Activity_AppLists.instance.finish();
                            }
                            Activity_AppLockSettings.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Checked separately from the branch above: when the screen is not
                    // interactive, the calculator screen is started and the vault screens are
                    // closed.
                    if (!AppUtils.isScreenInteractive(Activity_AppLockSettings.this.powerManager)) {
                        Activity_AppLockSettings.this.startActivity(new Intent(Activity_AppLockSettings.this.getApplicationContext(), Activity_Calc.class));
                        if (MainActivity.instance != null) {
                            MainActivity.instance.finish();
                        }
                        if (AppSettingActivity.instance != null) {
                            AppSettingActivity.instance.finish();
                        }
                        if (Activity_AppLists.instance != null) {
                            Activity_AppLists.instance.finish();
                        }
                        Activity_AppLockSettings.this.finish();
                    }
                    timer.cancel();
                }
            }, 500);
        }
        super.onStop();
    }

    /**
     * Created in onCreate whether or not face-down is enabled, but registered only when it is.
     */
    private SensorEventListener sensorListener;
    Sensor sensor;
    SensorManager sensorManager;
    TelephonyManager telephonyManager;
    SwitchButton stealthSwitch, uninstallSwitch;

    class FaceDownListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // z-axis close to -g means the device lies face down
                if (((event.values[2] <= 9.0f || event.values[2] >= 10.0f) && event.values[2] > -10.0f && event.values[2] < -9.0f) && !Activity_AppLockSettings.this.faceDownTriggered) {
                    Activity_AppLockSettings.this.faceDownTriggered = true;
                    if (Activity_AppLockSettings.this.faceDownAction == 1) {
                        // Passes null when no "Package_Name" has been saved.
                        AppUtils.launchApp(Activity_AppLockSettings.this.getApplicationContext(), Activity_AppLockSettings.this.getPackageManager(), Activity_AppLockSettings.this.prefs.getString("Package_Name", null));
                    }
                    if (Activity_AppLockSettings.this.faceDownAction == 2) {
                        Activity_AppLockSettings.this.url = Activity_AppLockSettings.this.prefs.getString("URL_Name", null);
                        Activity_AppLockSettings.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Activity_AppLockSettings.this.url)));
                    }
                    if (Activity_AppLockSettings.this.faceDownAction == 0) {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Activity_AppLockSettings.this.startActivity(homeIntent);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the URL last opened by the face-down action.
     */
    String url;
}
