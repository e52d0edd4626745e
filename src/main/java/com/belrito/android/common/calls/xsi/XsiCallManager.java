/*
 * Tracks one current and one background Xsi call and drives them through the XsiServer singleton:
 * dialing, answering, hold, swap, merge, transfer and release. The call operations are
 * synchronized. Most of them call the server before reassigning the fields. They then report
 * through callsUpdated or, on an XsiException, through operationFailed to the UI listener. The
 * constructor registers this manager as the server's listener, so incoming, updated and released
 * calls come back through the same lock. A main-thread handler runs a once-per-second clock for
 * the current call.
 */
package com.belrito.android.common.calls.xsi;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsi.XsiServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current and the waiting (background) Xsi call, controlled through the Xsi server. Answers
 * go to the call screen (the UI listener); the communication listeners hear when no call is left.
 */
public class XsiCallManager implements XsiServer.Listener {

    private final UCConfiguration configuration;
    /**
     * Shared singleton; the constructor registers this manager as its listener.
     */
    private final XsiServer server = XsiServer.getInstance();
    private final List<CommunicationEventsListener> communicationListeners = new CopyOnWriteArrayList<CommunicationEventsListener>();
    /**
     * Bound to the main looper, so the clock and the posted end notifications run on the UI thread
     * whatever thread the server calls back on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile XsiCallEventsListener uiListener;
    private volatile XsiCall currentCall;
    private volatile XsiCall backgroundCall;

    /**
     * Re-posts itself every second while there is a current call, and stops by itself once
     * currentCall is null. While the call is alerting the tick keeps running but sends no time.
     * Example: 125000 ms gives 125 s and "02:05". Minutes don't wrap at the hour, so 3725 s shows
     * "62:05".
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            XsiCall call = currentCall;
            if (call != null) {
                long seconds = call.getDuration() / 1000;
                if (uiListener != null && !call.isAlerting()) {
                    uiListener.onTimeChanged(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public XsiCallManager(UCConfiguration configuration) {
        this.configuration = configuration;
        server.setListener(this);
    }

    public void setCommunicationEventsListener(CommunicationEventsListener listener) {
        if (!communicationListeners.contains(listener)) {
            communicationListeners.add(listener);
        }
    }

    public void removeCommunicationEventsListener(CommunicationEventsListener listener) {
        communicationListeners.remove(listener);
    }

    public void setUIListener(XsiCallEventsListener listener) {
        uiListener = listener;
    }

    public void removeUIListener() {
        uiListener = null;
    }

    public XsiCall getCurrentCall() {
        return currentCall;
    }

    public XsiCall getBackgroundCall() {
        return backgroundCall;
    }

    public boolean hasBackgroundCall() {
        return backgroundCall != null;
    }

    public boolean hasConference() {
        return currentCall != null && currentCall.isConference();
    }

    public boolean isCallControlEnabled() {
        return configuration.isXsiCallControlEnabled();
    }

    private void callsUpdated() {
        // Removing before posting keeps a single clock chain; otherwise each update would add one
        // more tick per second.
        handler.removeCallbacks(clockTick);
        handler.post(clockTick);
        if (uiListener != null) {
            uiListener.onCallsUpdated(currentCall, backgroundCall);
        }
    }

    private void operationFailed() {
        if (uiListener != null) {
            uiListener.onOperationFailed(currentCall, backgroundCall);
        }
    }

    /**
     * The current call is gone: the waiting call takes its place, or no call is left. The call
     * screen hears of that too, closes its spinner and ends the calls itself.
     */
    private void currentCallGone() {
        currentCall = backgroundCall;
        backgroundCall = null;
        // Example: the current call is released with nothing waiting. With the screen attached, it
        // receives onCallsUpdated(null, null). With the screen detached, callsEnded posts
        // onCallEnded instead.
        if (currentCall != null || uiListener != null) {
            callsUpdated();
        } else {
            callsEnded();
        }
    }

    /**
     * Posted, like an event from the server: the listeners may be in the middle of a layout pass.
     */
    private void callsEnded() {
        // Stops the clock at once, rather than waiting for the tick to find no current call.
        handler.removeCallbacks(clockTick);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CommunicationEventsListener listener : communicationListeners) {
                    listener.onCallEnded();
                }
            }
        });
    }

    /**
     * The call becomes the current one; a running call is held and waits in the background.
     */
    private void makeCurrent(XsiCall call) throws XsiException {
        // The hold is sent before any field changes, so a failed hold leaves both calls where they
        // were. A call already in the background slot is replaced by the held one.
        if (currentCall != null) {
            server.hold(currentCall);
            backgroundCall = currentCall;
        }
        currentCall = call;
    }

    /**
     * Dials the number; a running call is held and waits in the background.
     */
    public synchronized void startNewCall(String number) {
        try {
            // The dialed call becomes current only after dial returns. An XsiException from dial
            // or from the hold leaves the fields unchanged.
            makeCurrent(server.dial(number));
            callsUpdated();
        } catch (XsiException e) {
            operationFailed();
        }
    }

    /**
     * Dials the number and joins it to the current call.
     */
    public synchronized void startAddParticipantCall(String number) {
        try {
            // The current call becomes the conference call the server returns for it and the
            // dialed call. The background call is not touched.
            currentCall = server.conference(currentCall, server.dial(number));
            callsUpdated();
        } catch (XsiException e) {
            operationFailed();
        }
    }

    public void addParticipant() {
        // Same operation as merge: the waiting call becomes a participant.
        merge();
    }

    /**
     * Joins the current and the waiting call in a conference.
     */
    public synchronized void merge() {
        try {
            currentCall = server.conference(currentCall, backgroundCall);
            // Cleared only after the conference succeeded; the conference call is now the current
            // one.
            backgroundCall = null;
            callsUpdated();
        } catch (XsiException e) {
            operationFailed();
        }
    }

    public synchronized void swap() {
        try {
            // Example: with current A and background B, A is held and B resumed, then the fields
            // become current B and background A. The fields change only after both server calls
            // return.
            server.hold(currentCall);
            server.resume(backgroundCall);
            XsiCall waiting = currentCall;
            currentCall = backgroundCall;
            backgroundCall = waiting;
            callsUpdated();
        } catch (XsiException e) {
            operationFailed();
        }
    }

    public synchronized void toggleHold() {
        try {
            // Resumes when held, otherwise holds. onHoldStateChanged fires only if the server call
            // did not throw, and callsUpdated is not sent.
            if (currentCall != null && currentCall.isHeld()) {
                server.resume(currentCall);
            } else {
                server.hold(currentCall);
            }
            if (uiListener != null) {
                uiListener.onHoldStateChanged(currentCall);
            }
        } catch (XsiException e) {
            operationFailed();
        }
    }

    public synchronized void endCall() {
        // With no current call there is nothing to release, so the communication listeners are
        // told straight away that the calls ended.
        if (currentCall == null) {
            callsEnded();
            return;
        }
        try {
            server.release(currentCall);
            currentCallGone();
        } catch (XsiException e) {
            // A failed release keeps the call current and reports onCallEndFailed instead of the
            // general failure.
            if (uiListener != null) {
                uiListener.onCallEndFailed();
            }
        }
    }

    public synchronized void startDirectTransfer(String number) {
        try {
            // On success the current call is handled as gone, and the waiting call, if any, takes
            // its place.
            server.transfer(currentCall, number);
            currentCallGone();
        } catch (XsiException e) {
            operationFailed();
        }
    }

    public synchronized void startTransferToBackgroundCall() {
        try {
            server.transfer(currentCall, backgroundCall);
            // Cleared before currentCallGone, otherwise that method would move the call just
            // transferred into the current slot.
            backgroundCall = null;
            currentCallGone();
        } catch (XsiException e) {
            operationFailed();
        }
    }

    /**
     * An incoming call is answered; a running call waits in the background.
     */
    @Override
    public synchronized void onCallReceived(XsiCall call) {
        // The screen hears onAcceptingNewCall before the hold and the answer run, even if they
        // then fail.
        if (uiListener != null) {
            uiListener.onAcceptingNewCall();
        }
        try {
            // Here the fields change before answer. If answer throws, the new call stays current
            // and the old one stays held in the background.
            makeCurrent(call);
            server.answer(call.getCallId());
        } catch (XsiException e) {
            operationFailed();
        }
    }

    @Override
    public synchronized void onCallUpdated(XsiCall call) {
        // Updates for calls this manager doesn't hold, compared by reference, are ignored.
        if (call == currentCall || call == backgroundCall) {
            callsUpdated();
        }
    }

    @Override
    public synchronized void onCallReleased(XsiCall call) {
        // A released waiting call only clears the background slot. A released current call hands
        // over to the waiting one. A release for any other call is ignored.
        if (call == backgroundCall) {
            backgroundCall = null;
            if (uiListener != null) {
                uiListener.onWaitingCallTerminated();
            }
            callsUpdated();
        } else if (call == currentCall) {
            currentCallGone();
        }
    }
}
