/*
 * A single no-argument callback for a change to the user's own presence.
 */
package com.belrito.android.xmpp;

public interface OwnPresenceChangedListener {

    void onPresenceChanged();
}
