/*
 * Keeps the SIP calls placed through the JNI manager in a map keyed by their stack id, and tracks
 * which one is current. makeCall and endCall update both the map and the current call, then notify
 * every registered listener. The concurrent map and the copy-on-write list let listeners register,
 * or be iterated, while other threads change them. getChatBeanForCall links a call to a chat when
 * XMPP is enabled.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.jni.TPJniManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The SIP calls, by id, and the current one.
 */
public class CallControllerBusinessLogic {

    private final TPJniManager tpJniManager;
    private final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();
    private final List<CommunicationEventsListener> listeners = new CopyOnWriteArrayList<CommunicationEventsListener>();
    /**
     * Volatile, so getCurrentCall on another thread sees the latest call set by makeCall or
     * endCall.
     */
    private volatile Call currentCall;

    public CallControllerBusinessLogic(TPJniManager tpJniManager) {
        this.tpJniManager = tpJniManager;
    }

    public void setCommunicationEventsListener(CommunicationEventsListener listener) {
        // A listener added twice is kept once, so it is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCommunicationEventsListener(CommunicationEventsListener listener) {
        listeners.remove(listener);
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public Call getCall(int id) {
        return calls.get(id);
    }

    /**
     * Places the call through the SIP stack; it becomes the current call.
     */
    public Call makeCall(String number, boolean video) {
        // The id from the SIP stack is the map key, so a repeated id replaces the earlier entry.
        Call call = new Call(tpJniManager.makeCall(number), number, video);
        calls.put(call.getId(), call);
        currentCall = call;
        for (CommunicationEventsListener listener : listeners) {
            listener.onCallsUpdated();
        }
        return call;
    }

    public void endCall(Call call) {
        tpJniManager.endCall(call.getId());
        calls.remove(call.getId());
        if (currentCall == call) {
            // When the current call ends, any remaining call is picked by map iteration order,
            // which ConcurrentHashMap does not define. With no call left, the current call becomes
            // null.
            currentCall = calls.isEmpty() ? null : calls.values().iterator().next();
        }
        for (CommunicationEventsListener listener : listeners) {
            listener.onCallEnded();
        }
    }

    /**
     * @return with XMPP enabled, the chat with the call's party; else null.
     */
    public ChatBean getChatBeanForCall(Call call) {
        if (call == null || !ClientCommonApplication.getInstance().isXmppEnabled()) {
            return null;
        }
        // Every "sip:" is removed, so "sip:1234" looks up the chat under "1234". findChatByXmppUri
        // opens a new chat when none exists.
        return MockMSRPChatManager.getInstance().findChatByXmppUri(call.getNumber().replace("sip:", ""));
    }
}
