// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks. It serves ContactsContract.Contacts and CommonDataKinds.Phone over an in-memory SQLite
// database; rows are added with insert() on those two URIs. Register it with
// Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY).
package com.zensarel.backend;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class DeviceContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int PHONES = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.DISPLAY_NAME + " TEXT)");
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, "
                + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER)");
        // A contact has a phone number when a phone row names it, as the device computes it.
        db.execSQL("CREATE VIEW contacts_view AS SELECT c." + Contacts._ID + " AS " + Contacts._ID
                + ", c." + Contacts.DISPLAY_NAME + " AS " + Contacts.DISPLAY_NAME
                + ", EXISTS (SELECT 1 FROM phones p WHERE p." + Phone.CONTACT_ID + " = c." + Contacts._ID
                + ") AS " + Contacts.HAS_PHONE_NUMBER + " FROM contacts c");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(table(uri, "contacts_view"), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The real contacts provider throws on inserts into Contacts and adds phone numbers
        // through the data table; this stub inserts rows directly into either table.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri, "contacts"), null, values));
    }

    private String table(Uri uri, String contactsTable) {
        switch (matcher.match(uri)) {
            case CONTACTS:
                return contactsTable;
            case PHONES:
                return "phones";
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns MIME types, and it also serves update and delete; this stub
        // returns null and throws on both.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not served by the contacts stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not served by the contacts stand-in");
    }
}
