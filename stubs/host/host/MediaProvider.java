// Stand-in for Android's media provider (authority "media", MediaStore): indexes the files on external storage in SQLite, answers queries on its video, audio, images and files tables, and opens an item's file (a photo's thumbnail is decoded from it).
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
                + " _size INTEGER, date_added INTEGER, mime_type TEXT)");
        for (String t : new String[]{"video", "audio", "image"})
            db.execSQL("CREATE VIEW " + t + " AS SELECT * FROM file WHERE mime_type LIKE '" + t + "/%'");
        return true;
    }

    /** content://media/external/{video,audio,images}/media and content://media/external/file; the sort order may end in "limit off,n". */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Every query rescans external storage, but a path already indexed keeps its first row, so
        // sizes never update and deleted files stay listed; an item URI's id is not used as a
        // filter, unlike Android's provider.
        scan(Environment.getExternalStorageDirectory());
        String table = uri.getPathSegments().get(1).replace("images", "image");
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    /** content://media/external/images/media/ID: the item's file, read-only. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = item(uri, "_data");
        if (path == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private String item(Uri uri, String column) {
        try (Cursor c = db.query("file", new String[]{column}, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
                continue;
            }
            String name = f.getName();
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", name);
            v.put("title", name.replaceFirst("\\.[^.]*$", ""));
            v.put("_size", f.length());
            v.put("date_added", f.lastModified() / 1000);
            v.put("mime_type", URLConnection.guessContentTypeFromName(name));
            db.insertWithOnConflict("file", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    @Override
    public synchronized String getType(Uri uri) { return item(uri, "mime_type"); }

    /**
     * Insert gives null and delete and update change nothing and give 0 here, whereas Android's
     * provider stores such changes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
