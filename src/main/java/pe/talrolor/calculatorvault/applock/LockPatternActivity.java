/*
 * Shows a full-screen pattern lock whose mode is chosen by the intent action: drawing and
 * confirming a new pattern, or checking a drawn pattern against the stored one before an app,
 * Wi-Fi or Bluetooth is released. The pattern listener drives each mode, and create switches the
 * intent's action to verify in place, carrying the first drawing through the static
 * AppUtils.firstPattern until onClick stores it. In check mode, a correct pattern or a fingerprint
 * match removes the guarded package from the static locked collections of MyService or WCDService
 * (or re-enables the radio) and finishes. Wrong patterns are counted, and reaching the limit opens
 * the camera, focuses, shoots and hands the JPEG to a background task that saves, logs and flags
 * it. An optional fake crash overlay hides the lock until it is swiped away.
 */
package pe.talrolor.calculatorvault.applock;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rey.material.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.ResetPassActivity;
import pe.talrolor.calculatorvault.widget.MaterialLockView;

/**
 * Preferences, intent extras and the static service fields are read and written here, so a change
 * to a key name or default must match the code that reads the same key elsewhere.
 */
public class LockPatternActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    private static final String CLASS_NAME = LockPatternActivity.class.getName();
    /**
     * Each action is the fully qualified class name plus a suffix. initViewState, onBackPressed
     * and the pattern listener compare the intent action to these strings to pick their behaviour.
     */
    public static String ACTION_CREATE_PATTERN = CLASS_NAME + ".createpattern";
    public static String ACTION_FORGOT_PATTERN = CLASS_NAME + ".forgotpattern";
    public static String ACTION_VERIFY_PATTERN = CLASS_NAME + ".verifypattern";
    public static String ACTION_CHECK = CLASS_NAME + ".check";
    private ImageView backgroundImage;
    private Button cancelButton;
    Camera camera;
    /**
     * Index passed to Camera.open for the intruder photo. onFailedAttempt drops it to 0 when the
     * device reports fewer than two cameras, and the error callback reopens whatever index is
     * stored here.
     */
    int cameraId = 1;
    CameraPreview cameraPreview;
    /**
     * Degrees from pictureRotation, computed when the camera opens and applied to the decoded
     * photo before it is written.
     */
    int cameraRotation;
    private Button confirmButton;
    Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Sample id returned by soundPool.load for R.raw.click. soundLoaded flips to true once the
     * load listener fires.
     */
    int clickSoundId;
    private FrameLayout mainFrame;
    RelativeLayout rootLayout;
    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback pictureCallback;
    /**
     * Current music volume divided by its maximum, giving a value from 0 to 1. For example, 7 of
     * 15 gives about 0.47.
     */
    float volumeRatio;
    private ImageView appIconView;
    private TextView appNameText;
    private LinearLayout appInfoLayout;
    /**
     * Read from intent extras. When either flag is set, the screen guards a radio rather than an
     * app: unlocking clears the matching disabled preference and turns the radio back on instead
     * of removing a package from a locked list.
     */
    boolean wifiLock, btLock;
    private LinearLayout forgotLayout;
    /**
     * Chooses whose static fields name the guarded package. When true, WCDService.lockedPackage
     * and lockedApps are used. Otherwise MyService.lastLockedPackage and lockedPackages are used.
     */
    boolean fromAccess;
    /**
     * From preference tryCount, with a default of 2. The camera runs only when failCount equals
     * this value exactly, so at most once per activity instance.
     */
    int maxTryCount;
    private TextView infoText;
    private MaterialLockView patternView;
    /**
     * Minimum rightward swipe in pixels that dismisses the fake cover. It is set to 45% of the
     * button width after layout, and replaced by 200 at touch time if it is still under 50.
     */
    private int swipeThreshold;
    /**
     * From preference isMute, with a default of true. When false, STREAM_SYSTEM is muted before
     * focusing and capturing, and unmuted after the photo is saved.
     */
    boolean isMuted;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    private Button forgotButton;
    private RelativeLayout adLayout;
    private AdView adView;
    private ImageView themeIcon;
    private ViewStub selfieStub;
    protected int touchDownX;
    protected int touchUpX;
    Bundle savedState;
    private ViewStub fakeCoverStub;
    /**
     * soundLoaded is set by the SoundPool load listener. soundEnabled and vibrationEnabled come
     * from preferences read in onCreate.
     */
    boolean soundLoaded, soundEnabled, vibrationEnabled;
    SoundPool soundPool;
    Vibrator vibrator;
    int soundStreamId;
    /**
     * Directory under the app's files dir where intruder photos are written. It is created on
     * demand by the save task.
     */
    String selfieDir;
    private int screenWidth;
    private int screenHeight;
    private LinearLayout footerLayout;
    /**
     * Counts wrong patterns in check mode. It only grows, and it starts from zero whenever the
     * activity is created again.
     */
    private int failCount;
    private KeyguardManager keyguardManager;
    /**
     * Key store and cipher used by the fingerprint path. generateFingerprintKey must assign
     * keyStore before initCipher loads it.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintManager fingerprintManager;

    /** The selfie is turned by the camera's mounting less the screen's rotation in degrees. */
    static int pictureRotation(Activity activity, Camera.CameraInfo cameraInfo) {
        // Display.getRotation returns a quarter-turn count from 0 to 3, so multiplying by 90
        // yields 0, 90, 180 or 270 degrees.
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        // The front-facing branch adds the display degrees and the other branch subtracts them,
        // with +360 keeping the result non-negative before the modulo. For example, with the
        // display at 90: a front sensor at 270 gives (270+90)%360=0, and a back sensor at 90 gives
        // (90-90+360)%360=0.
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (cameraInfo.orientation + degrees) % 360
                : (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Builds a new bitmap from the whole source through a rotation matrix with filtering on. A 90
     * or 270 degree turn swaps width and height in the result. The source bitmap is left to the
     * caller.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Plays a circular clip that shrinks from the larger view dimension to zero around the
     * bottom-centre point, hiding the view. For a 1080x1920 view, the centre is (540,1920) and the
     * radius runs from 1920 to 0 over 500 ms. When the animation ends or is cancelled, the root is
     * hidden, the guarded package is dropped from the locked collection and the activity finishes
     * without a transition.
     */
    private void revealView(final View view) {
        // get the center for the clipping circle
        int cx = view.getWidth() / 2;
        int cy = view.getHeight();

        // get the start radius for the clipping circle
        int finalRadius = Math.max(view.getWidth(), view.getHeight());
        // create the animator for this view (the circle shrinks to zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius, 0);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(500);

        // make the view visible and start the animation
        view.setVisibility(View.VISIBLE);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            // The cancel path removes the package only from MyService's collection and does not
            // consult fromAccess, unlike onAnimationEnd.
            public void onAnimationCancel(Animator animation) {
                rootLayout.setVisibility(View.GONE);
                if (!(MyService.class == null || MyService.lastLockedPackage == null ||
                        MyService.lockedPackages == null)) {
                    if (!(wifiLock||btLock)) {
                        MyService.lockedPackages.remove(MyService.lastLockedPackage);
                    }
                }
                finish();
                overridePendingTransition(0, 0);
            }

            // Radio locks skip the removal because no package is guarded. Otherwise fromAccess
            // picks WCDService or MyService as the owner of the collection to update.
            public void onAnimationEnd(Animator animation) {
                rootLayout.setVisibility(View.GONE);
                if (!(wifiLock||btLock)) {
                    if (fromAccess) {
                        WCDService.lockedApps.remove(WCDService.lockedPackage);
                    }else if (!(MyService.class == null || MyService.lastLockedPackage == null ||
                            MyService.lockedPackages == null)) {
                        MyService.lockedPackages.remove(MyService.lastLockedPackage);
                    }
                }
                finish();
                overridePendingTransition(0, 0);
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }
        });

    }

    /**
     * Runs when fingerprint authentication succeeds. First it clears the radio's disabled
     * preference and commits it before re-enabling Wi-Fi or Bluetooth. Then it hands the exit to
     * revealView, whose listener does the package removal and finish.
     */
    private void finishUnlock() {
        try {
            // commit writes synchronously, so the stored flag is already false by the time the
            // radio is switched on.
            if (wifiLock) {//wifi under lock
                prefsEditor.putBoolean("wifiDisabled", false);
                prefsEditor.commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);//enable wifi whatever has done by user
            } else if (btLock) {//bluetooth under lock
                prefsEditor.putBoolean("btDisabled", false);
                prefsEditor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            // Any failure while switching the radio on, including a missing Bluetooth adapter,
            // ends here. The toast names WiFi when wifiLock is set and Bluetooth otherwise, and
            // the unlock continues.
            Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        // Posting to the root view defers the reveal until pending layout is done, so revealView
        // reads measured sizes instead of zero.
        rootLayout.post(new Runnable() {
            public void run() {
                try {
                    revealView(rootLayout);
                } catch (final Exception e) {
                    // If the reveal throws, the same package removal and finish run directly, with
                    // the fade-out animation in place of the circle.
                    if (!(wifiLock||btLock)) {
                        if (fromAccess) {
                            WCDService.lockedApps.remove(WCDService.lockedPackage);
                        }else if (!(MyService.class == null || MyService.lastLockedPackage == null ||
                                MyService.lockedPackages == null)) {
                            MyService.lockedPackages.remove(MyService.lastLockedPackage);
                        }
                    }
                    finish();
                    overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    /**
     * Used by the create and verify modes. It swaps the ad and app-info areas for the footer that
     * holds the cancel and confirm buttons.
     */
    private void showPatternFooter(){
        adLayout.setVisibility(View.GONE);
        appInfoLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after setContentView, because every lookup depends on the inflated layout. The four
     * click listeners all route to onClick, which tells the views apart by reference.
     */
    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rll_main);
        backgroundImage = (ImageView) findViewById(R.id.lockimgbg);
        infoText = (TextView) findViewById(R.id.info);
        appInfoLayout = (LinearLayout) findViewById(R.id.llAppInfo);
        appIconView = (ImageView) findViewById(R.id.ivAppIcon);
        appNameText = (TextView) findViewById(R.id.tvAppName);
        patternView = (MaterialLockView) findViewById(R.id.patternView);
        adLayout = (RelativeLayout) findViewById(R.id.rl_ad);
        adView = (AdView) findViewById(R.id.adView);
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer);
        forgotLayout = (LinearLayout) findViewById(R.id.ll_forgot);
        cancelButton = (Button) findViewById(R.id.cancel);
        confirmButton = (Button) findViewById(R.id.confirm);
        forgotButton = (Button)findViewById(R.id.forgot);
        mainFrame = (FrameLayout) findViewById(R.id.flMain);
        themeIcon = (ImageView) findViewById(R.id.rlThemeIcon);
        selfieStub = (ViewStub) findViewById(R.id.viewStub1);
        fakeCoverStub = (ViewStub) findViewById(R.id.stub1);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        forgotButton.setOnClickListener(this);
        themeIcon.setOnClickListener(this);
    }

    /**
     * Loads the custom background from lock_bg.jpg in the files dir. The file's lastModified time
     * is used as the Glide signature, so a replaced image gets a new cache key and is not served
     * from Glide's cache. The primary colour fills the view while loading.
     */
    private void initViewState() {
        final File file = new File(getFilesDir()+"/lock_bg.jpg");
        Glide.with(getApplicationContext())
                .load(file)
                .centerCrop()
                .dontAnimate()
                .placeholder(new ColorDrawable(getResources().getColor(R.color.colorPrimary)))
                .signature(new com.bumptech.glide.signature.StringSignature(""+file.lastModified()))
                .into(backgroundImage);
        Log.d("myaction", getIntent().getAction());
        // Create mode starts the two-step flow. The pattern listener reads this same action on the
        // first drawing.
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            infoText.setText(getResources().getString(R.string.msg_create_draw_an_unlock_pattern));
            showPatternFooter();
        } else if (ACTION_VERIFY_PATTERN.equals(getIntent().getAction())) {
            // Verify mode keeps confirm disabled until a redraw matches AppUtils.firstPattern. The
            // label "CONFIRM" is the exact text onClick tests before saving.
            infoText.setText(getResources().getString(R.string.msg_draw_pattern_to_confirm));
            confirmButton.setEnabled(false);
            confirmButton.setText("CONFIRM");
            showPatternFooter();
        } else if (ACTION_FORGOT_PATTERN.equals(getIntent().getAction())) {

        } else if (ACTION_CHECK.equals(getIntent().getAction())) {
            // Check mode is the unlock screen: ads, the guarded app's icon and name, and the
            // forgot link are shown, and the create/confirm footer is hidden.
            infoText.setText(getResources().getString(R.string.msg_draw_pattern_to_unlock));
            adLayout.setVisibility(View.VISIBLE);
            appInfoLayout.setVisibility(View.VISIBLE);
            forgotLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates an AES key under the alias example_key in AndroidKeyStore for CBC with PKCS7
     * padding. It is called from onCreate each time fingerprint unlock is enabled and all device
     * checks pass, and initCipher then looks up the same alias.
     */
    @TargetApi(23)
    protected void generateFingerprintKey() {
        // Get the reference to the key store attribute.
        try {
            // A failure here is only printed, leaving keyStore unset for the load calls that
            // follow.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }catch (Exception e){
            e.printStackTrace();
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // A missing AES provider becomes an unchecked exception that propagates out of
            // onCreate.
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            // load(null) initialises the Android key store, which must happen before keys are
            // generated or read.
            keyStore.load(null);
            int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
            KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder("example_key", purposes);
            specBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            // A key that requires user authentication is usable only through an authenticated
            // operation, here the fingerprint CryptoObject. The platform also invalidates such
            // keys when the lock screen or enrolled fingerprints change.
            specBuilder.setUserAuthenticationRequired(true);
            specBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Generate key
            keyGenerator.init(specBuilder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Fetches the key generated under example_key and initialises the cipher for encryption. It
     * returns true on success. Only a missing cipher algorithm or padding throws; every other
     * failure returns false, so onCreate skips fingerprint authentication.
     */
    @TargetApi(23)
    public boolean initCipher() {

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        boolean cipherInited;
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("example_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherInited= true;
        } catch (Exception e) {
            // Both branches yield false, so the caller cannot tell an invalidated key from any
            // other failure.
            if (e instanceof KeyPermanentlyInvalidatedException) {
                cipherInited = false;
            } else {
                cipherInited = false;
            }
        }
        return cipherInited;
    }

    /**
     * SoundPool.Builder exists from API 21. This variant allows 6 simultaneous streams tagged as
     * game-usage sonification.
     */
    @TargetApi(21)
    protected void initSoundPoolApi21() {
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(
                                        AudioAttributes.CONTENT_TYPE_SONIFICATION
                                ).build()
                ).setMaxStreams(6).build();
    }

    /**
     * Pre-21 constructor: 10 streams on the music stream, with a source quality of 0.
     */
    @SuppressWarnings("deprecation")
    protected void initSoundPoolLegacy() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Counts a wrong check-mode pattern. When the count reaches maxTryCount exactly and preference
     * isSelfie is on (the default), the camera stub is inflated, a camera is opened and previewed,
     * and one second later focusing starts, which leads to the capture. For example, with tryCount
     * 2, the second wrong pattern triggers the photo and the third does nothing.
     */
    public void onFailedAttempt() {
        failCount++;
        if (failCount==maxTryCount) {
            if (prefs.getBoolean("isSelfie", true)) {
                try {
                    FrameLayout frame = (FrameLayout) findViewById(R.id.flMain);
                    // A ViewStub can be inflated only once. The exact equality on failCount keeps
                    // this block to a single pass per instance.
                    cameraPreview = new CameraPreview(this, (SurfaceView) ((ViewStub) findViewById(R.id.viewStub1)).inflate().findViewById(R.id.KutCameraFragment));
                    frame.addView(cameraPreview);
                    cameraPreview.setKeepScreenOn(true);
                    // Reuses a camera that is already open. The rotation is computed only when a
                    // camera is opened here.
                    if (this.camera == null) {
                        // With a single camera, index 0 is the only valid value for Camera.open.
                        if (Camera.getNumberOfCameras() < 2) {
                            cameraId = 0;
                        }
                        this.camera = Camera.open(cameraId);
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, cameraInfo);
                        cameraRotation = pictureRotation(this, cameraInfo);
                        camera.startPreview();
                        // On a camera error, the instance is released and the same index is opened
                        // again into the field. triggerAutoFocus uses whatever camera is held at
                        // that moment.
                        camera.setErrorCallback(new Camera.ErrorCallback() {
                            public void onError(int error, Camera camera) {
                                camera.release();
                                LockPatternActivity.this.camera = Camera.open(cameraId);
                            }
                        });
                    }
                    if (camera != null) {
                        this.cameraPreview.setCamera(this.camera);
                    }
                } catch (Exception ignore) {
                }
                // The one-second delay gives the preview time to start before focus and capture
                // are requested.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The mute is applied only when a camera is held. onPostExecute in the
                            // save task restores STREAM_SYSTEM under the same isMuted setting.
                            if (!isMuted && camera != null) {
                                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            }
                        } catch (Exception ignore) {
                        }
                        try {
                            triggerAutoFocus();
                        } catch (Exception ignore) {
                        }
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Requests autofocus. autoFocusCallback takes the picture in its callback, whether or not
     * focus succeeded.
     */
    public void triggerAutoFocus() {
        camera.autoFocus(autoFocusCallback);
    }

    /**
     * Request code 999 matches the background picker started from the theme icon in onClick. On
     * RESULT_OK, the background is reloaded, and the new file time changes the Glide signature so
     * the fresh image shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode==999&&resultCode==RESULT_OK){
            final File file = new File(getFilesDir()+"/lock_bg.jpg");
            if (findViewById(R.id.lockimgbg)!=null)
                Glide.with(getApplicationContext())
                        .load(file)
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(new ColorDrawable(getResources().getColor(R.color.colorPrimary)))
                        .signature(new com.bumptech.glide.signature.StringSignature(""+file.lastModified()))
                        .into((ImageView) findViewById(R.id.lockimgbg));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In check mode, the back action first opens the home screen so the guarded content is not
     * uncovered, then finishes normally. In the other modes, it reports RESULT_CANCELED to the
     * caller.
     */
    @Override
    public void onBackPressed() {
        if(ACTION_CHECK.equals(getIntent().getAction())) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(startMain);
            super.onBackPressed();
        }else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Handles the cancel, confirm, forgot and theme-icon buttons, telling them apart by reference.
     */
    public void onClick(View v) {
        if (v == cancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == confirmButton) {
            // "CONFIRM" is set in verify mode, and the button is enabled only after a matching
            // redraw. Saving writes AppUtils.firstPattern as the stored pattern and flips the
            // first-pattern and pattern-type flags in one commit before returning RESULT_OK.
            if (confirmButton.getText().toString().equals("CONFIRM")) {
                prefsEditor.putBoolean("isFirstPattern",false);
                prefsEditor.putBoolean("isPattern",true);
                prefsEditor.putString("pattern", AppUtils.firstPattern);
                prefsEditor.commit();
                setResult(RESULT_OK);
                finish();
                Toast.makeText(this,"Pattern Recorded!",Toast.LENGTH_SHORT).show();
            } else {
                // Any other label resets the drawing and recreates the activity.
                this.confirmButton.setText("CONFIRM");
                this.patternView.clearPattern();
                recreate();
            }
        } else if (v==forgotButton){
            Intent intent = new Intent(getApplicationContext(), ResetPassActivity.class);
            intent.putExtra("isFromReset",true);
            startActivity(intent);
        } else if (v==themeIcon){
            // Request code 999 ties the picker's result to the background reload in
            // onActivityResult.
            Intent intent = new Intent(getApplicationContext(), BackGroundsActivity.class);
            intent.putExtra("fromLock",true);
            startActivityForResult(intent,999);
        }
    }

    /**
     * Order matters here. The layout is set before any view lookup. Preferences, the editor and
     * the intent flags are read before bindViews, initViewState and LoadAppIconTask, which depend
     * on them. The camera callbacks are created before any wrong pattern can trigger a capture.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lock_patternview_activity);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is kept as the decode target when the intruder photo is scaled down.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adView = (AdView) findViewById(R.id.adView);
        final AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        // When an opened ad closes, the ad container is made visible again.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdClosed();
            }
        });

        this.savedState = savedInstanceState;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = this.prefs.edit();
        // Defaults apply when no setting is stored: muted handling on, and two tries before a
        // photo.
        this.isMuted = prefs.getBoolean("isMute", true);
        this.maxTryCount = prefs.getInt("tryCount", 2);
        this.wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        this.btLock = getIntent().getBooleanExtra("btLock", false);
        this.fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        bindViews();
        initViewState();

        // Takes the picture from inside the focus callback, so capture always follows focusing.
        // PictureSaver receives the JPEG bytes, and any exception is swallowed.
        autoFocusCallback = new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                try {
                    camera.takePicture(shutterCallback, null, pictureCallback);
                } catch (Exception ignore) {
                }
            }
        };

        shutterCallback = new Camera.ShutterCallback() {
            public void onShutter() {
            }
        };

        pictureCallback = new PictureSaver();

        this.patternView.setInStealthMode(prefs.getBoolean("stealthMode", false));
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Picks the constructor that matches the running API level. Both variants assign soundPool
        // before the listener is set.
        if (Build.VERSION.SDK_INT >= 21) {
            initSoundPoolApi21();
        } else {
            initSoundPoolLegacy();
        }

        // The listener is attached before load is called, so the completion event cannot be
        // missed.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });

        clickSoundId = soundPool.load(this, R.raw.click, 1);

        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The cast to float comes before the division. Otherwise integer division would give 0 for
        // any volume below the maximum.
        volumeRatio = (float) currentVolume / maxVolume;

        // Sound defaults to on and vibration to off when the preferences are absent.
        soundEnabled = prefs.getBoolean("sound_flag_app", true);
        vibrationEnabled = prefs.getBoolean("vib_flag_app", false);

        selfieDir = getFilesDir() + "/selfieVault/";

        // Runs after the lock flags are read, because the task picks the Wi-Fi icon, the Bluetooth
        // icon or the guarded app's icon from them.
        new LoadAppIconTask().execute();

        // Fingerprint unlock is attempted only when preference isFinger is on and the API level is
        // 23 or higher. The checks run in order (hardware, permission, enrolled prints, secure
        // lock screen); the first one that fails shows a toast and leaves the pattern as the only
        // way in.
        if (prefs.getBoolean("isFinger",false)){
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                    if (!fingerprintManager.isHardwareDetected()) {
                        Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found",Toast.LENGTH_SHORT).show();
                    }
                    else if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled",Toast.LENGTH_SHORT).show();
                    }
                    else if (!fingerprintManager.hasEnrolledFingerprints()) {
                        Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings",Toast.LENGTH_SHORT).show();
                    }
                    else if (!keyguardManager.isKeyguardSecure()) {
                        Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // The key is generated, then the cipher is initialised from it.
                        // Authentication starts only when initCipher returns true.
                        generateFingerprintKey();
                        if (initCipher()){
                            // Instantiate the CryptoObject with the cipher
                            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                            FingerprintAuthenticator fingerprintAuthenticator = new FingerprintAuthenticator(this);
                            fingerprintAuthenticator.authenticate(fingerprintManager, cryptoObject, new FingerprintAuthenticator.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    // A fingerprint match takes the same exit as a correct
                                    // pattern, through finishUnlock and the reveal animation.
                                    finishUnlock();
                                }

                                @Override
                                public void onFailure() {
                                    // A rejected finger gives a 100 ms vibration. The screen stays
                                    // locked and keeps listening.
                                    vibrator.vibrate(100);
                                }
                            });
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from the fingerprint setup is rethrown unchecked,
                // ending onCreate.
                throw new RuntimeException("Failed to get KeyGenerator instance", e);
            }
        }

        // The fake cover appears only when preference isFakeCover is on and the action is neither
        // create nor verify. The inflated overlay names the guarded app, or Wifi or Bluetooth, in
        // a crash-style message.
        if (prefs.getBoolean("isFakeCover",false)&&!(ACTION_CREATE_PATTERN.equals(getIntent().getAction())||ACTION_VERIFY_PATTERN.equals(getIntent().getAction()))) {
            View view = fakeCoverStub.inflate();
            String appName;
            if (wifiLock){
                appName = "Wifi";
            }else if (btLock){
                appName = "Bluetooth";
            } else{
                appName = "App";
                try {
                    // The label lookup uses the same package source as the rest of the screen. An
                    // unknown package leaves the name as "App".
                    appName = getPackageManager().getApplicationInfo(fromAccess?WCDService.lockedPackage:MyService.lastLockedPackage, 0).loadLabel(getPackageManager()) + "";
                } catch (final PackageManager.NameNotFoundException e) {

                }
            }
            ((TextView) view.findViewById(R.id.textView1)).setText("Unfortunately, "+appName+" has stopped");
            final Button button = (Button) view.findViewById(R.id.button1);
            // The width is known only after layout, so the threshold is computed in a posted
            // runnable. For a 400 px button, it is 400*45/100 = 180.
            button.post(new Runnable() {
                @Override
                public void run() {
                    swipeThreshold = button.getWidth()*45/100;
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first plain tap shows a one-time hint and records that it was shown.
                    // Later taps act as the back action.
                    if (prefs.getBoolean("isFirstFake",true)) {
                        Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                        prefsEditor.putBoolean("isFirstFake", false);
                        prefsEditor.commit();
                    }else{
                        onBackPressed();
                    }
                }
            });
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN records the start x. ACTION_UP measures the rightward distance:
                    // at or above the threshold, the overlay is hidden and the event consumed;
                    // from 50 up to the threshold, the event is consumed so no click fires; below
                    // 50 (or leftward), false lets the click run. For example, with a threshold of
                    // 180: 200 px hides, 100 px is swallowed, 20 px clicks.
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:{
                            touchDownX = (int) event.getX();
                            // If the posted width has not been measured yet, or is under 50, a
                            // fixed 200 px threshold is used.
                            if (swipeThreshold<50){
                                swipeThreshold = 200;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:{
                            touchUpX = (int) event.getX();
                            if(touchUpX -touchDownX >=swipeThreshold){
                                view.setVisibility(View.GONE);
                                return true;
                            }else if(touchUpX -touchDownX >=50){
                                // swipe is not enough, but consume it so no click fires
                                return true;
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
        }

        infoText.setTextColor(getResources().getColor(R.color.white));
        patternView.setOnPatternListener(patternListener);
        // Resets the prompt to its neutral text and colour on any touch. It returns false so the
        // pattern view still receives the event and draws.
        patternView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                infoText.setText(getResources().getString(R.string.msg_release_finger_when_done));
                infoText.setTextColor(getResources().getColor(R.color.white));
                return false;
            }
        });
    }

    /**
     * Tears down the sound pool, the ad and the camera. The preview is stopped before the camera
     * is released, and the field is cleared so no later code uses the released camera.
     */
    @Override
    protected void onDestroy() {
        if(soundPool != null) {
            soundPool.autoPause();
            soundPool.stop(soundStreamId);
            soundPool.release();
        }
        if (adView!=null){
            adView.destroy();
        }
        try {
            if (camera!=null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            System.gc();
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    /**
     * Receives the JPEG bytes from takePicture and hands them to a background task, keeping file
     * writing and bitmap decoding off the main thread.
     */
    class PictureSaver implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            new SaveCapturedPhotoTask(data).execute();
        }

        /**
         * Holds the captured bytes for one save. The constructor only logs whether the data
         * arrived.
         */
        class SaveCapturedPhotoTask extends AsyncTask<Void, Void, Void> {
            private final byte[] data;

            SaveCapturedPhotoTask(byte[] photo) {
                this.data = photo;
                if (this.data == null) {
                    Log.d("App pwd Lock", "data null");
                } else {
                    Log.d("App pwd Lock", "data not null");
                }
            }

            /**
             * Writes the raw JPEG to selfieDir under a timestamp name, then overwrites it with a
             * downscaled, rotated version, logs the capture through IntruderLogger and sets
             * preference isNew. If the raw write throws, each catch runs the same
             * decode-scale-rotate-write-log sequence itself and returns, so the steps at the end
             * run only after a successful raw write.
             */
            protected Void doInBackground(Void... params) {

                File dir = new File(selfieDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Underscores separate the time fields, giving one file name per second.
                String date = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
                String path = selfieDir + date + ".jpg";
                String logData;
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    try {
                        fos.write(data);
                        fos.close();
                        fos.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, only the image dimensions are read into opt
                        // and no pixels are allocated. The sample size is then chosen from those
                        // bounds.
                        BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                        // The target is the screen width and the screen height less 100 px.
                        // AppUtils.calculateInSampleSize turns these into the subsampling factor
                        // used by the full decode.
                        opt.inSampleSize = AppUtils.calculateInSampleSize(opt, screenWidth, screenHeight-100);

                        opt.inJustDecodeBounds = false;
                        opt.inPurgeable = true;
                        opt.inInputShareable = true;

                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                        bm = rotateBitmap(bm, cameraRotation);
                        FileOutputStream fos1 = new FileOutputStream(path);
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos1);
                        fos1.close();
                        fos1.flush();
                        IntruderLogger logger = new IntruderLogger(getApplicationContext());
                        // The log label is Wifi or Bluetooth for radio locks, otherwise the
                        // guarded app's label. In this branch an unknown package falls back to
                        // "app lock"; in the other catch branches it stays null.
                        if (wifiLock) {
                            logData = "Wifi";
                        }else if (!btLock){
                            try {
                                logData = getPackageManager().getApplicationInfo(fromAccess?WCDService.lockedPackage:MyService.lastLockedPackage, 0).loadLabel(getPackageManager()) + "";
                            } catch (final PackageManager.NameNotFoundException e2) {
                                logData = "app lock";
                            }
                        } else{
                            logData = "Bluetooth";
                        }
                        logger.addLog(path, date, logData);
                        // isNew is set after the log entry is added, marking that an unseen
                        // intruder photo exists.
                        prefsEditor.putBoolean("isNew", true);
                        prefsEditor.commit();
                        bm.recycle();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                        opt.inSampleSize = AppUtils.calculateInSampleSize(opt, screenWidth, screenHeight-100);

                        opt.inJustDecodeBounds = false;
                        opt.inPurgeable = true;
                        opt.inInputShareable = true;

                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                        bm = rotateBitmap(bm, cameraRotation);
                        FileOutputStream fos1 = new FileOutputStream(path);
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos1);
                        fos1.close();
                        fos1.flush();
                        IntruderLogger logger = new IntruderLogger(getApplicationContext());
                        if (wifiLock) {
                            logData = "Wifi";
                        }else if (btLock){
                            logData = "Bluetooth";
                        } else{
                            // Starts as null, so a failed label lookup still reaches addLog with a
                            // null label instead of aborting the save.
                            logData = null;
                            try {
                                logData = getPackageManager().getApplicationInfo(fromAccess?WCDService.lockedPackage:MyService.lastLockedPackage, 0).loadLabel(getPackageManager()) + "";
                            } catch (final PackageManager.NameNotFoundException e2) {
                                e2.printStackTrace();
                            }
                        }
                        logger.addLog(path, date, logData);
                        prefsEditor.putBoolean("isNew", true);
                        prefsEditor.commit();
                        bm.recycle();
                        return null;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                    opt.inSampleSize = AppUtils.calculateInSampleSize(opt, screenWidth, screenHeight-100);

                    opt.inJustDecodeBounds = false;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;

                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    bm = rotateBitmap(bm, cameraRotation);
                    // Here the rewrite has its own try, so a failed write is printed and the log
                    // entry and flag are still recorded for the path.
                    try {
                        FileOutputStream fos1 = new FileOutputStream(path);
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos1);
                        fos1.close();
                        fos1.flush();
                    } catch (IOException writeError) {
                        writeError.printStackTrace();
                    }
                    IntruderLogger logger = new IntruderLogger(getApplicationContext());
                    if (wifiLock) {
                        logData = "Wifi";
                    }else if (!btLock){
                        logData = null;
                        try {
                            logData = getPackageManager().getApplicationInfo(fromAccess?WCDService.lockedPackage:MyService.lastLockedPackage, 0).loadLabel(getPackageManager()) + "";
                        } catch (final PackageManager.NameNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    } else{
                        logData = "Bluetooth";
                    }
                    logger.addLog(path, date, logData);
                    prefsEditor.putBoolean("isNew", true);
                    prefsEditor.commit();
                    bm.recycle();
                    return null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                    opt.inSampleSize = AppUtils.calculateInSampleSize(opt, screenWidth, screenHeight-100);

                    opt.inJustDecodeBounds = false;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;

                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    bm = rotateBitmap(bm, cameraRotation);
                    try {
                        FileOutputStream fos1 = new FileOutputStream(path);
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos1);
                        fos1.close();
                        fos1.flush();
                    } catch (IOException writeError) {
                        writeError.printStackTrace();
                    }
                    IntruderLogger logger = new IntruderLogger(getApplicationContext());
                    if (wifiLock) {
                        logData = "Wifi";
                    }else if (btLock){
                        logData = "Bluetooth";
                    } else {
                        logData = null;
                        try {
                            logData = getPackageManager().getApplicationInfo(fromAccess?WCDService.lockedPackage:MyService.lastLockedPackage, 0).loadLabel(getPackageManager()) + "";
                        } catch (final PackageManager.NameNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    }
                    logger.addLog(path, date, logData);
                    prefsEditor.putBoolean("isNew", true);
                    prefsEditor.commit();
                    bm.recycle();
                    return null;
                }

                // raw data was written; overwrite it with the scaled and rotated image
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                opt.inSampleSize = AppUtils.calculateInSampleSize(opt, screenWidth, screenHeight-100);

                opt.inJustDecodeBounds = false;
                opt.inPurgeable = true;
                opt.inInputShareable = true;

                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                Bitmap bm;
                try {
                    // If rotation throws, the unrotated decode is written instead, so the photo is
                    // still saved.
                    bm = rotateBitmap(decoded, cameraRotation);
                } catch (Exception e) {
                    bm = decoded;
                }
                try {
                    FileOutputStream fos1 = new FileOutputStream(path);
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fos1);
                    fos1.close();
                    fos1.flush();
                    IntruderLogger logger = new IntruderLogger(getApplicationContext());
                    if (wifiLock) {
                        logData = "Wifi";
                    }else if (btLock){
                        logData = "Bluetooth";
                    } else {
                        // A NameNotFoundException from this lookup jumps to the catch below. In
                        // that case addLog, the isNew flag and the recycle are all skipped,
                        // although the rewritten file stays on disk.
                        logData = getPackageManager().getApplicationInfo(fromAccess?WCDService.lockedPackage:MyService.lastLockedPackage, 0).loadLabel(getPackageManager()) + "";
                    }
                    logger.addLog(path, date, logData);
                    prefsEditor.putBoolean("isNew", true);
                    prefsEditor.commit();
                    bm.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Runs on the main thread after the save and restores STREAM_SYSTEM when muting was
             * allowed.
             */
            protected void onPostExecute(Void result) {
                if (!isMuted) {
                    try {
                        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }
    /**
     * Loads the icon for the app-info area in the background. Radio locks use bundled drawables.
     * Otherwise the guarded package's ApplicationInfo is looked up; its label is posted to the UI
     * thread and its icon returned. An unknown package yields null, leaving both views unchanged.
     */
    private class LoadAppIconTask extends AsyncTask<Void, Void, Drawable> {
        protected Drawable doInBackground(Void... params) {
            Drawable icon = null;
            if (wifiLock) {
                icon = getResources().getDrawable(R.drawable.wifi);
            } else if (btLock){
                icon = getResources().getDrawable(R.drawable.bluetooth);
            } else {
                try {
                    final ApplicationInfo appInfo = getPackageManager().getApplicationInfo(fromAccess?WCDService.lockedPackage:MyService.lastLockedPackage, 0);
                    // View updates must happen on the main thread, so the label is posted instead
                    // of set here in the background.
                    runOnUiThread(new AppLabelUpdater(appInfo));
                    icon = appInfo.loadIcon(getPackageManager());
                } catch (final PackageManager.NameNotFoundException e) {

                }
            }
            return icon;
        }

        /**
         * Runnable that writes a label into the app-name view from the main thread. It chooses
         * Wifi, Bluetooth or the given app's label by the same flags as the task.
         */
        class AppLabelUpdater implements Runnable {
            private final ApplicationInfo appInfo;

            AppLabelUpdater(final ApplicationInfo appInfo) {
                this.appInfo = appInfo;
            }

            public void run() {
                String label;
                if (wifiLock) {
                    label = "Wifi";
                }else if (btLock){
                    label = "Bluetooth";
                }
                else {
                    label = appInfo.loadLabel(getPackageManager()).toString();
                }
                ((TextView) findViewById(R.id.tvAppName)).setText(label);
            }
        }

        /**
         * A null icon leaves the view's existing background. For radio locks, the name is set here
         * because the label runnable is posted only for packages.
         */
        protected void onPostExecute(Drawable icon) {
            if (icon != null) {
                findViewById(R.id.ivAppIcon).setBackgroundDrawable(icon);
            }
            if (wifiLock) {
                ((TextView)findViewById(R.id.tvAppName)).setText("Wifi");
            }else if (btLock){
                ((TextView)findViewById(R.id.tvAppName)).setText("Bluetooth");
            }
            super.onPostExecute(icon);
        }
    }
    /**
     * Receives each finished drawing as a list of cells plus its string form, and branches on the
     * current intent action. Because create mode rewrites the action to verify, the same listener
     * handles both drawings of a new pattern.
     */
    MaterialLockView.OnPatternListener patternListener = new MaterialLockView.OnPatternListener() {
        @Override
        public void onPatternDetected(List<MaterialLockView.PatternCell> pattern,String dbPattern) {
            if (getIntent().getAction().equals(ACTION_CHECK)){
                // Compares the string form to the stored preference pattern, which defaults to
                // "99" when none is saved.
                if (dbPattern.equals(prefs.getString("pattern","99"))){
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                    infoText.setText(getResources().getString(R.string.msg_pattern_detected));
                    infoText.setTextColor(getResources().getColor(R.color.green));
                    try {
                        if (wifiLock) {//wifi under lock
                            prefsEditor.putBoolean("wifiDisabled", false);
                            prefsEditor.commit();
                            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);//enable wifi whatever has done by user
                        } else if (btLock) {//bluetooth under lock
                            prefsEditor.putBoolean("btDisabled", false);
                            prefsEditor.commit();
                            BluetoothAdapter.getDefaultAdapter().enable();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Not able to start your " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
                    }
                    // Radio locks just finish with a fade. App locks remove the package from
                    // WCDService or MyService, chosen by fromAccess, then finish. When fromAccess
                    // is false and a MyService field is null, no branch finishes and the screen
                    // stays up showing the success state.
                    if (wifiLock||btLock){
                        finish();
                        overridePendingTransition(0, R.anim.lock_fade_out);
                    } else if (fromAccess) {
                        WCDService.lockedApps.remove(WCDService.lockedPackage);
                        finish();
                        overridePendingTransition(0, R.anim.lock_fade_out);
                    }else if (!(MyService.class==null||MyService.lastLockedPackage==null||MyService.lockedPackages ==null)){
                        MyService.lockedPackages.remove(MyService.lastLockedPackage);
                        finish();
                        overridePendingTransition(0, R.anim.lock_fade_out);
                    }
                    return;
                }else{
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    infoText.setText(getResources().getString(R.string.msg_try_again));
                    infoText.setTextColor(getResources().getColor(R.color.red));
                    // The wrong drawing stays visible in its error state for 800 ms before it is
                    // cleared.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            patternView.clearPattern();
                        }
                    },800);
                    // Runs on every mismatch in check mode. The failure count reaching the limit
                    // is what starts the camera.
                    onFailedAttempt();
                }
            }else if(getIntent().getAction().equals(ACTION_CREATE_PATTERN)){
                // Drawings whose string form is shorter than 4 characters are rejected, and the
                // action stays at create.
                if (dbPattern.length()<4){
                    infoText.setText(getResources().getString(R.string.msg_connect_4dots));
                    infoText.setTextColor(getResources().getColor(R.color.red));
                }else{
                    // The first drawing is stored in a static field shared with the verify branch
                    // and with onClick, which saves it when confirm is pressed.
                    AppUtils.firstPattern = dbPattern;
                    infoText.setText(getResources().getString(R.string.msg_redraw_pattern_to_confirm));
                    infoText.setTextColor(getResources().getColor(R.color.white));
                    // Changing the action in place moves the next drawing into the verify branch.
                    // initViewState is not rerun, so the footer and labels from create mode stay
                    // as they are.
                    getIntent().setAction(ACTION_VERIFY_PATTERN);
                }
            }else if (getIntent().getAction().equals(ACTION_VERIFY_PATTERN)){
                // A match enables confirm. A mismatch keeps the same first pattern, so the user
                // can redraw and compare again without starting over.
                if(AppUtils.firstPattern.equals(dbPattern)){
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                    infoText.setText(getResources().getString(R.string.msg_your_new_unlock_pattern));
                    infoText.setTextColor(getResources().getColor(R.color.green));
                    confirmButton.setEnabled(true);
                }else{
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    infoText.setText(getResources().getString(R.string.msg_try_again));
                    infoText.setTextColor(getResources().getColor(R.color.red));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            patternView.clearPattern();
                        }
                    },800);
                }
            }else if (getIntent().getAction().equals(ACTION_FORGOT_PATTERN)){

            }
            super.onPatternDetected(pattern,dbPattern);
        }
    };
}
