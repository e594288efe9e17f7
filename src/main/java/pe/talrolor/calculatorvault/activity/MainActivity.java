package pe.talrolor.calculatorvault.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.audiobrowser.HomeFragment;

/**
 * The vault's host. Its toolbar is shared by the lockers through static views, and R.id.frame holds
 * HomeFragment or the open locker. Back goes to the open locker's BackHandler, else to the
 * calculator. Like the other vault screens, it closes when the app leaves the foreground.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * A locker that handles the back key itself while it is open.
     */
    public interface BackHandler {
        void handleBack();
    }

    /**
     * Set first in onCreate. getAppContext, getAppPackage and hasPermissions read it, so they only
     * work once a MainActivity has been created.
     */
    public static MainActivity instance;
    /**
     * Static, so the open locker's handler outlives a single activity object. onDestroy clears it
     * only when the activity being destroyed is still the current instance.
     */
    private static BackHandler backHandler;

    /** Root of the open locker, <filesDir>/VaultData/<tempPath>. */
    public static String vaultDirPath;
    /** Last path segment of vaultDirPath, e.g. "Imgs". */
    public static String tempPath;
    /** Folder under files storage that holds the lockers. */
    public static String vaultDirName = HomeFragment.vaultFolder;
    /** Set before an outside screen (camera, viewer) opens, so leaving for it does not lock the vault. */
    public static boolean ignoreLockOnResume;

    public static View toolLayout;
    public static View htoolLayout;
    public static View addNoteLayout;
    public static View unlockLayout;
    public static View addFolderLayout;
    public static View backButton;
    static TextView titleText;

    PowerManager powerManager;
    TelephonyManager telephonyManager;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the layout and HomeFragment are created, so the static helpers work
        // while they set up.
        instance = this;
        setContentView(R.layout.activity_main);
        app = (MyApplication) getApplication();
        // An ad is requested every time. One is shown now only if an earlier request has already
        // finished loading.
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        AppUtils.loadNightModePreference(this);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Each creation resets the open locker to the home folder.
        vaultDirPath = getFilesDir().getAbsolutePath() + "/" + HomeFragment.vaultFolder;
        tempPath = HomeFragment.vaultFolder;

        toolLayout = findViewById(R.id.toolLayout);
        htoolLayout = findViewById(R.id.htoolLayout);
        addNoteLayout = findViewById(R.id.addNoteLayout);
        unlockLayout = findViewById(R.id.unlockLayout);
        addFolderLayout = findViewById(R.id.addFolderLayout);
        backButton = findViewById(R.id.btnBack);
        titleText = (TextView) findViewById(R.id.tvTitle);
        backButton.setBackgroundResource(R.drawable.backcalc_selector);
        backButton.setOnClickListener(this);
        findViewById(R.id.btnSettings).setOnClickListener(this);

        // Only on a fresh start. After a restore, the fragment manager puts back the fragment that
        // was in R.id.frame, and replacing it here would drop it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame, new HomeFragment());
            transaction.commit();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    public static String getAppPackage() {
        return instance.getPackageName();
    }

    public static void setTitleText(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Storage is what the lockers need; the other requested permissions are not required here, so
     * denying one of them does not keep the permission dialog coming back.
     */
    public static boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(instance, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void setBackHandler(BackHandler handler) {
        backHandler = handler;
    }

    /**
     * Puts back the calculator back-button image, because with no handler set, back leads to the
     * calculator.
     */
    public static void clearBackHandler() {
        backHandler = null;
        if (backButton != null) {
            backButton.setBackgroundResource(R.drawable.backcalc_selector);
        }
    }

    @Override
    public void onBackPressed() {
        if (backHandler != null) {
            // An open locker takes the back key. Only with none does back leave the vault for the
            // calculator.
            backHandler.handleBack();
        } else {
            startActivity(new Intent(this, Activity_Calc.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnSettings:
                startActivity(new Intent(this, AppSettingActivity.class));
                break;
        }
    }

    @Override
    protected void onStop() {
        // One second after the stop, the app checks why it stopped, as the other vault screens do,
        // unless an outside screen was opened on purpose.
        if (telephonyManager != null && !ignoreLockOnResume) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer's thread ends once this check has run.
                    timer.cancel();
                    try {
                        if (ignoreLockOnResume) {
                            return;
                        }
                        // A ringing phone, or another package in front, closes this screen and the
                        // settings screen. Any failure in these checks is swallowed and leaves the
                        // vault open.
                        if (AppUtils.isPhoneRinging(telephonyManager) || !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())) {
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            finish();
                        }
                        // When the screen is off, the calculator is also started. NEW_TASK is
                        // needed because it starts from the application context on the timer
                        // thread. CLEAR_TOP drops vault screens above it.
                        if (!AppUtils.isScreenInteractive(powerManager)) {
                            Intent intent = new Intent(getApplicationContext(), Activity_Calc.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            finish();
                        }
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            backHandler = null;
        }
        super.onDestroy();
    }
}
