/*
 * Holds a chat's fixed session id and XMPP URI, and a counter of unread messages. The counter's
 * methods are synchronized, so increments and clears from different threads are not lost.
 */
package com.belrito.android.common.chat;

/**
 * A chat session with one party.
 */
public class ChatBean {

    private final String sessionId;
    private final String xmppUri;
    private int newMessageCount;

    public ChatBean(String sessionId, String xmppUri) {
        this.sessionId = sessionId;
        this.xmppUri = xmppUri;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getXmppUri() {
        return xmppUri;
    }

    public synchronized int getNewMessageCount() {
        return newMessageCount;
    }

    public synchronized void addNewMessage() {
        newMessageCount++;
    }

    public synchronized void clearNewMessageCount() {
        newMessageCount = 0;
    }
}
