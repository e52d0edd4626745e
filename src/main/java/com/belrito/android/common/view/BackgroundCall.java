package com.belrito.android.common.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * The row of a waiting call: its name, number and state.
 */
public class BackgroundCall extends LinearLayout {

    private final TextView info;

    public BackgroundCall(Context context) {
        super(context);
        info = new TextView(context);
        addView(info);
    }

    /**
     * @param state 1 alerting, 2 active, 3 held.
     */
    public void setCurrentInfo(String name, String number, int state) {
        int stateText = state == 1 ? R.string.callingnull : state == 2 ? R.string.active : R.string.onhold;
        info.setText(getContext().getString(R.string.waiting_call_info, name, number, getContext().getString(stateText)));
    }
}
