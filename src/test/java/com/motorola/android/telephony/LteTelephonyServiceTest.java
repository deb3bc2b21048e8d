/*
 * Checks the service's life cycle against the simulated radio and the IMS manager. Boot starts the
 * IMS server and then LteTelephonyService, and creating the service registers one radio-available
 * and one ICC refresh registrant. Once the radio is on, the IMS SMS service opens and closes with
 * the IMS connection. Destroying the service removes the refresh registration and closes the SMS
 * service.
 */
package com.motorola.android.telephony;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.motorola.android.ims.IMSManager;
import com.motorola.android.ims.service.smsonims.SmsOnImsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot, and the life of the service and of the IMS SMS service that its dispatcher runs. */
@RunWith(RobolectricTestRunner.class)
public class LteTelephonyServiceTest extends TelephonyTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void bootStartsImsServerAndLteTelephonyServiceOnThePhone() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        ShadowApplication shadowApp = shadowOf(app);
        // The IMS server start comes before the LTE service start.
        assertEquals("com.motorola.android.intent.action.IMSSERVER_START", shadowApp.getNextStartedService().getAction());
        Intent lte = shadowApp.getNextStartedService();
        assertEquals("com.motorola.android.intent.action.LTE_TELEPHONY_START", lte.getAction());

        ServiceInfo info = app.getPackageManager().resolveService(lte, 0).serviceInfo;
        assertEquals(LteTelephonyService.class.getName(), info.name);
        // The service is built from the class name the intent resolves to, so the manifest entry
        // is checked as well.
        Robolectric.buildService((Class<? extends Service>) Class.forName(info.name), lte).create();
        assertEquals(1, radio.getAvailableRegistrantCount());
        assertEquals(1, radio.getIccRefreshRegistrantCount());
    }

    @Test
    public void imsSmsServiceFollowsRadioAndImsConnection() {
        Robolectric.buildService(LteTelephonyService.class).create();
        radio.setRadioOn(true);
        shadowOf(getMainLooper()).idle();
        // Once the radio is on, the radio-available registrant is gone.
        assertEquals(0, radio.getAvailableRegistrantCount());
        IMSManager manager = IMSManager.getManager(app);

        manager.connect(false);
        shadowOf(getMainLooper()).idle();
        SmsOnImsService sms = manager.getSmsService();
        assertTrue(sms.isOpen());

        manager.disconnect();
        shadowOf(getMainLooper()).idle();
        assertFalse(sms.isOpen());

        manager.connect(true);
        shadowOf(getMainLooper()).idle();
        // The SMS service fetched after reconnecting is open.
        SmsOnImsService second = manager.getSmsService();
        assertTrue(second.isOpen());
        // Shutdown comes before the disconnect, so the later disconnect leaves the service open.
        manager.shutdown();
        manager.disconnect();
        shadowOf(getMainLooper()).idle();
        assertTrue("dropped at shutdown, not closed", second.isOpen());
    }

    @Test
    public void destroyingTheServiceDisposesTheDispatcher() {
        ServiceController<LteTelephonyService> service = Robolectric.buildService(LteTelephonyService.class).create();
        radio.setRadioOn(true);
        shadowOf(getMainLooper()).idle();
        IMSManager manager = IMSManager.getManager(app);
        manager.connect(false);
        shadowOf(getMainLooper()).idle();
        SmsOnImsService sms = manager.getSmsService();

        service.destroy();
        shadowOf(getMainLooper()).idle();
        // Destroying the service removes the refresh registrant, closes the open SMS service and
        // destroys the IMS manager.
        assertEquals(0, radio.getIccRefreshRegistrantCount());
        assertFalse(sms.isOpen());
        assertTrue(manager.isDestroyed());
    }
}
