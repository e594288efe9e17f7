package pe.talrolor.calculatorvault;

import android.content.Context;

/**
 * Runs after files were imported into a locker (the video camera import). It is the same
 * media library refresh the audio locker runs after its import.
 */
public class ImportHelper {

    public static void onImportFinished(Context context) {
        // Refreshes the whole external storage in the media library, as MediaScanner does.
        MediaScanner.scan(context);
    }
}
