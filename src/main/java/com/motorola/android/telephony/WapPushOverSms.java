/*
 * The constructor pulls the teleservice and the bearer user data out of a 3GPP2 transport-layer
 * PDU and sets mWapPushSms when the teleservice is WAP. dispatchWapPdu then reads that user data
 * as a one-segment WDP datagram. It parses the WSP push inside it with WspTypeDecoder and
 * broadcasts the content type, the header block and the body. mUserData comes only from the
 * constructor, so dispatch works only on what it decoded.
 */
package com.motorola.android.telephony;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.internal.telephony.WspTypeDecoder;
import com.android.internal.telephony.cdma.sms.BearerData;

import java.util.Arrays;

/**
 * A 3GPP2 SMS transport-layer message (3GPP2 C.S0015) received over IMS, and the WAP push that it
 * carries when its teleservice is WAP.
 */
public class WapPushOverSms {
    private static final String TAG = "WapPushOverSms";

    private static final int TELESERVICE_WAP = 0x1004;
    private static final int PARAM_TELESERVICE_ID = 0x00;
    private static final int PARAM_BEARER_DATA = 0x08;
    // WDP datagram header: message type, segment count, segment number, source and destination port
    private static final int WDP_HEADER_LENGTH = 7;

    private static final String ACTION_WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    private static final String PERMISSION_RECEIVE_WAP_PUSH = "android.permission.RECEIVE_WAP_PUSH";

    private final Context mContext;
    /**
     * Stays null when no bearer data parameter decodes to user data; if several do, the last one
     * wins.
     */
    private byte[] mUserData;
    public boolean mWapPushSms = false;

    public WapPushOverSms(Context context, byte[] pdu) {
        mContext = context;
        int teleservice = 0;
        // Byte 0 is the message type; the parameters follow, each an id, a length and a value.
        int index = 1;
        // Each pass needs the id and the length byte. A parameter that runs past the end stops the
        // loop, and values parsed before it are kept. Example: 00 | 00 02 10 04 | 08 nn gives id
        // 0, len 2, start 3 and teleservice 0x1004, then index 5 for the bearer data.
        while (index + 2 <= pdu.length) {
            int id = pdu[index] & 0xff;
            int len = pdu[index + 1] & 0xff;
            int start = index + 2;
            if (start + len > pdu.length) {
                Log.w(TAG, "truncated parameter " + id);
                break;
            }
            // A teleservice parameter of any length but two is skipped, which leaves teleservice
            // 0, and 0 is never WAP.
            if (id == PARAM_TELESERVICE_ID && len == 2) {
                teleservice = ((pdu[start] & 0xff) << 8) | (pdu[start + 1] & 0xff);
            } else if (id == PARAM_BEARER_DATA) {
                BearerData bearerData = BearerData.decode(Arrays.copyOfRange(pdu, start, start + len));
                if (bearerData != null && bearerData.userData != null) {
                    mUserData = bearerData.userData.payload;
                }
            }
            index = start + len;
        }
        mWapPushSms = (teleservice == TELESERVICE_WAP);
        Log.d(TAG, "teleservice " + teleservice);
    }

    /** Sends the WSP push that the WDP datagram in the user data carries as a WAP push broadcast. */
    public void dispatchWapPdu() {
        byte[] wdp = mUserData;
        // At least one byte must follow the 7-byte WDP header, so pdu[0] below exists.
        if (wdp == null || wdp.length <= WDP_HEADER_LENGTH) {
            Log.w(TAG, "no WDP datagram");
            return;
        }
        int msgType = wdp[0] & 0xff;
        int totalSegments = wdp[1] & 0xff;
        int segment = wdp[2] & 0xff;
        // Example: header 00 01 00 23 F0 0B 84 is type 0, one segment, segment 0, source port
        // 0x23F0 = 9200 and destination port 0x0B84 = 2948.
        if (msgType != 0 || totalSegments != 1 || segment != 0) {
            Log.w(TAG, "only a push in one segment is handled: " + msgType + " " + totalSegments + " " + segment);
            return;
        }
        int sourcePort = ((wdp[3] & 0xff) << 8) | (wdp[4] & 0xff);
        int destinationPort = ((wdp[5] & 0xff) << 8) | (wdp[6] & 0xff);
        Log.d(TAG, "WDP ports " + sourcePort + " -> " + destinationPort);
        byte[] pdu = Arrays.copyOfRange(wdp, WDP_HEADER_LENGTH, wdp.length);

        // WSP push: transaction id, PDU type, header length (uintvar), content type and headers, data
        WspTypeDecoder decoder = new WspTypeDecoder(pdu);
        int transactionId = pdu[0] & 0xff;
        // A one-byte PDU has no type byte; it gets -1, which fails the push check.
        int pduType = pdu.length > 1 ? pdu[1] & 0xff : -1;
        if (pduType != WspTypeDecoder.PDU_TYPE_PUSH && pduType != WspTypeDecoder.PDU_TYPE_CONFIRMED_PUSH) {
            Log.w(TAG, "not a WAP push PDU: " + pduType);
            return;
        }
        // The header length is a uintvar after the transaction id and the type. For 01 06 03 C4 AF
        // 87 "hello" it decodes the single byte 03, so headerLength is 3 and headerStart is 3.
        if (!decoder.decodeUintvarInteger(2)) {
            Log.w(TAG, "bad header length");
            return;
        }
        int headerLength = (int) decoder.getValue32();
        int headerStart = 2 + decoder.getDecodedDataLength();
        // The header block must fit inside the PDU and must begin with a content type that
        // decodes. The header extra includes that content type, and the data extra is everything
        // after the block: "hello" in the example.
        if (headerStart + headerLength > pdu.length || !decoder.decodeContentType(headerStart)
                || decoder.getValueString() == null) {
            Log.w(TAG, "bad content type");
            return;
        }
        String mimeType = decoder.getValueString();

        Intent intent = new Intent(ACTION_WAP_PUSH_RECEIVED);
        intent.setType(mimeType);
        intent.putExtra("transactionId", transactionId);
        intent.putExtra("pduType", pduType);
        intent.putExtra("header", Arrays.copyOfRange(pdu, headerStart, headerStart + headerLength));
        intent.putExtra("data", Arrays.copyOfRange(pdu, headerStart + headerLength, pdu.length));
        // Only receivers that hold RECEIVE_WAP_PUSH get the broadcast.
        mContext.sendBroadcast(intent, PERMISSION_RECEIVE_WAP_PUSH);
    }
}
