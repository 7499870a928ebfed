/*
 * Defines a Binder IPC contract of eight calls: sending and requesting a number string, reading
 * and setting an enabled flag, reading a status string, querying active and ready states, and
 * choosing a relay mode. Stub is the service side, and onTransact unpacks each request Parcel,
 * calls the matching abstract method and writes the result. Proxy is the client side, and each of
 * its methods writes the interface token and arguments, transacts on the remote binder with that
 * method's code, then reads back the exception status and result. asInterface returns the local
 * Stub when one is registered in this process and a Proxy otherwise. Both sides must agree on the
 * descriptor string, the transaction codes and the order of values in each Parcel.
 */
package com.valtanor.mdsvideotraffic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdsVideoTraffic extends IInterface {

    /**
     * Service-side base class; a concrete service subclasses it and supplies the eight interface
     * methods, while the Binder plumbing here handles the parceling.
     */
    public static abstract class Stub extends Binder implements com.valtanor.mdsvideotraffic.IMdsVideoTraffic {
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it when the caller shares the process, letting calls skip Parcels
            // entirely.
            this.attachInterface(this, "com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
        }

        /**
         * A null binder yields null rather than a Proxy, so callers must check the result before
         * use.
         */
        public static com.valtanor.mdsvideotraffic.IMdsVideoTraffic asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // Non-null only when the binder is a local object attached under the same descriptor,
            // as the Stub constructor does.
            IInterface iInterface = obj.queryLocalInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
            if (iInterface != null && iInterface instanceof com.valtanor.mdsvideotraffic.IMdsVideoTraffic) {
                return (com.valtanor.mdsvideotraffic.IMdsVideoTraffic) iInterface;
            }

            // For a remote binder a fresh Proxy is created on every call; nothing is cached.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches on the TRANSACTION_ constants below, the same codes the Proxy sends.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by the first three boolean cases; the later cases use their own locals
            // instead.
            boolean bResult = false;
            switch (code) {
                // Answers the framework's descriptor query with the same string the constructor
                // attached, with no token check because no token is sent for this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    return true;
                }
                case TRANSACTION_pushnumber: {
                    // Reads and checks the token that Proxy writes first with writeInterfaceToken;
                    // a caller using another descriptor is rejected before any argument is read.
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    bResult = this.pushNumber(data.readString());
                    // The no-exception header must precede the result because Proxy calls
                    // readException before readInt; the write order here must mirror the read
                    // order there.
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and Proxy treats any non-zero value as true.
                    reply.writeInt(bResult ? 1 : 0);
                    return true;
                }
                case TRANSACTION_pullnumber: {
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    bResult = this.pullNumber(data.readString());
                    reply.writeNoException();
                    reply.writeInt(bResult ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isenabled: {
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    bResult = this.isEnabled();
                    reply.writeNoException();
                    reply.writeInt(bResult ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setenabled: {
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    // No return value, so the reply carries only the no-exception header; the
                    // Proxy reads nothing after it.
                    this.setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getstate: {
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    // The status string goes back as is; Parcel.writeString also accepts null,
                    // which the Proxy then reads back as null.
                    String status = this.getStatus();
                    reply.writeNoException();
                    reply.writeString(status);
                    return true;
                }
                case TRANSACTION_isActive: {
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    boolean active = this.isActive();
                    reply.writeNoException();
                    reply.writeInt(active ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setMode: {
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    // Decoded the same way as setEnabled: Proxy sends 1 for relay and 0 otherwise.
                    boolean isRelay = data.readInt() != 0;
                    boolean isSet = this.setMode(isRelay);
                    reply.writeNoException();
                    reply.writeInt(isSet ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isReady: {
                    data.enforceInterface("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    boolean ready = this.isReady();
                    reply.writeNoException();
                    reply.writeInt(ready ? 1 : 0);
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub that turns each interface call into a synchronous transaction on the
         * remote binder; flags 0 make the caller block until the reply arrives.
         */
        private static class Proxy implements com.valtanor.mdsvideotraffic.IMdsVideoTraffic {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean pushNumber(String phoneNumber) throws RemoteException {
                // Parcels come from a shared pool and must be recycled; the finally block returns
                // both even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag = false;
                try {
                    // The token goes first because the Stub's enforceInterface reads it before any
                    // argument.
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    data.writeString(phoneNumber);
                    remote.transact(Stub.TRANSACTION_pushnumber, data, reply, 0);
                    // Rethrows any exception the service side wrote in place of the no-exception
                    // header, so readInt only runs on success.
                    reply.readException();
                    // If transact or readException throws, flag is never assigned and the
                    // exception propagates instead of a false result.
                    flag = reply.readInt() != 0;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                return flag;
            }

            @Override
            public boolean pullNumber(String number) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag = false;
                try {
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    data.writeString(number);
                    remote.transact(Stub.TRANSACTION_pullnumber, data, reply, 0);
                    reply.readException();
                    flag = reply.readInt() != 0;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                return flag;
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag = false;
                try {
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    remote.transact(Stub.TRANSACTION_isenabled, data, reply, 0);
                    reply.readException();
                    flag = reply.readInt() != 0;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                return flag;
            }

            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // No result is read, but the reply Parcel is still needed so that readException
                // can surface a remote failure.
                try {
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setenabled, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public String getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    remote.transact(Stub.TRANSACTION_getstate, data, reply, 0);
                    reply.readException();
                    // Returning inside try is fine because readString has already produced the
                    // value before finally recycles the Parcel.
                    return reply.readString();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public boolean isActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag = false;
                try {
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    remote.transact(Stub.TRANSACTION_isActive, data, reply, 0);
                    reply.readException();
                    flag = reply.readInt() != 0;
                }finally {
                    data.recycle();
                    reply.recycle();
                }
                return flag;
            }

            @Override
            public boolean setMode(boolean isRelay) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag = false;
                try{
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    data.writeInt(isRelay ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setMode, data, reply, 0);
                    reply.readException();
                    flag = reply.readInt() != 0;
                }finally {
                    data.recycle();
                    reply.recycle();
                }
                return flag;
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag = false;
                try{
                    data.writeInterfaceToken("com.valtanor.mdsvideotraffic.IMdsVideoTraffic");
                    remote.transact(Stub.TRANSACTION_isReady, data, reply, 0);
                    reply.readException();
                    flag = reply.readInt() !=0;
                }finally {
                    data.recycle();
                    reply.recycle();
                }
                return flag;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, e.g. pushnumber is offset 0 and isReady
         * is offset 7; changing any offset breaks calls between peers that disagree on it. The
         * suffixes differ from the method names: getstate carries getStatus.
         */
        static final int TRANSACTION_pushnumber = IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_pullnumber = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_isenabled = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_setenabled = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_getstate = IBinder.FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_setMode = IBinder.FIRST_CALL_TRANSACTION + 6;

        static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 7;
    }

    /**
     * Returns whatever boolean the service reports for the given number; the Proxy sends the
     * string unchanged.
     */
    public boolean pushNumber(String number) throws android.os.RemoteException;

    public boolean pullNumber(String number) throws android.os.RemoteException;

    public boolean isEnabled() throws android.os.RemoteException;

    public void setEnabled(boolean enable) throws android.os.RemoteException;

    public String getStatus() throws android.os.RemoteException;

    public boolean isActive() throws android.os.RemoteException;

    public boolean setMode(boolean isRelay) throws android.os.RemoteException;

    public boolean isReady() throws android.os.RemoteException;

}
