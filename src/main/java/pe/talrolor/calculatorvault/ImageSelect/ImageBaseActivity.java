/*
 * Gates media loading on the write-external-storage permission. A subclass sets the snackbar
 * anchor and then calls ensureStoragePermission. That call either runs the onPermissionGranted
 * hook at once or asks the system, whose answer arrives in onRequestPermissionsResult. A refusal
 * runs onPermissionDenied and then shows an indefinite snackbar that either asks again or opens
 * this app's settings page, so the user keeps being prompted until the permission is granted.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import pe.talrolor.calculatorvault.R;

/**
 * Base activity that asks for the storage permission before loading media.
 */
public class ImageBaseActivity extends AppCompatActivity {

	private final int maxAttempts = 4;
	private final String[] storagePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	/**
	 * Explains the request again if allowed, otherwise points to the app settings.
	 */
	private void checkStoragePermission() {
		// This runs only after a refusal. A false answer then means the system dialog will not
		// appear again, so only the settings page can grant the permission.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionRationale();
		} else {
			showPermissionSettings();
		}
	}

	private void showPermissionRationale() {
		Snackbar.make(snackbarAnchor, getString(R.string.permission_info), Snackbar.LENGTH_INDEFINITE)
				.setAction(getString(R.string.permission_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Asks again with the same request code, so the answer comes back through
						// onRequestPermissionsResult and may lead here once more.
						ActivityCompat.requestPermissions(ImageBaseActivity.this,
								storagePermissions, REQUEST_STORAGE_PERMISSION);
					}
				})
				.show();
	}

	private void showPermissionSettings() {
		Snackbar.make(snackbarAnchor, getString(R.string.permission_force), Snackbar.LENGTH_INDEFINITE)
				.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The URI's scheme comes from the permission_package string and its body
						// is this app's package name, so the settings screen opens on this app.
						Uri packageUri = Uri.fromParts(getString(R.string.permission_package), getPackageName(), null);
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// NO_HISTORY keeps the settings screen off the back stack once the user
						// leaves it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setData(packageUri);
						startActivityForResult(intent, REQUEST_STORAGE_PERMISSION);
					}
				})
				.show();
	}

	private void handleDeniedPermission() {
		onPermissionDenied();
		checkStoragePermission();
	}

	/** Permission request code. */
	protected static final int REQUEST_STORAGE_PERMISSION = 1000;

	/**
	 * Both snackbars are built on this view, so it must be set through setAnchorView before any
	 * denial can happen.
	 */
	protected View snackbarAnchor;

	protected void setAnchorView(View view) {
		snackbarAnchor = view;
	}

	protected void onPermissionGranted() {}

	protected void onPermissionDenied() {}

	protected void ensureStoragePermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			onPermissionGranted();
		} else {
			ActivityCompat.requestPermissions(this, storagePermissions,
					REQUEST_STORAGE_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults array, a denial, or any other request code all take the denied
		// path. Only the first entry is read because a single permission is requested.
		if (requestCode == REQUEST_STORAGE_PERMISSION
				&& grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
			onPermissionGranted();
		} else {
			handleDeniedPermission();
		}
	}
}
