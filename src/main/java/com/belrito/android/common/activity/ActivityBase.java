package com.belrito.android.common.activity;

import android.support.v7.app.ActionBarActivity;

/**
 * The base of the client's activities.
 */
public class ActivityBase extends ActionBarActivity {
}
