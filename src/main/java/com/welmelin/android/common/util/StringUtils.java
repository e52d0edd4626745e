/*
 * Checks whole strings against two patterns compiled once: an email address and a SIP URI.
 */
package com.welmelin.android.common.util;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern SIP_URI = Pattern.compile("^(sip:)?[A-Za-z0-9._%+\\-=#$^&*]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*(:[0-9]+)?$");

    public static boolean isMatchEMail(String text) {
        return EMAIL.matcher(text).matches();
    }

    /**
     * @return whether the text is user@host, with an optional "sip:" and port.
     */
    public static boolean isMatchSipUri(String text) {
        return SIP_URI.matcher(text).matches();
    }
}
