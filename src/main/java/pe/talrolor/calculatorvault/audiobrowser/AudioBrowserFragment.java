/*
 * Browses the folders and audio files under the vault directory. From here the user can play,
 * import, delete and restore audio, and the back key walks up the folder tree. LoadItemsTask calls
 * loadItems on a worker thread to read the directory at currentPath, which gives folders first and
 * then files with thumbnails. On the UI thread it then replaces the shared static currentItems
 * list and builds a fresh AudioListAdapter over it. Long press, the unlock layout and the back key
 * switch a selection mode that shows the bottom bar. Its buttons start DeleteFilesTask or
 * RestoreFilesTask, a folder long press starts DeleteFolderTask, and each task changes files and
 * ImageDatabaseHelper records in the background before removing rows in onPostExecute.
 * ImportAudioTask moves the files picked in SelectAudioActivity into currentPath, records each
 * source path so a restore can move it back, and appends rows.
 */
package pe.talrolor.calculatorvault.audiobrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import pe.talrolor.calculatorvault.Audio.AudioItem;
import pe.talrolor.calculatorvault.Audio.AudioPlayer;
import pe.talrolor.calculatorvault.Audio.SelectAudioActivity;
import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.ImageSelect.MediaStoreHelper;
import pe.talrolor.calculatorvault.ImageSelect.model.ImageItem;
import pe.talrolor.calculatorvault.MediaScanner;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.SlideAnimations;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.adapter.AudioListAdapter;

import static pe.talrolor.calculatorvault.activity.MainActivity.addFolderLayout;
import static pe.talrolor.calculatorvault.activity.MainActivity.addNoteLayout;
import static pe.talrolor.calculatorvault.activity.MainActivity.backButton;
import static pe.talrolor.calculatorvault.activity.MainActivity.getAppContext;
import static pe.talrolor.calculatorvault.activity.MainActivity.htoolLayout;
import static pe.talrolor.calculatorvault.activity.MainActivity.tempPath;
import static pe.talrolor.calculatorvault.activity.MainActivity.toolLayout;
import static pe.talrolor.calculatorvault.activity.MainActivity.unlockLayout;
import static pe.talrolor.calculatorvault.activity.MainActivity.vaultDirPath;

/**
 * Registered with MainActivity as its back handler in onCreateView, so back presses arrive in
 * handleBack instead of the activity's own handling.
 */
public class AudioBrowserFragment extends Fragment implements MainActivity.BackHandler {
    /**
     * Rows on screen, shared by every instance because it is static. LoadItemsTask hands this same
     * list object to the adapter, so adding or removing here and then calling notifyDataSetChanged
     * updates the view. It is null until the first load finishes.
     */
    public static ArrayList<ImageItem> currentItems;
    /**
     * Scratch bitmap that each thumbnail decode writes into just before an ImageItem is built from
     * it, so it always holds whichever bitmap was decoded last.
     */
    static Bitmap albumArt;
    /**
     * A new adapter replaces this one on every load. The listeners read the field at click time,
     * so they always reach the adapter built over the current list.
     */
    AudioListAdapter adapter;
    /**
     * Opened once in onCreateView and used by the restore and import tasks for the vault-name to
     * original-path records.
     */
    ImageDatabaseHelper vaultDb;
    ListView listView;
    FloatingActionButton addButton;
    LinearLayout bottomBar;
    Button selectButton;
    View rootView;
    /**
     * Filled from the display metrics in onCreateView. The width sizes thumbnails as screenWidth *
     * 110 / 480, which gives 247 pixels on a 1080-pixel-wide screen.
     */
    int screenHeight, screenWidth;
    /**
     * inSelectionMode is true while the row toggles and the bottom bar are shown, and each entry
     * point checks it to decide between entering and leaving. restoreFile sets showRestoredToast
     * and restoreFolder consumes it.
     */
    boolean fileMoved, inSelectionMode, showRestoredToast;
    /**
     * Mirrors the select-all button. It is flipped inside the background task, and the button icon
     * follows in onPostExecute.
     */
    boolean selectAll = false;
    private FloatingActionMenu floatMenu;
    private String mimeType = "audio/* ";

    /**
     * Directory currently listed. A folder click sets it to the child's path, handleBack trims its
     * last segment, and both new folders and imported files are placed under it.
     */
    public String currentPath = vaultDirPath;
    public String rootPath = vaultDirPath;

    /**
     * A copy of currentItems rebuilt on each load and kept in step by every add and remove, but it
     * is never given to the adapter.
     */
    ArrayList<ImageItem> allItems = new ArrayList<>();

    /**
     * Rows with isFile set open the player. Any other row is a folder, and the browser descends
     * into it and reloads.
     */
    AdapterView.OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes currentItems directly, which holds because the adapter was built
            // over this same list.
            ImageItem item = currentItems.get(position);
            if (item.isFile) {
                Intent intent = new Intent(getAppContext(), AudioPlayer.class);
                intent.putExtra("path", item.path);
                intent.putExtra("filename", item.title);
                startActivity(intent);
            } else {
                // Emptying the list before the reload keeps the stale rows from being clicked
                // while the new directory is read. LoadItemsTask.onPreExecute clears it again.
                currentItems.clear();
                // The item's absolute path becomes the new currentPath, so handleBack can later
                // strip it back to the parent.
                currentPath = item.path;
                new LoadItemsTask().execute();
            }
        }
    };

    /**
     * Matched in onActivityResult to tell the audio picker's result apart from any other.
     */
    int pickAudioRequestCode = 123;

    /**
     * One listener serves the add button and all three bottom-bar buttons, branching on the
     * clicked view's id.
     */
    View.OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnaddmusic:
                    // The floating menu is closed before the picker opens.
                    floatMenu.close(true);
                    Intent intent = new Intent(getAppContext(), SelectAudioActivity.class);
                    startActivityForResult(intent,
                            pickAudioRequestCode);
                    break;

                case R.id.btn_select_file:
                    if (!selectAll) {
                        // The button stays disabled while the toggle runs, so a second tap cannot
                        // start another task before onPostExecute turns it back on.
                        selectButton.setEnabled(false);
                        new AsyncTask<Void, Integer, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // The flag and the adapter's selection change on the worker
                                // thread. The list is only redrawn in onPostExecute on the UI
                                // thread.
                                selectAll = true;
                                adapter.selectAll();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // The checked icon shows that everything is now selected.
                                selectButton.setBackgroundResource(R.drawable.btncheck);
                                adapter.notifyDataSetChanged();
                                selectButton.setEnabled(true);
                            }
                        }.execute();

                    } else {
                        selectButton.setEnabled(false);
                        new AsyncTask<Void, Integer, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // This reverses the branch above: the flag is cleared, the
                                // selection emptied, and the unchecked icon set after the redraw.
                                selectAll = false;
                                adapter.clearSelection();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                adapter.notifyDataSetChanged();
                                selectButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
                                selectButton.setEnabled(true);
                            }
                        }.execute();
                    }
                    break;

                case R.id.btn_delete:
                    // Deletion needs at least one selected row. With none, the error dialog below
                    // is shown and nothing changes.
                    if (adapter.getSelectedItems().size() > 0) {
                        new SweetAlertDialog(getAppContext(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Are you sure?")
                                .setContentText("Won't be able to recover this audio!")
                                .setConfirmText("Yes,Delete it!")
                                .setCancelText("No,cancel!")
                                .showCancelButton(true)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // The confirmation dialog itself goes to the task, which
                                        // rewrites its text and dismisses it when the files are
                                        // gone.
                                        new DeleteFilesTask(sDialog).execute();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }
                                })
                                .show();
                    } else {
                        new SweetAlertDialog(getAppContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Select at least one item!")
                                .show();
                    }
                    break;

                case R.id.btn_delete_file:
                    // The btn_delete_file id is wired to restoreButton in onCreateView, so this
                    // case restores the selected files rather than deleting them.
                    if (adapter.getSelectedItems().size() > 0) {
                        new SweetAlertDialog(getAppContext(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Are you sure?")
                                .setContentText("You want to restore this file!")
                                .setConfirmText("Yes,Restore it!")
                                .setCancelText("No,cancel!")
                                .showCancelButton(true)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // RestoreFilesTask dismisses this dialog in onPreExecute
                                        // and shows its own progress dialog while files move back.
                                        new RestoreFilesTask(sDialog).execute();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }
                                })
                                .show();
                    } else {
                        new SweetAlertDialog(getAppContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Select at least one item!")
                                .show();
                    }
                    break;
            }
        }
    };

    /**
     * Row of the folder waiting for delete confirmation. It is stored because the dialog
     * callbacks, deleteCurrentFolder and DeleteFolderTask.onPostExecute all run after this
     * listener has returned, and all of them read it.
     */
    int selectedPosition = 0;

    /**
     * Outside selection mode, a long press on a folder offers to delete it, and a long press on a
     * file enters selection mode with that row already selected. Inside selection mode, any long
     * press leaves it and clears the selection.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, int pos, long id) {
            if (!inSelectionMode) {
                if (!currentItems.get(pos).isFile) {
                    // Saved before the dialog opens, because the confirm lambda reads the row back
                    // through this field.
                    selectedPosition = pos;
                    new SweetAlertDialog(getAppContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("Won't be able to recover this folder!")
                            .setConfirmText("Yes,delete it!")
                            .setCancelText("No,cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener((sDialog) -> {
                                // A folder that holds entries turns the same dialog into a second,
                                // stronger warning that needs its own confirmation. An empty
                                // folder is deleted at once.
                                if (new File(currentItems.get(selectedPosition).path).listFiles().length > 0) {
                                    sDialog
                                            .setTitleText("File Found!")
                                            .setContentText("If you want to delete this folder, Data inside the folder will be deleted permanently? \n Still you want to delete it?")
                                            .showCancelButton(true)
                                            .setConfirmText("Yes,delete it!")
                                            .setCancelText("No,cancel!")
                                            .setCancelClickListener(sweetAlertDialog -> sDialog.dismiss())
                                            .setConfirmClickListener(sweetAlertDialog -> new DeleteFolderTask(sDialog).execute());

                                } else
                                    new DeleteFolderTask(sDialog).execute();
                            })
                            .setCancelClickListener(sDialog -> sDialog.cancel())
                            .show();
                } else {
                    // Toggles are shown before select(pos), so the long-pressed file appears
                    // ticked as soon as the list redraws.
                    adapter.setToggleVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    inSelectionMode = true;
                    adapter.select(pos);
                    // The bottom bar with delete, restore and select-all slides in as the floating
                    // add menu slides out. The exit paths reverse both moves.
                    SlideAnimations.slideUp(bottomBar, getAppContext());
                    SlideAnimations.slideDown(floatMenu, getAppContext());
                }
            } else {
                // Hides the toggles and clears the selection. The bars are left where they are.
                adapter.setToggleVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                inSelectionMode = false;
                adapter.clearSelection();
            }
            // Returning true consumes the long press, so no normal click also fires for the row.
            return true;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires the views. The list itself is first filled by the
        // LoadItemsTask that onResume starts.
        rootView = inflater.inflate(R.layout.activity_audio, container, false);

        ((MainActivity) getAppContext()).setBackHandler(AudioBrowserFragment.this);
        // Keeps the soft keyboard hidden while this screen is up.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // These are MainActivity's shared toolbar views: the plain toolbar and note button are
        // hidden and the header toolbar is shown.
        toolLayout.setVisibility(View.GONE);
        htoolLayout.setVisibility(View.VISIBLE);
        addNoteLayout.setVisibility(View.GONE);

        // The unlock control toggles selection mode without preselecting a row, using the same
        // show and hide steps as the long press and handleBack.
        unlockLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inSelectionMode) {
                    adapter.setToggleVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    inSelectionMode = true;
                    SlideAnimations.slideUp(bottomBar, getAppContext());
                    SlideAnimations.slideDown(floatMenu, getAppContext());
                } else {
                    inSelectionMode = false;
                    adapter.setToggleVisibility(View.GONE);
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                    SlideAnimations.slideUp(floatMenu, getAppContext());
                    SlideAnimations.slideDown(bottomBar, getAppContext());
                }
            }
        });

        // The add-folder control in MainActivity's toolbar opens the name dialog for a new folder
        // under currentPath.
        addFolderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFolderDialog();
            }
        });

        // The list view gets an adapter and item listeners only once LoadItemsTask finishes.
        listView = (ListView) rootView.findViewById(R.id.gridView1);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.btnaddmusic);
        floatMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatmenu);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.ll_bottom);

        addButton.setOnClickListener(buttonClickListener);


        // Display metrics are read once here, and later thumbnail sizes are taken from them.
        DisplayMetrics metrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // This helper stays open for the fragment's lifetime. The delete paths open their own
        // helpers instead.
        vaultDb = new ImageDatabaseHelper(getAppContext());

        Button deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(buttonClickListener);

        selectButton = (Button) rootView.findViewById(R.id.btn_select_file);
        selectButton.setOnClickListener(buttonClickListener);

        // Despite its id, this button starts a restore through the btn_delete_file case of
        // buttonClickListener.
        Button restoreButton = (Button) rootView.findViewById(R.id.btn_delete_file);
        restoreButton.setOnClickListener(buttonClickListener);

        return rootView;
    }

    /**
     * The back key first leaves selection mode. Outside it, the key moves up one folder, or goes
     * to HomeFragment when the folder shown is the one named tempPath.
     */
    @Override
    public void handleBack() {
        if (inSelectionMode) {
            inSelectionMode = false;
            adapter.setToggleVisibility(View.GONE);
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
            SlideAnimations.slideUp(floatMenu, getAppContext());
            SlideAnimations.slideDown(bottomBar, getAppContext());
        } else {
            // The title is the last path segment: "/x/vault/Rock" gives "Rock". An empty path
            // counts as tempPath, so it also leads home.
            String currentTitle = "";
            if (currentPath.length() > 0) {
                currentTitle = currentPath.substring(currentPath.lastIndexOf("/") + 1, currentPath.length());
            } else
                currentTitle = tempPath;
            // The name is compared with tempPath, trimmed and ignoring case. A match means the top
            // folder is shown and back leaves the browser.
            if (currentTitle.trim().equalsIgnoreCase(tempPath)) {
                // The back-handler registration is dropped before HomeFragment replaces this
                // fragment in R.id.frame.
                MainActivity.clearBackHandler();
                HomeFragment fragment = new HomeFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame, fragment);
                fragmentTransaction.commit();
                // Restores MainActivity's back button to its calculator icon.
                backButton.setBackgroundResource(R.drawable.backcalc_selector);
            } else {
                // Characters are dropped until the path ends in a slash, and then the slash goes
                // too. "/x/vault/Rock" becomes "/x/vault/" and then "/x/vault", the parent folder.
                while (!currentPath.substring(currentPath.length() - 1).equals("/")) {
                    currentPath = currentPath.substring(0, currentPath.length() - 1);
                }

                currentPath = currentPath.substring(0, currentPath.length() - 1);
                Log.d("main", currentPath);
                new LoadItemsTask().execute();
            }
        }
    }

    /**
     * Shows a full-screen translucent dialog with a name field. OK creates that folder under
     * currentPath and reloads; cancel only closes the dialog.
     */
    private void showCreateFolderDialog() {
        final Dialog dialog = new Dialog(getAppContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LayoutInflater layoutInflater = (LayoutInflater) getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.custom_dialog, null);

        Button okButton = (Button) dialogView.findViewById(R.id.button3);
        Button cancelButton = (Button) dialogView.findViewById(R.id.button2);

        final EditText editText = (EditText) dialogView.findViewById(R.id.editText1);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderName = editText.getText().toString();
                // An empty name is refused with a toast, and the dialog stays open for another
                // try.
                if (folderName.length() < 1) {
                    Toast.makeText(getAppContext(), "Please any name", Toast.LENGTH_LONG).show();
                } else {
                    // Only the first character is upper-cased, so "rock music" becomes "Rock
                    // music". This check always passes here because of the branch above.
                    if (folderName.length() > 0)
                        folderName = Character.toString(folderName.charAt(0)).toUpperCase() + folderName.substring(1);

                    File newFolder = new File(currentPath + "/" + folderName);
                    // The new name must not already exist. Otherwise a toast is shown and the
                    // dialog stays open.
                    if (!newFolder.exists()) {
                        newFolder.mkdirs();
                        int lastIndex = newFolder.getAbsolutePath().lastIndexOf("/");
                        String folderTitle = newFolder.getAbsolutePath().substring(lastIndex + 1, newFolder.getAbsolutePath().length());
                        // The folder row goes to the top of both lists at once. The LoadItemsTask
                        // below then replaces currentItems with a fresh listing anyway.
                        currentItems.add(0, new ImageItem(newFolder.getAbsolutePath(), false, null, folderTitle, false));
                        allItems.add(0, new ImageItem(newFolder.getAbsolutePath(), false, null, folderTitle, false));
                        dialog.dismiss();
                        new LoadItemsTask().execute();
                    } else {
                        Toast.makeText(getAppContext(), "Error!! Directory already exists.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Runs on DeleteFolderTask's worker thread. For the folder at selectedPosition it removes each
     * direct entry's database record, file and MediaStore entry, then the folder itself. Entries
     * are visited one level deep only.
     */
    private void deleteCurrentFolder() {
        File folder = new File(currentItems.get(selectedPosition).path);
        ImageDatabaseHelper db = new ImageDatabaseHelper(getAppContext());
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                // Entries that are gone by the time the loop reaches them are skipped.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].exists()) {
                        // The record is keyed by bare file name, matching how ImportAudioTask
                        // stores movedFile.getName().
                        db.deleteImage(files[i].getName());
                        files[i].delete();
                        // The media entry for the removed path is dropped, so the system's audio
                        // listings stop showing it.
                        MediaStoreHelper.deleteMedia(getAppContext(), files[i], "audio/*");
                    }
                }
                folder.delete();
                db.close();
            }
        }
    }

    /**
     * Returns the largest power of two that keeps both halved source dimensions, divided by it,
     * above the request. For a 2000x1500 image and 247x247, halves of 1000x750 pass at 1 and 2 but
     * fail at 4 (250 and 187), so the result is 4 and the decode is 500x375. An image already
     * within the bounds gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // The loop stops as soon as either dimension would fall to the request or below, so
            // the decode is never smaller than asked in either direction.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Decodes a drawable resource twice: first for its size only, then at the sample size that
     * calculateInSampleSize picks for the requested box.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode returns no bitmap but fills outWidth and
        // outHeight for the size calculation.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // The bounds flag must be cleared before the second pass, or that pass would also return
        // no bitmap.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Deletes the folder at selectedPosition on a worker thread while the confirmation dialog
     * shows the deletion state, then drops that row from the list.
     */
    public class DeleteFolderTask extends AsyncTask<Void, Integer, Void> {

        SweetAlertDialog dialog;

        public DeleteFolderTask(SweetAlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            dialog.setTitleText("Deleting...");
            // The dialog cannot be cancelled while files are being removed.
            dialog.setCancelable(false);
            // Switching the alert type here lets the dialog show the deleting state in place of
            // the warning.
            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            deleteCurrentFolder();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The final text is set and then the dialog is dismissed at once.
            dialog
                    .setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            dialog.dismiss();
            // The row is removed by index, which assumes currentItems has not been reloaded or
            // reordered since the long press.
            currentItems.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads currentPath. The list is cleared before the read, and after it a fresh list and
     * adapter take over on the UI thread.
     */
    private class LoadItemsTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Written on the worker thread and read only in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        ArrayList<ImageItem> loaded;

        @Override
        protected Void doInBackground(Void... voids) {
            // AsyncTask reuses its worker threads, and Looper.prepare throws on a thread that
            // already has a Looper, so it is called only when myLooper() is null.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            loaded = loadItems(currentPath);

            return null;
        }

        @Override
        protected void onPreExecute() {
            // currentItems is static and null before the first load, so this guard handles the
            // first run.
            if (currentItems != null) {
                currentItems.clear();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // currentItems is replaced by a new list rather than filled in place. That is why
            // a new adapter is built instead of only notifying the old one.
            currentItems = loaded;
            // allItems is refilled with the same item objects, not copies, so later removeAll
            // calls by item match both lists.
            allItems.clear();
            for (ImageItem item : currentItems) {
                allItems.add(item);
            }
            // A new adapter is needed because currentItems now refers to a different list object
            // than the old adapter holds.
            adapter = new AudioListAdapter(getAppContext(), currentItems);
            listView.setAdapter(adapter);
            // The click listeners are attached only when the listing has rows. Once attached, they
            // remain on the list view for later loads.
            if (currentItems.size() > 0) {
                listView.setOnItemClickListener(itemClickListener);
                listView.setOnItemLongClickListener(itemLongClickListener);
                // Scrolls toward the end of the list, where files come after folders.
                listView.smoothScrollToPosition(currentItems.size());
            }
            super.onPreExecute();
        }
    }

    /**
     * Lists path and returns folders before files, each group in descending name order ignoring
     * case. Each file row carries its embedded album art or the default icon. path is expected to
     * name a readable directory.
     */
    private ArrayList<ImageItem> loadItems(String path) {

        //Extract subfolders and files from selected path

        ArrayList<ImageItem> folderItems = new ArrayList<>();
        ArrayList<ImageItem> mediaItems = new ArrayList<>();
        // This local list is separate from the allItems field of the same name. It is the value
        // returned here.
        ArrayList<ImageItem> allItems = new ArrayList<>();
        File file = new File(path);
        File[] files = file.listFiles();

        // item2 is compared to item1, reversing the order: "Alpha", "beta" and "gamma" come out as
        // "gamma", "beta", "Alpha".
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                File item1 = (File) o1;
                File item2 = (File) o2;
                return item2.getName().compareToIgnoreCase(item1.getName());
            }
        });

        // First pass: only directories, in the sorted order, so folders head the result.
        for (File item : files) {
            if (item.isDirectory()) {
                // The title is everything after the last slash of the absolute path.
                int lastIndex = item.getAbsolutePath().lastIndexOf("/");
                String folderTitle = item.getAbsolutePath().substring(lastIndex + 1, item.getAbsolutePath().length());
                folderItems.add(new ImageItem(item.getAbsolutePath(), false, null, folderTitle, false));
            }
        }

        // Every non-directory entry becomes an item with isFile set to true. The click handler
        // relies on that flag to tell playable files from folders.
        for (File item : files) {
            // Second pass: every other entry becomes a file row, again in the sorted order.
            if (!item.isDirectory()) {
                int lastIndex = item.getAbsolutePath().lastIndexOf("/");
                String fileTitle = item.getAbsolutePath().substring(lastIndex + 1, item.getAbsolutePath().length());
                // A new retriever reads each file's tags. A file it cannot open keeps picture
                // null.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                boolean thumbPresent = false;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                byte[] picture = null;
                // setDataSource throws a RuntimeException subclass on unreadable files. Catching
                // that type lets listing go on to the next file.
                try {
                    retriever.setDataSource(item.getAbsolutePath());
                    picture = retriever.getEmbeddedPicture();
                } catch (RuntimeException e) {
                    // A file the retriever cannot read is listed with the default icon.
                }

                try {
                    if (picture == null) {
                        // Without embedded art, the default music icon is decoded to a square of
                        // screenWidth * 110 / 480; on a 720-pixel screen that is 165 pixels.
                        albumArt = decodeSampledBitmap(getResources(), R.drawable.music_presed, screenWidth * 110 / 480, screenWidth * 110 / 480);
                    } else {
                        // The embedded picture is decoded in two passes like decodeSampledBitmap,
                        // first for bounds only and then sampled down to the same square.
                        thumbPresent = true;
                        opts.inJustDecodeBounds = true;
                        albumArt = BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
                        opts.inSampleSize = calculateInSampleSize(opts, screenWidth * 110 / 480, screenWidth * 110 / 480);
                        opts.inJustDecodeBounds = false;
                        albumArt = BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
                    }
                    // any thumbnail decoded without error counts as present, the default icon included
                    thumbPresent = true;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // The row takes whatever albumArt holds at this point, and it always has isFile
                // set to true.
                mediaItems.add(new ImageItem(item.getAbsolutePath(), true, albumArt, fileTitle, thumbPresent));
            }
        }


        // Folders are appended before files, so folder rows sit at the top of the list.
        allItems.addAll(folderItems);
        allItems.addAll(mediaItems);
        // The addAll calls above copied the references, so clearing these temporary lists leaves
        // the returned list whole.
        folderItems.clear();
        mediaItems.clear();
        return allItems;
    }

    /**
     * Handles the audio picker's result. The chosen files are read from
     * MediaStoreHelper.audioFiles rather than from the Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for pickAudioRequestCode that carries a non-null Intent starts an
        // import. Any other result is passed straight to super.
        if (resultCode == Activity.RESULT_OK && requestCode == pickAudioRequestCode) {
            if (data != null) {
                new ImportAudioTask(MediaStoreHelper.audioFiles).execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads on every resume, including the first display and each return from the player or
     * picker, so the list follows changes made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        new LoadItemsTask().execute();
    }

    /**
     * Deletes the selected regular files: their records, the files themselves and their MediaStore
     * entries. The confirmation dialog is then closed and the matching rows are removed.
     */
    class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {

        SweetAlertDialog dialog;
        int deletedCount;
        ArrayList<ImageItem> deleted = new ArrayList<>();

        public DeleteFilesTask(SweetAlertDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Empty on purpose, so the confirmation dialog stays as it was until onPostExecute
         * dismisses it.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("asd", "1");
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Looper setup works as in LoadItemsTask.
            deletedCount = 0;
            for (ImageItem item : adapter.getSelectedItems()) {
                // The file is located as currentPath plus the row title, not from item.path. This
                // assumes the selection belongs to the folder shown now.
                File file = new File(currentPath + "/" + item.title);
                // Each loop iteration opens its own database helper.
                ImageDatabaseHelper vaultDb = new ImageDatabaseHelper(getAppContext());

                // Only regular files that exist are handled. A selected folder is skipped and
                // keeps its row.
                if (file.isFile()) {
                    if (file.exists()) {
                        // The record is removed by bare title, matching how imports store it.
                        vaultDb.deleteImage(item.title);
                        vaultDb.close();
                        // Each item leaves both lists on the UI thread, in onPostExecute, so
                        // currentItems and allItems stay in step.
                        deleted.add(item);
                        if (file.exists()) {
                            file.delete();
                        }
                        // Drops the MediaStore entry for the deleted path.
                        MediaStoreHelper.deleteMedia(getAppContext(), file, "audio/*");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            dialog.dismiss();
            // Only the items collected in doInBackground are removed, from both lists, on the UI
            // thread.
            currentItems.removeAll(deleted);
            allItems.removeAll(deleted);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves each selected file back to the original path recorded at import, recursing into
     * selected folders. The rows that were handled then leave both lists.
     */
    class RestoreFilesTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Created in onPreExecute unless the activity is finishing. onPostExecute uses it for the
         * success text.
         */
        SweetAlertDialog progressDialog;
        SweetAlertDialog dialog;
        /**
         * Collects the folders and the files moved without error. Files that were skipped keep
         * their rows.
         */
        ArrayList<ImageItem> restored = new ArrayList<>();

        public RestoreFilesTask(SweetAlertDialog sDialog) {
            this.dialog = sDialog;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("asd", "1");
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Unlike DeleteFilesTask, restore locates each file through item.path.
            for (ImageItem item : adapter.getSelectedItems()) {
                File file = new File(item.path);

                // For a selected folder its contents are restored first. File.delete only removes
                // the folder once every child has been moved out.
                if (file.isDirectory()) {
                    restoreFolder(file);
                    file.delete();
                } else {
                    fileMoved = true;
                    File oldFile = new File(item.path);
                    // The destination is the source path that ImportAudioTask stored against this
                    // vault file name.
                    String newPath = vaultDb.getRealPath(item.title);
                    // With no recorded original path there is nowhere to restore to: the vault
                    // copy and its row stay.
                    if (newPath == null) {
                        continue;
                    } else {
                        File newFile = new File(newPath);
                        try {
                            // FileUtils.moveFile fails with an IOException when the destination
                            // already exists or the move cannot be completed. That case lands in
                            // the catch below.
                            org.apache.commons.io.FileUtils.moveFile(oldFile, newFile);
                            vaultDb.deleteImage(item.title);
                            // The vault path is built as vaultDirPath plus the title for the
                            // removal, and the restored path is inserted, so media listings point
                            // at the original location again.
                            MediaStoreHelper.deleteMedia(getAppContext(), new File(vaultDirPath + "/" + item.title), "audio/*");
                            MediaStoreHelper.insertMedia(getAppContext(), newFile, "audio/*");
                        } catch (IOException io) {
                            // The vault copy, its record and its row stay.
                            Log.d("main", "Exception during Move: " + io);
                            continue;
                        }
                    }
                }
                // Reached by every folder and by each file that moved without error.
                restored.add(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //refresh the list data
            currentItems.removeAll(restored);
            // allItems drops the same items, so both lists stay in step.
            allItems.removeAll(restored);
            adapter.notifyDataSetChanged();

            super.onPostExecute(result);

            progressDialog
                    .setTitleText("File Restored!")
                    .setContentText("Your file is restored!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // The confirmation dialog closes here, and a progress dialog replaces it while files
            // move.
            dialog.dismiss();

            // The progress dialog is only created while the activity is not finishing.
            if (!getActivity().isFinishing()) {
                progressDialog = new SweetAlertDialog(getAppContext(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
                progressDialog.setTitleText("Restoring Audios...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

    }

    /**
     * Walks the folder depth-first, sending files to restoreFile and subfolders back into this
     * method. It runs on RestoreFilesTask's worker thread.
     */
    private void restoreFolder(File folder) {
        try {
            // listFiles returns null for a folder that cannot be read. Iterating it then throws
            // the NullPointerException caught below.
            for (File childFile : folder.listFiles()) {
                if (childFile.isDirectory()) {
                    restoreFolder(childFile);
                } else {
                    restoreFile(childFile);
                }
            }
            // The toast appears once, after the first folder level that reached restoreFile, and
            // the flag is then reset. Toast needs a Looper on the calling thread, which
            // RestoreFilesTask.doInBackground prepares.
            if (showRestoredToast) {
                Toast.makeText(getAppContext(), "Files which was inside folder has been restored", Toast.LENGTH_LONG).show();
                showRestoredToast = false;
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Moves one file from inside a folder back to its recorded original path and deletes its
     * record. Unlike the file branch of RestoreFilesTask, it makes no MediaStore changes.
     */
    private void restoreFile(File oldFile) {
        // The flag is set before the path lookup, so a file that stays in the vault still causes
        // the folder toast.
        showRestoredToast = true;
        String oldTitle = oldFile.getName();
        // The restore target comes from the database, looked up by the file's name in the vault.
        // With none recorded, the file stays in the vault.
        String realPath = vaultDb.getRealPath(oldTitle);
        // Lookup is by bare file name. With no record, the file stays in the vault and keeps its
        // record.
        if (realPath == null) return;
        File newFile = new File(realPath);
        try {
            // The record is deleted only after the move succeeds, so a failed move leaves both the
            // file and its record.
            org.apache.commons.io.FileUtils.moveFile(oldFile, newFile);
            vaultDb.deleteImage(oldFile.getName());
        } catch (IOException io) {
            Log.d("main", "Error Restoring: " + io);
        }
    }

    /**
     * Async Task to import the selected audio files into the current folder
     */
    class ImportAudioTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Stays null when the activity is finishing in onPreExecute, which is why onPostExecute
         * checks it.
         */
        SweetAlertDialog progressDialog;
        ArrayList<AudioItem> items = new ArrayList<>();
        ArrayList<ImageItem> imported = new ArrayList<>();

        /**
         * Keeps a reference to the list passed from onActivityResult, which is
         * MediaStoreHelper.audioFiles.
         */
        public ImportAudioTask(ArrayList<AudioItem> audioItems) {
            items = audioItems;
        }

        @Override
        protected void onPreExecute() {
            // Clears the picker's shared selectedPaths before the import starts.
            MediaStoreHelper.selectedPaths.clear();

            if (!getActivity().isFinishing()) {
                progressDialog = new SweetAlertDialog(getAppContext(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
                progressDialog.setTitleText("Importing Audios...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // For each picked file in turn: move it, record it, decode a thumbnail, queue its row,
            // and drop its old media entry. A failed move skips every later step for that file.
            for (AudioItem item : items) {
                File file = new File(item.path);
                String name = item.name;

                // Each file lands in the folder currently shown, under its original name. vaultDir
                // only makes sure the vault root exists.
                File movedFile = new File(currentPath + "/" + name);
                File vaultDir = new File(vaultDirPath);
                // Only the vault root is created when missing. The folder at currentPath must
                // already exist.
                if (!vaultDir.exists()) {
                    vaultDir.mkdirs();
                }
                try {
                    // FileUtils.moveFile renames or, across file systems, copies and then deletes
                    // the source. On failure the loop moves on to the next file.
                    org.apache.commons.io.FileUtils.moveFile(file, movedFile);
                } catch (IOException e) {
                    Log.d("asd", "::: Exce " + e);
                    continue;
                }
                // The source path is stored against the vault file name, and restore later reads
                // it back by title. A file whose transfer threw gets no record, row or media change.
                vaultDb.insertImage(movedFile.getName(), item.path, mimeType, "1");

                // thumbPresent is false for the default icon here. loadItems marks every decoded
                // thumbnail as present, and these rows are replaced on the next reload.
                boolean thumbPresent = false;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    retriever.setDataSource(movedFile.getAbsolutePath());
                    byte[] picture = retriever.getEmbeddedPicture();
                    if (picture == null) {
                        // The default icon is smaller here than in loadItems: screenWidth * 80 /
                        // 480 is 180 pixels on a 1080-pixel screen, against 247 for embedded art.
                        albumArt = decodeSampledBitmap(getResources(), R.drawable.music_presed, screenWidth * 80 / 480, screenWidth * 80 / 480);
                        thumbPresent = false;
                    } else {
                        thumbPresent = true;
                        opts.inJustDecodeBounds = true;
                        albumArt = BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
                        opts.inSampleSize = calculateInSampleSize(opts, screenWidth * 110 / 480, screenWidth * 110 / 480);
                        opts.inJustDecodeBounds = false;
                        albumArt = BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
                    }

                } catch (Exception e) {
                    // Any failure, including an unreadable file in setDataSource, falls back to
                    // the default icon. thumbPresent keeps whatever it held when the exception was
                    // thrown.
                    albumArt = decodeSampledBitmap(getResources(), R.drawable.music_presed, screenWidth * 80 / 480, screenWidth * 80 / 480);
                }

                // The rows join both lists on the UI thread, in onPostExecute.
                imported.add(new ImageItem(movedFile.getAbsolutePath(), true, albumArt, name, thumbPresent));
                // The MediaStore entry for the old location is removed, since the file no longer
                // exists there.
                MediaStoreHelper.deleteMedia(getAppContext(), file, "audio/*");
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            // The success text is applied only if the progress dialog was shown, and then the
            // dialog is dismissed.
            if (progressDialog != null) {
                progressDialog
                        .setTitleText("Audio Imported!")
                        .setContentText("Your Audio Imported!")
                        .setConfirmText("OK")
                        .setConfirmClickListener(null)
                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                progressDialog.dismiss();
            }
            //refresh the list data
            currentItems.addAll(imported);
            // The new rows are appended to both lists on the UI thread, after the folders and
            // files already shown.
            allItems.addAll(imported);
            adapter.notifyDataSetChanged();
            // MediaScanner.scan runs after the list update and is handed the application context.
            MediaScanner.scan(getAppContext());
            super.onPostExecute(result);
        }

    }

}
