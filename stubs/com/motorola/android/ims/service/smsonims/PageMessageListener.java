/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): told when a sent page message has been answered.
 */
package com.motorola.android.ims.service.smsonims;

public interface PageMessageListener {
    void processMessageResponse(int msgId);
}
