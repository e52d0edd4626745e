package com.belrito.android.common.view;

import android.support.v4.view.ViewPager;

/**
 * Shows which page of a pager is selected.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager viewPager);

    /**
     * The listener gets every page change of the pager.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
