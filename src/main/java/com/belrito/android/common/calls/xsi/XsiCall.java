/*
 * Holds one call's identity as the Xsi server reported it, fixed at creation. It also holds the
 * call's changing state: alerting, active or held, a remote-hold flag, and the moment it was first
 * answered. The mutable fields are volatile, so the manager and the main-thread clock tick read
 * fresh values.
 */
package com.belrito.android.common.calls.xsi;

import android.os.SystemClock;

/**
 * A call as the Xsi server reports it.
 */
public class XsiCall {

    public static final int STATE_ALERTING = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_HELD = 3;

    private final String callId;
    private final String address;
    private final String name;
    private final boolean conference;
    /**
     * Every call starts alerting; only setState moves it on.
     */
    private volatile int state = STATE_ALERTING;
    private volatile boolean remotelyHeld;
    /**
     * Stays at -1 until the first non-alerting state. It uses the elapsedRealtime base, so
     * wall-clock changes don't affect it.
     */
    private volatile long answeredAt = -1;

    public XsiCall(String callId, String address, String name, boolean conference) {
        this.callId = callId;
        this.address = address;
        this.name = name;
        this.conference = conference;
    }

    public String getCallId() {
        return callId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConference() {
        return conference;
    }

    public boolean isAlerting() {
        return state == STATE_ALERTING;
    }

    public boolean isActive() {
        return state == STATE_ACTIVE;
    }

    public boolean isHeld() {
        return state == STATE_HELD;
    }

    public boolean isRemotelyHeld() {
        return remotelyHeld;
    }

    public void setState(int state) {
        // The answer time is recorded once. Going active, then held, then active again keeps the
        // first timestamp, so the duration includes holds.
        if (state != STATE_ALERTING && answeredAt < 0) {
            answeredAt = SystemClock.elapsedRealtime();
        }
        this.state = state;
    }

    public void setRemotelyHeld(boolean remotelyHeld) {
        this.remotelyHeld = remotelyHeld;
    }

    /**
     * @return ms since the call was answered, 0 while it is alerting.
     */
    public long getDuration() {
        // Example: a call answered at 10000 ms uptime and read at 75000 gives 65000 ms.
        return answeredAt < 0 ? 0 : SystemClock.elapsedRealtime() - answeredAt;
    }
}
