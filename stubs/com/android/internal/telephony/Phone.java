/*
 * Stand-in for Android 4.0's telephony framework (a host program, not rebuilt here): the Phone
 * interface, with the members that this project calls.
 */
package com.android.internal.telephony;

import android.content.Context;
import android.os.Message;

public interface Phone {
    Context getContext();

    IccCard getIccCard();

    void invokeOemRilRequestRaw(byte[] data, Message response);

    void invokeOemRilRequestStrings(String[] strings, Message response);
}
