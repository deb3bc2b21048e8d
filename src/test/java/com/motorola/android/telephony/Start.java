/*
 * Boots the program under Robolectric in a single JUnit test and prints each host step to standard
 * output. The phone is made and its radio switched on first. Then the boot broadcast is sent and
 * the main looper drained, so the program's receivers run. The services they start are taken from
 * the shadow application's queue, resolved through the package manager and built one by one.
 * Finally each action is bound on the last service built.
 */
package com.motorola.android.telephony;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.android.internal.telephony.PhoneBase;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneProxy;
import com.android.internal.telephony.SimulatedRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the program under Robolectric and does the host's part only. The phone process
 * gets READ_PHONE_STATE and a default phone with its radio on, BOOT_COMPLETED is sent, each service
 * that a started intent resolves to is created, and the three actions are bound. Run by name:
 * mvn -B test -Dtest=Start -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Bound in array order on the same service object, so the printed lines follow this order.
     */
    private static final String[] ACTIONS = {
        "com.motorola.android.intent.action.LTE_TELEPHONY_START",
        "com.motorola.android.intent.action.NVINFO_START",
        "com.motorola.android.intent.action.ISIM_START",
    };

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The grant is made before the phone and the broadcast, so anything they run that checks
        // READ_PHONE_STATE finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Switching the radio on here loses nothing for later listeners: SimulatedRadio tells a
        // handler that registers for availability while the radio is on at once.
        PhoneFactory.makeDefaultPhone(app);
        ((SimulatedRadio) ((PhoneBase) ((PhoneProxy) PhoneFactory.getDefaultPhone()).getActivePhone()).mCM).setRadioOn(true);

        System.out.println("host: BOOT_COMPLETED");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receivers queued by the broadcast; services they start are only recorded by the
        // shadow application, not created.
        shadowOf(getMainLooper()).idle();

        Service service = null;
        // Each call takes the next recorded intent off the queue, so services started while
        // another is being created are picked up too, and the loop ends once the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Gives null when no component in the merged manifest answers the intent, as for an
            // action served by another app.
            ResolveInfo info = app.getPackageManager().resolveService(started, 0);
            if (info == null) {
                System.out.println("host: started " + started.getAction() + ": no such service here");
                continue;
            }
            // The resolved class name is loaded by reflection, hence the unchecked cast;
            // startCommand(0, 1) passes flags 0 and start id 1, and each pass replaces service.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), started)
                    .create().startCommand(0, 1).get();
            System.out.println("host: started " + started.getAction() + ": " + info.serviceInfo.name + " created");
        }
        // Runs what the created services posted to the main looper while starting.
        shadowOf(getMainLooper()).idle();

        for (String action : ACTIONS) {
            // onBind is called directly rather than through bindService, so no ServiceConnection
            // is involved.
            IBinder binder = service.onBind(new Intent(action));
            System.out.println("host: bound " + action + ": "
                    + (binder == null ? "null" : binder.getInterfaceDescriptor() + " (" + binder.getClass().getName() + ")"));
        }
    }
}
