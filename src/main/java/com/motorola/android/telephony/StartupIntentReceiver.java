/*
 * On any broadcast it receives, starts two services by implicit action: first the IMS server, then
 * LTE telephony.
 */
package com.motorola.android.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupIntentReceiver extends BroadcastReceiver
{
    private static final String TAG = "StartupIntentReceiver";

    public StartupIntentReceiver()
    {
    }

    public void onReceive(Context ctxt, Intent intent)
    {
        Log.d(TAG, "onReceive BOOT_COMPLETED");
        // The same Intent is used for both startService calls, with only its action changed
        // between them.
        Intent startupIntent = new Intent();
        //IMS server starts
        startupIntent.setAction("com.motorola.android.intent.action.IMSSERVER_START");
        ctxt.startService(startupIntent);

        //LTE telephony starts
        startupIntent.setAction("com.motorola.android.intent.action.LTE_TELEPHONY_START");
        ctxt.startService(startupIntent);
    }

}
