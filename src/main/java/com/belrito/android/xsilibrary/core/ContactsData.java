/*
 * Keeps two lists of search results, local and enterprise. Each setter replaces its list as a
 * whole by copying the elements it is given. getAllContacts returns a new list with the local
 * entries before the enterprise ones, so changing that list leaves the stored ones untouched.
 */
package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results: the local contacts, then the enterprise directory's.
 */
public class ContactsData {

    private final List<ContactInfo> localContacts = new ArrayList<ContactInfo>();
    private final List<ContactInfo> enterpriseContacts = new ArrayList<ContactInfo>();

    public void setLocalContacts(List<ContactInfo> contacts) {
        localContacts.clear();
        localContacts.addAll(contacts);
    }

    public void setEnterpriseContacts(List<ContactInfo> contacts) {
        enterpriseContacts.clear();
        enterpriseContacts.addAll(contacts);
    }

    public void clearEnterpriseContacts() {
        enterpriseContacts.clear();
    }

    public ArrayList<ContactInfo> getAllContacts() {
        ArrayList<ContactInfo> all = new ArrayList<ContactInfo>(localContacts);
        all.addAll(enterpriseContacts);
        return all;
    }
}
