/*
 * Drives SMS over IMS end to end. connect brings up LteTelephonyService with the radio on and IMS
 * connected, and deliver hands a page to the open SMS service and runs the main looper. The
 * simulated radio records each envelope sent to the card. Pages are built by rpData, which wraps
 * an SMS-DELIVER TPDU in a 3GPP RP-DATA, or by cdmaPage, which builds a 3GPP2 transport-layer
 * message. The tests cover data-download envelopes and the RP-ACK or RP-ERROR sent back, routing
 * to an app-directed SMS service, and card refresh and WAP push broadcasts.
 */
package com.motorola.android.telephony;

import android.content.ComponentName;
import android.content.Intent;

import com.android.internal.telephony.cdma.sms.BearerData;
import com.android.internal.telephony.cdma.sms.UserData;
import com.android.internal.telephony.uicc.IccRefreshResponse;
import com.android.internal.telephony.uicc.IccUtils;
import com.motorola.android.ims.IMSManager;
import com.motorola.android.ims.service.smsonims.PageMessage;
import com.motorola.android.ims.service.smsonims.SmsOnImsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS over IMS, through LteTelephonyService's dispatcher, the IMS stand-in and the simulated radio. */
@RunWith(RobolectricTestRunner.class)
public class ImsSmsDispatcherTest extends TelephonyTestBase {
    private static final String FROM = "sip:+15551234@ims.example.com";
    private static final String ADS = "com.motorola.appdirectedsms.DISPLAY_NOTIFICATION";
    private static final String DM = "com.motorola.android.dm.service.start_up";
    // SMS-DELIVER from 1234, then PID, DCS, time stamp, user data
    private static final String TPDU_HEAD = "0404812143";
    /**
     * A seven-octet time stamp, then UDL 3 and three data octets.
     */
    private static final String TPDU_TAIL = "11203041506000" + "03010203";

    /** Starts the service with the radio on and IMS connected, and gives the open SMS service. */
    private SmsOnImsService connect() {
        Robolectric.buildService(LteTelephonyService.class).create();
        radio.setRadioOn(true);
        shadowOf(getMainLooper()).idle();
        IMSManager.getManager(app).connect(false);
        shadowOf(getMainLooper()).idle();
        return IMSManager.getManager(app).getSmsService();
    }

    private PageMessage deliver(SmsOnImsService sms, int format, byte[] body) {
        PageMessage page = new PageMessage(FROM, format, body);
        sms.deliver(page);
        shadowOf(getMainLooper()).idle();
        // Each delivered page must carry response code 13 once the looper has run.
        assertEquals(13, page.getResponseCode());
        return page;
    }

    /** RP-DATA (network to phone) with reference 0x2A, SMSC +123456, and the TPDU. */
    private static byte[] rpData(String tpdu) {
        // 01 is RP-DATA and 2A the reference, followed by originator 04 91 21 43 65, an empty
        // destination 00 and the TPDU length in octets. For example, TPDU_HEAD + "7FF6" +
        // TPDU_TAIL is 5 + 2 + 11 = 18 octets, written as 12.
        return IccUtils.hexStringToBytes("012A049121436500" + String.format("%02x", tpdu.length() / 2) + tpdu);
    }

    /** A 3GPP2 transport-layer message of the teleservice, with the octets as its user data. */
    private static byte[] cdmaPage(int teleservice, byte[] octets) {
        BearerData bd = new BearerData();
        bd.messageType = BearerData.MESSAGE_TYPE_DELIVER;
        bd.messageId = 1;
        bd.userData = new UserData();
        bd.userData.msgEncoding = UserData.ENCODING_OCTET;
        bd.userData.msgEncodingSet = true;
        bd.userData.payload = octets;
        byte[] bearer = BearerData.encode(bd);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Message type 0, then the teleservice parameter (id 0, length 2, high byte, low byte),
        // the layout that WapPushOverSms parses; 0x1004 is written as 00 02 10 04.
        out.write(0);
        out.write(new byte[] {0, 2, (byte) (teleservice >> 8), (byte) teleservice}, 0, 4);
        out.write(8);
        // A single length byte, which is enough for the short bearer data built here.
        out.write(bearer.length);
        out.write(bearer, 0, bearer.length);
        return out.toByteArray();
    }

    @Test
    public void simDataDownloadGoesToTheCardAndItsAnswerBackToTheSender() {
        SmsOnImsService sms = connect();
        String tpdu = TPDU_HEAD + "7FF6" + TPDU_TAIL;

        // PID 7F sends the TPDU to the card. The envelope is D1 with length 1E = 30: device
        // identities 82 02 83 81 (4 octets), SMSC address 06 04 91 21 43 65 (6), then TPDU tag 8B
        // with length 12 (2 + 18).
        deliver(sms, 1, rpData(tpdu));
        assertEquals("d11e82028381060491214365" + "8b12" + tpdu.toLowerCase(), radio.getEnvelopes().get(0).toLowerCase());
        // The answer goes out as a new page addressed to the original sender.
        PageMessage ack = sms.getSentMessages().get(0);
        assertEquals(FROM, ack.getToAddr());
        // RP-ACK, reference, RP-UD: TP-MTI, TP-MR, PID, DCS, then "90 00" in 8 bits
        assertEquals("022a410a00077ff6053930203030", IccUtils.bytesToHexString(ack.getBody()).toLowerCase());

        // With the card answering 93 00, the sender gets an RP-ERROR. PID 7C also goes to the card
        // and is echoed in the report, whose RP-UD grows to 0B = 11 octets because of the TP-FCS
        // octet.
        radio.setEnvelopeAnswer("93 00", true);
        deliver(sms, 1, rpData(TPDU_HEAD + "7CF6" + TPDU_TAIL));
        // RP-ERROR, reference, cause 111, RP-UD with TP-FCS 0xD4 for "93 00"
        assertEquals("042a016f410b00d4077cf6053933203030",
                IccUtils.bytesToHexString(sms.getSentMessages().get(1).getBody()).toLowerCase());
        radio.setEnvelopeAnswer(null, false);
        deliver(sms, 1, rpData(TPDU_HEAD + "7F12" + TPDU_TAIL));
        // a 7-bit DCS packs the answer in septets
        assertEquals("022a410a00077f12053918080603",
                IccUtils.bytesToHexString(sms.getSentMessages().get(2).getBody()).toLowerCase());
        // The RP-UD length 06 covers 00, D5, 07, 7F, 1A and the zero UDL.
        radio.setEnvelopeAnswer("6F 00", true);
        deliver(sms, 1, rpData(TPDU_HEAD + "7F1A" + TPDU_TAIL));
        // a UCS2 DCS can't carry the answer: the RP-ERROR goes with TP-UDL 0
        assertEquals("042a016f410600d5077f1a00",
                IccUtils.bytesToHexString(sms.getSentMessages().get(3).getBody()).toLowerCase());

        // IMS shuts down before the card answers: there is no one to report to
        sms.deliver(new PageMessage(FROM, 1, rpData(TPDU_HEAD + "7FF6" + TPDU_TAIL)));
        // The page is handed over without running the looper, so its handling and the shutdown are
        // pending together. The card still gets the fifth envelope, but no fifth report is sent.
        IMSManager.getManager(app).shutdown();
        shadowOf(getMainLooper()).idle();
        assertEquals(5, radio.getEnvelopes().size());
        assertEquals(4, sms.getSentMessages().size());
    }

    @Test
    public void envelopeLengthsTakeTwoDigitsAndTheLongForm() {
        SmsOnImsService sms = connect();
        String shortTpdu = TPDU_HEAD + "7FF6" + "11203041506000" + "00";
        // UDL 78 means 120 octets of data, which makes the TPDU 5 + 2 + 7 + 1 + 120 = 135 octets.
        String longTpdu = TPDU_HEAD + "7FF6" + "11203041506000" + "78" + "00".repeat(120);

        deliver(sms, 1, rpData(shortTpdu));
        deliver(sms, 1, rpData(longTpdu));
        // The short TPDU is 15 octets, so its tag reads 8B 0F and the total is 4 + 6 + 2 + 15 = 27
        // = 1B.
        assertEquals("d11b82028381060491214365" + "8b0f" + shortTpdu.toLowerCase(), radio.getEnvelopes().get(0).toLowerCase());
        // 135 = 87 is over 127, so the long form 81 87 is used, and the total 4 + 6 + 3 + 135 =
        // 148 = 94 is likewise written 81 94.
        assertEquals("d1819482028381060491214365" + "8b8187" + longTpdu.toLowerCase(), radio.getEnvelopes().get(1).toLowerCase());
    }

    @Test
    public void appDirectedSmsGoesToTheNotificationServiceWhenItIsInstalled() throws Exception {
        ComponentName ads = install(ADS, false);
        SmsOnImsService sms = connect();
        // PID and DCS are 00 00, so this is not a data download, and no envelope is expected for
        // it.
        byte[] plain = rpData(TPDU_HEAD + "0000" + TPDU_TAIL);
        byte[] cdma = cdmaPage(0x1002, new byte[] {1, 2, 3});

        deliver(sms, 1, plain);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ADS, started.getAction());
        assertEquals(1, started.getIntExtra("format", -1));
        assertArrayEquals(plain, started.getByteArrayExtra("pdu"));
        deliver(sms, 0, cdma);
        started = shadowOf(app).getNextStartedService();
        assertEquals(0, started.getIntExtra("format", -1));
        assertArrayEquals(cdma, started.getByteArrayExtra("pdu"));
        // Format 7 is neither of the two formats accepted above, so it starts nothing.
        deliver(sms, 7, plain);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(radio.getEnvelopes().isEmpty());

        makePhone();
        // With the notification service removed, the same page starts nothing.
        shadowOf(app.getPackageManager()).removeService(ads);
        deliver(connect(), 1, plain);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void iccRefreshIsBroadcast() {
        Robolectric.buildService(LteTelephonyService.class).create();
        radio.refreshIcc(IccRefreshResponse.REFRESH_RESULT_FILE_UPDATE, 0x6F02);
        radio.refreshIcc(IccRefreshResponse.REFRESH_RESULT_RESET, 0x6F02);
        shadowOf(getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.motorola.telephony.uicc.UICC_REFRESH", sent.get(0).getAction());
        // The first element is the refresh result and the second the file id; the reset reports 0
        // in place of the file.
        assertArrayEquals(new int[] {0, 0x6F02}, sent.get(0).getIntArrayExtra("result"));
        assertArrayEquals(new int[] {2, 0}, sent.get(1).getIntArrayExtra("result"));
    }

    @Test
    public void wapPushGoesToTheDmClientOnlyWhenOneIsInstalled() throws Exception {
        // WDP: one segment, ports 9200 to 2948; WSP: push, headers (SyncML notification), data
        byte[] wap = cdmaPage(0x1004, IccUtils.hexStringToBytes("00010023f00b84" + "010603c4af87" + "68656c6c6f"));
        // Teleservice 1004 marks the page as WAP; the push is broadcast only while a receiver for
        // the DM start action is installed.
        ComponentName dm = install(DM, true);
        deliver(connect(), 0, wap);

        Intent push = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.provider.Telephony.WAP_PUSH_RECEIVED", push.getAction());
        assertEquals("application/vnd.syncml.notification", push.getType());
        // 6 is the WSP push type carried in the second WSP byte above.
        assertEquals(6, push.getIntExtra("pduType", -1));
        assertArrayEquals(IccUtils.hexStringToBytes("c4af87"), push.getByteArrayExtra("header"));
        assertArrayEquals("hello".getBytes(), push.getByteArrayExtra("data"));

        makePhone();
        shadowOf(app).clearBroadcastIntents();
        // With the receiver removed, the same page produces no broadcast at all.
        shadowOf(app.getPackageManager()).removeReceiver(dm);
        deliver(connect(), 0, wap);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
