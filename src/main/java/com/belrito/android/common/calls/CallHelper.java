package com.belrito.android.common.calls;

import android.app.Activity;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Places SIP calls for a screen.
 */
public class CallHelper {

    public CallHelper(Activity activity) {
    }

    /**
     * @return the new call.
     */
    public Call makeVoiceCall(String number, int type) {
        return ClientCommonApplication.getInstance().getCallControllerBusinessLogic().makeCall(number, false);
    }
}
