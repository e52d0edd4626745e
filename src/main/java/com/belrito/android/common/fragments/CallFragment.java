package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The SIP call page: the current call's number, and the hang-up button.
 */
public class CallFragment extends BaseFragment implements View.OnClickListener {

    private View focusPool;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        focusPool = view.findViewById(R.id.focusPool);
        view.findViewById(R.id.btn_call_hangup).setOnClickListener(this);
        Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
        if (call != null) {
            ((TextView) view.findViewById(R.id.tv_call_displayname)).setText(call.getNumber());
        }
    }

    @Override
    public void onClick(View v) {
        CallControllerBusinessLogic callController = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
        Call call = callController.getCurrentCall();
        if (call != null) {
            callController.endCall(call);
        }
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }
}
