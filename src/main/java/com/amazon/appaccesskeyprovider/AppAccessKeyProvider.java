/*
 * Exposes two SQLite tables, app_access_key and settings, through content URIs whose authority is
 * this class's Java package. Every data operation first requires the database helper that onCreate
 * sets up. It then maps the URI to a code with one shared UriMatcher and runs the SQL on that
 * code's table. Only the whole-table codes 1 and 10 read or change rows, while the id codes 2 and
 * 20 are recognised only by getType. Writes notify observers when something changed, and queries
 * register the request URI on the returned cursor so it hears those notifications.
 */
package com.amazon.appaccesskeyprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AppAccessKeyProvider extends ContentProvider {

  /**
   * The package name is read at class load, so the authority in every URI follows the Java package
   * rather than a separate constant.
   */
  static final String packageName;
  static final Uri appAccessKeyUri;
  static final Uri settingsUri;
  private static final UriMatcher uriMatcher;

  private DatabaseHelper dbHelper;

  static {
    packageName = AppAccessKeyProvider.class.getPackage().getName();
    appAccessKeyUri = Uri.parse("content://" + packageName + "/app_access_key");
    settingsUri = Uri.parse("content://" + packageName + "/settings");
    // Codes 1 and 10 match the bare table paths, and 2 and 20 match a table path followed by a
    // numeric id. Any other URI yields NO_MATCH, which is -1.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(packageName, "app_access_key", 1);
    uriMatcher.addURI(packageName, "app_access_key/#", 2);
    uriMatcher.addURI(packageName, "settings", 10);
    uriMatcher.addURI(packageName, "settings/#", 20);
  }

  private int matchUri(Uri uri) {
    return uriMatcher.match(uri);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // A null helper means onCreate ran without a context, so no database was ever opened.
    if (getContext() == null || dbHelper == null) {
      throw new IllegalStateException("delete:null context or db:" + uri);
    }
    int matchCode = matchUri(uri);
    if (matchCode == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int affectedRows;
    switch (matchCode) {
      case 1 : {
        // With a null selection, SQLiteDatabase.delete has no WHERE clause and removes every row
        // of the table.
        affectedRows = db.delete("app_access_key", selection, selectionArgs);
        // Observers are notified only when at least one row was removed.
        if (affectedRows > 0) {
          getContext().getContentResolver().notifyChange(uri, null);
        }
        return affectedRows;
      }
      case  10: {
        affectedRows = db.delete("settings", selection, selectionArgs);
        if (affectedRows > 0) {
          getContext().getContentResolver().notifyChange(uri, null);
        }
        return affectedRows;
      }
    }
    // The id codes 2 and 20 pass the match check but have no case, so they end here with -1 and
    // nothing is deleted.
    return -1;
  }

  @Override
  public String getType(Uri uri) {
    int matchCode = matchUri(uri);
    if (matchCode == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // The dir types describe the whole-table URIs and the item types describe the id URIs. The
    // final else cannot be reached, because every registered code is handled and NO_MATCH already
    // threw.
    if (matchCode == 1) {
      return "vnd.amazon.cursor.dir/appaccesskey";
    } else if (matchCode == 2) {
      return "vnd.amazon.cursor.item/appaccesskey";
    } else if (matchCode == 10) {
      return"vnd.amazon.cursor.dir/settings";
    } else if (matchCode == 20) {
      return"vnd.amazon.cursor.item/settings";
    } else {
      return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (getContext() == null || dbHelper == null) {
      throw new IllegalStateException("insert:null context or db:" + uri);
    }
    int matchCode = matchUri(uri);
    if (matchCode == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Uri newUri;
    switch (matchCode) {
      case 1 : {
        long newId = db.insert("app_access_key", null, values);
        // SQLiteDatabase.insert reports failure as -1, for example when a NOT NULL column is
        // absent from values, and the caller then gets null instead of a URI.
        if (newId == -1) {
          return null;
        }
        newUri = ContentUris.withAppendedId(appAccessKeyUri, newId);
        if (newUri != null) {
          getContext().getContentResolver().notifyChange(newUri, null);
        }
        return newUri;
      }
      case  10: {
        long newId = db.insert("settings", null, values);
        if (newId == -1) {
          return null;
        }
        newUri = ContentUris.withAppendedId(settingsUri, newId);
        if (newUri != null) {
          getContext().getContentResolver().notifyChange(newUri, null);
        }
        return newUri;
      }
    }
    // The id codes 2 and 20 reach this point, so inserting through an id URI always yields null.
    return null;
  }

  @Override
  public boolean onCreate() {
    // Returning false leaves dbHelper null, and every data operation then throws
    // IllegalStateException.
    Context context = getContext();
    if (context != null) {
      dbHelper = new DatabaseHelper(context);
      return true;
    }
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String tableName;
    if (getContext() == null || dbHelper == null) {
      throw new IllegalStateException("query:null context or db:" + uri);
    }
    // There is no separate NO_MATCH test here, because the default branch throws both for it and
    // for the id codes 2 and 20.
    int matchCode = matchUri(uri);
    SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
    switch (matchCode) {
      case 1: {
        tableName = "app_access_key";
        break;
      }
      case 10: {
        tableName = "settings";
        break;
      }
      default: {
        throw new IllegalArgumentException("Unknown URI " + uri);
      }
    }
    sqLiteQueryBuilder.setTables(tableName);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // Building the cursor holds the helper's monitor, so queries through this helper run this step
    // one at a time.
    synchronized (dbHelper) {
      // No groupBy or having clause is used. The caller's selection and sortOrder go to SQLite as
      // given, with selectionArgs bound to its ? placeholders.
      Cursor cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
      // Registering the request URI lets this cursor observe the notifyChange calls that delete,
      // insert and update make for the same table.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
      return cursor;
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int matchCode;
    if (getContext() == null || dbHelper == null) {
      throw new IllegalStateException("update:null context or db:" + uri);
    }
    matchCode = matchUri(uri);
    if (matchCode == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count;
    switch (matchCode) {
      case 1 : {
        count = db.update("app_access_key", values, selection, selectionArgs);
        if (count > 0) {
          getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
      }
      case  10: {
        count = db.update("settings", values, selection, selectionArgs);
        if (count > 0) {
          getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
      }
      default:
        // The id codes 2 and 20 return -1 without touching the database.
        return -1;
    }
  }
}
