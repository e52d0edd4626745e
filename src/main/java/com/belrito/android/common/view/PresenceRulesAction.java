package com.belrito.android.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;

/**
 * One action of a presence rule: its title with a check mark, and its parameter.
 */
public class PresenceRulesAction extends LinearLayout {

    private final CheckedTextView title;
    private final TextView paramView;
    private int action;
    private String param;

    public PresenceRulesAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        title = new CheckedTextView(context);
        title.setCheckMarkDrawable(android.R.drawable.btn_radio);
        title.setTextSize(18);
        addView(title);
        paramView = new TextView(context);
        paramView.setVisibility(GONE);
        addView(paramView);
    }

    public void setTitle(int titleId) {
        title.setText(titleId);
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setChecked(boolean checked) {
        title.setChecked(checked);
    }

    public boolean isChecked() {
        return title.isChecked();
    }

    public boolean hasParam() {
        return !TextUtils.isEmpty(param);
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
        paramView.setText(param);
        paramView.setVisibility(hasParam() ? VISIBLE : GONE);
    }

    /**
     * Asks for the number; OK sets it and clicks this action.
     */
    public void showParamDialog() {
        final EditText number = new EditText(getContext());
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setText(param);
        new ThemedAlertDialog.Builder(getContext()).setTitle(R.string.presence_rule_forward_to_number)
                .setContentView(number).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setParam(number.getText().toString().trim());
                        performClick();
                    }
                }).setCancelable(true).build().show();
    }
}
