/*
 * Moves an authentication answer across binder calls: writeToParcel and CREATOR handle the same
 * eight values in the same order, each length int before its array.
 */
package com.motorola.android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of an ISIM AKA authentication: RES, IK, CK and, on a sync failure, AUTS, each with its
 * length.
 */
public class ISIMAuthRes implements Parcelable {
    /**
     * Each length is stored as given, not taken from its array; an answer without AUTS has
     * auts_len 0.
     */
    public final int res_len;
    public final byte[] res;
    public final int ik_len;
    public final byte[] ik;
    public final int ck_len;
    public final byte[] ck;
    public final int auts_len;
    public final byte[] auts;

    public ISIMAuthRes(int res_len, byte[] res, int ik_len, byte[] ik, int ck_len, byte[] ck,
            int auts_len, byte[] auts) {
        this.res_len = res_len;
        this.res = res;
        this.ik_len = ik_len;
        this.ik = ik;
        this.ck_len = ck_len;
        this.ck = ck;
        this.auts_len = auts_len;
        this.auts = auts;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the constructor arguments that createFromParcel reads back. A null
        // array is written as length -1, and createByteArray returns it as null.
        dest.writeInt(res_len);
        dest.writeByteArray(res);
        dest.writeInt(ik_len);
        dest.writeByteArray(ik);
        dest.writeInt(ck_len);
        dest.writeByteArray(ck);
        dest.writeInt(auts_len);
        dest.writeByteArray(auts);
    }

    public static final Parcelable.Creator<ISIMAuthRes> CREATOR = new Parcelable.Creator<ISIMAuthRes>() {
        public ISIMAuthRes createFromParcel(Parcel in) {
            return new ISIMAuthRes(in.readInt(), in.createByteArray(), in.readInt(), in.createByteArray(),
                    in.readInt(), in.createByteArray(), in.readInt(), in.createByteArray());
        }

        public ISIMAuthRes[] newArray(int size) {
            return new ISIMAuthRes[size];
        }
    };
}
