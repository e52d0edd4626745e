/*
 * Keeps a single new-messages notification in step with the unread count summed over all chats by
 * MockMSRPChatManager. The notification is posted under one fixed id, so repeated calls replace it
 * instead of stacking new ones. It is cancelled when the count is zero.
 */
package com.belrito.android.common.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.belrito.android.R;

/**
 * The application's notifications.
 */
public class AppNotificationManager {

    private static final int NEW_MESSAGES_ID = 1;

    private final Context context;

    public AppNotificationManager(Context context) {
        this.context = context;
    }

    /**
     * Shows the chats' new-message count, or cancels the notification when there is none.
     */
    public void notifyMessageRead() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int count = MockMSRPChatManager.getInstance().getNewMessageCount();
        if (count == 0) {
            manager.cancel(NEW_MESSAGES_ID);
        } else {
            manager.notify(NEW_MESSAGES_ID, new Notification.Builder(context)
                    .setSmallIcon(R.drawable.action_status_available)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.new_messages, count))
                    .build());
        }
    }
}
