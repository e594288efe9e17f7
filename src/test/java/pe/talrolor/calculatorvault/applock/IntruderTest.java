/*
 * Exercises the intruder selfie: wrong unlocks on the PIN or pattern screen open the front camera,
 * and the picture is saved under filesDir/selfieVault. It is then listed, opened in full view and
 * deleted. Setup installs a locked Chat and a home app, registers a back camera (id 0, 90°) and a
 * front camera (id 1, 270°), and stores PIN "1234". AsyncTasks go to a paused executor, so each
 * test first hands a JPEG to pictureCallback and only then runs the save with runAll().
 * selfieAfterTwoWrongPins is the shared path to one saved selfie. After each test the executor,
 * the camera info and the static lock and intruder state are reset.
 */
package pe.talrolor.calculatorvault.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Screens;

/**
 * Wrong unlocks up to the selfie threshold photograph the intruder with the front camera; the picture is listed on
 * the intruder screen and can be deleted from its full view.
 */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {
    Application app;
    /**
     * Holds AsyncTask work until background.runAll(), so a test can supply the picture before the
     * saving task runs.
     */
    PausedExecutorService background = new PausedExecutorService();

    @Before
    public void aPhoneWithTwoCamerasAndALockedChat() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(background);
        AppLockTest.installApp(AppLockTest.CHAT, "Chat", Intent.CATEGORY_LAUNCHER);
        AppLockTest.installApp("com.example.home", "Home", Intent.CATEGORY_HOME);
        // Ids 0 and 1 match the cameras the tests expect, and the helper asserts that id 1, the
        // front camera, is the one opened.
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // With "1234" stored, the PINs 0000 and 9999 tapped later are both wrong.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "1234").commit();
    }

    @After
    public void resetStatics() {
        // shutdownNow drops any background task a test queued but never ran.
        background.shutdownNow();
        ShadowCamera.clearCameraInfo();
        // WCDService's static lock state is replaced with an empty list and null, so the next test
        // starts with nothing locked.
        WCDService.lockedApps = new ArrayList<String>();
        WCDService.lockedPackage = null;
        AppIntruderActivity.instance = null;
    }

    @Test
    public void theSecondWrongPinTakesASelfieThatTheIntruderListShowsAndDeleteRemoves() {
        File selfie = selfieAfterTwoWrongPins();

        AppIntruderActivity intruders = Robolectric.setupActivity(AppIntruderActivity.class);
        // The message is expected to name the app whose lock was attacked.
        assertTrue(Screens.texts(intruders).contains("This guy is trying to break in your Chat security. we catch him."));
        RecyclerView list = (RecyclerView) intruders.findViewById(R.id.recyclerview);
        // Lays out the list so that view holders exist for findViewHolderForAdapterPosition.
        AppLockTest.layOut(list);
        // Position 0 is the header, so the single picture sits at position 1.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        ExpandIntruderActivity full = Robolectric.buildActivity(ExpandIntruderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        full.findViewById(R.id.btn_delete).performClick();
        // Confirms deletion in the SweetAlert dialog the delete button opens.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        assertTrue(full.isFinishing());
        assertFalse(selfie.exists());
        // With the log empty, the still-open intruder screen is expected to show its llDemo view.
        assertTrue(new IntruderLogger(app).loadItems().isEmpty());
        assertEquals(View.VISIBLE, intruders.findViewById(R.id.llDemo).getVisibility());
    }

    @Test
    public void deletingFromTheFullViewRemovesThePictureTappedNewestFirst() {
        // Two entries, where the one logged second has the later time, so newest-first order puts
        // it above the older one.
        String older = app.getFilesDir() + "/selfieVault/older.jpg";
        new IntruderLogger(app).addLog(older, "2026-01-01 10_00_00", "Chat");
        String newer = app.getFilesDir() + "/selfieVault/newer.jpg";
        new IntruderLogger(app).addLog(newer, "2026-01-02 10_00_00", "Wifi");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isNew", true).commit();
        AppIntruderActivity intruders = Robolectric.setupActivity(AppIntruderActivity.class);
        RecyclerView list = (RecyclerView) intruders.findViewById(R.id.recyclerview);
        AppLockTest.layOut(list);

        // With the header at 0 and newest first, position 2 holds the older picture.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(older, tapped.getStringExtra("path"));
        ExpandIntruderActivity full = Robolectric.buildActivity(ExpandIntruderActivity.class, tapped).setup().get();
        full.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // Only the tapped picture's entry is removed, leaving one.
        assertEquals(1, new IntruderLogger(app).loadItems().size());
        AppLockTest.layOut(list);
        // Laying the list out again must reflect the deletion.
        assertEquals("header, the newer picture, footer", 3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(newer, shadowOf(app).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void theFrontCamerasSelfieIsSavedUpright() {
        // The front camera's sensor is mounted at 270 degrees: its 640 x 480 picture becomes a 480 x 640 portrait.
        assertEquals("480x640", size(selfieAfterTwoWrongPins()));
    }

    @Test
    public void thePatternScreensSelfieTakenInLandscapeIsSavedUpright() {
        // The pattern is switched on, and drawing 1-2-3 differs from the stored pattern, so each
        // drawing is a wrong attempt.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isPattern", true).putString("pattern", "1478").commit();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, AppLockTest.chatComesToTheFront())
                .setup().get();
        AppLockTest.draw(lock, 1, 2, 3);
        AppLockTest.draw(lock, 1, 2, 3);
        // The picture is handed to the callback directly. Running the background task afterwards
        // saves it.
        lock.pictureCallback.onPictureTaken(jpeg(640, 480), lock.camera);
        background.runAll();
        // The front camera's sensor (270 degrees) lies as the screen turned by 90 degrees does: the picture stays 640 x 480.
        assertEquals("640x480", size(new File(app.getFilesDir(), "selfieVault").listFiles()[0]));
    }

    @Test
    public void theLastWrongAttemptsChoiceStoresTen() {
        // The row opens a choice dialog, and the ninth item (index 8) is expected to store 10 and
        // show "10 times".
        IntruderSettingActivity settings = Robolectric.setupActivity(IntruderSettingActivity.class);
        settings.findViewById(R.id.rl_tryCount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("tryCount", 0));
        assertTrue(Screens.texts(settings).contains("10 times"));
    }

    @Test
    @Config(shadows = IntruderTest.UnavailableCamera.class)
    public void aCameraThatWillNotOpenLeavesTheSystemSoundOn() {
        // Sound starts unmuted, so any muting left behind would show in the final checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isMute", false).commit();
        AppLockActivity pin = Robolectric.buildActivity(AppLockActivity.class, AppLockTest.chatComesToTheFront()).setup().get();
        // Two wrong PINs reach the selfie threshold, where opening the camera now throws.
        AppLockTest.tap(pin, R.id.r0, R.id.r0, R.id.r0, R.id.r0, R.id.r9, R.id.r9, R.id.r9, R.id.r9);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isPattern", true).putString("pattern", "1478").commit();
        LockPatternActivity pattern = Robolectric.buildActivity(LockPatternActivity.class, AppLockTest.chatComesToTheFront())
                .setup().get();
        AppLockTest.draw(pattern, 1, 2, 3);
        AppLockTest.draw(pattern, 1, 2, 3);
        // Waiting a simulated second lets any delayed step run before the streams are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both screens must leave STREAM_SYSTEM unmuted when the camera cannot be opened.
        assertFalse(((AudioManager) pin.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_SYSTEM));
        assertFalse(((AudioManager) pattern.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_SYSTEM));
    }

    @Implements(Camera.class)
    public static class UnavailableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** Chat's PIN screen after two wrong PINs (the default selfie threshold): the selfie it saved. */
    File selfieAfterTwoWrongPins() {
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, AppLockTest.chatComesToTheFront())
                .setup().get();
        // One wrong PIN stays below the threshold.
        AppLockTest.tap(lock, R.id.r0, R.id.r0, R.id.r0, R.id.r0);
        assertNull("no selfie before the threshold", lock.camera);
        AppLockTest.tap(lock, R.id.r9, R.id.r9, R.id.r9, R.id.r9);
        assertEquals("the front camera", 1, ShadowCamera.getLastOpenedCameraId());
        // After a simulated second, autofocus is expected to have been requested on the opened
        // camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(lock.camera).hasRequestedAutoFocus());
        // Robolectric's camera hands out an empty picture; a real one delivers a JPEG from the 640 x 480 sensor.
        lock.pictureCallback.onPictureTaken(jpeg(640, 480), lock.camera);
        // Runs the queued save, then idles so its result on the main looper is delivered before
        // the folder is read.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        File[] selfies = new File(app.getFilesDir(), "selfieVault").listFiles();
        assertEquals(1, selfies.length);
        return selfies[0];
    }

    static String size(File picture) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reading only the header fills outWidth and outHeight without decoding pixels. A
        // 480-wide, 640-high picture gives "480x640".
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), size);
        return size.outWidth + "x" + size.outHeight;
    }

    static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * A blank bitmap at quality 90: only the picture's size matters to these tests, not its
     * content.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
