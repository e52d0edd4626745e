package com.belrito.android.xmpp;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.xmpp.XmppServer;
import com.belrito.xmpp.android.core.CustomPresenceRule;

import java.util.ArrayList;

/**
 * The XMPP account's session: login, and the presence rules stored on the server.
 */
public class XmppManager {

    private final UCConfiguration configuration;
    private final XmppServer server = XmppServer.getInstance();
    private volatile boolean confirmedParams;
    private volatile CustomPresenceRulesListener customPresenceRulesListener;

    public XmppManager(UCConfiguration configuration) {
        this.configuration = configuration;
    }

    String getUser() {
        return configuration.getXmppUserName();
    }

    XmppServer getServer() {
        return server;
    }

    /**
     * @return whether the configured account logged in.
     */
    public boolean login() {
        confirmedParams = server.login(getUser());
        return confirmedParams;
    }

    public void logout() {
        server.logout(getUser());
    }

    /**
     * @return whether the XMPP login succeeded with the configured account.
     */
    public boolean hasConfirmedParams() {
        return confirmedParams;
    }

    public void setCustomPresenceRulesListener(CustomPresenceRulesListener listener) {
        customPresenceRulesListener = listener;
    }

    public void removeCustomPresenceRulesListener(CustomPresenceRulesListener listener) {
        if (customPresenceRulesListener == listener) {
            customPresenceRulesListener = null;
        }
    }

    /**
     * The server's rules go to the listener.
     */
    public void getCustomPresenceRules() {
        CustomPresenceRulesListener listener = customPresenceRulesListener;
        try {
            ArrayList<CustomPresenceRule> rules = server.getPresenceRules(getUser());
            if (listener != null) {
                listener.onCustomPresenceRulesDataReceived(rules);
            }
        } catch (XmppServer.RefusedException e) {
            if (listener != null) {
                listener.onCustomPresenceRulesDataReceived(null);
            }
        }
    }

    /**
     * Stores the rules; the stored rules go to the listener, or it hears that the upload failed.
     */
    public void setCustomPresenceRules(ArrayList<CustomPresenceRule> rules) {
        CustomPresenceRulesListener listener = customPresenceRulesListener;
        try {
            ArrayList<CustomPresenceRule> stored = server.setPresenceRules(getUser(), rules);
            if (listener != null) {
                listener.onCustomPresenceRulesDataReceived(stored);
            }
        } catch (XmppServer.RefusedException e) {
            if (listener != null) {
                listener.onCustomPresenceRulesDataUploadFailed();
            }
        }
    }
}
