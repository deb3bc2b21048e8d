/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): the "smsonims" service. A run delivers pages from the network with deliver and reads
 * the pages sent with getSentMessages.
 */
package com.motorola.android.ims.service.smsonims;

import com.motorola.android.ims.IMSService;

import java.util.ArrayList;
import java.util.List;

public class SmsOnImsService extends IMSService {
    public static final String NAME = "smsonims";

    private SmsOnImsServiceListener mListener;
    private final List<PageMessage> mSent = new ArrayList<PageMessage>();

    public void setListener(SmsOnImsServiceListener listener) {
        mListener = listener;
    }

    @Override
    protected void onOpenChanged(boolean open) {
        if (mListener == null) {
            return;
        }
        if (open) {
            mListener.processServiceOpen(this, true);
        } else {
            mListener.processServiceClosed(this);
        }
    }

    public PageMessage createSMSMessage(String to, byte[] body) {
        PageMessage msg = new PageMessage(null, to, 1, body);
        msg.setService(this);
        return msg;
    }

    synchronized void onSent(PageMessage msg) {
        if (!isOpen()) {
            throw new IllegalStateException("service not open");
        }
        mSent.add(msg);
    }

    public synchronized List<PageMessage> getSentMessages() {
        return new ArrayList<PageMessage>(mSent);
    }

    /** A page from the network reaches the open service's listener. */
    public void deliver(PageMessage msg) {
        if (!isOpen() || mListener == null) {
            throw new IllegalStateException("service not open");
        }
        mListener.processMessageReceived(msg);
    }
}
