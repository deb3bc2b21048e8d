/*
 * Stand-in for Android 4.0's telephony framework (a host program, not rebuilt here): a phone on
 * one radio, which hands its OEM requests to that radio.
 */
package com.android.internal.telephony;

import android.content.Context;
import android.os.Message;

public class PhoneBase implements Phone {
    public CommandsInterface mCM;
    private final Context mContext;
    private final IccCard mIccCard;

    public PhoneBase(Context context, CommandsInterface ci, IccCard iccCard) {
        mContext = context;
        mCM = ci;
        mIccCard = iccCard;
    }

    public Context getContext() {
        return mContext;
    }

    public IccCard getIccCard() {
        return mIccCard;
    }

    public void invokeOemRilRequestRaw(byte[] data, Message response) {
        mCM.invokeOemRilRequestRaw(data, response);
    }

    public void invokeOemRilRequestStrings(String[] strings, Message response) {
        mCM.invokeOemRilRequestStrings(strings, response);
    }
}
