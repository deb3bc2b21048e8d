/*
 * Stand-in for Android 4.0's telephony framework (a host program, not rebuilt here): the default
 * phone, which passes each call to its active phone.
 */
package com.android.internal.telephony;

import android.content.Context;
import android.os.Message;

public class PhoneProxy implements Phone {
    private final Phone mActivePhone;

    public PhoneProxy(Phone phone) {
        mActivePhone = phone;
    }

    public Phone getActivePhone() {
        return mActivePhone;
    }

    public Context getContext() {
        return mActivePhone.getContext();
    }

    public IccCard getIccCard() {
        return mActivePhone.getIccCard();
    }

    public void invokeOemRilRequestRaw(byte[] data, Message response) {
        mActivePhone.invokeOemRilRequestRaw(data, response);
    }

    public void invokeOemRilRequestStrings(String[] strings, Message response) {
        mActivePhone.invokeOemRilRequestStrings(strings, response);
    }
}
