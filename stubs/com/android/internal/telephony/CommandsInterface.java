/*
 * Stand-in for Android 4.0's telephony framework (a host program, not rebuilt here): the radio
 * interface, with the members that this project and PhoneBase call.
 */
package com.android.internal.telephony;

import android.os.Handler;
import android.os.Message;

public interface CommandsInterface {
    void registerForAvailable(Handler h, int what, Object obj);

    void unregisterForAvailable(Handler h);

    void registerForIccRefresh(Handler h, int what, Object obj);

    void unregisterForIccRefresh(Handler h);

    void sendEnvelope(String contents, Message response);

    void invokeOemRilRequestRaw(byte[] data, Message response);

    void invokeOemRilRequestStrings(String[] strings, Message response);
}
