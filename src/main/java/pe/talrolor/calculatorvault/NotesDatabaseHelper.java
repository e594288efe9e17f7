/*
 * Keeps note threads, each a unique name plus a date string, in a SQLite database whose file name
 * is db_notes followed by the constructor's keyword, so each keyword gets a separate store.
 * Inserts and updates turn a unique-name clash into a false result instead of an exception. An
 * upgrade drops the table and every stored note.
 */
package pe.talrolor.calculatorvault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class NotesDatabaseHelper extends SQLiteOpenHelper {
    private static String DATABASE_PREFIX = "db_notes";
    private static String TABLE_NAME = "notes";
    Context context;

    public NotesDatabaseHelper(Context context, String keyword) {
        // For keyword "abc" the database file is named "db_notesabc".
        super(context, DATABASE_PREFIX + keyword, null, 1);
        this.context = context;
    }

    public ArrayList<Note> getAllNotes() {
        ArrayList<Note> notes = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "select * from " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Columns are read by position following the create statement: 0 is id, 1 threads, 2 date.
        // On an empty table the cursor starts after the last row, so the loop never runs and an
        // empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Note note = new Note(cursor.getString(1), false, cursor.getString(2));
            notes.add(note);
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }


    public boolean deleteNote(String threadName) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the row with this thread name; true is returned whether or not such a row
        // existed.
        db.delete(TABLE_NAME, "threads=?", new String[]{threadName});
        return true;
    }

    public boolean insertNote(String threadName, String date) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues iValues = new ContentValues();
        iValues.put("threads", threadName);
        iValues.put("date", date);
        boolean inserted;
        try {
            // insertOrThrow raises SQLiteConstraintException when threadName already exists, which
            // becomes false; plain insert would only return -1.
            db.insertOrThrow(TABLE_NAME, null, iValues);
            inserted = true;
        } catch (SQLiteConstraintException e) {
            inserted = false;
        }

        return inserted;
    }

    public boolean updateNote(String oldName, String newName, String date) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("threads", newName);
        values.put("date", date);
        // Renaming onto an existing thread name violates the unique constraint; that, or no row
        // named oldName, returns false.
        try {
            return db.update(TABLE_NAME, values, "threads=?", new String[]{oldName}) > 0;
        } catch (SQLiteConstraintException e) {
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (id integer primary key,threads text not null unique,date text)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);

    }

}
