/*
 * Told when a call that was waiting in the background has been terminated.
 */
package com.belrito.android.common.calls.controller;

public interface ActiveCallsUpdateListener {

    void onWaitingCallTerminated();
}
