/*
 * Applies the prefs first and then takes one of two paths. With -Dservice, it creates the service,
 * sends one start command, sleeps for -Dwait milliseconds, idles, prints a line and returns.
 * Otherwise it builds an intent with typed extras, sets up the activity, idles and prints the text
 * of the decor view, marking an activity that has already finished. Only a default run, with no
 * activity and no extras, also asserts that the search hint is on screen.
 */
package org.belrito.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts an activity (-Dactivity, MainActivity by default) or a service (-Dservice) in Robolectric
 * and prints what it shows. -Dprefs=key=value,... sets settings first, -Dextras=key=value,... gives
 * the intent its extras; values are typed as TestSupport.setPrefs types them.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        TestSupport.setPrefs(split(System.getProperty("prefs", "")));
        String service = System.getProperty("service");
        if (service != null) {
            // startCommand passes flags 0 and start id 1.
            Robolectric.buildService((Class<Service>) Class.forName(service)).create().startCommand(0, 1);
            // With no wait property, the sleep is 0 ms.
            Thread.sleep(Long.getLong("wait", 0));
            TestSupport.idle();
            System.out.println(service + " started");
            return;
        }
        Class<Activity> activityClass = (Class<Activity>) Class.forName(
                System.getProperty("activity", "com.belrito.android.common.activity.MainActivity"));
        Intent intent = new Intent(ClientCommonApplication.getInstance(), activityClass);
        String[] extras = split(System.getProperty("extras", ""));
        for (int i = 0; i < extras.length; i += 2) {
            // "true" and "false" become boolean extras, and an optional minus sign followed by
            // digits becomes an int. For example, "n=007" gives the int 7. Digits beyond the int
            // range throw NumberFormatException.
            if (extras[i + 1].matches("true|false")) {
                intent.putExtra(extras[i], Boolean.parseBoolean(extras[i + 1]));
            } else if (extras[i + 1].matches("-?\\d+")) {
                intent.putExtra(extras[i], Integer.parseInt(extras[i + 1]));
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        TestSupport.idle();
        String screen = TestSupport.screenText(activity.getWindow().getDecorView());
        System.out.println("=== " + activityClass.getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + " ===\n" + screen);
        // Other activities or extras can change the screen, so the hint is expected only on the
        // default start.
        if (System.getProperty("activity") == null && extras.length == 0) {
            assertTrue(screen, screen.contains(activity.getString(R.string.search_hint)));
        }
    }

    private static String[] split(String list) {
        // Splits on both ',' and '=', so "a=1,b=2" gives [a, 1, b, 2]. Without the empty check, ""
        // would split into one empty element. A value containing ',' or '=', or a pair missing its
        // '=', shifts every later key and value.
        return list.isEmpty() ? new String[0] : list.split("[,=]");
    }
}
