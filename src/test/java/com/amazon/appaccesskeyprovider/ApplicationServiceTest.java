/*
 * Binds ApplicationService under Robolectric and drives its binder with hand-built parcels, faking
 * the caller's uid with ShadowBinder and its package with ShadowPackageManager. getToken sends
 * transaction 1 with only the interface token and reads a string. certifySignature sends
 * transaction 2 with a scope string and a binder and reads an int as a boolean. The tests cover
 * three callers: a uid with no package name gets null and false, another package is refused, and
 * the expected package signed with the test certificate is refused, each with its own
 * SecurityException message.
 */
package com.amazon.appaccesskeyprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.appaccesskeyprovider.service.ApplicationService;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationServiceTest {
  private static final String DESCRIPTOR = "com.amazon.appaccesskeyprovider.IApplicationService";
  private static final String EXPECTED_CALLER = "com.amazon.firetv.youtube";
  /**
   * Every transaction in these tests appears to come from this uid.
   */
  private static final int CALLER_UID = 10123;
  // a self-signed EC certificate made for this test, DER in base64
  private static final String TEST_CERTIFICATE = "MIIBdTCCARugAwIBAgIUbPh8ND934AIcpQNejnA1/+VXxAowCgYIKoZIzj0EAwIwDzENMAsGA1UEAwwEdGVzdDAgFw0yNjEyMTYxMjUxMjVaGA8yMTI2MTEyMjEyNTEyNVowDzENMAsGA1UEAwwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABFZrqt7NxEv4rdiH56FBNP/9RzMYk6T5fr47ZTyNamR2i7uirfb4ExkuS9wg+1y6U/IJc4+sw3e9/JqoQADvXXKjUzBRMB0GA1UdDgQWBBSYiV14N0wCp6ndL6Pr3MNBp/qQ9jAfBgNVHSMEGDAWgBSYiV14N0wCp6ndL6Pr3MNBp/qQ9jAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQCk22fm44UnwdYheaMXTomxcYd6Q4iqbnjAEnR2/N1LBAIgJLtuFMQy2OhmLqOpimyNMuj91q5A1pWISafpAVAWR/4=";

  private IBinder binder;
  private ShadowPackageManager packageManager;

  @Before
  public void bind() {
    binder = Robolectric.buildService(ApplicationService.class).create().get().onBind(new Intent());
    packageManager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // Set after binding and before any call, and no package is mapped to the uid until a test maps
    // one.
    ShadowBinder.setCallingUid(CALLER_UID);
  }

  private String getToken() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(DESCRIPTOR);
    // AIDL numbers methods from FIRST_CALL_TRANSACTION, which is 1, and flags 0 make this a
    // two-way call whose reply is filled in.
    binder.transact(1, data, reply, 0);
    reply.setDataPosition(0);
    // The reply is rewound before reading, and readException rethrows any exception the service
    // wrote; this is how the refusal tests see a SecurityException.
    reply.readException();
    return reply.readString();
  }

  private boolean certifySignature(String certScope) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(DESCRIPTOR);
    data.writeString(certScope);
    // A fresh local Binder fills the binder argument, and the test never uses it again.
    data.writeStrongBinder(new Binder());
    binder.transact(2, data, reply, 0);
    reply.setDataPosition(0);
    reply.readException();
    // AIDL writes a boolean as the int 1 or 0.
    return reply.readInt() == 1;
  }

  @Test
  public void callerWithNoPackageNameGetsNothing() throws RemoteException {
    // With no package name for the uid, the service answers with null and false instead of
    // throwing.
    assertNull(getToken());
    assertEquals(false, certifySignature("scope"));
  }

  @Test
  public void callerUnderAnotherPackageNameIsRefused() {
    packageManager.setNameForUid(CALLER_UID, "com.example.other");
    assertEquals("Caller is not YouTube",
        assertThrows(SecurityException.class, this::getToken).getMessage());
    assertEquals("Caller is not YouTube",
        assertThrows(SecurityException.class, () -> certifySignature("scope")).getMessage());
  }

  @Test
  public void expectedPackageSignedWithAnotherCertificateIsRefused() {
    PackageInfo caller = new PackageInfo();
    caller.packageName = EXPECTED_CALLER;
    caller.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(TEST_CERTIFICATE))};
    // Both steps are needed: the installed PackageInfo carries the signature to check, and the uid
    // mapping names the caller.
    packageManager.installPackage(caller);
    packageManager.setNameForUid(CALLER_UID, EXPECTED_CALLER);

    assertEquals("Caller is not the official YouTube app",
        assertThrows(SecurityException.class, this::getToken).getMessage());
    assertEquals("Caller is not the official YouTube app",
        assertThrows(SecurityException.class, () -> certifySignature("scope")).getMessage());
  }
}
