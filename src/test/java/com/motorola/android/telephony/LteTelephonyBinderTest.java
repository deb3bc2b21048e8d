/*
 * Binds LTE_TELEPHONY_START and NVINFO_START and checks that calls reach the simulated modem: PDN
 * deactivate causes, NV item and APN round trips, modem errors and observer notices.
 * INSTRUMENTATION_TEST looper mode gives the main looper its own thread. The NV calls need that,
 * since they block until a handler on the main looper has the reply.
 */
package com.motorola.android.telephony;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The LTE_TELEPHONY_START and NVINFO_START binders, answered by the simulated modem. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LteTelephonyBinderTest extends TelephonyTestBase {

    @Test
    public void pdnDeactivateCauseReachesTheModem() throws Exception {
        ILteTelephony lte = ILteTelephony.Stub.asInterface(bind("com.motorola.android.intent.action.LTE_TELEPHONY_START"));
        // Indexed by status: 2 to 6 map to 131, 133, 129, 128 and 134; entries 0 and 1 are unused.
        String[] causes = {null, null, "131", "133", "129", "128", "134"};
        for (int status = 2; status <= 6; status++) {
            assertTrue(lte.setPdnDeactivateCause(status));
            assertEquals(causes[status], radio.getImsRegFailureCause());
        }
        // Statuses outside 2..6 are refused and leave the last cause, 134, in place.
        assertFalse(lte.setPdnDeactivateCause(1));
        assertFalse(lte.setPdnDeactivateCause(7));
        assertEquals("134", radio.getImsRegFailureCause());

        radio.setModemError(true);
        // A modem error fails the call and leaves the cause unchanged.
        assertFalse(lte.setPdnDeactivateCause(2));
        assertEquals("134", radio.getImsRegFailureCause());
    }

    @Test
    public void nvItemsRoundTripThroughTheModem() throws Exception {
        IPhoneNVInfo nv = IPhoneNVInfo.Stub.asInterface(bind("com.motorola.android.intent.action.NVINFO_START"));
        assertEquals(0, nv.setImsT1Timer(500));
        assertEquals(0, nv.setImsPhoneContextURI("ims.example.com"));
        assertEquals(0, nv.setImsSigComp(true));
        assertEquals(0, nv.setImsTestMode(false));
        assertEquals(500, nv.getImsT1Timer());
        assertEquals("ims.example.com", nv.getImsPhoneContextURI());
        assertTrue(nv.getImsSigComp());
        assertFalse(nv.getImsTestMode());

        assertEquals(0, nv.setImsPcscfPort(5060));
        assertEquals(5060, nv.getImsPcscfPort());
        // Writing "sip" directly to item 8011 makes the next getImsPcscfPort answer -1.
        assertEquals(0, CDMAPhoneNVInfo.getInstance().setPhoneNVInfo(8011, "sip"));
        assertEquals(-1, nv.getImsPcscfPort());

        // The answer is the APN read back after the write.
        assertEquals("ims.apn", nv.setModemAPN("ims.apn"));
        assertEquals("ims.apn", nv.getModemAPN());

        radio.setModemError(true);
        // While the modem fails, item writes give -1 and the APN write gives null.
        assertEquals(-1, nv.setImsT2Timer(1000));
        assertNull(nv.setModemAPN("other.apn"));
    }

    @Test
    public void observersAreToldOfEachItemSet() throws Exception {
        IPhoneNVInfo nv = IPhoneNVInfo.Stub.asInterface(bind("com.motorola.android.intent.action.NVINFO_START"));
        List<Integer> changed = new ArrayList<Integer>();
        IPhoneNVInfoObserver observer = new IPhoneNVInfoObserver.Stub() {
            public void onPhoneNVInfoChanged(int item) {
                changed.add(item);
            }
        };
        nv.registerObserver(observer);
        nv.setEHRPDStatus(1);
        nv.setIPV6Enable(true);
        radio.setModemError(true);
        nv.setImsHomeDomain("failed.example.com");
        radio.setModemError(false);
        nv.unregisterObserver(observer);
        nv.setHDRSCPSessionStatus(1);
        // Only the two successful writes made before unregistering are reported, in order: 43 from
        // setEHRPDStatus, then 8022 from setIPV6Enable.
        assertEquals(List.of(43, 8022), changed);
    }
}
