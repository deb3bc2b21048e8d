package com.motorola.android.telephony;

import com.motorola.android.telephony.IPhoneNVInfoObserver;

/** The modem's IMS NV items. */
interface IPhoneNVInfo {
    int getImsT1Timer();
    int setImsT1Timer(int t1);
    int getImsT2Timer();
    int setImsT2Timer(int t2);
    int getImsTfTimer();
    int setImsTfTimer(int tf);
    String getImsPhoneContextURI();
    int setImsPhoneContextURI(String uri);
    int getImsPcscfPort();
    int setImsPcscfPort(int port);
    boolean getImsSigComp();
    int setImsSigComp(boolean sigcomp);
    boolean getImsTestMode();
    int setImsTestMode(boolean enabled);
    boolean getImsEmpaSupported();
    int setImsEmpaSupported(boolean empa);
    boolean getImsSmsFormat();
    int setImsSmsFormat(boolean format);
    String getImsHomeDomain();
    int setImsHomeDomain(String domain);
    boolean getImsSmsOverIP();
    int setImsSmsOverIP(boolean on);
    int getImsMultimodeScanTimer();
    int setImsMultimodeScanTimer(int mm);
    int getImsCdmaScanTimer();
    int setImsCdmaScanTimer(int cdma);
    void registerObserver(IPhoneNVInfoObserver observer);
    void unregisterObserver(IPhoneNVInfoObserver observer);
    String getModemAPN();
    String setModemAPN(String apn_str);
    int getEHRPDStatus();
    int setEHRPDStatus(int status);
    int getHDRSCPSessionStatus();
    int setHDRSCPSessionStatus(int status);
    boolean getIPV6Enable();
    int setIPV6Enable(boolean onoff);
}
