/*
 * Lists the device's .mp3 files from the media store, lets the user filter them by name prefix and
 * pick several, and hands the picks back through the static MediaScanner.audioFiles. A background
 * task loads the unfiltered list and builds the adapter, its post step attaches the adapter, and
 * each later text change runs a new query and refills that adapter. The adapter calls addAudio and
 * removeAudio on this activity to keep selectedAudios in step. An optional accelerometer listener
 * reacts to the phone lying face down, and each stop schedules a delayed check that may close the
 * app's screens.
 */
package pe.talrolor.calculatorvault.Audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.ImageSelect.MediaScanner;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;

@SuppressWarnings("deprecation")
public class SelectAudioActivity extends AppCompatActivity implements TextWatcher {
    /**
     * Static handle to the running activity, set in onCreate.
     */
    public static Context instance = null;
    TelephonyManager telephony;

    MyApplication app;
    PowerManager powerManager;
    EditText searchBox;
    ImageView backButton, clearButton, addButton;

    public ArrayList<AudioItem> selectedAudios;

    RecyclerView recyclerView;
    AudioAdapter adapter;

    SensorManager sensorManager;
    SharedPreferences prefs;
    private SensorEventListener sensorListener;
    Sensor sensor;
    String url;
    /**
     * Face-down action read from preferences: 0 goes to the home screen, 1 launches a saved
     * package, 2 opens a saved URL.
     */
    public int selectedAction;
    /**
     * True once the adapter is attached to the list; it decides whether loadAudioFiles refills the
     * adapter or creates a new one.
     */
    boolean searching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_audio);
        app = (MyApplication) getApplication();
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded())
            app.displayInterstitial();
        instance = SelectAudioActivity.this;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        sensorListener = new FaceDownListener();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            // The sensor is registered only when the faceDown preference is on; otherwise
            // sensorManager stays null and onStop skips the unregister.
            if (prefs.getBoolean("faceDown", false)) {
                selectedAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // The first accelerometer the system lists is used; if the list is empty, get(0)
                // throws and the catch leaves the listener unregistered.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {

        }
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        clearButton = (ImageView) findViewById(R.id.btnClear);
        recyclerView = (RecyclerView) findViewById(R.id.rcMusicList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Emptying the box fires onTextChanged, which reloads the unfiltered list and swaps the
        // icon back.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBox.setText("");
            }
        });
        addButton = (ImageView) findViewById(R.id.addmusic);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchBox = (EditText) findViewById(R.id.edtMname);
        searchBox.addTextChangedListener(this);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedAudios();
            }
        });

        selectedAudios = new ArrayList<AudioItem>();
        selectedAudios.clear();
        // The load runs off the main thread; the adapter it builds is attached in onPostExecute.
        new LoadAudioTask().execute();

    }

    /**
     * The result intent carries no extras. The caller reads the picks from
     * MediaScanner.audioFiles, which from here on refers to this activity's selectedAudios list.
     */
    private void returnSelectedAudios() {
        Intent data = new Intent();
        MediaScanner.audioFiles.clear();
        MediaScanner.audioFiles = selectedAudios;
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Queries for files whose display name starts with the constraint and whose path ends in .mp3,
     * newest added first. For example, the constraint "ro" gives the arguments "ro%" and "%.mp3",
     * which match a file named rock.mp3 but not parrot.mp3. An empty constraint gives "%", which
     * matches every non-null name. Each row becomes an AudioItem built from its name, path and
     * duration.
     */
    void loadAudioFiles(String constraint) {
        String selectionClause = MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ? AND " +
                MediaStore.Audio.Media.DATA + " LIKE ? ";
        String[] selectionArgs = {constraint + "%", "%.mp3"};
        String[] projection = {
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA
        };

        Cursor searchcursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selectionClause,
                selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        // With no matching rows the list stays empty, and that empty list still reaches the
        // adapter, so the screen shows no rows.
        if (searchcursor.getCount() > 0) {
            while (searchcursor.moveToNext()) {
                AudioItem audioItem = new AudioItem(
                        searchcursor.getString(searchcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)),
                        searchcursor.getString(searchcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
                        searchcursor.getLong(searchcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                );
                items.add(audioItem);
            }
        }
        Log.d("Music", "" + items.size());
        // Closed once all rows are read, before the list is handed to the adapter.
        searchcursor.close();

        // Until the list is shown the adapter is created here and attached later by the load
        // task; after that the same adapter is refilled so the list keeps its place.
        if (searching) {
            adapter.updateItems(items);
        } else
            adapter = new AudioAdapter(this, items);
    }


    /**
     * Called by the adapter when a row is selected; nothing is added while selectedAudios is null.
     */
    public void addAudio(AudioItem item) {
        if (selectedAudios != null)
            selectedAudios.add(item);
    }

    /**
     * Removes the first element equal to the item the adapter passes, which is the same object it
     * passed to addAudio.
     */
    public void removeAudio(AudioItem item) {
        if (selectedAudios != null)
            selectedAudios.remove(item);
    }

    @Override
    protected void onStop() {
        try {
            // Set only when the face-down feature was on; the listener is released each time the
            // activity stops.
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }

        } catch (Exception e) {
        }
        if (telephony != null) {
            // A new Timer is created on every stop; each runs its single task once after the
            // delay, then ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // One second after the stop, if the phone is ringing or another package is
                        // in the foreground, this screen, the settings screen and the main screen
                        // are closed.
                        if (AppUtils.isPhoneRinging(telephony) || (!AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName()))) {
                            SelectAudioActivity.this.finish();
                            if (AppSettingActivity.instance != null)
                                AppSettingActivity.instance.finish();
                            if (MainActivity.instance != null)
                                MainActivity.instance.finish();
                        }
                        // This check is separate from the one above, so both can run. With the
                        // screen off, the same screens close and the calculator activity is
                        // started with FLAG_ACTIVITY_CLEAR_TOP.
                        if (!AppUtils.isScreenInteractive(powerManager)) {
                            SelectAudioActivity.this.finish();
                            if (AppSettingActivity.instance != null)
                                AppSettingActivity.instance.finish();
                            if (MainActivity.instance != null)
                                MainActivity.instance.finish();
                            Intent calcIntent = new Intent(getApplicationContext(), Activity_Calc.class);
                            calcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(calcIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cancelling ends the timer's thread once its single task has run.
                    timer.cancel();
                }
            }, 1000);
        }

        super.onStop();
    }

    class LoadAudioTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * Runs on the background thread through doInBackground. Because searching is still false
         * here, loadAudioFiles creates the adapter rather than refilling one.
         */
        protected Boolean loadAudioInBackground(Void... params) {
            loadAudioFiles("");
            return true;
        }

        /**
         * Runs on the main thread. Replaying the current text after the adapter is attached is
         * what makes onTextChanged set searching and run the filtered query.
         */
        protected void showAdapter(Boolean result) {
            super.onPostExecute(result);
            recyclerView.setAdapter(adapter);
            if (searchBox.length() > 0)
                onTextChanged(searchBox.getText(), 0, 0, 0);

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showAdapter(aBoolean);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadAudioInBackground(params);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // From the first text change after the list is shown, results update the existing adapter
        // instead of replacing it; text typed while the list loads is applied when it is shown.
        searching = recyclerView.getAdapter() != null;
        // Non-empty text turns the clear button into a close icon that empties the box; empty text
        // shows the search icon and makes the button unclickable.
        if (searchBox.length() > 0) {
            clearButton.setImageResource(R.drawable.closeblack);
            clearButton.setClickable(true);
        } else if (searchBox.length() == 0) {
            clearButton.setImageResource(R.drawable.search);
            clearButton.setClickable(false);
        }
        // Each keystroke runs a new media store query on the main thread.
        if (searching)
            loadAudioFiles(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // Action on face move
    class FaceDownListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z_axis = event.values[2];
                // Fires when the z reading is strictly between -10 and -9, which is close to minus
                // gravity and means the device is lying screen down.
                if ((z_axis <= 9 || z_axis >= 10) && z_axis > -10 && z_axis < -9) {
                    if (selectedAction == 1) {
                        // getString returns null when no Package_Name has been saved; any
                        // exception from the launch is swallowed by the catch below.
                        String pack = prefs.getString("Package_Name", null);
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), pack);
                    }
                    if (selectedAction == 2) {

                        // With no saved URL_Name, url is null; any exception from building or
                        // starting the intent is swallowed by the catch below.
                        url = prefs.getString("URL_Name", null);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                    if (selectedAction == 0) {

                        // Sends the user to the home screen, which puts this app in the
                        // background.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }

                }

            } catch (Exception e) {
            }
        }
    }
}
