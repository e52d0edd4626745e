/*
 * Checks FailbackTimerService with the screen off. While WiFiWakeService is refreshing the
 * registration, failback waits and schedules its own retry. Once the refresh ends, failback runs
 * once and releases its wake lock. With the screen back on, a further start does not run failback
 * again. The failback count kept by the JNI manager shows whether each start actually ran
 * failback.
 */
package org.belrito.android;

import static org.belrito.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.belrito.android.jni.TPJniManager;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * FailbackTimerService keeps the application in a static field, so it runs in a sandbox of its
 * own (the instrumented package sets one apart), and in one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belrito.android.service")
public class FailbackTimerServiceTest {

    @Test
    public void failbackRunsWithTheScreenOffAndWaitsForTheWakeService() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        TPJniManager jni = app.getTPJniManager();
        // A SIP user name is set before the service is created.
        setPrefs("sip_user_name", "alice");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen is reported as off, which is the state in which failback runs.
        shadowOf(power).setIsInteractive(false);
        FailbackTimerService failback = Robolectric.buildService(FailbackTimerService.class).create().get();
        // The wake lock taken when the service is created is kept so the later waits can check
        // that it was released.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        WiFiWakeService.setRegisterExpire(2);
        Robolectric.buildService(WiFiWakeService.class).create().get().onStart(null, 1);
        // This start comes while the wake service's refresh is running, so it only schedules a
        // retry alarm.
        failback.onStart(null, 1);
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The retry is due about 5000 ms after now, within one second, and it targets
        // FailbackTimerService again.
        assertTrue(Math.abs(retry.triggerAtTime - ShadowSystem.currentTimeMillis() - 5000) < 1000);
        assertEquals(FailbackTimerService.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(0, jni.getFailbackCount());
        // The refresh must finish before the next start, or failback would defer again.
        waitUntil(() -> !WiFiWakeService.isRefreshRegisterInProgress());

        // After the refresh, failback runs once and releases the wake lock.
        failback.onStart(null, 2);
        waitUntil(() -> !FailbackTimerService.isFailbackInProgress() && !lock.isHeld());
        assertEquals(1, jni.getFailbackCount());

        // With the screen on, a further start leaves the count at 1.
        shadowOf(power).setIsInteractive(true);
        failback.onStart(null, 3);
        waitUntil(() -> !FailbackTimerService.isFailbackInProgress() && !lock.isHeld());
        assertEquals(1, jni.getFailbackCount());
    }
}
