package com.motorola.android.telephony;

import com.motorola.android.telephony.ISIMAuthRes;

/** The card's ISIM application: identities, P-CSCF, admin data and AKA authentication. */
interface IISIMInterface {
    String getISIMPrivateIdentity();
    String[] getAllISIMPublicIdentity();
    String getISIMHomeDomain();
    String[] getISIMPCSCF();
    byte[] getISIMAdminData();
    ISIMAuthRes ISIMAuthReq(int rand_length, in byte[] rand, int autn_length, in byte[] autn);
}
