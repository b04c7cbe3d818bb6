// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
// lacks. It serves CalendarContract.Calendars and Instances (CONTENT_URI/<begin>/<end>: one row
// per event overlapping that window, with its begin and end) over an in-memory SQLite database.
// Rows are added with insert() on Calendars.CONTENT_URI and Events.CONTENT_URI (events do not
// recur). Register it with
// Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY).
package com.zensarel.backend;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceCalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int INSTANCES = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        matcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        matcher.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER, "
                + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY, "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (matcher.match(uri)) {
            case CALENDARS:
                return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case INSTANCES:
                List<String> segments = uri.getPathSegments();
                List<String> args = new ArrayList<>();
                // The window's end, then its begin: an instance overlaps it when it starts before
                // the end and ends after the begin.
                args.add(segments.get(3));
                args.add(segments.get(2));
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
                String instances = "SELECT " + Events._ID + " AS " + Instances._ID + ", "
                        + Events._ID + " AS " + Instances.EVENT_ID + ", "
                        + Events.CALENDAR_ID + " AS " + Instances.CALENDAR_ID + ", "
                        + Events.TITLE + " AS " + Instances.TITLE + ", "
                        + Events.DTSTART + " AS \"" + Instances.BEGIN + "\", "
                        + Events.DTEND + " AS \"" + Instances.END + "\" FROM events"
                        + " WHERE " + Events.DTSTART + " < CAST(? AS INTEGER)"
                        + " AND " + Events.DTEND + " > CAST(? AS INTEGER)";
                String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                        + " FROM (" + instances + ")"
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE (" + selection + ")")
                        + " ORDER BY " + (TextUtils.isEmpty(sortOrder) ? "\"" + Instances.BEGIN + "\" ASC" : sortOrder);
                return db.rawQuery(sql, args.toArray(new String[args.size()]));
            default:
                throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            case CALENDARS:
                // The real calendar provider lets only sync adapters insert calendars; this stub
                // accepts any caller.
                return ContentUris.withAppendedId(uri, db.insertOrThrow("calendars", null, values));
            case EVENTS:
                // The real provider rejects an event with no time zone; this stub stores whatever
                // values it is given.
                return ContentUris.withAppendedId(uri, db.insertOrThrow("events", null, values));
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns MIME types here; this stub always returns null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real provider updates and deletes calendars and events, whereas this stub always
        // throws.
        throw new UnsupportedOperationException("update is not served by the calendar stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not served by the calendar stand-in");
    }
}
