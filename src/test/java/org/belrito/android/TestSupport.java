/*
 * Static helpers shared by the Robolectric tests. They seed the default shared preferences, run
 * the main looper, poll for a condition set on another thread, read the latest toast and flatten a
 * view tree into text. All of them act on the application singleton and the main looper, so they
 * touch the same state as the activities and services under test.
 */
package org.belrito.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.belrito.common.application.ClientCommonApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers of the tests: settings, waiting for other threads, reading the screen.
 */
public class TestSupport {

    /**
     * Stores settings: "true"/"false" as booleans, digits as ints, the rest as strings.
     */
    public static void setPrefs(String... keyValues) {
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key. For example, ("a","true","b","-12","c","1.5") stores a boolean, an int and
        // a string; digits beyond int range throw NumberFormatException.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance()).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            String value = keyValues[i + 1];
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(keyValues[i], Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(keyValues[i], Integer.parseInt(value));
            } else {
                editor.putString(keyValues[i], value);
            }
        }
        // commit writes at once, so an activity built right after reads the values.
        editor.commit();
    }

    public static void idle() {
        // Runs the tasks already queued on the main looper, such as posted UI work and broadcast
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for up to 5 s.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each round first idles, so main-thread work posted by
        // the other thread runs, then tests the condition, then the deadline, and sleeps 10 ms to
        // let the other thread progress.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    public static String toast() {
        // Idles first so a toast posted to the main looper has been shown.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * @return the texts (or [hints]) of the visible TextViews under the view, one a line.
     */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                text.append(textView.getText()).append('\n');
            } else if (textView.getHint() != null) {
                text.append('[').append(textView.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in layout order, so the lines follow the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
