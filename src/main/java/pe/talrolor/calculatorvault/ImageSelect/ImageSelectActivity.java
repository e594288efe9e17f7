/*
 * Shows the images of one album from the device media store in a grid, lets the user tick up to a
 * configured number of them, and returns the ticked entries to the caller as the activity result.
 * A background loader thread queries the media store and posts its rows by message code to a
 * main-thread handler, which refills the shared images list and the grid adapter. A content
 * observer reruns the loader when media change, and ticks carry over by image id. The handler,
 * observer and loader exist only between onStart and onStop, and an optional face-down sensor
 * action and a delayed check after stopping can leave the screen or finish the app's screens.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.ImageSelect.adapter.GridImageAdapter;
import pe.talrolor.calculatorvault.ImageSelect.constants.SelectConfig;
import pe.talrolor.calculatorvault.ImageSelect.model.ImageEntry;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.AppSettingActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;

public class ImageSelectActivity extends ImageBaseActivity {

    /**
     * The loader reads this array by index: [0] as the id, [1] as the display name and [2] as the
     * file path, so reordering it changes which column fills each field.
     */
    private final String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
    private String albumName;

    private TextView textViewError;
    private ProgressBar progressBar;
    private GridView gridView;

    private GridImageAdapter adapter;

    private ArrayList<ImageEntry> images;
    /**
     * Number of entries in images whose selected flag is true. toggleSelection changes it one tap
     * at a time, and a reload replaces it with the loader's count of rows whose id was ticked
     * before.
     */
    private int selectedCount;

    private ContentObserver mediaObserver;
    /**
     * Created in onStart and set to null in onStop. Senders check it for null, so a message from a
     * loader that outlives onStop is dropped.
     */
    private Handler handler;

    /**
     * At most one loader runs, because startWorker stops and joins the previous thread before
     * starting a new one.
     */
    private Thread worker;

    TextView countText;
    ImageView addImageView;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    Sensor sensor;
    /**
     * Set by the first face-down reading and never reset while this instance lives.
     */
    boolean triggered;
    SensorManager sensorManager;
    private SensorEventListener sensorListener;
    String url;
    /**
     * Read from the "selectedPos" preference in onCreate, defaulting to 0 when the preference is
     * absent.
     */
    public int faceDownAction;
    SharedPreferences preferences;
    //Ad
    AdView adView;

    /**
     * The message comes from the handler's pool and is delivered to handleMessage on the main
     * thread.
     */
    private void sendMessageWithArg(int what, int arg1) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            message.arg1 = arg1;
            message.sendToTarget();
        }
    }

    /**
     * stopWorker joins the old loader, so it has fully returned before the queue is purged and
     * cannot post afterwards.
     */
    private void startWorker(Runnable runnable) {
        stopWorker();
        // A result the stopped loader left queued would refill the list while the next one reads it.
        handler.removeMessages(2002);

        worker = new Thread(runnable);
        worker.start();
    }

    /**
     * The width comes from the current display metrics. Example: a portrait width of 1080 pixels
     * gives 3 columns of 360 pixels, and a landscape width of 1920 gives 5 columns of 384. Without
     * an adapter only the column count is set.
     */
    private void updateGridColumns(int orientation) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int scrWidth = metrics.widthPixels;

        if (adapter != null) {
            int columnWidth;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                columnWidth = scrWidth / 3;

            } else {
                columnWidth = scrWidth / 5;

            }
            adapter.setItemSize(columnWidth);
        }
        gridView.setNumColumns(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);
    }

    /**
     * SelectConfig.mode acts as the cap on ticked images. Example with a cap of 5 and 5 ticked:
     * tapping an unticked image only shows the toast, while tapping a ticked one unticks it and
     * drops the count to 4.
     */
    private void toggleSelection(int position) {
        if (!images.get(position).selected && (selectedCount >= SelectConfig.mode)) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_can_t_choose_more) + " " + SelectConfig.mode, Toast.LENGTH_SHORT).show();
        } else {
            images.get(position).selected = !images.get(position).selected;
            if (images.get(position).selected) {
                selectedCount += 1;
            } else {
                selectedCount -= 1;
            }
            adapter.notifyDataSetChanged();
        }
    }


    private void sendMessage(int what) {
        sendMessageWithArg(what, 0);
    }

    /**
     * Keeps the grid order, which is newest first because the loader walks its cursor backwards.
     */
    private ArrayList<ImageEntry> getSelectedImages() {
        ArrayList<ImageEntry> selectedImages = new ArrayList<>();

        for (int i = 0, l = images.size(); i < l; i++) {
            if (images.get(i).selected) {
                selectedImages.add(images.get(i));
            }
        }
        return selectedImages;
    }

    /**
     * The ticked entries go back under the "images" extra with RESULT_OK, and the activity then
     * closes.
     */
    private void returnSelectedImages() {
        Intent intent = new Intent();
        ArrayList<ImageEntry> selectedImages = getSelectedImages();

        intent.putParcelableArrayListExtra("images", selectedImages);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void loadImages() {
        startWorker(new ImageLoader());
    }

    /**
     * Interrupts the loader, which checks Thread.interrupted once per cursor row and quits without
     * posting, then blocks until the thread ends. The field keeps the finished thread, which later
     * calls see as not alive.
     */
    private void stopWorker() {
        if (worker == null) {
            return;
        }
        if (worker.isAlive()) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPermissionGranted() {
        // Posts 1001 so the handler starts the loader on the main thread.
        sendMessage(1001);
    }

    @Override
    protected void onPermissionDenied() {
        // On denial nothing is loaded. The progress bar and grid are hidden, and the error text
        // stays hidden too.
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateGridColumns(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        setAnchorView(findViewById(R.id.layout_image_select));

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        sensorListener = new FaceDownListener();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //face down
        try {
            // The listener is registered only when the "faceDown" preference is on. On a device
            // with no accelerometer, get(0) throws and the exception is swallowed.
            if (preferences.getBoolean("faceDown", false)) {
                faceDownAction = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

        addImageView = (ImageView) findViewById(R.id.addimage);
        countText = (TextView) findViewById(R.id.count_img);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The ad container is made visible only once an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                //admob
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));

        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedImages();
            }
        });

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // The loader's query uses this album name to match rows by bucket display name.
        albumName = intent.getStringExtra("album");

        textViewError = (TextView) findViewById(R.id.text_view_error);
        textViewError.setVisibility(View.INVISIBLE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_image_select);
        gridView = (GridView) findViewById(R.id.grid_view_image_select);
        // After each tap the counter label shows the count, or the fixed text "Image View" when
        // nothing is ticked.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
                countText.setText(selectedCount + " " + getString(R.string.selected));

                if (selectedCount == 0) {
                    countText.setText("Image View");
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before super.onDestroy. Then the list is dropped and the
        // adapter released.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        images = null;
        if (adapter != null) {
            adapter.release();
        }
        gridView.setOnItemClickListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is consumed; any other id returns false so it is passed on.
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        // Registers the face-down listener again, since onStop unregisters it. This happens only
        // when onCreate set up sensorManager.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // For message 2002, arg1 carries the loader's reselected count and obj carries its row
        // list.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001: // load images
                        loadImages();
                        break;
                    case 2001: // loading started
                        progressBar.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.INVISIBLE);
                        break;
                    case 2002: // loading finished
                        // The loader's rows refill the shared list here on the main thread. Only
                        // the first finished load builds the adapter. Later loads refill the same
                        // images list in place, so a data-change notice is enough.
                        if (images == null) {
                            images = new ArrayList<>();
                        }
                        images.clear();
                        images.addAll((ArrayList<ImageEntry>) msg.obj);
                        if (adapter == null) {
                            adapter = new GridImageAdapter(getApplicationContext(), images);

                            // With an empty album the grid gets no adapter until a reload finds
                            // images.
                            if (images.size() > 0) {
                                gridView.setAdapter(adapter);
                            }

                            progressBar.setVisibility(View.INVISIBLE);
                            gridView.setVisibility(View.VISIBLE);

                            updateGridColumns(getResources().getConfiguration().orientation);
                        } else {
                            if (gridView.getAdapter() == null) {
                                gridView.setAdapter(adapter);
                            }
                            adapter.notifyDataSetChanged();

                            selectedCount = msg.arg1;
                            countText.setText(selectedCount + " " + getString(R.string.selected));
                        }
                        break;
                    case 2005: // error
                        progressBar.setVisibility(View.INVISIBLE);
                        textViewError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // Because it is built on the handler, onChange runs on the main thread, where loadImages
        // stops and restarts the worker. Only the images collection URI is watched, not its
        // descendants.
        mediaObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                loadImages();
            }
        };

        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        ensureStoragePermission();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart. The loader is stopped first, then the observer and handler are
        // dropped and pending messages removed, so nothing from this session reaches the UI after
        // the stop.
        stopWorker();
        getContentResolver().unregisterContentObserver(mediaObserver);
        mediaObserver = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        // close the vault when a call comes in, another app takes the foreground or the screen goes off
        if (telephonyManager != null) {
            // The task runs once, on the timer's own thread, about 1000 ms after onStop. It
            // cancels the timer at the end whether or not the checks threw.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        boolean isPhoneCall = AppUtils.isPhoneRinging(telephonyManager);
                        // Both checks run in turn. A ringing call or another foreground app only
                        // finishes this screen and the static MainActivity and AppSettingActivity
                        // instances when they are set. A non-interactive screen does the same and
                        // also starts Activity_Calc with FLAG_ACTIVITY_CLEAR_TOP.
                        if (isPhoneCall || !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();

                            }
                        }
                        if (!AppUtils.isScreenInteractive(powerManager)) {
                            finish();
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();

                            }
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

    /**
     * Runs on the worker thread and reports through the handler rather than touching views.
     */
    private class ImageLoader implements Runnable {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // The progress bar appears only for the first load; reloads keep the current grid
            // visible until the new rows arrive.
            if (adapter == null) {
                sendMessage(2001);
            }

            // Snapshot of the ids ticked in the current list whose files still exist. Rows with
            // these ids come back ticked, so a media change keeps the user's choices.
            Set<Long> selectedImageIds = new HashSet<Long>();

            if (images != null) {
                for (int i = 0, l = images.size(); i < l; i++) {
                    ImageEntry imageEntry = images.get(i);
                    boolean existed = new File(imageEntry.path).exists();
                    if (existed && imageEntry.selected) {
                        selectedImageIds.add(imageEntry.id);
                    }
                }
            }

            // Selects rows whose bucket display name equals albumName, sorted by DATE_ADDED
            // ascending.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, //Which columns to return
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
                    new String[]{albumName},
                    MediaStore.Images.Media.DATE_ADDED);

            // A null cursor reports message 2005 and ends without posting any rows.
            if (cursor == null) {
                sendMessage(2005);
                return;
            }

            ArrayList<ImageEntry> entries = new ArrayList<>(cursor.getCount());
            int reselectedCount = 0;

            // Walking from the last row back to the first puts the newest images at the front. An
            // empty result still posts an empty list.
            if (cursor.moveToLast()) {
                int columnID = cursor.getColumnIndex(projection[0]);

                int columnDisplayName = cursor.getColumnIndex(projection[1]);
                int columnPath = cursor.getColumnIndex(projection[2]);
                do {
                    if (Thread.interrupted()) {
                        cursor.close();
                        return;
                    }

                    long id = cursor.getLong(columnID);
                    String name = cursor.getString(columnDisplayName);
                    String path = cursor.getString(columnPath);

                    // reselectedCount counts id matches before the existence check below, so it
                    // can include a row that check then drops.
                    boolean selected = selectedImageIds.contains(id);
                    if (selected) {
                        reselectedCount += 1;
                    }

                    // Rows whose file no longer exists on disk are left out of the grid.
                    boolean existed = new File(path).exists();
                    if (existed) {
                        ImageEntry imageEntry = new ImageEntry(id, name, path, selected);
                        entries.add(imageEntry);
                    }

                } while (cursor.moveToPrevious());
            }
            cursor.close();

            // The adapter reads the shared list on the main thread, so the rows are handed there
            // whole; as with sendMessageWithArg, nothing is sent once onStop has cleared the
            // handler.
            if (handler != null) {
                handler.obtainMessage(2002, reselectedCount, 0, entries).sendToTarget();
            }
        }

    }

    class FaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // act only while the phone lies face down
                float z = sensorEvent.values[2];
                // Goes on only when z lies strictly between -10 and -9. Example: -9.5 passes,
                // while 9.5 returns from the else branch and -8.0 or -10.5 return from the inner
                // test.
                if (z <= 9.0f || z >= 10.0f) {
                    if (z <= -10.0f || z >= -9.0f)
                        return;
                } else {
                    return;
                }
                // The readings keep arriving while the device stays face down; triggered is set
                // before acting and never cleared, so the action starts once.
                if (triggered)
                    return;
                triggered = true;

            // Action 1 launches the package stored under "Package_Name", 2 views the "URL_Name"
            // address, and 0 opens the home screen. Any exception in these steps is swallowed by
            // the catch below.
            if (faceDownAction == 1)
                AppUtils.launchApp(getApplicationContext(), getPackageManager(), preferences.getString("Package_Name",null));

                if (faceDownAction == 2) {
                    url = preferences.getString("URL_Name",null);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

                if (faceDownAction == 0) {
                    Intent intent= new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } catch (Exception e) {
            }
        }

    }
}
