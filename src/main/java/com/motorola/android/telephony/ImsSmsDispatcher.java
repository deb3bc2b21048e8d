/*
 * Receives SMS that arrive over IMS as SIP page messages and routes them by format. 3GPP messages
 * meant for the SIM are wrapped in an SMS-PP download envelope and sent to the modem. The SIM's
 * answer comes back as EVENT_ENVELOP_RESPONSE and is returned to the sender as an RP-ACK or
 * RP-ERROR. Other messages go to a WAP push handler or to an app-directed SMS service. IMS setup
 * follows a fixed chain on this handler: radio available fetches the manager, an IMS connection
 * creates and then opens the service, and a disconnect closes it. SIM refresh events are
 * rebroadcast as an intent.
 */
package com.motorola.android.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.CommandsInterface;
import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.uicc.IccRefreshResponse;
import com.android.internal.telephony.uicc.IccUtils;
import com.android.internal.util.HexDump;
import com.motorola.android.ims.ConnectionStateListener;
import com.motorola.android.ims.IMSException;
import com.motorola.android.ims.IMSManager;
import com.motorola.android.ims.IMSService;
import com.motorola.android.ims.service.smsonims.PageMessage;
import com.motorola.android.ims.service.smsonims.PageMessageListener;
import com.motorola.android.ims.service.smsonims.SmsOnImsService;
import com.motorola.android.ims.service.smsonims.SmsOnImsServiceListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public class ImsSmsDispatcher extends Handler {
    private static final String TAG = "ImsSmsDispatcher";
    private static final boolean local_logv = true;

    private static final String ACTION_DM_START  = "com.motorola.android.dm.service.start_up";
    private static final String IMS_SERVICE_NAME = "smsonims";

    private static final String ACTION_DISPLAY_NOTIFICATION = "com.motorola.appdirectedsms.DISPLAY_NOTIFICATION";
    private static final String ACTION_UICC_REFRESH = "com.motorola.telephony.uicc.UICC_REFRESH";

    /**
     * Fallback answers: 90 00 is used when the SIM succeeds with no text and 6F XX when it fails
     * with no text; the exact string 93 00 also selects a different TP-FCS byte in
     * create3gppRpError.
     */
    private static final String RESPONSE_STR_FROM_SIM_OK = "90 00";
    private static final String RESPONSE_STR_FROM_SIM_ERROR_93 = "93 00";
    private static final String RESPONSE_STR_FROM_SIM_ERROR_6F = "6F XX";
    private static final String RESPONSE_STR_FROM_SIM_ERROR_62 = "62 XX";
    private static final String RESPONSE_STR_FROM_SIM_ERROR_63 = "63 XX";

    /**
     * PID and DCS of the TPDU last parsed by createEnvelopPdu. Both RP reports echo them and take
     * their TP-UD encoding from this DCS, so the report uses whatever envelope was parsed most
     * recently.
     */
    private byte mDcsLastSmsPP = 0;
    private byte mPidLastSmsPP = 0;

    private IMSManager mIMSManager = null;
    /**
     * Set and cleared by handler events, and also cleared directly by processImsShutdown outside
     * the message queue, hence volatile.
     */
    private volatile SmsOnImsService mIMSService = null;
    private Context mContext;
    private CommandsInterface mCmdIf;

    private static final int EVENT_CREATE_IMS_SERVICE = 1;
    private static final int EVENT_DESTROY_IMS_SERVICE = 3;
    private static final int EVENT_OPEN_IMS_SERVICE = 4;
    private static final int EVENT_CLOSE_IMS_SERVICE = 5;
    private static final int EVENT_ENVELOP_RESPONSE = 6;
    private static final int EVENT_RADIO_AVAILABLE = 7;
    private static final int EVENT_SIM_REFRESH = 8;

    private boolean mAdsServiceAvailable = false;
    private boolean mDmAvailable = false;

    private static volatile ImsSmsDispatcher singleton = null;
    /**
     * Returns the one shared dispatcher; the arguments only take effect on the first call, and
     * later calls get the existing object whatever they pass.
     */
    public static ImsSmsDispatcher getInstance(Context context, CommandsInterface cmdIf) {
        if (singleton == null) {
            singleton = new ImsSmsDispatcher(context, cmdIf);
        }
        return singleton;
    }
    /**
     * The IMS manager is not fetched here but only once the radio reports available. The two
     * package probes run only once, so a notification or DM package installed later is not seen by
     * this instance.
     */
    private ImsSmsDispatcher(Context context, CommandsInterface cmdIf) {
        Log.d(TAG, "ImsSMSDispatcher");
        mContext = context;
        mCmdIf = cmdIf;
        mCmdIf.registerForAvailable(this, EVENT_RADIO_AVAILABLE, null);
        mCmdIf.registerForIccRefresh(this, EVENT_SIM_REFRESH, null);
        mAdsServiceAvailable = isAdsServiceAvailable();
        mDmAvailable = isDmServiceAvailable();
    }

    // Encodes the SIM response string as TP-UD with the given encoding type. An answer that can't
    // be coded in it gives TP-UDL 0, so the report still goes out.
    private byte[] encodeUserData(int encodingType, String encodedUDHStr) {
        int encodingTmp = encodingType;
        // One zero byte, read as TP-UDL 0, is returned for null or empty text, a failed 7-bit
        // encode, an 8-bit string over 255 chars, and the UCS2 and KSC5601 cases.
        byte[] encodedSmsData = {0};
        if (encodedUDHStr == null || encodedUDHStr.isEmpty()) {
            return encodedSmsData;
        }

        // if the encoding coding scheme is undefined, use the default
        if (encodingTmp == SmsMessage.ENCODING_UNKNOWN) {
            encodingTmp = SmsMessage.ENCODING_7BIT;
        }

        if (encodingTmp == SmsMessage.ENCODING_7BIT) {
            try {
                // With a null header, byte 0 of the result is the septet count, e.g. 90 00 is 5
                // septets, 35 bits, so 5 packed bytes after the count, 6 bytes in all.
                encodedSmsData = GsmAlphabet.stringToGsm7BitPackedWithHeader(encodedUDHStr, null);
            } catch (EncodeException e) {
                Log.d(TAG, "Encoding to the 7-bit alphabet failed");
            }
        } else if (encodingTmp == SmsMessage.ENCODING_8BIT) {
            // 8-bit TP-UD is a length byte then the first stringLength bytes of the
            // default-charset encoding, e.g. 90 00 gives 0x05 and five ASCII bytes; the 255 limit
            // keeps the length in one byte.
            int sizeofBuf = 1 + encodedUDHStr.length();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(sizeofBuf);
            int stringLength = encodedUDHStr.length();
            if (stringLength > 0xff) {
                return encodedSmsData;
            } else {
                    bo.write(stringLength);
                    bo.write(encodedUDHStr.getBytes(), 0, stringLength);
                    encodedSmsData = bo.toByteArray();
                }
        } else {
            Log.d(TAG, "UCS2 will not be used in SMS-PP");
        }

        return encodedSmsData;
    }

    /**
     * Maps a TP-DCS byte to an SmsMessage encoding by its coding group. Examples: 0x16 has bit 7
     * and the compression bit clear, and (0x16 >> 2) & 3 = 1, so 8-bit; 0xF6 is in the 0xF0 group
     * with bit 2 set, so 8-bit. Compressed text gives ENCODING_UNKNOWN, which encodeUserData then
     * treats as 7-bit.
     */
    private int parseEncodingType(byte dataCodingScheme) {
        int encodingType = SmsMessage.ENCODING_UNKNOWN;
        // general data coding group (bit 7 clear)
        if ((dataCodingScheme & 0x80) == 0) {
            if ((dataCodingScheme & 0x20) != 0) {
                // compressed text is not supported
                Log.w(TAG, "4 - Unsupported SMS data coding scheme (compression) " + (dataCodingScheme & 0xff));
            } else {
                // Bits 3..2 choose the alphabet: 0 is 7-bit, 2 is UCS2, and 1 and the reserved 3
                // both end as 8-bit.
                switch ((dataCodingScheme >> 2) & 0x3) {
                case 0:
                    // GSM 7 bit default alphabet
                    encodingType = SmsMessage.ENCODING_7BIT;
                    break;

                case 2:
                    // UCS 2 (16bit)
                    encodingType = SmsMessage.ENCODING_16BIT;
                    break;

                case 1:
                        Log.w(TAG, "1 - Unsupported SMS data coding scheme "+(dataCodingScheme & 0xff));
                        encodingType = SmsMessage.ENCODING_8BIT;
                        break;
                case 3: // reserved
                default:
                        Log.w(TAG, "1 - Unsupported SMS data coding scheme "
                                + (dataCodingScheme & 0xff));
                        encodingType = SmsMessage.ENCODING_8BIT;

                }
            }
        } else if ((dataCodingScheme & 0xf0) == 0xf0) {
            // data coding / message class group
            if ((dataCodingScheme & 0x04) == 0) {
                encodingType = SmsMessage.ENCODING_7BIT;
            } else {
                encodingType = SmsMessage.ENCODING_8BIT;
            }
        // message waiting indication groups
        } else if ((dataCodingScheme & 0xf0) == 0xC0 || (dataCodingScheme & 0xf0) == 0xD0
                || (dataCodingScheme & 0xf0) == 0xE0) {
            // Of the message waiting groups only 0xE0 carries UCS2; 0xC0 and 0xD0 are 7-bit.
            if ((dataCodingScheme & 0xf0) == 0xE0) {
                encodingType = SmsMessage.ENCODING_16BIT;
            } else {
                encodingType = SmsMessage.ENCODING_7BIT;
            }
        } else if ((dataCodingScheme & 0xc0) == 0x80) {
            // In the 0x80-0xBF range only 0x84 exactly is recognised; the rest stay
            // ENCODING_UNKNOWN.
            if ((dataCodingScheme & 0xff) == 0x84) {
                encodingType = SmsMessage.ENCODING_KSC5601;
            } else {
                Log.w(TAG,
                        "5 - Unsupported SMS data coding scheme "
                                + (dataCodingScheme & 0xff));
            }
        } else {
            Log.w(TAG, "3 - Unsupported SMS data coding scheme " + (dataCodingScheme & 0xff));
        }

        return encodingType;
    }
    /**
     *  Builds an RP-ACK carrying the SIM response as TP-UD.
     */
    private byte[] create3gppRpAck(int refNum, String udStr) {
        // The PID and DCS saved by createEnvelopPdu decide the encoding and are copied into the
        // report below.
        byte[] encodedUserData = encodeUserData(parseEncodingType(mDcsLastSmsPP), udStr);
        int encodedUserDataSize = encodedUserData.length;
        // TP-MTI(8) + TP-MR(8) + TP-PID(8) + TP-DCS(8) + TP-UD
        int rpUserDataLen = 3 + 1 + encodedUserDataSize;

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        bo.write(2); // MTI
        // refNum is byte 1 of the incoming RP-DATA, so the ack carries its RP message reference;
        // write keeps only the low 8 bits, so a negative byte value goes out unchanged.
        bo.write(refNum); // rpref Number
        bo.write(0x41); // IEI for user data
        bo.write(rpUserDataLen & 0xff); // IEL for user data ( Rp UD)
        bo.write(0); // TP-MTI(8 bits)

        bo.write(7); // TP-MR(8 bits)
        bo.write(mPidLastSmsPP); // PID
        bo.write(mDcsLastSmsPP); // DCS
        bo.write(encodedUserData, 0, encodedUserData.length); // User data
        return bo.toByteArray();
    }

    /**
     * Builds an RP-ERROR with cause 111 and the SIM answer as TP-UD, or null for empty text;
     * EVENT_ENVELOP_RESPONSE swaps in 6F XX first, so that caller never gets null.
     */
    private byte[] create3gppRpError(int refNum, String udStr) {
        if (udStr == null || udStr.isEmpty()) {
            return null;
        }
        byte[] encodedUserData = encodeUserData(parseEncodingType(mDcsLastSmsPP), udStr);
        int encodedUserDataSize = encodedUserData.length;
        // TP-MTI(8) + TP-FCS(8) + TP-MR(8) + TP-PID(8) + TP-DCS(8) + TP-UD
        int rpUserDataLen = 4 + 1 + encodedUserDataSize;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(4); // RP-ERROR
        bo.write(refNum); // rpref Number
        bo.write(1); // RP-Cause, CIEL, 1
        bo.write(111); // failure cause, 111: protocol error, unspecified
        bo.write(0x41); // UserData IE
                        // Identifier
        bo.write(rpUserDataLen & 0xff); // UserData Length

        bo.write(0); // TP-MTI(8 bits)
        // TP-FCS
        if (udStr.equals(RESPONSE_STR_FROM_SIM_ERROR_93)) {
            bo.write(0xd4);
        } else {
            bo.write(0xd5);
        }
        bo.write(7); // TP-MsgReference

        bo.write(mPidLastSmsPP); // PID
        bo.write(mDcsLastSmsPP); // DCS
        bo.write(encodedUserData, 0, encodedUserData.length); // User data
        return bo.toByteArray();
    }

    /**
     * Packs a refresh into two ints for the broadcast: the refresh result, then the EF id for a
     * file update or 0 otherwise. Null input gives null, which handleMessage still puts in the
     * intent.
     */
    private int[] translateIccRefreshResponse(IccRefreshResponse state) {
        if (state == null) {
            return null;
        }
        Log.d(TAG, "Sim REFRESH " + state.toString());
        int result[] = new int[2];
        result[0] = state.refreshResult;
        if (result[0] == IccRefreshResponse.REFRESH_RESULT_FILE_UPDATE) {
            result[1] = state.efId;
        } else {
            result[1] = 0;
        }
        return result;
    }

    /**
     * Events posted here run one at a time on this handler's looper, so the create, open, close
     * and destroy steps never overlap each other.
     */
    public void handleMessage(Message msg) {
        PageMessage reply = null;
        switch (msg.what) {
        case EVENT_CREATE_IMS_SERVICE:
            Log.d(TAG, "EVENT_CREATE_IMS_SERVICE");
            try {
                // Creation queues the open rather than opening inline, so open only runs after a
                // service was created and given its listener.
                mIMSService = (SmsOnImsService) mIMSManager.createService(IMS_SERVICE_NAME);
                if (mIMSService == null) {
                    Log.e(TAG, "FATAL - Fail to create SmsOnIMSService");
                } else {
                    // The listener is set before open is queued, so it is in place when the opened
                    // service delivers pages.
                    mIMSService.setListener(new ImsSmsServiceListener(mIMSService));
                    sendMessage(obtainMessage(EVENT_OPEN_IMS_SERVICE));
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "createService exception- " + e);
            } catch (IllegalStateException e) {
                Log.d(TAG, "open exception- " + e);
            } catch (IMSException e) {
                Log.d(TAG, "createService exception- " + e);
            }
            break;
        case EVENT_DESTROY_IMS_SERVICE:
            Log.d(TAG, "EVENT_DESTROY_IMS_SERVICE");
            // Destroy closes the service but leaves mIMSService set; only the close event and
            // processImsShutdown clear it.
            if (mIMSService != null) {
                mIMSService.close();
            }
            if (mIMSManager != null) {
                mIMSManager.onDestroy();
            }
            break;
        case EVENT_OPEN_IMS_SERVICE:
            Log.d(TAG, "EVENT_OPEN_IMS_SERVICE");
            try {
                if (mIMSService != null) {
                    mIMSService.open();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "Fail open service: " + e);
            } catch (IMSException e) {
                Log.e(TAG, "Fail open service: " + e);
            }
            break;
        case EVENT_CLOSE_IMS_SERVICE:
            Log.d(TAG, "EVENT_CLOSE_IMS_SERVICE");
            if (mIMSService != null) {
                mIMSService.close();
                // Clearing the reference makes a later SIM answer log and skip its report instead
                // of using a closed service.
                mIMSService = null;
            }
            break;
        case EVENT_RADIO_AVAILABLE:
            Log.d(TAG, "EVENT_RADIO_AVAILABLE");
            // unregister first
            mCmdIf.unregisterForAvailable(this);
            mIMSManager = IMSManager.getManager(mContext);
            if (mIMSManager == null) {
                Log.e(TAG, "FATAL - Fail to get IMSManager");
            } else {
                mIMSManager.setListener(new ImsConnectionListener());
            }
            break;
        case EVENT_SIM_REFRESH:
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar.exception == null) {
                // ar.result is taken to be an IccRefreshResponse; a failed refresh only logs and
                // sends no broadcast.
                int result[] = translateIccRefreshResponse((IccRefreshResponse)ar.result);
                Intent intent = new Intent(ACTION_UICC_REFRESH);
                intent.putExtra("result", result);
                mContext.sendBroadcast(intent);
            } else {
                Log.d(TAG, "Sim REFRESH with exception: " + ar.exception);
            }
            break;
        case EVENT_ENVELOP_RESPONSE:
            ar = (AsyncResult) msg.obj;
            byte[] rpPdu = null;
            // The volatile field is read once, so the null check and the later createSMSMessage
            // use the same object even if shutdown clears the field meanwhile.
            SmsOnImsService imsService = mIMSService;
            if (ar != null && imsService == null) {
                Log.e(TAG, "IMS service gone, no report for the SIM's answer");
            } else if (ar != null) {
                // userObj is the page passed to sendEnvelope in processMessageReceived, so the
                // report goes to that page's sender with its RP reference.
                PageMessage page = (PageMessage) ar.userObj;
                String scResponse = (String) ar.result;
                int refNum = page.getBody()[1];
                // Success becomes an RP-ACK and failure an RP-ERROR; empty text is replaced first
                // so both builders always get an answer to encode.
                if (ar.exception == null) {
                    Log.d(TAG, "Get Response OK From SIM: " + scResponse);
                    if (TextUtils.isEmpty(scResponse)) {
                        scResponse = RESPONSE_STR_FROM_SIM_OK;
                    }
                    rpPdu = create3gppRpAck(refNum, scResponse);
                } else {
                    Log.d(TAG, "Get Response ERROR From SIM: " + scResponse);
                    if (TextUtils.isEmpty(scResponse)) {
                        scResponse = RESPONSE_STR_FROM_SIM_ERROR_6F;
                    }
                    rpPdu = create3gppRpError(refNum, scResponse);
                }
                reply = imsService.createSMSMessage(page.getFromAddr(), rpPdu);
                reply.setListener(mPageMessageListener);
                reply.send();
            } else {
                Log.e(TAG, "empty EVENT_ENVELOP_RESPONSE");
            }
            break;
        default:
            break;
        }
    }

    public void dispose() {
        Log.d(TAG, "dispose");
        mCmdIf.unregisterForIccRefresh(this);
        // Refresh callbacks stop at once but the destroy is queued behind pending messages; the
        // singleton field keeps pointing at this object, so getInstance returns it again.
        sendMessage(obtainMessage(EVENT_DESTROY_IMS_SERVICE));
    }

    /*
     * Extracts the SC address and the TPDU from the RP-DATA and builds an
     * SMS-PP download envelope if the message is meant for the SIM.
     */
    public String createEnvelopPdu(byte[] sipPdu, boolean isCdma) {
        ByteArrayInputStream bis = new ByteArrayInputStream(sipPdu);
        int rpRelatedByte = 2; // RP-MTI + RP-MR
        int rpABnumberlength = 1; // type of address byte

        // After RP-MTI and RP-MR comes the originator (SC) address, length byte first; only one
        // byte is skipped for the destination, so its length is taken as zero.
        bis.skip(rpRelatedByte);
        int smscLength = bis.read();
        byte[] smscBytes = null;
        if (smscLength > 0) {
            // The SC address keeps its length byte in front, e.g. length 6 gives a 7-byte array,
            // which addEnvelopTagForStr wraps unchanged in its TLV.
            smscBytes = new byte[smscLength + 1];
            smscBytes[0] = (byte) (smscLength & 0xff);
            bis.read(smscBytes, 1, smscLength);
        }
        bis.skip(1); // RP-DA length
        int rawBodyLength = bis.read();
        // At least the TPDU first octet and the address length byte are needed before the offsets
        // below can be read.
        if (rawBodyLength < 2) {
            Log.w(TAG, "RP-DATA too short for a TPDU");
            return null;
        }
        byte[] rawData = new byte[rawBodyLength];
        if (bis.read(rawData, 0, rawBodyLength) < rawBodyLength) {
            Log.w(TAG, "RP-DATA TPDU truncated");
            return null;
        }
        int length = 0;
        length++; // sms head

        int dstLength = rawData[length] & 0xff;
        length++; // address length byte
        // The address length counts digits; dlen becomes the number of digit bytes. For 11 digits:
        // 12, bumped to 13 as the count is odd, halved to 6. Adding the first octet, the length
        // byte and the type-of-address byte puts PID at offset 9.
        int dlen = dstLength;
        dlen++; // the total addr data length
        if ((dstLength % 2) != 0) {
            dlen++;
        }
        dlen /= 2;
        length += dlen;
        length += rpABnumberlength; // PID
        // PID at length and DCS at length + 1 must both fall inside the TPDU.
        if (length + 1 >= rawData.length) {
            Log.w(TAG, "TPDU too short for PID and DCS");
            return null;
        }
        int pid = rawData[length]; // PID
        // Both are stored before the SIM check, so every TPDU that passes the length checks
        // overwrites them, even one not sent to the SIM.
        mPidLastSmsPP = rawData[length];
        length++; // DCS
        mDcsLastSmsPP = rawData[length]; // DCS

        pid = pid & 0xff;
        int dcs = rawData[length] & 0xff;
        int class_mask = 3;
        // Masking with 3 keeps the message class bits, e.g. 0xF6 & 3 = 2, class 2.
        dcs = dcs & class_mask;
        Log.d(TAG, " : " + pid + " : " + dcs);
        // only class 2 messages with a SIM data download PID go to the SIM
        return (pid == 0x7f || pid == 0x7c) && dcs == 2 ? addEnvelopTagForStr(smscBytes,
                rawData, isCdma) : null;
    }

    /*
     * add the envelop tag for the sms-pp data download
     */
    public String addEnvelopTagForStr(byte[] smscBytes, byte[] rawData, boolean isCdma) {
        String smsPPTag = "d1"; // sms-pp download tag
        String deviceIdentityTag = "82"; // device identities tag
        String deviceLenTag = "02"; // device identify len
        String deviceIdentitysrc = "83";
        String deviceIdentitydes = "81";
        String smscTLV = "";
        String stkEnvString = "";
        String rawDataTagString = "";
        int tlvLength;

        if (smscBytes != null) {
            // The SC address TLV is tag 06 plus the length-prefixed bytes, so it adds the array
            // length plus one tag byte to the total.
            smscTLV += "06" + IccUtils.bytesToHexString(smscBytes);
            tlvLength = smscBytes.length + 1;
        } else {
            tlvLength = 0;
        }

        // The TPDU tag depends on isCdma; processMessageReceived passes false.
        if (isCdma) {
            rawDataTagString += "c8";
        } else {
            rawDataTagString += "8b";
        }
        rawDataTagString += berLength(rawData.length);

        // device identities (4 bytes), the raw data's tag and length, then the raw data
        tlvLength += 4 + rawDataTagString.length() / 2 + rawData.length;

        stkEnvString += berLength(tlvLength);
        stkEnvString += deviceIdentityTag + deviceLenTag + deviceIdentitysrc + deviceIdentitydes + smscTLV;

        String rawDataStr = IccUtils.bytesToHexString(rawData);
        return smsPPTag + stkEnvString + rawDataTagString + rawDataStr;
    }

    /** A BER-TLV length: one byte, or 0x81 and one byte from 128 on. */
    private static String berLength(int length) {
        // For example 34 gives 22 and 200 gives 81c8.
        return (length < 128 ? "" : "81") + String.format("%02x", length);
    }

    /**
     * Create and close are posted to the handler so they run in order with the other events;
     * shutdown only drops the service reference, without closing it.
     */
    class ImsConnectionListener extends ConnectionStateListener {
        public void processImsConnected(boolean limited) {
            Log.d(TAG, "processImsConnected: isLimited=" + limited);
            sendMessage(obtainMessage(EVENT_CREATE_IMS_SERVICE));
        }
        public void processImsDisconnected() {
            Log.d(TAG, "processImsDisconnected");
            sendMessage(obtainMessage(EVENT_CLOSE_IMS_SERVICE));
        }
        public void processImsShutdown() {
            Log.d(TAG, "processImsShutdown");
            mIMSService = null;
        }
    }

    class ImsSmsServiceListener extends SmsOnImsServiceListener {
        ImsSmsServiceListener(IMSService ims) {
            super(ims);
        }

        public void processServiceClosed(IMSService service) {
            Log.d(TAG, "processServiceClosed");
        }

        public void processServiceOpen(IMSService service, boolean status) {
            Log.d(TAG, "processServiceOpen " + status);
        }

        /**
         * The page is acknowledged before any routing, so an unknown format or a failed envelope
         * parse is still acknowledged. Format 0 is treated as 3GPP2: WAP push goes to the DM
         * handler and anything else to the app-directed service. Format 1 is 3GPP and goes to the
         * SIM when createEnvelopPdu returns an envelope, otherwise to the app-directed service.
         */
        public void processMessageReceived(PageMessage msg) {
            Log.d(TAG, "processMessageReceived");
            if (msg != null) {
                msg.sendResponse(13);
                Log.d(TAG, "ACK ims sms(ok)");
                msg.getMsgId();
                byte[] pSMSBody = msg.getBody();
                Log.d(TAG, "MT SIP PDU: " + HexDump.toHexString(pSMSBody));

                int format = msg.getFormat();
                if (0 == format) {
                    Log.d(TAG, "got 3gpp2 sms");
                    WapPushOverSms wpos = new WapPushOverSms(mContext, pSMSBody);
                    // A WAP push PDU is dropped when no DM receiver was found at construction.
                    if (wpos.mWapPushSms) {
                        if (mDmAvailable) {
                            wpos.dispatchWapPdu();
                        }
                    } else {
                        dispatchAppDirectedSms(format, pSMSBody);
                    }
                } else if (1 == format) {
                    Log.d(TAG, "process 3gpp sms");
                    String envString = createEnvelopPdu(pSMSBody, false);
                    if (envString != null) {
                        if (mCmdIf != null) {
                            Log.d(TAG, "cdma send envelop cmd to ril ");
                            // The page rides in the response message so EVENT_ENVELOP_RESPONSE can
                            // address its sender and read its RP reference.
                            mCmdIf.sendEnvelope(envString, obtainMessage(ImsSmsDispatcher.EVENT_ENVELOP_RESPONSE, msg));
                        } else {
                            Log.d(TAG, "Cdma dispatch SMS-PP error");
                        }
                    } else {
                        dispatchAppDirectedSms(format, pSMSBody);
                    }
                } else {
                    Log.e(TAG, "Unknow ims sms format, ignore");
                }
            }
        }
    }

    /**
     * Only logs the send outcome of the RP reports built in handleMessage.
     */
    private PageMessageListener mPageMessageListener = new PageMessageListener() {
        public void processMessageResponse(int msgId) {
            Log.d(TAG, "page message reponse:" + msgId);
        }
    };

    /**
     * Hands application-directed SMS to the notification service, if it is installed.
     */
    private void dispatchAppDirectedSms(int format, byte[] pSMSBody) {
        // Uses the flag computed once in the constructor; with no such service the PDU is dropped.
        if (mAdsServiceAvailable) {
            Intent i = new Intent(ACTION_DISPLAY_NOTIFICATION);
            i.putExtra("format", format);
            i.putExtra("pdu", pSMSBody);
            mContext.startService(i);
        }
    }

    private boolean isAdsServiceAvailable() {
        Intent intent = new Intent(ACTION_DISPLAY_NOTIFICATION);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        return (services != null && services.size() > 0);
    }

    private boolean isDmServiceAvailable() {
        Intent intent = new Intent(ACTION_DM_START);
        PackageManager pm = mContext.getPackageManager();
        // DM is probed as a broadcast receiver, while the notification action is probed as a
        // service.
        List<ResolveInfo> services = pm.queryBroadcastReceivers(intent, 0);
        return (services != null && services.size() > 0);
    }
}
