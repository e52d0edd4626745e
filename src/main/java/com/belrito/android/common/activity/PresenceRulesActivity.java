/*
 * Shows the list of presence modes. When one is selected, the list is replaced by the configure
 * screen for that mode, pushed on the back stack so that back returns to the list. The mode string
 * and the matching ResUtils status reach the configure fragment as "extra_mode" and
 * "extra_presence".
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.PresenceRulesConfigureFragment;
import com.belrito.android.common.fragments.PresenceRulesListFragment;
import com.welmelin.android.common.util.ResUtils;

/**
 * The presence modes, and the call rule of each.
 */
public class PresenceRulesActivity extends ActivityBase implements PresenceRulesListFragment.OnPresenceSelectedListener {

    /**
     * The presence states that rules are stored under.
     */
    public static class Modes {
        /**
         * Compared with equals in onPresenceSelected. Any other mode string is mapped to offline.
         */
        public static final String AVAILABLE = "available";
        public static final String AWAY = "away";
        public static final String DND = "dnd";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PresenceRulesListFragment()).commit();
        }
    }

    @Override
    public void onPresenceSelected(String mode) {
        // Offline is the fallback: for example "busy" or null gives STATUS_OFFLINE, while the mode
        // itself is still passed on unchanged.
        int status = ResUtils.STATUS_OFFLINE;
        if (Modes.AVAILABLE.equals(mode)) {
            status = ResUtils.STATUS_AVAILABLE;
        } else if (Modes.AWAY.equals(mode)) {
            status = ResUtils.STATUS_AWAY;
        } else if (Modes.DND.equals(mode)) {
            status = ResUtils.STATUS_DND;
        }
        Bundle args = new Bundle();
        args.putString("extra_mode", mode);
        args.putInt("extra_presence", status);
        PresenceRulesConfigureFragment fragment = new PresenceRulesConfigureFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null)
                .commit();
    }
}
