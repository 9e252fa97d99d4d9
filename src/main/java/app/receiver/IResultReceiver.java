/*
 * Defines a one-way Binder interface with a single sendResult call. Stub is the receiving side.
 * asInterface hands back the local object when it lives in this process and otherwise wraps the
 * binder in Proxy. Proxy writes the result code and an optional Bundle into a parcel, which
 * Stub.onTransact reads back in the same order.
 */
package app.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void sendResult(int resultCode, Bundle resultData);

    abstract class Stub extends Binder implements IResultReceiver {
        public Stub() {
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * queryLocalInterface finds an object only if it attached this same descriptor, which the
         * Stub constructor does; any other binder is wrapped in a Proxy.
         */
        public static IResultReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IResultReceiver)) {
                return (IResultReceiver) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Calls in this code range must begin with the matching interface token, or
            // enforceInterface throws before any data is read.
            if (code >= 1 && code <= 16777215) {
                parcel.enforceInterface("android.support.v4.os.IResultReceiver");
            }
            // This code asks for the descriptor itself and is answered without calling sendResult.
            if (code == 1598968902) {
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, parcel, reply, flags);
            } else {
                sendResult(parcel.readInt(), (Bundle) ParcelHelper.readNullableParcelable(parcel, Bundle.CREATOR));
                return true;
            }
        }

        private static class Proxy implements IResultReceiver {
            private IBinder binder;

            Proxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void sendResult(int resultCode, Bundle resultData) {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    parcel.writeInt(resultCode);
                    // same layout as read back by Stub.onTransact: presence flag, then the bundle
                    if (resultData != null) {
                        parcel.writeInt(1);
                        resultData.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the remote sendResult,
                    // which is why no reply parcel is passed.
                    this.binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the remote side is gone, so there is nobody left to receive the result
                } finally {
                    parcel.recycle();
                }
            }
        }
    }

    abstract class ParcelHelper {
        /**
         * Returns null when the flag is 0, so a null Bundle survives the trip; any nonzero flag
         * counts as present.
         */
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
