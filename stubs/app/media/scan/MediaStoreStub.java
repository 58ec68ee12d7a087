package app.media.scan;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for Android's media provider, which Robolectric does not have. It is used by the tests
 * and the example only: they register it under MediaStore.AUTHORITY and fill it through insert.
 * Rows live in an in-memory SQLite database, one table per URI that MediaLoader queries, and
 * query runs the caller's projection, selection and sort order on that table.
 */
public class MediaStoreStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER,"
                + " _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER,"
                + " mime_type TEXT, description TEXT, isprivate INTEGER, latitude REAL,"
                + " longitude REAL, datetaken INTEGER, mini_thumb_magic INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER,"
                + " _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER,"
                + " mime_type TEXT, duration INTEGER, artist TEXT, album TEXT, resolution TEXT,"
                + " description TEXT, isprivate INTEGER, tags TEXT, category TEXT, language TEXT,"
                + " latitude REAL, longitude REAL, datetaken INTEGER, mini_thumb_magic INTEGER,"
                + " bucket_id TEXT, bucket_display_name TEXT, bookmark INTEGER)");
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, _data TEXT,"
                + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return "images";
        }
        if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            return "video";
        }
        if (uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)) {
            return "video_thumbnails";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    /**
     * In this stub every URI gives null, unlike Android's media provider, which reports a MIME
     * type for its content URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and returns 0, unlike Android's media provider, which removes the matching
     * rows and returns their count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Changes nothing and returns 0, unlike Android's media provider, which updates the matching
     * rows and returns their count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
