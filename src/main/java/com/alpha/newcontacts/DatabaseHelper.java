/*
 * Keeps a local SQLite table of numbers. insertNumber adds a row and containsNumber checks for a
 * match, and each call opens and closes its own database handle. The table is created when the
 * database is first opened. Any version change drops the table and rebuilds it empty, so stored
 * numbers do not survive an upgrade.
 */
package com.alpha.newcontacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "android_api";

    // skipnums table name
    private static final String TABLE_NUMBERS = "skip_nums";

    /**
     * This is the table's only column, declared INTEGER PRIMARY KEY in onCreate, so each value is
     * unique and SQLite rejects a second row with the same num.
     */
    private static final String KEY_NUM = "num";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public void insertNumber(String num) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // db.insert returns -1 instead of throwing when the row is rejected, for example on a
        // duplicate num. That result is not checked, so the log line below runs either way.
        values.put(KEY_NUM, num);

        // Inserting Row
        db.insert(TABLE_NUMBERS, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New user inserted into sqlite: " + num);
    }

    public boolean containsNumber(String num){
        String countQuery = "SELECT  * FROM " + TABLE_NUMBERS +" WHERE num = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{num});
        // moveToNext is true only if the query returned at least one row, which makes it an
        // existence test without counting rows.
        boolean contains = cursor.moveToNext();
        cursor.close();
        db.close();
        return contains;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NUMBERS + "("
                + KEY_NUM + " INTEGER PRIMARY KEY)";

        db.execSQL(CREATE_TABLE);

        Log.i(TAG, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NUMBERS);

        // Create tables again
        onCreate(db);
    }

}
