/*
 * Defines a one-method Binder callback that delivers a signature string. It also provides a helper
 * that turns a raw IBinder into a usable callback, and a proxy that sends the call across
 * processes as transaction 1.
 */
package com.amazon.appaccesskeyprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICertificationSignCallback extends IInterface {
   void onCertificateSigned(String signature) throws RemoteException;

   public static abstract class CertificationSignCallbackStub extends Binder implements ICertificationSignCallback {
      public static ICertificationSignCallback asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.amazon.appaccesskeyprovider.ICertificationSignCallback");
            // A local implementation registered under this descriptor is returned as is; any other
            // binder is wrapped in a proxy.
            return iin instanceof ICertificationSignCallback ? (ICertificationSignCallback)iin : new CertificationSignCallbackProxy(obj);
         }
      }

      private static class CertificationSignCallbackProxy implements ICertificationSignCallback {
         private IBinder remote;

         CertificationSignCallbackProxy(IBinder iBinder) {
            this.remote = iBinder;
         }

         public void onCertificateSigned(String signature) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.amazon.appaccesskeyprovider.ICertificationSignCallback");
               _data.writeString(signature);
               // Flags 0 make the call wait for a reply, so readException can rethrow an exception
               // the remote side reported; the finally block recycles both parcels whether the
               // call succeeds or fails.
               this.remote.transact(1, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
