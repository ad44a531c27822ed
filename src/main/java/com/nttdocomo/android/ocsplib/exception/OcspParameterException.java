/*
 * Checked subtype adding no state; both constructors forward message and optional cause to
 * OcspLibraryException unchanged.
 */
package com.nttdocomo.android.ocsplib.exception;

/**
 * 入力パラメータが不正な場合の例外
 */
public class OcspParameterException extends OcspLibraryException {

    public OcspParameterException(String message) {
        super(message);
    }

    public OcspParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
