package com.belrito.android.xsilibrary.contact;

import java.util.Locale;

/**
 * A contact: from the device, the directory or the address book.
 */
public class ContactInfo {

    private final String displayName;
    private final String defaultNumber;
    private String xmppUri;
    private String conferenceNumber;
    private String pin1;
    private String pin2;
    private String webUrl;
    private boolean conference;

    public ContactInfo(String displayName, String defaultNumber) {
        this.displayName = displayName;
        this.defaultNumber = defaultNumber;
    }

    /**
     * An address book entry: a contact, or a conference with its number and pins.
     */
    public ContactInfo(String displayName, String homeNumber, String xmppUri, String conferenceNumber, String pin1,
            String pin2, String webUrl, boolean conference) {
        this(displayName, homeNumber);
        this.xmppUri = xmppUri;
        this.conferenceNumber = conferenceNumber;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.webUrl = webUrl;
        this.conference = conference;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDefaultNumber() {
        return defaultNumber;
    }

    public String getXmppUri() {
        return xmppUri;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public boolean isConference() {
        return conference;
    }

    /**
     * @return whether the name or the number contains the string, ignoring case; "*" matches all.
     */
    public boolean matches(String searchString) {
        if ("*".equals(searchString)) {
            return true;
        }
        String search = searchString.toLowerCase(Locale.US);
        return (displayName != null && displayName.toLowerCase(Locale.US).contains(search))
                || (defaultNumber != null && defaultNumber.contains(search));
    }

    @Override
    public String toString() {
        return displayName;
    }
}
