/*
 * Checked subtype that stores nothing itself, forwarding message and optional cause to
 * OcspLibraryException's constructors.
 */
package com.nttdocomo.android.ocsplib.exception;

/**
 * OCSPレスポンスが不正な場合の例外
 */
public class OcspResponseException extends OcspLibraryException {

    public OcspResponseException(String message) {
        super(message);
    }

    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
