/*
 * Carries a result callback across process boundaries as a Parcelable. Writing it sends a binder,
 * created lazily as a HandlerCallbackStub on the first write. Reading it back through CREATOR
 * wraps that binder with IResultReceiver.Stub.asInterface. A result sent to the stub reaches
 * onResult, which subclasses override.
 */
package app.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableResultReceiver implements Parcelable {
    final boolean local;
    IResultReceiver receiver;
    final Handler handler = null;
    public static final Parcelable.Creator<ParcelableResultReceiver> CREATOR = new Parcelable.Creator<ParcelableResultReceiver>() {
        @Override // android.os.Parcelable.Creator
        public ParcelableResultReceiver createFromParcel(Parcel parcel) {
            return new ParcelableResultReceiver(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }
    };

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    class HandlerCallbackStub extends IResultReceiver.Stub {
        HandlerCallbackStub() {
        }

        @Override
        public void sendResult(int resultCode, Bundle resultData) {
            // With handler fixed at null, onResult is called directly on the thread that delivers
            // the binder call.
            Handler handler = ParcelableResultReceiver.this.handler;
            if (handler != null) {
                handler.post(new DeliverResultTask(resultCode, resultData));
                return;
            }
            ParcelableResultReceiver.this.onResult(resultCode, resultData);
        }
    }

    class DeliverResultTask implements Runnable {
        final Bundle resultData;
        final int resultCode;

        DeliverResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override // java.lang.Runnable
        public void run() {
            ParcelableResultReceiver.this.onResult(this.resultCode, this.resultData);
        }
    }

    ParcelableResultReceiver(Parcel parcel) {
        this.local = false;
        // A null binder in the parcel leaves receiver null, so a later writeToParcel creates a
        // fresh local stub.
        this.receiver = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
    }

    protected void onResult(int resultCode, Bundle resultData) {
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // The lock stops two concurrent writes from creating two stubs; every later write reuses
        // the same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new HandlerCallbackStub();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
