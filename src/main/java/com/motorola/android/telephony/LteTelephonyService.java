/*
 * Hosts several binders for telephony clients and creates the shared IMS SMS dispatcher for the
 * active phone when it starts. onBind picks the binder from the intent action: an NV info proxy,
 * an ISIM interface, the LTE binder, or null for any other action. The LTE binder passes an IMS
 * registration failure cause to the modem as an OEM RIL string request and blocks its caller until
 * the reply arrives or a timeout ends the wait.
 */
package com.motorola.android.telephony;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.PhoneBase;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneProxy;

public class LteTelephonyService extends Service{
    private static final String TAG = "LteTelephonyService";

    private ImsSmsDispatcher mSms;
    private PhoneBase mPhone;

    public LteTelephonyService() {
        mSms = null;
        mPhone = null;
    }

    private final ILteTelephony.Stub mBinder =  new ILteTelephony.Stub() {

        protected static final int EVENT_SEND_DEACT_CAUSE_DONE = 1;

        private static final String IMS_FAILURE_403 = "133";
        private static final String IMS_FAILURE_4XX = "129";
        private static final String IMS_FAILURE_5XX = "130";
        private static final String IMS_FAILURE_AUTH = "132";
        private static final String IMS_FAILURE_TIMEOUTS = "131";
        private static final String IMS_FAILURE_REREG_GENERIC = "134";
        private static final String PDP_FAIL_IPV6_RS_ERROR = "128";

        // Maps a registration status to the cause string sent to RIL; any status outside 2 to 6
        // gives null, and setPdnDeactivateCause then returns false without a request.
        private String convertImsRegStatusToRilCause(int imsRegStatus) {
            String imsRegStatusCause = null;
            switch (imsRegStatus) {
                case 2: {
                    imsRegStatusCause = IMS_FAILURE_TIMEOUTS;
                    break;
                }
                case 3: {
                    imsRegStatusCause = IMS_FAILURE_403;
                    break;
                }
                case 4: {
                    imsRegStatusCause = IMS_FAILURE_4XX;
                    break;
                }
                case 5: {
                    imsRegStatusCause = PDP_FAIL_IPV6_RS_ERROR;
                    break;
                }
                case 6: {
                    imsRegStatusCause = IMS_FAILURE_REREG_GENERIC;
                    break;
                }
            }

            Log.d(TAG, "IMS REG failure cause:" + imsRegStatusCause);

            return imsRegStatusCause;
        }

        // mLock guards mSendDeactCauseDone between the waiting caller and mHandler, which sets it
        // and wakes the caller.
        protected final Object mLock = new Object();
        private boolean mSendDeactCauseDone = false;

        @Override
        public boolean setPdnDeactivateCause(int imsRegStatus) {
            Log.d(TAG, "enter setPdnDeactivateCause");

            synchronized (mLock) {
                mSendDeactCauseDone = false;
                String[] imsRegFailureCauseString = new String[2]; // sizeof MSG_REQUEST_OEM_HOOK_STRINGS
                imsRegFailureCauseString[0] = "3GSMIMSREGST";
                imsRegFailureCauseString[1] = convertImsRegStatusToRilCause(imsRegStatus);

                if (imsRegFailureCauseString[1] == null) {
                    return false;
                }
                // The reply arrives on mHandler's looper; if that is the calling thread, the wait
                // cannot be woken and always runs to the timeout.
                mPhone.invokeOemRilRequestStrings(imsRegFailureCauseString, mHandler.obtainMessage(EVENT_SEND_DEACT_CAUSE_DONE));

                try {
                    mLock.wait(3000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "interrupted while trying to set IMS REG failure cause");
                }
            }

            return mSendDeactCauseDone;
        }

        // Created with the looper of the thread building the stub, which is where the RIL reply is
        // handled.
        protected Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Log.d(TAG,"got msg:" + msg.what);
                AsyncResult ar = (AsyncResult) msg.obj;
                switch (msg.what) {
                    case EVENT_SEND_DEACT_CAUSE_DONE: {
                        synchronized (mLock) {
                            if ((ar != null) && (ar.exception == null)) {
                                mSendDeactCauseDone = true;
                            } else {
                                mSendDeactCauseDone = false;
                                Log.e(TAG, "failed to set IMS REG failure cause");
                            }
                            mLock.notifyAll();
                        }
                    } break;
                    default:
                        break;
                }

            }
        };
    };

    public IBinder onBind(Intent intent) {

        if ("com.motorola.android.intent.action.NVINFO_START".equals(intent.getAction())) {
            Log.d(TAG, "LteTelephonyService onBind NVINFO_START");
            return new PhoneNVInfoProxy(CDMAPhoneNVInfo.getInstance());
        }

        if ("com.motorola.android.intent.action.ISIM_START".equals(intent.getAction())) {
            Log.d(TAG, "LteTelephonyService onBind ISIM_START");
            return new ISIMInterfaceService(mPhone);
        }

        return "com.motorola.android.intent.action.LTE_TELEPHONY_START".equals(intent.getAction()) ? mBinder
                : null;
    }

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "LteTelephonyService is started");

        PhoneProxy pp = (PhoneProxy)PhoneFactory.getDefaultPhone();
        // mPhone is the phone behind the default proxy at creation time; the ISIM binder and the
        // dispatcher both use it.
        mPhone= (PhoneBase)pp.getActivePhone();

        // getInstance ignores this context and interface if a dispatcher already exists.
        mSms = ImsSmsDispatcher.getInstance(this, mPhone.mCM);
    }

    public void onDestroy() {
        // dispose queues the dispatcher's teardown, which closes the IMS service and manager.
        mSms.dispose();
        super.onDestroy();
    }

    public void onStart(Intent intent, int start) {
        super.onStart(intent, start);
    }
}
