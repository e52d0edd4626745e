package com.belrito.android.common.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.xsi.XsiCall;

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
     * @param state an XsiCall state: alerting, active or held.
     */
    public void setCurrentInfo(String name, String number, int state) {
        int stateText = state == XsiCall.STATE_ALERTING ? R.string.callingnull : state == XsiCall.STATE_ACTIVE ? R.string.active : R.string.onhold;
        info.setText(getContext().getString(R.string.waiting_call_info, name, number, getContext().getString(stateText)));
    }
}
