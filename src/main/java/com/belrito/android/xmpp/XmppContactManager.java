/*
 * Builds one Addressbook on the given XmppManager and looks contacts up by XMPP address. Every
 * lookup fetches the whole address book from the server again.
 */
package com.belrito.android.xmpp;

import com.belrito.android.xsilibrary.contact.ContactInfo;

/**
 * The XMPP contacts: the entries of the account's address book.
 */
public class XmppContactManager {

    private final Addressbook addressbook;

    public XmppContactManager(XmppManager xmppManager) {
        addressbook = new Addressbook(xmppManager);
    }

    public Addressbook getAddressbook() {
        return addressbook;
    }

    public ContactInfo findContactByXmppUri(String xmppUri) {
        for (ContactInfo contact : addressbook.getContacts()) {
            // Returns the first entry whose URI matches, ignoring case. It returns null when
            // nothing matches, including when the server refused and the list was empty.
            if (xmppUri.equalsIgnoreCase(contact.getXmppUri())) {
                return contact;
            }
        }
        return null;
    }
}
