/*
 * Checks the vault's two database helpers on Robolectric's Android. One helper maps a hidden file
 * name to the path it came from. The other keeps one note per name together with a date string.
 * Each test builds its helper on the application context, calls insert, query, update and delete
 * in order, and checks the returned values and success flags.
 */
package pe.talrolor.calculatorvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VaultDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hiddenFileRecordGivesBackItsRealPathUntilDeleted() {
        ImageDatabaseHelper db = new ImageDatabaseHelper(context);
        // getRealPath later looks the record up by the first argument and returns the second; the
        // other two arguments play no part in these checks.
        db.insertImage("1702.jpg", "/sdcard/DCIM/holiday.jpg", "Imgs", "true");

        assertEquals("/sdcard/DCIM/holiday.jpg", db.getRealPath("1702.jpg"));
        // A name that was never inserted gives null, not an empty string or an exception.
        assertNull(db.getRealPath("other.jpg"));

        db.deleteImage("1702.jpg");
        assertNull(db.getRealPath("1702.jpg"));
    }

    @Test
    public void savedNoteIsListedUntilDeletedAndNamesStayUnique() {
        NotesDatabaseHelper db = new NotesDatabaseHelper(context, "VaultData");
        // insertNote reports success as a boolean. A second insert with the same name returns
        // false even though its date differs, so the name works as a unique key.
        assertTrue(db.insertNote("shopping", "12/12/2026"));
        assertFalse(db.insertNote("shopping", "13/12/2026"));

        // The refused duplicate left a single row, and that row keeps the first date; the note's
        // name is read back through threadId.
        ArrayList<Note> notes = db.getAllNotes();
        assertEquals(1, notes.size());
        assertEquals("shopping", notes.get(0).threadId);
        assertEquals("12/12/2026", notes.get(0).date);

        db.deleteNote("shopping");
        assertTrue(db.getAllNotes().isEmpty());
    }

    @Test
    public void renamingANoteOntoAnotherNoteOrFromAMissingOneReportsFailure() {
        NotesDatabaseHelper db = new NotesDatabaseHelper(context, "VaultData");
        db.insertNote("shopping", "12/12/2026");
        db.insertNote("gifts", "12/12/2026");

        // Renaming onto a name that already exists fails, and so does renaming a name that is not
        // stored. Only the third rename, to a free name, succeeds.
        assertFalse(db.updateNote("shopping", "gifts", "13/12/2026"));
        assertFalse(db.updateNote("holidays", "trips", "13/12/2026"));
        assertTrue(db.updateNote("shopping", "groceries", "13/12/2026"));
        // There are still two notes: the failed updates added nothing, and the successful rename
        // replaced a row instead of adding one.
        assertEquals(2, db.getAllNotes().size());
    }
}
