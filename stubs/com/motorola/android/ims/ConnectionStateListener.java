/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): told when IMS connects, disconnects and shuts down.
 */
package com.motorola.android.ims;

public abstract class ConnectionStateListener {
    public void processImsConnected(boolean limited) {
    }

    public void processImsDisconnected() {
    }

    public void processImsShutdown() {
    }
}
