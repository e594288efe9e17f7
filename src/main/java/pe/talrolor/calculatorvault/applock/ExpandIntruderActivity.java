/*
 * Shows one intruder photo full screen, with its capture time and the name of the app the intruder
 * tried to open. These values come from the launching intent's "time", "appName", "path" and "pos"
 * extras. A banner ad loads as well, and the photo can be deleted after confirming a dialog.
 * Deleting removes the logger record, the image file and the row at "pos" in the open
 * AppIntruderActivity list, then closes this screen. The face-down accelerometer action and the
 * one-second check after onStop work as on the cover practice screen. That check closes
 * AppIntruderActivity instead of CoverActivity.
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rey.material.widget.TextView;

import java.io.File;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;

public class ExpandIntruderActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    String url;
    SharedPreferences prefs;
    /**
     * Set from the "selectedPos" preference only when face-down is enabled. 0 opens the home
     * screen, 1 launches the saved package and 2 opens the saved URL.
     */
    public int selectedPos;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Set when the face-down action starts and never cleared, so the action runs at most once for
     * each instance.
     */
    boolean triggered;
    private SensorEventListener sensorListener;
    AdView adView;
    /**
     * File path of the shown photo, from the "path" extra. It is used to load the image, to delete
     * the logger record and to delete the file.
     */
    String path;
    /**
     * Row index of this photo in AppIntruderActivity's list, from the "pos" extra. It defaults to
     * 0 when the extra is missing.
     */
    int position;
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:{
                onBackPressed();
            }break;
            case R.id.btn_delete:{
                // Nothing is deleted until the user presses the confirm button of this warning
                // dialog.
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Are you sure?")
                        .setContentText("Delete this intruder selfie picture?")
                        .setCancelText("No,Cancel!")
                        .setConfirmText("Yes,Delete it!")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Deletion order is logger record, then file, then list row.
                                // AppIntruderActivity.instance is used without a null check, so
                                // this screen expects that list to still be open.
                                new IntruderLogger(getApplicationContext()).deleteRecord(path);
                                new File(path).delete();
                                AppIntruderActivity.instance.removeItemAt(position);
                                finish();
                                sDialog.dismiss();
                            }
                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Cancel only closes the dialog. The photo, its record and the
                                // list are left as they were.
                                sDialog.cancel();
                            }
                        }).show();
            }break;
        }
    }
    class FaceDownListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // z is the accelerometer's z axis in m/s². Readings between -10 and -9 mean face
                // down and run the saved action once.
                float z = event.values[2];
                // A z value near -g means the device lies face down
                if (z > 9 && z < 10) {

                } else if (z > -10 && z < -9 && !triggered) {
                    // Set before launching, so repeated face-down readings, or a launch that
                    // throws, never run the action again.
                    triggered = true;

                    if (selectedPos == 1) {
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));

                    }
                    if (selectedPos == 2) {
                        // A missing "URL_Name" gives null. The failure that follows is swallowed
                        // by the catch below.
                        url = prefs.getString("URL_Name", null);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    if (selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK lets the home intent start the launcher outside this app's
                        // task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_view_selfie);
        // The ad container rl_ad is only made visible once an ad has loaded, so the area stays
        // hidden when loading fails.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        sensorListener = new FaceDownListener();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing string extras come back null. Concatenation then shows the text "null" in place
        // of the app name.
        String time = getIntent().getStringExtra("time");
        String appName = getIntent().getStringExtra("appName");
        path = getIntent().getStringExtra("path");
        position = getIntent().getIntExtra("pos",0);

        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvTime)).setText(time);
        ((TextView)findViewById(R.id.tvAppName)).setText("This guy is trying to break in your " + appName +". we catch him.");
        ImageView iv = (ImageView)findViewById(R.id.ivImage);
        // Glide loads the image file from path in the background and places it in the view when
        // ready.
        Glide.with(this).load(path).into(iv);
        try {
            // sensorManager stays null unless face-down is enabled. onResume and onStop rely on
            // that to skip the sensor. An empty accelerometer list throws at get(0) and is caught.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception e){

        }


    }
    @Override
    protected void onDestroy() {
        // Frees the ad view with the activity. onPause and onResume pause and resume it to match.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        // Plays the exit animation on every pause, after the ad is paused.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null)
            adView.resume();
        try {
            if(sensorManager != null){
                // Puts back the listener that onStop removed, so face-down works again after
                // returning.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStart() {

        // Only calls through to the superclass, adding no behavior.
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if(sensorManager != null){
                // Stops accelerometer updates while this screen is hidden.
                sensorManager.unregisterListener(sensorListener);

            }
        }catch (Exception e) {
        }
        // Shortly after leaving, close the open screens if a call came in, another app is in front or the screen is off
        if(telephonyManager != null){
            // A fresh timer is created on each stop. Its one task cancels the timer at the end, so
            // its thread does not linger.
            final java.util.Timer timer = new java.util.Timer();
            timer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            try {

                                // A ringing phone or another app in front closes this screen and
                                // any open app-lock, intruder list, settings and main screens.
                                // Each instance is checked for null first.
                                if(AppUtils.isPhoneRinging(telephonyManager) || !(AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName()))){
                                    finish();
                                    if(Activity_AppLists.instance != null)
                                        Activity_AppLists.instance.finish();
                                    if(Activity_AppLockSettings.instance !=null)
                                        Activity_AppLockSettings.instance.finish();
                                    if(AppIntruderActivity.instance !=null)
                                        AppIntruderActivity.instance.finish();
                                    if(AppSettingActivity.instance != null)
                                        AppSettingActivity.instance.finish();
                                    if(MainActivity.instance != null)
                                        MainActivity.instance.finish();
                                }
                                // Checked independently of the block above. When the screen is
                                // off, it closes the same screens and then raises Activity_Calc.
                                if((!AppUtils.isScreenInteractive(powerManager))){
                                    finish();
                                    if(Activity_AppLists.instance != null)
                                        Activity_AppLists.instance.finish();
                                    if(Activity_AppLockSettings.instance !=null)
                                        Activity_AppLockSettings.instance.finish();
                                    if(AppIntruderActivity.instance !=null)
                                        AppIntruderActivity.instance.finish();
                                    if(AppSettingActivity.instance != null)
                                        AppSettingActivity.instance.finish();
                                    if(MainActivity.instance != null)
                                        MainActivity.instance.finish();

                                    // CLEAR_TOP clears any screens above an existing calculator
                                    // instance in the task.
                                    Intent intent = new Intent(getApplicationContext(), Activity_Calc.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Always reached, because the catch above only prints the stack trace.
                            timer.cancel();
                        }
                    }, 1000);
        }
        // The superclass call comes last, after the listener is removed and the check is
        // scheduled.
        super.onStop();
    }
}
