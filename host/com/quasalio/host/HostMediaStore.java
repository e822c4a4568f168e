/*
 * Keeps the Downloads entries as rows of an in-memory SQLite table and each entry's bytes as a
 * file named by its id under the cache directory. A URI that ends in a number is one entry, which
 * is picked by _ID; any other URI is the collection, which is picked by the caller's selection.
 * insert returns such an item URI, and query, update, delete, getType and openFile then recognise
 * it. Both insert and update store a copy with RELATIVE_PATH normalised. The entries last only
 * until shutdown closes the database.
 */
package com.quasalio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Host part, standing in for the OS's media store (authority "media"), which Robolectric lacks:
 * the Downloads collection is an SQLite table and each entry's bytes a file, so that query, insert,
 * update, delete and openFile work on real entries. RELATIVE_PATH gets a trailing "/", as the
 * real media store stores it. Each change is printed.
 */
public class HostMediaStore extends ContentProvider {
  private static final String TABLE = "downloads";
  private SQLiteDatabase db;
  private File dir;

  @Override
  public boolean onCreate() {
    // A null path gives an in-memory database, so nothing outlives this provider.
    db = SQLiteDatabase.create(null);
    // AUTOINCREMENT keeps deleted ids from being handed out again, which matters because ids also
    // name the byte files. IS_PENDING is 0 unless a value is given.
    db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, " + MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, "
        + MediaStore.MediaColumns.MIME_TYPE + " TEXT, " + MediaStore.MediaColumns.IS_PENDING + " INTEGER DEFAULT 0)");
    dir = new File(getContext().getCacheDir(), "media-store");
    dir.mkdirs();
    return true;
  }

  @Override
  public void shutdown() {
    db.close();
  }

  private static boolean isItem(Uri uri) {
    // An item URI such as .../downloads/7 ends in digits; a collection URI ends in a name.
    return uri.getLastPathSegment().matches("\\d+");
  }

  private static String where(Uri uri, String selection) {
    // For an item, the caller's selection is replaced by "_id=7".
    return isItem(uri) ? MediaStore.MediaColumns._ID + "=" + ContentUris.parseId(uri) : selection;
  }

  private static ContentValues normalized(ContentValues values) {
    // The caller's values are copied and left unchanged. "Download/App" becomes "Download/App/"; a
    // path that already ends in "/", or a missing one, stays as it is.
    ContentValues copy = new ContentValues(values);
    String path = copy.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    if (path != null && !path.endsWith("/")) copy.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/");
    return copy;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues entry = normalized(values);
    // The new row id is appended to the collection URI, so the first insert returns
    // .../downloads/1, which the other methods treat as an item.
    Uri item = ContentUris.withAppendedId(uri, db.insertOrThrow(TABLE, null, entry));
    System.out.println("host: media store: added " + item + " " + entry);
    return item;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int count = db.update(TABLE, normalized(values), where(uri, selection), selectionArgs);
    // The values are printed as the caller gave them, not as they were stored.
    System.out.println("host: media store: updated " + uri + " " + values + " (" + count + ")");
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // An item's byte file is removed before its row. A missing file is not an error, because
    // File.delete only returns false.
    if (isItem(uri)) new File(dir, uri.getLastPathSegment()).delete();
    int count = db.delete(TABLE, where(uri, selection), selectionArgs);
    System.out.println("host: media store: deleted " + uri + " (" + count + ")");
    return count;
  }

  @Override
  public String getType(Uri uri) {
    // getType goes through query. For an item it returns that row's MIME type, and for a
    // collection the first row's; with no rows it returns null.
    try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only single entries have bytes. The file is the entry's id under dir, opened in the given
    // mode.
    if (!isItem(uri)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
  }
}
