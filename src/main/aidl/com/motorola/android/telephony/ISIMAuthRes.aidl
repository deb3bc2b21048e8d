package com.motorola.android.telephony;

parcelable ISIMAuthRes;
