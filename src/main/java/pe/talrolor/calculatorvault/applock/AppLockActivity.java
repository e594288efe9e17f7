/*
 * Locks one app, or Wi-Fi or Bluetooth, behind a four-digit keypad, with an optional fingerprint
 * unlock and an optional fake crash cover over it. Intent extras choose what is locked and whether
 * its package comes from WCDService or MyService, and unlock() removes that package from the
 * matching service's list before finishing. Key taps build enteredDigits, updateDots shows it, and
 * the fourth digit starts checkPasscode. When failed attempts reach the limit, the camera opens,
 * focuses and shoots after one second, and PictureSaver hands the JPEG to SaveSelfieTask to scale,
 * rotate, write and log. onDestroy releases the sound pool, the ad and the camera.
 */
package pe.talrolor.calculatorvault.applock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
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
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rey.material.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.ResetPassActivity;

/**
 * The PIN lock screen, shown instead of LockPatternActivity when the lock type is passcode
 * ("isPattern" false). A 4-digit entry is checked against the "password" preference that
 * SetAppPasscodeActivity saves. The right PIN lets the locked app (or Wi-Fi/Bluetooth) through; a
 * wrong one counts, and at "tryCount" failures an intruder selfie is taken as on the pattern
 * screen.
 */
public class AppLockActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    boolean wifiLock, btLock, fromAccess;
    boolean isMuted, stealthMode;
    /**
     * Defaults to 2. The selfie is taken only when failCount equals this value exactly, so at most
     * once per screen instance.
     */
    int maxTryCount;
    private int failCount;
    /**
     * Never longer than four characters; cleared after a wrong PIN.
     */
    String enteredDigits = "";
    private TextView infoText;
    private LinearLayout dotsContainer;
    private ToggleButton dot1, dot2, dot3, dot4;
    private ImageView backgroundImage;
    private ImageView themeIcon;
    private Button forgotButton;
    private ViewStub fakeCoverStub;
    private AdView adView;
    Animation shakeAnimation;
    Vibrator vibrator;
    SoundPool soundPool;
    int clickSoundId;
    boolean soundLoaded, soundEnabled, vibrationEnabled;
    float volumeRatio;
    Camera camera;
    /**
     * Starts at camera index 1 and drops to 0 on devices with fewer than two cameras.
     */
    int cameraId = 1;
    /**
     * Set when the camera opens and read by SaveSelfieTask to rotate the saved picture.
     */
    int cameraRotation;
    CameraPreview cameraPreview;
    Camera.AutoFocusCallback autoFocusCallback;
    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback pictureCallback;
    String selfieDir;
    private int screenWidth;
    private int screenHeight;
    /**
     * Zero until the cover button has been laid out; the touch handler uses 200 px in its place
     * when it is below 50.
     */
    private int swipeThreshold;
    protected int touchDownX;
    protected int touchUpX;
    private KeyStore keyStore;
    private Cipher cipher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_app_lock);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Defaults to true, so the system stream is muted around the shot only when this
        // preference has been set to false.
        isMuted = prefs.getBoolean("isMute", true);
        maxTryCount = prefs.getInt("tryCount", 2);
        stealthMode = prefs.getBoolean("stealthMode", false);
        soundEnabled = prefs.getBoolean("sound_flag_app", false);
        vibrationEnabled = prefs.getBoolean("vib_flag_app", false);
        // These extras decide what is locked: wifiLock or btLock mean a radio, and fromAccess
        // picks WCDService rather than MyService as the source of the package name.
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        selfieDir = getFilesDir() + "/selfieVault/";
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        bindViews();
        loadBackground();
        showLockedApp();

        adView = (AdView) findViewById(R.id.adView);
        // The ad container stays hidden until an ad actually loads.
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // checkPasscode clears enteredDigits before the shake starts, so the dots stay lit
                // during the shake and go dark when it ends.
                updateDots();
            }
        });

        initSound();

        // The picture is taken whether or not focusing succeeded; camera errors are swallowed.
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
        // All three camera callbacks exist before any attempt can fail and need them.
        pictureCallback = new PictureSaver();

        // Fingerprint and fake cover are independent, so both can be active together.
        if (prefs.getBoolean("isFinger", false)) {
            startFingerprint();
        }
        if (prefs.getBoolean("isFakeCover", false)) {
            showFakeCover();
        }
    }

    private void bindViews() {
        backgroundImage = (ImageView) findViewById(R.id.lockimgbg);
        infoText = (TextView) findViewById(R.id.info);
        dotsContainer = (LinearLayout) findViewById(R.id.ll_dots);
        dot1 = (ToggleButton) findViewById(R.id.tb1);
        dot2 = (ToggleButton) findViewById(R.id.tb2);
        dot3 = (ToggleButton) findViewById(R.id.tb3);
        dot4 = (ToggleButton) findViewById(R.id.tb4);
        themeIcon = (ImageView) findViewById(R.id.rlThemeIcon);
        forgotButton = (Button) findViewById(R.id.forgot);
        fakeCoverStub = (ViewStub) findViewById(R.id.stub1);
        themeIcon.setOnClickListener(this);
        forgotButton.setOnClickListener(this);

        // The ten digits, delete and close all go to onClick; each key also gets the touch
        // animator.
        int[] keys = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9,
                R.id.rDelete, R.id.rClose};
        for (int key : keys) {
            findViewById(key).setOnClickListener(this);
            findViewById(key).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        }
        infoText.setText(getResources().getString(R.string.msg_enter_passcode_to_unlock));
    }

    private void loadBackground() {
        final File file = new File(getFilesDir() + "/lock_bg.jpg");
        // The signature is the file's modification time, so a new background saved at the same
        // path skips Glide's cache; if the file is missing, the primary-colour placeholder stays.
        Glide.with(getApplicationContext())
                .load(file)
                .centerCrop()
                .dontAnimate()
                .placeholder(new ColorDrawable(getResources().getColor(R.color.colorPrimary)))
                .signature(new StringSignature("" + file.lastModified()))
                .into(backgroundImage);
    }

    private String lockedPackage() {
        // fromAccess chooses which service's static field names the locked package.
        return fromAccess ? WCDService.lockedPackage : MyService.lastLockedPackage;
    }

    /**
     * The label of what is locked: "Wifi", "Bluetooth", the app label, or null if it is unknown.
     */
    private String lockedLabel() {
        if (wifiLock) {
            return "Wifi";
        } else if (btLock) {
            return "Bluetooth";
        }
        // An unknown or null package throws here, and the label is null.
        try {
            return getPackageManager().getApplicationInfo(lockedPackage(), 0).loadLabel(getPackageManager()) + "";
        } catch (Exception e) {
            return null;
        }
    }

    private void showLockedApp() {
        ImageView iconView = (ImageView) findViewById(R.id.ivAppIcon);
        TextView nameView = (TextView) findViewById(R.id.tvAppName);
        if (wifiLock) {
            iconView.setImageResource(R.drawable.wifi);
        } else if (btLock) {
            iconView.setImageResource(R.drawable.bluetooth);
        } else {
            // On failure the icon view keeps whatever the layout gave it.
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(lockedPackage(), 0);
                iconView.setImageDrawable(appInfo.loadIcon(getPackageManager()));
            } catch (Exception ignore) {
            }
        }
        String label = lockedLabel();
        nameView.setText(label != null ? label : "");
    }

    @TargetApi(21)
    protected void initSoundPoolApi21() {
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setMaxStreams(6).build();
    }

    @SuppressWarnings("deprecation")
    protected void initSoundPoolLegacy() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    private void initSound() {
        // SoundPool.Builder exists only from API 21; older devices use the deprecated constructor.
        if (Build.VERSION.SDK_INT >= 21) {
            initSoundPoolApi21();
        } else {
            initSoundPoolLegacy();
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Taps before the click sample has loaded play no sound.
                soundLoaded = true;
            }
        });
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Taken once: with music volume 6 of 15, clicks play at 0.4; later volume changes are not
        // picked up.
        volumeRatio = (float) audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void keyFeedback() {
        if (soundEnabled && soundLoaded) {
            soundPool.play(clickSoundId, volumeRatio, volumeRatio, 1, 0, 1f);
        }
        if (vibrationEnabled) {
            vibrator.vibrate(30);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Forgot, theme and close return before keyFeedback, so they make no click sound or
        // vibration.
        if (id == R.id.forgot) {
            Intent intent = new Intent(getApplicationContext(), ResetPassActivity.class);
            intent.putExtra("isFromReset", true);
            startActivity(intent);
            return;
        } else if (id == R.id.rlThemeIcon) {
            Intent intent = new Intent(getApplicationContext(), BackGroundsActivity.class);
            intent.putExtra("fromLock", true);
            startActivityForResult(intent, 999);
            return;
        } else if (id == R.id.rClose) {
            onBackPressed();
            return;
        }
        keyFeedback();
        if (id == R.id.rDelete) {
            // Delete on an empty entry does nothing but refresh the dots.
            if (enteredDigits.length() > 0) {
                enteredDigits = enteredDigits.substring(0, enteredDigits.length() - 1);
            }
            updateDots();
            return;
        }
        // Further digits are ignored once four are held.
        if (enteredDigits.length() >= 4) {
            return;
        }
        // digitOf gives "" for any id that is not a digit key, so such a tap adds nothing.
        enteredDigits += digitOf(id);
        updateDots();
        if (enteredDigits.length() == 4) {
            // Example: after 1, 2, 3 and 4, "1234" is compared with the stored password.
            checkPasscode();
        }
    }

    private String digitOf(int id) {
        int[] keys = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};
        for (int i = 0; i < keys.length; i++) {
            // The array index is the digit: R.id.r7 sits at index 7 and gives "7".
            if (keys[i] == id) {
                return String.valueOf(i);
            }
        }
        return "";
    }

    /**
     * Lights one dot per digit entered; in stealth mode the dots stay dark.
     */
    void updateDots() {
        // Stealth mode forces the count to 0, so every dot stays unchecked whatever was typed.
        int shown = stealthMode ? 0 : enteredDigits.length();
        dot1.setChecked(shown > 0);
        dot2.setChecked(shown > 1);
        dot3.setChecked(shown > 2);
        dot4.setChecked(shown > 3);
    }

    private void checkPasscode() {
        // With no password stored, the default null never equals the input, so every PIN is
        // rejected.
        if (enteredDigits.equals(prefs.getString("password", null))) {
            infoText.setText(getResources().getString(R.string.msg_passcode_correct));
            infoText.setTextColor(getResources().getColor(R.color.green));
            unlock();
        } else {
            infoText.setText(getResources().getString(R.string.msg_wrong_passcode));
            infoText.setTextColor(getResources().getColor(R.color.red));
            enteredDigits = "";
            dotsContainer.startAnimation(shakeAnimation);
            vibrator.vibrate(100);
            // The shake and vibration come first; onFailedAttempt then counts the failure and may
            // start the camera.
            onFailedAttempt();
        }
    }

    /**
     * Lets the locked app through: Wi-Fi or Bluetooth is switched back on, or the package leaves
     * the service's live list until the list is reloaded.
     */
    void unlock() {
        try {
            if (wifiLock) {
                // The disabled flag is cleared and committed before the radio is switched back on.
                prefsEditor.putBoolean("wifiDisabled", false);
                prefsEditor.commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefsEditor.putBoolean("btDisabled", false);
                prefsEditor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            // The message names WiFi when wifiLock is set and Bluetooth otherwise.
            Toast.makeText(getApplicationContext(), "Not able to start your " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        // Only app locks touch the service lists; a radio unlock just finishes.
        if (!(wifiLock || btLock)) {
            if (fromAccess) {
                WCDService.lockedApps.remove(WCDService.lockedPackage);
            } else if (MyService.lastLockedPackage != null && MyService.lockedPackages != null) {
                MyService.lockedPackages.remove(MyService.lastLockedPackage);
            }
        }
        finish();
        overridePendingTransition(0, R.anim.lock_fade_out);
    }

    public void onFailedAttempt() {
        failCount++;
        // With the default limit of 2, the second wrong PIN triggers the camera and the third does
        // not; the isSelfie preference defaults to true.
        if (failCount == maxTryCount && prefs.getBoolean("isSelfie", true)) {
            try {
                FrameLayout frame = (FrameLayout) findViewById(R.id.flMain);
                // The preview SurfaceView comes from a view stub that is inflated here, on the one
                // attempt that reaches the limit.
                cameraPreview = new CameraPreview(this, (SurfaceView) ((ViewStub) findViewById(R.id.viewStub1)).inflate().findViewById(R.id.KutCameraFragment));
                frame.addView(cameraPreview);
                cameraPreview.setKeepScreenOn(true);
                if (camera == null) {
                    if (Camera.getNumberOfCameras() < 2) {
                        cameraId = 0;
                    }
                    camera = Camera.open(cameraId);
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    // The rotation is worked out from the camera's info by
                    // LockPatternActivity.pictureRotation and kept for the saved picture.
                    cameraRotation = LockPatternActivity.pictureRotation(this, cameraInfo);
                    camera.startPreview();
                }
                if (camera != null) {
                    cameraPreview.setCamera(camera);
                }
            } catch (Exception ignore) {
            }
            // The one-second delay lets the preview start before autofocus leads on to
            // takePicture; if the camera failed to open, the call throws and is ignored.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (!isMuted && camera != null) {
                            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }
                    } catch (Exception ignore) {
                    }
                    try {
                        camera.autoFocus(autoFocusCallback);
                    } catch (Exception ignore) {
                    }
                }
            }, 1000L);
        }
    }

    class PictureSaver implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding and writing happen off the main thread.
            new SaveSelfieTask(data).execute();
        }
    }

    /**
     * Writes the picture, scaled to the screen and rotated, to selfieVault/<time>.jpg and logs it.
     */
    class SaveSelfieTask extends AsyncTask<Void, Void, Void> {
        private final byte[] data;

        SaveSelfieTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dir = new File(selfieDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The name comes from the current time down to the second, with underscores as time
            // separators.
            String date = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
            String path = selfieDir + date + ".jpg";
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The first pass reads only the picture's size, so the sample size can be chosen
                // without decoding the full image.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                // The target is the screen width and the screen height less 100 px.
                opt.inSampleSize = AppUtils.calculateInSampleSize(opt, screenWidth, screenHeight - 100);
                opt.inJustDecodeBounds = false;
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                Bitmap bm;
                try {
                    // If rotation fails, the unrotated bitmap is saved.
                    bm = LockPatternActivity.rotateBitmap(decoded, cameraRotation);
                } catch (Exception e) {
                    bm = decoded;
                }
                FileOutputStream fos = new FileOutputStream(path);
                bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
                bm.recycle();
                // The log entry gets the file path, the time string and the locked label, which
                // can be null.
                new IntruderLogger(getApplicationContext()).addLog(path, date, lockedLabel());
                // Sets isNew to true in preferences after each saved selfie.
                prefsEditor.putBoolean("isNew", true);
                prefsEditor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Unmutes the system stream under the same condition on which onFailedAttempt muted
            // it.
            if (!isMuted) {
                try {
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The fake crash cover: a tap sends the user home (the first tap only tells the trick), a
     * left-to-right swipe on the button of at least 45% of its width reveals the lock.
     */
    private void showFakeCover() {
        final View view = fakeCoverStub.inflate();
        String appName = wifiLock ? "Wifi" : btLock ? "Bluetooth" : lockedLabel();
        if (appName == null) {
            appName = "App";
        }
        ((TextView) view.findViewById(R.id.textView1)).setText("Unfortunately, " + appName + " has stopped");
        final Button button = (Button) view.findViewById(R.id.button1);
        // The button's width is known only after layout, so the threshold is set in a posted
        // runnable.
        button.post(new Runnable() {
            @Override
            public void run() {
                swipeThreshold = button.getWidth() * 45 / 100;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the hint and records that it was shown; later taps go home
                // through onBackPressed.
                if (prefs.getBoolean("isFirstFake", true)) {
                    Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                    prefsEditor.putBoolean("isFirstFake", false);
                    prefsEditor.commit();
                } else {
                    onBackPressed();
                }
            }
        });
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = (int) event.getX();
                        // A threshold under 50 px, for instance one not yet measured, is replaced
                        // by 200 px.
                        if (swipeThreshold < 50) {
                            swipeThreshold = 200;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpX = (int) event.getX();
                        // Example: a 400 px button gives a threshold of 180, so a swipe from 20 to
                        // 220 (200 px) hides the cover; a 60 px swipe is consumed without hiding
                        // it; anything under 50 px falls through and counts as a tap.
                        if (touchUpX - touchDownX >= swipeThreshold) {
                            view.setVisibility(View.GONE);
                            return true;
                        } else if (touchUpX - touchDownX >= 50) {
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    @TargetApi(23)
    private void startFingerprint() {
        // The fingerprint API needs API 23; below that, only the keypad works.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        // The checks run in order, and the first one that fails shows its toast and stops the
        // setup.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled", Toast.LENGTH_SHORT).show();
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings", Toast.LENGTH_SHORT).show();
        } else if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings", Toast.LENGTH_SHORT).show();
        } else if (initFingerprintCipher()) {
            // A recognised finger unlocks just as the right PIN does; a rejected one only vibrates
            // and leaves the keypad in use.
            new FingerprintAuthenticator(this).authenticate(fingerprintManager, new FingerprintManager.CryptoObject(cipher),
                    new FingerprintAuthenticator.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            unlock();
                        }

                        @Override
                        public void onFailure() {
                            vibrator.vibrate(100);
                        }
                    });
        }
    }

    /**
     * Creates the key under the same alias as the pattern screen and readies an encrypting
     * cipher with it; false when the key store cannot provide one.
     */
    @TargetApi(23)
    private boolean initFingerprintCipher() {
        try {
            // Each call generates a new key under the alias; because it requires user
            // authentication, the cipher can be used only through the fingerprint prompt.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("example_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The cipher is set up to encrypt and is passed to the fingerprint manager inside a
            // CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey("example_key", null));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 999 is the request code used when the theme icon opens the background picker; a new
        // background is loaded only on RESULT_OK.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            loadBackground();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back shows the home screen rather than the locked app, and the lock screen then
        // finishes.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (soundPool != null) {
            soundPool.release();
        }
        if (adView != null) {
            adView.destroy();
        }
        try {
            // Releasing the camera lets other apps open it; any error during release is ignored.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }
}
