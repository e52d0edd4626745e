package com.welmelin.android.common.util;

public class ContactUtils {

    /**
     * @return the user part of an address: no scheme, nothing from '@'.
     */
    public static String getContactIdentity(String address) {
        String identity = address.replaceFirst("^[A-Za-z]+:", "");
        int at = identity.indexOf('@');
        return at < 0 ? identity : identity.substring(0, at);
    }
}
