/*
 * Stand-in for the IMS client stack of the IMS server program (another program, which can't be
 * had here): the error its calls throw.
 */
package com.motorola.android.ims;

public class IMSException extends Exception {
    public IMSException(String message) {
        super(message);
    }
}
