/*
 * Screen listing intruder records from IntruderLogger, shown in the reverse of the logger's stored
 * order, with an empty-state view plus banner and interstitial ads. The public static instance
 * exposes the live activity so removeItemAt and updateEmptyState can be called from elsewhere.
 * When the faceDown preference is on, an accelerometer listener is registered in onCreate and
 * onResume and unregistered in onStop. The first time the phone is turned face down, it performs
 * the action chosen by selectedPos. In onStop, a one-shot timer checks one second later for a
 * ringing call, another app in front, or the screen being off, and then finishes this and other
 * open app screens.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.Context;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.adapter.IntruderAdapter;
import pe.talrolor.calculatorvault.adapter.IntruderItem;

public class AppIntruderActivity extends AppCompatActivity {

    /**
     * Assigned to the most recently created instance in onCreate.
     */
    public static AppIntruderActivity instance;
    String url;
    LinearLayout emptyView;
    Sensor sensor;
    /**
     * Set after the first face-down action so later sensor events do nothing. Nothing in this
     * class resets it, so the action fires at most once per activity instance.
     */
    boolean handled;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    SensorManager sensorManager;
    View nightModeView;
    private SensorEventListener sensorListener = new FaceDownListener();
    /**
     * 0 goes to the home screen, 1 launches the stored package, 2 opens the stored URL. Read from
     * preferences in onCreate, defaulting to 0.
     */
    public int selectedPos;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private IntruderAdapter adapter;
    private ArrayList<IntruderItem> items;
    SharedPreferences preferences;
    /**
     * True only on the first opening after the isNew preference was set, because onCreate clears
     * the preference. It is passed to the adapter and used to hide the adapter's header when the
     * list empties.
     */
    boolean isNew = false;
    AdView adView;
    MyApplication app;


    /**
     * Keeps the backing list and the adapter in step by removing the same position from both, then
     * refreshes the empty view. position must be valid in items, or remove throws.
     */
    public void removeItemAt(int position) {
        items.remove(position);
        adapter.removeItem(position);
        updateEmptyState();
    }

    /**
     * With zero items, shows the empty view and hides the adapter header if one was built.
     * Otherwise hides the empty view.
     */
    public void updateEmptyState() {
        if (items.size() < 1) {
            if (isNew) adapter.hideHeader();
            emptyView.setVisibility(View.VISIBLE);
        } else
            emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_intruder);
        app = (MyApplication) getApplication();
        app.requestInterstitialAd();
        // Shows an interstitial only if one is already loaded when the screen opens.
        if (app.isInterstitialLoaded())
            app.displayInterstitial();
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner container stays hidden until an ad actually loads.
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Consumes the one-time isNew flag so later openings build the adapter without it.
        if (preferences.getBoolean("isNew", false)) {
            isNew = true;
            editor.putBoolean("isNew", false);
            editor.commit();
        }
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), IntruderSettingActivity.class));
            }
        });

        nightModeView = (View) findViewById(R.id.viewNightMode);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));

        emptyView = (LinearLayout) findViewById(R.id.llDemo);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        items = new IntruderLogger(getApplicationContext()).loadItems();
        // Reversed in place before being handed to the adapter, so the adapter and removeItemAt
        // share this same ordered list.
        Collections.reverse(items);
        adapter = new IntruderAdapter(getApplicationContext(), items, isNew);
        recyclerView.setAdapter(adapter);
        updateEmptyState();

        // Any failure here, such as an empty accelerometer list making get(0) throw, is swallowed,
        // and the face-down action is simply not registered.
        try {
            if (preferences.getBoolean("faceDown", false)) {
                selectedPos = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(
                        Sensor.TYPE_ACCELEROMETER).get(0);

                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

    }

    class FaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // extract the z axis
                float z_axis = event.values[2];
                // Gravity is about 9.8 m/s², so z between 9 and 10 means screen up and between -10
                // and -9 means screen down. For example, z = -9.7 triggers the action, while z =
                // -8.5 (tilted) does not.
                if (z_axis > 9 && z_axis < 10) {
                    // face up, very close to 10 (earth's gravity)
                } else if (z_axis > -10 && z_axis < -9) {
                    // face down, very close to -10
                    if (handled == false) {
                        handled = true;

                        if (selectedPos == 1) {
                            AppUtils.launchApp(getApplicationContext(), getPackageManager(),
                                    preferences.getString("Package_Name", null));
                        }

                        if (selectedPos == 2) {
                            url = preferences.getString("URL_Name", null);
                            // Any failure to start the viewer, such as no app handling the URL, is
                            // absorbed by the surrounding catch.
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                        }

                        if (selectedPos == 0) {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            // setFlags replaces all flags on the intent with CLEAR_TASK alone.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }

                    }

                }
            } catch (Exception e) {
            }


        }

    }

    @Override

    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        // Plays the exit animation as this screen goes to the background.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) adView.resume();
        try {
            // sensorManager is assigned only when faceDown was on at creation, so without it the
            // sensor is never registered.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }

        } catch (Exception e) {
        }

        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                // Stops sensor events while the screen is not visible, so a face-down phone cannot
                // trigger the action in the background.
                sensorManager.unregisterListener(sensorListener);
            }

        } catch (Exception e) {
        }

        if (telephonyManager != null) {
            final Timer timer = new Timer();
            // Runs once, one second after stopping, so the checks see the state after this screen
            // has left the foreground.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // If a call is ringing or a different package is in front, finishes this
                        // screen and each tracked app screen that is still open.
                        if (AppUtils.isPhoneRinging(telephonyManager) || (!AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName()))) {
                            finish();
                            if (AppSettingActivity.instance != null)
                                AppSettingActivity.instance.finish();
                            if (Activity_AppLockSettings.instance != null)
                                Activity_AppLockSettings.instance.finish();
                            if (Activity_AppLists.instance != null)
                                Activity_AppLists.instance.finish();
                            if (MainActivity.instance != null)
                                MainActivity.instance.finish();
                        }

                        // With the screen off, finishes the same screens and starts the calculator
                        // in a new, cleared task, so the next return to the app lands on the
                        // calculator.
                        if (!AppUtils.isScreenInteractive(powerManager)) {
                            finish();
                            if (AppSettingActivity.instance != null)
                                AppSettingActivity.instance.finish();
                            if (Activity_AppLockSettings.instance != null)
                                Activity_AppLockSettings.instance.finish();
                            if (Activity_AppLists.instance != null)
                                Activity_AppLists.instance.finish();
                            if (MainActivity.instance != null)
                                MainActivity.instance.finish();
                            Intent calcIntent = new Intent(getApplicationContext(), Activity_Calc.class);
                            calcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(calcIntent);
                        }

                    } catch (Exception e) {
                    }
                    // Cancels the timer after its single run, even if a check threw, so its thread
                    // does not linger.
                    timer.cancel();
                }
            }, 1000);
        }
        super.onStop();
    }

}
