package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import org.belrito.common.application.ClientCommonApplication;

public class FragmentUtils {

    /**
     * Phones give the whole screen to the fragment: the support action bar is hidden.
     */
    public static void hideActionBarIfPhone(Activity activity, Fragment fragment) {
        if (!ClientCommonApplication.getInstance().isTablet() && activity instanceof ActionBarActivity) {
            ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }
}
