/*
 * Declares a Binder interface for fetching a token string and for asking for a signature over a
 * scope, with the result sent to a callback. The nested stub unpacks incoming transactions and
 * dispatches them to the abstract methods. Code 1 maps to getToken and code 2 to certifySignature.
 */
package com.amazon.appaccesskeyprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApplicationService extends IInterface {
   public boolean certifySignature(String v3CertScope, ICertificationSignCallback callback);

   public String getToken();

   public static abstract class ApplicationServiceStub extends Binder implements IApplicationService {
      public ApplicationServiceStub() {
         // Registering the descriptor lets queryLocalInterface hand this object straight back to
         // callers in the same process.
         this.attachInterface(this, "com.amazon.appaccesskeyprovider.IApplicationService");
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch (code) {
            case 1:
               data.enforceInterface("com.amazon.appaccesskeyprovider.IApplicationService");
               String _result = this.getToken();
               reply.writeNoException();
               reply.writeString(_result);
               return true;
            case 2:
               data.enforceInterface("com.amazon.appaccesskeyprovider.IApplicationService");
               String _arg0 = data.readString();
               // The scope string is read before the callback binder, so a client must write them
               // in that order; a null binder becomes a null callback.
               boolean _certified = this.certifySignature(_arg0, ICertificationSignCallback.CertificationSignCallbackStub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               reply.writeInt(_certified ? 1 : 0);
               return true;
            case INTERFACE_TRANSACTION:
               reply.writeString("com.amazon.appaccesskeyprovider.IApplicationService");
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }
   }
}
