/*
 * Declares a Binder interface for storing a token per package and reading key bytes back per
 * package. The nested stub decodes transactions and calls the abstract methods. Code 1 carries a
 * byte array followed by a package name for saveToken. Code 2 carries a package name for
 * getEncryptedKey.
 */
package com.amazon.appaccesskeyprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemApplicationService extends IInterface {
   byte[] getEncryptedKey(String packageName);

   boolean saveToken(byte[] token, String packageName);

   public static abstract class SystemApplicationServiceStub extends Binder implements ISystemApplicationService {
      public SystemApplicationServiceStub() {
         this.attachInterface(this, "com.amazon.appaccesskeyprovider.ISystemApplicationService");
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch (code) {
            case 1:
               data.enforceInterface("com.amazon.appaccesskeyprovider.ISystemApplicationService");
               byte[] _arg0 = data.createByteArray();
               String _arg1 = data.readString();
               boolean _result = this.saveToken(_arg0, _arg1);
               reply.writeNoException();
               // The boolean travels as an int, 1 for true and 0 for false, and the caller must
               // read an int to match.
               reply.writeInt(_result ? 1 : 0);
               return true;
            case 2:
               data.enforceInterface("com.amazon.appaccesskeyprovider.ISystemApplicationService");
               String _packageName = data.readString();
               byte[] _encryptedKey = this.getEncryptedKey(_packageName);
               reply.writeNoException();
               // A null result is written with length -1, which createByteArray on the reading
               // side turns back into null.
               reply.writeByteArray(_encryptedKey);
               return true;
            case INTERFACE_TRANSACTION:
               reply.writeString("com.amazon.appaccesskeyprovider.ISystemApplicationService");
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }
   }
}
