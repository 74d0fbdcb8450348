package com.amazon.appaccesskeyprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.appaccesskeyprovider.service.SystemApplicationService;

import java.security.Security;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SystemApplicationServiceTest {
  private static final String DESCRIPTOR = "com.amazon.appaccesskeyprovider.ISystemApplicationService";
  private static final String PERMISSION = "com.amazon.permission.RESET_PASSWORD";

  private IBinder binder;

  @Before
  public void bind() {
    Security.addProvider(new AndroidKeyStoreProvider());
    binder = Robolectric.buildService(SystemApplicationService.class).create().get().onBind(new Intent());
  }

  private boolean saveToken(byte[] token, String packageName) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(DESCRIPTOR);
    data.writeByteArray(token);
    data.writeString(packageName);
    binder.transact(1, data, reply, 0);
    reply.setDataPosition(0);
    reply.readException();
    return reply.readInt() == 1;
  }

  private byte[] getEncryptedKey(String packageName) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(DESCRIPTOR);
    data.writeString(packageName);
    binder.transact(2, data, reply, 0);
    reply.setDataPosition(0);
    reply.readException();
    // createByteArray gives null when the service wrote a null array, and nothingSavedLoadsNull
    // relies on that.
    return reply.createByteArray();
  }

  private byte[][] storedKeys(String packageName) {
    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://com.amazon.appaccesskeyprovider/settings"), null,
        "package_name=?", new String[] {packageName}, null)) {
      // The array is sized from the row count and filled in cursor order, so a replaced token
      // shows up as a length of 1, not 2.
      byte[][] keys = new byte[cursor.getCount()][];
      for (int i = 0; cursor.moveToNext(); i++) {
        keys[i] = cursor.getBlob(cursor.getColumnIndex("encrypted_key"));
      }
      return keys;
    }
  }

  @Test
  public void savedTokensLoadBackEncryptedAtRest() throws RemoteException {
    // Granting the permission to the application lets the service's check pass, and
    // callersWithoutThePermissionAreRefused leaves it out to see the refusal.
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    byte[] one = "token-one".getBytes();
    byte[] two = "token-two".getBytes();
    assertEquals(true, saveToken(one, "com.example.one"));
    assertEquals(true, saveToken(two, "com.example.two"));

    assertArrayEquals(one, getEncryptedKey("com.example.one"));
    assertArrayEquals(two, getEncryptedKey("com.example.two"));
    // The stored blob differs from the plain bytes while getEncryptedKey still returns the plain
    // bytes, which shows the service transforms the token before storing it.
    assertFalse(Arrays.equals(one, storedKeys("com.example.one")[0]));
  }

  @Test
  public void savingAgainReplacesTheToken() throws RemoteException {
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    saveToken("old".getBytes(), "com.example.one");
    assertEquals(true, saveToken("new".getBytes(), "com.example.one"));

    assertArrayEquals("new".getBytes(), getEncryptedKey("com.example.one"));
    // A single row shows the second save replaced the first instead of adding another.
    assertEquals(1, storedKeys("com.example.one").length);
  }

  @Test
  public void nothingSavedLoadsNull() throws RemoteException {
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    assertNull(getEncryptedKey("com.example.none"));
  }

  @Test
  public void callersWithoutThePermissionAreRefused() {
    assertThrows(SecurityException.class, () -> saveToken("token".getBytes(), "com.example.one"));
    assertThrows(SecurityException.class, () -> getEncryptedKey("com.example.one"));
  }
}
