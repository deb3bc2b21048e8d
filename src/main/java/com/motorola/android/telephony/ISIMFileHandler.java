/*
 * Reads ISIM elementary files, opens a logical channel by AID and runs ISIM authentication by
 * sending raw OEM RIL requests through the phone, then finishes each request asynchronously in
 * handleMessage. Each public entry point sends one request whose completion message carries either
 * the caller's Message or a LoadLinearFixedContext. File reads take two or more round trips: first
 * a GET RESPONSE that reports the file type and size, then a READ BINARY, or one READ RECORD per
 * record. Results and errors reach the caller as an AsyncResult on its Message, and exceptions
 * thrown while parsing a response are sent to that Message by the catch in handleMessage.
 */
package com.motorola.android.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.uicc.IccConstants;
import com.android.internal.telephony.uicc.IccException;
import com.android.internal.telephony.uicc.IccFileTypeMismatch;
import com.android.internal.telephony.uicc.IccIoResult;
import com.android.internal.telephony.uicc.IccUtils;
import com.android.internal.telephony.PhoneBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ISIMFileHandler extends Handler implements IccConstants {
    protected static final int COMMAND_GET_RESPONSE = 192;
    protected static final int COMMAND_READ_BINARY = 176;
    protected static final int COMMAND_READ_RECORD = 178;
    static final boolean DBG = true;
    protected static final int EF_TYPE_LINEAR_FIXED = 1;
    protected static final int EF_TYPE_TRANSPARENT = 0;
    protected static final int EVENT_GET_BINARY_SIZE_DONE = 4;
    protected static final int EVENT_GET_EF_LINEAR_RECORD_SIZE_DONE = 8;
    protected static final int EVENT_GET_RECORD_SIZE_DONE = 6;
    protected static final int EVENT_ISIM_AUTH_DONE = 12;
    protected static final int EVENT_LOGICAL_CHANNEL_OPEN_DONE = 11;
    protected static final int EVENT_READ_BINARY_DONE = 5;
    protected static final int EVENT_READ_RECORD_DONE = 7;
    /**
     * Passed as p3 of every GET RESPONSE request.
     */
    protected static final int GET_RESPONSE_EF_SIZE_BYTES = 15;
    static final String LOG_TAG = "GSM";
    protected static final int READ_RECORD_MODE_ABSOLUTE = 4;
    /**
     * Offsets into the GET RESPONSE payload after the 5-byte raw prefix is dropped: the file size
     * is the big-endian pair at 2 and 3, the file type is at 6, the structure at 13 and the record
     * length at 14.
     */
    protected static final int RESPONSE_DATA_FILE_SIZE_1 = 2;
    protected static final int RESPONSE_DATA_FILE_SIZE_2 = 3;
    protected static final int RESPONSE_DATA_FILE_TYPE = 6;
    protected static final int RESPONSE_DATA_LENGTH = 12;
    protected static final int RESPONSE_DATA_RECORD_LENGTH = 14;
    protected static final int RESPONSE_DATA_STRUCTURE = 13;
    protected static final int TYPE_EF = 4;
    protected static final int TYPE_MF = 1;
    /**
     * Used only to send the raw OEM requests; every reply comes back to this handler.
     */
    private PhoneBase mPhone;

    /**
     * Carries a record-file read from the GET RESPONSE step to the READ RECORD steps; recordNum is
     * the 1-based next record, and results is allocated only when loadAll is set, once the record
     * count is known.
     */
    static class LoadLinearFixedContext {
        int countRecords;
        int recordNum;
        int recordSize;
        ArrayList<byte[]> results;
        int efid;
        int sessionid;
        boolean loadAll;
        Message onLoaded;

        /**
         * Single-record read: results stays null, and recordNum goes unchecked to the card as p1
         * of READ RECORD in absolute mode.
         */
        LoadLinearFixedContext(int session, int efid, int recordNum, Message onLoaded) {
            this.efid = efid;
            this.sessionid = session;
            this.recordNum = recordNum;
            this.onLoaded = onLoaded;
            this.loadAll = false;
        }

        /**
         * Read of every record, starting at record 1.
         */
        LoadLinearFixedContext(int session, int efid, Message onLoaded) {
            this.efid = efid;
            this.sessionid = session;
            this.recordNum = 1;
            this.loadAll = true;
            this.onLoaded = onLoaded;
        }
    }

    public ISIMFileHandler(PhoneBase phone) {
        this.mPhone = phone;
    }

    /**
     * On success the caller receives a buffer whose first four bytes are bytes 1 to 4 of the raw
     * answer.
     */
    public void openLogicalChannel(byte[] AID, Message onLoaded) {
        Message response = obtainMessage(EVENT_LOGICAL_CHANNEL_OPEN_DONE, onLoaded);
        sendIccOemCCHOCommand(AID, response);
    }

    public void loadEFLinearFixed(int sessionid, int fileid, int recordNum, Message onLoaded) {
        Message response = obtainMessage(EVENT_GET_RECORD_SIZE_DONE, new LoadLinearFixedContext(sessionid, fileid, recordNum, onLoaded));
        sendIccOemIOCommand(sessionid, COMMAND_GET_RESPONSE, fileid, getEFPath(fileid), 0, 0, GET_RESPONSE_EF_SIZE_BYTES, null, null, response);
    }

    /**
     * Replies with int[3] holding the record length, the file size and the record count, and reads
     * no record; the context only holds the session and file ids.
     */
    public void getEFLinearRecordSize(int sessionid, int fileid, Message onLoaded) {
        Message response = obtainMessage(EVENT_GET_EF_LINEAR_RECORD_SIZE_DONE, new LoadLinearFixedContext(sessionid, fileid, onLoaded));
        sendIccOemIOCommand(sessionid, COMMAND_GET_RESPONSE, fileid, getEFPath(fileid), 0, 0, GET_RESPONSE_EF_SIZE_BYTES, null, null, response);
    }

    /**
     * Replies with an ArrayList holding each record in file order, read one request at a time.
     */
    public void loadEFLinearFixedAll(int sessionid, int fileid, Message onLoaded) {
        Message response = obtainMessage(EVENT_GET_RECORD_SIZE_DONE, new LoadLinearFixedContext(sessionid, fileid, onLoaded));
        sendIccOemIOCommand(sessionid, COMMAND_GET_RESPONSE, fileid, getEFPath(fileid), 0, 0, GET_RESPONSE_EF_SIZE_BYTES, null, null, response);
    }

    /**
     * With no context object, the file id rides in arg1 and the session id in arg2, while obj is
     * the caller's Message.
     */
    public void loadEFTransparent(int sessionid, int fileid, Message onLoaded) {
        Message response = obtainMessage(EVENT_GET_BINARY_SIZE_DONE, fileid, sessionid, onLoaded);
        sendIccOemIOCommand(sessionid, COMMAND_GET_RESPONSE, fileid, getEFPath(fileid), 0, 0, GET_RESPONSE_EF_SIZE_BYTES, null, null, response);
    }

    public void performISIMAuthentication(int rand_len, byte[] rand, int autn_len, byte[] autn, Message onLoaded) {
        Message response = obtainMessage(EVENT_ISIM_AUTH_DONE, onLoaded);
        sendIccOemIsimAuthCommand(rand_len, rand, autn_len, autn, response);
    }

    /** The error of a raw answer: its status words', or a failed status byte's. */
    private static IccException ioException(byte[] result) {
        IccException e = new IccIoResult(result[1] & 255, result[2] & 255, result).getException();
        return e == null && result[0] != 0 ? new IccException("ISIM IO failed with status " + result[0]) : e;
    }

    /**
     * A null response drops the result; otherwise forMessage stores the result and the exception
     * as the message's obj before it is sent.
     */
    private void sendResult(Message response, Object result, Throwable ex) {
        if (response != null) {
            AsyncResult.forMessage(response, result, ex);
            response.sendToTarget();
        }
    }

    // Raw responses: byte 0 is the status, bytes 1-2 are SW1/SW2, bytes 3-4 the payload length, payload from byte 5.
    public void handleMessage(Message msg) {
        Message response = null;
        try {
            int efid;
            int sessionid;
            AsyncResult ar;
            byte[] result;
            byte[] data;
            IccException iccException;
            LoadLinearFixedContext lc;
            switch (msg.what) {
                // GET RESPONSE answer for a transparent read: checks the file type and structure,
                // then asks for the whole file.
                case EVENT_GET_BINARY_SIZE_DONE:
                    ar = (AsyncResult) msg.obj;
                    response = (Message) ar.userObj;
                    result = (byte[]) ar.result;
                    logd("ISIMFileHandler:Response byte array for msg: " + msg.what + " is = " + IccUtils.bytesToHexString(result));
                    if (ar.exception != null) {
                        logd("ISIMFileHandler: ril exception");
                        sendResult(response, null, ar.exception);
                        break;
                    }
                    iccException = ioException(result);
                    if (iccException != null) {
                        sendResult(response, null, iccException);
                        break;
                    }
                    // The buffer is as long as the whole raw answer, not the payload, so offsets
                    // past a short payload read as zero.
                    data = new byte[result.length];
                    System.arraycopy(result, 5, data, 0, ((result[3] & 255) << 8) + (result[4] & 255));
                    efid = msg.arg1;
                    sessionid = msg.arg2;
                    if (TYPE_EF != data[RESPONSE_DATA_FILE_TYPE]) {
                        throw new IccFileTypeMismatch();
                    } else if (data[RESPONSE_DATA_STRUCTURE] != EF_TYPE_TRANSPARENT) {
                        throw new IccFileTypeMismatch();
                    } else {
                        // The file size from payload bytes 2 and 3 becomes p3 of READ BINARY; for
                        // example 0x00 and 0x40 ask for 64 bytes. The caller's Message moves on in
                        // obj so the next step can reply.
                        sendIccOemIOCommand(sessionid, COMMAND_READ_BINARY, efid, getEFPath(efid), 0, 0, ((data[RESPONSE_DATA_FILE_SIZE_1] & 255) << 8) + (data[RESPONSE_DATA_FILE_SIZE_2] & 255), null, null, obtainMessage(EVENT_READ_BINARY_DONE, efid, 0, response));
                        break;
                    }
                case EVENT_READ_BINARY_DONE:
                    ar = (AsyncResult) msg.obj;
                    response = (Message) ar.userObj;
                    result = (byte[]) ar.result;
                    logd("ISIMFileHandler:Response byte array for msg: " + msg.what + " is = " + IccUtils.bytesToHexString(result));
                    if (ar.exception != null) {
                        sendResult(response, null, ar.exception);
                        break;
                    }
                    iccException = ioException(result);
                    if (iccException == null) {
                        // The payload length comes from bytes 3 and 4; for example 0x00 and 0x0A
                        // copy 10 bytes starting at index 5.
                        data = new byte[((result[3] & 255) << 8) + (result[4] & 255)];
                        System.arraycopy(result, 5, data, 0, data.length);
                        sendResult(response, data, null);
                        break;
                    }
                    sendResult(response, null, iccException);
                    break;
                case EVENT_GET_RECORD_SIZE_DONE:
                    ar = (AsyncResult) msg.obj;
                    lc = (LoadLinearFixedContext) ar.userObj;
                    response = lc.onLoaded;
                    result = (byte[]) ar.result;
                    logd("ISIMFileHandler:Response byte array for msg: " + msg.what + " is = " + IccUtils.bytesToHexString(result));
                    if (ar.exception == null) {
                        iccException = ioException(result);
                        if (iccException == null) {
                            data = new byte[result.length];
                            System.arraycopy(result, 5, data, 0, ((result[3] & 255) << 8) + (result[4] & 255));
                            if (TYPE_EF != data[RESPONSE_DATA_FILE_TYPE]) {
                                throw new IccFileTypeMismatch();
                            } else if (EF_TYPE_LINEAR_FIXED != data[RESPONSE_DATA_STRUCTURE]) {
                                throw new IccFileTypeMismatch();
                            } else {
                                // Record count is the file size divided by the record length; for
                                // example a size of 0x00 0x78, which is 120, with a record length
                                // of 40 gives 3 records.
                                lc.recordSize = data[RESPONSE_DATA_RECORD_LENGTH] & 255;
                                int size = ((data[RESPONSE_DATA_FILE_SIZE_1] & 255) << 8) + (data[RESPONSE_DATA_FILE_SIZE_2] & 255);
                                lc.countRecords = size / lc.recordSize;
                                if (lc.loadAll) {
                                    lc.results = new ArrayList<>(lc.countRecords);
                                }
                                // The first read uses lc.recordNum, which is the caller's number
                                // or 1 for a full load, and the same context travels on to
                                // EVENT_READ_RECORD_DONE.
                                sendIccOemIOCommand(lc.sessionid, COMMAND_READ_RECORD, lc.efid, getEFPath(lc.efid), lc.recordNum, READ_RECORD_MODE_ABSOLUTE, lc.recordSize, null, null, obtainMessage(EVENT_READ_RECORD_DONE, lc));
                                break;
                            }
                        }
                        // Reached only with a status error, because the success path breaks after
                        // sending the read.
                        sendResult(response, null, iccException);
                        break;
                    }
                    sendResult(response, null, ar.exception);
                    break;
                case EVENT_READ_RECORD_DONE:
                    ar = (AsyncResult) msg.obj;
                    lc = (LoadLinearFixedContext) ar.userObj;
                    result = (byte[]) ar.result;
                    response = lc.onLoaded;
                    logd("ISIMFileHandler:Response byte array for msg: " + msg.what + " is = " + IccUtils.bytesToHexString(result));
                    if (ar.exception == null) {
                        iccException = ioException(result);
                        if (iccException == null) {
                            data = new byte[((result[3] & 255) << 8) + (result[4] & 255)];
                            System.arraycopy(result, 5, data, 0, data.length);
                            // A single-record request replies with this record alone.
                            if (!lc.loadAll) {
                                sendResult(response, data, null);
                                break;
                            }
                            lc.results.add(data);
                            // After record n is stored, recordNum becomes n+1; with 3 records the
                            // reply goes out after the third read, when recordNum reaches 4, and
                            // otherwise the next record is requested.
                            lc.recordNum++;
                            if (lc.recordNum > lc.countRecords) {
                                sendResult(response, lc.results, null);
                                break;
                            } else {
                                sendIccOemIOCommand(lc.sessionid, COMMAND_READ_RECORD, lc.efid, getEFPath(lc.efid), lc.recordNum, READ_RECORD_MODE_ABSOLUTE, lc.recordSize, null, null, obtainMessage(EVENT_READ_RECORD_DONE, lc));
                                break;
                            }
                        }
                        sendResult(response, null, iccException);
                        break;
                    }
                    sendResult(response, null, ar.exception);
                    break;
                case EVENT_GET_EF_LINEAR_RECORD_SIZE_DONE:
                    ar = (AsyncResult) msg.obj;
                    lc = (LoadLinearFixedContext) ar.userObj;
                    response = lc.onLoaded;
                    result = (byte[]) ar.result;
                    logd("ISIMFileHandler:Response byte array for msg: " + msg.what + " is = " + IccUtils.bytesToHexString(result));
                    if (ar.exception != null) {
                        sendResult(response, null, ar.exception);
                        break;
                    }
                    iccException = ioException(result);
                    if (iccException == null) {
                        data = new byte[result.length];
                        System.arraycopy(result, 5, data, 0, ((result[3] & 255) << 8) + (result[4] & 255));
                        // Unlike the record-load path, the type and structure checks are combined
                        // here because both mismatches throw the same exception.
                        if (TYPE_EF != data[RESPONSE_DATA_FILE_TYPE] || EF_TYPE_LINEAR_FIXED != data[RESPONSE_DATA_STRUCTURE]) {
                            throw new IccFileTypeMismatch();
                        }
                        // record length, total file size, number of records
                        int[] retVal = new int[3];
                        retVal[0] = data[RESPONSE_DATA_RECORD_LENGTH] & 255;
                        retVal[1] = ((data[RESPONSE_DATA_FILE_SIZE_1] & 255) << 8) + (data[RESPONSE_DATA_FILE_SIZE_2] & 255);
                        // Integer division: a size of 100 with 30-byte records gives 3, and the
                        // leftover 10 bytes are not counted.
                        retVal[2] = retVal[1] / retVal[0];
                        sendResult(response, retVal, null);
                        break;
                    }
                    sendResult(response, null, iccException);
                    break;
                case EVENT_LOGICAL_CHANNEL_OPEN_DONE:
                    ar = (AsyncResult) msg.obj;
                    response = (Message) ar.userObj;
                    result = (byte[]) ar.result;
                    logd("ISIMFileHandler:Response byte array for msg: " + msg.what + " is = " + IccUtils.bytesToHexString(result));
                    if (ar.exception != null) {
                        sendResult(response, null, ar.exception);
                        break;
                    } else if (result[0] != 0) {
                        sendResult(response, null, new IccException("Error in Channel Open"));
                        break;
                    } else {
                        data = new byte[result.length];
                        // The copy is four bytes long; the rest of this buffer, which is as long
                        // as the raw answer, stays zero.
                        System.arraycopy(result, 1, data, 0, 4);
                        sendResult(response, data, null);
                        break;
                    }
                case EVENT_ISIM_AUTH_DONE:
                    ar = (AsyncResult) msg.obj;
                    response = (Message) ar.userObj;
                    result = (byte[]) ar.result;
                    // The answer holds the session keys, so its bytes stay out of the log.
                    logd("ISIMFileHandler:Response for msg: " + msg.what);
                    if (ar.exception != null) {
                        sendResult(response, null, ar.exception);
                        break;
                    }
                    // The authentication answer goes to the caller raw, with no status or SW
                    // check.
                    sendResult(response, result, null);
                    break;
                default:
                    loge("Handler received unknown message" + msg.what);
                    break;
            }
        } catch (Exception exc) {
            if (response != null) {
                sendResult(response, null, exc);
            } else {
                loge("uncaught exception" + exc);
            }
        }
    }

    /**
     * All six listed ISIM files share the one path built from the two IccConstants strings. Any
     * other id returns null, so Integer.parseInt in sendIccOemIOCommand throws
     * NumberFormatException: from a public method this reaches the caller, and from handleMessage
     * it goes to the response.
     */
    protected String getEFPath(int efid) {
        switch (efid) {
            case EF_IMPI:
            case EF_DOMAIN:
            case EF_IMPU:
            case EF_IST:
            case EF_PCSCF:
            case EF_AD:
                return MF_SIM + DF_ADF;
            default:
                loge("Unknown ISIM File access" + efid);
                return null;
        }
    }

    /**
     * After the fixed header comes a 4-byte big-endian length of aid.length + 1, which counts the
     * length byte, then that byte and the AID. A 16-byte AID gives a length of 17 and a 25-byte
     * request.
     */
    private void sendIccOemCCHOCommand(byte[] aid, Message msg) {
        byte[] fixed_header = new byte[]{2, 10, 0, 6};
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.write(fixed_header, 0, fixed_header.length);
            dos.writeInt(aid.length + 1);
            dos.writeByte(aid.length);
            dos.write(aid, 0, aid.length);
            this.mPhone.invokeOemRilRequestRaw(bos.toByteArray(), msg);
        } catch (IOException e) {
            loge("Could not build the OEM RAW command for ISIM CCHO" + aid);
        }
    }

    private void sendIccOemIOCommand(int sessionid, int cmd, int fileid, String filepath, int p1, int p2, int p3, String data, String pin2, Message msg) {
        byte[] fixed_header = new byte[]{2, 10, 0, 9, 0, 0, 0, 17};
        // The path string is read as hexadecimal, so "1A2B" becomes 0x1A2B, and it is then written
        // as a 4-byte big-endian int.
        int fpath = Integer.parseInt(filepath, 16);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // After the header the request holds the 4-byte session id, the command byte, the file
            // id high byte then low byte, a byte 4, the path, then p1, p2 and p3, and two zero
            // bytes. writeByte keeps only the low 8 bits of each of these values, so the whole
            // request is 25 bytes.
            dos.write(fixed_header, 0, fixed_header.length);
            dos.writeInt(sessionid);
            dos.writeByte(cmd);
            dos.writeByte(fileid >> 8);
            dos.writeByte(fileid);
            dos.writeByte(4);
            dos.writeInt(fpath);
            dos.writeByte(p1);
            dos.writeByte(p2);
            dos.writeByte(p3);
            dos.writeByte(0);
            dos.writeByte(0);
            this.mPhone.invokeOemRilRequestRaw(bos.toByteArray(), msg);
        } catch (IOException e) {
            loge("Could not build the OEM RAW command for ISIM CRLA" + fileid + sessionid);
        }
    }

    private void sendIccOemIsimAuthCommand(int rand_len, byte[] rand, int autn_len, byte[] autn, Message msg) {
        byte[] fixed_header = new byte[]{2, 10, 0, 12};
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.write(fixed_header, 0, fixed_header.length);
            // The length field counts the leading zero byte and the two length bytes as well as
            // both values, so a 16-byte RAND and a 16-byte AUTN give 35. Only the first rand_len
            // and autn_len bytes of the arrays are written.
            dos.writeInt((rand_len + autn_len) + 3);
            dos.writeByte(0);
            dos.writeByte(rand_len);
            dos.write(rand, 0, rand_len);
            dos.writeByte(autn_len);
            dos.write(autn, 0, autn_len);
            this.mPhone.invokeOemRilRequestRaw(bos.toByteArray(), msg);
        } catch (IOException e) {
            loge("Could not build the OEM RAW command for ISIM AUTH Req");
        }
    }

    protected void logd(String msg) {
        Log.d(LOG_TAG, "[ISIMFileHandler] " + msg);
    }

    protected void loge(String msg) {
        Log.e(LOG_TAG, "[ISIMFileHandler] " + msg);
    }
}
