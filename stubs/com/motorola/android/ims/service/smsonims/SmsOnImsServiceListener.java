/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): told when the SMS-over-IMS service opens or closes and when a page arrives.
 */
package com.motorola.android.ims.service.smsonims;

import com.motorola.android.ims.IMSService;

public abstract class SmsOnImsServiceListener {
    protected final IMSService mService;

    public SmsOnImsServiceListener(IMSService service) {
        mService = service;
    }

    public void processServiceOpen(IMSService service, boolean status) {
    }

    public void processServiceClosed(IMSService service) {
    }

    public void processMessageReceived(PageMessage msg) {
    }
}
