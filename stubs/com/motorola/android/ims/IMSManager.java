/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): the process's IMS connection. A run plays the network with connect, disconnect and
 * shutdown, which tell the listener set here.
 */
package com.motorola.android.ims;

import android.content.Context;

import com.motorola.android.ims.service.smsonims.SmsOnImsService;

public class IMSManager {
    private static IMSManager sManager;

    private ConnectionStateListener mListener;
    private SmsOnImsService mSmsService;
    private boolean mDestroyed;

    private IMSManager() {
    }

    public static synchronized IMSManager getManager(Context context) {
        if (sManager == null) {
            sManager = new IMSManager();
        }
        return sManager;
    }

    public synchronized void setListener(ConnectionStateListener listener) {
        mListener = listener;
    }

    public synchronized IMSService createService(String name) throws IMSException {
        if (mDestroyed) {
            throw new IllegalStateException("IMS manager destroyed");
        }
        if (!SmsOnImsService.NAME.equals(name)) {
            throw new IMSException("no IMS service " + name);
        }
        mSmsService = new SmsOnImsService();
        return mSmsService;
    }

    /** The SMS service last created, for a run to deliver pages on. */
    public synchronized SmsOnImsService getSmsService() {
        return mSmsService;
    }

    public void onDestroy() {
        synchronized (IMSManager.class) {
            if (sManager == this) {
                sManager = null;
            }
        }
        mDestroyed = true;
        mListener = null;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void connect(boolean limited) {
        if (mListener != null) {
            mListener.processImsConnected(limited);
        }
    }

    public void disconnect() {
        if (mListener != null) {
            mListener.processImsDisconnected();
        }
    }

    public void shutdown() {
        if (mListener != null) {
            mListener.processImsShutdown();
        }
    }
}
