/*
 * Turns modem NV item and APN reads and writes into blocking calls over asynchronous OEM RIL
 * string requests. Each public call goes through invokeModem, which takes this object's monitor
 * and then mLock, sends the request with a message for mHandler, and waits up to three seconds.
 * mHandler runs on the main looper; it stores the first reply string in mReply, sets mRequestDone
 * and wakes the waiting call. Readers copy mReply while they still hold this object's monitor, so
 * no other request can reset it in between. A write the modem accepts then sends the item number
 * to every registered IPhoneNVInfoObserver.
 */
package com.motorola.android.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.telephony.PhoneFactory;

/**
 * The modem's IMS NV items, read and written through the default phone's OEM string requests:
 * {"NVREAD", item} answers the item's value, {"NVWRITE", item, value} sets it, {"MODEMAPNREAD"} and
 * {"MODEMAPNWRITE", apn} do the same for the modem's APN. Each call blocks its binder thread on
 * mLock until mHandler has the modem's reply.
 */
public class CDMAPhoneNVInfo {
    private static final String TAG = "CDMAPhoneNVInfo";

    protected static final int EVENT_OEM_REQUEST_DONE = 1;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;

    private static CDMAPhoneNVInfo sInstance;

    /**
     * Guards mRequestDone and mReply, which the calling thread and mHandler share; wait() gives
     * the lock up, so the handler can enter and notify.
     */
    protected final Object mLock = new Object();
    private boolean mRequestDone;
    private String mReply;

    private final RemoteCallbackList<IPhoneNVInfoObserver> mObservers =
            new RemoteCallbackList<IPhoneNVInfoObserver>();

    /**
     * Bound to the main looper, so replies are handled there and not on the binder thread that
     * waits for them.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AsyncResult ar = (AsyncResult) msg.obj;
            if (msg.what == EVENT_OEM_REQUEST_DONE) {
                synchronized (mLock) {
                    // A reply with an exception leaves mRequestDone false, so the waiting call
                    // reports failure; notifyAll still runs, so that call wakes at once instead of
                    // at the timeout.
                    if ((ar != null) && (ar.exception == null)) {
                        mRequestDone = true;
                        String[] result = (String[]) ar.result;
                        // Only the first string of the answer is kept; a null or empty array still
                        // counts as success, with a null reply.
                        mReply = (result != null && result.length > 0) ? result[0] : null;
                    } else {
                        Log.e(TAG, "modem request failed");
                    }
                    mLock.notifyAll();
                }
            }
        }
    };

    private CDMAPhoneNVInfo() {
    }

    public static synchronized CDMAPhoneNVInfo getInstance() {
        if (sInstance == null) {
            sInstance = new CDMAPhoneNVInfo();
        }
        return sInstance;
    }

    /** Sends one OEM string request and waits for the modem; true when it succeeded. */
    private synchronized boolean invokeModem(String... request) {
        synchronized (mLock) {
            // Both are reset under mLock before the send, so a result left from the previous
            // request is not read as this one's.
            mRequestDone = false;
            mReply = null;
            PhoneFactory.getDefaultPhone().invokeOemRilRequestStrings(request,
                    mHandler.obtainMessage(EVENT_OEM_REQUEST_DONE));
            try {
                // Waits at most 3000 ms; after a timeout or an interrupt the call fails unless the
                // handler has already set mRequestDone.
                mLock.wait(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted while waiting for the modem");
            }
            return mRequestDone;
        }
    }

    public String getPhoneNVInfoString(int item) {
        // The monitor is reentrant, so holding it across invokeModem and the read of mReply keeps
        // a second request from replacing the reply first.
        synchronized (this) {
            return invokeModem("NVREAD", Integer.toString(item)) ? mReply : null;
        }
    }

    public int getPhoneNVInfoInt(int item) {
        try {
            // A failed read gives null, and parseInt(null) also throws NumberFormatException, so a
            // failure and a non-numeric value both give -1; "500" gives 500, "sip" gives -1.
            return Integer.parseInt(getPhoneNVInfoString(item));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean getPhoneNVInfoBoolean(int item) {
        // Only the exact string "1" is true; "0", any other text or a failed read is false, which
        // matches the "1" and "0" the boolean setter writes.
        return "1".equals(getPhoneNVInfoString(item));
    }

    public int setPhoneNVInfo(int item, String value) {
        if (!invokeModem("NVWRITE", Integer.toString(item), value)) {
            return STATUS_FAILURE;
        }
        // Observers hear only of writes the modem accepted.
        notifyObservers(item);
        return STATUS_SUCCESS;
    }

    public int setPhoneNVInfo(int item, int value) {
        return setPhoneNVInfo(item, Integer.toString(value));
    }

    public int setPhoneNVInfo(int item, boolean value) {
        return setPhoneNVInfo(item, value ? "1" : "0");
    }

    public String getModemAPN() {
        synchronized (this) {
            return invokeModem("MODEMAPNREAD") ? mReply : null;
        }
    }

    /** Returns the APN that the modem holds after the write, or null when the write failed. */
    public String setModemAPN(String apn) {
        // The APN is read back with a second request, not taken from the argument.
        return invokeModem("MODEMAPNWRITE", apn) ? getModemAPN() : null;
    }

    public void registerObserver(IPhoneNVInfoObserver observer) {
        mObservers.register(observer);
    }

    public void unregisterObserver(IPhoneNVInfoObserver observer) {
        mObservers.unregister(observer);
    }

    private void notifyObservers(int item) {
        // beginBroadcast and finishBroadcast must pair and must not nest, so notifications are
        // serialized on mObservers; a RemoteException from a dead observer is logged and the loop
        // goes on.
        synchronized (mObservers) {
            int n = mObservers.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mObservers.getBroadcastItem(i).onPhoneNVInfoChanged(item);
                } catch (RemoteException e) {
                    Log.e(TAG, "observer gone: " + e);
                }
            }
            mObservers.finishBroadcast();
        }
    }
}
