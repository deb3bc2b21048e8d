/*
 * Passes an integer PDN deactivate cause across processes over Binder and returns a boolean.
 * Callers get an implementation from Stub.asInterface, which returns the local object when the
 * binder is in the same process and otherwise wraps it in Proxy. Proxy marshals the call into a
 * parcel under transaction code 1, and the service side's Stub.onTransact unmarshals it and calls
 * the concrete setPdnDeactivateCause. Both sides must write and read the interface token, the
 * argument and the result in the same order.
 */
package com.motorola.android.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILteTelephony extends IInterface {
    boolean setPdnDeactivateCause(int cause) throws RemoteException;

    public static abstract class Stub extends Binder implements ILteTelephony {

        private static class Proxy implements ILteTelephony {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean setPdnDeactivateCause(int cause) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cause);
                    // Flags 0 make this a blocking two-way call, so the reply parcel is filled
                    // before transact returns.
                    mRemote.transact(Stub.TRANSACTION_setPdnDeactivateCause, _data, _reply, 0);
                    // Rethrows an exception that the service wrote into the reply, before the
                    // result is read.
                    _reply.readException();
                    // The service writes 1 for true and 0 for false; any nonzero value reads as
                    // true here.
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.motorola.android.telephony.ILteTelephony";
        static final int TRANSACTION_setPdnDeactivateCause = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILteTelephony asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds an object only for a binder in this process attached under
            // this descriptor; any other binder is wrapped in a Proxy.
            if (iin == null || !(iin instanceof ILteTelephony)) {
                return new Proxy(obj);
            }
            return (ILteTelephony) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case TRANSACTION_setPdnDeactivateCause:
                    // Checks the token that Proxy wrote first, so a parcel built for another
                    // interface is rejected before its argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    _result = setPdnDeactivateCause(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
