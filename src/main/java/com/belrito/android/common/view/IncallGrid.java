package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.XsiCallFunctionManager;

import org.belrito.android.R;

/**
 * A button for each visible in-call function, addressed by its function id.
 */
public class IncallGrid extends LinearLayout {

    private final SparseArray<Button> buttons = new SparseArray<Button>();
    private XsiCallFunctionManager manager;
    private CallFunctionEventListener listener;

    public IncallGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(XsiCallFunctionManager manager) {
        this.manager = manager;
    }

    public void setCallFunctionEventListener(CallFunctionEventListener listener) {
        this.listener = listener;
    }

    private static int getTitle(int functionId) {
        switch (functionId) {
        case XsiCallFunctionManager.HOLD:
            return R.string.btn_call_hold_value;
        case XsiCallFunctionManager.SWAP:
            return R.string.swap;
        case XsiCallFunctionManager.MERGE:
            return R.string.merge;
        case XsiCallFunctionManager.ADD_PARTICIPANT:
            return R.string.add_participant;
        case XsiCallFunctionManager.TRANSFER:
            return R.string.transfer;
        default:
            return R.string.conference;
        }
    }

    public void rebuild() {
        removeAllViews();
        buttons.clear();
        for (final int functionId : manager.getVisibleFunctions()) {
            Button button = new Button(getContext());
            button.setText(getTitle(functionId));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCallFunctionEvent(functionId);
                    }
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttons.put(functionId, button);
        }
    }

    public Button getButton(int functionId) {
        return buttons.get(functionId);
    }

    public void setButtonEnabled(int functionId, boolean enabled) {
        if (buttons.get(functionId) != null) {
            buttons.get(functionId).setEnabled(enabled);
        }
    }

    public void setButtonSelected(int functionId, boolean selected) {
        if (buttons.get(functionId) != null) {
            buttons.get(functionId).setSelected(selected);
        }
    }

    public void setButtonTitle(int functionId, int titleId) {
        if (buttons.get(functionId) != null) {
            buttons.get(functionId).setText(titleId);
        }
    }
}
