/*
 * Shows one vault directory as a grid of folders and videos, and lets the user open subfolders,
 * create folders, import videos from an album picker or the camera, delete them, or restore them
 * to a path recorded in the database. Most work runs in AsyncTasks. LoadFilesTask rebuilds the
 * static items list and allItems from currentPath and installs a new adapter. The import, delete
 * and restore tasks move files, update ImageDatabaseHelper rows and edit both lists, then notify
 * the adapter on the UI thread. items is what the grid shows and allItems is the unfiltered copy
 * that filterItems rebuilds items from. handleBack leaves selection mode first, then climbs
 * currentPath, then switches to HomeFragment.
 */
package pe.talrolor.calculatorvault.audiobrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.ImageSelect.VideoAlbumSelectActivity;
import pe.talrolor.calculatorvault.ImageSelect.VideoPreviewActivity;
import pe.talrolor.calculatorvault.ImageSelect.MediaScanner;
import pe.talrolor.calculatorvault.ImageSelect.model.ImageEntry;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;
import pe.talrolor.calculatorvault.ImportHelper;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.SlideAnimations;
import pe.talrolor.calculatorvault.adapter.VideoImageAdapter;
import pe.talrolor.calculatorvault.activity.MainActivity;

/**
 * The fragment is its own click listener for the buttons, a text watcher that filters the grid,
 * and MainActivity's back handler. It registers itself for all three in onCreateView, so those
 * callbacks only arrive after the view is created.
 */
@SuppressLint("NewApi")
public class VideoFragment extends Fragment implements TextWatcher, View.OnClickListener, MainActivity.BackHandler{
    TelephonyManager telephonyManager;
    ActivityManager activityManager;
    private FloatingActionMenu floatMenu;
    private FloatingActionButton galleryButton;
    private FloatingActionButton cameraButton;
    Button selectFileButton;
    View rootView;
    PowerManager powerManager;
    /**
     * Stored with every database row that an import writes, and copied into
     * HomeFragment.imageMimeType in onCreateView.
     */
    private String mimeType = "video/* ";
    /**
     * True while the adapter's checkboxes are visible and the bottom action bar has replaced the
     * floating menu. It is toggled by the unlockLayout click, by a long press on a file, and by
     * back.
     */
    boolean selectionMode = false;
    /**
     * The list behind the grid. LoadFilesTask replaces it with a new list object, and the import,
     * delete, restore and filter code edit it in place. Because the object is replaced, a new
     * adapter has to be built after each load.
     */
    public static ArrayList<MediaItem> items;
    /**
     * Created by LoadFilesTask after each load. Until the first load in the process finishes it is
     * null, and the selection and delete handlers call it directly.
     */
    public static VideoImageAdapter adapter;
    /**
     * Set to the tapped file's path just before VideoPreviewActivity starts.
     */
    public static String selectedVideoPath = "";
    GridView gridView;
    /**
     * Tracks the select-all toggle, so the next press of btn_select_file knows whether to select
     * everything or clear the selection.
     */
    boolean allSelected = false;
    /**
     * Set when the camera is launched and reset in onResume.
     */
    boolean recording = false;
    LinearLayout bottomLayout;
    /**
     * Request code for the camera intent, matched in onActivityResult. The album picker uses 2000.
     */
    int cameraRequestCode = 8888;
    /**
     * Written by ImportTask for each file it moves and read again in its finish step.
     */
    String lastImportedPath;
    /**
     * The directory the grid shows. It starts at the vault root and changes when a folder is
     * tapped or back climbs a level. New folders, album imports and camera videos are all written
     * here.
     */
    public String currentPath = MainActivity.vaultDirPath;
    /**
     * Holds the vault root path this browser starts at.
     */
    public String rootPath = MainActivity.vaultDirPath;
    /**
     * Set by RestoreTask as soon as it handles a file item, before the move is tried.
     */
    boolean fileMoved = false;
    /**
     * Set by restoreFile. restoreFolder reads and clears it to decide whether to show its toast.
     */
    boolean restoring = false;
    /**
     * Screen size in pixels, read from the default display in onCreateView.
     */
    int screenWidth, screenHeight;
    /**
     * Unfiltered copy of items. Every add or remove on items is mirrored here so filtering can
     * rebuild items from it.
     */
    ArrayList<MediaItem> allItems = new ArrayList<MediaItem>();
    /**
     * Rows map a vault file name to the path it came from. Imports insert rows, and restores use
     * getRealPath and deleteImage.
     */
    ImageDatabaseHelper database;

    /**
     * Shows a full-screen translucent dialog with a name field. Save creates that folder under
     * currentPath. An empty name or a name that already exists only shows a toast, and the dialog
     * stays open in both cases.
     */
    private void showCreateFolderDialog() {
        final Dialog dialog = new Dialog(MainActivity.getAppContext(),android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LayoutInflater inflater = (LayoutInflater) MainActivity.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        Button save = (Button) dialogView.findViewById(R.id.button3);
        Button cancel = (Button) dialogView.findViewById(R.id.button2);
        final EditText name = (EditText) dialogView.findViewById(R.id.editText1);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = name.getText().toString();
                // An empty name is rejected before any file is touched.
                if (fileName.length() < 1) {
                    Toast.makeText(MainActivity.getAppContext(),
                            "Please enter some name", Toast.LENGTH_LONG).show();
                } else {
                    // Only the first character is upper-cased and the rest stays as typed. For
                    // example "trips" becomes "Trips", so the folder is currentPath + "/Trips".
                    if (fileName.length() > 0) {
                        fileName = Character.toString(fileName.charAt(0))
                                .toUpperCase() + fileName.substring(1);
                    }
                    // The name is joined with "/", and mkdirs creates any missing parent
                    // directories along the path.
                    File file = new File(currentPath + "/" + fileName);
                    if (!file.exists()) {
                        file.mkdirs();
                        String path = file.getAbsolutePath();
                        // Keeps only the text after the last slash, the new folder's own name, as
                        // the label for the grid entry.
                        String folderName = path.substring(path.lastIndexOf("/") + 1,
                                path.length());
                        // The entry goes to the front of both lists so it shows at once. The
                        // LoadFilesTask that follows re-reads the directory and replaces items
                        // anyway.
                        items.add(0, new MediaItem(file.getAbsolutePath(),
                                false, folderName, false));
                        allItems.add(0, new MediaItem(file.getAbsolutePath(),
                                false, folderName, false));
                        dialog.dismiss();
                        // After the reload the new folder takes its place in loadItems order:
                        // folders first, newest first.
                        new LoadFilesTask().execute(new Void[0]);
                    } else {
                        Toast.makeText(MainActivity.getAppContext(),
                                "Error!! Directory already exists.",
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Sets up the window (hidden keyboard, portrait, screen kept on) and MainActivity's shared
     * toolbar, then finds the views and wires the click handlers. No files are loaded here;
     * onResume starts LoadFilesTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.video_fragment, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Swaps MainActivity's shared toolbar panels for this screen: toolLayout and addNoteLayout
        // are hidden and htoolLayout is shown.
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.VISIBLE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);

        // The unlock button toggles selection mode. Both branches call the adapter, so they depend
        // on a load having finished.
        MainActivity.unlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering shows the checkboxes, slides the bottom bar up and the floating menu
                // down. Leaving also clears the selection and reverses both slides.
                if (!selectionMode){
                    adapter.setToggleVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    selectionMode = true;
                    SlideAnimations.slideUp(bottomLayout, MainActivity.getAppContext());
                    SlideAnimations.slideDown(floatMenu, MainActivity.getAppContext());
                }else {
                    selectionMode = false;
                    adapter.setToggleVisibility(View.GONE);
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                    SlideAnimations.slideUp(floatMenu, MainActivity.getAppContext());
                    SlideAnimations.slideDown(bottomLayout, MainActivity.getAppContext());
                }
            }
        });

        // The add-folder button in MainActivity's toolbar opens the create-folder dialog.
        MainActivity.addFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateFolderDialog();
            }
        });
        ((MainActivity) MainActivity.getAppContext()).setBackHandler(this);
        // The grid's adapter and item listeners are set later, in LoadFilesTask.onLoadFinished.
        gridView = (GridView) rootView.findViewById(R.id.gridView1);
        selectFileButton = (Button) rootView.findViewById(R.id.btn_select_file);
        selectFileButton.setOnClickListener(this);
        floatMenu = (FloatingActionMenu)rootView.findViewById(R.id.floatmenu);
        cameraButton = (FloatingActionButton)rootView.findViewById(R.id.btncamera);
        galleryButton = (FloatingActionButton)rootView.findViewById(R.id.btnGallery);
        bottomLayout = (LinearLayout)rootView.findViewById(R.id.ll_bottom);
        galleryButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        // The power, telephony and activity manager services are fetched here and kept in fields.
        powerManager = (PowerManager) MainActivity.getAppContext().getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager)MainActivity.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        activityManager=(ActivityManager)MainActivity.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // The display metrics are read once to fill screenWidth and screenHeight.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        // Passes this screen's mime type to HomeFragment through its static field.
        HomeFragment.imageMimeType = mimeType;
        database = new ImageDatabaseHelper(MainActivity.getAppContext());
        // The view with id btn_delete_file is the restore button. onClick's btn_delete_file case
        // starts RestoreTask.
        Button restoreButton = (Button) rootView.findViewById(R.id.btn_delete_file); // Restore
        restoreButton.setOnClickListener(this);
        Button deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Back has three outcomes, tried in order. In selection mode it leaves that mode. Otherwise,
     * if the last segment of currentPath matches MainActivity.tempPath (compared after trimming,
     * ignoring case), it clears the handler and replaces this fragment with HomeFragment.
     * Otherwise it moves one directory up and reloads.
     */
    @Override
    public void handleBack() {
        if (selectionMode){
            selectionMode = false;
            adapter.setToggleVisibility(View.GONE);
            adapter.clearSelection();
            SlideAnimations.slideUp(floatMenu, MainActivity.getAppContext());
            SlideAnimations.slideDown(bottomLayout, MainActivity.getAppContext());
            adapter.notifyDataSetChanged();
        }else {
            // An empty currentPath falls back to tempPath, so it takes the HomeFragment branch
            // instead of the trimming loop.
            String folderName = currentPath.length()>0?currentPath.substring(currentPath.lastIndexOf("/") + 1, currentPath.length()):MainActivity.tempPath;
            if (folderName.trim().equalsIgnoreCase(MainActivity.tempPath)) {
                MainActivity.clearBackHandler();
                HomeFragment fragment = new HomeFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, fragment);
                transaction.commit(); // commit
                MainActivity.backButton.setBackgroundResource(R.drawable.backcalc_selector);
            } else {
                // Removes characters from the end until the path ends in "/". For example
                // "/a/vault/Trips" becomes "/a/vault/". The loop needs a slash somewhere in
                // currentPath.
                while (!currentPath.substring(currentPath.length() - 1).equals("/")) {
                    currentPath = currentPath.substring(0, currentPath.length() - 1);
                }
                // Drops the trailing slash, so "/a/vault/" becomes "/a/vault", the parent
                // directory.
                currentPath = currentPath.substring(0, currentPath.length() - 1);
                new LoadFilesTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Handles two results. Request 2000 with data comes from the album picker; its "images" list
     * goes to ImportTask. The camera request moves the temp recording into currentPath under a new
     * timestamped name. Any other result or a cancel does nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 2000 && null != data) {
            // The picker returns its choices as parcelable ImageEntry objects under the "images"
            // extra.
            ArrayList<ImageEntry> images = data.getParcelableArrayListExtra("images");
            new ImportTask(getActivity(), images).execute(new Void[0]);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == cameraRequestCode) {
            // This is the same temp path that openCameraForVideo passed to the camera as its
            // output.
            String tmpVideoPath = Environment.getExternalStorageDirectory()
                                + "/Android/data/" + MainActivity.getAppPackage() + "/tmp_video.mp4";
            final File tempFile = new File(tmpVideoPath);
            // The name comes from System.currentTimeMillis. A clock value of 12345 would give
            // "Video-12345.mp4".
            final String fileName = "Video-" + System.currentTimeMillis() + ".mp4";
            File destinationFile = new File(currentPath, fileName);
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES) + "/" + fileName);
            // The progress dialog is created on the UI thread. The move, the database row and the
            // list updates run in the background, and the grid refresh runs in onPostExecute.
            new AsyncTask() {
                SweetAlertDialog dialog;

                private Void importVideo(Void... voids) {
                    // A Looper is prepared because the Toast in the catch block is built on this
                    // worker thread, and building a Toast needs one.
                    if (Looper.myLooper() == null)
                        Looper.prepare();

                    try {
                        // Commons IO moveFile renames the file, or copies and then deletes it. It
                        // throws IOException if the move fails, for example when the destination
                        // already exists.
                        org.apache.commons.io.FileUtils.moveFile(tempFile, destinationFile);
                        // The row's recorded path is the public Movies directory plus the new
                        // name, so a later restore moves the video there.
                        database.insertImage(destinationFile.getName(),
                                Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES) + "/" + fileName,
                                mimeType,"1");
                        // The new video is appended at the end of both lists, unlike a reload,
                        // which puts newest files first.
                        items.add(new MediaItem(destinationFile.getAbsolutePath(), true, fileName, true));
                        allItems.add(new MediaItem(destinationFile.getAbsolutePath(), true, fileName, true));
                    } catch (IOException e) {
                        // On failure the toast is shown and the dialog dismissed here.
                        // onImportComplete still runs afterwards.
                        Toast.makeText(MainActivity.getAppContext(),"Error Moving File.. ", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        e.printStackTrace();
                    }

                    return null;
                }

                // Refreshes the grid, switches the dialog to its success style and dismisses it
                // right away, then calls ImportHelper.onImportFinished.
                private void onImportComplete(Void aVoid) {
                    adapter.notifyDataSetChanged();
                    dialog.setTitleText("Video Imported!")
                            .setContentText("Your Videos Imported!")
                            .setConfirmText("OK")
                            .setConfirmClickListener(null)
                            .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    dialog.dismiss();
                    ImportHelper.onImportFinished(MainActivity.getAppContext());
                    super.onPostExecute(aVoid);
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return importVideo((Void[])params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onImportComplete((Void) result);
                }

                @Override
                protected void onPreExecute() {
                    // The progress dialog is only created when the activity is not finishing.
                    if (!getActivity().isFinishing()) {
                        dialog = new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.PROGRESS_TYPE);
                        dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
                        dialog.setTitleText("Importing Videos...");
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    super.onPreExecute();
                }
            }.execute(new Void[0]);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Clears the recording and ignoreLockOnResume flags that openCameraForVideo set, then reloads
     * currentPath. Coming back from any activity therefore refreshes the grid.
     */
    @Override
    public void onResume() {
        recording = false;
        MainActivity.ignoreLockOnResume = false;
        new LoadFilesTask().execute(new Void[0]);
        super.onResume();
    }

    /**
     * Dispatches by view id. The two floating buttons close the menu before starting a picker or
     * the camera.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnGallery:
                floatMenu.close(true);
                openAlbumSelector();
                break;
            case R.id.btncamera:
                floatMenu.close(true);
                openCameraForVideo();
                break;
            case R.id.btn_select_file:
                // The button is disabled until onPostExecute, so a second tap cannot start another
                // task before allSelected flips.
                if (!allSelected) {
                    selectFileButton.setEnabled(false);
                    new AsyncTask() {

                        private Void selectAllInBackground(Void... voids) {
                            // The flag and the adapter's selection change on the worker thread.
                            // The redraw happens on the UI thread in onSelectAllFinished.
                            allSelected = true;
                            adapter.selectAll();
                            return null;
                        }

                        private void onSelectAllFinished(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // The button image follows the state: btncheck after selecting all,
                            // btnuncheck_unpress after clearing.
                            selectFileButton.setBackgroundResource(R.drawable.btncheck);
                            adapter.notifyDataSetChanged();
                            selectFileButton.setEnabled(true);
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            return selectAllInBackground((Void[])params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            onSelectAllFinished((Void) result);
                        }
                    }.execute(new Void[0]);
                } else {
                    selectFileButton.setEnabled(false);
                    new AsyncTask() {

                        private Void clearSelectionInBackground(Void... voids) {
                            allSelected = false;
                            adapter.clearSelection();
                            return null;
                        }

                        private void onClearSelectionFinished(Void aVoid) {
                            super.onPostExecute(aVoid);
                            adapter.notifyDataSetChanged();
                            selectFileButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
                            selectFileButton.setEnabled(true);
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            return clearSelectionInBackground((Void[])params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            onClearSelectionFinished((Void) result);
                        }
                    }.execute(new Void[0]);
                }
                break;
            case R.id.btn_delete:
                // At least one item must be selected. The confirm dialog itself is handed to
                // DeleteFilesTask, which later turns it into the success message.
                if (adapter.getSelectedItems().size() > 0) {
                    new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("Won't be able to recover this video!")
                            .setConfirmText("Yes,Delete it!")
                            .setCancelText("No,cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    new DeleteFilesTask(sDialog).execute(new Void[0]);
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("Select at least one item!")
                            .show();
                }
                break;
            // Same confirmation pattern as delete, but it starts RestoreTask, which dismisses this
            // dialog and shows its own progress dialog.
            case R.id.btn_delete_file: // Restore
                if (adapter.getSelectedItems().size() > 0) {
                    new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("You want to restore this file!")
                            .setConfirmText("Yes,Restore it!")
                            .setCancelText("No,cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    new RestoreTask(sDialog).execute(new Void[0]);
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("Select at least one item!")
                            .show();
                }
                break;
        }
    }

    /**
     * Open Gallery to import Videos
     */
    private void openAlbumSelector() {
        // The picker gets a limit extra of 3000 and is started with request code 2000, which
        // onActivityResult matches.
        Intent intent = new Intent(MainActivity.getAppContext(), VideoAlbumSelectActivity.class);
        intent.putExtra("limit", 3000);
        startActivityForResult(intent, 2000);
    }

    /**
     * Open Camera to Capture Videos
     */
    private void openCameraForVideo() {
        // The camera records into a fixed temp file under the app's Android/data directory on
        // external storage. onActivityResult later moves that file into the vault.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        final File tempFile = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/" + MainActivity.getAppPackage() + "/tmp_video.mp4");

        // Both flags are set before the camera opens, and onResume resets them when the user comes
        // back.
        recording = true;
        MainActivity.ignoreLockOnResume = true;
        File directory = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/" + MainActivity.getAppPackage());
        // The directory and an empty temp file are created first, so FileProvider has a real file
        // to build a Uri for.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(
                        MainActivity.getAppContext(),
                        MainActivity.getAppContext().getPackageName() + ".provider",
                        tempFile) : Uri.fromFile(tempFile));

        //0 - LOW QUALTY
        //1 - HIGH QUALITY
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // The result arrives in onActivityResult with cameraRequestCode.
        startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Task to import videos into vault
     */
    private class ImportTask extends AsyncTask {
        /**
         * Null when the activity was finishing at onPreExecute. onImportFinished checks for that,
         * but the catch block in importFiles does not.
         */
        SweetAlertDialog progressDialog;
        /**
         * The picker's entries, replaced by the list the constructor receives.
         */
        ArrayList<ImageEntry> pendingItems = new ArrayList<ImageEntry>();
        Activity context;

        /**
         * Keeps the activity for the error toast and the list of entries to import.
         */
        public ImportTask(Activity activityContext, ArrayList<ImageEntry> list) {
            context = activityContext;
            pendingItems = list;
        }

        /**
         * Moves each entry from its original path to currentPath under its own name. It records
         * the original path in the database so a restore can put it back, and adds the file to
         * both lists. A failed move shows a toast and dismisses the dialog, and the loop goes on
         * with the next entry.
         */
        private Void importFiles(Void... voids) {
            if (Looper.myLooper() == null)
                Looper.prepare();

            for (ImageEntry entry : pendingItems) {
                String fileName = entry.name;

                File entryFile = new File(entry.path);
                File destinationFile = new File(currentPath + "/" + fileName);
                File destinationDirectory = new File(MainActivity.vaultDirPath);
                // This creates the vault root, not currentPath, before each move.
                if (!destinationDirectory.exists()) {
                    destinationDirectory.mkdirs();
                }
                try {
                    org.apache.commons.io.FileUtils.moveFile(entryFile, destinationFile);
                    // Each moved entry's media store row is removed; the last moved path is kept
                    // for the cleanup in onImportFinished as well.
                    lastImportedPath = entry.path;
                    // After a successful move, the original file's path is passed to
                    // MediaScanner.deleteMedia with the video type.
                    MediaScanner.deleteMedia(MainActivity.getAppContext(), entryFile, "video/*");
                    // The row maps the vault file name to the path the video was taken from.
                    database.insertImage(destinationFile.getName(),
                            entry.path, mimeType, "1");
                    // Both lists get the same path and name so later removals can find the entry
                    // in each.
                    items.add(new MediaItem(destinationFile.getAbsolutePath(), true,
                            fileName, true));
                    allItems.add(new MediaItem(destinationFile.getAbsolutePath(), true,
                            fileName, true));

                } catch (IOException e) {
                    Toast.makeText(context, "Error Moving File.. ", Toast.LENGTH_LONG).show();
                    // The progress dialog is dismissed on the first failure, while later entries
                    // may still be moved.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Refreshes the grid and dismisses the dialog if it exists. It then passes the last moved
         * path to deleteMedia once more.
         */
        private void onImportFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter.notifyDataSetChanged();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (lastImportedPath != null) {
                MediaScanner.deleteMedia(
                        MainActivity.getAppContext(), new File(lastImportedPath), "video/*");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return importFiles((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImportFinished((Void) result);
        }

        @Override
        protected void onPreExecute() {
            if (!getActivity().isFinishing()) {
                progressDialog = new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
                progressDialog.setTitleText("Importing Videos...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }


    /**
     * Filter Videos
     */
    private void filterItems(CharSequence query) {
        // Rebuilds items from allItems. An empty query restores everything. Otherwise it keeps
        // names that contain the query, ignoring case, so "clip" matches "MyClip.mp4". Order
        // follows allItems.
        Log.d("main", "cs: " + query);
        items.clear();
        if (query.length() == 0) {
            for (MediaItem item : allItems) {
                items.add(item);
            }
        } else {
            for (MediaItem item : allItems) {
                if (item.name.toLowerCase().contains(query.toString().toLowerCase())) {
                    items.add(item);
                }
            }
        }

        // The adapter is null before the first load finishes, so the redraw is skipped then.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each text change re-filters with the whole current text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filterItems(s);
    }

    /**
     * Task for Loading Files in Background Thread
     */
    private class LoadFilesTask extends AsyncTask {
        /**
         * The progress dialog, created in onPreExecute only when the activity is not finishing.
         */
        SweetAlertDialog dialog;

        /**
         * Replaces the static items with a fresh list for currentPath and copies it into allItems.
         * Any filter that was applied is dropped.
         */
        private Void loadFiles(Void... voids) {
            if (Looper.myLooper() == null)
                Looper.prepare();

            items = loadItems(currentPath);
            allItems.clear();

            for (MediaItem item : items)
                allItems.add(item);

            return null;
        }

        private void onLoadFinished(Void aVoid) {
            // A new adapter is needed because items is now a different list object.
            adapter = new VideoImageAdapter(MainActivity.getAppContext(), items);
            gridView.setAdapter(adapter);
            // The click listeners are only attached when the directory has entries. The view then
            // scrolls to the end of the grid.
            if (items.size() > 0) {
                gridView.setOnItemClickListener(itemClickListener);
                gridView.setOnItemLongClickListener(itemLongClickListener);
                gridView.smoothScrollToPosition(items.size());
            }
            // The dialog is dismissed once the new adapter is in place.
            dialog.dismiss();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFiles((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((Void)result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created only if the activity is not finishing.
            if (!getActivity().isFinishing()) {
                dialog = new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.PROGRESS_TYPE);
                dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
                dialog.setTitleText("Getting Videos...");
                dialog.setCancelable(false);
                dialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Load All Videos, Folder in the Current Directory
     */
    private ArrayList<MediaItem> loadItems(String directory) {
        // Lists the directory and sorts it by lastModified, newest first. Two passes then put
        // every folder before every file, and each group keeps the newest-first order. For
        // example, folder A (time 5), file b (9) and folder C (7) sort to b, C, A and are returned
        // as C, A, b.
        ArrayList<MediaItem> folders = new ArrayList<MediaItem>();
        ArrayList<MediaItem> files = new ArrayList<MediaItem>();
        ArrayList<MediaItem> tempList = new ArrayList<MediaItem>();

        File[] list = new File(directory).listFiles();

        // newest first
        Arrays.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                // The arguments are swapped (o2 before o1) so larger, newer timestamps come first.
                return Long.compare(((File) o2).lastModified(), ((File) o1).lastModified());
            }
        });

        for (File itemFile : list) {
            if (itemFile.isDirectory()) {
                String path = itemFile.getAbsolutePath();
                // The label is the text after the last slash of the absolute path.
                String folderName = path.substring(path.lastIndexOf("/") + 1, path.length());
                folders.add(new MediaItem(path, false, folderName, false));
                Log.d("mmm d:", folderName);
            }
        }

        for (File itemFile : list) {
            if (!itemFile.isDirectory()) {
                String path = itemFile.getAbsolutePath();
                String name = path.substring(path.lastIndexOf("/") + 1, path.length());
                // Every non-directory gets isFile and supported set to true, whatever its
                // extension.
                files.add(new MediaItem(path, true, name, true));
                Log.d("mmm f:", name);
            }
        }

        // Folders first, then files. The scratch lists are cleared and only tempList is returned.
        tempList.addAll(folders);
        tempList.addAll(files);
        folders.clear();
        files.clear();
        return tempList;
    }

    /**
     * Event Handler for FolderItem clicks
     */
    GridView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // A file with supported set opens the preview. A folder becomes the new currentPath and is
        // loaded.
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MediaItem item = items.get(position);
            if (item.isFile) {
                if (item.supported) {
                    // The path and name go into static fields, and the intent carries no extras.
                    selectedVideoPath = item.path;
                    MediaScanner.videoName = item.name;
                    MediaScanner.videoPath = item.path;
                    startActivity(new Intent(MainActivity.getAppContext(), VideoPreviewActivity.class));
                } else {
                    Toast.makeText(MainActivity.getAppContext(),
                            "File format not support", Toast.LENGTH_LONG).show();
                }
            } else {
                // The list is emptied before the reload, and LoadFilesTask then swaps in a new
                // one.
                items.clear();
                currentPath = item.path;
                new LoadFilesTask().execute(new Void[0]);
            }
        }
    };

    /**
     * Index of the folder that was long-pressed, read later by deleteSelectedFolder on the
     * background thread.
     */
    int selectedPosition = 0;
    /**
     * Outside selection mode, a long press on a folder asks to delete it, and one on a file starts
     * selection mode with that file checked. Inside selection mode it hides the checkboxes and
     * clears the selection. It returns true, which consumes the press, so the item click does not
     * also fire.
     */
    GridView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!selectionMode) {
                if (!items.get(position).isFile) {
                    // The position is kept in a field because the confirm callbacks run later and
                    // deleteSelectedFolder reads it from there.
                    selectedPosition = position;
                    new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("Won't be able to recover this folder!")
                            .setConfirmText("Yes,delete it!")
                            .setCancelText("No,cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(final SweetAlertDialog confirmDialog) {
                                    // A folder with contents needs a second confirmation, shown by
                                    // reusing the same dialog. An empty folder is deleted straight
                                    // away.
                                    if (new File(items.get(selectedPosition).path).listFiles().length > 0){
                                        confirmDialog.setTitleText("File Found!")
                                                .setContentText("If you want to delete this folder, " +
                                                        "Data inside the folder will be deleted permanently? \n" +
                                                        " Still you want to delete it?")
                                                .showCancelButton(true)
                                                .setConfirmText("Yes,delete it!")
                                                .setCancelText("No,cancel!")
                                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        confirmDialog.dismiss();
                                                    }
                                                })
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        // Both paths give the dialog to DeleteFolderTask,
                                                        // which restyles it as progress and then success.
                                                        new DeleteFolderTask(confirmDialog).execute(new Void[0]);
                                                    }
                                                });
                                    }else {
                                        new DeleteFolderTask(confirmDialog).execute(new Void[0]);
                                    }
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            })
                            .show();

                } else {
                    adapter.setToggleVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    selectionMode = true;
                    adapter.select(position);
                    SlideAnimations.slideUp(bottomLayout, MainActivity.getAppContext());
                    SlideAnimations.slideDown(floatMenu, MainActivity.getAppContext());
                }
            } else {
                adapter.setToggleVisibility(View.GONE);
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                selectionMode = false;
            }
            return true;
        }
    };

    /**
     * Deletes the long-pressed folder together with the files inside it
     */
    private void deleteSelectedFolder() {
        // This runs on the background thread. It deletes every direct child file and its database
        // row, then the folder itself, then drops the list entry at selectedPosition, from the
        // search's full list too.
        File folder = new File(items.get(selectedPosition).path);
        // A separate database helper is used here and closed after the loop.
        ImageDatabaseHelper db = new ImageDatabaseHelper(MainActivity.getAppContext());
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                // Each direct child has its database row deleted by name, then the file, then it
                // is passed to deleteMedia.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].exists()) {
                        db.deleteImage(files[i].getName());
                        files[i].delete();
                        MediaScanner.deleteMedia(MainActivity.getAppContext(), files[i], "video/*");
                    }
                }
                folder.delete();
                db.close();
            }
        }
        // remove(int) returns the removed MediaItem, which is then removed from allItems by
        // equality.
        allItems.remove(items.remove(selectedPosition));
    }

    /**
     * AsyncTask to delete a folder
     */
    public class DeleteFolderTask extends AsyncTask {
        /**
         * The confirm dialog passed in. It is reused to show progress and success.
         */
        SweetAlertDialog dialog;
        public DeleteFolderTask(SweetAlertDialog sweetAlertDialog) {
            dialog = sweetAlertDialog;
        }

        /**
         * All the file work happens in deleteSelectedFolder on the worker thread.
         */
        private Void deleteFolder(Void... voids) {
            deleteSelectedFolder();
            return null;
        }

        /**
         * Switches the dialog to the success message, then dismisses it, then redraws the grid
         * without the folder.
         */
        private void onDeleteFolderFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            dialog.dismiss();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteFolder((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteFolderFinished((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // Retitles the existing dialog and makes it non-cancelable, unless the activity is
            // finishing.
            super.onPreExecute();
            if (!getActivity().isFinishing()) {
                dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
                dialog.setTitleText("Deleting...");
                dialog.setCancelable(false);
                dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            }
        }

    }

    /**
     * AsyncTask to Restore Videos from Vault
     */
    private class RestoreTask extends AsyncTask {
        /**
         * Created in onPreExecute when the activity is not finishing, and dismissed in
         * onRestoreFinished.
         */
        SweetAlertDialog progressDialog;
        /**
         * Overwritten for each file item, so after the loop it holds the last file's lookup
         * result.
         */
        String destPath;
        SweetAlertDialog dialog;

        public RestoreTask(SweetAlertDialog sweetAlertDialog) {
            dialog = sweetAlertDialog;
        }

        /**
         * For each selected item, a folder is restored recursively and then deleted itself. A file
         * is moved to the path the database recorded for its name.
         */
        private Void restoreFiles(Void... voids) {
            if (Looper.myLooper() == null)
                Looper.prepare();

            ArrayList<MediaItem> selected = adapter.getSelectedItems();
            for (MediaItem item : selected) {
                File f = new File(item.path);
                // For a folder, the code after the if runs whatever the restore and delete did, so
                // the folder always leaves both lists.
                if (f.isDirectory()){
                    restoreFolder(f);
                    // The result of delete is only logged. A folder that still holds files fails
                    // this delete.
                    Log.d("main", "f delete?" + f.delete());
                }else {
                    // Set before the lookup and the move, so it turns true even when the move
                    // fails.
                    fileMoved = true;
                    File videoFile = new File(item.path);
                    // getRealPath looks the file up by its name. A null result means there is
                    // nowhere to restore it to, so the vault copy and its grid entry stay.
                    destPath = database.getRealPath(item.name);
                    if (destPath != null) {
                        File destinationFile = new File(destPath);
                        Log.d("main", "from: " + videoFile.getAbsolutePath() + "\nTo: " + destinationFile.getAbsolutePath());
                        try {
                            // The database row is removed only after the move succeeds. If the
                            // move throws, the vault copy, its row and its grid entry stay.
                            org.apache.commons.io.FileUtils.moveFile(videoFile, destinationFile);
                            database.deleteImage(item.name);
                        } catch (IOException e) {
                            Log.d("main", "Exception during Move: " + e);
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                // Otherwise the entry leaves both lists, so the grid stops showing it.
                items.remove(item);
                allItems.remove(item);
            }
            return null;
        }

        /**
         * Redraws the grid and dismisses the progress dialog. When the last file item had a
         * recorded path, that path is passed to MediaScanner.insertMedia, and only that one.
         */
        private void onRestoreFinished(Void aVoid) {
            if (Looper.myLooper() == null)
                Looper.prepare();

            adapter.notifyDataSetChanged();
            // destPath is null when no file item was selected, or when the last file's lookup
            // found no path.
            if (destPath != null) {
                MediaScanner.insertMedia(MainActivity.getAppContext(),
                        new File(destPath), "video/*");
            }
            progressDialog.dismiss();
            super.onPostExecute(aVoid);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return restoreFiles((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRestoreFinished((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // The confirm dialog is closed here and replaced by a non-cancelable progress dialog.
            if (!getActivity().isFinishing()) {
                dialog.dismiss();
                progressDialog = new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
                progressDialog.setTitleText("Restoring Videos...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Depth-first: every file under folder is restored, including those in nested folders, before the
     * toast. The restoring flag makes one toast per call that reached at least one file.
     */
    private void restoreFolder(File folder) {
        // Recurses into subfolders before each file is handed to restoreFile.
        for (final File child: folder.listFiles()) {
            if (child.isDirectory()) restoreFolder(child);
            else restoreFile(child);
        }
        // A nested call can show its toast and clear the flag, and files handled later in the
        // parent set it again. For example, a subfolder holding one file followed by a loose file
        // gives two toasts.
        if (restoring) {
            Toast.makeText(MainActivity.getAppContext(), "Files which was inside folder has been restored",
                    Toast.LENGTH_LONG).show();
            restoring = false;
        }
    }

    /**
     * AsyncTask to delete files
     */
    class DeleteFilesTask extends AsyncTask {
        /**
         * The confirm dialog passed in, turned into the success message when the task ends.
         */
        SweetAlertDialog dialog;
        public DeleteFilesTask(SweetAlertDialog sweetAlertDialog) {
            dialog = sweetAlertDialog;
        }

        /**
         * For each selected item, rebuilds the path as currentPath plus the item name. Only
         * existing regular files are handled, so selected folders are left alone. Each file's
         * database row, both list entries, the file itself and its media entry are removed.
         */
        private Void deleteFiles(Void... voids) {
            Log.d("asd", "1");
            if (Looper.myLooper() == null)
                Looper.prepare();

            ArrayList<MediaItem> selected = adapter.getSelectedItems();
            for (MediaItem item : selected) {
                File file = new File(currentPath + "/" + item.name);
                // A new database helper is created for each selected item.
                ImageDatabaseHelper db = new ImageDatabaseHelper(MainActivity.getAppContext());
                // isFile is false for directories, so folders skip the whole block.
                if (file.isFile() && file.exists()) {
                    db.deleteImage(item.name);
                    db.close();
                    // This is the static fragment list.
                    VideoFragment.items.remove(item);
                    allItems.remove(item);
                    // The file is deleted only after its database row and list entries are gone.
                    if (file.exists())
                        file.delete();
                    MediaScanner.deleteMedia(MainActivity.getAppContext(), file, "video/*");
                }
            }
            return null;
        }

        /**
         * Shows the success message and dismisses it, then redraws the grid from the edited list.
         */
        private void onDeleteFilesFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            dialog.dismiss();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteFiles((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteFilesFinished((Void) result);
        }

    }

    /**
     * Moves one file back to the path the database recorded for its name, then deletes that row.
     * The restoring flag is set first, even when no path is found. A failed move is only logged,
     * and the file and its row stay.
     */
    private void restoreFile(File file) {
        restoring = true;
        String filename = file.getName();
        // With no path recorded for this name, the file stays in the vault.
        String realPath = database.getRealPath(filename);
        if (realPath == null) return;
        File destination = new File(realPath);
        try {
            org.apache.commons.io.FileUtils.moveFile(file, destination);
            // The row is deleted only after moveFile returns without throwing.
            database.deleteImage(file.getName());
        } catch (IOException e) {
            Log.d("main", "Error Restoring: " + e);
        }
    }
}
