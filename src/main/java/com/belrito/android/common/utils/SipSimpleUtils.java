package com.belrito.android.common.utils;

public class SipSimpleUtils {

    /**
     * @return the URI without "sip:" and without ";" parameters.
     */
    public static String partialStripSipUri(String uri) {
        String stripped = uri.replace("sip:", "");
        int parameters = stripped.indexOf(';');
        return parameters < 0 ? stripped : stripped.substring(0, parameters);
    }
}
