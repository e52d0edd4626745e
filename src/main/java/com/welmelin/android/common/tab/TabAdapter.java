package com.welmelin.android.common.tab;

/**
 * A page shown in a tab.
 */
public interface TabAdapter {

    void onTabSelected();

    void onTabUnselected();

    void onClear();

    void onRefresh();

    void onChangeViewOrientation(int orientation);
}
