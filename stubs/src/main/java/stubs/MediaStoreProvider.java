/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: indexes
 * the files of one folder by kind (image, audio, video, from the mime type of the file name) into
 * in-memory SQLite tables and answers queries on MediaStore.{Images,Audio,Video}.Media
 * .EXTERNAL_CONTENT_URI from them.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	public MediaStoreProvider(File folder) {
		for (String kind : new String[] {"images", "audio", "video"})
			db.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, title TEXT, _size INTEGER)");
		// Sorted, so that the row ids follow the file names.
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String mime = URLConnection.guessContentTypeFromName(f.getName());
			String kind = mime == null ? "" : mime.split("/")[0];
			if (!kind.matches("image|audio|video"))
				continue;
			ContentValues values = new ContentValues();
			values.put("_data", f.getAbsolutePath());
			values.put("mime_type", mime);
			values.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
			values.put("_size", f.length());
			db.insert(kind.equals("image") ? "images" : kind, null, values);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// content://media/external/<images|audio|video>/media
		return db.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, whereas Android's MediaStore gives a MIME type for its URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes all throw in this stub, whereas Android's MediaStore supports them.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
