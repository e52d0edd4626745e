/*
 * Stand-in for the crash reporting service's start-up entry (not served by any registry): it
 * keeps the kits it was given as started and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final List<Object> startedKits = new ArrayList<Object>();

    public static synchronized void with(Context context, Object... kits) {
        for (Object kit : kits) {
            startedKits.add(kit);
        }
    }

    public static synchronized boolean isStarted(Class<?> kitClass) {
        for (Object kit : startedKits) {
            if (kitClass.isInstance(kit)) {
                return true;
            }
        }
        return false;
    }
}
