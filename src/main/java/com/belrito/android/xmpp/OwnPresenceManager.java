/*
 * Holds the presence listeners in a copy-on-write list, so adding or removing does not disturb an
 * iteration already running on another thread. A listener added twice is held twice, and each
 * remove takes out one copy.
 */
package com.belrito.android.xmpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's own presence, and who listens to it.
 */
public class OwnPresenceManager {

    private final List<OwnPresenceChangedListener> listeners = new CopyOnWriteArrayList<OwnPresenceChangedListener>();

    public void addOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        listeners.remove(listener);
    }
}
