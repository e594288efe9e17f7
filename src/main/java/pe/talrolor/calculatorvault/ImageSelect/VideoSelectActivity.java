/*
 * Shows the videos of one album, named by the "album" extra, in a grid where taps select up to
 * SelectConfig.mode items, returned as the "images" result. onStart creates a main-thread handler,
 * registers a media observer and checks permission. A grant posts PERMISSION_GRANTED, which starts
 * VideoLoader on a background thread. The loader posts its rows back as IMAGE_LOAD_FINISHED, and
 * every media change reruns it. onStop stops the loader and handler and schedules a one-shot check
 * that may close the vault. An optional accelerometer listener acts when the phone lies face down.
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rey.material.widget.TextView;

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

/**
 * Grid of the videos in one album, for picking several at once.
 */
public class VideoSelectActivity extends ImageBaseActivity {

    /**
     * These are message codes for uiHandler. PERMISSION_GRANTED is a message code here, separate
     * from PackageManager's constant of the same name.
     */
    private static final int PERMISSION_GRANTED = 1001;
    private static final int IMAGE_LOAD_FINISHED = 2002;
    private static final int IMAGE_LOAD_STARTED = 2001;
    private static final int IMAGE_LOAD_ERROR = 2005;
    private String albumName;
    /**
     * The column order is fixed: VideoLoader reads id, display name and file path through
     * projection[0], [1] and [2].
     */
    private final String[] projection = new String[]{
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA
    };
    /**
     * Ascending by date added. VideoLoader walks the cursor from last to first, so the newest
     * videos come first in the grid.
     */
    private final String orderBy = MediaStore.Video.Media.DATE_ADDED;
    /**
     * Matches a single album by its display name, with albumName bound as the only argument.
     */
    private final String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " =?";
    private GridView gridView;
    private ProgressBar progressBar;
    private TextView errorText;
    private GridImageAdapter gridAdapter;
    /**
     * Number of items whose selected flag is set. toggleItem keeps it in step with taps, and after
     * a reload it is reset from the loader's count.
     */
    private int selectedCount;

    /**
     * Created on the first IMAGE_LOAD_FINISHED and refilled in place afterwards, so the adapter
     * built over it keeps pointing at live data. It is written on the main thread and read by the
     * loader.
     */
    private ArrayList<ImageEntry> videoItems;
    private Thread loaderThread;
    /**
     * Set only between onStart and onStop. sendMessage and the loader check for null, so nothing
     * is posted while it is unset.
     */
    private Handler uiHandler;

    private ContentObserver mediaObserver;

    private void sendMessage(int what, int arg1) {
        // After onStop, or before onStart, the message is simply dropped.
        if (uiHandler == null) {
            return;
        }
        Message message = uiHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.sendToTarget();
    }

    private void startLoaderThread(Runnable runnable) {
        // Stopping and joining any earlier loader first keeps at most one loader running at a
        // time.
        stopLoaderThread();
        // A result the stopped loader left queued would refill the list while the next one reads it.
        uiHandler.removeMessages(IMAGE_LOAD_FINISHED);
        loaderThread = new Thread(runnable);
        loaderThread.start();
    }

    private void updateGridColumns(int orientation) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        android.util.DisplayMetrics displaymetrics = new android.util.DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        // Before the first load there is no adapter yet, so only the column count changes.
        if (gridAdapter != null) {
            // For example, a 1080-pixel-wide portrait screen gives 1080 / 3 = 360-pixel items in 3
            // columns. A 1920-pixel-wide landscape screen gives 1920 / 5 = 384-pixel items in 5
            // columns.
            int columnWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? displaymetrics.widthPixels / 3 : displaymetrics.widthPixels / 5;
            gridAdapter.setItemSize(columnWidth);
        }
        gridView.setNumColumns(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);
    }

    private void toggleItem(int position) {
        // Deselecting is always allowed; selecting needs room under SelectConfig.mode. For
        // example, with mode 3 and three items already chosen, tapping a fourth only shows the
        // toast and changes nothing.
        if (videoItems.get(position).selected || selectedCount < SelectConfig.mode) {
            videoItems.get(position).selected = !videoItems.get(position).selected;
            if (videoItems.get(position).selected) {
                selectedCount++;
            } else {
                selectedCount--;
            }
            // Redraws the grid so the changed flag becomes visible.
            gridAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.messageImagesMaxLimit) + " " + SelectConfig.mode, Toast.LENGTH_SHORT).show();

        }
    }

    private void sendStatus(int status) {
        sendMessage(status, 0);
    }

    /**
     * @return the selected items
     */
    private ArrayList<ImageEntry> getSelectedItems() {
        // The result keeps grid order, which is newest first.
        ArrayList<ImageEntry> selectedItems = new ArrayList<ImageEntry>();
        int size = videoItems.size();
        for (int i = 0; i < size; i++) {
            if (videoItems.get(i).selected) {
                selectedItems.add(videoItems.get(i));
            }
        }

        return selectedItems;
    }

    private void returnSelection() {
        ArrayList<ImageEntry> selectedItems = getSelectedItems();

        Intent returnIntent = new Intent();
        // ImageEntry is Parcelable, as this extra requires. An empty selection still returns
        // RESULT_OK with an empty list.
        returnIntent.putParcelableArrayListExtra("images", selectedItems);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void loadVideos() {
        startLoaderThread(new VideoLoader());
    }

    private void stopLoaderThread() {
        if (loaderThread != null && loaderThread.isAlive()) {
            // join blocks the main thread until the loader exits. The loader checks for
            // interruption only between cursor rows, so the wait can include the rest of a running
            // query. An InterruptedException here is only logged.
            loaderThread.interrupt();
            try {
                loaderThread.join();
            } catch (InterruptedException e) {e.printStackTrace();}
        }
    }

    @Override
    protected void onPermissionGranted() {
        // Posting instead of loading directly means loading always starts from the handler on the
        // main thread, even when the grant arrives through the permission callback.
        sendStatus(PERMISSION_GRANTED);
    }

    @Override
    protected void onPermissionDenied() {
        // Hides the spinner and grid; the base class then shows the permission snackbar.
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
    }

    ImageView addButton;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        updateGridColumns(newConfig.orientation);
    }

    TextView countText;
    PowerManager powerManager;
    SharedPreferences prefs;
    Sensor accelerometer;
    SensorManager sensorManager;
    TelephonyManager telephonyManager;
    String targetUrl;
    public int actionType;
    private SensorEventListener sensorListener;
    boolean triggered;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        setAnchorView(findViewById(R.id.layout_image_select));


        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        sensorListener = new SensorFlipListener();

        // The "faceDown" preference turns the flip action on, and "selectedPos" picks which action
        // runs.
        prefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            if (prefs.getBoolean("faceDown", false)) {
                actionType = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // get(0) throws on a device without an accelerometer. The empty catch absorbs
                // that, and the listener is not registered here.
                accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch(Exception e){

        }

        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));

        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        // The ad container becomes visible only after an ad has actually loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        addButton = (ImageView) findViewById(R.id.addimage);
        countText = (TextView) findViewById(R.id.count_img);
        // "Video View" is the title shown while nothing is selected; the click handler restores it
        // when the count drops back to zero.
        countText.setText("Video View");
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // The album name becomes the only argument of the MediaStore query.
        albumName = intent.getStringExtra("album");

        errorText = (TextView) findViewById(R.id.text_view_error);
        errorText.setVisibility(View.INVISIBLE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_image_select);
        gridView = (GridView) findViewById(R.id.grid_view_image_select);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each tap toggles one item, and the label then shows the new count.
                toggleItem(position);

                countText.setText(selectedCount + " " + getString(R.string.selected));

                if (selectedCount == 0) {
                    countText.setText("Video View");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the activity itself.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Dropping the list and releasing the adapter leaves no rows held after the activity is
        // gone.
        videoItems = null;
        if (gridAdapter != null) {
            gridAdapter.release();
        }
        gridView.setOnItemClickListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home: {
                // The toolbar's home button behaves like back.
                onBackPressed();
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        return result;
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
        // onStop unregisters the flip listener, so it is registered again on every resume when the
        // feature is on.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new handler is created on every start, on the main thread's looper, and removed again
        // in onStop.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PERMISSION_GRANTED: {
                        loadVideos();
                        break;
                    }
                    // The loader's rows refill the shared list here on the main thread. The first
                    // finished load builds the adapter over videoItems. Later loads refill that
                    // same list, so notifying is enough. The adapter is attached once the album
                    // has at least one video.
                    case IMAGE_LOAD_FINISHED: {
                        if (videoItems == null) {
                            videoItems = new ArrayList<ImageEntry>();
                        }
                        videoItems.clear();
                        videoItems.addAll((ArrayList<ImageEntry>) msg.obj);
                        if (gridAdapter == null) {
                            gridAdapter = new GridImageAdapter(getApplicationContext(), videoItems);
                            if (videoItems.size() > 0) {
                                gridView.setAdapter(gridAdapter);
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                            gridView.setVisibility(View.VISIBLE);

                            updateGridColumns(getResources().getConfiguration().orientation);
                        } else {
                            if (gridView.getAdapter() == null) {
                                gridView.setAdapter(gridAdapter);
                            }
                            gridAdapter.notifyDataSetChanged();
                            selectedCount = msg.arg1;
                            countText.setText(selectedCount + " " + getString(R.string.selected));
                        }

                        break;
                    }
                    case IMAGE_LOAD_STARTED: {
                        progressBar.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case IMAGE_LOAD_ERROR: {
                        progressBar.setVisibility(View.INVISIBLE);
                        errorText.setVisibility(View.VISIBLE);
                        break;
                    }
                    default: {
                        super.handleMessage(msg);
                        break;
                    }
                }
            }
        };

        // A ContentObserver built with uiHandler delivers onChange on the main thread, so
        // loadVideos and its message cleanup run there.
        mediaObserver = new ContentObserver(uiHandler) {
            @Override
            public void onChange(boolean selfChange) {
                loadVideos();
            }
        };

        // With notifyForDescendants false, only changes reported for this URI itself trigger a
        // reload.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        // The handler and observer already exist at this point, so a grant that arrives at once
        // can post PERMISSION_GRANTED.
        ensureStoragePermission();
    }

    @Override
    protected void onStop() {
        // The loader is stopped before the handler is cleared, so a running loader cannot post
        // after this.
        stopLoaderThread();

        getContentResolver().unregisterContentObserver(mediaObserver);
        mediaObserver = null;
        if (uiHandler != null) {
            // Drops any queued status or result, for example a finished load that has not been
            // handled yet.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        try {
            if (sensorManager != null) {
                // This matches the registration in onResume; any exception from unregistering is
                // ignored.
                sensorManager.unregisterListener(sensorListener);
            }
        }catch(Exception e){

        }
        if (telephonyManager != null) {
            // After a second, close the vault if a call came in, another app is in front or the screen went off
            final Timer timer = new Timer();
            // The TimerTask runs on the Timer's own thread one second after the activity stops.
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        if (AppUtils.isPhoneRinging(telephonyManager) || !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                        }
                        // A screen that has gone off also reopens the calculator activity with
                        // CLEAR_TOP, besides finishing the open vault screens.
                        if (!AppUtils.isScreenInteractive(powerManager)) {
                            finish();
                            if (AppSettingActivity.instance != null) {
                                AppSettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                            Intent main = new Intent(getApplicationContext(), Activity_Calc.class);
                            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(main);
                        }
                    } catch (Exception e) {e.printStackTrace();}
                    // Cancelling ends the Timer's thread after its single run.
                    timer.cancel();
                }
            }, 1000);
        }
        super.onStop();

    }

    private class VideoLoader implements Runnable {
        @Override
        public void run() {
            // Lowers this thread's priority so scanning does not compete with the UI.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Only the first load shows the spinner; reloads keep the current grid visible.
            if (gridAdapter == null) {
                sendStatus(IMAGE_LOAD_STARTED);
            }

            // Remember which ids were selected so the selection survives a reload
            Set<Long> storedIds = new HashSet<Long>();
            if (videoItems != null) {
                int size = videoItems.size();
                for (int i = 0; i < size; i++) {
                    ImageEntry current = videoItems.get(i);
                    // Entries whose file is gone are skipped, so their selection is not carried
                    // over.
                    if (!(new File(current.path)).exists()) {
                        continue;
                    }

                    if (current.selected) {
                        storedIds.add(current.id);
                    }
                }
            }

            Cursor imagecursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    new String[]{albumName}, orderBy
            );

            if (imagecursor == null) {
                // A null cursor hides the spinner and shows the error text instead of the grid.
                sendStatus(IMAGE_LOAD_ERROR);
                return;
            }

            // The capacity comes from the row count; rows whose file is missing are dropped, so
            // the list can end up shorter.
            ArrayList<ImageEntry> itemList = new ArrayList<ImageEntry>(imagecursor.getCount());
            int reselectedCount = 0;

            // An empty cursor makes moveToLast return false. An empty list is then posted, and a
            // first load shows an empty grid with no adapter attached.
            if (imagecursor.moveToLast()) {

                do {
                    // Thread.interrupted also clears the flag. Returning without posting means a
                    // stopped loader leaves no result behind.
                    if (Thread.interrupted()) {
                        imagecursor.close();
                        return;
                    }

                    long id = imagecursor.getLong(imagecursor.getColumnIndex(projection[0]));
                    String name = imagecursor.getString(imagecursor.getColumnIndex(projection[1]));
                    String path = imagecursor.getString(imagecursor.getColumnIndex(projection[2]));
                    // For example, if ids 7 and 9 were selected before and the album now holds 7
                    // and 12, only 7 comes back selected.
                    boolean selected = storedIds.contains(id);

                    if (selected) {
                        reselectedCount += 1;
                    }

                    // Rows whose file is no longer on disk are left out of the grid.
                    if (!(new File(path)).exists()) {
                        continue;
                    }

                    ImageEntry item = new ImageEntry(id, name, path, selected);

                    itemList.add(item);

                } while (imagecursor.moveToPrevious());
            }
            imagecursor.close();

            // The adapter reads videoItems on the main thread, so the rows are handed there whole;
            // as with sendMessage, nothing is sent once onStop has cleared the handler. arg1
            // carries the number of rows whose id was among the stored selections.
            if (uiHandler != null) {
                uiHandler.obtainMessage(IMAGE_LOAD_FINISHED, reselectedCount, 0, itemList).sendToTarget();
            }
        }
    }

    /**
     * Reads the z axis of the accelerometer, which sits near -9.8 when the screen faces down.
     */
    class SensorFlipListener implements SensorEventListener {
        public void onSensorChanged(SensorEvent event) {
            try {
                // The test below passes only when z is strictly between -10 and -9.
                float axisZ = event.values[2];
                // Device lies face down; triggered is set before acting and never cleared, so the
                // action starts once.
                if (!(axisZ > 9 && axisZ < 10) && (axisZ > -10 && axisZ < -9) && !triggered) {
                    triggered = true;
                    // actionType 1 launches the stored package, 2 opens the stored URL and 0 goes
                    // to the home screen; any other value does nothing. Exceptions from these
                    // actions, such as no app being able to open the URL, are swallowed.
                    if(actionType == 1) {
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name",null));
                    }
                    if(actionType == 2) {
                        targetUrl = prefs.getString("URL_Name",null);
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(targetUrl)));
                    }
                    if(actionType == 0) {
                        Intent main = new Intent(Intent.ACTION_MAIN);
                        main.addCategory(Intent.CATEGORY_HOME);
                        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                    }
                }
            }catch(Exception e){

            }
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }
}
