/*
 * Builds a list of image albums from the media store and opens the chosen album in
 * ImageSelectActivity, passing its result back to the caller. Each onStart creates a main-thread
 * Handler and a content observer. When permission is granted, a 1001 message starts a background
 * AlbumLoader, which reports progress (2001), failure (2005) or its finished album list (2002)
 * back through that handler. startLoading interrupts any earlier loader and waits for it first, so
 * only one scan runs at a time. onStop stops the loader and drops the handler, and loader messages
 * sent after that are discarded.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rey.material.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.ImageSelect.adapter.AlbumAdapter;
import pe.talrolor.calculatorvault.ImageSelect.constants.SelectConfig;
import pe.talrolor.calculatorvault.ImageSelect.model.AlbumItem;

public class AlbumSelectActivity extends ImageBaseActivity {

    MyApplication app;

    /**
     * Column order matters: the loader reads index 0 as the bucket id, 1 as its name and 2 as the
     * image's file path.
     */
    private final String[] albumProjection = new String[]{MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
    RecyclerView albumRecycler;
    private AlbumAdapter albumAdapter;
    private Handler handler;
    private ContentObserver mediaObserver;
    private Thread loadThread;
    private TextView errorView;
    private ArrayList<AlbumItem> albums;
    AdView adView;
    SweetAlertDialog progressDialog;

    /**
     * Stops the previous loader before starting a new one, so reloads triggered by the observer
     * never run two scans side by side.
     */
    private void startLoading(Runnable runnable) {
        stopLoading();
        loadThread = new Thread(runnable);
        loadThread.start();
    }

    private void updateLayoutForOrientation(int orientation) {

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

    }

    /**
     * Drops the message when the handler is null, which is the case before onStart and after
     * onStop. The loader calls this from its own thread.
     */
    private void sendMessage(int what) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            message.sendToTarget();
        }
    }

    private void loadAlbums() {
        startLoading(new AlbumLoader());
    }


    private void stopLoading() {
        // The interrupt makes the loader's per-row check return without sending a result, and join
        // then blocks the calling thread until the loader has finished.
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
     * ImageSelectActivity is told the album's display name, and request code 2000 ties its result
     * back to onActivityResult.
     */
    public void openAlbum(final int position) {
        Intent intent = new Intent(getApplicationContext(), ImageSelectActivity.class);
        intent.putExtra("album", albums.get(position).name);
        startActivityForResult(intent, 2000);
    }

    @Override
    protected void onPermissionGranted() {
        // Sent through the handler so loading starts from the main thread; onStart creates the
        // handler before asking for permission.
        Message message = handler.obtainMessage();
        message.what = 1001;
        message.sendToTarget();
    }

    @Override
    protected void onPermissionDenied() {
        // Without permission no load starts, so the progress dialog is closed here.
        progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful pick in the album screen is forwarded unchanged to this activity's caller,
        // and this screen closes as well.
        if (requestCode == 2000 &&
                resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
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
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        app = (MyApplication) getApplication();
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded())
            app.displayInterstitial();
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad container is made visible only after an ad has loaded.
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        progressDialog = new SweetAlertDialog(this,
                SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
        progressDialog.setTitleText("Getting Image Albums...");
        progressDialog.setCancelable(false);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

         Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // The caller's "limit" extra is stored in the static SelectConfig.mode, with 10 used when
        // the extra is absent.
        SelectConfig.mode = intent.getIntExtra("limit", 10);

        errorView = (TextView) findViewById(R.id.text_view_error);
        // Hidden at start; it is shown only by the 2005 message, which is sent when the media
        // query returns no cursor.
        errorView.setVisibility(View.INVISIBLE);

        albumRecycler = (RecyclerView)findViewById(R.id.album_recycler);
        albumRecycler.setLayoutManager(new LinearLayoutManager(this));

    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
        albums = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = false;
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

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new handler is created on every start; onStop clears it and sets it to null.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        loadAlbums();
                        break;
                    case 2001:
                        // Sent only while no adapter exists, so the dialog shows for the first
                        // load but not for reloads triggered by the observer.
                        progressDialog.show();
                        break;
                    case 2002:
                        // The loader's albums refill the shared list here on the main thread. The
                        // first result builds the adapter around that list; later reloads refill
                        // the same list in place, so a change notice is enough.
                        if (albums == null) {
                            albums = new ArrayList<AlbumItem>();
                        }
                        albums.clear();
                        albums.addAll((ArrayList<AlbumItem>) msg.obj);
                        if (albumAdapter == null) {
                            albumAdapter = new AlbumAdapter(AlbumSelectActivity.this, albums);
                            albumRecycler.setAdapter(albumAdapter);
                            progressDialog.dismiss();
                            updateLayoutForOrientation(getResources().getConfiguration()
                                    .orientation);
                        } else {
                            albumAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 2005:
                        // With no cursor no albums can be listed, so the dialog closes and the
                        // error text is shown.
                        progressDialog.dismiss();
                            errorView.setVisibility(View.VISIBLE);

                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // Built with the handler, so onChange runs on the main thread; each change reported for
        // the images URI reruns the whole scan.
        mediaObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                loadAlbums();
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                false, mediaObserver);
        // Permission handling belongs to the base class, which reports back through
        // onPermissionGranted or onPermissionDenied.
        ensureStoragePermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLoading();
        // Pairs with the registration in onStart, so each start and stop cycle has exactly one
        // observer.
        getContentResolver().unregisterContentObserver(mediaObserver);
        mediaObserver = null;
        if (handler != null) {
            // Pending messages are removed as well, so a queued 1001 or 2002 is not handled after
            // the stop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private class AlbumLoader implements Runnable {
        @Override
        public void run() {

            // Background priority keeps the scan from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            if (albumAdapter == null) {
                sendMessage(2001);
            }

            // Images are sorted oldest first by DATE_ADDED, and the loop walks backward from the
            // last row. Albums therefore appear newest first, and each album's cover is its most
            // recently added image whose file exists.
            Cursor cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    albumProjection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED);
            if (cursor == null) {
                sendMessage(2005);
                return;
            }

            ArrayList<AlbumItem> buckets = new ArrayList<AlbumItem>(cursor.getCount());
            HashSet<Long> albumSet = new HashSet<Long>();
            File file;
            if (cursor.moveToLast()) {
                do {
                    // Checked on every row so that the interrupt from stopLoading ends the scan
                    // quickly; the cursor is closed and no result is sent.
                    if (Thread.interrupted()) {
                        cursor.close();
                        return;
                    }
                    long albumId = cursor.getLong(cursor.getColumnIndex(albumProjection[0]));
                    String albumName = cursor.getString(cursor.getColumnIndex(albumProjection[1]));
                    String albumArt = cursor.getString(cursor.getColumnIndex(albumProjection[2]));
                    // Each bucket id is listed once. A bucket is marked as seen only after an
                    // existing file is found, so if the newest image's file is gone, the next
                    // older one becomes the cover. For example, with images b (newest, deleted)
                    // and a in one bucket, b is skipped and a is used.
                    if (!albumSet.contains(albumId)) {

                        String countProjection[] = {MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DISPLAY_NAME,
                                MediaStore.Images.Media.DATA};
                        // The count comes from a separate query that matches by display name, so
                        // two buckets with the same name report their combined count.
                        Cursor countCursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                countProjection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
                                new String[]{albumName}, MediaStore.Images.Media.DATE_ADDED);
                        file = new File(albumArt);
                        if (file.exists()) {
                            // AlbumItem receives the bucket name, the cover path and the count as
                            // text, so 12 images give "12".
                            buckets.add(new AlbumItem(albumName, albumArt, countCursor.getCount() + ""));
                            albumSet.add(albumId);
                        }
                        if (countCursor != null) {
                            countCursor.close();
                        }

                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();

            // The adapter reads the shared list on the main thread, so the scan's albums are handed
            // there whole; as with sendMessage, nothing is sent once onStop has cleared the handler.
            if (handler != null) {
                handler.obtainMessage(2002, buckets).sendToTarget();
            }
        }
    }
}
