/*
 * Keeps the paths of output files in a single SQLite table whose rows get a growing id. getMedias
 * reads every row back in id order, insertMedia adds a path and leaves the id to SQLite,
 * updateMedia rewrites a path by id, and deleteMedia removes rows by path. The schema is at
 * version 1, and onUpgrade changes nothing.
 */
package grant.wav.to.mp3.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import grant.wav.to.mp3.model.Media;

import java.util.ArrayList;

/**
 * The outputs of finished requests, oldest first.
 */
public class MediaDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "media.db";
    private static final String TABLE = "media";
    private static final String ID = "id";
    private static final String MEDIA_FILE_PATH = "media_file_path";

    public MediaDB(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so ordering by id stays
        // the same as insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MEDIA_FILE_PATH + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Media> getMedias() {
        ArrayList<Media> medias = new ArrayList<>();
        // Ordering by ID gives the oldest first; indexes 0 and 1 below follow this projection's
        // column order.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{ID, MEDIA_FILE_PATH}, null, null, null, null, ID)) {
            while (cursor.moveToNext()) {
                Media media = new Media();
                media.ID = cursor.getLong(0);
                media.MEDIA_FILE_PATH = cursor.getString(1);
                medias.add(media);
            }
        }
        return medias;
    }

    public void insertMedia(Media media, Context context) {
        ContentValues values = new ContentValues();
        values.put(MEDIA_FILE_PATH, media.MEDIA_FILE_PATH);
        // No id is put, so SQLite assigns one; the passed Media keeps whatever ID it had.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void updateMedia(Media media) {
        ContentValues values = new ContentValues();
        values.put(MEDIA_FILE_PATH, media.MEDIA_FILE_PATH);
        // Only the row whose id equals media.ID changes; when no row matches, nothing is written.
        getWritableDatabase().update(TABLE, values, ID + " = ?", new String[]{String.valueOf(media.ID)});
    }

    // every row of the file goes, so that no duplicate of it stays listed
    public void deleteMedia(Media media) {
        // media.ID plays no part here; the match is on the path text alone.
        getWritableDatabase().delete(TABLE, MEDIA_FILE_PATH + " = ?", new String[]{media.MEDIA_FILE_PATH});
    }
}
