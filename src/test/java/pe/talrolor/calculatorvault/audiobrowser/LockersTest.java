package pe.talrolor.calculatorvault.audiobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pe.talrolor.calculatorvault.Audio.AudioItem;
import pe.talrolor.calculatorvault.Audio.AudioPlayer;
import pe.talrolor.calculatorvault.Audio.SelectAudioActivity;
import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.ImageSelect.AlbumSelectActivity;
import pe.talrolor.calculatorvault.ImageSelect.ImagePreviewActivity;
import pe.talrolor.calculatorvault.ImageSelect.MediaScanner;
import pe.talrolor.calculatorvault.ImageSelect.VideoAlbumSelectActivity;
import pe.talrolor.calculatorvault.ImageSelect.VideoPreviewActivity;
import pe.talrolor.calculatorvault.ImageSelect.VideoSelectActivity;
import pe.talrolor.calculatorvault.ImageSelect.model.ImageEntry;
import pe.talrolor.calculatorvault.Note;
import pe.talrolor.calculatorvault.NotesDatabaseHelper;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Screens;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.activity.ViewNotesActivity;
import pe.talrolor.calculatorvault.adapter.MediaRecyclerAdapter;

/** The vault's lockers as MainActivity hosts them: opened from the home tiles, hiding, restoring, opening. */
@RunWith(RobolectricTestRunner.class)
public class LockersTest {

    private ActivityController<MainActivity> vault;
    private MainActivity main;
    private ImageDatabaseHelper database;

    @Before
    public void openTheVault() {
        // The lockers' file work runs in AsyncTasks: run their background part at once, their
        // results when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before setup(), which runs create through resume at once, so the permission is
        // already held when those callbacks run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        vault = Robolectric.buildActivity(MainActivity.class).setup();
        main = vault.get();
        database = new ImageDatabaseHelper(main);
    }

    @After
    public void resetStatics() throws ReflectiveOperationException {
        // FileProvider keeps the folders of the first test that used it; each test has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // These statics outlive the activity, so without this reset one test's back handler,
        // picks, songs and media rows would carry into the next test.
        MainActivity.clearBackHandler();
        MainActivity.ignoreLockOnResume = false;
        MainActivity.instance = null;
        MediaScanner.audioFiles = new ArrayList<>();
        MediaScanner.selectedPaths.clear();
        GalleryMedia.song = null;
        GalleryMedia.video = null;
    }

    @Test
    public void aPickedGalleryImageIsHiddenInTheImageLockerAndRestoredToItsFolder() throws IOException {
        File photo = galleryFile("DCIM/Camera/beach.jpg");
        File hidden = new File(main.getFilesDir(), "VaultData/Imgs/beach.jpg");
        openLocker(R.id.lay_images);

        tap(R.id.btnGallery);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AlbumSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<ImageEntry> picked = new ArrayList<>();
        picked.add(new ImageEntry(7, "beach.jpg", photo.getAbsolutePath(), true));
        returnFromPicker(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));

        assertFalse(photo.exists());
        assertEquals("gallery", FileUtils.readFileToString(hidden));
        assertEquals(photo.getAbsolutePath(), database.getRealPath("beach.jpg"));
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridView1);
        assertEquals(1, grid.getAdapter().getCount());

        // Shared from the preview: the receiving app can open the stream it is handed.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.btnShare).performClick();
        idle();
        // The started intent is a chooser; the share intent itself rides in its EXTRA_INTENT.
        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Read through the content resolver, so the URI must resolve via the registered
        // FileProvider to the hidden file.
        assertEquals("gallery", new Scanner(main.getContentResolver().openInputStream(stream)).nextLine());

        longPress(grid, 0);
        restoreSelection();

        assertEquals("gallery", FileUtils.readFileToString(photo));
        assertFalse(hidden.exists());
        assertNull(database.getRealPath("beach.jpg"));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void aSongPickedInTheAudioPickerIsHiddenInTheMusicLockerAndRestoredToItsFolder() throws IOException {
        File song = galleryFile("Music/song.mp3");
        File hidden = new File(main.getFilesDir(), "VaultData/Odos/song.mp3");
        // The media store the audio picker lists the phone's songs from.
        GalleryMedia.song = song.getAbsolutePath();
        // Registered under the media store's authority, so every MediaStore URI the app queries,
        // updates or deletes in this test reaches GalleryMedia.
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        openLocker(R.id.lay_audio);

        tap(R.id.btnaddmusic);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectAudioActivity.class.getName(), request.intent.getComponent().getClassName());
        SelectAudioActivity picker = Robolectric.buildActivity(SelectAudioActivity.class, request.intent).setup().get();
        idle();
        // Robolectric does not lay out a RecyclerView on its own; until the decor is measured and
        // laid out, findViewHolderForAdapterPosition returns null.
        layOut(picker);
        RecyclerView songs = (RecyclerView) picker.findViewById(R.id.rcMusicList);
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.addmusic).performClick();
        assertTrue(picker.isFinishing());
        returnFromPicker(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertFalse(song.exists());
        assertEquals("gallery", FileUtils.readFileToString(hidden));
        assertEquals(song.getAbsolutePath(), database.getRealPath("song.mp3"));
        ListView list = (ListView) main.findViewById(R.id.gridView1);
        assertEquals(1, list.getAdapter().getCount());

        longPress(list, 0);
        restoreSelection();

        assertEquals("gallery", FileUtils.readFileToString(song));
        assertFalse(hidden.exists());
        assertNull(database.getRealPath("song.mp3"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aSongOrVideoWhoseMoveBackFailsStaysInTheVault() throws IOException {
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        String[][] lockers = {{"Odos", "Music/song.mp3"}, {"Vdos", "DCIM/Camera/clip.mp4"}};
        int[] tiles = {R.id.lay_audio, R.id.lay_video};
        for (int i = 0; i < tiles.length; i++) {
            // Hidden earlier; a file of the same name has since come to the original folder.
            File original = galleryFile(lockers[i][1]);
            File hidden = new File(main.getFilesDir(), "VaultData/" + lockers[i][0] + "/" + original.getName());
            // The hidden copy holds "hidden" and the gallery one "gallery", so the file contents
            // show which copy each path still holds.
            FileUtils.writeStringToFile(hidden, "hidden");
            // The record the restore reads the original path from.
            database.insertImage(original.getName(), original.getAbsolutePath(), "media/* ", "1");
            openLocker(tiles[i]);
            AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.gridView1);

            longPress(list, 0);
            restoreSelection();

            assertEquals("hidden", FileUtils.readFileToString(hidden));
            assertEquals("gallery", FileUtils.readFileToString(original));
            assertEquals(original.getAbsolutePath(), database.getRealPath(original.getName()));
            assertEquals(1, list.getAdapter().getCount());
            // Back twice, then idle, so the next round's tile is on screen when it is tapped.
            main.onBackPressed();
            main.onBackPressed();
            idle();
        }
    }

    @Test
    public void aSongOrVideoWithNoRecordOfItsFolderStaysInTheVault() throws IOException {
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        String[][] lockers = {{"Odos", "song.mp3"}, {"Vdos", "clip.mp4"}};
        int[] tiles = {R.id.lay_audio, R.id.lay_video};
        for (int i = 0; i < tiles.length; i++) {
            // Hidden, but the name's one record went with a same-named file restored earlier.
            File loose = new File(main.getFilesDir(), "VaultData/" + lockers[i][0] + "/" + lockers[i][1]);
            File inFolder = new File(loose.getParentFile(), "Trip/" + lockers[i][1]);
            FileUtils.writeStringToFile(loose, "hidden");
            FileUtils.writeStringToFile(inFolder, "hidden");
            openLocker(tiles[i]);

            AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.gridView1);
            // Row 0 is the "Trip" folder and row 1 the loose file; the loose file is selected
            // first, then the folder's files through its row.
            longPress(list, 1);
            layOut(main);
            View folder = list.getChildAt(0);
            if (tiles[i] == R.id.lay_audio) {
                // The audio folder row is tapped with a bare ACTION_UP touch event at (0, 0), not
                // with a click.
                folder.findViewById(R.id.rl_all).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            } else {
                folder.findViewById(R.id.toggleButton1).performClick();
            }
            restoreSelection();

            // No record was inserted for either file, so both copies stay in the vault.
            assertEquals("hidden", FileUtils.readFileToString(loose));
            assertEquals("hidden", FileUtils.readFileToString(inFolder));
            main.onBackPressed();
            main.onBackPressed();
            idle();
        }
    }

    @Test
    public void aPickedSongWhoseFileIsGoneIsNotRecordedAsHidden() {
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        openLocker(R.id.lay_audio);
        tap(R.id.btnaddmusic);
        // The media store still lists a song whose file was deleted: the move into the vault fails.
        File gone = new File(Environment.getExternalStorageDirectory(), "Music/gone.mp3");
        // The song's file was never written; the locker takes its picks from
        // MediaScanner.audioFiles, not from the result intent, which is why that intent is empty.
        MediaScanner.audioFiles.add(new AudioItem("gone.mp3", gone.getAbsolutePath(), 180000));
        returnFromPicker(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

        assertNull(database.getRealPath("gone.mp3"));
    }

    @Test
    public void aPickedVideoNamedLikeAHiddenOneStaysInTheGallery() throws IOException {
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        // Already in the locker under the same name, so moving the picked clip in fails.
        FileUtils.writeStringToFile(new File(main.getFilesDir(), "VaultData/Vdos/clip.mp4"), "hidden");
        File clip = galleryFile("DCIM/Camera/clip.mp4");
        openLocker(R.id.lay_video);

        tap(R.id.btnGallery);
        ArrayList<ImageEntry> picked = new ArrayList<>();
        picked.add(new ImageEntry(7, "clip.mp4", clip.getAbsolutePath(), true));
        returnFromPicker(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", picked));

        // The toast text is matched exactly, trailing space included.
        assertEquals("Error Moving File.. ", ShadowToast.getTextOfLatestToast());
        assertEquals("gallery", FileUtils.readFileToString(clip));
        // Its media store row stays, so the gallery still lists it.
        for (ShadowContentResolver.DeleteStatement delete : shadowOf(main.getContentResolver()).getDeleteStatements()) {
            assertFalse(Arrays.asList(delete.getSelectionArgs()).contains(clip.getAbsolutePath()));
        }
    }

    @Test
    public void aSongTheRetrieverCannotReadIsListedWithTheOthers() throws IOException {
        File broken = new File(main.getFilesDir(), "VaultData/Odos/broken.mp3");
        FileUtils.writeStringToFile(broken, "not audio");
        FileUtils.writeStringToFile(new File(main.getFilesDir(), "VaultData/Odos/song.mp3"), "hidden");
        // Only the broken file throws when the retriever opens it; song.mp3 is read normally, and
        // both must be listed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getAbsolutePath()),
                new RuntimeException("setDataSource failed: status = 0x80000000"));
        openLocker(R.id.lay_audio);

        assertEquals(2, ((ListView) main.findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void deletedSongsLeaveTheListOnlyWhenTheListIsToldOfIt() throws IOException {
        FileUtils.writeStringToFile(new File(main.getFilesDir(), "VaultData/Odos/song.mp3"), "hidden");
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        openLocker(R.id.lay_audio);
        ListView list = (ListView) main.findViewById(R.id.gridView1);
        longPress(list, 0);
        tap(R.id.btn_delete);

        // "Yes,Delete it!": the task's background part has run, its UI-thread part not yet. A ListView
        // whose adapter's count differs from the one it was last told throws when it lays out.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Equal counts mean the adapter's data has not changed before the list is told of it.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle();
        assertEquals(0, list.getCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aHiddenSongPlaysAfterTheSeekBarIsDraggedAndEachPlayerIsLetGo() throws IOException {
        File song = new File(main.getFilesDir(), "VaultData/Odos/song.mp3");
        FileUtils.writeStringToFile(song, "song");
        // MediaInfo(180000, 0): a duration of 180000 ms, three minutes, and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player's shadow is recorded in creation order, so players.get(0) is the first
        // player made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioPlayer screen = Robolectric.buildActivity(AudioPlayer.class, new Intent(main, AudioPlayer.class)
                .putExtra("path", song.getAbsolutePath()).putExtra("filename", "song.mp3")).setup().get();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekBar1);
        View play = screen.findViewById(R.id.toggleButton_play);

        // Dragged before the first play, then played.
        seekBar.setProgress(50);
        // setProgress alone does not end a drag; the listener's onStopTrackingTouch is called by
        // hand as the end of one.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Stopped and played again: the first player is let go.
        play.performClick();
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // Back while it plays: the player is let go and the progress no longer updates.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        screen.findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void textTypedWhileTheAudioPickerLoadsFiltersTheListOnceLoaded() throws IOException {
        GalleryMedia.song = galleryFile("Music/song.mp3").getAbsolutePath();
        Robolectric.setupContentProvider(NamedMedia.class, MediaStore.AUTHORITY);
        List<Runnable> loads = new ArrayList<>();
        // The picker's load is held in loads rather than run, so text can be typed before the list
        // is loaded.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        SelectAudioActivity picker = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        EditText search = (EditText) picker.findViewById(R.id.edtMname);
        RecyclerView songs = (RecyclerView) picker.findViewById(R.id.rcMusicList);

        search.setText("x");
        // Only now does the load run; idle then hands its result to the UI thread.
        loads.get(0).run();
        idle();
        assertEquals(0, songs.getAdapter().getItemCount());
        search.setText("");
        // With the search cleared the loaded song shows again.
        assertEquals(1, songs.getAdapter().getItemCount());
    }

    @Test
    public void aVideoPickedInTheVideoPickerIsHiddenInTheVideoLockerAndRestoredToItsFolder() throws IOException {
        File clip = galleryFile("DCIM/Camera/clip.mp4");
        File hidden = new File(main.getFilesDir(), "VaultData/Vdos/clip.mp4");
        GalleryMedia.video = clip.getAbsolutePath();
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openLocker(R.id.lay_video);

        tap(R.id.btnGallery);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VideoAlbumSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        // The album list, then the album's videos; each picker loads the media store on a thread of its own.
        VideoAlbumSelectActivity albums = Robolectric.buildActivity(VideoAlbumSelectActivity.class, request.intent).setup().get();
        RecyclerView albumList = (RecyclerView) albums.findViewById(R.id.album_recycler);
        Screens.waitFor(() -> albumList.getAdapter() != null);
        layOut(albums);
        albumList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cell).performClick();
        ShadowActivity.IntentForResult album = shadowOf(albums).getNextStartedActivityForResult();
        VideoSelectActivity picker = Robolectric.buildActivity(VideoSelectActivity.class, album.intent).setup().get();
        GridView videos = (GridView) picker.findViewById(R.id.grid_view_image_select);
        Screens.waitFor(() -> videos.getAdapter() != null);
        layOut(picker);
        videos.performItemClick(videos.getChildAt(0), 0, 0);
        picker.findViewById(R.id.addimage).performClick();
        // The video picker's result goes to the album list, which finishes and passes it on as its
        // own result.
        shadowOf(albums).receiveResult(album.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(albums.isFinishing());
        returnFromPicker(request.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());

        assertFalse(clip.exists());
        assertEquals("gallery", FileUtils.readFileToString(hidden));
        assertEquals(clip.getAbsolutePath(), database.getRealPath("clip.mp4"));
        GridView grid = (GridView) main.findViewById(R.id.gridView1);
        assertEquals(1, grid.getAdapter().getCount());

        longPress(grid, 0);
        restoreSelection();

        assertEquals("gallery", FileUtils.readFileToString(clip));
        assertFalse(hidden.exists());
        assertNull(database.getRealPath("clip.mp4"));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void aVideoDeletedWhileTheVideoPickersShowReachesTheirListsOnlyOnTheMainThread() throws Exception {
        GalleryMedia.video = galleryFile("DCIM/Camera/clip.mp4").getAbsolutePath();
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoAlbumSelectActivity albums = Robolectric.buildActivity(VideoAlbumSelectActivity.class, new Intent()).setup().get();
        VideoSelectActivity picker = Robolectric.buildActivity(VideoSelectActivity.class, new Intent().putExtra("album", "Camera")).setup().get();
        RecyclerView albumList = (RecyclerView) albums.findViewById(R.id.album_recycler);
        GridView videos = (GridView) picker.findViewById(R.id.grid_view_image_select);
        Screens.waitFor(() -> albumList.getAdapter() != null && videos.getAdapter() != null);

        GalleryMedia.video = null;
        // The video store is emptied, then its observers are told; the loaders run but what they
        // post does not.
        reloadVideos(albums, picker);
        // The loaders have finished; the adapters' rows change only when the main thread takes the result.
        assertEquals(1, albumList.getAdapter().getItemCount());
        assertEquals(1, videos.getAdapter().getCount());
        idle();
        assertEquals(0, albumList.getAdapter().getItemCount());
        assertEquals(0, videos.getAdapter().getCount());
    }

    @Test
    public void aVideoAddedToAnEmptyAlbumShowsInTheVideoPicker() throws Exception {
        Robolectric.setupContentProvider(GalleryMedia.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoSelectActivity picker = Robolectric.buildActivity(VideoSelectActivity.class, new Intent().putExtra("album", "Camera")).setup().get();
        // The first, empty load is finished and applied before the video is added, so the reload
        // starts from an empty album.
        idle();
        loader(picker).join();
        idle();

        GalleryMedia.video = galleryFile("DCIM/Camera/clip.mp4").getAbsolutePath();
        reloadVideos(picker);
        idle();
        assertEquals(1, ((GridView) picker.findViewById(R.id.grid_view_image_select)).getCount());
    }

    @Test
    public void faceDownOnTheVideoPickersGoesHomeOnceAndTheirListenersEndWhenTheyStop() {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("faceDown", true).commit();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<VideoAlbumSelectActivity> albums = Robolectric.buildActivity(VideoAlbumSelectActivity.class, new Intent()).setup();
        ActivityController<VideoSelectActivity> picker = Robolectric.buildActivity(VideoSelectActivity.class, new Intent().putExtra("album", "Camera")).setup();

        // Started activities are recorded app-wide, so main's shadow also lists those the pickers
        // start; earlier ones are cleared first.
        shadowOf(main).clearNextStartedActivities();
        // A z reading of -9.8 m/s², about minus gravity, is what the accelerometer reports with
        // the screen facing down.
        SensorEvent faceDown = SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, -9.8f}).build();
        shadowOf(sensors).sendSensorEventToListeners(faceDown);
        // Two face-down events, yet only one home start per picker is expected below.
        shadowOf(sensors).sendSensorEventToListeners(faceDown);
        // One home screen from each picker.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(main).getNextStartedActivity());

        albums.pause().stop();
        picker.pause().stop();
        // Both pickers stopped: no sensor listener may remain.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        albums.restart().resume();
        // Only the album list restarted, so exactly one listener is back.
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void aPlayingVideoPreviewClosedWithBackStopsUpdatingItsProgress() throws Exception {
        // The preview reads the video's path and name from these statics.
        MediaScanner.videoPath = galleryFile("DCIM/Camera/clip.mp4").getAbsolutePath();
        MediaScanner.videoName = "clip.mp4";
        ActivityController<VideoPreviewActivity> preview = Robolectric.buildActivity(VideoPreviewActivity.class).setup();
        preview.get().findViewById(R.id.btnPlay).performClick();
        preview.get().onBackPressed();
        preview.pause().stop().destroy();

        Handler handler = (Handler) field(preview.get(), "handler");
        // handler and progressUpdater are private, so they are read by reflection.
        assertFalse(handler.hasCallbacks((Runnable) field(preview.get(), "progressUpdater")));
    }

    @Test
    public void aHiddenDocumentOpensInAViewerThroughTheFileProvider() throws IOException {
        File doc = galleryFile("Documents/report.pdf");
        openLocker(R.id.lay_documents);

        tap(R.id.btnadddoc);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        returnFromPicker(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        assertFalse(doc.exists());
        assertEquals(doc.getAbsolutePath(), database.getRealPath("report.pdf"));

        layOut(main);
        RecyclerView docs = (RecyclerView) main.findViewById(R.id.recyclerView);
        docs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlContent).performClick();

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The authority is the package name plus ".provider", and the path sits under the
        // provider's "files" root.
        assertEquals("content://pe.talrolor.calculatorvault.provider/files/VaultData/docs/report.pdf",
                view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // What the viewer gets through that URI is the hidden document.
        assertEquals("gallery", new Scanner(main.getContentResolver().openInputStream(view.getData())).nextLine());

        // A same-named document that a provider hands over without a file path does not replace the hidden one.
        File other = new File(Environment.getExternalStorageDirectory(), "Download/report.pdf");
        FileUtils.writeStringToFile(other, "another");
        tap(R.id.btnadddoc);
        returnFromPicker(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(main, main.getPackageName() + ".provider", other)));
        assertEquals("Error Moving File.. ", ShadowToast.getTextOfLatestToast());
        assertEquals("gallery", FileUtils.readFileToString(new File(main.getFilesDir(), "VaultData/docs/report.pdf")));
        // The record still points at the first document's folder.
        assertEquals(doc.getAbsolutePath(), database.getRealPath("report.pdf"));
    }

    @Test
    public void aNoteWrittenInTheNotesLockerIsSavedAndListed() {
        openLocker(R.id.lay_notes);

        tap(R.id.addNoteLayout);
        Intent write = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewNotesActivity.class.getName(), write.getComponent().getClassName());
        // Paused as Android pauses the vault while the editor is in front; resume then reloads the
        // notes.
        vault.pause();
        ViewNotesActivity editor = Robolectric.buildActivity(ViewNotesActivity.class, write).setup().get();
        ((EditText) editor.findViewById(R.id.textView_note)).setText("Locker code 4711");
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
        vault.resume();
        idle();

        // The list is read back from the notes database when the locker comes back to the front.
        ListView notes = (ListView) main.findViewById(R.id.listView1);
        assertEquals(1, notes.getAdapter().getCount());
        // The note's text is held in threadId.
        assertEquals("Locker code 4711", ((Note) notes.getAdapter().getItem(0)).threadId);

        // With a second note, the first deleted by its Delete button: a tap opens the note that is left.
        new NotesDatabaseHelper(main, MainActivity.vaultDirName).insertNote("Gate code 1234", "today");
        vault.pause().resume();
        idle();
        // The second note, which stays once the first row is deleted.
        String kept = ((Note) notes.getAdapter().getItem(1)).threadId;
        layOut(main);
        notes.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        layOut(main);
        notes.performItemClick(notes.getChildAt(0), 0, 0);
        assertEquals(kept, shadowOf(main).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void backInALockerGoesToTheVaultHomeAndBackOnHomeToTheCalculator() {
        for (int tile : new int[]{R.id.lay_images, R.id.lay_video, R.id.lay_notes, R.id.lay_audio, R.id.lay_documents}) {
            openLocker(tile);
            assertFalse(lockerShown() instanceof HomeFragment);

            main.onBackPressed();
            idle();
            assertTrue(lockerShown() instanceof HomeFragment);
            assertEquals("Vault Home", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        }

        tap(R.id.btnBack);
        assertEquals(Activity_Calc.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aGridCellThatShowedAFolderLetsItsImageBeTicked() throws IOException {
        new File(main.getFilesDir(), "VaultData/Imgs/Trips").mkdirs();
        FileUtils.writeStringToFile(new File(main.getFilesDir(), "VaultData/Imgs/beach.jpg"), "hidden");
        openLocker(R.id.lay_images);
        tap(R.id.unlockLayout);

        // The folder's cell scrolled out and reused for the image: its tick is as a new cell's.
        ListAdapter cells = ((GridView) main.findViewById(R.id.gridView1)).getAdapter();
        // Position 1 built in a fresh cell, for comparison.
        View fresh = cells.getView(1, null, null).findViewById(R.id.toggleButton1);
        // Position 1 built in the cell position 0, the folder, was drawn in.
        View tick = cells.getView(1, cells.getView(0, null, null), null).findViewById(R.id.toggleButton1);
        assertTrue(tick.isEnabled());
        // The tick's background is compared by drawable class with the fresh cell's.
        assertEquals(fresh.getBackground().getClass(), tick.getBackground().getClass());
    }

    @Test
    public void aDocumentTappedWhileTheListRedrawsIsLeftAndSelectedOnceDrawn() throws IOException {
        FileUtils.writeStringToFile(new File(main.getFilesDir(), "VaultData/docs/report.pdf"), "hidden");
        openLocker(R.id.lay_documents);
        layOut(main);
        RecyclerView docs = (RecyclerView) main.findViewById(R.id.recyclerView);
        View row = docs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlContent);

        // Selection mode on and off redraws the list; a tap or long press before the redraw finds no row.
        main.findViewById(R.id.unlockLayout).performClick();
        // Tapped while the list is still redrawing; this tap and the long press below find no row.
        row.performClick();
        main.findViewById(R.id.unlockLayout).performClick();
        row.performLongClick();
        layOut(main);
        // Once laid out, a long press on the redrawn row selects exactly one document.
        docs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlContent).performLongClick();
        assertEquals(1, ((MediaRecyclerAdapter) docs.getAdapter()).getSelectedItems().size());
    }

    /** Taps a home tile; the locker opens when the tile's ripple ends. */
    private void openLocker(int tile) {
        tap(tile);
        // One second covers the tile's ripple, after which the locker is shown.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** As Android does it: the picker's result reaches the paused vault, which then resumes. */
    private void returnFromPicker(Intent request, int resultCode, Intent result) {
        // Pause, result, resume, then idle: the order Android delivers a result in, which the
        // lockers' result handling is run under.
        vault.pause();
        shadowOf(main).receiveResult(request, resultCode, result);
        vault.resume();
        idle();
    }

    private Fragment lockerShown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A change in the video store, told to its observers on the main thread; waits for the loaders it
     * starts, but runs nothing they post.
     */
    private static void reloadVideos(Activity... pickers) throws Exception {
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        for (ContentObserver observer : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(videos)) {
            observer.onChange(false, videos);
        }
        for (Activity picker : pickers) {
            loader(picker).join();
        }
    }

    /** The video picker's media-store loader thread. */
    private static Thread loader(Activity picker) throws ReflectiveOperationException {
        // The two pickers keep their loader thread in fields of different names.
        return (Thread) field(picker, picker instanceof VideoSelectActivity ? "loaderThread" : "loadThread");
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void longPress(AdapterView<?> list, int position) {
        // The position doubles as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    /** The selection bar's restore button, then "Yes,Restore it!" in the confirmation. */
    private void restoreSelection() {
        tap(R.id.btn_delete_file);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
    }

    private static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // An exact 1080 by 1920 pixel window, so rows and cells get real sizes and children.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** A file in the phone's shared storage, outside the vault. */
    private static File galleryFile(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        FileUtils.writeStringToFile(file, "gallery");
        return file;
    }

    /** GalleryMedia answering the audio picker's search as a device's media store does: by the name typed. */
    public static class NamedMedia extends GalleryMedia {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The wildcards are stripped from the first argument; with "x" typed,
            // "song.mp3".startsWith("x") is false and an empty cursor is returned.
            return new File(song).getName().startsWith(args[0].replace("%", ""))
                    ? super.query(uri, projection, selection, args, order) : new MatrixCursor(projection);
        }
    }

    /**
     * A media store holding one mp3 and one video, for the pickers' queries. Like a device's, it answers
     * the lockers' updates of rows it has not got with no change (Robolectric's own throws, see the report).
     */
    public static class GalleryMedia extends ContentProvider {
        static String song;
        static String video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other URI gives a null path and so an empty cursor.
            String path = uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? song
                    : uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? video : null;
            if (path != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Each projected column gets a value; for example "/sdcard/Music/song.mp3"
                    // gives DISPLAY_NAME "song.mp3" and BUCKET_DISPLAY_NAME "Music".
                    row[i] = column.equals(MediaStore.MediaColumns.DATA) ? path
                            : column.equals(MediaStore.MediaColumns.DISPLAY_NAME) ? new File(path).getName()
                            : column.equals(MediaStore.Video.Media.BUCKET_DISPLAY_NAME) ? new File(path).getParentFile().getName()
                            : column.equals(MediaStore.MediaColumns._ID) || column.equals(MediaStore.Video.Media.BUCKET_ID) ? (Object) 1L
                            : column.equals(MediaStore.Audio.Media.DURATION) ? (Object) 180000L : "Artist";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // No rows are ever removed, so deletes report 0 and leave song and video listed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0, so an update of a row the store has not got
            // does not throw.
            return 0;
        }
    }
}
