/*
 * Maps the numeric presence states to localized names taken from string resources.
 */
package com.welmelin.android.common.util;

import android.content.Context;

import org.belrito.android.R;

public class ResUtils {

    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_AWAY = 2;
    public static final int STATUS_DND = 3;

    /**
     * @return the name of the XMPP status number.
     */
    public static String getXMPPStatusText(Context context, int status) {
        switch (status) {
        case STATUS_AVAILABLE:
            return context.getString(R.string.available);
        case STATUS_AWAY:
            return context.getString(R.string.away);
        case STATUS_DND:
            // DND is shown with the "busy" string.
            return context.getString(R.string.busy);
        default:
            // Any number other than 1, 2 or 3 shows as offline, including negative numbers and
            // STATUS_OFFLINE.
            return context.getString(R.string.offline);
        }
    }
}
