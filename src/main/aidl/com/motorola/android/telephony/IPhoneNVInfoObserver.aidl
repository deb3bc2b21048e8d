package com.motorola.android.telephony;

/** Told of each modem NV item that is set with success. */
interface IPhoneNVInfoObserver {
    void onPhoneNVInfoChanged(int item);
}
