package com.welmelin.android.common.ui.setting;

import android.preference.PreferenceActivity;

/**
 * The base of the settings screens; their theme gives them the platform action bar.
 */
public class BasePreferenceActivity extends PreferenceActivity {
}
