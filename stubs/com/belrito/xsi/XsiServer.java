/*
 * Stand-in for the Xsi server, which commands the operator's telephony machines and can't be had
 * here. It holds a directory that a run fills, and the user's calls: each request is applied to
 * them or refused (unknown call, empty number). A run plays the far end: it delivers an incoming
 * call, answers or holds a call, or hangs one up, and the client is told through its listener.
 */
package com.belrito.xsi;

import android.text.TextUtils;

import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.XsiException;


import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.common.application.ClientCommonApplication;

public class XsiServer {

    /**
     * What the server tells the client of the far end's doings.
     */
    public interface Listener {
        void onCallReceived(XsiCall call);

        void onCallUpdated(XsiCall call);

        void onCallReleased(XsiCall call);
    }

    private static XsiServer instance;
    private static Object run;

    private final Map<SubDirectoryTypes, List<ContactInfo>> directory = new LinkedHashMap<SubDirectoryTypes, List<ContactInfo>>();
    private final Map<String, XsiCall> calls = new LinkedHashMap<String, XsiCall>();
    private int nextCallId = 1;
    private boolean reachable = true;
    private Listener listener;

    /**
     * @return the server of this run: a new application process starts with a new one.
     */
    public static synchronized XsiServer getInstance() {
        if (instance == null || run != ClientCommonApplication.getInstance()) {
            instance = new XsiServer();
            run = ClientCommonApplication.getInstance();
        }
        return instance;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A server that is not reachable refuses every directory request.
     */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public synchronized void addDirectoryEntry(SubDirectoryTypes type, String name, String number) {
        if (!directory.containsKey(type)) {
            directory.put(type, new ArrayList<ContactInfo>());
        }
        directory.get(type).add(new ContactInfo(name, number));
    }

    /**
     * @return the entries of those directories whose name or number contains the string, "*" for all.
     */
    public synchronized ArrayList<ContactInfo> searchDirectory(String searchString, List<SubDirectoryTypes> types) throws XsiException {
        if (!reachable) {
            throw new XsiException("The directory server is not reachable");
        }
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        for (SubDirectoryTypes type : types) {
            if (directory.containsKey(type)) {
                for (ContactInfo entry : directory.get(type)) {
                    if (entry.matches(searchString)) {
                        result.add(entry);
                    }
                }
            }
        }
        return result;
    }

    private XsiCall find(XsiCall call) throws XsiException {
        if (call == null || !calls.containsKey(call.getCallId())) {
            throw new XsiException("Unknown call");
        }
        return call;
    }

    private XsiCall newCall(String address, String name, int state, boolean conference) {
        XsiCall call = new XsiCall("callhalf-" + nextCallId++, address, name, conference);
        call.setState(state);
        calls.put(call.getCallId(), call);
        return call;
    }

    public synchronized XsiCall dial(String address) throws XsiException {
        if (TextUtils.isEmpty(address)) {
            throw new XsiException("Empty number");
        }
        return newCall(address, "", XsiCall.STATE_ALERTING, false);
    }

    public synchronized void hold(XsiCall call) throws XsiException {
        find(call).setState(XsiCall.STATE_HELD);
    }

    public synchronized void resume(XsiCall call) throws XsiException {
        find(call).setState(XsiCall.STATE_ACTIVE);
    }

    public synchronized void release(XsiCall call) throws XsiException {
        calls.remove(find(call).getCallId());
    }

    /**
     * Blind transfer: the far end of the call is sent to the number, and the call is released.
     */
    public synchronized void transfer(XsiCall call, String address) throws XsiException {
        find(call);
        if (TextUtils.isEmpty(address)) {
            throw new XsiException("Empty number");
        }
        calls.remove(call.getCallId());
    }

    /**
     * The far ends of both calls are joined, and both calls are released.
     */
    public synchronized void transfer(XsiCall call, XsiCall target) throws XsiException {
        find(call);
        find(target);
        calls.remove(call.getCallId());
        calls.remove(target.getCallId());
    }

    /**
     * @return the conference that joins both calls: the first one when it is a conference already.
     */
    public synchronized XsiCall conference(XsiCall call, XsiCall other) throws XsiException {
        find(call);
        find(other);
        calls.remove(other.getCallId());
        if (call.isConference()) {
            return call;
        }
        calls.remove(call.getCallId());
        return newCall("", "", XsiCall.STATE_ACTIVE, true);
    }

    /**
     * The call is answered: by the user for an incoming call, by the far end for an outgoing one.
     */
    public void answer(String callId) throws XsiException {
        XsiCall call;
        synchronized (this) {
            call = find(calls.get(callId));
            call.setState(XsiCall.STATE_ACTIVE);
        }
        if (listener != null) {
            listener.onCallUpdated(call);
        }
    }

    public void deliverIncomingCall(String address, String name) {
        XsiCall call;
        synchronized (this) {
            call = newCall(address, name, XsiCall.STATE_ALERTING, false);
        }
        if (listener != null) {
            listener.onCallReceived(call);
        }
    }

    public void holdRemotely(String callId, boolean held) throws XsiException {
        XsiCall call;
        synchronized (this) {
            call = find(calls.get(callId));
            call.setRemotelyHeld(held);
        }
        if (listener != null) {
            listener.onCallUpdated(call);
        }
    }

    public void hangUpRemotely(String callId) throws XsiException {
        XsiCall call;
        synchronized (this) {
            call = find(calls.get(callId));
            calls.remove(callId);
        }
        if (listener != null) {
            listener.onCallReleased(call);
        }
    }
}
