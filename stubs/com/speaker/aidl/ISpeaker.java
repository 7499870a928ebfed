// Stand-in for the AIDL interface of the outside speech app com.speaker (action com.speaker.SPEAKERSERVICE), written from this app's callers.
package com.speaker.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeaker extends IInterface {

    public static abstract class Stub extends Binder implements ISpeaker {
        private static final String DESCRIPTOR = "com.speaker.aidl.ISpeaker";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISpeaker asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISpeaker) {
                return (ISpeaker) iin;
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
                case TRANSACTION_registerListener:
                    data.enforceInterface(DESCRIPTOR);
                    this.registerListener(ISpeakerListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_speak: {
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    this.speak(text, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_speakTo: {
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    boolean interrupt = data.readInt() != 0;
                    this.speakTo(text, interrupt, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pause:
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resume:
                    data.enforceInterface(DESCRIPTOR);
                    this.resume();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISpeaker {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(ISpeakerListener listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                send(TRANSACTION_registerListener, data);
            }

            @Override
            public void speak(String text, boolean interrupt) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeInt(interrupt ? 1 : 0);
                send(TRANSACTION_speak, data);
            }

            @Override
            public void speakTo(String text, boolean interrupt, String id) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeInt(interrupt ? 1 : 0);
                data.writeString(id);
                send(TRANSACTION_speakTo, data);
            }

            @Override
            public void stop() throws RemoteException {
                send(TRANSACTION_stop, start());
            }

            @Override
            public void pause() throws RemoteException {
                send(TRANSACTION_pause, start());
            }

            @Override
            public void resume() throws RemoteException {
                send(TRANSACTION_resume, start());
            }
        }

        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_speakTo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 5;
    }

    public void registerListener(ISpeakerListener listener) throws RemoteException;

    public void speak(String text, boolean interrupt) throws RemoteException;

    public void speakTo(String text, boolean interrupt, String id) throws RemoteException;

    public void stop() throws RemoteException;

    public void pause() throws RemoteException;

    public void resume() throws RemoteException;
}
