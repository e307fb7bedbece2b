/*
 * Stand-in for the device's contacts provider, a host part that Robolectric lacks; used by tests
 * and runs through Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 * Only what Service1 calls: raw_contacts and data inserts (applyBatch resolves the back
 * references), a query of contacts/filter/<text> for the contacts whose name starts with <text>,
 * and a delete of raw_contacts by selection. The contacts live in an in-memory SQLite database.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = db.insertOrThrow(table, null, values);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
                    new Object[] {values.getAsString(StructuredName.DISPLAY_NAME), values.getAsLong("raw_contact_id")});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /** contacts/filter/<text>: display_name and phone number of the contacts whose name starts with text. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.rawQuery("SELECT r._id, r.display_name, d.data1 AS number FROM raw_contacts r"
                + " LEFT JOIN data d ON d.raw_contact_id = r._id AND d.mimetype = ?"
                + " WHERE instr(r.display_name, ?) = 1 ORDER BY r._id",
                new String[] {Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("raw_contacts", selection, selectionArgs);
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
