package com.belrito.android.common.listener;

public interface CallFunctionEventListener {

    void onCallFunctionEvent(int functionId);
}
