/*
 * XsiCallManager reports to this listener with the current and the background call after every
 * change or failed operation. It also sends the call clock as text, hold changes, end failures,
 * and incoming or dropped waiting calls.
 */
package com.belrito.android.common.calls.xsi;

/**
 * The call screen's view of the Xsi calls.
 */
public interface XsiCallEventsListener {

    void onHoldStateChanged(XsiCall call);

    void onOperationFailed(XsiCall currentCall, XsiCall backgroundCall);

    void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

    void onCallEndFailed();

    void onTimeChanged(String clockTime);

    void onAcceptingNewCall();

    void onWaitingCallTerminated();
}
