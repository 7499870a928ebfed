/*
 * Declares a five-call Binder interface and the Stub that serves it, unpacking each incoming
 * transaction and dispatching it to the matching abstract method. Each transaction code is
 * FIRST_CALL_TRANSACTION plus the method's index, so the caller and the server must share the same
 * method order. Every handled call checks the interface token, runs the method, writes the
 * no-exception header and then any result. Booleans travel as an int of 1 or 0, and unknown codes
 * fall through to Binder's own handling.
 */
package com.minotia.calltraffic;

/**
 * Binder interface for querying and controlling the current MINOTIA call from other processes. The
 * order of the methods fixes the transaction codes below.
 */
public interface IMinotiaCallTraffic extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.minotia.calltraffic.IMinotiaCallTraffic
{
/**
 * The interface token that callers write and that enforceInterface compares against;
 * INTERFACE_TRANSACTION also replies with it.
 */
private static final java.lang.String DESCRIPTOR = "com.minotia.calltraffic.IMinotiaCallTraffic";
/** Construct the stub at attach it to the interface. */
public Stub()
{
// Registering this object under DESCRIPTOR lets queryLocalInterface hand callers in the same
// process this object directly instead of going through a proxy.
this.attachInterface(this, DESCRIPTOR);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
// Answers the framework's descriptor query without running any interface method.
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_isInMinotiaCall:
{
// Throws SecurityException when the caller wrote a different interface token, so the method never
// runs for a mismatched caller.
data.enforceInterface(DESCRIPTOR);
boolean _result = this.isInMinotiaCall();
reply.writeNoException();
// The reader must decode the int as non-zero means true.
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_getCallStatus:
{
data.enforceInterface(DESCRIPTOR);
int _result = this.getCallStatus();
reply.writeNoException();
reply.writeInt(_result);
return true;
}
case TRANSACTION_isInPrivateCall:
{
data.enforceInterface(DESCRIPTOR);
boolean _result = this.isInPrivateCall();
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_handupPrivateCall:
{
data.enforceInterface(DESCRIPTOR);
// Void methods reply with the exception header only, so the caller reads nothing after it.
this.handupPrivateCall();
reply.writeNoException();
return true;
}
case TRANSACTION_acceptPrivateCall:
{
data.enforceInterface(DESCRIPTOR);
this.acceptPrivateCall();
reply.writeNoException();
return true;
}
}
// Codes outside the five below, such as the ping or dump codes, go to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
/**
 * Reordering or inserting methods changes these values and breaks callers built against the old
 * order.
 */
static final int TRANSACTION_isInMinotiaCall = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_getCallStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_isInPrivateCall = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_handupPrivateCall = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_acceptPrivateCall = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
}
public boolean isInMinotiaCall();
public int getCallStatus();
public boolean isInPrivateCall();
public void handupPrivateCall();
public void acceptPrivateCall();
}
