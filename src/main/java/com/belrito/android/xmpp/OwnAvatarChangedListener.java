/*
 * A single no-argument callback for a change to the user's own avatar.
 */
package com.belrito.android.xmpp;

public interface OwnAvatarChangedListener {

    void onAvatarChanged();
}
