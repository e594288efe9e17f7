/*
 * Shows the vault's selected images full-screen in a swipeable pager, with previous/next buttons,
 * a timed slideshow, and actions to delete, share, or restore the current image to the path the
 * database records for it. onCreate builds MediaScanner.selectedImages from the selected entries
 * of MediaScanner.lockerImages and opens at the tapped one. That list and
 * MediaScanner.selectedIndex are static state shared by the page listener, the buttons and the
 * slideshow, which all read and move them. File work runs in AsyncTasks whose onPostExecute
 * updates dialogs, the fragment's adapter and navigation. Sharing copies the image into a public
 * folder that onResume empties again.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.rey.material.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.audiobrowser.ImagesFragment;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;

/**
 * One onClick serves every button and the player panel, telling them apart by comparing the
 * clicked view's identity.
 */
public class ImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    Button        playButton, prevButton, nextButton, backButton;
    Button        deleteButton, restoreButton, shareButton;
    TextView      imageName;
    /**
     * The 1000 default is replaced in onCreate by the "interval" preference, which is stored in
     * seconds.
     */
    int           intervalMs  = 1000;
    /**
     * True only while slideTimer has a scheduled task; stopSlideshow checks it, so calling stop
     * while idle does nothing and never touches a timer that was never created.
     */
    boolean       playing     = false;
    LinearLayout  playerPanel;
    HackyViewPager       viewPager;
    /**
     * hidePanel and playerPanel are swapped as a pair, so normally only one of them is visible at
     * a time.
     */
    FrameLayout   hidePanel;
    Handler       handler;
    /**
     * A cancelled java.util.Timer cannot schedule again, so a new Timer and task are made on each
     * press of play.
     */
    Timer         slideTimer;
    TimerTask     slideTask;
    MediaItem     currentImage;
    ImagePagerAdapter    pagerAdapter;
    /**
     * Read from the "intruder" intent extra; it hides the restore button and changes where
     * shareImage reads the file from.
     */
    boolean       isIntruder;
    /**
     * Unselected items in lockerImages that come before the tapped position, used to convert that
     * position into an index in selectedImages.
     */
    int           skippedCount;
    SharedPreferences prefs;

    MyApplication app;

    /**
     * Posted one second after the player panel is tapped, to swap the panels back; removing its
     * own callbacks first also drops extra copies queued by repeated taps.
     */
    Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(hideControlsRunnable);
            hidePanel.setVisibility(View.GONE);
            playerPanel.setVisibility(View.VISIBLE);
        }

    };

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Keeps the shared index in step with swipes, so the next/prev buttons and the
            // slideshow carry on from the swiped page.
            MediaScanner.selectedIndex = position;
            imageName.setText(MediaScanner.selectedImages.get(MediaScanner.selectedIndex).name);
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        app = (MyApplication) getApplication();

        // An ad is requested first, but one is shown only if it has already loaded; otherwise none
        // appears on this opening.
        app.requestInterstitialAd();

        if (app.isInterstitialLoaded())
            app.displayInterstitial();

        handler = new Handler();

        isIntruder = getIntent().getBooleanExtra("intruder", false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is in seconds: the default 3 gives 3000 ms between slides.
        intervalMs = prefs.getInt("interval", 3) * 1000;

        playerPanel = (LinearLayout) findViewById(R.id.playerPanel);
        playerPanel.setOnClickListener(this);

        hidePanel = (FrameLayout) findViewById(R.id.hidePanel);
        imageName = (TextView) findViewById(R.id.txtImgName);
        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(pageListener);

        playButton = (Button) findViewById(R.id.btnPlay);
        prevButton = (Button) findViewById(R.id.btnPrev);
        nextButton = (Button) findViewById(R.id.btnNext);
        backButton = (Button) findViewById(R.id.btnBack);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        restoreButton = (Button) findViewById(R.id.btnRestore);
        shareButton = (Button) findViewById(R.id.btnShare);

        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        // This position indexes the full lockerImages list, not the filtered one.
        int targetIndex = ImagesFragment.selectedPosition;
        skippedCount = 0;

        // Keep only the selected items; count the unselected ones before the tapped one to shift
        // the start position
        MediaScanner.selectedImages.clear();
        for (int i = 0; i < MediaScanner.lockerImages.size(); i++)
            if (MediaScanner.lockerImages.get(i).selected)
                MediaScanner.selectedImages.add(MediaScanner.lockerImages.get(i));
            else if (i < targetIndex)
                skippedCount++;

        // With nothing selected the activity leaves at once, and the return skips all code that
        // would index the empty list.
        if (MediaScanner.selectedImages.size() == 0) {
            onBackPressed();
            return;
        }

        // Only the unselected items before the tapped one are subtracted. For example, position 5
        // with 2 unselected items before it opens at index 3.
        targetIndex = targetIndex - skippedCount;

        viewPager.setCurrentItem(targetIndex);
        imageName.setText(MediaScanner.selectedImages.get(targetIndex).name);

        pagerAdapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // Set again once the adapter is attached, so the pager opens on the target page.
        viewPager.setCurrentItem(targetIndex);

        // Intruder images have no earlier location to go back to, so restore is hidden for them.
        if (isIntruder)
            restoreButton.setVisibility(View.INVISIBLE);
        else
            restoreButton.setVisibility(View.VISIBLE);

        createAppDirectory();
    }

    void createAppDirectory() {

        // shareDirPath holds a public folder path: external storage plus the app name. onResume
        // empties it and shareImage copies into it, so it must be set before either one runs.
        MediaScanner.shareDirPath = Environment.getExternalStorageDirectory() + "/" + this.getResources().getString(R.string.app_name);

        File appDirectory = new File(MediaScanner.shareDirPath);
        // mkdir creates only the last folder level; its parent here is the external storage root.
        if (!appDirectory.exists()) appDirectory.mkdir();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {

        super.onResume();
        // Remove the temporary copies left in the public folder by sharing
        File appDirectory = new File(MediaScanner.shareDirPath);
        // isDirectory is false when the folder is missing, and listFiles can return null on an I/O
        // error, so both are checked before looping.
        if (appDirectory.isDirectory()) {
            File[] files = appDirectory.listFiles();
            if (files != null)
                for (int j = 0; j < files.length; j++)
                    if (files[j].exists()) {
                        files[j].delete();
                        MediaScanner.deleteMedia(getApplicationContext(), files[j], "image/*");
                    }
        }
    }



    @Override
    public void onBackPressed() {
        // Stops the timer first so it does not keep posting slide changes after the activity has
        // gone.
        stopSlideshow();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            stopSlideshow();
            shareImage();
        } else if (v == backButton)
            onBackPressed();
        else if (v == deleteButton) {

            stopSlideshow();
            // Confirming hands this same dialog to DeleteTask, which reuses it for the progress
            // and success states; cancelling only closes it.
            new SweetAlertDialog(ImagePreviewActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Are you sure?")
                    .setContentText("Won't be able to recover this file!")
                    .setConfirmText("Yes,Delete it!")
                    .setCancelText("No,cancel!")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            new DeleteTask(sDialog).execute();
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();

        } else if (v == nextButton) {
            // Stays on the last image: with 4 images and index 3, 3 < 3 fails and nothing moves.
            if (MediaScanner.selectedIndex < MediaScanner.selectedImages.size() - 1) {
                MediaScanner.selectedIndex++;

                imageName.setText(MediaScanner.selectedImages.get(MediaScanner.selectedIndex).name);
                viewPager.setCurrentItem(MediaScanner.selectedIndex);
            }
        } else if (v == prevButton) {

            // Stays on the first image; index 0 fails the test and nothing moves.
            if (MediaScanner.selectedIndex > 0) {
                MediaScanner.selectedIndex--;

                imageName.setText(MediaScanner.selectedImages.get(MediaScanner.selectedIndex).name);
                viewPager.setCurrentItem(MediaScanner.selectedIndex);
            }
        } else if (v == restoreButton) {

            stopSlideshow();
            new SweetAlertDialog(ImagePreviewActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Are you sure?")
                    .setContentText("You want to restore this image!")
                    .setConfirmText("Yes,Restore it!")
                    .setCancelText("No,cancel!")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(final SweetAlertDialog restoreDialog) {
                            new AsyncTask<Void, Void, Void>() {

                                // Read when the task object is built on the UI thread, before the
                                // background step starts.
                                int position = viewPager.getCurrentItem();

                                @Override
                                protected Void doInBackground(Void... params) {

                                    currentImage = MediaScanner.selectedImages.get(position);

                                    ImageDatabaseHelper db = new ImageDatabaseHelper(getApplicationContext());

                                    try {
                                        // The image moves from the vault back to the path stored
                                        // for its name; if the move throws, the database row and
                                        // list entry are kept because the next two lines are
                                        // skipped.
                                        org.apache.commons.io.FileUtils.moveFile(new File(currentImage.path), new File(db.getRealPath(currentImage.name)));
                                        db.deleteImage(currentImage.name);
                                        MediaScanner.selectedImages.remove(currentImage);
                                    } catch (Exception e) {
                                        Log.d("Error to restore", e.getLocalizedMessage());
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // currentImage.path still holds the old vault location, which
                                    // is what is passed to deleteMedia.
                                    MediaScanner.deleteMedia(ImagePreviewActivity.this, new File(currentImage.path), "image/*");

                                    // Refreshes the vault grid so the restored image drops out of
                                    // it, then closes the dialog and leaves the preview.
                                    ImagesFragment.imagesAdapter.notifyDataSetChanged();

                                    restoreDialog.dismiss();
                                    onBackPressed();
                                }
                            }.execute();

                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();

        } else if (v == playButton) {
            if (playing) {
                stopSlideshow();
            } else {
                // Starting shows the pause icon and the player panel, and makes the panel
                // clickable so a tap can hide the controls.
                playing = true;
                playButton.setBackgroundResource(R.drawable.btnpause_selector);
                hidePanel.setVisibility(View.GONE);
                playerPanel.setVisibility(View.VISIBLE);
                playerPanel.setClickable(true);

                slideTimer = new Timer();
                slideTask = new SlideshowTask();
                // The first change comes one interval after pressing play, then one every
                // interval; with 3000 ms the slides move at 3 s, 6 s, 9 s.
                slideTimer.scheduleAtFixedRate(slideTask, intervalMs, intervalMs);

            }

        } else if (v == playerPanel) {
            // Tapping the panel shows hidePanel for one second, after which hideControlsRunnable
            // swaps them back.
            playerPanel.setVisibility(View.GONE);
            hidePanel.setVisibility(View.VISIBLE);
            handler.postDelayed(hideControlsRunnable, 1000);
        }
    }

    /**
     * The timer calls run on its own thread, so each step is handed to the UI thread, where the
     * pager and text views may be changed.
     */
    class SlideshowTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new SlideAdvanceTask());
        }

        class SlideAdvanceTask implements Runnable {

            @Override
            public void run() {
                // On the last image the timer is cancelled and the pager goes back to the first
                // image, so the next play starts from there.
                if (MediaScanner.selectedIndex >= MediaScanner.selectedImages.size() - 1) {
                    playing = false;
                    // Cancelling the task stops this schedule and cancelling the timer ends its
                    // thread; a new pair is made on the next play.
                    slideTask.cancel();
                    slideTimer.cancel();

                    hidePanel.setVisibility(View.VISIBLE);
                    playerPanel.setClickable(false);
                    playerPanel.setVisibility(View.GONE);

                    playButton.setBackgroundResource(R.drawable.btnplay_selector);
                    MediaScanner.selectedIndex = 0;
                    viewPager.setCurrentItem(0);

                    if (handler != null)
                        handler.removeCallbacks(hideControlsRunnable);

                } else {
                    // Moves one image forward; with 5 images and index 2, the pager and name go to
                    // index 3.
                    MediaScanner.selectedIndex++;
                    viewPager.setCurrentItem(MediaScanner.selectedIndex);
                    imageName.setText(MediaScanner.selectedImages.get(MediaScanner.selectedIndex).name);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    void stopSlideshow() {

        // Only a running slideshow has a timer and task to cancel, so the guard also avoids
        // cancelling objects never created.
        if(playing) {
            playing = false;
            playButton.setBackgroundResource(R.drawable.btnplay_selector);
            hidePanel.setVisibility(View.VISIBLE);
            playerPanel.setClickable(false);
            playerPanel.setVisibility(View.GONE);

            slideTask.cancel();
            slideTimer.cancel();

            if (handler != null)
                handler.removeCallbacks(hideControlsRunnable);
        }
    }

    public void shareImage() {
        Toast.makeText(ImagePreviewActivity.this, "Wait until you share & upload your file!", Toast.LENGTH_SHORT).show();
        // Captured on the UI thread before the copy starts in the background.
        final int position = viewPager.getCurrentItem();
        File file = null;

        // Intruder images are read from the app's internal files folder. Other images are read
        // from their own path in the vault, which may be a sub-folder.
        if (isIntruder)
            file = new File(getFilesDir().getAbsolutePath() + "/" + MainActivity.vaultDirName + "/IntruderImages/" + MediaScanner.selectedImages.get(position).name);
        else
            file = new File(MediaScanner.selectedImages.get(position).path);

        // The copy keeps the image's name inside the share folder; copyFile overwrites an earlier
        // copy of the same name.
        final File copy = new File(MediaScanner.shareDirPath + "/" + MediaScanner.selectedImages.get(position).name);
        try {
            final File source = file;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        org.apache.commons.io.FileUtils.copyFile(source.getAbsoluteFile(), copy);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // A copy that failed opens no chooser.
                    if (!copy.exists()) {
                        return;
                    }

                    // Needs a FileProvider declared with the authority of the package name plus
                    // ".provider" that can serve the share folder.
                    Uri uri = FileProvider.getUriForFile(ImagePreviewActivity.this, getPackageName() + ".provider", copy);

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/*");
                    // Without the read grant the receiving app could not open the content URI.
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sharingIntent, "Share File"));
                }
            }.execute();
        } catch (Exception e) {
            Log.d("Error to share", e.getLocalizedMessage());
        }
    }

    /**
     * onPreExecute turns the confirmation dialog into a non-cancellable progress state,
     * doInBackground removes the image, and onPostExecute shows the success text, dismisses the
     * dialog and finishes the activity a second later.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog dialog;

        public DeleteTask(SweetAlertDialog sweetAlertDialog) {
            this.dialog = sweetAlertDialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            deleteCurrentImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

            dialog.dismiss();

            // A fresh Handler on the UI thread waits 1000 ms before finishing, returning to the
            // previous screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
            dialog.setTitleText("Deleting...");
            dialog.setCancelable(false);
            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

        }
    }

    /**
     * Runs on DeleteTask's background thread and works on the pager's current item. It deletes the
     * file, its database row and its list entry, and calls MediaScanner.deleteMedia, but only when
     * the file exists; if it is missing, nothing changes and the activity still finishes.
     */
    private void deleteCurrentImage() {
        if (new File(MediaScanner.selectedImages.get(viewPager.getCurrentItem()).path).exists()) {
            ImageDatabaseHelper db = new ImageDatabaseHelper(getApplicationContext());
            new File(MediaScanner.selectedImages.get(viewPager.getCurrentItem()).path).delete();
            db.deleteImage(MediaScanner.selectedImages.get(viewPager.getCurrentItem()).name);
            db.close();
            MediaScanner.deleteMedia(ImagePreviewActivity.this, new File(MediaScanner.selectedImages.get(viewPager.getCurrentItem()).path), "image/*");
            MediaScanner.selectedImages.remove(viewPager.getCurrentItem());

        }
    }


}
