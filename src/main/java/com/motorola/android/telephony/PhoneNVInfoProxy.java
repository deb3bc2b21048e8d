/*
 * Exposes the IPhoneNVInfo binder interface by forwarding each call to the one CDMAPhoneNVInfo
 * passed to the constructor. Each get/set pair reads and writes the same numeric item id through a
 * typed accessor for int, String or boolean. Setters return the wrapped object's int result
 * unchanged. The exceptions are setModemAPN, which returns its String, and the observer methods,
 * which return nothing.
 */
package com.motorola.android.telephony;

public class PhoneNVInfoProxy extends IPhoneNVInfo.Stub {

    private static final String TAG = "PhoneNVInfoProxy";
    /**
     * Set only in the constructor and never reassigned here. A null value would make every method
     * throw NullPointerException.
     */
    private CDMAPhoneNVInfo mPhoneNVInfo;

    public PhoneNVInfoProxy(CDMAPhoneNVInfo phoneNVInfo)
    {
        mPhoneNVInfo = phoneNVInfo;
    }

    /**
     * Each getter must use the same id as its setter, here 8008. If only one side changes, the
     * setter writes an item that the getter never reads.
     */
    public int getImsT1Timer()
    {
        return mPhoneNVInfo.getPhoneNVInfoInt(8008);
    }
    public int setImsT1Timer(int t1)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8008, t1);
    }
    public int getImsT2Timer()
    {
        return mPhoneNVInfo.getPhoneNVInfoInt(8016);
    }
    public int setImsT2Timer(int t2)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8016, t2);
    }
    public int getImsTfTimer()
    {
        return mPhoneNVInfo.getPhoneNVInfoInt(8015);
    }
    public int setImsTfTimer(int tf)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8015, tf);
    }
    /**
     * Stored and read back as text through the String overloads, with no parsing in this class.
     */
    public String getImsPhoneContextURI()
    {
        return mPhoneNVInfo.getPhoneNVInfoString(8013);
    }
    public int setImsPhoneContextURI(String uri)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8013, uri);
    }
    /**
     * The port is kept as text under item 8011 and converted here. For example, "5060" gives 5060,
     * while text that is not a decimal integer gives -1.
     */
    public int getImsPcscfPort()
    {
        int ret = -1;
        String portStr = mPhoneNVInfo.getPhoneNVInfoString(8011);
        try
        {
            ret = Integer.parseInt(portStr );
        }
        catch (NumberFormatException nfe) { }

        return ret;
    }
    /**
     * Writes the decimal form, so 5060 becomes "5060", which getImsPcscfPort parses back to the
     * same int.
     */
    public int setImsPcscfPort(int port)
    {
        String portStr = Integer.toString(port);
        return mPhoneNVInfo.setPhoneNVInfo(8011, portStr);
    }
    public boolean getImsSigComp()
    {
        return mPhoneNVInfo.getPhoneNVInfoBoolean(8014);
    }
    public int setImsSigComp(boolean sigcomp)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8014, sigcomp);
    }
    public boolean getImsTestMode()
    {
        return mPhoneNVInfo.getPhoneNVInfoBoolean(8021);
    }
    public int setImsTestMode(boolean enabled)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8021, enabled);
    }
    public boolean getImsEmpaSupported()
    {
        return mPhoneNVInfo.getPhoneNVInfoBoolean(42);
    }
    public int setImsEmpaSupported(boolean empa)
    {
        return mPhoneNVInfo.setPhoneNVInfo(42, empa);
    }

public boolean getImsSmsFormat()
    {
        return mPhoneNVInfo.getPhoneNVInfoBoolean(8017);
    }
    public int setImsSmsFormat(boolean format)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8017, format);
    }

public String getImsHomeDomain()
    {
        return mPhoneNVInfo.getPhoneNVInfoString(8012);
    }
    public int setImsHomeDomain(String domain)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8012, domain);
    }
    public boolean getImsSmsOverIP()
    {
        return mPhoneNVInfo.getPhoneNVInfoBoolean(8018);
    }
    public int setImsSmsOverIP(boolean on)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8018, on);
    }
    public int getImsMultimodeScanTimer()
    {
        return mPhoneNVInfo.getPhoneNVInfoInt(8019);
    }
    public int setImsMultimodeScanTimer(int mm)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8019, mm);
    }
    public int getImsCdmaScanTimer()
    {
        return mPhoneNVInfo.getPhoneNVInfoInt(8020);
    }
    public int setImsCdmaScanTimer(int cdma)
    {
        return mPhoneNVInfo.setPhoneNVInfo(8020, cdma);
    }
    /**
     * The registration is held by the wrapped object, not by this proxy, which keeps no observer
     * list of its own.
     */
    public void registerObserver(IPhoneNVInfoObserver observer)
    {
        mPhoneNVInfo.registerObserver(observer);
    }
    public void unregisterObserver(IPhoneNVInfoObserver observer)
    {
        mPhoneNVInfo.unregisterObserver(observer);
    }

    public String getModemAPN() {
        return mPhoneNVInfo.getModemAPN();
    }

    /**
     * Unlike the other setters, this returns the String produced by the wrapped object.
     */
    public String setModemAPN(String apn_str) {
        return mPhoneNVInfo.setModemAPN(apn_str);
    }

    public int getEHRPDStatus() {
        return mPhoneNVInfo.getPhoneNVInfoInt(43);
    }

    public int setEHRPDStatus(int status) {
        return mPhoneNVInfo.setPhoneNVInfo(43, status);
    }

    public int getHDRSCPSessionStatus() {
        return mPhoneNVInfo.getPhoneNVInfoInt(44);
    }

    public int setHDRSCPSessionStatus(int status) {
        return mPhoneNVInfo.setPhoneNVInfo(44, status);
    }

    public boolean getIPV6Enable() {
        return mPhoneNVInfo.getPhoneNVInfoBoolean(8022);
    }

    public int setIPV6Enable(boolean onoff) {
        return mPhoneNVInfo.setPhoneNVInfo(8022, onoff);
    }
}
