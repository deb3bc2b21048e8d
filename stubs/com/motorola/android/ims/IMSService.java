/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): a service of the IMS connection, which is opened and closed.
 */
package com.motorola.android.ims;

public abstract class IMSService {
    private boolean mOpen;

    public void open() throws IMSException {
        if (mOpen) {
            throw new IllegalStateException("service already open");
        }
        mOpen = true;
        onOpenChanged(true);
    }

    public void close() {
        if (mOpen) {
            mOpen = false;
            onOpenChanged(false);
        }
    }

    public boolean isOpen() {
        return mOpen;
    }

    protected abstract void onOpenChanged(boolean open);
}
