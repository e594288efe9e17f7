/*
 * Lists one vault folder at a time and lets the user open, select, delete, restore or import
 * documents in it. onCreateView takes over MainActivity's shared toolbar buttons and back
 * handling, and onResume (or any finished task) rebuilds the list through loadFiles with a new
 * adapter. The adapter's rows reach this fragment through the static instance and its open and
 * select methods, and a long press on a document puts the list into selection mode. Deleting,
 * restoring and importing run off the UI thread and end in finishTask, which leaves selection mode
 * and reloads. MainActivity.ignoreLockOnResume is raised before handing control to another app and
 * lowered again in onResume or when nothing could be started.
 */
package pe.talrolor.calculatorvault.audiobrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.SlideAnimations;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.adapter.MediaRecyclerAdapter;

/**
 * The documents locker: the hidden documents and folders of the current vault folder
 * (<filesDir>/VaultData/docs/...). Documents come in through the system picker and open in
 * another app through the FileProvider.
 */
public class DocumentsFragment extends Fragment implements View.OnClickListener, MainActivity.BackHandler {

    /**
     * Matched in onActivityResult, so results for other requests are ignored.
     */
    private static final int PICK_REQUEST = 2000;
    /** The tag of this locker's rows in ImageDatabaseHelper. */
    private String mimeType = "doc/* ";
    /** Not an image, audio or video type, so MediaScanner drops no media-store row for it. */
    private static final String MEDIA_TYPE = "doc/*";

    /** The live instance, for the static open and select the adapter's rows call. */
    static DocumentsFragment instance;

    /**
     * Static and replaced by a new list on every loadFiles, so a reference kept from an earlier
     * load no longer matches the adapter.
     */
    public static ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    MediaRecyclerAdapter adapter;
    /**
     * Starts at the vault folder and changes as folders are opened or left; new folders and copied
     * documents land here.
     */
    public String currentPath = MainActivity.vaultDirPath;
    public String rootPath = MainActivity.vaultDirPath;
    /**
     * The select-all button's state, reset whenever selection mode ends.
     */
    boolean allSelected = false;
    View rootView;
    RecyclerView recyclerView;
    FloatingActionMenu floatMenu;
    LinearLayout bottomLayout;
    Button selectFileButton;
    ImageDatabaseHelper database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        rootView = inflater.inflate(R.layout.documents_fragment, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Locked to portrait, so no rotation rebuilds the view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The shared toolbars in MainActivity are switched to the set this locker uses.
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.VISIBLE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);

        // The same button both enters and leaves selection mode, depending on the adapter's
        // current mode.
        MainActivity.unlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adapter.selectionMode) {
                    enterSelectionMode();
                } else {
                    leaveSelectionMode();
                }
            }
        });
        MainActivity.addFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder is created inside the folder shown now, and the reload afterwards
                // makes it appear.
                LockerFiles.showCreateFolderDialog(currentPath, new Runnable() {
                    @Override
                    public void run() {
                        loadFiles();
                    }
                });
            }
        });
        ((MainActivity) MainActivity.getAppContext()).setBackHandler(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.getAppContext()));
        floatMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatmenu);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_bottom);
        ((FloatingActionButton) rootView.findViewById(R.id.btnadddoc)).setOnClickListener(this);
        selectFileButton = (Button) rootView.findViewById(R.id.btn_select_file);
        selectFileButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete_file).setOnClickListener(this); // Restore
        // Hands this locker's database tag to HomeFragment through its static field.
        HomeFragment.imageMimeType = mimeType;
        database = new ImageDatabaseHelper(MainActivity.getAppContext());
        // An adapter is made before the first load so the listeners and handleBack can read its
        // selection mode; it is shown only after loadFiles replaces it.
        adapter = new MediaRecyclerAdapter(items, 1, MainActivity.getAppContext());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a viewer or the picker ends the pass that open and openPicker granted for
        // leaving the app.
        MainActivity.ignoreLockOnResume = false;
        loadFiles();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without the instance, row taps that arrive after the view is gone are ignored by open
        // and select.
        if (instance == this) instance = null;
    }

    /** Lists the current folder into a new list and a new adapter over it. */
    void loadFiles() {
        // Only the mode moves to the new adapter; whatever the old adapter had selected is not
        // carried over.
        boolean selectionMode = adapter != null && adapter.selectionMode;
        items = LockerFiles.listFolder(currentPath);
        adapter = new MediaRecyclerAdapter(items, 1, MainActivity.getAppContext());
        adapter.selectionMode = selectionMode;
        recyclerView.setAdapter(adapter);
    }

    void enterSelectionMode() {
        adapter.selectionMode = true;
        adapter.notifyDataSetChanged();
        // In selection mode the bottom bar with select-all, delete and restore slides up and the
        // add menu slides away; leaveSelectionMode does the reverse.
        SlideAnimations.slideUp(bottomLayout, MainActivity.getAppContext());
        SlideAnimations.slideDown(floatMenu, MainActivity.getAppContext());
    }

    void leaveSelectionMode() {
        adapter.selectionMode = false;
        allSelected = false;
        // Resets the select-all button image along with the state.
        selectFileButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        SlideAnimations.slideUp(floatMenu, MainActivity.getAppContext());
        SlideAnimations.slideDown(bottomLayout, MainActivity.getAppContext());
    }

    /** A row tap outside selection mode: a folder opens, a document goes to a viewer app. */
    public static void open(MediaItem item) {
        if (instance == null) return;
        if (!item.isFile) {
            // A folder replaces the current path and reloads the list in place; handleBack later
            // walks back up through getParent.
            instance.currentPath = item.path;
            instance.loadFiles();
            return;
        }
        Context context = MainActivity.getAppContext();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension.toLowerCase());
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(item.path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        // The viewer gets read access to this one uri only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The viewer is another app, so the lock-on-leave check must let it pass.
        MainActivity.ignoreLockOnResume = true;
        try {
            instance.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing left the app, so the pass is taken back.
            MainActivity.ignoreLockOnResume = false;
            Toast.makeText(context, "No app found to open this file", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A long press outside selection mode. The adapter has already selected a document and turned
     * selection mode on; a folder asks to be deleted.
     */
    public static void select(MediaItem item, int position) {
        if (instance == null) return;
        // The adapter has already selected a document, so only the bars change here.
        if (item.isFile) {
            SlideAnimations.slideUp(instance.bottomLayout, MainActivity.getAppContext());
            SlideAnimations.slideDown(instance.floatMenu, MainActivity.getAppContext());
        } else {
            instance.confirmDeleteFolder(item);
        }
    }

    @Override
    public void handleBack() {
        // Back first ends selection mode, then at the vault folder returns to HomeFragment, and
        // otherwise moves up one folder.
        if (adapter.selectionMode) {
            leaveSelectionMode();
        } else if (new File(currentPath).getName().equalsIgnoreCase(MainActivity.tempPath)) {
            // The handler is cleared before the fragment is replaced, so later back presses no
            // longer reach this fragment.
            MainActivity.clearBackHandler();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, new HomeFragment()).commit();
            MainActivity.backButton.setBackgroundResource(R.drawable.backcalc_selector);
        } else {
            currentPath = new File(currentPath).getParent();
            loadFiles();
        }
    }

    /** Runs finishTask once LockerFiles has deleted or restored the files. */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            finishTask();
        }
    };

    void confirmDeleteFolder(MediaItem folder) {
        // MEDIA_TYPE is passed on to LockerFiles, and refresh reloads the list once the folder is
        // gone.
        LockerFiles.confirmDeleteFolder(database, folder, MEDIA_TYPE, refresh);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnadddoc:
                floatMenu.close(true);
                openPicker();
                break;
            case R.id.btn_select_file:
                // Select-all toggles between selecting every row and clearing the selection, and
                // its button shows the new state.
                allSelected = !allSelected;
                if (allSelected) adapter.selectAll();
                else adapter.clearSelection();
                selectFileButton.setBackgroundResource(allSelected ? R.drawable.btncheck : R.drawable.btnuncheck_unpress);
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_delete:
                // The same confirmation serves delete and restore; only the texts and the restore
                // flag differ.
                confirmSelection("Won't be able to recover this file!", "Yes,Delete it!", false);
                break;
            case R.id.btn_delete_file: // Restore
                confirmSelection("You want to restore this file!", "Yes,Restore it!", true);
                break;
        }
    }

    void confirmSelection(String message, String confirm, boolean restore) {
        // The selected items are read now, when the dialog is set up, from the adapter shown at
        // that moment.
        LockerFiles.confirmSelection(database, adapter.getSelectedItems(), message, confirm, restore,
                "Restoring Documents...", MEDIA_TYPE, refresh);
    }

    void finishTask() {
        // A task can finish after the fragment is detached; then there is no list to update.
        if (!isAdded()) return;
        if (adapter.selectionMode) leaveSelectionMode();
        loadFiles();
    }

    /** No document picker of its own: the system one, several files at a time. */
    void openPicker() {
        // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream, which the
        // copy in importDocuments needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Several picked files come back as ClipData, which onActivityResult reads before the
        // single data uri.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Raised before the picker opens, so coming back from it does not lock the app.
        MainActivity.ignoreLockOnResume = true;
        try {
            startActivityForResult(intent, PICK_REQUEST);
        } catch (ActivityNotFoundException e) {
            MainActivity.ignoreLockOnResume = false;
            Toast.makeText(MainActivity.getAppContext(), "No app found to pick files", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other requests and empty results do nothing.
        if (requestCode != PICK_REQUEST || resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // With multiple picks every uri is in the ClipData, for example three items for three
        // files; a single pick may only fill getData.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Nothing is imported and no dialog is shown when no uri came back.
        if (uris.size() > 0) importDocuments(uris);
    }

    /**
     * A document with a real path that can be moved is hidden like the other lockers' files.
     * Otherwise its content is copied into the vault and its restore path is the Documents folder.
     */
    void importDocuments(final ArrayList<Uri> uris) {
        final Context context = MainActivity.getAppContext();
        // The dialog stays up until onPostExecute, whatever the number of files.
        final SweetAlertDialog dialog = LockerFiles.progressDialog("Importing Documents...");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Counts the uris that could be neither moved nor copied.
                int failed = 0;
                ContentResolver resolver = context.getContentResolver();
                for (Uri uri : uris) {
                    String realPath = realPath(resolver, uri);
                    // The move path needs a known real path, a writable file and a successful
                    // hideFile; if any of the three fails, the content is copied instead.
                    if (realPath != null && new File(realPath).canWrite()
                            && LockerFiles.hideFile(context, database, new File(realPath), currentPath,
                            mimeType, MEDIA_TYPE) != null) {
                        try {
                            // Removes the media-store row for the old path so it is no longer
                            // listed there; a failure here is only printed and the file stays
                            // hidden.
                            resolver.delete(MediaStore.Files.getContentUri("external"),
                                    MediaStore.MediaColumns.DATA + "=?", new String[]{realPath});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    String name = displayName(resolver, uri);
                    File destination = new File(currentPath, name);
                    try {
                        // A file of the same name is never overwritten; it counts as a failure
                        // instead.
                        if (destination.exists()) throw new FileExistsException(destination);
                        InputStream in = resolver.openInputStream(uri);
                        FileUtils.copyInputStreamToFile(in, destination);
                        // The copy's restore path is the public Documents folder under the same
                        // name.
                        database.insertImage(name, Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS) + "/" + name, mimeType, "1");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Each failed uri counts once; the others are still imported.
                        failed++;
                    }
                }
                return failed;
            }

            @Override
            protected void onPostExecute(Integer failed) {
                // Runs on the UI thread, so it can dismiss the dialog and update the list.
                dialog.dismiss();
                if (failed > 0) {
                    // One toast stands for any number of failures; the imported files still appear
                    // after finishTask.
                    Toast.makeText(context, "Error Moving File.. ", Toast.LENGTH_LONG).show();
                }
                finishTask();
            }
        }.execute();
    }

    /** The file behind a picked uri, when the provider tells it; otherwise null. */
    static String realPath(ContentResolver resolver, Uri uri) {
        // A file uri already carries the path.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // The first row's value is returned even when it is null, which sends the document
            // down the copy path.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            // Most document providers have no _data column.
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    static String displayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // A missing or null name falls through to the generated one.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        // The generated name comes from the current time in milliseconds and has no extension.
        return "Document-" + System.currentTimeMillis();
    }
}
