/*
 * Checked subtype with no fields of its own; each constructor only hands its arguments to
 * OcspLibraryException.
 */
package com.nttdocomo.android.ocsplib.exception;

/**
 * OCSPリクエストの作成・送信に失敗した場合の例外
 */
public class OcspRequestException extends OcspLibraryException {

    public OcspRequestException(String message) {
        super(message);
    }

    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
