package pe.talrolor.calculatorvault.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.adapter.IntruderItem;

/**
 * Log of intruder selfies: one row per picture with its file path, the time text it was taken and
 * the name of the app (or "Wifi"/"Bluetooth") that was being unlocked. The name may be null.
 */
public class IntruderLogger extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "intruder";
    private static final String TABLE_NAME = "logs";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_APP_NAME = "app_name";
    Context context;

    public IntruderLogger(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which drops the table and every logged
        // picture with it.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id keeps insert order, which loadItems sorts by.
        db.execSQL("create table " + TABLE_NAME + " (id integer primary key autoincrement, "
                + COLUMN_PATH + " text, " + COLUMN_TIME + " text, " + COLUMN_APP_NAME + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Records a picture and marks the settings badge "tvNewIntruder" so the new entry is noticed.
     */
    public void addLog(String imagePath, String time, String appName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, imagePath);
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_APP_NAME, appName);
        db.insert(TABLE_NAME, null, values);
        // Each method opens and closes its own database handle; none is kept between calls.
        db.close();
        // The badge flag is set only after the row is inserted, and commit writes it
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tvNewIntruder", true).commit();
    }

    /**
     * All records, oldest first.
     */
    public ArrayList<IntruderItem> loadItems() {
        ArrayList<IntruderItem> items = new ArrayList<IntruderItem>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_PATH, COLUMN_TIME, COLUMN_APP_NAME},
                null, null, null, null, "id asc");
        while (cursor.moveToNext()) {
            items.add(new IntruderItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        db.close();
        return items;
    }

    public void deleteRecord(String imagePath) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with this path, so duplicates all go. A path with no row deletes
        // nothing.
        db.delete(TABLE_NAME, COLUMN_PATH + "=?", new String[]{imagePath});
        db.close();
    }
}
