package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welmelin.android.common.util.ContextUtils;

/**
 * A fragment with a focus pool that takes the focus when the keyboard is hidden.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract View getFocusPool();

    protected void hideKeyboard() {
        View focusPool = getFocusPool();
        if (focusPool != null) {
            focusPool.requestFocus();
            ContextUtils.hideSoftInput(getActivity(), focusPool);
        }
    }

    /**
     * Runs the task on the UI thread, and only while an activity is attached.
     */
    protected void runOnUiThreadIfAttached(final Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !isDetached()) {
                        task.run();
                    }
                }
            });
        }
    }
}
