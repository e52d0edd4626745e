/*
 * Splits an id at its first '@': "user@host" gives user "user" and domain "host". Without '@', the
 * whole id is the user and the domain is empty.
 */
package com.welmelin.android.common.util;

/**
 * An id split at '@' into user and domain.
 */
public class UsernameDomainItem {

    private final String username;
    private final String domain;

    public UsernameDomainItem(String id) {
        int at = id.indexOf('@');
        username = at < 0 ? id : id.substring(0, at);
        domain = at < 0 ? "" : id.substring(at + 1);
    }

    public String getUsername() {
        return username;
    }

    public boolean hasDomain() {
        return domain.length() > 0;
    }
}
