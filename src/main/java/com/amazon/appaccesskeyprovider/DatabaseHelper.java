/*
 * Opens accesskey.db at schema version 3, which holds two tables of identical shape. Each has an
 * autoincrement id, a required package name, encrypted key blob and keystore alias, and an
 * optional IV blob. A new database gets both tables. Any version change drops and recreates the
 * key table and, when the target version is 3 or more, adds the settings table if it is absent.
 */
package com.amazon.appaccesskeyprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database file
   * is opened.
   */
  private static final int DATABASE_VERSION = 3;
  private static final String DATABASE_NAME = "accesskey.db";

  //access key table
  private static final String APP_ACCESS_KEY_TABLE = "app_access_key";
  private static final String PACKAGE_NAME = "package_name";
  private static final String ENCRYPTED_KEY = "encrypted_key";
  private static final String KEYSTORE_ALIAS = "keystore_alias";
  private static final String CIPHER_IV = "cipher_iv";

  //settings table
  private static final String SETTINGS_TABLE = "settings";


  private static final String KEY_TABLE_CREATE =
          " CREATE TABLE " + APP_ACCESS_KEY_TABLE + " ("
          + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + PACKAGE_NAME + " TEXT NOT NULL,"
          + ENCRYPTED_KEY + " BLOB NOT NULL,"
          + KEYSTORE_ALIAS + " TEXT NOT NULL,"
          + CIPHER_IV + " BLOB);";

  private static final String  SETTINGS_TABLE_CREATE =
          " CREATE TABLE " + SETTINGS_TABLE + " ("
          + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + PACKAGE_NAME + " TEXT NOT NULL,"
          + ENCRYPTED_KEY + " BLOB NOT NULL,"
          + KEYSTORE_ALIAS + " TEXT NOT NULL,"
          + CIPHER_IV + " BLOB);";

  /**
   * Has the same columns as SETTINGS_TABLE_CREATE but is tolerant of an existing table, because an
   * upgrading database may already contain settings.
   */
  private static final String  SETTINGS_TABLE_CREATE_IF_MISSING =
          " CREATE TABLE IF NOT EXISTS " + SETTINGS_TABLE + " ("
          + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + PACKAGE_NAME + " TEXT NOT NULL,"
          + ENCRYPTED_KEY + " BLOB NOT NULL,"
          + KEYSTORE_ALIAS + " TEXT NOT NULL,"
          + CIPHER_IV + " BLOB);";

  DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.i("AppAccessKeyProviderDb", "Creating app access key table and settings table.");
    db.execSQL(KEY_TABLE_CREATE);
    db.execSQL(SETTINGS_TABLE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i("AppAccessKeyProviderDb", "Update the database.");
    // Stored key rows do not survive an upgrade, because the table is dropped and rebuilt empty.
    // Rows in the settings table are kept.
    db.execSQL("DROP TABLE IF EXISTS "+APP_ACCESS_KEY_TABLE);
    Log.i("AppAccessKeyProviderDb", "Creating app access key table.");
    db.execSQL(KEY_TABLE_CREATE);
    // Since DATABASE_VERSION is 3, newVersion is 3 whenever this runs, so a database from version
    // 1 or 2 gains the settings table here.
    if (newVersion >= 3) {
      db.execSQL(SETTINGS_TABLE_CREATE_IF_MISSING);
    }
  }
}
