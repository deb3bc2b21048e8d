/*
 * Stand-in for Android 4.0's telephony framework (a host program, not rebuilt here): the phone
 * process makes the default phone, on a SimulatedRadio, before anything asks for it.
 */
package com.android.internal.telephony;

import android.content.Context;

public class PhoneFactory {
    private static PhoneProxy sProxyPhone;

    /** The host's part: makes the default phone on a new simulated radio and card. */
    public static synchronized Phone makeDefaultPhone(Context context) {
        SimulatedRadio radio = new SimulatedRadio();
        sProxyPhone = new PhoneProxy(new PhoneBase(context, radio, radio.getIccCard()));
        return sProxyPhone;
    }

    public static synchronized Phone getDefaultPhone() {
        if (sProxyPhone == null) {
            throw new IllegalStateException("the default phone has not been made yet");
        }
        return sProxyPhone;
    }
}
