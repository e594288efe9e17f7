/*
 * Plays the video whose path VideoFragment held when this activity was created, shows a buffering
 * dialog until the player is prepared, and closes itself when playback completes. When the
 * "faceDown" preference is on, an accelerometer listener waits for the phone to be turned over and
 * then goes home, launches a saved app or opens a saved URL, chosen by "selectedPos". On stop, the
 * listener is removed and a one-shot timer checks a second later whether to close this screen and
 * MainActivity, and returns to the calculator screen if the display is off.
 */
package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.audiobrowser.VideoFragment;

public class PlayVideoActivity extends Activity {
	VideoView videoView;
	ProgressDialog progressDialog;
	ActivityManager activityManager;
	SensorManager sensorManager;
	Sensor sensor;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	TelephonyManager telephonyManager;
	PowerManager powerManager;
	String urlName;
	/**
	 * Set on the first face-down reading and never cleared here, so the face-down action runs at
	 * most once per activity instance.
	 */
	boolean faceDownTriggered;
	public int selectedPos;
	MyApplication app;
	/**
	 * Read once when the activity object is constructed, so a later change to
	 * VideoFragment.selectedVideoPath does not affect a video that is already opening.
	 */
	String videoPath = VideoFragment.selectedVideoPath;

	private SensorEventListener sensorListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_play_video);
		app = (MyApplication) getApplication();
		app.createInterstitialAd();
		// The ad is requested just before the check below, so the check passes only if an ad had
		// already finished loading; otherwise nothing is shown now.
		app.requestInterstitialAd();
		//FOR SHOWING INTERSTITIAL(FULL SCREEN) AD
		if (app.isInterstitialLoaded()) {
			app.displayInterstitial();
		}

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
        /*
		 * Listener to check if the device is face down
		 */
		sensorListener = new FaceDownListener();

		// Create a progressbar
		progressDialog = new ProgressDialog(PlayVideoActivity.this);
		// Set progressbar title
		progressDialog.setTitle("Android Video Streaming Tutorial");
		// Set progressbar message
		progressDialog.setMessage("Buffering...");
		progressDialog.setIndeterminate(false);
		// Show progressbar
		progressDialog.setCancelable(false);
		// Because the dialog is not cancelable, it stays up until onPrepared dismisses it.
		progressDialog.show();

		// Find the VideoView in the layout
		videoView = (VideoView) findViewById(R.id.videoView1);

		// Start playing the video
		MediaController mediaController = new MediaController(PlayVideoActivity.this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoPath(videoPath);
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Close the progress bar and play the video
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The dialog is dismissed before playback starts so it does not cover the video.
				progressDialog.dismiss();
				videoView.start();
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A finished video closes the player rather than leaving it on its last frame.
                finish();
            }
        });

		try {


			// The sensor is set up only when face-down is enabled, so sensorManager stays null
			// otherwise and onStop relies on that. get(0) throws when the device lists no
			// accelerometer, and the empty catch then leaves playback running without the
			// listener.
			if (prefs.getBoolean("faceDown", false)) {
				selectedPos = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}


		} catch (Exception e) {
		}

	}

	
	@Override
	protected void onStop() {

	        /*
		 * Unregister our listener and let the sensor go back to sleep
	         */
		try {
			// Null when face-down was off, because onCreate fetched the sensor manager only in
			// that case.
			if (sensorManager != null)
				sensorManager.unregisterListener(sensorListener);

		} catch (Exception e) {
		}

		if (telephonyManager != null) {
			// A new Timer is made on each stop; its task runs once after 1000 ms and then cancels
			// its own timer so the timer thread ends.
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
                        /*
                         * Incoming call, or the app is no longer in the foreground
                         */
						if (AppUtils.isPhoneRinging(telephonyManager)
								|| !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())) {
							// A ringing phone or another package in the foreground closes both
							// this player and MainActivity, so neither is left in the back stack.
							finish();
							if (MainActivity.instance != null)
								MainActivity.instance.finish();
						}

                        /*
                         * If screen is off, restart application and show Secure Lock Screen
                         */
						if (!AppUtils.isScreenInteractive(powerManager)) {
							// With the display off, both screens close and the calculator activity
							// is started with CLEAR_TOP, so that screen is what appears next.
							finish();
							if (MainActivity.instance != null)
								MainActivity.instance.finish();

							Intent intent = new Intent(getApplicationContext(), Activity_Calc.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					timer.cancel();
				}

			};

			timer.schedule(timerTask, 1000);

		}

		super.onStop();
	}

    /*
     * onSensorChanged is called whenever the sensor reports; acts when the device is put face down
     */
	class FaceDownListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {

			try {

				// values[2] is acceleration along the axis out of the screen in m/s²; lying face
				// down it reads about -9.8, which passes the test below, while face up gives about
				// +9.8 and fails z < -9.
				float z = event.values[2];

				if ((z <= 9 || z >= 10) && z > -10 && z < -9) {
					if (!faceDownTriggered) {
						faceDownTriggered = true;


						// The three selectedPos checks are independent; a value other than 0, 1 or
						// 2 triggers nothing, though faceDownTriggered is still set.
						if (selectedPos == 1) {
							AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
						}

						if (selectedPos == 2) {
							// Any exception from reading or opening the saved URL is swallowed by
							// the empty catch below.
							urlName = prefs.getString("URL_Name", null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlName)));
						}

						if (selectedPos == 0) {
							// Sends the user to the home screen; this activity is not finished
							// here.
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}

					}
				}

			} catch (Exception ex) {
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}


}
