/*
 * Told when the set of calls changes and when a call ends.
 */
package com.belrito.android.common.calls.controller;

public interface CommunicationEventsListener {

    void onCallsUpdated();

    void onCallEnded();
}
