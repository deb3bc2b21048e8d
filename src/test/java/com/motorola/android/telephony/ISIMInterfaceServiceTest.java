/*
 * Binds the ISIM_START service and checks what it reads from ISIM files loaded on the simulated
 * card. Those are the private identity (6F02), the public identities (6F04), the home domain
 * (6F03), the P-CSCF addresses (6F09) and the administrative data (6FAD); AKA authentication is
 * checked too. Tests count the logical channels the radio opened, because reads are expected to
 * share one session until a card refresh. READ_PHONE_STATE gates the reads and
 * READ_PRIVILEGED_PHONE_STATE gates authentication. In INSTRUMENTATION_TEST looper mode the main
 * looper has its own thread, so blocking binder calls can wait for answers handled there.
 */
package com.motorola.android.telephony;

import android.Manifest;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.internal.telephony.uicc.IccRefreshResponse;
import com.android.internal.telephony.uicc.IccUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The ISIM_START binder, over the ISIM application of the simulated card. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ISIMInterfaceServiceTest extends TelephonyTestBase {
    /**
     * Two records of 6F04, which getAllISIMPublicIdentity must return in this order.
     */
    private static final String[] IMPU = {"sip:user@ims.example.com", "tel:+15551234"};
    /**
     * Stored raw, with no TLV around it, and expected back byte for byte.
     */
    private static final byte[] AD = {0, 0, 0, 2};
    /**
     * The full, uncompressed form that getISIMPCSCF must give for the IPv6 record.
     */
    private static final String IPV6 = "2001:0db8:0000:0000:0000:0000:0000:0001";
    private IISIMInterface isim;

    /** A TLV record of tag 0x80 holding the bytes. */
    private static byte[] tlv(byte[] value) {
        // The result is two bytes longer than the value: the tag and a one-byte length. For
        // example, "ims.example.com" (15 bytes) becomes 80 0F followed by the text. The cast keeps
        // only the low byte of the length, so the values here stay short.
        byte[] r = new byte[value.length + 2];
        r[0] = (byte) 0x80;
        r[1] = (byte) value.length;
        System.arraycopy(value, 0, r, 2, value.length);
        return r;
    }

    @Before
    public void putIsimOnTheCard() throws Exception {
        // Both permissions are granted first; single tests then deny one to check for the
        // SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        radio.putTransparentFile(0x6F02, tlv("user@ims.example.com".getBytes()));
        // Records of 40 bytes, one TLV per record, in the order of IMPU.
        radio.putLinearFixedFile(0x6F04, 40, tlv(IMPU[0].getBytes()), tlv(IMPU[1].getBytes()));
        radio.putTransparentFile(0x6F03, tlv("ims.example.com".getBytes()));
        radio.putLinearFixedFile(0x6F09, 24, tlv(IccUtils.hexStringToBytes("00" + IccUtils.bytesToHexString("pcscf.example.com".getBytes()))),
                tlv(IccUtils.hexStringToBytes("01c0000201")),
                tlv(IccUtils.hexStringToBytes("0220010db8000000000000000000000001")),
                tlv(IccUtils.hexStringToBytes("0901")));
        radio.putTransparentFile(0x6FAD, AD);
        isim = IISIMInterface.Stub.asInterface(bind("com.motorola.android.intent.action.ISIM_START"));
    }

    @Test
    public void identitiesAreReadOnOneChannelWithPermissionAndIsim() throws Exception {
        assertEquals("user@ims.example.com", isim.getISIMPrivateIdentity());
        assertArrayEquals(IMPU, isim.getAllISIMPublicIdentity());
        assertEquals("ims.example.com", isim.getISIMHomeDomain());
        // All three reads used a single logical channel.
        assertEquals(1, radio.getChannelOpens());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        try {
            isim.getISIMHomeDomain();
            fail();
        } catch (SecurityException expected) {
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With no ISIM on the card, the reads answer null instead of throwing.
        radio.setIsimPresent(false);
        assertNull(isim.getISIMPrivateIdentity());
        assertNull(isim.getAllISIMPublicIdentity());
    }

    @Test
    public void concurrentCallsEachGetTheirOwnAnswerOnOneChannel() throws Exception {
        CountDownLatch modemBusy = new CountDownLatch(1);
        // Blocks the main looper, which runs on its own thread in this mode, until both calls are
        // in flight, so their requests are pending together when it is released.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                modemBusy.await();
            } catch (InterruptedException e) {
            }
        });
        FutureTask<String> impi = new FutureTask<String>(isim::getISIMPrivateIdentity);
        FutureTask<String> domain = new FutureTask<String>(isim::getISIMHomeDomain);
        for (FutureTask<String> call : Arrays.asList(impi, domain)) {
            Thread binderThread = new Thread(call);
            binderThread.start();
            // Spins until the binder thread parks, waiting or blocked, so the second call starts
            // only after the first has parked.
            while (binderThread.getState() != Thread.State.WAITING && binderThread.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
        }
        modemBusy.countDown();

        assertEquals("user@ims.example.com", impi.get());
        assertEquals("ims.example.com", domain.get());
        // Both calls were pending at once, yet only one channel was opened.
        assertEquals(1, radio.getChannelOpens());
    }

    @Test
    public void pcscfAddressesAndAdminData() throws Exception {
        assertArrayEquals(new String[] {"pcscf.example.com", "192.0.2.1", IPV6, null}, isim.getISIMPCSCF());
        assertArrayEquals(AD, isim.getISIMAdminData());
    }

    @Test
    public void authenticationAnswerIsParsed() throws Exception {
        byte[] rand = new byte[16];
        byte[] autn = new byte[16];
        // The layout these answers check is a status byte followed by RES, CK, IK and AUTS, each
        // given as a length byte and its bytes. Status 00 is success, giving RES 11 12, CK 22, IK
        // 33 and no AUTS.
        radio.setAuthenticationAnswer(IccUtils.hexStringToBytes("00" + "021112" + "0122" + "0133" + "00"));
        ISIMAuthRes res = isim.ISIMAuthReq(16, rand, 16, autn);
        assertArrayEquals(new byte[] {0x11, 0x12}, res.res);
        assertArrayEquals(new byte[] {0x22}, res.ck);
        assertArrayEquals(new byte[] {0x33}, res.ik);
        assertEquals(0, res.auts_len);

        // Status 04 with empty RES, CK and IK still gives a result, which carries AUTS 44 55.
        radio.setAuthenticationAnswer(IccUtils.hexStringToBytes("04" + "00" + "00" + "00" + "024455"));
        assertArrayEquals(new byte[] {0x44, 0x55}, isim.ISIMAuthReq(16, rand, 16, autn).auts);

        radio.setAuthenticationAnswer(IccUtils.hexStringToBytes("01" + "021112" + "0122" + "0133" + "00"));
        // Status 01 gives null.
        assertNull(isim.ISIMAuthReq(16, rand, 16, autn));
        radio.setAuthenticationAnswer(IccUtils.hexStringToBytes("00" + "051112"));
        // A length of 5 with only two bytes after it gives null, not a short RES.
        assertNull(isim.ISIMAuthReq(16, rand, 16, autn));
        // The RES bytes from the answer must not appear in any log line.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("021112")));

        shadowOf(app).denyPermissions(Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        try {
            isim.ISIMAuthReq(16, rand, 16, autn);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void refreshDropsTheSession() throws Exception {
        assertEquals("ims.example.com", isim.getISIMHomeDomain());
        // The file changes after a file-update refresh of 6F03. The next read sees the new domain
        // and opens a second channel, which shows the old session was dropped.
        radio.refreshIcc(IccRefreshResponse.REFRESH_RESULT_FILE_UPDATE, 0x6F03);
        radio.putTransparentFile(0x6F03, tlv("new.example.com".getBytes()));
        onMainThread(() -> null);

        assertEquals("new.example.com", isim.getISIMHomeDomain());
        assertEquals(2, radio.getChannelOpens());
    }

    @Test
    public void managerGivesTheBinderResultsAcrossParcels() throws Exception {
        IBinder local = isim.asBinder();
        // The forwarding Binder has no local interface attached, so Stub.asInterface gives a
        // proxy, and every manager call, ISIMAuthRes included, is marshalled through Parcels.
        ISIMInterfaceManager manager = new ISIMInterfaceManager(IISIMInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        }));
        // This answer fills all four values, so AUTS crosses the parcel as well.
        radio.setAuthenticationAnswer(IccUtils.hexStringToBytes("00" + "021112" + "0122" + "0133" + "024455"));

        assertEquals("user@ims.example.com", manager.getISIMPrivateIdentity());
        assertArrayEquals(IMPU, manager.getAllISIMPublicIdentity());
        assertEquals("ims.example.com", manager.getISIMHomeDomain());
        assertEquals(IPV6, manager.getISIMPCSCF()[2]);
        assertArrayEquals(AD, manager.getISIMAdminData());
        ISIMAuthRes res = manager.ISIMAuthReq(16, new byte[16], 16, new byte[16]);
        assertArrayEquals(new byte[] {0x11, 0x12}, res.res);
        assertArrayEquals(new byte[] {0x22}, res.ck);
        assertArrayEquals(new byte[] {0x33}, res.ik);
        assertArrayEquals(new byte[] {0x44, 0x55}, res.auts);

        ISIMInterfaceManager failing = new ISIMInterfaceManager(IISIMInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Every transaction fails here; the manager must answer null and not pass the
                // RemoteException on.
                throw new RemoteException("dead");
            }
        }));
        assertNull(failing.getISIMHomeDomain());
        assertNull(failing.ISIMAuthReq(16, new byte[16], 16, new byte[16]));
    }
}
