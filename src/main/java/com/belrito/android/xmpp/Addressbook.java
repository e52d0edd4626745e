package com.belrito.android.xmpp;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.XmppServer;

import java.util.Collections;
import java.util.List;

/**
 * The account's address book on the XMPP server.
 */
public class Addressbook {

    /**
     * The address-book schema this client writes.
     */
    public static final int SCHEMA_VERSION = 2;

    private final XmppManager xmppManager;

    Addressbook(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    public boolean canUploadAddressBook() {
        return xmppManager.getServer().getAddressBookSchemaVersion() == SCHEMA_VERSION;
    }

    /**
     * @return the entries, none when the server refuses.
     */
    public List<ContactInfo> getContacts() {
        try {
            return xmppManager.getServer().getAddressBook(xmppManager.getUser());
        } catch (XmppServer.RefusedException e) {
            return Collections.emptyList();
        }
    }

    public void addContact(ContactInfo entry) throws XmppServer.RefusedException {
        xmppManager.getServer().addAddressBookEntry(xmppManager.getUser(), entry);
    }
}
