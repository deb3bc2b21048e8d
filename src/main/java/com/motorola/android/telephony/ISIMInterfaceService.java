/*
 * Serves ISIM reads and authentication to binder callers by turning each asynchronous card request
 * into a blocking call. Each public method checks a permission, checks that the card holds an ISIM
 * application, opens a logical channel when mSessionId is -1, then sends a request whose
 * completion Message targets mHandler and waits on mLock. mHandler decodes the reply into the
 * matching field (mImpi, mImpu, mDomain, mPcscf, mAd or mAuthRes) under mLock and calls notifyAll,
 * and the method returns that field. A card refresh event resets the session id to -1 and clears
 * every result field, so the next call opens the channel again.
 */
package com.motorola.android.telephony;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.Slog;

import com.android.internal.telephony.uicc.IccCardApplicationStatus;
import com.android.internal.telephony.uicc.IccConstants;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneBase;
import com.android.internal.telephony.PhoneFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * This is the service side of IISIMInterface. Each call blocks its binder thread on mLock until
 * mHandler stores the card's reply in a shared field, then returns that field. The calls are
 * synchronized on the service, so one request is in flight at a time and each reply wakes its own
 * caller.
 */
public class ISIMInterfaceService extends IISIMInterface.Stub {
    protected static final boolean DBG = true;
    static final String LOG_TAG = "GSM";
    /**
     * Supplies the Context for the permission checks and the command interface used to register
     * and unregister for refresh events.
     */
    protected PhoneBase phone;

    /**
     * Issues the channel-open, file-read and authentication requests; each result comes back as a
     * Message delivered to mHandler.
     */
    private ISIMFileHandler mIsimFilehandler;

    /** indicates currently active ISIM application session */
    private int mSessionId = -1;

    /**
     * Monitor shared by the waiting callers and mHandler; every result field and mSessionId is
     * written by the handler while holding it.
     */
    protected final Object mLock = new Object();
    /**
     * The default phone from PhoneFactory, used only for the readiness check, not the phone passed
     * to the constructor.
     */
    protected Phone mPhone;

    /**
     * Message codes for mHandler; each request method obtains exactly one of these, and the
     * handler's switch picks the decoding from it.
     */
    protected static final int EVENT_CHAN_OPEN_DONE = 1;
    protected static final int EVENT_LOAD_IMPI_DONE = 2;
    protected static final int EVENT_LOAD_IMPU_DONE = 3;
    protected static final int EVENT_LOAD_DOMAIN_DONE = 4;
    protected static final int EVENT_LOAD_PCSCF_DONE = 5;
    protected static final int EVENT_LOAD_AD_DONE = 6;
    protected static final int EVENT_AUTH_DONE = 7;
    protected static final int EVENT_SIM_REFRESH = 8;

    /**
     * Result fields, each overwritten by the next reply of its kind and returned as is by the
     * matching method.
     */
    private String mImpi;
    private String[] mImpu;
    /**
     * Record list from the most recent linear-fixed read (IMPU or PCSCF), reassigned on each such
     * reply.
     */
    ArrayList<byte[]> response;
    private String mDomain;
    private String[] mPcscf;
    private byte[] mAd;
    private ISIMAuthRes mAuthRes;

    /**
     * Created with the no-argument Handler constructor, so replies are handled on the Looper of
     * the thread that builds the service; that thread must not be one that blocks in mLock.wait(),
     * or no reply could ever be handled.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AsyncResult ar;
            switch (msg.what) {
                case EVENT_CHAN_OPEN_DONE:
                    ar = (AsyncResult) msg.obj;
                    synchronized (mLock) {

                        if (ar.exception == null) {
                            // The channel-open reply carries the session id as a big-endian int in
                            // its first four bytes.
                            ByteBuffer bb = ByteBuffer.wrap((byte[]) ar.result);
                            mSessionId = bb.getInt();
                        } else {
                            logd("Cannot open session to ISIM app");
                            // A failed open leaves -1, which the request methods read as "no
                            // channel yet".
                            mSessionId = -1;
                        }
                        // Wakes the caller blocked in openIsimSessionId.
                        mLock.notifyAll();
                    }
                    break;

                case EVENT_LOAD_IMPI_DONE:
                case EVENT_LOAD_IMPU_DONE:
                case EVENT_LOAD_DOMAIN_DONE:
                case EVENT_LOAD_PCSCF_DONE:
                case EVENT_LOAD_AD_DONE:
                    ar = (AsyncResult) msg.obj;
                    synchronized (mLock) {
                        if (ar.exception == null) {

                            if (msg.what == EVENT_LOAD_IMPI_DONE) {
                                // Decoded with the platform default charset; byte 0 is a tag and
                                // byte 1 the value length, so the value starts at byte 2.
                                mImpi = new String(((byte[])ar.result));
                                int strLen = ((byte[])ar.result)[1];

                                // Example: bytes {0x80, 0x05, 'a','b','c','d','e'} decode to 7
                                // chars, strLen is 5 and 6 < 7, so substring(2, 7) gives "abcde".
                                // A zero length, a length byte of 0x80 or more (negative as a
                                // signed byte), or one longer than the data keeps the whole
                                // decoded string including the two header bytes.
                                if ((strLen > 0) && ((strLen+1) < mImpi.length()))
                                {
                                    mImpi = mImpi.substring(2,(strLen+2));
                                }
                            } else if (msg.what == EVENT_LOAD_IMPU_DONE) {
                                response = (ArrayList<byte[]>)ar.result;
                                mImpu = new String[response.size()];
                                // Each record gets the same tag/length trimming as IMPI; the array
                                // has one entry per record.
                                for (int i = 0; i < response.size(); i++) {
                                    mImpu[i] = new String(response.get(i));
                                    int strLen = response.get(i)[1];

                                    if ((strLen > 0) && ((strLen+1) < mImpu[i].length()))
                                    {
                                        mImpu[i] = mImpu[i].substring(2,(strLen+2));
                                    }
                                }
                            } else if (msg.what == EVENT_LOAD_DOMAIN_DONE) {
                                mDomain = new String(((byte[])ar.result));
                                int strLen = ((byte[])ar.result)[1];

                                // Same tag/length trimming as IMPI.
                                if ((strLen > 0) && ((strLen+1) < mDomain.length()))
                                {
                                    mDomain = mDomain.substring(2,(strLen+2));
                                }
                            } else if (msg.what == EVENT_LOAD_PCSCF_DONE) {
                                response = (ArrayList<byte[]>)ar.result;
                                mPcscf = new String[response.size()];
                                for (int i = 0; i < response.size(); i++) {
                                    byte[] data = response.get(i);
                                    // Byte 2 is the address type: 0 is a text address, 1 an IPv4
                                    // address, 2 an IPv6 address; any other value leaves that
                                    // entry null.
                                    switch (data[2] & 0xFF) {
                                        case 0: {
                                            // For text, the length in byte 1 counts the type byte
                                            // too, so the text is len - 1 bytes from byte 3.
                                            // Example: {0x80, 0x04, 0x00, 'a','b','c'} gives len
                                            // 4, length 6 >= 6, and "abc".
                                            int len = data[1];
                                            // data.length >= len + 2 ensures bytes 3 through len +
                                            // 1 exist; a zero, negative or oversized length leaves
                                            // the entry null.
                                            if (len > 0 && data.length >= len + 2) {
                                                mPcscf[i] = new String(data, 3, len - 1);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // Returns null when the record has fewer than seven
                                            // bytes.
                                            mPcscf[i] = toIpv4String(data, 3);
                                            break;
                                        }
                                        case 2: {
                                            mPcscf[i] = toIpv6String(data, 3);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            } else if (msg.what == EVENT_LOAD_AD_DONE){
                                // Administrative data is kept as the raw byte array with no
                                // decoding.
                                mAd = (byte[])(ar.result);
                            }
                        } else {
                            // Any failed read clears every result field, not only the requested
                            // one, and still notifies so the waiting caller wakes and returns
                            // null.
                            logd("Cannot load ISIM file" + msg.what);
                            mImpu = null;
                            mImpi = null;
                            mDomain = null;
                            mPcscf = null;
                            mAd = null;
                            mAuthRes = null;
                        }
                        mLock.notifyAll();
                    }
                    break;

                case EVENT_AUTH_DONE:
                    ar = (AsyncResult) msg.obj;
                    synchronized(mLock) {
                        /* Clean-up */
                        mAuthRes = null;

                        // mAuthRes was cleared above, so every path except a fully parsed response
                        // leaves it null.
                        if (ar.exception == null) {
                            int index;

                            byte[] auth_res = (byte[])(ar.result);

                            if (auth_res == null)
                            {
                                logd("Authentication failed with null response");
                            } else if (auth_res[0] != 0 && auth_res[0] != 0x04) {
                                logd("Authentication failed with bad response");
                            } else if (!hasLengthPrefixedFields(auth_res, 1, 4)) {
                                logd("Authentication failed with malformed response");
                            } else {
                                logd("Authentication success or SYNC failure happened");

                                // Layout after the status byte is RES, CK, IK, AUTS, each an
                                // unsigned length byte followed by that many bytes. Example: {0,
                                // 2, r1, r2, 1, c1, 1, i1, 0} gives res at 2..3, ck at 5, ik at 7
                                // and an empty auts.
                                int res_len = 0;
                                int ck_len = 0;
                                int ik_len = 0;
                                int auts_len = 0;
                                index = 1;

                                res_len = auth_res[index] & 0xFF;
                                index++;
                                byte[] res = new byte[res_len];
                                System.arraycopy(auth_res,index,res,0,res_len);

                                index = index + res_len;
                                ck_len = auth_res[index] & 0xFF;
                                index++;
                                byte[] ck = new byte[ck_len];
                                System.arraycopy(auth_res,index,ck,0,ck_len);

                                index = index + ck_len;
                                ik_len = auth_res[index] & 0xFF;
                                index++;
                                byte[] ik = new byte[ik_len];
                                System.arraycopy(auth_res,index,ik,0,ik_len);

                                index = index + ik_len;
                                auts_len = auth_res[index] & 0xFF;
                                index++;
                                byte[] auts = new byte[auts_len];
                                System.arraycopy(auth_res,index,auts,0,auts_len);

                                // ISIMAuthRes takes IK before CK, while the card data holds CK
                                // first.
                                mAuthRes = new ISIMAuthRes(res_len,res,ik_len,ik,ck_len,ck,auts_len,auts);
                            }

                        } else {
                            // mAuthRes stays null from the clean-up above.
                            logd("Authentication failed with exception: " + ar.exception);
                        }
                        mLock.notifyAll();
                    }
                    break;

                // A refresh invalidates the open channel, so the session id is reset and the next
                // request reopens it.
                case EVENT_SIM_REFRESH: {
                    logd("Cannot load ISIM file" + msg.what);
                    synchronized(mLock) {

                        mSessionId = -1;
                        mImpu = null;
                        mImpi = null;
                        mDomain = null;
                        mPcscf = null;
                        mAd = null;
                        mAuthRes = null;
                        // Releases any caller waiting on a pending request; it then returns its
                        // now-null field.
                        mLock.notifyAll();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Walks count fields, each one length byte plus that many bytes, from offset; false if a
     * length byte lies beyond the array or a field's bytes run past the end. Example: a 9-byte
     * array with lengths 2, 1, 1, 0 from offset 1 moves pos 1 to 4, 6, 8, 9, and 9 <= 9 returns
     * true.
     */
    private static boolean hasLengthPrefixedFields(byte[] b, int offset, int count) {
        int pos = offset;
        for (int i = 0; i < count; i++) {
            if (pos >= b.length) {
                return false;
            }
            pos += 1 + (b[pos] & 0xFF);
            if (pos > b.length) {
                return false;
            }
        }
        return true;
    }

    private String toIpv4String(byte[] b, int offset) {
        if (b.length < offset + 4) {
            return null;
        }
        return String.format("%d.%d.%d.%d",
            (b[offset+0] & 0xff),
            (b[offset+1] & 0xff),
            (b[offset+2] & 0xff),
            (b[offset+3] & 0xff));
    }

    /**
     * Formats sixteen bytes as eight colon-separated groups of four lower-case hex digits, keeping
     * leading zeros and never compressing zero runs; null if fewer than sixteen bytes follow
     * offset.
     */
    private String toIpv6String(byte[] b, int offset) {
        if (b.length < offset + 16) {
            return null;
        }
        return String.format("%02x%02x:%02x%02x:%02x%02x:%02x%02x:" +
                     "%02x%02x:%02x%02x:%02x%02x:%02x%02x",
            (b[offset+0] & 0xFF), (b[offset+1] & 0xFF),
            (b[offset+2] & 0xFF), (b[offset+3] & 0xFF),
            (b[offset+4] & 0xFF), (b[offset+5] & 0xFF),
            (b[offset+6] & 0xFF), (b[offset+7] & 0xFF),
            (b[offset+8] & 0xFF), (b[offset+9] & 0xFF),
            (b[offset+10] & 0xFF), (b[offset+11] & 0xFF),
            (b[offset+12] & 0xFF), (b[offset+13] & 0xFF),
            (b[offset+14] & 0xFF), (b[offset+15] & 0xFF));
    }

    public ISIMInterfaceService(PhoneBase phone) {
        loge( "ISIM Service is created");
        this.phone = phone;

        mIsimFilehandler = new ISIMFileHandler(phone);
        // mHandler receives EVENT_SIM_REFRESH from now on; dispose undoes this registration.
        phone.mCM.registerForIccRefresh(mHandler, EVENT_SIM_REFRESH, null);
        mPhone = PhoneFactory.getDefaultPhone();
    }

    public void dispose() {
        phone.mCM.unregisterForIccRefresh(mHandler);
    }

    private void logd(String s) {
        Slog.d(LOG_TAG ,"[ISIMInterfaceService] " + s);
    }

    private void loge(String s) {
        Slog.e(LOG_TAG ,"[ISIMInterfaceService] " + s);
    }

    /**
     * True only when mPhone's ICC card reports an ISIM application; this reads card state directly
     * and does not go through mHandler.
     */
    private boolean checkIsimReadiness() {
        /* Make sure ISIM application is present and ready on UICC */
        if (mPhone.getIccCard().isApplicationOnIcc(IccCardApplicationStatus.AppType.APPTYPE_ISIM)){
          return true;
        }
        loge("UICC is not ready yet");
        return false;
    }

    /**
     * Asks the card to open a logical channel to the ISIM application and blocks until
     * EVENT_CHAN_OPEN_DONE has set mSessionId. It is only called from the synchronized request
     * methods, so two opens never overlap.
     */
    private void openIsimSessionId() {
        if (!checkIsimReadiness()){
            mSessionId = -1;
        }

        // Four big-endian ints written through DataOutputStream yield exactly 16 bytes, the AID
        // length copied below.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        /* ISIM application AID */
        try {
            dos.writeInt(0xA0000000);
            dos.writeInt(0x871004F3);
            dos.writeInt(0x10FFFF89);
            dos.writeInt(0x080000FF);
        } catch (IOException e) {
            mSessionId = -1;
            return;
        }

        byte[] aid = new byte[bos.size()];
        byte[] data = bos.toByteArray();
        // Copies 0x10 bytes, matching the 16 bytes written above.
        System.arraycopy(data,0,aid,0,0x10);

        // The request is sent while holding mLock, so the handler cannot reach notifyAll before
        // this thread is waiting; sending it outside the lock could lose the notification and
        // block the caller forever.
        synchronized (mLock) {
           Message response = mHandler.obtainMessage(EVENT_CHAN_OPEN_DONE);
           mIsimFilehandler.openLogicalChannel(aid,response);
           try {
                mLock.wait();
           } catch (InterruptedException e) {
                logd("interrupted while trying to load from the SIM");
                // An interrupted wait is treated like a failed open.
                mSessionId = -1;
           }
        }
    }


    /**
     * read ISIM private identity (IMPI).
     *
     * @return string contain IMPI
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     */
    @Override
    public synchronized String getISIMPrivateIdentity() {
        // checkCallingOrSelfPermission passes when either the binder caller or this process holds
        // the permission.
        if (phone.getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires android.permission.READ_PHONE_STATE permission");
        }

        if (!checkIsimReadiness()){
            return null;
        }

        // The read below is sent with whatever id the open leaves, including -1 if it failed.
        if (mSessionId == -1)
        {
            openIsimSessionId();
        }

        // As in openIsimSessionId, the request goes out under mLock so its notifyAll cannot arrive
        // before the wait begins.
        synchronized (mLock) {
            Message response = mHandler.obtainMessage(EVENT_LOAD_IMPI_DONE);
            mIsimFilehandler.loadEFTransparent(mSessionId, IccConstants.EF_IMPI, response);
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                logd("interrupted while trying to load from the SIM");
            }
        }
        // If the wait was interrupted, the field still holds whatever the last reply or refresh
        // left in it.
        return mImpi;
    }

    /**
     * read ISIM public identities (IMPU).
     *
     * @return string array contain IMPU
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     */
    @Override
    public synchronized String[] getAllISIMPublicIdentity() {
        if (phone.getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires android.permission.READ_PHONE_STATE permission");
        }

        if (!checkIsimReadiness()){
            return null;
        }

        if (mSessionId == -1)
        {
            openIsimSessionId();
        }
        synchronized (mLock) {
            Message response = mHandler.obtainMessage(EVENT_LOAD_IMPU_DONE);
            // A linear-fixed read delivers a list of records, which the handler converts to one
            // string per record.
            mIsimFilehandler.loadEFLinearFixedAll(mSessionId, IccConstants.EF_IMPU, response);
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                logd("interrupted while trying to load from the SIM");
            }
        }
        return mImpu;
    }

    /**
     * read ISIM Home Network Domain Name.
     *
     * @return string contain Domain name
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     */
    @Override
    public synchronized String getISIMHomeDomain() {
        if (phone.getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires android.permission.READ_PHONE_STATE permission");
        }

        if (!checkIsimReadiness()){
            return null;
        }

        if (mSessionId == -1)
        {
            openIsimSessionId();
        }

        synchronized (mLock) {
            Message response = mHandler.obtainMessage(EVENT_LOAD_DOMAIN_DONE);
            // The domain file is transparent; its reply is one byte array with tag/length trimming
            // in the handler.
            mIsimFilehandler.loadEFTransparent(mSessionId, IccConstants.EF_DOMAIN, response);
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                logd("interrupted while trying to load from the SIM");
            }
        }
        return mDomain;
    }

    /**
     * read ISIM Prox-Call-Session-Ctrl-Func.
     *
     * @return array of string contain addresses in string format
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     */
    @Override
    public synchronized String[] getISIMPCSCF() {
        if (phone.getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires android.permission.READ_PHONE_STATE permission");
        }

        if (!checkIsimReadiness()){
            return null;
        }

        if (mSessionId == -1)
        {
            openIsimSessionId();
        }

        synchronized (mLock) {
            Message response = mHandler.obtainMessage(EVENT_LOAD_PCSCF_DONE);
            // Like IMPU, delivers one record per address; each is decoded by its type byte in the
            // handler.
            mIsimFilehandler.loadEFLinearFixedAll(mSessionId, IccConstants.EF_PCSCF, response);
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                logd("interrupted while trying to load from the SIM");
            }
        }
        return mPcscf;
    }

    /**
     * read ISIM Administrative Data.
     *
     * @return raw bytes of AD
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     */
    @Override
    public synchronized byte[] getISIMAdminData() {
        if (phone.getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires android.permission.READ_PHONE_STATE permission");
        }

        if (!checkIsimReadiness()){
            return null;
        }

        if (mSessionId == -1)
        {
            openIsimSessionId();
        }

        synchronized (mLock) {
            Message response = mHandler.obtainMessage(EVENT_LOAD_AD_DONE);
            // Read as a transparent file and returned undecoded.
            mIsimFilehandler.loadEFTransparent(mSessionId, IccConstants.EF_AD, response);
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                logd("interrupted while trying to load from the SIM");
            }
        }
        return mAd;
    }

    /**
     * run ISIM authentication with the given RAND and AUTN.
     *
     * @return authentication result, or null on failure
     * @throws SecurityException if the caller does not have the READ_PRIVILEGED_PHONE_STATE
     *         permission, as the result holds the session keys.
     */
    @Override
    public synchronized ISIMAuthRes ISIMAuthReq(int rand_length, byte[] rand, int autn_length, byte[] autn){
        if (phone.getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_PRIVILEGED_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires android.permission.READ_PRIVILEGED_PHONE_STATE permission");
        }
        if (!checkIsimReadiness()){
            return null;
        }

        if (mSessionId == -1)
        {
            openIsimSessionId();
        }

        synchronized (mLock) {
            Message response = mHandler.obtainMessage(EVENT_AUTH_DONE);
            // The RAND and AUTN lengths are passed through as given, alongside their arrays.
            mIsimFilehandler.performISIMAuthentication(rand_length , rand , autn_length , autn , response);
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                logd("interrupted while trying to auth from the SIM");
            }
        }
        // Null whenever the reply was missing, had another status byte, was malformed or raised an
        // exception, since the handler clears the field first.
        return mAuthRes;
    }

}
