/*
 * Exercises the content provider at the appaccesskeyprovider authority through the application's
 * ContentResolver under Robolectric, covering its two tables, app_access_key and settings. The
 * helper row builds the three columns an insert needs, and keyOf reads one row back by package
 * name as a string. The tests cover insert, query, update and delete, MIME types for table and
 * item URIs, a null URI when a required column is missing, and IllegalArgumentException for any
 * other path.
 */
package com.amazon.appaccesskeyprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAccessKeyProviderTest {
  private static final Uri KEYS = Uri.parse("content://com.amazon.appaccesskeyprovider/app_access_key");
  private static final Uri SETTINGS = Uri.parse("content://com.amazon.appaccesskeyprovider/settings");

  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  private static ContentValues row(String packageName, String key) {
    ContentValues values = new ContentValues();
    values.put("package_name", packageName);
    values.put("encrypted_key", key.getBytes());
    // The alias reuses the package name; insertWithoutRequiredColumnGivesNoUri removes it to show
    // the column is required.
    values.put("keystore_alias", packageName);
    return values;
  }

  private String keyOf(Uri table, String packageName) {
    try (Cursor cursor = resolver.query(table, null, "package_name=?", new String[] {packageName}, null)) {
      // An empty cursor means no row for that package, and returning null lets the delete checks
      // assert that a row is gone.
      if (!cursor.moveToFirst()) {
        return null;
      }
      // Checked only after a row is found, so a duplicate package row fails the test rather than
      // silently returning the first one.
      assertEquals(1, cursor.getCount());
      // The bytes written by row are read back as a string, so "k2" comes back as "k2", with the
      // default charset used on both sides.
      return new String(cursor.getBlob(cursor.getColumnIndex("encrypted_key")));
    }
  }

  @Test
  public void storesFindsUpdatesAndDeletesRowsInBothTables() {
    // Both tables run the same sequence, so the loop asserts that they behave alike.
    for (Uri table : new Uri[] {KEYS, SETTINGS}) {
      Uri first = resolver.insert(table, row("com.example.one", "k1"));
      Uri second = resolver.insert(table, row("com.example.two", "k2"));
      // Stripping the id from the returned URI must give back the table URI, so the new row's URI
      // is the table path plus one id.
      assertEquals(table, ContentUris.removeId(first));
      assertTrue(ContentUris.parseId(second) > ContentUris.parseId(first));
      assertEquals("k2", keyOf(table, "com.example.two"));

      ContentValues changed = new ContentValues();
      changed.put("encrypted_key", "k3".getBytes());
      assertEquals(1, resolver.update(table, changed, "package_name=?", new String[] {"com.example.two"}));
      assertEquals("k3", keyOf(table, "com.example.two"));
      // The other package still holds k1, which shows that the update touched only the matching
      // row.
      assertEquals("k1", keyOf(table, "com.example.one"));

      assertEquals(1, resolver.delete(table, "package_name=?", new String[] {"com.example.one"}));
      assertEquals(null, keyOf(table, "com.example.one"));
      // Deleting a row that no longer exists counts 0 and does not throw.
      assertEquals(0, resolver.delete(table, "package_name=?", new String[] {"com.example.one"}));
    }
  }

  @Test
  public void insertWithoutRequiredColumnGivesNoUri() {
    ContentValues values = row("com.example.one", "k1");
    values.remove("keystore_alias");
    assertEquals(null, resolver.insert(KEYS, values));
  }

  @Test
  public void typesTellDirectoriesFromItems() {
    assertEquals("vnd.amazon.cursor.dir/appaccesskey", resolver.getType(KEYS));
    assertEquals("vnd.amazon.cursor.item/appaccesskey", resolver.getType(ContentUris.withAppendedId(KEYS, 1)));
    assertEquals("vnd.amazon.cursor.dir/settings", resolver.getType(SETTINGS));
    assertEquals("vnd.amazon.cursor.item/settings", resolver.getType(ContentUris.withAppendedId(SETTINGS, 1)));
  }

  @Test
  public void unknownUrisAreRefused() {
    Uri unknown = Uri.parse("content://com.amazon.appaccesskeyprovider/unknown");
    assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, row("com.example.one", "k1")));
    assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
    assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
    assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
  }
}
