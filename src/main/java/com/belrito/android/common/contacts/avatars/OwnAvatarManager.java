package com.belrito.android.common.contacts.avatars;

/**
 * The user's own avatar.
 */
public class OwnAvatarManager {
}
