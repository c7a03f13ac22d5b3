/*
 * Checked exception that carries only a message, used to report a failed decryption.
 */
package com.zenlavex.lib.kepler.exception;

public class DecryptException extends Exception {
    /**
     * Serial ID
     */
    private static final long serialVersionUID = -962886729490162797L;

    public DecryptException(String detailMessage) {
        super(detailMessage);
    }

}
