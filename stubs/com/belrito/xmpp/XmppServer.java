/*
 * Stand-in for the XMPP server, a host that can't be had here. It logs in the accounts a run
 * registers, keeps each account's address book with the schema version it is written in, and
 * each account's presence rules, refusing a forward rule with no number.
 */
package com.belrito.xmpp;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.CustomPresenceRule;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrito.common.application.ClientCommonApplication;

public class XmppServer {

    /** A refused request. */
    public static class RefusedException extends Exception {
        public RefusedException(String message) {
            super(message);
        }
    }

    private static XmppServer instance;
    private static Object run;

    private final Set<String> accounts = new HashSet<String>();
    private final Set<String> loggedIn = new HashSet<String>();
    private final Map<String, List<ContactInfo>> addressBooks = new HashMap<String, List<ContactInfo>>();
    private final Map<String, List<CustomPresenceRule>> presenceRules = new HashMap<String, List<CustomPresenceRule>>();
    private int addressBookSchemaVersion = 2;

    /**
     * @return the server of this run: a new application process starts with a new one.
     */
    public static synchronized XmppServer getInstance() {
        if (instance == null || run != ClientCommonApplication.getInstance()) {
            instance = new XmppServer();
            run = ClientCommonApplication.getInstance();
        }
        return instance;
    }

    public synchronized void addAccount(String user) {
        accounts.add(user);
    }

    public synchronized void setAddressBookSchemaVersion(int version) {
        addressBookSchemaVersion = version;
    }

    public synchronized int getAddressBookSchemaVersion() {
        return addressBookSchemaVersion;
    }

    /**
     * @return whether the account is known; it is then logged in.
     */
    public synchronized boolean login(String user) {
        if (accounts.contains(user)) {
            loggedIn.add(user);
            return true;
        }
        return false;
    }

    public synchronized void logout(String user) {
        loggedIn.remove(user);
    }

    private <T> List<T> listOf(Map<String, List<T>> map, String user) throws RefusedException {
        if (!loggedIn.contains(user)) {
            throw new RefusedException("Not logged in");
        }
        if (!map.containsKey(user)) {
            map.put(user, new ArrayList<T>());
        }
        return map.get(user);
    }

    public synchronized List<ContactInfo> getAddressBook(String user) throws RefusedException {
        return new ArrayList<ContactInfo>(listOf(addressBooks, user));
    }

    public synchronized void addAddressBookEntry(String user, ContactInfo entry) throws RefusedException {
        List<ContactInfo> book = listOf(addressBooks, user);
        for (ContactInfo contact : book) {
            if (!TextUtils.isEmpty(entry.getXmppUri()) && entry.getXmppUri().equalsIgnoreCase(contact.getXmppUri())) {
                throw new RefusedException("Exists");
            }
        }
        book.add(entry);
    }

    public synchronized ArrayList<CustomPresenceRule> getPresenceRules(String user) throws RefusedException {
        return new ArrayList<CustomPresenceRule>(listOf(presenceRules, user));
    }

    /**
     * Stores the rules, each replacing the rule of its presence state.
     *
     * @return all the account's rules.
     */
    public synchronized ArrayList<CustomPresenceRule> setPresenceRules(String user, List<CustomPresenceRule> rules) throws RefusedException {
        List<CustomPresenceRule> stored = listOf(presenceRules, user);
        for (CustomPresenceRule rule : rules) {
            if ("forwardtonumber".equals(rule.getAction()) && TextUtils.isEmpty(rule.getParam())) {
                throw new RefusedException("No number to forward to");
            }
        }
        for (CustomPresenceRule rule : rules) {
            for (int i = stored.size() - 1; i >= 0; i--) {
                if (stored.get(i).getPresenceState().equalsIgnoreCase(rule.getPresenceState())) {
                    stored.remove(i);
                }
            }
            stored.add(rule);
        }
        return new ArrayList<CustomPresenceRule>(stored);
    }
}
