/*
 * Runs a practice screen for the fake cover. Swiping left to right across one button returns
 * RESULT_OK and closes the screen. The swipe must cover at least 45 percent of the button's width.
 * A second button slides an image in with an animation. When the "faceDown" preference is on, an
 * accelerometer listener runs the one saved face-down action: it opens the home screen, a saved
 * app or a saved URL. The listener is registered in onCreate and onResume and removed in onStop.
 * onStop also schedules a one-second check that closes this and other open screens of the app when
 * a call rings, another app is in front or the screen is off.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;

public class CoverTrialActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    String url;
    SharedPreferences prefs;
    /**
     * Read from the "selectedPos" preference only when face-down is enabled. 0 opens the home
     * screen, 1 launches the package stored under "Package_Name" and 2 opens the URL stored under
     * "URL_Name". Any other value does nothing.
     */
    public int selectedPos;
    ImageView imageView;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Set once the face-down action starts and never cleared here, so the action runs at most once
     * for each instance of this screen.
     */
    boolean triggered;
    private SensorEventListener sensorListener;
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rlBack:{
                onBackPressed();
            }break;
        }
    }
    /**
     * Reads the accelerometer's z axis in m/s². A reading between 9 and 10 (face up) is ignored. A
     * reading between -10 and -9 runs the action chosen by selectedPos.
     */
    class FaceDownListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // A z value near -g means the device lies face down
                if (z > 9 && z < 10) {

                } else if (z > -10 && z < -9 && !triggered) {
                    // Set before any launch, so later readings while the device stays face down
                    // are ignored. This holds even if the launch below throws.
                    triggered = true;

                    if (selectedPos == 1) {
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));

                    }
                    if (selectedPos == 2) {
                        // If no URL was saved, the string is null and the parse or start fails.
                        // The catch below swallows that, and triggered stays true.
                        url = prefs.getString("URL_Name", null);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    if (selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // Starting the home screen shows the launcher, while this screen stays in
                        // the back stack until onStop's check.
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
    /**
     * Touch x coordinates in pixels, relative to the swipe button. They are set on ACTION_DOWN and
     * ACTION_UP.
     */
    int downX,upX;
    /**
     * Minimum rightward travel in pixels that unlocks. It is 0 until the post below runs after
     * layout.
     */
    int swipeThreshold;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.applock_fake_cover_trial);
        AppUtils.setNightMode(this, true);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sensorListener = new FaceDownListener();
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        imageView = (ImageView)findViewById(R.id.imageView1);

        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_left_to_right);
                imageView.setVisibility(View.VISIBLE);
                imageView.startAnimation(myAnim);
            }
        });

        final Button swipeButton = (Button)findViewById(R.id.button1);
        // Posting waits until the button has been laid out, so getWidth returns its real size. For
        // example, a width of 600 gives 600 * 45 / 100 = 270.
        swipeButton.post(new Runnable() {
            @Override
            public void run() {
                swipeThreshold = swipeButton.getWidth() * 45 / 100;
            }
        });
        swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
            }
        });
        // A left-to-right swipe of at least the threshold unlocks
        swipeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        // Covers a touch that arrives before the post has run, or a very narrow
                        // button. For example, a width of 100 gives 45, which is replaced by 200.
                        if (swipeThreshold < 50) {
                            swipeThreshold = 200;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = (int) event.getX();
                        // Example: a down at 40 and an up at 320 with a threshold of 270 travel
                        // 280 pixels, so it unlocks. A right-to-left swipe gives a negative
                        // difference and never unlocks.
                        if (upX - downX >= swipeThreshold) {
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    default:
                        break;
                }

                // Returning false leaves the events to the button itself, so a tap without enough
                // travel still reaches the click listener and shows the toast.
                return false;
            }
        });

        try {
            // sensorManager stays null unless face-down is enabled, and onResume and onStop use
            // that null to skip the sensor. An empty sensor list throws at get(0), which is caught
            // here, so no listener is added.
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
    protected void onPause() {
        // Plays the exit animation whenever the screen is paused.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            if(sensorManager != null){
                // Adds the listener back after onStop removed it, so face-down works again when
                // the user returns.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception e) {
        }
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }


    @Override
    protected void onStop() {
        try {
            if(sensorManager != null){
                // Stops accelerometer updates while the screen is not visible.
                sensorManager.unregisterListener(sensorListener);

            }
        }catch (Exception e) {
        }
        // Shortly after leaving, close the open screens if a call came in, another app is in front or the screen is off
        if(telephonyManager != null){
            // A new timer is made on each stop. Its single task cancels it after one run, which
            // ends the timer's thread.
            final java.util.Timer timer = new java.util.Timer();
            timer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            try {

                                // Each shared instance is checked for null because those screens
                                // may not be open. This block only closes screens and starts
                                // nothing.
                                if(AppUtils.isPhoneRinging(telephonyManager) || !(AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName()))){
                                    finish();
                                    if(Activity_AppLists.instance != null)
                                        Activity_AppLists.instance.finish();
                                    if(Activity_AppLockSettings.instance !=null)
                                        Activity_AppLockSettings.instance.finish();
                                    if(CoverActivity.instance !=null)
                                        CoverActivity.instance.finish();
                                    if(AppSettingActivity.instance != null)
                                        AppSettingActivity.instance.finish();
                                    if(MainActivity.instance != null)

                                        MainActivity.instance.finish();
                                }
                                // A separate check, so both blocks can run in one pass. When the
                                // screen is off, it also brings up Activity_Calc with CLEAR_TOP,
                                // clearing any screens above an existing calculator in the task.
                                if((!AppUtils.isScreenInteractive(powerManager))){
                                    finish();
                                    if(Activity_AppLists.instance != null)
                                        Activity_AppLists.instance.finish();
                                    if(Activity_AppLockSettings.instance !=null)
                                        Activity_AppLockSettings.instance.finish();
                                    if(CoverActivity.instance !=null)
                                        CoverActivity.instance.finish();
                                    if(AppSettingActivity.instance != null)
                                        AppSettingActivity.instance.finish();
                                    if(MainActivity.instance != null)
                                        MainActivity.instance.finish();

                                    Intent intent = new Intent(getApplicationContext(), Activity_Calc.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not a check threw, because the catch above only
                            // logs.
                            timer.cancel();
                        }
                    }, 1000);
        }
        // The superclass call comes last, after the listener is removed and the check is
        // scheduled.
        super.onStop();
    }
}
