package com.belrito.xmpp.android.core;

/**
 * What happens to calls in one presence state: the action, and its parameter (a number).
 */
public class CustomPresenceRule {

    private String presenceState;
    private String action;
    private String param;

    public String getPresenceState() {
        return presenceState;
    }

    public void setPresenceState(String presenceState) {
        this.presenceState = presenceState;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
