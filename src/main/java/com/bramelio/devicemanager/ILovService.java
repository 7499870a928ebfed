/*
 * Defines a Binder remote-call contract for device controls such as radios, ADB and MTP, a USB
 * disk mode, camera, LEDs, power, locking and clock. A client turns an IBinder into an ILovService
 * with Stub.asInterface. In the same process it gets the Stub subclass itself; otherwise it gets a
 * Proxy that writes the interface token and the arguments into a Parcel, sends them under a
 * numeric code, and reads back an exception header and a result. On the serving side,
 * Stub.onTransact matches the code, checks the token, reads the arguments in the same order and
 * calls the subclass's method. Proxy and onTransact must agree on code, argument order and types.
 */
package com.bramelio.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Declares the calls that Stub subclasses implement and that Proxy forwards. Extending IInterface
 * adds asBinder, which is how asInterface and Parcel writers get from a service object back to its
 * binder. The method list at the end of the interface is the whole contract. Only isUdiskOpened
 * and openOrCloseUisk declare RemoteException. That is why the other Proxy methods pass transport
 * failures through the rethrow helper instead of declaring them.
 */
public interface ILovService extends IInterface 
{
    /**
     * Server-side base: a service extends Stub, implements the abstract ILovService methods, and
     * hands the resulting binder out. The Binder framework then calls onTransact for each incoming
     * request. Stub turns the parcel back into a direct method call on the subclass, so the
     * subclass never touches Parcels itself.
     */
    public static abstract class Stub extends Binder implements ILovService
    {
        /**
         * The token each Proxy writes at the start of every request and the key under which the
         * constructor registers the local interface. enforceInterface compares incoming tokens
         * against it, and queryLocalInterface uses it to find a same-process implementation.
         * Changing it on only one side makes every remote call fail the token check.
         */
        private static final String DESCRIPTOR = "com.bramelio.devicemanager.ILovService";
        /**
         * One transaction code per method, covering the values 1 through 56 with each value used
         * once; the list is sorted by name, not by value. The same constant is sent by the Proxy
         * method and matched by the onTransact case of the same name. Because switch labels must
         * be distinct constants, two methods given the same value would fail to compile rather
         * than collide at run time. The next unused value is 57.
         */
        static final int TRANSACTION_destroyDevice = 9;
        static final int TRANSACTION_enableAdb = 22;
        static final int TRANSACTION_enableMtp = 24;
        static final int TRANSACTION_getBootTime = 25;
        static final int TRANSACTION_getCameraMode = 39;
        static final int TRANSACTION_getLedColor = 47;
        static final int TRANSACTION_getLedStatus = 46;
        static final int TRANSACTION_getMicrophoneChannel = 40;
        static final int TRANSACTION_goToSleep = 15;
        static final int TRANSACTION_isAdbConfirmSkiped = 36;
        static final int TRANSACTION_isAdbEnable = 21;
        static final int TRANSACTION_isAdbOpened = 30;
        static final int TRANSACTION_isAirplaneModeOn = 35;
        static final int TRANSACTION_isBluetoothEnabled = 41;
        static final int TRANSACTION_isCameraEnabled = 44;
        static final int TRANSACTION_isChargeNotLimit = 49;
        static final int TRANSACTION_isGPSEnabled = 43;
        static final int TRANSACTION_isIRCutEnabled = 38;
        static final int TRANSACTION_isInfraredOpen = 37;
        static final int TRANSACTION_isInstallCdromModeOpen = 51;
        static final int TRANSACTION_isJustCloseBacklightWhenSleep = 54;
        static final int TRANSACTION_isLaserLightEnabled = 45;
        static final int TRANSACTION_isMtpEnable = 23;
        static final int TRANSACTION_isMtpbOpened = 31;
        static final int TRANSACTION_isSystemUIPanelDragDownEnable = 5;
        static final int TRANSACTION_isUdiskOpened = 55;
        static final int TRANSACTION_isWifiEnabled = 42;
        static final int TRANSACTION_justCloseBacklightWhenSleep = 53;
        static final int TRANSACTION_lockDevice = 6;
        static final int TRANSACTION_openOrCloseAdb = 32;
        static final int TRANSACTION_openOrCloseMtp = 29;
        /**
         * The code name keeps the method's spelling, so a search for the Proxy method, the
         * interface declaration and the switch case all use openOrCloseUisk.
         */
        static final int TRANSACTION_openOrCloseUisk = 56;
        static final int TRANSACTION_resetDevice = 8;
        static final int TRANSACTION_setAirplaneModeOn = 34;
        static final int TRANSACTION_setBluetoothEnabled = 10;
        static final int TRANSACTION_setCameraEnabled = 13;
        static final int TRANSACTION_setCameraMode = 19;
        static final int TRANSACTION_setChargeNotLimit = 50;
        static final int TRANSACTION_setFlash = 26;
        static final int TRANSACTION_setGPSEnabled = 12;
        static final int TRANSACTION_setIRCutEnabled = 2;
        static final int TRANSACTION_setInfraredBrightness = 1;
        static final int TRANSACTION_setInstallCdromModeOpen = 52;
        static final int TRANSACTION_setLaserLightEnabled = 17;
        static final int TRANSACTION_setLedColor = 18;
        static final int TRANSACTION_setPasswordQuality = 28;
        static final int TRANSACTION_setSystemLedEnabled = 20;
        static final int TRANSACTION_setSystemUIPanelDragDownEnable = 4;
        static final int TRANSACTION_setTime = 27;
        static final int TRANSACTION_setWifiEnabled = 11;
        static final int TRANSACTION_shutdown = 14;
        static final int TRANSACTION_skipAdbConfirm = 33;
        static final int TRANSACTION_skipExteranlCameraConfirm = 48;
        static final int TRANSACTION_switchMicrophone = 3;
        static final int TRANSACTION_unlockDevice = 7;
        static final int TRANSACTION_wakeUp = 16;
        
        /**
         * Client-side forwarder used when the service lives in another process. Every method
         * follows one sequence: obtain a request and a reply Parcel, write the token, then the
         * arguments, transact synchronously, call readException, read the result if there is one,
         * and recycle both parcels in finally. The reply is read in exactly the layout onTransact
         * writes for the same code.
         */
        private static class Proxy
            implements ILovService
        {
            /**
             * The remote service binder, assigned once by the constructor and used for every
             * transaction this proxy sends; the proxy keeps no other state.
             */
            private IBinder mRemote;

            /**
             * Called only from Stub.asInterface, after queryLocalInterface found no ILovService
             * registered locally under DESCRIPTOR.
             */
            Proxy(IBinder iBinder)
            {
                mRemote = iBinder;
            }

            /**
             * Returns the wrapped remote binder rather than the proxy. Writing this object into
             * another Parcel then passes along the reference to the real service.
             */
            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Sends the code with only the token. Nothing is read after readException, matching
             * the case in onTransact, which writes just the no-exception header. The call blocks
             * until the server's destroyDevice has returned.
             */
            @Override
            public void destroyDevice() {
                try {
                    // parcel carries the request and parcel2 receives the reply; both come from
                    // Parcel's pool and go back to it in the finally block below.
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        // The token must be the first thing written, because enforceInterface on
                        // the serving side reads it before any argument.
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        // A flags value of 0 makes this a two-way call: the thread waits here
                        // until onTransact has finished filling parcel2.
                        this.mRemote.transact(TRANSACTION_destroyDevice, parcel, parcel2, 0);
                        // Throws the exception the server encoded in the reply header, if any.
                        // Otherwise it moves the read position past the header so a result would
                        // be read next.
                        parcel2.readException();
                    } finally {
                        // Recycling happens whether or not transact or readException threw, so a
                        // failed call still returns both parcels to the pool. Results are copied
                        // into locals before this block runs, so nothing is read after recycle.
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    // Catches RemoteException from transact and whatever readException raised, and
                    // passes the same object on. The throw keyword is only there for the compiler,
                    // since rethrow itself never returns normally.
                    throw rethrow(thrown);
                }
            }

            /**
             * Sends true as 1 and false as 0. The result starts as true and is cleared only when
             * the reply int is 0, so any nonzero reply counts as success: a reply of 1 gives true,
             * 0 gives false. This is the same outcome as the readInt() != 0 test in the is*
             * getters.
             */
            public boolean enableAdb(boolean isAdbEnable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        // onTransact turns this int back into a boolean with data.readInt() != 0,
                        // so the 1/0 encoding here is what makes the round trip exact.
                        parcel.writeInt(isAdbEnable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_enableAdb, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Same 1/0 argument and zero-means-false reply handling as enableAdb, under its own
             * code. isMtpEnable reads the matching state back under code 23.
             */
            public boolean enableMtp(boolean isMtpEnable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isMtpEnable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_enableMtp, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The reply holds a long written with writeLong in onTransact, so it is read with
             * readLong. Reading it with readInt would take only four of its eight bytes. Any
             * meaning of the value comes from the service implementation; the proxy passes it
             * through unchanged.
             */
            public long getBootTime() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_getBootTime, parcel, parcel2, 0);
                        parcel2.readException();
                        // Copied into a local before finally recycles parcel2, so the value stays
                        // valid after the reply Parcel returns to the pool.
                        long _result = parcel2.readLong();
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Returns the server's int unchanged, with no mapping or range check on the client
             * side.
             */
            public int getCameraMode() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_getCameraMode, parcel, parcel2, 0);
                        parcel2.readException();
                        int _result = parcel2.readInt();
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Answers from the local constant without a transaction. A client that asks the remote
             * binder instead gets the same string from the INTERFACE_TRANSACTION case in
             * onTransact.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Returns the raw int the service wrote for code 47; like getCameraMode, it does no
             * interpretation.
             */
            public int getLedColor() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_getLedColor, parcel, parcel2, 0);
                        parcel2.readException();
                        int _result = parcel2.readInt();
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Uses code 46, one below getLedColor. The two LED getters differ only in the code
             * sent, so a mix-up between these constants would silently swap their answers.
             */
            public int getLedStatus() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_getLedStatus, parcel, parcel2, 0);
                        parcel2.readException();
                        int _result = parcel2.readInt();
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Reads the int the service wrote for code 40, passed through unchanged.
             */
            public int getMicrophoneChannel() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_getMicrophoneChannel, parcel, parcel2, 0);
                        parcel2.readException();
                        int _result = parcel2.readInt();
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * No arguments and no result; readException is still called so a server-side failure
             * surfaces to the caller instead of being lost.
             */
            @Override
            public void goToSleep() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_goToSleep, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Here the result starts at false and is set only for a nonzero reply int, which gives
             * the same mapping as the true-default pattern in the setters. It reads back the state
             * that skipAdbConfirm (code 33) sets.
             */
            public boolean isAdbConfirmSkiped() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isAdbConfirmSkiped, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Uses code 21, distinct from isAdbOpened's 30. The proxy treats them as unrelated
             * queries, and each is answered by its own implementation method.
             */
            public boolean isAdbEnable() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isAdbEnable, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Sends code 30 and decodes the reply like isAdbEnable. openOrCloseAdb, code 32, is
             * the setter paired with it by name.
             */
            public boolean isAdbOpened() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isAdbOpened, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * setAirplaneModeOn returns nothing, so this query is the way a caller can confirm
             * that the change took effect.
             */
            public boolean isAirplaneModeOn() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isAirplaneModeOn, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Decodes nonzero as true; for example, a reply int of 1 gives true and 0 gives false.
             * setBluetoothEnabled (code 10) is the setter paired with it by name.
             */
            public boolean isBluetoothEnabled() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isBluetoothEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Same read-back pattern under code 44, pairing by name with setCameraEnabled under
             * code 13.
             */
            public boolean isCameraEnabled() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isCameraEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Reads back the flag set by setChargeNotLimit; codes 49 and 50 sit next to each
             * other.
             */
            public boolean isChargeNotLimit() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isChargeNotLimit, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Reads the state under code 43; setGPSEnabled uses code 12.
             */
            public boolean isGPSEnabled() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isGPSEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Query half of the pair with setIRCutEnabled (code 2); the reply is decoded with the
             * same nonzero test.
             */
            public boolean isIRCutEnabled() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isIRCutEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Under code 37. No setter with a matching name takes a boolean; setInfraredBrightness
             * takes an int.
             */
            public boolean isInfraredOpen() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isInfraredOpen, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Pairs with setInstallCdromModeOpen; the query uses code 51 and the setter code 52.
             */
            public boolean isInstallCdromModeOpen() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isInstallCdromModeOpen, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Query form under code 54 of the justCloseBacklightWhenSleep setter under code 53.
             */
            public boolean isJustCloseBacklightWhenSleep() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isJustCloseBacklightWhenSleep, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Reads back the state set by setLaserLightEnabled (code 17).
             */
            public boolean isLaserLightEnabled() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isLaserLightEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * State query under code 23 paired with enableMtp under code 24. isMtpbOpened, code
             * 31, is a separate query.
             */
            public boolean isMtpEnable() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isMtpEnable, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Sends code 31 and decodes the reply like the other boolean getters. openOrCloseMtp,
             * code 29, is the setter paired with it by name.
             */
            public boolean isMtpbOpened() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isMtpbOpened, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Query half of setSystemUIPanelDragDownEnable: codes 5 and 4.
             */
            public boolean isSystemUIPanelDragDownEnable() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isSystemUIPanelDragDownEnable, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Unlike most proxies it has no catch block. RemoteException from transact, or
             * anything readException throws, reaches the caller directly, which is what its throws
             * clause declares. The finally block still recycles both parcels.
             */
            public boolean isUdiskOpened()
                throws RemoteException
            {
                boolean _result = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isUdiskOpened, parcel, parcel2, 0);
                    parcel2.readException();
                    if (parcel2.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Reads back the state setWifiEnabled (code 11) sets; a nonzero reply int means true.
             */
            public boolean isWifiEnabled() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_isWifiEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The flag goes out as 1/0 and a zero reply maps to false. The same call sets the mode
             * and reports success, and isJustCloseBacklightWhenSleep reads it back.
             */
            public boolean justCloseBacklightWhenSleep(boolean enable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_justCloseBacklightWhenSleep, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * No argument. The reply int becomes the return value, so callers can tell a refused
             * lock (0) from a successful one.
             */
            public boolean lockDevice() {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_lockDevice, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Writes 1 to open and 0 to close. The service's success flag comes back and is
             * decoded with zero meaning false.
             */
            public boolean openOrCloseAdb(boolean isAdbOpen) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isAdbOpen ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_openOrCloseAdb, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Same layout as openOrCloseAdb under code 29; isMtpbOpened reads the resulting state.
             */
            public boolean openOrCloseMtp(boolean isMtpOpen) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isMtpOpen ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_openOrCloseMtp, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Like isUdiskOpened, it declares RemoteException and lets transport failures
             * propagate without going through rethrow. The flag encoding and reply decoding follow
             * the other setters.
             */
            public boolean openOrCloseUisk(boolean isUDiskOpened) throws RemoteException {
                boolean isOperationSuccess = true;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(isUDiskOpened ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_openOrCloseUisk, parcel, parcel2, 0);
                    parcel2.readException();
                    if (parcel2.readInt() == 0) {
                        isOperationSuccess = false;
                    }
                    return isOperationSuccess;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Sends only the token and waits for the service; afterwards only an exception can
             * report failure, since the reply carries no result.
             */
            @Override
            public void resetDevice() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_resetDevice, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * No result is read, so the caller learns of failure only through an exception. Use
             * isAirplaneModeOn to check the outcome.
             */
            public void setAirplaneModeOn(boolean enable) {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setAirplaneModeOn, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The argument goes out as 1/0 and the reply int is the service's success flag, where
             * 0 gives false.
             */
            public boolean setBluetoothEnabled(boolean enable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setBluetoothEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Same wire layout as setBluetoothEnabled, sent under code 13.
             */
            public boolean setCameraEnabled(boolean enable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setCameraEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The mode int is passed as is, with no client-side check. The reply is decoded
             * false-by-default and true on nonzero, the same mapping as the setters that start
             * from true.
             */
            public boolean setCameraMode(int mode) {
                try {
                    boolean _result = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(mode);
                        this.mRemote.transact(TRANSACTION_setCameraMode, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Writes 1 when isNotLimit is true; isChargeNotLimit reads the stored flag back.
             */
            public boolean setChargeNotLimit(boolean isNotLimit) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isNotLimit ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setChargeNotLimit, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Writes three ints in the order mode, color, filckMs. onTransact reads them back in
             * the same order through left-to-right argument evaluation, so reordering these writes
             * would hand, for example, the color value to the mode parameter. No result is
             * returned.
             */
            public void setFlash(int mode, int color, int filckMs) {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(mode);
                        parcel.writeInt(color);
                        parcel.writeInt(filckMs);
                        this.mRemote.transact(TRANSACTION_setFlash, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Same 1/0 argument and zero-means-false reply as the other radio setters, under code
             * 12.
             */
            public boolean setGPSEnabled(boolean enable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setGPSEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Sends the flag under code 2; isIRCutEnabled, code 38, reads the state.
             */
            public boolean setIRCutEnabled(boolean isEnabled) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isEnabled ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setIRCutEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The brightness int is sent unchanged. Any range limits belong to the service
             * implementation, since neither this proxy nor onTransact checks the value.
             */
            public boolean setInfraredBrightness(int brightness) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(brightness);
                        this.mRemote.transact(TRANSACTION_setInfraredBrightness, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Writes 1 to open; the success flag is decoded as in the other setters.
             */
            public boolean setInstallCdromModeOpen(boolean open) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(open ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setInstallCdromModeOpen, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Same 1/0 argument and success decoding, under code 17.
             */
            public boolean setLaserLightEnabled(boolean enable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setLaserLightEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Writes the mode int first and the flicker flag second. onTransact's
             * setLedColor(data.readInt(), data.readInt() != 0) relies on that order, since its
             * first read becomes mode and its second becomes the flag.
             */
            public boolean setLedColor(int mode, boolean isFlicker) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(mode);
                        parcel.writeInt(isFlicker ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setLedColor, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The quality int goes out unchanged and nothing comes back except a possible
             * exception.
             */
            @Override
            public void setPasswordQuality(int quality) {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(quality);
                        this.mRemote.transact(TRANSACTION_setPasswordQuality, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Sends the flag with no result. No getter is named after it, though getLedStatus may
             * be related; it reads a separate code.
             */
            public void setSystemLedEnabled(boolean enable) {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setSystemLedEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Sends the flag under code 4; isSystemUIPanelDragDownEnable, code 5, reads it back.
             */
            public boolean setSystemUIPanelDragDownEnable(boolean isEnable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isEnable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setSystemUIPanelDragDownEnable, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The time travels as a long via writeLong, and the server reads it with readLong.
             * Both sides must use the eight-byte form or later reads would be misaligned.
             */
            public void setTime(long time) {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeLong(time);
                        this.mRemote.transact(TRANSACTION_setTime, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Same layout as setBluetoothEnabled under code 11.
             */
            public boolean setWifiEnabled(boolean enable) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(enable ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_setWifiEnabled, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Writes 1 when isReboot is true and 0 otherwise; no result is read.
             */
            public void shutdown(boolean isReboot) {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isReboot ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_shutdown, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Sets the state that isAdbConfirmSkiped reports; the call itself returns nothing.
             */
            public void skipAdbConfirm(boolean isSkiped) {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(isSkiped ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_skipAdbConfirm, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Writes the skip flag as 1/0 and returns the service's success flag.
             */
            public boolean skipExteranlCameraConfirm(boolean skip) {
                try {
                    boolean isOperationSuccess = true;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(skip ? 1 : 0);
                        this.mRemote.transact(TRANSACTION_skipExteranlCameraConfirm, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() == 0) {
                            isOperationSuccess = false;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * The mode int is sent unchanged and the success flag starts false, set true only on a
             * nonzero reply. getMicrophoneChannel reads its own code, 40.
             */
            public boolean switchMicrophone(int mode) {
                try {
                    boolean isOperationSuccess = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeInt(mode);
                        this.mRemote.transact(TRANSACTION_switchMicrophone, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            isOperationSuccess = true;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * No arguments; returns true only when the reply int is nonzero, so a 0 from the
             * service means the unlock was refused or failed.
             */
            public boolean unlockDevice() {
                try {
                    boolean isOperationSuccess = false;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_unlockDevice, parcel, parcel2, 0);
                        parcel2.readException();
                        if (parcel2.readInt() != 0) {
                            isOperationSuccess = true;
                        }
                        return isOperationSuccess;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            /**
             * Void call under code 16, the counterpart of goToSleep under 15.
             */
            @Override
            public void wakeUp() {
                try {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_wakeUp, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Rethrows any throwable, including checked ones, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast to the type parameter is erased and not checked at run time, so the
                // original Throwable object is thrown as is, whether checked or not. At the call
                // sites T is inferred as RuntimeException, so those methods need no throws clause.
                // The declared RuntimeException return type lets callers write throw rethrow(...).
                throw (T) thrown;
            }
        }

        /**
         * Registers this object under DESCRIPTOR. Without it, queryLocalInterface would return
         * nothing and same-process callers would get a Proxy that marshals through Parcels.
         */
        public Stub()
        {
            // After this call, queryLocalInterface(DESCRIPTOR) on this binder returns this Stub,
            // which asInterface then casts directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a binder whose registered local interface is an
         * ILovService it returns that object, so calls become plain method calls. Otherwise it
         * wraps the binder in a new Proxy. A new Proxy is created on each call for a remote
         * binder.
         */
        public static ILovService asInterface(IBinder iBinder)
        {
            if (iBinder == null)
                return null;
            // For a binder from another process this lookup yields nothing, so the instanceof test
            // below fails and the Proxy branch runs.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface instanceof ILovService))
                return (ILovService)iInterface;
            return new Proxy(iBinder);
        }

        /**
         * The Stub is its own binder, so passing a Stub into a Parcel sends this object's
         * reference.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Runs on a binder thread when a request arrives. Every numbered case follows the same
         * order: enforceInterface, read the arguments, call the subclass method, writeNoException,
         * then write the result if there is one. Returning true tells the framework the code was
         * handled. That order is the reply layout each Proxy method reads.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
                throws RemoteException {
            switch (code) {
                // Answers descriptor queries with the plain string and no no-exception header.
                // Unlike the numbered cases, it does not call enforceInterface first.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setInfraredBrightness:
                    // Throws SecurityException when the request's first string differs from
                    // DESCRIPTOR, before any argument is read or the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    // The int is handed over unchanged, so any range limits on brightness rest
                    // with the subclass.
                    boolean setResult = setInfraredBrightness(data.readInt());
                    // Must come before the result, because the Proxy calls readException before
                    // readInt; swapping them would make the Proxy parse the result as an exception
                    // header.
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0, which the Proxy's zero test turns back into
                    // the same value.
                    reply.writeInt(setResult ? 1 : 0);
                    return true;
                case TRANSACTION_setIRCutEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int decodes as true: 1 gives true, and so would 5, while 0 gives
                    // false.
                    boolean setResult2 = setIRCutEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setResult2 ? 1 : 0);
                    return true;
                case TRANSACTION_switchMicrophone:
                    data.enforceInterface(DESCRIPTOR);
                    // The microphone mode is passed through as a raw int, and the success flag is
                    // returned as 1/0.
                    boolean setResult3 = switchMicrophone(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setResult3 ? 1 : 0);
                    return true;
                case TRANSACTION_setSystemUIPanelDragDownEnable:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setResult4 = setSystemUIPanelDragDownEnable(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setResult4 ? 1 : 0);
                    return true;
                case TRANSACTION_isSystemUIPanelDragDownEnable:
                    data.enforceInterface(DESCRIPTOR);
                    // Getter cases read nothing after the token; they only write the header and
                    // the encoded answer.
                    boolean result = isSystemUIPanelDragDownEnable();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_lockDevice:
                    data.enforceInterface(DESCRIPTOR);
                    // lockDevice's success flag goes back as 1/0 and becomes the Proxy's return
                    // value.
                    boolean lockSuccess = lockDevice();
                    reply.writeNoException();
                    reply.writeInt(lockSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_unlockDevice:
                    data.enforceInterface(DESCRIPTOR);
                    boolean unlockSuccess = unlockDevice();
                    reply.writeNoException();
                    reply.writeInt(unlockSuccess ? 1 : 0);
                    return true;
                // Void calls write only the no-exception header, matching Proxy methods that stop
                // after readException.
                case TRANSACTION_resetDevice:
                    data.enforceInterface(DESCRIPTOR);
                    resetDevice();
                    reply.writeNoException();
                    return true;
                // Same void pattern as resetDevice under its own code, 9.
                case TRANSACTION_destroyDevice:
                    data.enforceInterface(DESCRIPTOR);
                    destroyDevice();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setBluetoothEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setSuccess = setBluetoothEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_setWifiEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setWifiSuccess = setWifiEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setWifiSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_setGPSEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setGpsSuccess = setGPSEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setGpsSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_setCameraEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setCameraSuccess = setCameraEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setCameraSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_shutdown:
                    data.enforceInterface(DESCRIPTOR);
                    // Decodes the reboot flag with the nonzero test and writes no result.
                    shutdown(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_goToSleep:
                    data.enforceInterface(DESCRIPTOR);
                    goToSleep();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_wakeUp:
                    data.enforceInterface(DESCRIPTOR);
                    wakeUp();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setLaserLightEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setLaserSuccess = setLaserLightEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setLaserSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_setLedColor:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt is the mode and
                    // the second, tested against zero, is the flicker flag. This matches the
                    // Proxy's write order.
                    boolean setColorSuccess = setLedColor(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setColorSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_setCameraMode:
                    data.enforceInterface(DESCRIPTOR);
                    // The mode int is read and passed without validation, and the success flag
                    // goes back as 1/0.
                    boolean setModeSuccess = setCameraMode(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setModeSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_setSystemLedEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // Void setter: the flag is decoded and only the header is written back.
                    setSystemLedEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isAdbEnable:
                    data.enforceInterface(DESCRIPTOR);
                    boolean adbEnabled = isAdbEnable();
                    reply.writeNoException();
                    reply.writeInt(adbEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_enableAdb:
                    data.enforceInterface(DESCRIPTOR);
                    boolean enableAdbSuccess = enableAdb(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(enableAdbSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_isMtpEnable:
                    data.enforceInterface(DESCRIPTOR);
                    boolean mtpEnabled = isMtpEnable();
                    reply.writeNoException();
                    reply.writeInt(mtpEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_enableMtp:
                    data.enforceInterface(DESCRIPTOR);
                    boolean enableMtpSuccess = enableMtp(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(enableMtpSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_getBootTime:
                    data.enforceInterface(DESCRIPTOR);
                    // The long result is written with writeLong below, matching the Proxy's
                    // readLong.
                    long bootTime = getBootTime();
                    reply.writeNoException();
                    reply.writeLong(bootTime);
                    return true;
                case TRANSACTION_setFlash:
                    data.enforceInterface(DESCRIPTOR);
                    // The three reads run left to right, becoming mode, color and filckMs in the
                    // order the Proxy wrote them.
                    setFlash(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setTime:
                    data.enforceInterface(DESCRIPTOR);
                    // readLong consumes the eight bytes the Proxy wrote with writeLong.
                    setTime(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setPasswordQuality:
                    data.enforceInterface(DESCRIPTOR);
                    // The quality int is passed straight through; nothing but the header is
                    // written back.
                    setPasswordQuality(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_openOrCloseMtp:
                    data.enforceInterface(DESCRIPTOR);
                    boolean openMtpSuccess = openOrCloseMtp(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(openMtpSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_isAdbOpened:
                    data.enforceInterface(DESCRIPTOR);
                    boolean adbOpened = isAdbOpened();
                    reply.writeNoException();
                    reply.writeInt(adbOpened ? 1 : 0);
                    return true;
                case TRANSACTION_isMtpbOpened:
                    data.enforceInterface(DESCRIPTOR);
                    boolean mtpOpened = isMtpbOpened();
                    reply.writeNoException();
                    reply.writeInt(mtpOpened ? 1 : 0);
                    return true;
                case TRANSACTION_openOrCloseAdb:
                    data.enforceInterface(DESCRIPTOR);
                    boolean openAdbSuccess = openOrCloseAdb(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(openAdbSuccess ? 1 : 0);
                    return true;
                case TRANSACTION_skipAdbConfirm:
                    data.enforceInterface(DESCRIPTOR);
                    // Void: the decoded flag goes to the implementation and only the header is
                    // returned.
                    skipAdbConfirm(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAirplaneModeOn:
                    data.enforceInterface(DESCRIPTOR);
                    // Returns no result, which is why the Proxy's setAirplaneModeOn is void.
                    setAirplaneModeOn(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isAirplaneModeOn:
                    data.enforceInterface(DESCRIPTOR);
                    boolean airplaneModeOn = isAirplaneModeOn();
                    reply.writeNoException();
                    reply.writeInt(airplaneModeOn ? 1 : 0);
                    return true;
                case TRANSACTION_isAdbConfirmSkiped:
                    data.enforceInterface(DESCRIPTOR);
                    boolean adbConfirmSkiped = isAdbConfirmSkiped();
                    reply.writeNoException();
                    reply.writeInt(adbConfirmSkiped ? 1 : 0);
                    return true;
                case TRANSACTION_isInfraredOpen:
                    data.enforceInterface(DESCRIPTOR);
                    boolean infraredOpen = isInfraredOpen();
                    reply.writeNoException();
                    reply.writeInt(infraredOpen ? 1 : 0);
                    return true;
                case TRANSACTION_isIRCutEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean irCutEnabled = isIRCutEnabled();
                    reply.writeNoException();
                    reply.writeInt(irCutEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_getCameraMode:
                    data.enforceInterface(DESCRIPTOR);
                    // Int getters write the value unchanged, without 1/0 encoding.
                    int cameraMode = getCameraMode();
                    reply.writeNoException();
                    reply.writeInt(cameraMode);
                    return true;
                case TRANSACTION_getMicrophoneChannel:
                    data.enforceInterface(DESCRIPTOR);
                    int microphoneChannel = getMicrophoneChannel();
                    reply.writeNoException();
                    reply.writeInt(microphoneChannel);
                    return true;
                case TRANSACTION_isBluetoothEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bluetoothEnabled = isBluetoothEnabled();
                    reply.writeNoException();
                    reply.writeInt(bluetoothEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_isWifiEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean wifiEnabled = isWifiEnabled();
                    reply.writeNoException();
                    reply.writeInt(wifiEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_isGPSEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean gpsEnabled = isGPSEnabled();
                    reply.writeNoException();
                    reply.writeInt(gpsEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_isCameraEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean cameraEnabled = isCameraEnabled();
                    reply.writeNoException();
                    reply.writeInt(cameraEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_isLaserLightEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean laserLightEnabled = isLaserLightEnabled();
                    reply.writeNoException();
                    reply.writeInt(laserLightEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_getLedStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int ledStatus = getLedStatus();
                    reply.writeNoException();
                    reply.writeInt(ledStatus);
                    return true;
                case TRANSACTION_getLedColor:
                    data.enforceInterface(DESCRIPTOR);
                    int ledColor = getLedColor();
                    reply.writeNoException();
                    reply.writeInt(ledColor);
                    return true;
                case TRANSACTION_skipExteranlCameraConfirm:
                    data.enforceInterface(DESCRIPTOR);
                    // The success flag from the skip call is encoded as 1/0.
                    boolean skipExternalCameraConfirm = skipExteranlCameraConfirm(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(skipExternalCameraConfirm ? 1 : 0);
                    return true;
                case TRANSACTION_isChargeNotLimit:
                    data.enforceInterface(DESCRIPTOR);
                    boolean chargeNotLimit = isChargeNotLimit();
                    reply.writeNoException();
                    reply.writeInt(chargeNotLimit ? 1 : 0);
                    return true;
                case TRANSACTION_setChargeNotLimit:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setChargeResult = setChargeNotLimit(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setChargeResult ? 1 : 0);
                    return true;
                case TRANSACTION_isInstallCdromModeOpen:
                    data.enforceInterface(DESCRIPTOR);
                    boolean installCdromOpen = isInstallCdromModeOpen();
                    reply.writeNoException();
                    reply.writeInt(installCdromOpen ? 1 : 0);
                    return true;
                case TRANSACTION_setInstallCdromModeOpen:
                    data.enforceInterface(DESCRIPTOR);
                    boolean setInstallCdromResult = setInstallCdromModeOpen(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setInstallCdromResult ? 1 : 0);
                    return true;
                case TRANSACTION_justCloseBacklightWhenSleep:
                    data.enforceInterface(DESCRIPTOR);
                    boolean justCloseResult = justCloseBacklightWhenSleep(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(justCloseResult ? 1 : 0);
                    return true;
                case TRANSACTION_isJustCloseBacklightWhenSleep:
                    data.enforceInterface(DESCRIPTOR);
                    boolean justCloseBacklight = isJustCloseBacklightWhenSleep();
                    reply.writeNoException();
                    reply.writeInt(justCloseBacklight ? 1 : 0);
                    return true;
                case TRANSACTION_isUdiskOpened:
                    data.enforceInterface(DESCRIPTOR);
                    // The local call is inside onTransact, which declares RemoteException, so the
                    // checked exception in isUdiskOpened's signature compiles here without a
                    // catch.
                    boolean udiskOpened = isUdiskOpened();
                    reply.writeNoException();
                    reply.writeInt(udiskOpened ? 1 : 0);
                    return true;
                case TRANSACTION_openOrCloseUisk:
                    data.enforceInterface(DESCRIPTOR);
                    // Same argument decoding as the other boolean setters; openOrCloseUisk's
                    // declared RemoteException is covered by onTransact's throws clause.
                    boolean openUdiskSuccess = openOrCloseUisk(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(openUdiskSuccess ? 1 : 0);
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact, which handles the framework's own
                    // standard codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

	/**
	 * Each declaration has a TRANSACTION_ constant of the same name. Parameter order here is the
	 * order Proxy writes and onTransact reads, so adding or reordering parameters needs matching
	 * changes in both.
	 */
	void destroyDevice();
	boolean enableAdb(boolean isAdbEnable);
	boolean enableMtp(boolean isMtpEnable);
	long getBootTime();
	int getCameraMode();
	int getLedColor();
	int getLedStatus();
	int getMicrophoneChannel();
	void goToSleep();
	boolean isAdbConfirmSkiped();
	boolean isAdbEnable();
	boolean isAdbOpened();
	boolean isAirplaneModeOn();
	boolean isBluetoothEnabled();
	boolean isCameraEnabled();
	boolean isChargeNotLimit();
	boolean isGPSEnabled();
	boolean isIRCutEnabled();
	boolean isInfraredOpen();
	boolean isInstallCdromModeOpen();
	boolean isJustCloseBacklightWhenSleep();
	boolean isLaserLightEnabled();
	boolean isMtpEnable();
	boolean isMtpbOpened();
	boolean isSystemUIPanelDragDownEnable();
	/**
	 * One of only two methods that declare RemoteException; its Proxy lets that exception
	 * propagate directly.
	 */
	boolean isUdiskOpened() throws RemoteException;
	boolean isWifiEnabled();
	boolean justCloseBacklightWhenSleep(boolean enable);
	boolean lockDevice();
	boolean openOrCloseAdb(boolean isAdbOpen);
	boolean openOrCloseMtp(boolean isMtpOpen);
	/**
	 * The other method that declares RemoteException; its Proxy, like isUdiskOpened's, has no
	 * catch and rethrow wrapper.
	 */
	boolean openOrCloseUisk(boolean isUDiskOpened) throws RemoteException;
	void resetDevice();
	void setAirplaneModeOn(boolean enable);
	boolean setBluetoothEnabled(boolean enable);
	boolean setCameraEnabled(boolean enable);
	boolean setCameraMode(int mode);
	boolean setChargeNotLimit(boolean isNotLimit);
	/**
	 * The wire order of the three ints is mode, color, filckMs, as written here.
	 */
	void setFlash(int mode, int color, int filckMs);
	boolean setGPSEnabled(boolean enable);
	boolean setIRCutEnabled(boolean isEnabled);
	boolean setInfraredBrightness(int brightness);
	boolean setInstallCdromModeOpen(boolean open);
	boolean setLaserLightEnabled(boolean enable);
	/**
	 * The mode int goes on the wire before the flicker flag.
	 */
	boolean setLedColor(int mode, boolean isFlicker);
	void setPasswordQuality(int quality);
	void setSystemLedEnabled(boolean enable);
	boolean setSystemUIPanelDragDownEnable(boolean isEnable);
	void setTime(long time);
	boolean setWifiEnabled(boolean enable);
	/**
	 * The boolean travels as 1 for reboot and 0 otherwise.
	 */
	void shutdown(boolean isReboot);
	void skipAdbConfirm(boolean isSkiped);
	boolean skipExteranlCameraConfirm(boolean skip);
	/**
	 * Mode is a raw int on both sides of the call; the returned boolean is the service's success
	 * flag.
	 */
	boolean switchMicrophone(int mode);
	boolean unlockDevice();
	void wakeUp();
}
