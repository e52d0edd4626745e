/*
 * Reads each setting from the default SharedPreferences on every call, so a changed preference is
 * seen without rebuilding the object. When a key is absent, the getter falls back to a resource
 * default. The private typed helpers pair each preference key with its default resource id.
 * getXsiDirectorySources also parses a comma-separated list into SubDirectoryTypes values.
 */
package com.belrito.android.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;

/**
 * The account and feature settings, read from the default SharedPreferences under the keys below;
 * the defaults are in res/values/config.xml.
 */
public class UCConfiguration {

    /**
     * Preference keys. A value stored with another type than its getter reads makes that getter
     * throw ClassCastException, as SharedPreferences does.
     */
    public static final String XMPP_USER_NAME = "xmpp_user_name";
    public static final String XMPP_DOMAIN = "xmpp_domain";
    public static final String SIP_USER_NAME = "sip_user_name";
    public static final String DOMAIN = "domain";
    public static final String DIRECTORY_SEARCH_ENABLED = "directory_search_enabled";
    public static final String XSI_CACHE_ENABLED = "xsi_cache_enabled";
    public static final String XSI_MIN_SEARCH_LENGTH = "xsi_min_search_length";
    public static final String XSI_SEARCH_DELAY = "xsi_search_delay";
    public static final String XSI_DIRECTORY_SOURCES = "xsi_directory_sources";
    public static final String XSI_CALL_CONTROL_ENABLED = "xsi_call_control_enabled";

    private final SharedPreferences preferences;
    private final Resources resources;

    public UCConfiguration(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        resources = context.getResources();
    }

    private String getString(String key, int defaultId) {
        // The default resource is looked up on every call, even when the preference is set,
        // because it is evaluated as an argument.
        return preferences.getString(key, resources.getString(defaultId));
    }

    private boolean getBoolean(String key, int defaultId) {
        return preferences.getBoolean(key, resources.getBoolean(defaultId));
    }

    private int getInt(String key, int defaultId) {
        return preferences.getInt(key, resources.getInteger(defaultId));
    }

    public String getXmppUserName() {
        return getString(XMPP_USER_NAME, R.string.default_xmpp_user_name);
    }

    public String getXmppDomain() {
        return getString(XMPP_DOMAIN, R.string.default_xmpp_domain);
    }

    public String getSipUserName() {
        return getString(SIP_USER_NAME, R.string.default_sip_user_name);
    }

    public String getDomain() {
        return getString(DOMAIN, R.string.default_domain);
    }

    public boolean isDirectorySearchEnabled() {
        return getBoolean(DIRECTORY_SEARCH_ENABLED, R.bool.default_directory_search_enabled);
    }

    public boolean isXsiCacheEnabled() {
        return getBoolean(XSI_CACHE_ENABLED, R.bool.default_xsi_cache_enabled);
    }

    public boolean isXsiCallControlEnabled() {
        return getBoolean(XSI_CALL_CONTROL_ENABLED, R.bool.default_xsi_call_control_enabled);
    }

    public int getXsiMinimalSearchStringLength() {
        return getInt(XSI_MIN_SEARCH_LENGTH, R.integer.default_xsi_min_search_length);
    }

    /**
     * @return the delay before a live directory search, in ms.
     */
    public int getXsiSearchDelay() {
        return getInt(XSI_SEARCH_DELAY, R.integer.default_xsi_search_delay);
    }

    /**
     * @return the directories to search, from a comma list of {@link SubDirectoryTypes} names.
     */
    public List<SubDirectoryTypes> getXsiDirectorySources() {
        // An empty setting gives an empty list, since "".split(",") yields one blank entry, which
        // is skipped.
        List<SubDirectoryTypes> sources = new ArrayList<SubDirectoryTypes>();
        // Example: "X, Y,,Z" splits into "X", " Y", "" and "Z". The blank is skipped and the
        // others are trimmed before valueOf, so three names are looked up in order, duplicates
        // included. An unknown name makes valueOf throw IllegalArgumentException.
        for (String name : getString(XSI_DIRECTORY_SOURCES, R.string.default_xsi_directory_sources).split(",")) {
            if (name.trim().length() > 0) {
                sources.add(SubDirectoryTypes.valueOf(name.trim()));
            }
        }
        return sources;
    }
}
