/*
 * Static helpers that the lockers share for the file work behind their grids. listFolder builds
 * the list with folders first. hideFile and restoreFile move single files into and out of the
 * vault while keeping ImageDatabaseHelper's row, keyed by file name, in step with the move. delete
 * and restoreFolder recurse through folders. The confirm methods show SweetAlertDialogs that
 * showProgress turns into progress dialogs; they then run deleteItems or restoreItems on an
 * AsyncTask and call the caller's done runnable on the main thread when it finishes.
 */
package pe.talrolor.calculatorvault.audiobrowser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import pe.talrolor.calculatorvault.ImageDatabaseHelper;
import pe.talrolor.calculatorvault.ImageSelect.MediaScanner;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.MainActivity;

/**
 * File work shared by the image and document lockers: listing a vault folder, hiding a file
 * (move it in and record where it came from), restoring it, deleting, the dialogs that confirm a
 * delete or restore, and the new-folder dialog.
 */
class LockerFiles {

    /** Folders first, then files, each newest first. A missing folder gives an empty list. */
    static ArrayList<MediaItem> listFolder(String directory) {
        ArrayList<MediaItem> folders = new ArrayList<MediaItem>();
        ArrayList<MediaItem> files = new ArrayList<MediaItem>();
        File[] list = new File(directory).listFiles();
        // listFiles gives null when the path is missing or is not a folder.
        if (list == null) {
            return folders;
        }
        // Newest first: modified times 300, 100 and 200 come out as 300, 200, 100, and folders and
        // files each keep that order.
        Arrays.sort(list, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (File itemFile : list) {
            if (itemFile.isDirectory()) {
                folders.add(new MediaItem(itemFile.getAbsolutePath(), false, itemFile.getName(), false));
            } else {
                files.add(new MediaItem(itemFile.getAbsolutePath(), true, itemFile.getName(), true));
            }
        }
        // Folders end up ahead of files; ImagesFragment.openPreview relies on this when it turns a
        // grid position into a preview index.
        folders.addAll(files);
        return folders;
    }

    /**
     * Moves source into folder under the same name and records source's path for the restore.
     * mediaType ("image/*", or anything else for documents) picks the media-store entry that is
     * dropped. Returns the hidden file, or null when the move failed.
     */
    static File hideFile(Context context, ImageDatabaseHelper database, File source, String folder,
                         String tag, String mediaType) {
        // Keeps the file's own name; if a file of that name is already in the folder,
        // FileUtils.moveFile throws an IOException and this returns null.
        File destination = new File(folder, source.getName());
        try {
            FileUtils.moveFile(source, destination);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The row is written only after the move has succeeded, so a failed hide leaves no row
        // behind.
        database.insertImage(destination.getName(), source.getAbsolutePath(), tag, "1");
        dropMediaEntry(context, source, mediaType);
        return destination;
    }

    /**
     * Moves a hidden file back to the path recorded for its name. With no recorded path the vault
     * copy is deleted, as the other lockers do.
     */
    static void restoreFile(Context context, ImageDatabaseHelper database, File file, String mediaType) {
        String destPath = database.getRealPath(file.getName());
        // A file with no row cannot be put back anywhere, so the vault copy is removed.
        if (destPath == null) {
            file.delete();
            return;
        }
        File destination = new File(destPath);
        try {
            // If the move fails, for example because a file now exists at the original path, the
            // row is kept and the file stays in the vault.
            FileUtils.moveFile(file, destination);
            database.deleteImage(file.getName());
            // Images are added back to the media store through MediaScanner; any other type is
            // scanned by path so that it shows up again.
            if (mediaType.equals("image/*")) {
                MediaScanner.insertMedia(context, destination, mediaType);
            } else {
                MediaScannerConnection.scanFile(context, new String[]{destPath}, null, null);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Restores every file under folder, then removes the folders that are left empty. */
    static void restoreFolder(Context context, ImageDatabaseHelper database, File folder, String mediaType) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Depth first: inner folders are emptied before the folder that holds them.
                if (file.isDirectory()) restoreFolder(context, database, file, mediaType);
                else restoreFile(context, database, file, mediaType);
            }
        }
        // Deleting a folder only works when it is empty, so a folder still holding a file whose
        // restore failed stays in place.
        folder.delete();
    }

    /** Deletes a hidden file, or a folder with everything inside it, and their database rows. */
    static void delete(Context context, ImageDatabaseHelper database, File file, String mediaType) {
        // Children go first, so that each folder is empty by the time it is deleted.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    delete(context, database, child, mediaType);
                }
            }
        } else {
            // Only files have rows; folders have none to remove.
            database.deleteImage(file.getName());
        }
        file.delete();
        dropMediaEntry(context, file, mediaType);
    }

    /**
     * The media store may refuse to drop a row it has not got or this app does not own; the file
     * itself is already gone from there, so that is not an error of the hide or the delete.
     */
    private static void dropMediaEntry(Context context, File file, String mediaType) {
        try {
            MediaScanner.deleteMedia(context, file, mediaType);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Asks before deleting a folder, and once more when it is not empty; then runs done. */
    static void confirmDeleteFolder(final ImageDatabaseHelper database, final MediaItem folder,
                                    final String mediaType, final Runnable done) {
        // The dialog and its listeners use MainActivity.getAppContext(), so they appear over
        // MainActivity.
        new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setContentText("Won't be able to recover this folder!")
                .setConfirmText("Yes,delete it!")
                .setCancelText("No,cancel!")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        final ArrayList<MediaItem> single = new ArrayList<MediaItem>();
                        single.add(folder);
                        // list() gives null when the path is not a folder; that case and an empty
                        // folder delete after a single confirm.
                        String[] children = new File(folder.path).list();
                        if (children != null && children.length > 0) {
                            // The same dialog is reused with new text and a new listener, so a
                            // folder that has contents needs a second confirm before anything is
                            // deleted.
                            dialog.setTitleText("File Found!")
                                    .setContentText("If you want to delete this folder, " +
                                            "Data inside the folder will be deleted permanently? \n" +
                                            " Still you want to delete it?")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            deleteItems(dialog, database, single, mediaType, done);
                                        }
                                    });
                        } else {
                            deleteItems(dialog, database, single, mediaType, done);
                        }
                    }
                })
                .show();
    }

    /**
     * Asks before deleting or restoring the selected items (restoringTitle shows while a restore
     * runs); nothing selected only says so. Runs done when the files are dealt with.
     */
    static void confirmSelection(final ImageDatabaseHelper database, final ArrayList<MediaItem> selected,
                                 String message, String confirm, final boolean restore,
                                 final String restoringTitle, final String mediaType, final Runnable done) {
        // With nothing selected only an error dialog shows, and done is not run.
        if (selected.size() == 0) {
            new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("Select at least one item!")
                    .show();
            return;
        }
        new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setContentText(message)
                .setConfirmText(confirm)
                .setCancelText("No,cancel!")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        // The flag chosen by the caller decides whether the confirmed items are
                        // restored or deleted.
                        if (restore) restoreItems(dialog, database, selected, restoringTitle, mediaType, done);
                        else deleteItems(dialog, database, selected, mediaType, done);
                    }
                })
                .show();
    }

    /** A progress dialog, shown, that the user cannot cancel. */
    static SweetAlertDialog progressDialog(String title) {
        SweetAlertDialog dialog = new SweetAlertDialog(MainActivity.getAppContext(), SweetAlertDialog.PROGRESS_TYPE);
        // The same bar colour as showProgress, so every locker progress dialog looks alike.
        dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
        dialog.setTitleText(title);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static void showProgress(SweetAlertDialog dialog, String title) {
        // Turns the confirm dialog into a progress dialog in place and hides its cancel button;
        // with cancelling turned off, the user cannot close it while the task runs.
        dialog.setTitleText(title).showCancelButton(false).changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
        dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
        dialog.setCancelable(false);
    }

    private static void deleteItems(final SweetAlertDialog dialog, final ImageDatabaseHelper database,
                                    final ArrayList<MediaItem> selected, final String mediaType,
                                    final Runnable done) {
        showProgress(dialog, "Deleting...");
        final Context context = MainActivity.getAppContext();
        // The file work runs off the main thread; onPostExecute then closes the dialog and runs
        // done on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (MediaItem item : selected) {
                    delete(context, database, new File(item.path), mediaType);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dialog.dismiss();
                done.run();
            }
        }.execute();
    }

    private static void restoreItems(final SweetAlertDialog dialog, final ImageDatabaseHelper database,
                                     final ArrayList<MediaItem> selected, String title,
                                     final String mediaType, final Runnable done) {
        showProgress(dialog, title);
        final Context context = MainActivity.getAppContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Set when any chosen item is a folder, so that one toast can say the folder's
                // contents were restored.
                boolean folderRestored = false;
                for (MediaItem item : selected) {
                    File file = new File(item.path);
                    if (file.isDirectory()) {
                        restoreFolder(context, database, file, mediaType);
                        folderRestored = true;
                    } else {
                        restoreFile(context, database, file, mediaType);
                    }
                }
                return folderRestored;
            }

            @Override
            protected void onPostExecute(Boolean folderRestored) {
                dialog.dismiss();
                if (folderRestored) {
                    Toast.makeText(context, "Files which was inside folder has been restored",
                            Toast.LENGTH_LONG).show();
                }
                done.run();
            }
        }.execute();
    }

    /** The new-folder dialog: the first letter is upper-cased and the folder made in currentPath. */
    static void showCreateFolderDialog(final String currentPath, final Runnable onCreated) {
        final Context context = MainActivity.getAppContext();
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
        Button save = (Button) dialogView.findViewById(R.id.button3);
        Button cancel = (Button) dialogView.findViewById(R.id.button2);
        final EditText name = (EditText) dialogView.findViewById(R.id.editText1);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed first, so a name made only of spaces counts as empty.
                String folderName = name.getText().toString().trim();
                if (folderName.length() < 1) {
                    Toast.makeText(context, "Please enter some name", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first letter is upper-cased: "trip" becomes "Trip" and "my pics"
                // becomes "My pics".
                folderName = Character.toString(folderName.charAt(0)).toUpperCase() + folderName.substring(1);
                File folder = new File(currentPath + "/" + folderName);
                // An existing folder of the same name keeps the dialog open with an error, and
                // nothing is created.
                if (folder.exists()) {
                    Toast.makeText(context, "Error!! Directory already exists.", Toast.LENGTH_LONG).show();
                    return;
                }
                folder.mkdirs();
                dialog.dismiss();
                // Runs after the folder is made, so the caller lists the folder again and the new
                // folder shows.
                onCreated.run();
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
}
