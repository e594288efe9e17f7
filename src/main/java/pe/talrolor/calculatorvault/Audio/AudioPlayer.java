/*
 * Plays a single audio file whose path and name arrive as the intent extras "path" and "filename".
 * It shows the file's embedded cover art and title, and lets the user start and stop playback with
 * a toggle and move through the track with a seek bar. It can also share a copy of the file, or
 * delete or restore it through confirmation dialogs. The play toggle, the seek bar, the progress
 * loop and the share, delete, restore and back actions all work on the same fields: mediaPlayer,
 * currentPosition, duration and isPrepared. Before share, delete or restore does its file work, it
 * first stops and resets the player and clears the time labels and seek bar on the UI thread.
 */
package pe.talrolor.calculatorvault.Audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.rey.material.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import pe.talrolor.calculatorvault.ImageSelect.MediaScanner;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.ImageDatabaseHelper;

/**
 * The activity is its own click listener for the share, delete and restore buttons, and its own
 * checked-change listener for the play toggle. Both dispatch on which view fired.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class AudioPlayer extends Activity implements
        OnClickListener, OnCheckedChangeListener {

    /**
     * These are the Material TextView from the imported widget library, not
     * android.widget.TextView, so the layout must use that class for the casts in onCreate to
     * succeed.
     */
    TextView songNameView, startTimeView, endTimeView;
    ToggleButton playToggle;
    SeekBar seekBar;
    ImageView songImage;

    /**
     * Created anew each time the toggle is checked, and set to null only in onBackPressed. Between
     * a stop and the next play it stays in the reset state and is not null.
     */
    MediaPlayer mediaPlayer;
    String filePath, fileName;

    /**
     * Both are in milliseconds, held as doubles and cast to int or long where used. Zero means no
     * track is loaded or playback has been stopped.
     */
    double currentPosition = 0, duration = 0;

    /**
     * Runs progressUpdater on the main thread, which is why that runnable can touch views
     * directly.
     */
    Handler progressHandler = new Handler();

    int screenHeight, screenWidth;

    Button backButton, shareButton, deleteButton, restoreButton;
    /**
     * True once a player has been created successfully. Stop and completion act on the player only
     * when this is true.
     */
    boolean isPrepared;
    boolean isPaused;


    PowerManager powerManager;
    ActivityManager activityManager;
    TelephonyManager telephonyManager;

    /**
     * Returns the largest power of two that still leaves both halved dimensions above the
     * requested size. For example, with a 2000x2000 image and a request of 588: the halves are
     * 1000, 1000/1 > 588 raises the size to 2, and 1000/2 = 500 is not above 588, so it returns 2
     * and the image decodes at 1000x1000. It reads outHeight and outWidth, so options must already
     * have gone through a bounds-only decode.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images no larger than the request keep a sample size of 1 and decode at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Both sides must stay larger than the request, so the result never shrinks either
            // side below the requested size.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Called from DeleteTask.doInBackground, off the UI thread. If the file no longer exists it
     * does nothing, and the database row and media entry are left as they are.
     */
    private void deleteAudioFile() {
        File file = new File(filePath);
        if (file.exists()) {

            ImageDatabaseHelper databaseHelper = new ImageDatabaseHelper(
                    getApplicationContext());

            // The database row is keyed by fileName, not by the full path.
            new File(this.filePath).delete();

            databaseHelper.deleteImage(fileName);
            databaseHelper.close();
            MediaScanner.deleteMedia(AudioPlayer.this, file,
                    "audio/*");
        }
    }

    /**
     * Stores the share folder path in the static MediaScanner.shareDirPath, which shareAudio uses
     * as the copy destination. It must therefore run before any share, which is why onCreate calls
     * it. mkdir creates only the last level, so the external storage root has to exist already.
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
     * Re-posts itself every 100 ms until it is removed with removeCallbacks. Because it reads
     * mediaPlayer, it has to be removed before the player is reset or set to null. The label is
     * mm:ss, for example 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
     * Minutes are not wrapped into hours, so 3900000 ms shows as "65:00".
     */
    Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            currentPosition = mediaPlayer.getCurrentPosition();
            startTimeView.setText(""
                    + String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
                    TimeUnit.MILLISECONDS.toSeconds((long) currentPosition)
                            - TimeUnit.MINUTES
                            .toSeconds(TimeUnit.MILLISECONDS
                                    .toMinutes((long) currentPosition))));
            seekBar.setProgress((int) currentPosition);
            // The seek bar can follow milliseconds directly because its max was set to the
            // duration when playback started.
            progressHandler.postDelayed(this, 100);

        }

    };

    /**
     * Copies the file into the share folder on a background thread, then offers the copy to other
     * apps through a send chooser. The source is built from MainActivity.vaultDirPath and
     * fileName, not from filePath.
     */
    public void shareAudio() {
        Toast.makeText(AudioPlayer.this,
                "Wait until you share & upload your file!",
                Toast.LENGTH_SHORT).show();
        // An existing file at the destination with the same name is overwritten by the copy.
        final File sourceFile = new File(MainActivity.vaultDirPath + "/"
                + fileName);
        final File destinationFile = new File(MediaScanner.shareDirPath + "/"
                + fileName);

        try {
            // The surrounding catch only covers exceptions thrown while starting the task, not
            // those thrown inside its callbacks.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // A failed copy is only printed. onPostExecute still runs and shares a URI for
                    // whatever exists at the destination.
                    try {
                        FileUtils.copyFile(sourceFile.getAbsoluteFile(),
                                destinationFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The copy made above is offered through the app's FileProvider, readable by
                    // the receiver.
                    Uri uri = FileProvider.getUriForFile(AudioPlayer.this,
                            getPackageName() + ".provider", destinationFile);
                    Log.d("shareuri", uri.toString());
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("audio/*");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(i, "Share Music"));
                }

                // Runs on the UI thread before the copy and stops playback, so the player is not
                // reading the file while it is copied.
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (mediaPlayer != null) {
                        playToggle
                                .setBackgroundResource(R.drawable.btnplay_selector);

                        isPaused = false;
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        currentPosition = 0;
                        progressHandler.removeCallbacks(progressUpdater);
                        duration = 0;
                        startTimeView.setText("00:00");
                        endTimeView.setText("00:00");
                        seekBar.setProgress(0);

                    }
                }

                ;

            }.execute();
        } catch (Exception e) {
            Log.d("Error to share", e.getLocalizedMessage());
        }
    }

    /**
     * Removes the progress loop before releasing the player, because a loop still running after
     * this point would call into a released or null player. Delete and restore also end the screen
     * through this method once their work is done.
     */
    @Override
    public void onBackPressed() {
        if (mediaPlayer != null) {
            progressHandler.removeCallbacks(progressUpdater);
            mediaPlayer.reset();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        finish();
    }

    /**
     * The checked state drives playback: checked creates and starts a new player, unchecked stops
     * and resets the current one. Each branch ends with its own break.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.toggleButton_play:

                if (isChecked) {

                    // Every assignment to isPaused in this class sets it to false, so each check
                    // of the toggle goes through this branch and builds a fresh player from
                    // filePath.
                    if (isPaused == false) {
                        try {
                            // The player of the previous play is let go first.
                            if (mediaPlayer != null)
                                mediaPlayer.release();
                            // MediaPlayer.create returns an already prepared player, or null if
                            // the URI cannot be opened. The null checks here and below handle that case.
                            mediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
                            // A null result leaves isPrepared false, and the outer null check
                            // below then shows the cannot-play toast.
                            isPrepared = mediaPlayer != null;

                            if (mediaPlayer != null)
                            mediaPlayer
                                    .setOnPreparedListener(new OnPreparedListener() {

                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            isPrepared = true;

                                        }
                                    });

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    // The completion listener is attached again on every play, so it always refers
                    // to the current player through the field.
                    if (mediaPlayer != null) {
                        // When the track ends, this stops and resets the player and clears the
                        // labels, the progress loop and the seek bar, the same steps as the
                        // unchecked branch. It changes only the toggle's background, not its
                        // checked state.
                        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                if (mediaPlayer != null) {
                                    playToggle
                                            .setBackgroundResource(R.drawable.btnplay_selector);

                                    isPaused = false;
                                    if (isPrepared) {
                                        mediaPlayer.stop();
                                        mediaPlayer.reset();
                                    }
                                    currentPosition = 0;
                                    progressHandler
                                            .removeCallbacks(progressUpdater);
                                    duration = 0;
                                    startTimeView.setText("00:00");
                                    endTimeView.setText("00:00");
                                    seekBar.setProgress(0);

                                }

                            }
                        });


                        // Playback starts once the player is prepared, which a created player
                        // already is. Otherwise a toast is shown and nothing else changes.
                        if (isPrepared) {

                            isPaused = false;
                            mediaPlayer.start();

                            playToggle
                                    .setBackgroundResource(R.drawable.btnpause_selector);

                            // setMax must come after getDuration so that seek bar units equal
                            // milliseconds. For example, a 215000 ms track gives a max of 215000
                            // and an end label of 3 minutes and 215 - 180 = 35 seconds, shown as
                            // "03:35".
                            duration = mediaPlayer.getDuration();
                            currentPosition = mediaPlayer.getCurrentPosition();

                            seekBar.setMax((int) duration);
                            endTimeView.setText(""
                                    + String.format(
                                    "%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes((long) duration),
                                    TimeUnit.MILLISECONDS.toSeconds((long) duration)
                                            - TimeUnit.MINUTES
                                            .toSeconds(TimeUnit.MILLISECONDS
                                                    .toMinutes((long) duration))));

                            startTimeView.setText(""
                                    + String.format(
                                    "%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
                                    TimeUnit.MILLISECONDS.toSeconds((long) currentPosition)
                                            - TimeUnit.MINUTES
                                            .toSeconds(TimeUnit.MILLISECONDS
                                                    .toMinutes((long) currentPosition))));

                            seekBar.setProgress((int) currentPosition);

                            // Starts the 100 ms progress loop. It is stopped by the completion,
                            // stop, share, delete, restore and back paths.
                            progressHandler.postDelayed(
                                    progressUpdater, 100);

                        } else {

                            Toast.makeText(AudioPlayer.this, "Your Audio Preparing!", Toast.LENGTH_SHORT).show();

                        }
                    } else {

                        // Reached when MediaPlayer.create returned null for filePath.
                        Toast.makeText(AudioPlayer.this,
                                "Your Audio can't play here! \n" +
                                        "You need to play audio from your directory after unlocking!", Toast.LENGTH_SHORT).show
                                ();
                    }
                    break;
                } else {
                    // Without a prepared player, unchecking changes nothing but shows the toast.
                    if (isPrepared) {

                        if (mediaPlayer != null) {
                            playToggle
                                    .setBackgroundResource(R.drawable.btnplay_selector);

                            isPaused = false;
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            currentPosition = 0;
                            progressHandler.removeCallbacks(progressUpdater);
                            duration = 0;
                            startTimeView.setText("00:00");
                            endTimeView.setText("00:00");
                            seekBar.setProgress(0);

                        }

                    } else {
                        Toast.makeText(this, "Your Audio Preparing!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

        }
    }

    /**
     * Buttons are matched by identity against the fields assigned in onCreate. The back button has
     * its own listener and never reaches this method.
     */
    @Override
    public void onClick(View v) {
        if (v == shareButton) {

            shareAudio();

        } else if (v == deleteButton) {

            // The confirm action hands the same dialog to DeleteTask, which reuses it as the
            // progress display. Cancel only closes the dialog.
            SweetAlertDialog pDialog = new SweetAlertDialog(AudioPlayer.this, SweetAlertDialog.WARNING_TYPE).setTitleText("Are you sure?").setContentText("Won't be able to recover this file!").setConfirmText
                    ("Yes,Delete it!")
                    .setCancelText("No,cancel!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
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
                    });
            pDialog.show();

        } else if (v == restoreButton) {

            // Restore moves the file back to the path the database helper holds for fileName,
            // removes the row, and then leaves the screen.
            SweetAlertDialog pDialog = new SweetAlertDialog(AudioPlayer.this, SweetAlertDialog.WARNING_TYPE).setTitleText("Are you sure?").setContentText("You want to restore this audio file!")
                    .setConfirmText("Yes,Restore it!")
                    .setCancelText("No,cancel!")
                    .showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(final SweetAlertDialog dialog) {
                    // onPreExecute stops playback on the UI thread, doInBackground moves the file
                    // and deletes the row, and onPostExecute updates the media store, closes the
                    // dialog and calls onBackPressed.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            if (mediaPlayer != null) {
                                playToggle
                                        .setBackgroundResource(R.drawable.btnplay_selector);
                                isPaused = false;
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                currentPosition = 0;
                                progressHandler
                                        .removeCallbacks(progressUpdater);
                                duration = 0;
                                startTimeView.setText("00:00");
                                endTimeView.setText("00:00");
                                seekBar.setProgress(0);
                            }

                            super.onPreExecute();
                        }

                        ;

                        @Override
                        protected Void doInBackground(Void... params) {

                            ImageDatabaseHelper databaseHelper = new ImageDatabaseHelper(
                                    getApplicationContext());
                            try {
                                // Commons IO moveFile throws if the destination already exists.
                                // The exception skips deleteImage and is only logged, yet
                                // onPostExecute still runs and closes the screen.
                                FileUtils.moveFile(new File(
                                                filePath),
                                        new File(databaseHelper
                                                .getRealPath(fileName)));

                                // The row is removed only after the move succeeds, because both
                                // calls share one try block.
                                databaseHelper.deleteImage(fileName);
                            } catch (Exception e) {
                                Log.d("Error to restore",
                                        e.getLocalizedMessage());
                            }
                            return null;
                        }

                        // This runs whether or not the move succeeded.
                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            MediaScanner.deleteMedia(
                                    getApplicationContext(),
                                    new File(filePath),
                                    "audio/*");
                            dialog.dismiss();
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
                    });
            pDialog.show();

        }

    }

    /**
     * Reads the extras, fills in cover art and title from the file's metadata, and wires up the
     * listeners. Playback does not start here; it waits for the toggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is in the foreground, so long playback is not
        // cut off by the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.music_player);

        // Must run before shareAudio, which reads the static path it sets.
        createAppDirectory();

        backButton = (Button) findViewById(R.id.back);
        shareButton = (Button) findViewById(R.id.btnShare);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        restoreButton = (Button) findViewById(R.id.btnRestore);

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        songNameView = (TextView) findViewById(R.id.textView_song_name);
        startTimeView = (TextView) findViewById(R.id.textView_start);
        endTimeView = (TextView) findViewById(R.id.textView_end);

        playToggle = (ToggleButton) findViewById(R.id.toggleButton_play);
        playToggle.setOnCheckedChangeListener(this);

        seekBar = (SeekBar) findViewById(R.id.seekBar1);

        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        songImage = (ImageView) findViewById(R.id.imageView1_song_image);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenHeight = dm.heightPixels;
        this.screenWidth = dm.widthPixels;
        Intent intent = getIntent();
        // Everything below uses filePath, starting with the metadata retriever, so the "path"
        // extra has to be present when the activity is launched.
        filePath = intent.getStringExtra("path");
        fileName = intent.getStringExtra("filename");

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Options options = new Options();

        // The retriever reads metadata only. Playback opens the file separately through
        // MediaPlayer.create.
        mmr.setDataSource(filePath);

        byte[] artBytes = mmr.getEmbeddedPicture();

        // The art is decoded in two passes: the first reads only the bounds, and the second
        // decodes with the sample size picked from them. This avoids loading a full-size bitmap.
        if (artBytes != null) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);

            // The target is 588/720 of the screen width for both sides. For example, a 1080 px
            // wide screen gives 1080 * 588 / 720 = 882.
            options.inSampleSize = calculateInSampleSize(options,
                    (this.screenWidth * 588 / 720),
                    (this.screenWidth * 588 / 720));

            options.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
            if (bm != null) {
                songImage.setImageBitmap(bm);
            } else {
                // The placeholder is used only when art bytes exist but cannot be decoded. With no
                // embedded art, the image view keeps whatever the layout gives it.
                Glide.with(this).load(Integer.valueOf(R.drawable.musicth)).placeholder(R.drawable.musicth).into(songImage);
            }
        }

        // Falls back to the "filename" extra when the file has no title tag.
        String titleOfSong = mmr
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

        if (titleOfSong != null) {
            songNameView.setText("" + titleOfSong);
        } else {
            songNameView.setText("" + getIntent().getStringExtra("filename"));
        }
        // Only the release of a drag acts. Moving the thumb does nothing until the finger lifts,
        // and then the player seeks once.
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Before the first play the bar still has its default max rather than a duration,
                // so the value here is not yet a position in the track.
                currentPosition = seekBar.getProgress();
                startTimeView.setText(""
                        + String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
                        TimeUnit.MILLISECONDS.toSeconds((long) currentPosition)
                                - TimeUnit.MINUTES
                                .toSeconds(TimeUnit.MILLISECONDS
                                        .toMinutes((long) currentPosition))));

                seekBar.setProgress((int) currentPosition);
                // The progress value is used as a millisecond position because the max was set to
                // the duration. Before the first play there is no player to seek.
                if (mediaPlayer != null)
                    mediaPlayer.seekTo((int) currentPosition);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }

        });

    }

    /**
     * Uses its own handler, separate from the rewind one, so each repeating seek can be posted or
     * removed on its own.
     */
    Handler fastForwardHandler = new Handler();
    /**
     * Advances 5 s every 500 ms while the new position stays within the duration. For example, at
     * 56000 ms with a 60000 ms track, 56000 + 5000 = 61000 exceeds 60000, so it stops without
     * seeking.
     */
    Runnable fastForwardRunnable = new Runnable() {

        @Override
        public void run() {
            if (((int) currentPosition + 5000) <= duration) {
                currentPosition += 5000;
                mediaPlayer.seekTo((int) currentPosition);
                fastForwardHandler.postDelayed(this, 500);
            }

        }

    };

    Handler rewindHandler = new Handler();
    /**
     * Steps back 5 s every 500 ms while the result stays above zero, so it never lands exactly on
     * 0. For example, from 7000 ms it seeks to 2000 ms, then 2000 - 5000 is not above 0 and it
     * stops.
     */
    Runnable rewindRunnable = new Runnable() {

        @Override
        public void run() {
            if (((int) currentPosition - 5000) > 0) {
                currentPosition = currentPosition - 5000;
                mediaPlayer.seekTo((int) currentPosition);
                rewindHandler.postDelayed(this, 500);
            }

        }

    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reuses the confirmation dialog as its progress display. It stops playback first, deletes the
     * file off the UI thread, and then leaves the screen.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog pDialog;

        public DeleteTask(SweetAlertDialog sDialog) {
            pDialog = sDialog;
        }

        /**
         * Runs off the UI thread. The player was already stopped and reset in onPreExecute, so it
         * is not reading the file while the file is removed.
         */
        @Override
        protected Void doInBackground(Void... params) {
            deleteAudioFile();
            return null;
        }

        /**
         * Sets the success texts and then dismisses the dialog right away. onBackPressed then
         * releases the player and finishes the activity.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pDialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK").setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            pDialog.dismiss();
            onBackPressed();
        }

        /**
         * Runs on the UI thread before deletion. setCancelable(false) keeps the dialog from being
         * dismissed while the delete is in progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.getProgressHelper().setBarColor(
                    Color.parseColor("#A5DC86"));
            pDialog.setTitleText("Deleting...");
            pDialog.setCancelable(false);
            pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

            if (mediaPlayer != null) {
                playToggle
                        .setBackgroundResource(R.drawable.btnplay_selector);
                isPaused = false;
                mediaPlayer.stop();
                mediaPlayer.reset();
                currentPosition = 0;
                progressHandler.removeCallbacks(progressUpdater);
                duration = 0;
                startTimeView.setText("00:00");
                endTimeView.setText("00:00");
                seekBar.setProgress(0);
            }
        }

        ;
    }

}
