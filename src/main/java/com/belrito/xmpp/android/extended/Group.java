package com.belrito.xmpp.android.extended;

/**
 * A group of the address book.
 */
public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
