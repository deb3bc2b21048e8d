/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): an SMS page over SIP, either received (answered with sendResponse) or made by
 * SmsOnImsService.createSMSMessage and sent.
 */
package com.motorola.android.ims.service.smsonims;

public class PageMessage {
    private static int sNextId = 1;

    private final int mMsgId;
    private final String mFromAddr;
    private final String mToAddr;
    private final int mFormat;
    private final byte[] mBody;
    private SmsOnImsService mService;
    private PageMessageListener mListener;
    private int mResponseCode = -1;

    /** A page from the network: format 0 is 3GPP2 SMS, 1 is 3GPP SMS. */
    public PageMessage(String fromAddr, int format, byte[] body) {
        this(fromAddr, null, format, body);
    }

    PageMessage(String fromAddr, String toAddr, int format, byte[] body) {
        synchronized (PageMessage.class) {
            mMsgId = sNextId++;
        }
        mFromAddr = fromAddr;
        mToAddr = toAddr;
        mFormat = format;
        mBody = body;
    }

    public int getMsgId() {
        return mMsgId;
    }

    public String getFromAddr() {
        return mFromAddr;
    }

    public String getToAddr() {
        return mToAddr;
    }

    public int getFormat() {
        return mFormat;
    }

    public byte[] getBody() {
        return mBody;
    }

    public void sendResponse(int code) {
        mResponseCode = code;
    }

    /** The code this received page was answered with, -1 while unanswered. */
    public int getResponseCode() {
        return mResponseCode;
    }

    public void setListener(PageMessageListener listener) {
        mListener = listener;
    }

    void setService(SmsOnImsService service) {
        mService = service;
    }

    public void send() {
        mService.onSent(this);
        if (mListener != null) {
            mListener.processMessageResponse(mMsgId);
        }
    }
}
