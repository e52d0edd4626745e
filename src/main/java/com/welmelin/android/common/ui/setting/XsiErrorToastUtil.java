/*
 * Shows the Xsi error string, filled with the exception's message, as a toast through
 * BackgroundToast.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.android.R;

public class XsiErrorToastUtil {

    public static void showToast(Activity activity, XsiException e) {
        BackgroundToast.show(activity, activity.getString(R.string.xsi_error, e.getMessage()));
    }
}
