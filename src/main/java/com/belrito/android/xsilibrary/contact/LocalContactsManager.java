/*
 * Reads the device's phone numbers through the contacts provider and returns one ContactInfo per
 * number, carrying its contact's name. One instance is kept and rebuilt whenever a different
 * Context is passed in.
 */
package com.belrito.android.xsilibrary.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * The device's contacts.
 */
public class LocalContactsManager {

    private static LocalContactsManager instance;

    private final Context context;

    private LocalContactsManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalContactsManager getInstance(Context context) {
        // Contexts are compared by identity, so any other Context object replaces the instance,
        // even one from the same app.
        if (instance == null || instance.context != context) {
            instance = new LocalContactsManager(context);
        }
        return instance;
    }

    /**
     * @return the device's phone numbers whose contact name contains the string.
     */
    public ArrayList<ContactInfo> populateLocalContacts(String searchString) {
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        // The search string is bound as a LIKE argument wrapped in %, so "an" matches any name
        // containing "an", and a typed % or _ acts as a wildcard. Rows come sorted by name, and a
        // contact with two numbers yields two entries.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, Phone.DISPLAY_NAME + " LIKE ?",
                new String[] { "%" + searchString + "%" }, Phone.DISPLAY_NAME);
        // A null cursor gives an empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    contacts.add(new ContactInfo(cursor.getString(0), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
        }
        return contacts;
    }
}
