/*
 * Checked exception that carries only a message, used to report a failed encryption.
 */
package com.zenlavex.lib.kepler.exception;

public class EncryptException extends Exception {
    /**
     * Serial ID
     */
    private static final long serialVersionUID = 304404285086189335L;

    public EncryptException(String detailMessage) {
        super(detailMessage);
    }


}
