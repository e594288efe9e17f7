/*
 * Plays one vaulted video and lets the user share, delete or restore it. The video is named by the
 * static fields MediaScanner.videoPath and videoName, which every action reads, so they must be
 * set before this activity starts. A main-thread Handler reposts progressUpdater to move the seek
 * bar and elapsed time while playing, and each action button first pauses playback and removes it.
 * Delete and restore do their file work in AsyncTasks and then close the screen; share copies the
 * video into a public app folder that onResume empties again.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.rey.material.widget.TextView;

import java.io.File;
import java.io.IOException;

import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.audiobrowser.VideoFragment;

public class VideoPreviewActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    Button shareButton, backButton, playButton, deleteButton, restoreButton;
    /**
     * Created in onCreate and used only for progressUpdater, so removeCallbacks(progressUpdater)
     * fully stops the updates.
     */
    Handler handler;
    SeekBar seekBar;
    MyApplication app;
    private VideoView videoView;
    private TextView videoNameText, leftTimeText, rightTimeText;
    private PlaybackTiming playbackTiming = new PlaybackTiming();

    /**
     * Reposts itself every 100 ms while playing. Every pause path must remove it, or it keeps
     * polling videoView; onDestroy removes it when the screen closes.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int millis = videoView.getCurrentPosition();
            seekBar.setProgress(millis);
            leftTimeText.setText(formatTime(millis, true));
            handler.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Total minutes are computed before the hour is split off, and minutes % 60 gives the minute
     * field. Example: 3,725,000 ms gives hours 1, minutes 62, seconds (3,725,000 − 3,720,000) /
     * 1000 = 5, so "01:02:05"; with displayMax false the hour is not padded, giving "1:02:05".
     * Hours of 10 or more print unpadded either way.
     */
    public static String formatTime(int millis, boolean displayMax) {

        int hours = millis / (1000 * 60 * 60);
        int minutes = millis / (1000 * 60);
        int seconds = (millis - (minutes * 60 * 1000)) / 1000;

        String result = "";

        result += (displayMax && hours < 10) ? "0" + hours + ":" : hours + ":";

        if (minutes % 60 < 10) {
            result += "0" + minutes % 60 + ":";
        } else {
            result += minutes % 60 + ":";
        }
        if (seconds < 10) {
            result += "0" + seconds;
        } else {
            result += "" + seconds;
        }
        return result;

    }

    private void initVideoPlayer() {
        // MediaScanner.videoPath holds the video file path and videoName holds its display
        // name. Delete, restore and share all read these same two static fields.
        videoView.setVideoPath(MediaScanner.videoPath);
        videoNameText.setText(MediaScanner.videoName);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration in milliseconds becomes the bar's max, so bar progress and player
                // position share one millisecond scale.
                int millis = mp.getDuration();
                rightTimeText.setText(formatTime(millis, true));
                // Player and bar start at 100 ms instead of 0, and completion returns to that same
                // point.
                videoView.seekTo(100);
                seekBar.setMax(millis);
                seekBar.setProgress(100);
                Log.d("TimeDu", "" + mp.getDuration());
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The updater stops first so it cannot overwrite the reset progress below.
                handler.removeCallbacks(progressUpdater);
                videoView.pause();
                seekBar.setProgress(100);
                videoView.seekTo(100);
                leftTimeText.setText(formatTime(seekBar.getProgress(), true));
                playButton.setBackgroundResource(R.drawable.btnplay_selector);
            }
        });
    }

    /**
     * The first tick runs 100 ms after start; pausing removes pending ticks, so the bar freezes at
     * its last position.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(progressUpdater);
            playButton.setBackgroundResource(R.drawable.btnplay_selector);
        } else {
            videoView.start();
            playButton.setBackgroundResource(R.drawable.btnpause_selector);
            handler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Runs on DeleteVideoTask's background thread.
     */
    private void deleteVideoFile() {
        // The media-store entry and the database row are removed only if the file existed. A
        // missing file leaves all of them untouched.
        File videoFile = new File(MediaScanner.videoPath);
        if (videoFile.exists()) {
            videoFile.delete();
            new ImageDatabaseHelper(this).deleteImage(MediaScanner.videoName);
            MediaScanner.deleteMedia(this,new File(MediaScanner.videoPath),"video/*");
        }
    }

    /**
     * Sets MediaScanner.shareDirPath, the public folder named after the app that shareVideo copies
     * into. It is created with mkdir, so the parent storage directory must already exist.
     */
    void createAppDirectory() {

        MediaScanner.shareDirPath = Environment
                .getExternalStorageDirectory()
                + "/"
                + getResources().getString(R.string.app_name);
        File appDirectory = new File(MediaScanner.shareDirPath);
        if (!appDirectory.exists()) {
            appDirectory.mkdir();
        }
    }

    /**
     * The copy source is built from MainActivity.vaultDirPath and videoName rather than videoPath,
     * and the copy keeps that file name inside shareDirPath. The toast shows before copying
     * begins; the chooser opens later from onPostExecute on the main thread.
     */
    public void shareVideo() {

        Toast.makeText(this, "Wait until you share & upload your file!",
                Toast.LENGTH_SHORT).show();

        final File source = new File(MainActivity.vaultDirPath + "/"
                + MediaScanner.videoName);
        final File destination = new File(MediaScanner.shareDirPath + "/"
                + MediaScanner.videoName);
        try {
            AsyncTask<Void, Void, Void> copyTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // A failed copy is only logged, and onPostExecute then opens no chooser.
                    try {
                        org.apache.commons.io.FileUtils.copyFile(source.getAbsoluteFile(),
                                destination);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;

                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Existence of the destination is the only success test, so a copy already
                    // there from an earlier share also opens the chooser.
                    if (!destination.exists()) {
                        return;
                    }
                    // The copy is offered through the app's FileProvider, readable by the receiver.
                    Uri videoUri = FileProvider.getUriForFile(VideoPreviewActivity.this,
                            getPackageName() + ".provider", destination);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    startActivity(Intent.createChooser(intent, "Share Video"));
                }
            };
            copyTask.execute();
        } catch (Exception e) {
            Log.d("Error to share", "Err:" + e.getMessage());
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Share, delete and restore each pause playback and drop pending progress ticks first, so
        // the bar stays still during their dialogs.
        if (v == shareButton) {
            if (videoView.isPlaying()) {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playButton.setBackgroundResource(R.drawable.btnplay_selector);
            }
            shareVideo();
        } else if (v == backButton) {
            onBackPressed();
        } else if (v == deleteButton) {
            if (videoView.isPlaying()) {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playButton.setBackgroundResource(R.drawable.btnplay_selector);
            }

            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Are you sure?")
                    .setContentText("Won't be able to recover this file!")
                    .setConfirmText("Yes,Delete it!")
                    .setCancelText("No,cancel!")
                    .showCancelButton(true)
                    .setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(
                                        final SweetAlertDialog sweetAlertDialog) {
                                    // The confirm dialog itself is handed to the task, which
                                    // switches it to its deleting and done states before closing
                                    // it.
                                    new DeleteVideoTask(sweetAlertDialog)
                                            .execute();
                                }
                            })
                    .setCancelClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(
                                        SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            }).show();

        } else if (v == restoreButton) {
            if (videoView.isPlaying()) {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playButton.setBackgroundResource(R.drawable.btnplay_selector);
            }

            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Are you sure?")
                    .setContentText("You want to restore this video!")
                    .setConfirmText("Yes,Restore it!")
                    .setCancelText("No,cancel!")
                    .showCancelButton(true)
                    .setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(final SweetAlertDialog dialog) {

                                    new AsyncTask<Void, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // getRealPath looks up the video's former location by
                                            // videoName; the row is deleted only after the move
                                            // succeeds, since any exception skips deleteImage.
                                            ImageDatabaseHelper db = new ImageDatabaseHelper(
                                                    getApplicationContext());
                                            try {
                                                org.apache.commons.io.FileUtils
                                                        .moveFile(new File(
                                                                        MediaScanner.videoPath),
                                                                new File(
                                                                        db
                                                                                .getRealPath(MediaScanner.videoName)));
                                                db
                                                        .deleteImage(MediaScanner.videoName);
                                            } catch (Exception e) {
                                                Log.d("Error to restore", "Err :"
                                                        + e.getMessage());
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(
                                                Void aVoid) {
                                            // Runs even when the move failed: it still removes the
                                            // media entry for videoPath, refreshes the static
                                            // VideoFragment.adapter and leaves the screen.
                                            super.onPostExecute(aVoid);
                                            MediaScanner.deleteMedia(VideoPreviewActivity.this,new File(MediaScanner.videoPath),"video/*");
                                            VideoFragment.adapter
                                                    .notifyDataSetChanged();
                                            dialog.dismiss();
                                            onBackPressed();
                                        }
                                    }.execute();

                                }

                            }).setCancelClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(
                                        SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            }).show();

        } else

        if (v == playButton) {
            togglePlayback();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        app = (MyApplication) getApplication();
        // As on the album screen, an interstitial is requested on each creation and shown at once
        // only if one is ready.
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        // Bound to the main thread, so progressUpdater may update the views.
        handler = new Handler();
        videoView = (VideoView) findViewById(R.id.videoview);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        leftTimeText = (TextView) findViewById(R.id.tvLeftSeek);
        rightTimeText = (TextView) findViewById(R.id.tvRightSeek);
        videoNameText = (TextView) findViewById(R.id.txtVideoName);
        playButton = (Button) findViewById(R.id.btnPlay);
        backButton = (Button) findViewById(R.id.btnBack);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        restoreButton = (Button) findViewById(R.id.btnRestore);
        shareButton = (Button) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        // initVideoPlayer runs before createAppDirectory. onResume, which follows onCreate,
        // depends on shareDirPath being set by then.
        initVideoPlayer();
        createAppDirectory();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    /**
     * Runs on each resume, including the first right after onCreate, and deletes every file in
     * shareDirPath, the folder shareVideo copies into.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // remove the files left in the public app directory
        File appDirectory = new File(MediaScanner.shareDirPath);
        if (appDirectory.isDirectory()) {
            File[] children = appDirectory.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].exists()) {
                        children[i].delete();
                        // Each deleted file's media-store entry is removed as well.
                        MediaScanner.deleteMedia(getApplicationContext(),
                                children[i],"image/*");
                    }
                }
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Drives the confirm dialog through a delete: onPreExecute shows a non-cancelable
     * "Deleting..." state, doInBackground runs deleteVideoFile off the main thread, and
     * onPostExecute sets the success text, dismisses the dialog and closes the screen.
     */
    public class DeleteVideoTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog dialog;

        public DeleteVideoTask(SweetAlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            deleteVideoFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.setTitleText("Deleted!")
                    .setContentText("Your Video file has been deleted!")
                    .setConfirmText("OK").setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            dialog.dismiss();
            onBackPressed();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same bar colour as the album screen's progress dialog.
            dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
            dialog.setTitleText("Deleting...");
            dialog.setCancelable(false);
            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

        }
    }
}
