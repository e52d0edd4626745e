/*
 * Holds a placed SIP call: the id the SIP stack returned, the dialed number, and whether it is
 * video. All three are fixed at creation.
 */
package com.belrito.android.common.calls;

/**
 * A SIP call.
 */
public class Call {

    private final int id;
    private final String number;
    private final boolean video;

    public Call(int id, String number, boolean video) {
        this.id = id;
        this.number = number;
        this.video = video;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isVideo() {
        return video;
    }
}
