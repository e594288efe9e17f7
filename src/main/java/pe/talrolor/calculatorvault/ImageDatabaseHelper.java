/*
 * Stores and looks up hidden-image records in a SQLite table named images. Each row maps a file
 * name to its real path, with a tag and an isFile flag kept as text. Each write opens the writable
 * database and closes it afterwards, while getRealPath reads through a readable one. The schema is
 * created at version 1, and an upgrade drops the table with all its rows before recreating it.
 */
package pe.talrolor.calculatorvault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDatabaseHelper extends SQLiteOpenHelper {
    private static String DATABASE_NAME = "db";
    private static String TABLE_NAME = "images";
    private static String COLUMN_FILE_NAME = "fileName";
    private static String COLUMN_REAL_PATH = "real_path";
    private static String COLUMN_TAG = "tag";
    private static String COLUMN_IS_FILE = "isFile";
    Context context;

    public ImageDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    public boolean deleteImage(String fileName) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row whose fileName equals the argument; true is returned even when no row
        // matched.
        db.delete(TABLE_NAME, COLUMN_FILE_NAME + "=?", new String[]{fileName});
        db.close();
        return true;
    }

    public boolean insertImage(String fileName, String realPath, String tag, String isFile) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues iValues = new ContentValues();
        iValues.put(COLUMN_FILE_NAME, fileName);
        iValues.put(COLUMN_REAL_PATH, realPath);
        iValues.put(COLUMN_TAG, tag);
        iValues.put(COLUMN_IS_FILE, isFile);
        // fileName and real_path are both unique in the schema, so a duplicate of either adds no
        // row; SQLiteDatabase.insert reports that by returning -1 rather than throwing, and that
        // result is not checked here.
        db.insert(TABLE_NAME, null, iValues);
        db.close();
        return true;
    }

    public String getRealPath(String fileName) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "select " + COLUMN_REAL_PATH
                + " from " + TABLE_NAME + " where " + COLUMN_FILE_NAME
                + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{fileName});
        // When no row matches, moveToFirst leaves the cursor off any row, so getString throws
        // CursorIndexOutOfBoundsException and the method returns null.
        cursor.moveToFirst();
        String realPath = null;
        try {
            realPath = cursor.getString(0);
        } catch (CursorIndexOutOfBoundsException e) {
        }
        return realPath;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " " +
                "(id integer primary key,fileName text not null unique," + "real_path text not null unique," +
                "tag text not null,isFile text)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);

    }

}
