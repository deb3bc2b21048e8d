package com.motorola.android.telephony;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.internal.telephony.PhoneBase;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneProxy;
import com.android.internal.telephony.SimulatedRadio;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for each test: a new default phone, and no dispatcher left from another test. */
public abstract class TelephonyTestBase {
    protected Application app;
    protected SimulatedRadio radio;

    @Before
    public void makePhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field singleton = ImsSmsDispatcher.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        PhoneFactory.makeDefaultPhone(app);
        radio = (SimulatedRadio) ((PhoneBase) ((PhoneProxy) PhoneFactory.getDefaultPhone()).getActivePhone()).mCM;
    }

    /** Tells the package manager that another app serves the action; gives that component. */
    protected ComponentName install(String action, boolean receiver) {
        ComponentName cn = new ComponentName("com.example.other", action + ".Component");
        if (receiver) {
            shadowOf(app.getPackageManager()).addReceiverIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(cn, new IntentFilter(action));
        } else {
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(action));
        }
        return cn;
    }

    /**
     * Creates LteTelephonyService and binds the action on the main looper's thread; with
     * LooperMode INSTRUMENTATION_TEST the test thread then calls the binder as a binder thread does.
     */
    protected IBinder bind(String action) throws Exception {
        return onMainThread(() ->
                Robolectric.buildService(LteTelephonyService.class).create().get().onBind(new Intent(action)));
    }

    /** Runs the call on the main looper, after what it already holds, and waits for it. */
    protected static <T> T onMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get();
    }
}
