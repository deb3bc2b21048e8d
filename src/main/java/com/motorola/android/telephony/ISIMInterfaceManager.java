package com.motorola.android.telephony;

import android.os.RemoteException;
import android.util.Slog;

/**
 * Client wrapper that forwards each call to the IISIMInterface handle it was given. The handle is
 * stored as is, even when null.
 */
public class ISIMInterfaceManager {
    protected static final boolean DBG = true;
    protected final static String LOG_TAG = "[ISIMInterfaceManager]";
    private IISIMInterface mISIMinterface;

    /** {@hide} */
    public ISIMInterfaceManager(IISIMInterface isimInterface) {
        this.mISIMinterface = isimInterface;
        loge( "ISIM service handle is " + mISIMinterface);
    }

    public void dispose() {
    }

    protected void logd(String msg) {
        Slog.d(LOG_TAG, msg);
    }

    protected void loge(String msg) {
        Slog.e(LOG_TAG, msg);
    }

    /**
     * read ISIM private identity (IMPI).
     *
     * @return string contain IMPI
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     *
     * {@hide}
     */
    public String getISIMPrivateIdentity() {
        try {
            // Unlike the other getters, a RemoteException here reaches the caller undeclared
            // rather than becoming null.
            return mISIMinterface.getISIMPrivateIdentity();
        } catch (RemoteException ex) {
            // passed on to the caller unchecked
            throw sneakyThrow(ex);
        }
    }

    /**
     * read ISIM public identities (IMPU).
     *
     * @return string array contain IMPU
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     *
     * {@hide}
     */
    public String[] getAllISIMPublicIdentity() {
        // Null covers a failed remote call, a null handle and a genuine null result alike, so
        // callers cannot tell these apart. The same holds for the getters below.
        try {
            return mISIMinterface.getAllISIMPublicIdentity();
        } catch (RemoteException ex) {
            return null;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * read ISIM Home Network Domain Name.
     *
     * @return string contain Domain name
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     *
     * {@hide}
     */
    public String getISIMHomeDomain() {
        try {
            return mISIMinterface.getISIMHomeDomain();
        } catch (RemoteException ex) {
            return null;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * read ISIM Prox-Call-Session-Ctrl-Func.
     *
     * @return array of string contain addresses in string format
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     *
     * {@hide}
     */
    public String[] getISIMPCSCF() {
        try {
            return mISIMinterface.getISIMPCSCF();
        } catch (RemoteException ex) {
            return null;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * read ISIM Administrative Data.
     *
     * @return raw bytes of AD
     * @throws SecurityException if the caller does not have the READ_PHONE_STATE permission.
     *
     * {@hide}
     */
    public byte[] getISIMAdminData() {
        try {
            return mISIMinterface.getISIMAdminData();
        } catch (RemoteException ex) {
            return null;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * run ISIM authentication with the given RAND and AUTN.
     *
     * @return authentication result, or null on failure
     * @throws SecurityException if the caller does not have the READ_PRIVILEGED_PHONE_STATE permission.
     *
     * {@hide}
     */
    public ISIMAuthRes ISIMAuthReq(int rand_length, byte[] rand, int autn_length, byte[] autn) {
        try {
            return mISIMinterface.ISIMAuthReq(rand_length, rand, autn_length, autn);
        } catch (RemoteException ex) {
            return null;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception escapes with
        // no throws clause. The cast is erased, so the original exception object is thrown
        // unchanged. The method never returns; its return type exists only so callers can write
        // throw.
        throw (T) thrown;
    }

}
