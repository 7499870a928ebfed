// Stand-in for the AIDL interface of the outside speech app com.speaker (its events to a client), written from this app's callers.
package com.speaker.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeakerListener extends IInterface {

    public static abstract class Stub extends Binder implements ISpeakerListener {
        private static final String DESCRIPTOR = "com.speaker.aidl.ISpeakerListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISpeakerListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISpeakerListener) {
                return (ISpeakerListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStart:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStart(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    this.onProgress(id, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    this.onResult(id, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    this.onError(data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISpeakerListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, String id, Object arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    if (arg instanceof Integer) {
                        data.writeInt((Integer) arg);
                    } else if (arg instanceof String) {
                        data.writeString((String) arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStart(String id) throws RemoteException {
                call(TRANSACTION_onStart, id, null);
            }

            @Override
            public void onProgress(String id, int progress) throws RemoteException {
                call(TRANSACTION_onProgress, id, progress);
            }

            @Override
            public void onResult(String id, String message) throws RemoteException {
                call(TRANSACTION_onResult, id, message);
            }

            @Override
            public void onError(String id) throws RemoteException {
                call(TRANSACTION_onError, id, null);
            }
        }

        static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 3;
    }

    public void onStart(String id) throws RemoteException;

    public void onProgress(String id, int progress) throws RemoteException;

    public void onResult(String id, String message) throws RemoteException;

    public void onError(String id) throws RemoteException;
}
