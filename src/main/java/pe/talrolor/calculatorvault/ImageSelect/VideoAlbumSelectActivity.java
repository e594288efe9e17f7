/*
 * Lists the device's video folders as albums and hands the video the user picks back to the
 * caller. onStart builds a main-thread handler and a media observer, then asks for storage
 * permission. A grant posts message 1001, which runs AlbumLoader on a background thread; the
 * loader posts its albums back as message 2002, and changes in the video store rerun the same
 * scan. openAlbum starts VideoSelectActivity for one album, and its result is passed straight
 * back. When the faceDown preference is on, an accelerometer listener runs a preset action once
 * the device is turned screen-down, and onStop tears down loader, handler, observer and sensor so
 * each onStart begins a fresh cycle.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.ImageSelect.adapter.VideoAlbumAdapter;
import pe.talrolor.calculatorvault.ImageSelect.constants.SelectConfig;
import pe.talrolor.calculatorvault.ImageSelect.model.AlbumItem;

public class VideoAlbumSelectActivity extends ImageBaseActivity  {
    MyApplication app;
    SweetAlertDialog progressDialog;
    String url;
    /**
     * Action for the face-down gesture, read from preferences in onCreate: 0 goes to the home
     * screen, 1 launches the saved package, 2 opens the saved URL.
     */
    public int selectedPos;
    AdView adView;
    SharedPreferences prefs;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    private VideoAlbumAdapter albumAdapter;
    /**
     * Created by the first 2002 message and afterwards only cleared and refilled, never replaced,
     * because the adapter keeps this instance; onDestroy sets it to null.
     */
    private ArrayList<AlbumItem> albums;
    Sensor sensor;
    SensorManager sensorManager;
    private TextView errorTextView;
    private Handler handler;
    /**
     * The single background loader; stopLoadThread is the only place that interrupts it.
     */
    private Thread loadThread;
    private ContentObserver mediaObserver;
    /**
     * Order matters: AlbumLoader reads index 0 as the bucket id, 1 as the album name and 2 as the
     * file path used as the cover.
     */
    private final String[] albumColumns = {
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA
    };
    RecyclerView albumRecycler;
    private SensorEventListener sensorListener;
    /**
     * Set by FaceDownListener on its first match and never reset, so the gesture acts at most once
     * per activity instance.
     */
    boolean triggered;
    /**
     * Stops and joins any running loader before starting another, so at most one loader thread
     * scans the albums at a time.
     */
    private void startLoadThread(Runnable loadRunnable) {
        stopLoadThread();
        loadThread = new Thread(loadRunnable);
        loadThread.start();
    }
    private void updateLayoutForOrientation(int orientation) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
    }
    /**
     * Called from the loader thread; the handler delivers the message on the main thread, where
     * the progress dialog and error text may be touched.
     */
    private void sendMessageToHandler(int what) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.sendToTarget();
        }
    }

    private void loadAlbums() {
        startLoadThread(new AlbumLoader());
    }

    /**
     * interrupt only sets a flag that AlbumLoader checks once per cursor row, so join blocks the
     * calling main thread until the loader reaches its next row check or returns.
     */
    private void stopLoadThread() {
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
            try {
                loadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * position indexes albums, the same list the adapter shows. The album name, not the bucket id,
     * goes in the "album" extra, and request code 2000 ties the answer to onActivityResult.
     */
    public void openAlbum(int position) {
        Intent intent = new Intent(getApplicationContext(), VideoSelectActivity.class);
        intent.putExtra("album", albums.get(position).name);
        startActivityForResult(intent, 2000);

    }

    /**
     * Relies on handler, which onStart creates before it requests permission and onStop clears.
     */
    @Override
    protected void onPermissionGranted() {
        // 1001 starts loading the albums
        Message message = handler.obtainMessage();
        message.what = 1001;
        message.sendToTarget();
    }

    @Override
    protected void onPermissionDenied() {
        // Only the dialog closes; no albums load and the error text stays hidden.
        progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from next page
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            // A RESULT_OK without data is ignored and this screen stays open.
            if (data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);
        setAnchorView(findViewById(R.id.layout_album_select));
        app = (MyApplication) getApplication();
        // An interstitial is requested each time this screen is created, and is shown immediately
        // only if one has already loaded.
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        sensorListener = new FaceDownListener();

        prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        try {
            // The gesture is wired only when faceDown is true; otherwise sensorManager stays null
            // and onResume and onStop skip the sensor.
            if (prefs.getBoolean("faceDown", false)) {

                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // Takes the first accelerometer; get(0) throws on an empty list, and the empty
                // catch drops that exception.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            }
        } catch (Exception e) {
        }
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad container becomes visible only after an ad has loaded; until then it
                // keeps its layout visibility.
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // Shown only by message 2001, which the loader sends while no adapter exists, and closed
        // by 2002, 2005 or a denied permission.
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
        progressDialog.setTitleText("Getting Video Albums...");
        progressDialog.setCancelable(false);
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // SelectConfig.mode is static state for the following screens; an intent without "limit"
        // sets 10.
        SelectConfig.mode = intent.getIntExtra("limit", 10);
        errorTextView = (TextView) findViewById(R.id.text_view_error);
        errorTextView.setVisibility(View.INVISIBLE);
        albumRecycler = (RecyclerView) findViewById(R.id.album_recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        albumRecycler.setLayoutManager(layoutManager);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        albums = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // The banner is paused here and resumed in onResume, following the activity's lifecycle.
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
        if (sensorManager != null) {
            // Re-registers after onStop's unregister; sensorManager is non-null only when onCreate
            // set up the gesture.
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 1001: load albums, 2001: loading started, 2002: loading finished, 2005: loading failed
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        loadAlbums();
                        break;
                    case 2001:
                        progressDialog.show();
                        break;
                    case 2002:
                        // The loader's albums refill the shared list here on the main thread. The
                        // first completed load creates the adapter and closes the progress
                        // dialog. Later loads, triggered by the content observer, only refresh the
                        // same list instance that the adapter already holds.
                        if (albums == null) {
                            albums = new ArrayList<AlbumItem>();
                        }
                        albums.clear();
                        albums.addAll((ArrayList<AlbumItem>) msg.obj);
                        if (albumAdapter == null) {
                            albumAdapter = new VideoAlbumAdapter(VideoAlbumSelectActivity.this, albums);
                            // albums was filled just above, so the null check always passes.
                            if (albums != null) {
                                albumRecycler.setAdapter(albumAdapter);
                            }
                            progressDialog.dismiss();
                            updateLayoutForOrientation(getResources().getConfiguration().orientation);
                        } else {
                            albumAdapter.notifyDataSetChanged();
                        }

                        break;
                    case 2005:
                        // A null query cursor ends here: the list keeps its previous contents and
                        // the error text is shown.
                        progressDialog.dismiss();
                        errorTextView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Built with handler, so onChange runs on the main thread, where loadAlbums stops and
        // joins any running loader before starting a new one.
        mediaObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                loadAlbums();
            }
        };
        // The observer watches the video URI the loader queries, so a change there reloads the
        // albums.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
        // Called last, after handler and mediaObserver exist, so a 1001 message from a grant has a
        // handler to reach.
        ensureStoragePermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loader is joined before the handler is dropped; removeCallbacksAndMessages then
        // discards any 2001, 2002 or 2005 still queued, so none is handled after stop.
        stopLoadThread();
        getContentResolver().unregisterContentObserver(mediaObserver);
        mediaObserver = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (sensorManager != null) {
            // Pairs with the registration in onResume or onCreate; no sensor events arrive while
            // the activity is stopped.
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Builds one AlbumItem per video bucket. Rows are sorted by DATE_ADDED ascending and walked
     * from the last, so the first row seen for a bucket is its newest video, whose path becomes
     * the cover. A bucket id is recorded only when an album is added, so if that newest file is
     * gone from disk, the bucket's next older row is tried as the cover.
     */
    private class AlbumLoader implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Only the first load shows the progress dialog; reloads from the observer, once the
            // adapter exists, run without it.
            if (albumAdapter == null) {
                sendMessageToHandler(2001);
            }
            Cursor c = getApplicationContext().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    albumColumns,
                    null,
                    null,
                    MediaStore.Video.Media.DATE_ADDED
            );
            if (c == null) {
                sendMessageToHandler(2005);
                return;
            }
            // Sized to the row count, an upper bound since each bucket yields at most one album.
            ArrayList<AlbumItem> tempAlbums = new ArrayList<AlbumItem>(c.getCount());
            HashSet<Long> albumSet = new HashSet<Long>();
            File file;
            AlbumItem album;
            if (c.moveToLast()) {
                do {
                    // Thread.interrupted clears the flag as it reads it; an interrupted scan posts
                    // nothing, so the shown list stays unchanged.
                    if (Thread.interrupted()) {
                        c.close();
                        return;
                    }
                    long albumId = c.getLong(c.getColumnIndex(albumColumns[0]));
                    String albumName = c.getString(c.getColumnIndex(albumColumns[1]));
                    String albumCover = c.getString(c.getColumnIndex(albumColumns[2]));
                    // Rows of a bucket already added are skipped without the second query.
                    if (!albumSet.contains(albumId)) {

                        String[] fileColumn = {MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.Files.FileColumns.DATA};
                        // The count comes from a second query matching BUCKET_DISPLAY_NAME by name
                        // rather than by bucket id; a cursor of 7 rows, for example, is stored as
                        // the string "7".
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                fileColumn, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " =?",
                                new String[]{albumName},
                                MediaStore.Video.Media.DATE_ADDED
                        );
                        file = new File(albumCover);

                        // Both must hold to add the album; otherwise the bucket stays unrecorded
                        // and a later row can add it.
                        if (file.exists() && cursor != null) {
                            album = new AlbumItem(albumName, albumCover, cursor.getCount() + "");
                            tempAlbums.add(album);
                            albumSet.add(albumId);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } while (c.moveToPrevious());
            }
            c.close();
            // The adapter reads albums on the main thread, so the scan's albums are handed there
            // whole; as with sendMessageToHandler, nothing is sent once onStop has cleared the
            // handler.
            if (handler != null) {
                handler.obtainMessage(2002, tempAlbums).sendToTarget();
            }
        }
    }

    /**
     * Fires once the device lies screen-down. Gravity then reads about -9.8 on the z axis, so z
     * falls between -10 and -9.
     */
    class FaceDownListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z-axis acceleration in m/s².
                float z = event.values[2];

                // The readings keep arriving while the device stays face down; triggered is set
                // before acting and never cleared, so the chosen action starts once.
                if (!(z > 9 && z < 10) && z > -10 && z < -9 && !triggered) {
                    triggered = true;

                    // selectedPos was read once in onCreate; a value other than 0, 1 or 2 matches
                    // no branch yet still sets triggered.
                    if (selectedPos == 1) {

                        // Package_Name from preferences is passed as read; a missing key passes
                        // null.
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }

                    if (selectedPos == 2) {
                        // Any exception in this block is caught and dropped after triggered is
                        // already set, so a failing action is not retried.
                        url = prefs.getString("URL_Name", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse(url));
                        startActivity(intent);
                    }
                    if (selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // Opens the home screen, leaving this activity in the background.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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


}
