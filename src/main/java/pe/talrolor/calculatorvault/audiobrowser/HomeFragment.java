/*
 * Serves as the vault's home screen: it inflates seven tappable tiles, sets up the host
 * MainActivity's shared toolbar and title, and records the screen size into AppUtils. Each tile's
 * ripple completion comes back to onRippleComplete, which switches on the tile's view id. Five
 * locker tiles point MainActivity's static vaultDirPath and tempPath at a subfolder of the app's
 * internal VaultData folder and swap a new fragment into R.id.frame, while the app-lock and
 * browser tiles start an activity. On Marshmallow and above, when MainActivity.hasPermissions() is
 * false, a locker tile shows an explanatory dialog that leads to requestVaultPermissions instead.
 * Shared state moves through MainActivity's static fields, so its toolbar views and app context
 * must exist before this fragment's view is created.
 */
package pe.talrolor.calculatorvault.audiobrowser;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.BrowserActivity;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.applock.Activity_AppLists;
import pe.talrolor.calculatorvault.widget.RippleView;

public class HomeFragment extends Fragment implements RippleView.OnRippleCompleteListener {

    /**
     * Wildcard MIME type that matches any image subtype.
     */
    public static String imageMimeType = "image/*";
    /**
     * Name of the folder inside the app's internal files directory. Every locker subfolder (Imgs,
     * Vdos, Nots, Odos, docs) is built beneath it.
     */
    public static String vaultFolder = "VaultData";
    /**
     * Static reference to the host activity. It is reassigned on every onCreateView, so it always
     * holds the host of the most recently created home view, and it is null until the first one.
     */
    public static Activity activity;
    /**
     * Editor on the default shared preferences. It is obtained in onCreateView and stays null
     * before that.
     */
    SharedPreferences.Editor prefsEditor;
    PowerManager powerManager;
    ActivityManager activityManager;
    TelephonyManager telephonyManager;

    /**
     * Public no-argument constructor, which the fragment framework needs in order to re-create the
     * fragment after a configuration change or process restart.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), because the framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_tm, container, false);
        // The flag is set on the activity's window, not on this fragment's view, so it stays in
        // effect after this fragment is replaced. Nothing here clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The home screen shows the main toolbar and hides the alternate toolbar and the add-note
        // bar. These are static views on MainActivity, so they must already be inflated when this
        // runs, or these calls throw a NullPointerException.
        MainActivity.toolLayout.setVisibility(View.VISIBLE);
        MainActivity.htoolLayout.setVisibility(View.GONE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);
        MainActivity.setTitleText("Vault Home");

        // Refreshed each time the view is created, so a re-created host activity replaces the old
        // reference.
        activity = getActivity();
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The three system services are looked up through MainActivity's static context rather
        // than through this fragment's own activity.
        powerManager = (PowerManager) MainActivity.getAppContext().getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) MainActivity.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        activityManager = (ActivityManager) MainActivity.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);


        // All seven tiles are RippleViews from fragment_home_tm. A tile missing from that layout
        // would make findViewById return null and the listener call below throw.
        RippleView imagesLayout = (RippleView) view.findViewById(R.id.lay_images);
        RippleView videoLayout = (RippleView) view.findViewById(R.id.lay_video);
        RippleView notesLayout = (RippleView) view.findViewById(R.id.lay_notes);
        RippleView audioLayout = (RippleView) view.findViewById(R.id.lay_audio);
        RippleView applockLayout = (RippleView) view.findViewById(R.id.lay_applock);
        RippleView browserLayout = (RippleView) view.findViewById(R.id.lay_browser);
        RippleView documentsLayout = (RippleView) view.findViewById(R.id.lay_documents);

        // Registering this fragment on every tile routes all taps to the single onRippleComplete
        // switch. Navigation then begins when the ripple finishes, not at the moment of touch.
        browserLayout.setOnRippleCompleteListener(this);
        documentsLayout.setOnRippleCompleteListener(this);
        imagesLayout.setOnRippleCompleteListener(this);
        videoLayout.setOnRippleCompleteListener(this);
        notesLayout.setOnRippleCompleteListener(this);
        audioLayout.setOnRippleCompleteListener(this);
        applockLayout.setOnRippleCompleteListener(this);

        // Remember the screen size for the rest of the app
        DisplayMetrics metrics = new DisplayMetrics();
        // Recomputed on each view creation, so a rotation that re-creates the view swaps the
        // stored width and height.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppUtils.screenWidth = metrics.widthPixels;
        AppUtils.screenHeight = metrics.heightPixels;
        return view;
    }

    /**
     * Requests four runtime permissions in one prompt. Because the request goes through the host
     * activity, the grant result arrives with request code 4 in the activity's
     * onRequestPermissionsResult, not in this fragment.
     */
    public void requestVaultPermissions() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};
        int requestCode = 4;
        android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }

    @Override
    public void onRippleComplete(RippleView rippleView) {
        // An id with no matching case skips the switch, but the directory creation and transition
        // override after it still run.
        switch (rippleView.getId()) {
            // Every locker case follows the same order: set the title, pick a subfolder, assign
            // the statics, then commit the fragment swap.
            case R.id.lay_images:
                MainActivity.setTitleText("Image Locker");
                // Runtime permissions exist only from Android 6.0 (API 23), so the
                // hasPermissions() check is made only there. Older devices, which grant
                // permissions at install time, go straight to the locker in the else branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.hasPermissions()) {
                        // The path is the internal files directory plus "/VaultData/Imgs". For
                        // example, a files directory of "/x/files" gives
                        // "/x/files/VaultData/Imgs". tempPath keeps only the last segment, "Imgs".
                        MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Imgs";
                        MainActivity.tempPath = "Imgs";
                        ImagesFragment imagesFragment = new ImagesFragment();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        // replace() removes this home fragment from the container and adds the
                        // locker fragment. No back stack entry is added, so the back key does not
                        // bring home back through the fragment manager.
                        ft.replace(R.id.frame, imagesFragment);
                        // commit() only schedules the transaction. It runs later on the main
                        // thread, after this method has created the directory below.
                        ft.commit();
                        // The back button switches to the home-back drawable once a locker is
                        // showing, marking that the next back action leads home.
                        MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The styled builder is used from Lollipop on. Both branches take
                            // MainActivity.getAppContext(), the running vault activity.
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
                        } else {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext());
                        }
                        // The dialog only explains the need for permissions. No locker opens from
                        // it, so the user must tap the tile again after granting.
                        dialog.setTitle("Permission Required!");
                        dialog.setIcon(R.drawable.icon_hint);
                        dialog.setMessage(getResources().getString(R.string.permission));
                        // Dismissing before requesting closes this dialog before the system
                        // permission prompt appears.
                        dialog.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestVaultPermissions();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                } else {
                    // Same steps as the granted branch above, with no permission check.
                    MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Imgs";
                    MainActivity.tempPath = "Imgs";
                    ImagesFragment imagesFragment = new ImagesFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame, imagesFragment);
                    ft.commit();
                    MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                }
                break;
            case R.id.lay_video:
                // Same flow as the images case, with the "Vdos" subfolder and VideoFragment.
                MainActivity.setTitleText("Video Locker");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.hasPermissions()) {
                        // For example, "/x/files" gives "/x/files/VaultData/Vdos", with tempPath
                        // "Vdos".
                        MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Vdos";
                        MainActivity.tempPath = "Vdos";
                        VideoFragment videoFragment = new VideoFragment();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, videoFragment);
                        ft.commit();
                        MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
                        } else {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext());
                        }
                        dialog.setTitle("Permission Required!");
                        dialog.setIcon(R.drawable.icon_hint);
                        dialog.setMessage(getResources().getString(R.string.permission));
                        dialog.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestVaultPermissions();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                } else {
                    MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Vdos";
                    MainActivity.tempPath = "Vdos";
                    VideoFragment videoFragment = new VideoFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame, videoFragment);
                    ft.commit();
                    MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                }
                break;
            case R.id.lay_notes:
                // Same flow as the images case, with the "Nots" subfolder and NotesFragment.
                MainActivity.setTitleText("Notes Locker");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.hasPermissions()) {
                        // For example, "/x/files" gives "/x/files/VaultData/Nots", with tempPath
                        // "Nots".
                        MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Nots";
                        MainActivity.tempPath = "Nots";
                        NotesFragment notesFragment = new NotesFragment();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, notesFragment);
                        ft.commit();
                        MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
                        } else {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext());
                        }
                        dialog.setTitle("Permission Required!");
                        dialog.setIcon(R.drawable.icon_hint);
                        dialog.setMessage(getResources().getString(R.string.permission));
                        dialog.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestVaultPermissions();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                } else {
                    MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Nots";
                    MainActivity.tempPath = "Nots";
                    NotesFragment notesFragment = new NotesFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame, notesFragment);
                    ft.commit();
                    MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                }
                break;
            case R.id.lay_audio:
                // Same flow as the images case, with the "Odos" subfolder and
                // AudioBrowserFragment.
                MainActivity.setTitleText("Music Locker");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.hasPermissions()) {
                        // For example, "/x/files" gives "/x/files/VaultData/Odos", with tempPath
                        // "Odos".
                        MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Odos";
                        MainActivity.tempPath = "Odos";
                        AudioBrowserFragment audioFragment = new AudioBrowserFragment();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, audioFragment);
                        ft.commit();
                        MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
                        } else {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext());
                        }
                        dialog.setTitle("Permission Required!");
                        dialog.setIcon(R.drawable.icon_hint);
                        dialog.setMessage(getResources().getString(R.string.permission));
                        dialog.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestVaultPermissions();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                } else {
                    MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/Odos";
                    MainActivity.tempPath = "Odos";
                    AudioBrowserFragment audioFragment = new AudioBrowserFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame, audioFragment);
                    ft.commit();
                    MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                }
                break;
            // App lock sets no title and leaves vaultDirPath and tempPath unchanged. It starts
            // Activity_AppLists instead of swapping a fragment, so this home fragment stays in the
            // frame underneath.
            case R.id.lay_applock:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.hasPermissions()) {
                        // The intent is built from MainActivity's static context, but it is
                        // started through this fragment.
                        Intent intent = new Intent(MainActivity.getAppContext(), Activity_AppLists.class);
                        startActivity(intent);
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
                        } else {
                            // Unlike the other entries, the pre-Lollipop builder here is given
                            // getActivity() instead of MainActivity.getAppContext().
                            dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        }
                        dialog.setTitle("Permission Required!");
                        dialog.setIcon(R.drawable.icon_hint);
                        dialog.setMessage(getResources().getString(R.string.permission));
                        dialog.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestVaultPermissions();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                } else {
                    Intent intent = new Intent(MainActivity.getAppContext(), Activity_AppLists.class);
                    startActivity(intent);
                }
                break;
            case R.id.lay_documents:
                // Same flow as the images case, with the lowercase "docs" subfolder and
                // DocumentsFragment.
                MainActivity.setTitleText("Documents Locker");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.hasPermissions()) {
                        // For example, "/x/files" gives "/x/files/VaultData/docs", with tempPath
                        // "docs".
                        MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/docs";
                        MainActivity.tempPath = "docs";
                        DocumentsFragment documentsFragment = new DocumentsFragment();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, documentsFragment);
                        ft.commit();
                        MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
                        } else {
                            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.getAppContext());
                        }
                        dialog.setTitle("Permission Required!");
                        dialog.setIcon(R.drawable.icon_hint);
                        dialog.setMessage(getResources().getString(R.string.permission));
                        dialog.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                requestVaultPermissions();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                } else {
                    MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/docs";
                    MainActivity.tempPath = "docs";
                    DocumentsFragment documentsFragment = new DocumentsFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame, documentsFragment);
                    ft.commit();
                    MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                }
                break;
            // The browser case sets no title and never shows the permission dialog. Only the
            // granted branch on API 23 and above changes vaultDirPath and tempPath.
            case R.id.lay_browser:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.hasPermissions()) {
                        // The browser entry, with permissions granted, points vaultDirPath at the
                        // documents folder. Like the other browser paths, it opens
                        // BrowserActivity.
                        MainActivity.vaultDirPath = MainActivity.getAppContext().getFilesDir().getAbsolutePath() + "/" + vaultFolder + "/docs";
                        MainActivity.tempPath = "docs";
                        // BrowserActivity starts on top of MainActivity, so the home fragment and
                        // its toolbar state remain after the user returns.
                        Intent intent = new Intent(MainActivity.getAppContext(), BrowserActivity.class);
                        startActivity(intent);
                    } else {
                        // Both non-granted browser paths launch the same activity as the
                        // granted path on M and above.
                        Intent intent = new Intent(MainActivity.getAppContext(), BrowserActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(MainActivity.getAppContext(), BrowserActivity.class);
                    startActivity(intent);
                }
                break;
        }
        // This runs after every case, including app lock and browser, so it creates whatever
        // vaultDirPath was last set, possibly by an earlier tap. If no case has ever set it, it is
        // the vault folder MainActivity starts it at. mkdirs() returns false on failure and nothing
        // checks that result.
        File storageDir = new File(MainActivity.vaultDirPath);
        // The exists() check skips mkdirs() when the folder is already there. mkdirs() also
        // creates VaultData itself on first use, since it builds every missing parent.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // With 0 and 0, an activity just started by the app-lock or browser case appears with no
        // enter or exit animation. In the fragment cases no activity transition is pending, so the
        // call has nothing to apply to.
        getActivity().overridePendingTransition(0, 0);
    }
}
