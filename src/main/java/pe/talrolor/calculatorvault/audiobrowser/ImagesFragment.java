/*
 * Shows the hidden images and subfolders of one vault folder in a grid and runs import, preview,
 * selection, delete and restore for that folder. onCreateView wires the shared MainActivity
 * toolbar and this fragment's buttons. onResume then lists currentPath through
 * LockerFiles.listFolder into the static items list and a fresh ImageGridAdapter. A tap or long
 * tap can move currentPath into a folder, toggle a selection, or hand the list to
 * ImagePreviewActivity through MediaScanner's static fields. Delete and restore go through
 * LockerFiles' confirm dialogs and come back through the refresh runnable to finishTask; gallery
 * and camera imports come back through onActivityResult.
 */
package pe.talrolor.calculatorvault.audiobrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.ImageSelect.AlbumSelectActivity;
import pe.talrolor.calculatorvault.ImageSelect.ImagePreviewActivity;
import pe.talrolor.calculatorvault.ImageSelect.MediaScanner;
import pe.talrolor.calculatorvault.ImageSelect.model.ImageEntry;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.SlideAnimations;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.adapter.ImageGridAdapter;

/**
 * The image locker: the hidden images and folders of the current vault folder
 * (<filesDir>/VaultData/Imgs/...), with import from the gallery or the camera, preview, new
 * folders, selection, delete and restore.
 */
public class ImagesFragment extends Fragment implements View.OnClickListener, MainActivity.BackHandler {

    /**
     * Request codes that let onActivityResult tell the album picker's result from the camera's.
     */
    private static final int GALLERY_REQUEST = 2000;
    private static final int CAMERA_REQUEST = 8889;
    /** The tag of this locker's rows in ImageDatabaseHelper (the siblings write "video/* ", "audio/* "). */
    private String mimeType = "image/* ";
    private static final String MEDIA_TYPE = "image/*";

    /**
     * Replaced on every loadFiles; the click listeners index into it by grid position, so it must
     * always be the list the current adapter shows.
     */
    public static ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    /** The grid's adapter; ImagePreviewActivity refreshes it after a restore. */
    public static ImageGridAdapter imagesAdapter;
    /** The grid position of the image opened in ImagePreviewActivity. */
    public static int selectedPosition;

    /**
     * Starts at the vault folder and follows navigation: entering a folder sets it to that
     * folder's path, and back sets it to the parent.
     */
    public String currentPath = MainActivity.vaultDirPath;
    public String rootPath = MainActivity.vaultDirPath;
    /**
     * While true, a tap toggles a file's selection instead of opening it, and folders ignore taps.
     */
    boolean selectionMode = false;
    boolean allSelected = false;
    View rootView;
    GridView gridView;
    FloatingActionMenu floatMenu;
    LinearLayout bottomLayout;
    Button selectFileButton;
    ImageDatabaseHelper database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.images_fragment, container, false);
        // The locker is fixed to portrait and keeps the screen on while it is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Swaps MainActivity's shared toolbars to the locker's set of buttons.
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.VISIBLE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);

        // The unlock button switches selection mode on and off.
        MainActivity.unlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selectionMode) {
                    enterSelectionMode();
                } else {
                    leaveSelectionMode();
                }
            }
        });
        MainActivity.addFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LockerFiles.showCreateFolderDialog(currentPath, new Runnable() {
                    @Override
                    public void run() {
                        loadFiles();
                    }
                });
            }
        });
        ((MainActivity) MainActivity.getAppContext()).setBackHandler(this);

        gridView = (GridView) rootView.findViewById(R.id.gridView1);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        floatMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatmenu);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_bottom);
        ((FloatingActionButton) rootView.findViewById(R.id.btnGallery)).setOnClickListener(this);
        ((FloatingActionButton) rootView.findViewById(R.id.btncamera)).setOnClickListener(this);
        selectFileButton = (Button) rootView.findViewById(R.id.btn_select_file);
        selectFileButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete_file).setOnClickListener(this); // Restore
        HomeFragment.imageMimeType = mimeType;
        // Gives imagesAdapter a value at once; onResume's loadFiles replaces it with one over the
        // freshly listed folder.
        database = new ImageDatabaseHelper(MainActivity.getAppContext());
        imagesAdapter = new ImageGridAdapter(MainActivity.getAppContext(), items);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag openCamera sets, so only the return from the camera skips the lock
        // screen.
        MainActivity.ignoreLockOnResume = false;
        loadFiles();
    }

    /** Lists the current folder into a new list and a new adapter over it. */
    void loadFiles() {
        items = LockerFiles.listFolder(currentPath);
        imagesAdapter = new ImageGridAdapter(MainActivity.getAppContext(), items);
        // Keeps the check boxes showing when the folder is listed again during selection mode, for
        // example after a new folder is made.
        imagesAdapter.setToggleVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The grid must be given the new adapter, because the old one still holds the previous
        // list.
        gridView.setAdapter(imagesAdapter);
    }

    void enterSelectionMode() {
        selectionMode = true;
        imagesAdapter.setToggleVisibility(View.VISIBLE);
        imagesAdapter.notifyDataSetChanged();
        // The delete/restore bar slides in and the add menu slides out; leaveSelectionMode does
        // the reverse.
        SlideAnimations.slideUp(bottomLayout, MainActivity.getAppContext());
        SlideAnimations.slideDown(floatMenu, MainActivity.getAppContext());
    }

    void leaveSelectionMode() {
        selectionMode = false;
        allSelected = false;
        // Resets the select-all button, because the next selection starts with nothing chosen.
        selectFileButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
        imagesAdapter.setToggleVisibility(View.GONE);
        imagesAdapter.clearSelection();
        imagesAdapter.notifyDataSetChanged();
        SlideAnimations.slideUp(floatMenu, MainActivity.getAppContext());
        SlideAnimations.slideDown(bottomLayout, MainActivity.getAppContext());
    }

    @Override
    public void handleBack() {
        // Back first leaves selection mode, then goes up one folder, and only at the locker's root
        // leaves the locker.
        if (selectionMode) {
            leaveSelectionMode();
        } else if (new File(currentPath).getName().equalsIgnoreCase(MainActivity.tempPath)) {
            // At the locker's root, back goes home.
            MainActivity.clearBackHandler();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, new HomeFragment()).commit();
            MainActivity.backButton.setBackgroundResource(R.drawable.backcalc_selector);
        } else {
            // Moves one level up, for example from "a/b/Trip" to "a/b", and lists that folder.
            currentPath = new File(currentPath).getParent();
            loadFiles();
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MediaItem item = items.get(position);
            // Folders are opened only outside selection mode; in selection mode a tap on a folder
            // does nothing.
            if (!item.isFile) {
                if (!selectionMode) {
                    currentPath = item.path;
                    loadFiles();
                }
            } else if (selectionMode) {
                item.setSelected(!item.selected);
                imagesAdapter.notifyDataSetChanged();
            } else {
                openPreview(position);
            }
        }
    };

    /**
     * ImagePreviewActivity shows the selected items of MediaScanner.lockerImages and opens at
     * selectedPosition less the unselected (folder) entries, which come first in the grid.
     */
    void openPreview(int position) {
        int folderCount = 0;
        for (MediaItem item : items) {
            // Marks every file selected and every folder unselected, so the preview gets all the
            // files of this folder and no folders.
            item.selected = item.isFile;
            if (!item.isFile) folderCount++;
        }
        MediaScanner.lockerImages.clear();
        MediaScanner.lockerImages.addAll(items);
        selectedPosition = position;
        // Folders come first in items, so the preview index drops them: with 2 folders, a tap on
        // position 5 opens image 3.
        MediaScanner.selectedIndex = position - folderCount;
        startActivity(new Intent(MainActivity.getAppContext(), ImagePreviewActivity.class));
    }

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long tap in selection mode cancels it, on a folder asks to delete the folder, and
            // on a file starts selection with that file checked.
            if (selectionMode) {
                leaveSelectionMode();
            } else if (!items.get(position).isFile) {
                confirmDeleteFolder(items.get(position));
            } else {
                // Marked before enterSelectionMode, whose notifyDataSetChanged then draws this
                // file as checked.
                items.get(position).setSelected(true);
                enterSelectionMode();
            }
            return true;
        }
    };

    /** Runs finishTask once LockerFiles has deleted or restored the files. */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            finishTask();
        }
    };

    void confirmDeleteFolder(MediaItem folder) {
        LockerFiles.confirmDeleteFolder(database, folder, MEDIA_TYPE, refresh);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnGallery:
                floatMenu.close(true);
                Intent intent = new Intent(MainActivity.getAppContext(), AlbumSelectActivity.class);
                intent.putExtra("limit", 3000);
                startActivityForResult(intent, GALLERY_REQUEST);
                break;
            case R.id.btncamera:
                floatMenu.close(true);
                openCamera();
                break;
            case R.id.btn_select_file:
                // The one button flips between selecting everything and clearing the selection,
                // and its image follows allSelected.
                allSelected = !allSelected;
                if (allSelected) imagesAdapter.selectAll();
                else imagesAdapter.clearSelection();
                selectFileButton.setBackgroundResource(allSelected ? R.drawable.btncheck : R.drawable.btnuncheck_unpress);
                imagesAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_delete:
                confirmSelection("Won't be able to recover this image!", "Yes,Delete it!", false);
                break;
            case R.id.btn_delete_file: // Restore
                confirmSelection("You want to restore this file!", "Yes,Restore it!", true);
                break;
        }
    }

    void confirmSelection(String message, String confirm, boolean restore) {
        LockerFiles.confirmSelection(database, imagesAdapter.getSelectedItems(), message, confirm, restore,
                "Restoring Images...", MEDIA_TYPE, refresh);
    }

    /** After a delete, restore or import: leave selection mode and list the folder again. */
    void finishTask() {
        // The background task can finish after the fragment has left its activity; nothing is
        // refreshed then.
        if (!isAdded()) return;
        if (selectionMode) leaveSelectionMode();
        loadFiles();
    }

    /** The camera writes to this temp file, which is then moved into the current folder. */
    File cameraTempFile() {
        // Lies outside the vault on shared storage so that the camera app can write to it.
        return new File(Environment.getExternalStorageDirectory()
                + "/Android/data/" + MainActivity.getAppPackage() + "/tmp_image.jpg");
    }

    void openCamera() {
        File tempFile = cameraTempFile();
        // Makes the temp file's folder, so the camera has somewhere to save the photo.
        tempFile.getParentFile().mkdirs();
        // Stops the lock screen from coming up when the app resumes after the camera.
        MainActivity.ignoreLockOnResume = true;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(
                        MainActivity.getAppContext(),
                        MainActivity.getAppContext().getPackageName() + ".provider",
                        tempFile) : Uri.fromFile(tempFile));
        // Lets the camera app write through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or photo changes nothing.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == GALLERY_REQUEST && data != null) {
            ArrayList<ImageEntry> images = data.getParcelableArrayListExtra("images");
            // The picker returns its choice as ImageEntry items under the "images" extra; an empty
            // choice imports nothing.
            if (images != null && images.size() > 0) importImages(images);
        } else if (requestCode == CAMERA_REQUEST) {
            importCameraImage();
        }
    }

    /** Hides each chosen gallery image in the current folder. */
    void importImages(final ArrayList<ImageEntry> images) {
        final Context context = MainActivity.getAppContext();
        final SweetAlertDialog dialog = LockerFiles.progressDialog("Importing Images...");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int failed = 0;
                for (ImageEntry entry : images) {
                    // hideFile returns null when the move fails; the loop counts those failures
                    // and goes on with the rest.
                    if (LockerFiles.hideFile(context, database, new File(entry.path), currentPath,
                            mimeType, MEDIA_TYPE) == null) failed++;
                }
                return failed;
            }

            @Override
            protected void onPostExecute(Integer failed) {
                dialog.dismiss();
                // One toast covers any number of failures, and the grid is listed again in either
                // case.
                if (failed > 0) {
                    Toast.makeText(context, "Error Moving File.. ", Toast.LENGTH_LONG).show();
                }
                finishTask();
            }
        }.execute();
    }

    /** The photo has no place of its own to go back to, so its restore path is the Pictures folder. */
    void importCameraImage() {
        final File tempFile = cameraTempFile();
        // Built from the millisecond clock, so each photo gets a new name unless two are taken
        // within the same millisecond.
        final String fileName = "Image-" + System.currentTimeMillis() + ".jpg";
        final File destination = new File(currentPath, fileName);
        try {
            FileUtils.moveFile(tempFile, destination);
            // The row is written only once the move has succeeded; restoreFile later moves the
            // photo to this Pictures path.
            database.insertImage(fileName, Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/" + fileName, mimeType, "1");
        } catch (IOException e) {
            Toast.makeText(MainActivity.getAppContext(), "Error Moving File.. ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // Lists the folder even when the move failed; selection mode is left as it was.
        loadFiles();
    }
}
