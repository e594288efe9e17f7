package pe.talrolor.calculatorvault;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

/**
 * Refreshes the media library after files were moved into or out of the vault, so galleries and
 * players stop listing what was hidden.
 */
public class MediaScanner {

    public static void scan(Context context) {
        // A null context is ignored instead of failing.
        if (context == null) {
            return;
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The application context keeps the scan from holding the calling screen; the whole
        // external storage root is passed as the one path.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{root}, null, null);
    }
}
