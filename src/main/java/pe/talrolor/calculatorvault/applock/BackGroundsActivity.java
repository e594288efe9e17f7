/*
 * Lets the user choose the app lock background from a grid. The grid combines bundled images from
 * the bg assets folder, files already saved in the app's BackGround folder, and themes from
 * ThemeLoader whose file names are not yet saved locally. Tapping an unselected item downloads it
 * via BackgroundDownloader, and the success callback repoints that item at its local copy. Tapping
 * a selected item decodes it at screen size and saves it as lock_bg.jpg on a background task, then
 * finishes. Outside the lock flow, a gallery pick is sent to CropBgActivity first.
 */
package pe.talrolor.calculatorvault.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rey.material.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.CropBgActivity;
import pe.talrolor.calculatorvault.adapter.AppItem;
import pe.talrolor.calculatorvault.adapter.BackgroundAdapter;
import pe.talrolor.calculatorvault.theme.BackgroundDownloader;
import pe.talrolor.calculatorvault.theme.ThemeListener;
import pe.talrolor.calculatorvault.theme.ThemeLoader;

public class BackGroundsActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Grid data. Its indexes match GridView positions, so onItemClick and pendingPos index into it
     * directly.
     */
    ArrayList<AppItem> items;
    String folderName;
    BackgroundAdapter adapter;
    /**
     * Absolute paths of files found in bgDir at creation. Used to skip remote themes that are
     * already saved.
     */
    ArrayList<String> savedPaths;
    String bgDir;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * When true, a saved background is returned to the caller as RESULT_OK and the gallery button
     * is hidden.
     */
    boolean fromLock;
    private InterstitialAd interstitial;
    private BackgroundDownloader.DownloadListener fetchCallback;
    /**
     * Position whose download is in progress, read by fetchCallback.onSuccess. It holds only the
     * most recent unselected tap.
     */
    private int pendingPos;
    AdView adView;

    /**
     * Resolves a gallery content URI to a file path through the MediaStore DATA column. Returns
     * null for a null URI, and the URI's own path when the query gives no cursor. managedQuery
     * ties the cursor to this activity's lifecycle.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);

            if (cursor == null)
                path = uri.getPath();
            else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
        }
        return path;
    }

    /**
     * Shows the interstitial if ready. Otherwise starts loading one for a later call.
     */
    void showOrLoadAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {
            loadAd();
        }
    }

    /**
     * Compressing and writing the image run off the UI thread.
     */
    public void saveBackground(Bitmap bmp) {
        new SaveBackgroundTask(bmp).execute();

    }

    class SaveBackgroundTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        SaveBackgroundTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(BackGroundsActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Always writes the same file, so each save replaces the previous background. JPEG
                // quality 100 keeps compression loss minimal.
                FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(BackGroundsActivity.this, "Lock Background has been set", Toast.LENGTH_LONG).show();
            // In the lock flow, the caller is told a background was set. Otherwise the user gets a
            // second toast instead.
            if (fromLock)
                setResult(RESULT_OK, new Intent());
            else
                Toast.makeText(getApplicationContext(), "Applock background changed", Toast.LENGTH_SHORT).show();
            finish();
            showOrLoadAd();
        }
    }

    protected void loadAd() {
        // Skips the request while one is loading or already loaded, so the calls from onCreate,
        // onAdClosed and showOrLoadAd do not stack requests.
        if (interstitial.isLoading() || interstitial.isLoaded()) return;
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 556 is the gallery pick started from rlBtnGallery. 789 is the crop screen started below.
        if (resultCode == RESULT_OK && requestCode == 556) {
            if (data != null) {
                // If resolving the path or starting the crop screen fails, an error is shown and
                // the screen closes.
                try {
                    String path = getPathFromUri(data.getData());
                    Intent intent = new Intent(getApplicationContext(), CropBgActivity.class);
                    intent.putExtra("path", path);
                    startActivityForResult(intent, 789);
                } catch (Exception e) {
                    Toast.makeText(this, "Error setting gallry background\n try again", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else if (requestCode == 789 && resultCode == RESULT_OK) {
            Toast.makeText(this, "Lock Background has been set", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_back_grounds);

        adView = (AdView) findViewById(R.id.adView);
        AppUtils.loadNightModePreference(this);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });


        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();
        items = new ArrayList<>();
        savedPaths = new ArrayList<>();
        fetchCallback = new BackgroundDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                // point the downloaded item at its local copy
                AppItem appItem = items.get(pendingPos);
                appItem.selected = true;
                // Points imagePath at bgDir plus the remote file name, so a remote forest.jpg
                // becomes <files>/BackGround/forest.jpg. Marking the item selected makes the next
                // tap save it instead of downloading again.
                appItem.imagePath = bgDir + "/" + new File(appItem.imagePath).getName();
                appItem.thumbPath = null;
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), "Select again to apply background", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure() {

            }
        };
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.iid));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Starts loading the next interstitial as soon as one is dismissed, so a later
                // showOrLoadAd can show it.
                loadAd();
            }
        });
        loadAd();

        fromLock = getIntent().getBooleanExtra("fromLock", false);

        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The static screen size is read in onItemClick to decode backgrounds at display
        // resolution.
        AppUtils.screenWidth = metrics.widthPixels;
        AppUtils.screenHeight = metrics.heightPixels;
        folderName = "bg";
        TextView category = (TextView) findViewById(R.id.textView1);
        GridView gridview = (GridView) findViewById(R.id.gridView1);
        AssetManager assetManager = getAssets();
        try {
            String[] files = assetManager.list(folderName);
            for (String file : files) {
                AppItem appItem = new AppItem("file:///android_asset/" + folderName + "/" + file, null, true);
                items.add(appItem);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bgDir = getFilesDir().getAbsolutePath() + "/" + "BackGround";
        File bgDirectory = new File(bgDir);
        // Creating the folder first keeps listFiles from returning null for a missing directory on
        // first use.
        if (!bgDirectory.exists()) bgDirectory.mkdirs();
        File[] files = bgDirectory.listFiles();
        for (File file : files) {
            savedPaths.add(file.getAbsolutePath());
            AppItem appItem = new AppItem(file.getAbsolutePath(), null, true);
            items.add(appItem);
            Log.d("bgPath", file.getAbsolutePath());
        }
        adapter = new BackgroundAdapter(this, items, folderName);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);
        // Remote themes arrive asynchronously and are appended after the local items. Any whose
        // file name is already in bgDir is skipped, so a remote forest.jpg is dropped if
        // BackGround/forest.jpg was listed at creation.
        new ThemeLoader(this, "applock", new ThemeListener() {
            @Override
            public void onThemesUnavailable() {

            }

            @Override
            public void onThemesLoaded(ArrayList<?> themes) {
                @SuppressWarnings("unchecked")
                ArrayList<AppItem> list = (ArrayList<AppItem>) themes;
                for (AppItem item : list) {
                    if (!savedPaths.contains(bgDir + "/" + new File(item.imagePath).getName()))
                        items.add(item);
                }
                Log.d("main", "size1:" + items.size());
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The lock flow offers only bundled, saved or downloaded images, so the gallery entry
        // point is hidden there.
        if (!fromLock) {
            findViewById(R.id.rlBtnGallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 556);
                }
            });
        } else {
            findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        AppItem appItem = items.get(position);
        // Unselected items are downloaded first. pendingPos records which item the callback should
        // update once the download finishes.
        if (!appItem.selected) {
            pendingPos = position;
            new BackgroundDownloader(this, fetchCallback).startDownload(appItem.imagePath);
        } else {
            // Asset images are decoded from the asset path with the URI prefix removed, and other
            // images from their file. Height is reduced by 100 px, so 1920 becomes 1820.
            if (items.get(position).imagePath.contains("android_asset"))
                saveBackground(AppUtils.decodeSampledBitmapFromAssets(
                        getApplicationContext(), items.get(position).imagePath.replace("file:///android_asset/", ""),
                        AppUtils.screenWidth, AppUtils.screenHeight - 100));
            else
                saveBackground(AppUtils.decodeSampledBitmapFromFile(
                        appItem.imagePath, AppUtils.screenWidth, AppUtils.screenHeight - 100));
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        // Plays the slide-out animation as this screen goes to the background.
        overridePendingTransition(0, R.anim.slideout);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) adView.resume();
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
