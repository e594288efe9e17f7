/*
 * Shows the list of lockable apps and switches, lets the user toggle each entry, and on pause
 * decides whether the lock service should run. onCreate sets up ads, a first-run pattern creation
 * (request 1653, handled in onActivityResult), a delayed usage-access prompt, a default lock
 * background saved off the UI thread, the list adapter and an optional accelerometer listener. The
 * face-down listener and onItemClick read and write shared preferences. onPause unregisters the
 * sensor listener and onResume registers it again. The static instance is set in onCreate and
 * cleared in onDestroy, so the delayed prompt and the service start reach the live activity.
 */
package pe.talrolor.calculatorvault.applock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rey.material.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pe.talrolor.calculatorvault.AppLockManager;
import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.adapter.AppEntry;
import pe.talrolor.calculatorvault.adapter.AppListAdapter;

public class Activity_AppLists extends android.support.v7.app.AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AppListAdapter.AppListCallback {

	/**
	 * Latest created activity; the delayed permission prompt in onCreate and startService in
	 * onPause use it, and onDestroy clears it only while it still points at that activity.
	 */
	public static Activity_AppLists instance;
	
	private AppListAdapter adapter;
	private ListView listView;
	/**
	 * Face-down action: 0 goes to the home screen, 1 launches the saved package and 2 opens the
	 * saved URL. It is read from "selectedPos" only when the face-down preference is on.
	 */
	public int selectedPosition;
	String selectedUrl;
	AppLockManager appLockManager;
	private SensorEventListener sensorListener;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	TextView loadingText;
	/**
	 * Latch set on the first face-down reading. Nothing in this class resets it, so at most one
	 * action fires per activity instance.
	 */
	boolean faceDownTriggered;
	SensorManager sensorManager;
	Sensor faceDownSensor;
	MyApplication app;

	private boolean usageAccessRequested;

	@Override
	public void onListUpdated(boolean isLoadingCompleted) {

	}

	/**
	 * True when at least one activity resolves the intent under the default category. onCreate
	 * uses it before offering usage access, so devices without that settings screen get no prompt.
	 */
	public boolean canHandleIntent(Intent intent) {
		return getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Started with request code 111. onActivityResult acts only on 1653, so returning from this
	 * screen changes nothing here.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void openUsageAccessSettings() {

		usageAccessRequested = true;

		final Intent intent = new Intent(
				Settings.ACTION_USAGE_ACCESS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(intent, 111);

	}
	@Override
	public void hideLoading() {

		loadingText.setVisibility(View.GONE);
	}

	/**
	 * Runs the chosen face-down action the first time z falls strictly between -10 and -9.
	 * Example: z = -9.6 with the latch clear sets the latch and runs the action, and a later -9.7
	 * is ignored. The branch for z between 9 and 10 is empty, so face-up readings do nothing.
	 */
	class FaceDownListener implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// z-axis acceleration near -g means the phone lies face down
				float z = event.values[2];

				if (z > 9 && z < 10 && faceDownTriggered) {

				} else if (z > -10 && z < -9 && !faceDownTriggered) {

					faceDownTriggered = true;
					if (selectedPosition == 1) {
						AppUtils.launchApp(getApplicationContext(),
								getPackageManager(),
								prefs.getString("Package_Name", null));
					}
					if (selectedPosition == 2) {

						selectedUrl = prefs.getString("URL_Name", null);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(selectedUrl)));
					}
					if (selectedPosition == 0) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(startMain);
					}

				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Request 1653 is the first-run pattern creation. Cancelling sets "FirstPtnMsg" and closes
        // the activity, so the list is not usable without a pattern, while success clears the
        // flag.
        if (requestCode == 1653
                & resultCode != RESULT_OK) {
            prefsEditor.putBoolean("FirstPtnMsg", true).commit();

            finish();
        } else if (requestCode == 1653
                & resultCode == RESULT_OK) {
            prefsEditor.putBoolean("FirstPtnMsg", false).commit();
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.rlBack:
			onBackPressed();
			break;
		
		case R.id.rlSettings:
			startActivity(new Intent(getApplicationContext(), Activity_AppLockSettings.class));
			break;
		
		case R.id.rlHint:

			android.support.v7.app.AlertDialog.Builder builder;

			// Lollipop and later get the custom dialog style; older versions get the default
			// builder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
			} else builder = new android.support.v7.app.AlertDialog.Builder(this);

			builder.setTitle("Hint (Shortcut)");
			builder.setIcon(R.drawable.icon_hint);
			builder.setMessage(getResources().getString(R.string.hint_applock) );
			builder.setNeutralButton("Ok Got it",
					new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                           dialog.dismiss();
		                   }
		           });

			builder.create().show();
			
			
		default:
			break;
		}
	}

	/**
	 * Compresses the bitmap into lock_bg.jpg in the app's internal files directory on a background
	 * thread. An IOException is only printed, so the file may be absent afterwards.
	 */
	class WallpaperSaveTask extends AsyncTask<Void, Void, Void> {

		private final Bitmap bitmap;

		WallpaperSaveTask(final Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected Void doInBackground(final Void... params) {

            try {
                // JPEG quality 100 gives the largest file with the least loss.
                FileOutputStream out = new FileOutputStream(new File(
                        (getFilesDir() + "/lock_bg.jpg")));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
		}

	}

	void saveWallpaper(Bitmap bitmap) {
		new WallpaperSaveTask(bitmap).execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on while this list is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_applist);

        overridePendingTransition(R.anim.scale_up, R.anim.exit);

        app = (MyApplication) getApplication();
        // A display happens here only if an interstitial is already loaded when this check runs.
        app.requestInterstitialAd();

        if (app.isInterstitialLoaded()){
            app.displayInterstitial();
        }

		instance = this;

		AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));

		sensorListener = new FaceDownListener();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		NativeExpressAdView adView = (NativeExpressAdView)findViewById(R.id. adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

		// The ad container stays hidden until an ad actually loads.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);

				super.onAdLoaded();
			}
		});

		// The preference defaults to true, so a fresh install starts pattern creation at once, and
		// the outcome arrives under request 1653.
		if (prefs.getBoolean("isFirstPattern", true)) {
			
			Intent patternIntent = new Intent(this, LockPatternActivity.class);
			patternIntent.setAction(LockPatternActivity.ACTION_CREATE_PATTERN);
			startActivityForResult(patternIntent, 1653);
		}



	// Lollipop and later without usage-stats permission wait one second, then show the permission
	// dialog only if the activity is still alive and the settings screen exists.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppUtils.hasUsageStatsPermission(instance)) {

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    if (instance != null && canHandleIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)))
                        AppUtils.showPermissionDialog(instance);
                }
            }, 1000);
        }



		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Seeds the default background once, decoded from assets at the screen's pixel size. Later
		// launches keep whatever file is already there.
		File bgImage = new File((getFilesDir() + "/lock_bg.jpg"));
		if (!bgImage.exists()) {
			saveWallpaper(AppUtils.decodeSampledBitmapFromAssets(this,
                            "bg/wallpaper1.jpg", metrics.widthPixels,
                            metrics.heightPixels)
			);
		}

		loadingText = (TextView) findViewById(R.id.txtloading);

		findViewById(R.id.rlSettings).setOnClickListener(this);
		findViewById(R.id.rlHint).setOnClickListener(this);
		findViewById(R.id.rlBack).setOnClickListener(this);

		// Created before the list is wired, since onItemClick and onPause depend on it.
		appLockManager = new AppLockManager(this);

		listView = (ListView) findViewById(R.id.listView1);
		adapter = new AppListAdapter(this);
		adapter.setCallback(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		try
		{
			// The listener is registered only when the face-down preference is on, using the first
			// accelerometer found. Any failure here, such as no accelerometer, is swallowed and
			// the feature stays off.
			if(prefs.getBoolean("faceDown", false)) {
				selectedPosition = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception exception)
		{

		}

		// The installer package name differs from Marshmallow on. It is added with 0, the same
		// value onItemClick stores for an unlocked entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			appLockManager.addPackage("com.google.android.packageinstaller", 0);
		}else
		appLockManager.addPackage("com.android.packageinstaller", 0);

	}
	
	/**
	 * Only entries with a package name toggle. Rows 1 and 2 also mirror their state into
	 * "wifiLock" and "btLock". Example: tapping row 1 while unlocked sets enabled true, shows
	 * app_lock, stores wifiLock true and calls updatePackage with 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppEntry entry = (AppEntry) adapter.getItem(position);
		
		if (entry.hasPackageName()) {
			entry.enabled = !entry.enabled;
			((ImageView) view.findViewById(R.id.applist_item_image))
					.setImageResource(entry.enabled ? R.drawable.app_lock
							: R.drawable.app_unlock);

			if (position == 1 || position == 2) {
				switch (position) {
				case 1:
					prefsEditor.putBoolean("wifiLock", entry.enabled);
					break;
				case 2:
					prefsEditor.putBoolean("btLock", entry.enabled);
					break;
				default:
					break;
				}
				prefsEditor.commit();
			}
			appLockManager.updatePackage(entry.packageName, entry.enabled
					? 1
					: 0);
		}
	}

	/**
	 * When "isFrozen" is true the service is left untouched. Otherwise, if any package is locked,
	 * "startApplock" becomes true, and either a stop broadcast is sent (when "isAccess" is set) or
	 * MyService is started and told to refresh. With nothing locked the flag is cleared and a stop
	 * is broadcast. The sensor listener is removed in every case.
	 */
	@Override
	protected void onPause() {
		boolean blockedAppsExist =
				appLockManager != null && appLockManager.getLockedPackages().size() > 0;

		if (! prefs.getBoolean("isFrozen", false))
			if (blockedAppsExist) {
                prefsEditor.putBoolean("startApplock", true);
                prefsEditor.commit();

                if (prefs.getBoolean("isAccess", false)) {
                    sendBroadcast(new Intent(AppUtils.ACTION_STOP_SELF));

                } else {
                    startService(new Intent(instance, MyService.class));
                    sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LIST));
                }
            } else {
                prefsEditor.putBoolean("startApplock", false);
                prefsEditor.commit();
                sendBroadcast(new Intent(AppUtils.ACTION_STOP_SELF));
            }
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorListener);
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        // Clears the reference only if it is still this activity, so a newer instance's reference
        // survives an older one's destruction.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again after onPause removed the listener; on first start this repeats the
        // onCreate registration.
        if (sensorManager != null)
            sensorManager.registerListener(sensorListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
