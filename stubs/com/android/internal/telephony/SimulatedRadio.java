/*
 * Stand-in for the phone's radio (its RIL), modem and UICC, which can't be had here. It plays them
 * for a run: each request is answered asynchronously through its Message, as a RIL does. The
 * modem keeps the IMS registration failure cause, the NV items and the APN that it is sent; the
 * card holds an ISIM application whose files, AKA answer and envelope answer a run puts on it.
 */
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.Registrant;
import android.os.RegistrantList;

import com.android.internal.telephony.uicc.IccCardApplicationStatus;
import com.android.internal.telephony.uicc.IccRefreshResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimulatedRadio implements CommandsInterface {
    // OEM raw requests: {2, 10, 0, command}, a 4-byte length, then the command's fields
    private static final int OEM_OPEN_CHANNEL = 6;
    private static final int OEM_ISIM_IO = 9;
    private static final int OEM_ISIM_AUTHENTICATE = 12;
    private static final int COMMAND_READ_BINARY = 0xB0;
    private static final int COMMAND_READ_RECORD = 0xB2;
    private static final int COMMAND_GET_RESPONSE = 0xC0;
    // RID A000000087 and application code 1004: a 3GPP ISIM
    private static final byte[] ISIM_AID_PREFIX = {(byte) 0xA0, 0, 0, 0, (byte) 0x87, 0x10, 0x04};

    private final RegistrantList mAvailableRegistrants = new RegistrantList();
    private final RegistrantList mIccRefreshRegistrants = new RegistrantList();
    private boolean mRadioOn;

    private boolean mModemError;
    private String mImsRegFailureCause;
    private final Map<String, String> mNvItems = new HashMap<String, String>();
    private String mModemApn;

    private volatile boolean mIsimPresent = true;
    private final Map<Integer, byte[]> mTransparentFiles = new HashMap<Integer, byte[]>();
    private final Map<Integer, List<byte[]>> mLinearFixedFiles = new HashMap<Integer, List<byte[]>>();
    private final Set<Integer> mChannels = new HashSet<Integer>();
    private int mChannelOpens;
    private byte[] mAkaAnswer;
    private final List<String> mEnvelopes = new ArrayList<String>();
    private String mEnvelopeAnswer;
    private boolean mEnvelopeError;

    /**
     * A RIL answers after a round trip to the radio daemon; this stub queues the answer on the
     * response's handler at once, inside the request call.
     */
    private static void reply(Message response, Object result, Throwable ex) {
        if (response != null) {
            AsyncResult.forMessage(response, result, ex);
            response.sendToTarget();
        }
    }

    private static CommandException error() {
        return new CommandException(CommandException.Error.GENERIC_FAILURE);
    }

    // ---- the radio ----

    public synchronized void setRadioOn(boolean on) {
        mRadioOn = on;
        if (on) {
            mAvailableRegistrants.notifyRegistrants();
        }
    }

    public synchronized void registerForAvailable(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mAvailableRegistrants.add(r);
        if (mRadioOn) {
            r.notifyRegistrant(new AsyncResult(null, null, null));
        }
    }

    public synchronized void unregisterForAvailable(Handler h) {
        mAvailableRegistrants.remove(h);
    }

    public synchronized void registerForIccRefresh(Handler h, int what, Object obj) {
        mIccRefreshRegistrants.add(h, what, obj);
    }

    public synchronized void unregisterForIccRefresh(Handler h) {
        mIccRefreshRegistrants.remove(h);
    }

    public synchronized int getAvailableRegistrantCount() {
        return mAvailableRegistrants.size();
    }

    public synchronized int getIccRefreshRegistrantCount() {
        return mIccRefreshRegistrants.size();
    }

    /** The card refreshes: its channels close and the refresh registrants are told. */
    public synchronized void refreshIcc(int refreshResult, int efId) {
        IccRefreshResponse response = new IccRefreshResponse();
        response.refreshResult = refreshResult;
        response.efId = efId;
        mChannels.clear();
        mIccRefreshRegistrants.notifyRegistrants(new AsyncResult(null, response, null));
    }

    // ---- the modem ----

    public synchronized void setModemError(boolean error) {
        mModemError = error;
    }

    public synchronized String getImsRegFailureCause() {
        return mImsRegFailureCause;
    }

    /**
     * A RIL hands these strings to the radio daemon unread; this stub reads the first string as a
     * command itself and answers only the five commands below.
     */
    public synchronized void invokeOemRilRequestStrings(String[] strings, Message response) {
        if (mModemError) {
            reply(response, null, error());
            return;
        }
        String[] result = null;
        switch (strings[0]) {
            case "3GSMIMSREGST":
                mImsRegFailureCause = strings[1];
                break;
            case "NVREAD":
                if (!mNvItems.containsKey(strings[1])) {
                    reply(response, null, error());
                    return;
                }
                result = new String[] {mNvItems.get(strings[1])};
                break;
            case "NVWRITE":
                mNvItems.put(strings[1], strings[2]);
                break;
            case "MODEMAPNREAD":
                result = new String[] {mModemApn};
                break;
            case "MODEMAPNWRITE":
                mModemApn = strings[1];
                break;
            default:
                reply(response, null, new CommandException(CommandException.Error.REQUEST_NOT_SUPPORTED));
                return;
        }
        reply(response, result, null);
    }

    // ---- the card ----

    public IccCard getIccCard() {
        return new IccCard() {
            @Override
            public boolean isApplicationOnIcc(IccCardApplicationStatus.AppType type) {
                return type == IccCardApplicationStatus.AppType.APPTYPE_ISIM && mIsimPresent;
            }
        };
    }

    public void setIsimPresent(boolean present) {
        mIsimPresent = present;
    }

    public synchronized void putTransparentFile(int efId, byte[] content) {
        mTransparentFiles.put(efId, content.clone());
    }

    /** Each record is padded with 0xFF to recordLength. */
    public synchronized void putLinearFixedFile(int efId, int recordLength, byte[]... records) {
        List<byte[]> padded = new ArrayList<byte[]>();
        for (byte[] record : records) {
            byte[] r = new byte[recordLength];
            Arrays.fill(r, (byte) 0xFF);
            System.arraycopy(record, 0, r, 0, Math.min(record.length, recordLength));
            padded.add(r);
        }
        mLinearFixedFiles.put(efId, padded);
    }

    public synchronized void setAuthenticationAnswer(byte[] answer) {
        mAkaAnswer = answer;
    }

    public synchronized int getChannelOpens() {
        return mChannelOpens;
    }

    public synchronized void setEnvelopeAnswer(String answer, boolean error) {
        mEnvelopeAnswer = answer;
        mEnvelopeError = error;
    }

    public synchronized List<String> getEnvelopes() {
        return new ArrayList<String>(mEnvelopes);
    }

    public synchronized void sendEnvelope(String contents, Message response) {
        mEnvelopes.add(contents);
        reply(response, mEnvelopeAnswer, mEnvelopeError ? new CommandException(CommandException.Error.SIM_ERR) : null);
    }

    /**
     * A RIL passes these bytes to the radio daemon without parsing them; this stub checks the
     * header itself and answers only the three commands below. Any other command gets
     * REQUEST_NOT_SUPPORTED.
     */
    public synchronized void invokeOemRilRequestRaw(byte[] data, Message response) {
        ByteBuffer in = ByteBuffer.wrap(data);
        if (data.length < 8 || in.get() != 2 || in.get() != 10 || in.get() != 0) {
            reply(response, null, new CommandException(CommandException.Error.REQUEST_NOT_SUPPORTED));
            return;
        }
        int command = in.get();
        in.getInt(); // length of the fields
        switch (command) {
            case OEM_OPEN_CHANNEL:
                reply(response, openChannel(in), null);
                break;
            case OEM_ISIM_IO:
                reply(response, isimIo(in), null);
                break;
            case OEM_ISIM_AUTHENTICATE:
                reply(response, mIsimPresent ? mAkaAnswer : null, mIsimPresent ? null : error());
                break;
            default:
                reply(response, null, new CommandException(CommandException.Error.REQUEST_NOT_SUPPORTED));
        }
    }

    /** Answers a status byte (0 when opened) and the 4-byte session id. */
    private byte[] openChannel(ByteBuffer in) {
        byte[] aid = new byte[in.get() & 0xff];
        in.get(aid);
        boolean isim = mIsimPresent && aid.length >= ISIM_AID_PREFIX.length
                && Arrays.equals(Arrays.copyOf(aid, ISIM_AID_PREFIX.length), ISIM_AID_PREFIX);
        if (!isim) {
            return new byte[] {1, 0, 0, 0, 0};
        }
        int session = ++mChannelOpens;
        mChannels.add(session);
        return ByteBuffer.allocate(5).put((byte) 0).putInt(session).array();
    }

    /** Answers a status byte, SW1, SW2, a 2-byte length and the payload. */
    private byte[] isimIo(ByteBuffer in) {
        int session = in.getInt();
        int command = in.get() & 0xff;
        int efId = in.getShort() & 0xffff;
        in.get(); // path length
        in.getInt(); // path
        int p1 = in.get() & 0xff;
        int p2 = in.get() & 0xff;
        int p3 = in.get() & 0xff;
        if (!mChannels.contains(session)) {
            return ioResponse(0x68, 0x81, null);
        }
        byte[] transparent = mTransparentFiles.get(efId);
        List<byte[]> records = mLinearFixedFiles.get(efId);
        if (transparent == null && records == null) {
            return ioResponse(0x6A, 0x82, null); // file not found
        }
        switch (command) {
            case COMMAND_GET_RESPONSE: {
                int recordLength = records == null ? 0 : records.get(0).length;
                int size = records == null ? transparent.length : records.size() * recordLength;
                byte[] r = new byte[15];
                r[2] = (byte) (size >> 8);
                r[3] = (byte) size;
                r[4] = (byte) (efId >> 8);
                r[5] = (byte) efId;
                r[6] = 4; // EF
                r[13] = (byte) (records == null ? 0 : 1); // transparent or linear fixed
                r[14] = (byte) recordLength;
                return ioResponse(0x90, 0, r);
            }
            case COMMAND_READ_BINARY: {
                int offset = (p1 << 8) | p2;
                if (transparent == null || offset > transparent.length) {
                    return ioResponse(0x69, 0x81, null);
                }
                return ioResponse(0x90, 0, Arrays.copyOfRange(transparent, offset, Math.min(offset + p3, transparent.length)));
            }
            case COMMAND_READ_RECORD: {
                if (records == null) {
                    return ioResponse(0x69, 0x81, null);
                }
                if (p1 < 1 || p1 > records.size()) {
                    return ioResponse(0x6A, 0x83, null); // record not found
                }
                return ioResponse(0x90, 0, records.get(p1 - 1));
            }
            default:
                return ioResponse(0x6D, 0, null);
        }
    }

    private static byte[] ioResponse(int sw1, int sw2, byte[] payload) {
        int length = payload == null ? 0 : payload.length;
        ByteBuffer out = ByteBuffer.allocate(5 + length);
        out.put((byte) 0).put((byte) sw1).put((byte) sw2).putShort((short) length);
        if (payload != null) {
            out.put(payload);
        }
        return out.array();
    }
}
