/*
 * Keeps a process-wide singleton of chats keyed by XMPP URI, in insertion order, each created on
 * first lookup. It also holds the chat on screen and the set of session ids with a pending
 * notification. An incoming message finds or creates the chat, raises its unread count and marks
 * its session. It then refreshes the app notification outside the lock. notifyChatChanged
 * broadcasts ACTION_CHAT_CHANGED to the application's receivers.
 */
package com.belrito.android.common.chat;

import android.content.Intent;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The open chats, by XMPP URI, and the chat on screen.
 */
public class MockMSRPChatManager {

    public static final String ACTION_CHAT_CHANGED = "org.belrito.android.CHAT_CHANGED";

    private static MockMSRPChatManager instance;

    private final Map<String, ChatBean> chats = new LinkedHashMap<String, ChatBean>();
    /**
     * Holds session ids: onMessageReceived adds them and removeNotificationUri clears them.
     */
    private final Set<String> notificationUris = new HashSet<String>();
    private ChatBean currentChat;

    public static synchronized MockMSRPChatManager getInstance() {
        if (instance == null) {
            instance = new MockMSRPChatManager();
        }
        return instance;
    }

    public synchronized ChatBean getCurrentChat() {
        return currentChat;
    }

    public synchronized void setCurrentChat(ChatBean chat) {
        currentChat = chat;
    }

    /**
     * @return the open chat with that URI, a new session the first time; null for an empty URI.
     */
    public synchronized ChatBean findChatByXmppUri(String xmppUri) {
        if (TextUtils.isEmpty(xmppUri)) {
            return null;
        }
        ChatBean chat = chats.get(xmppUri);
        if (chat == null) {
            // Each new chat gets a random UUID session id. The same URI keeps that session for as
            // long as this instance lives.
            chat = new ChatBean(UUID.randomUUID().toString(), xmppUri);
            chats.put(xmppUri, chat);
        }
        return chat;
    }

    public synchronized ChatBean getChat(String sessionId) {
        // Linear scan over all chats; returns null when no chat has that session id.
        for (ChatBean chat : chats.values()) {
            if (chat.getSessionId().equals(sessionId)) {
                return chat;
            }
        }
        return null;
    }

    public synchronized int getNewMessageCount() {
        int count = 0;
        for (ChatBean chat : chats.values()) {
            count += chat.getNewMessageCount();
        }
        return count;
    }

    public synchronized boolean hasNotificationUri(String sessionId) {
        return notificationUris.contains(sessionId);
    }

    public synchronized void removeNotificationUri(String sessionId) {
        notificationUris.remove(sessionId);
    }

    public void notifyChatChanged() {
        ClientCommonApplication.getInstance().sendBroadcast(new Intent(ACTION_CHAT_CHANGED));
    }

    /**
     * The chat server delivers a message from that URI.
     */
    public void onMessageReceived(String fromXmppUri) {
        // Only the chat bookkeeping is locked. The notification call runs after the lock is
        // released and reads the count through the synchronized getNewMessageCount.
        synchronized (this) {
            ChatBean chat = findChatByXmppUri(fromXmppUri);
            chat.addNewMessage();
            notificationUris.add(chat.getSessionId());
        }
        ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
    }
}
