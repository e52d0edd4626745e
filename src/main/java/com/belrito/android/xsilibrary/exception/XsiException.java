package com.belrito.android.xsilibrary.exception;

/**
 * A request the Xsi server refused or could not answer.
 */
public class XsiException extends Exception {

    public XsiException(String message) {
        super(message);
    }
}
