/*
 * Callbacks for presence-rule fetches and uploads; XmppManager passes null rules when a fetch is
 * refused.
 */
package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.CustomPresenceRule;

import java.util.ArrayList;

public interface CustomPresenceRulesListener {

    void onCustomPresenceRulesDataReceived(ArrayList<CustomPresenceRule> rules);

    void onCustomPresenceRulesDataUploadFailed();
}
