/*
 * Checked exception that passes a message, and optionally a cause, to Exception, so one catch
 * covers every subtype.
 */
package com.nttdocomo.android.ocsplib.exception;

/**
 * OCSPライブラリの例外の基底クラス
 */
public class OcspLibraryException extends Exception {

    public OcspLibraryException(String message) {
        super(message);
    }

    public OcspLibraryException(String message, Throwable cause) {
        super(message, cause);
    }
}
