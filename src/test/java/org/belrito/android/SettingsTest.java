/*
 * Exercises the troubleshooting settings screen, the "until" time chooser, and the Wi-Fi wake
 * service and screen-off alarm under Robolectric. Each feature is driven through its Android entry
 * points: preference callbacks, list clicks, service starts and system broadcasts. The tests then
 * check the screen, the default shared preferences, the native-layer manager and the shadows'
 * records. All tests share the application singleton and its default preferences, so a test seeds
 * the settings it depends on with setPrefs before building an activity or sending a broadcast.
 */
package org.belrito.android;

import static org.belrito.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.jni.TPJniManager;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.welmelin.android.common.ui.setting.TroubleshootingActivity;
import com.welmelin.android.common.ui.setting.UntilActivity;
import com.welmelin.android.common.ui.setting.UntilFragment;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Process-wide application; the TPJniManager taken from it records the native logging flags
     * and how many refresh registers were sent.
     */
    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Checks the box before calling the listener, so the handler sees the new state; the boolean
     * is the handler's answer on whether the change is kept.
     */
    private boolean change(TroubleshootingActivity activity, String key, boolean value) {
        CheckBoxPreference preference = (CheckBoxPreference) activity.findPreference(key);
        preference.setChecked(value);
        return activity.onPreferenceChange(preference, value);
    }

    /**
     * The whole preference screen is passed as the parent; the result tells whether the activity
     * consumed the click itself.
     */
    private boolean click(TroubleshootingActivity activity, String key) {
        return activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference(key));
    }

    @Test
    public void troubleshootingKeepsTheFlagsAndTellsTheNativeLayer() {
        // Both flags start on, so the test can see the writing flag get cleared by a change to the
        // logging box.
        setPrefs("logs_enabled_checkbox", "true", "logs_writing_enabled_checkbox", "true");
        TroubleshootingActivity activity = Robolectric.setupActivity(TroubleshootingActivity.class);
        TPJniManager jni = app.getTPJniManager();
        assertTrue(((CheckBoxPreference) activity.findPreference("logs_writing_enabled_checkbox")).isChecked());

        // Switching logging on clears the writing flag in the box and in preferences, and tells
        // the native layer to log but not to write to file.
        change(activity, "logs_enabled_checkbox", true);
        assertFalse(((CheckBoxPreference) activity.findPreference("logs_writing_enabled_checkbox")).isChecked());
        assertFalse(UCSharedPreference.isLogWritingEnabled());
        assertTrue(jni.isLoggingEnabled() && !jni.isWriteToFileEnabled());
        // File writing reaches the native layer only through its own box, after logging is on.
        change(activity, "logs_writing_enabled_checkbox", true);
        assertTrue(jni.isWriteToFileEnabled());
        // Turning logging off turns off both native flags, including the file-writing one set just
        // before.
        change(activity, "logs_enabled_checkbox", false);
        assertFalse(jni.isLoggingEnabled() || jni.isWriteToFileEnabled());

        change(activity, "crash_reporting_enabled_checkbox", true);
        assertTrue(Fabric.isStarted(Crashlytics.class));
        // Switching crash reporting off shows an alert with the turned-off message and clears the
        // stored setting.
        change(activity, "crash_reporting_enabled_checkbox", false);
        assertEquals(activity.getString(R.string.crash_reporting_is_turned_off),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(UCSharedPreference.isCrashReportingEnabled());

        CheckBoxPreference callQuality = (CheckBoxPreference) activity.findPreference("call_quality_info_enabled_checkbox");
        // setChecked persists the value under the preference's key, which is what the read of
        // default preferences below finds.
        callQuality.setChecked(true);
        // The click returns false because the activity leaves this box to the framework.
        assertFalse(click(activity, "call_quality_info_enabled_checkbox"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("call_quality_info_enabled_checkbox", false));
    }

    @Test
    public void logsAreMailedZippedAndDeleted() {
        TroubleshootingActivity activity = Robolectric.setupActivity(TroubleshootingActivity.class);
        // With no logs on disk, the mail click is still handled but only shows the no-log-file
        // toast.
        Log.deleteAllLogs();
        assertTrue(click(activity, "email_logs"));
        assertEquals(activity.getString(R.string.no_log_file), toast());

        // Logging goes on before writing, because switching logging on clears the writing flag.
        change(activity, "logs_enabled_checkbox", true);
        change(activity, "logs_writing_enabled_checkbox", true);
        Log.d("test", "a line to mail");
        assertTrue(click(activity, "email_logs"));
        // The mail intent is wrapped in a chooser; the intent to check is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Belrito logs"));
        // The attachment Uri names a file on disk; a non-zero length shows the line logged above
        // reached it.
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        assertTrue(click(activity, "delete_logs"));
        assertEquals(activity.getString(R.string.logs_deleted), toast());
        assertEquals(0, Log.getLogFolder().list().length);
    }

    /**
     * A null date leaves DATE_EXTRA out, which the page shows as "Active Forever".
     */
    private static UntilActivity until(String date) {
        Intent intent = new Intent(ClientCommonApplication.getInstance(), UntilActivity.class);
        if (date != null) {
            intent.putExtra("DATE_EXTRA", date);
        }
        return Robolectric.buildActivity(UntilActivity.class, intent).setup().get();
    }

    /**
     * The row's position doubles as its id; the chosen time is read from the result intent the
     * activity set.
     */
    private static String result(UntilActivity activity, int position) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, position);
        return shadowOf(activity).getResultIntent().getStringExtra(UntilFragment.TIME);
    }

    @Test
    public void untilReturnsTheChosenTime() throws Exception {
        UntilActivity activity = until(null);
        TextView activeUntil = (TextView) activity.findViewById(R.id.active_until);
        assertEquals("Active Forever", activeUntil.getText().toString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Hours ahead for list positions 1 to 4 (1, 2, 4 and 24); index 0 only pads the array,
        // since position 0 means forever.
        int[] hours = { 0, 1, 2, 4, 24 };
        for (int position = 1; position <= 4; position++) {
            Calendar expected = Calendar.getInstance();
            expected.add(Calendar.HOUR_OF_DAY, hours[position]);
            String time = result(activity, position);
            // The result has minute precision, so it can fall up to 59.999 s behind the expected
            // time; 61 s also covers the moment between the two clock reads. For example, expected
            // 11:15:40 and a result of "11:15" differ by 40 s.
            assertTrue(time, Math.abs(format.parse(time).getTime() - expected.getTimeInMillis()) < 61000);
            assertTrue(activeUntil.getText().toString().startsWith("Active until "));
        }
        assertEquals(UntilFragment.FOREVER, result(activity, 0));

        // Position 5 opens a date dialog instead of answering at once; confirming it unchanged
        // yields a time in the next calendar month.
        result(activity, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.setButton).performClick();
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(UntilFragment.TIME)
                .startsWith(new SimpleDateFormat("yyyy-MM", Locale.US).format(nextMonth.getTime())));

        // A given date is shown month first: "2030-01-02 10:30" appears as "01/02/2030".
        activeUntil = (TextView) until("2030-01-02 10:30").findViewById(R.id.active_until);
        assertTrue(activeUntil.getText().toString(), activeUntil.getText().toString().contains("01/02/2030"));
    }

    private void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes connected Wi-Fi the active network, as the wake service finds it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wakeServiceRefreshesTheRegisterUnderAWakeLock() throws Exception {
        // A SIP user name and Wi-Fi are both present, so the service goes on to refresh the
        // registration.
        setPrefs("sip_user_name", "alice");
        useWifi();
        WiFiWakeService.setRegisterExpire(2);
        WiFiWakeService service = Robolectric.buildService(WiFiWakeService.class).create().get();
        // The first start takes a wake lock and begins a refresh register.
        service.onStart(null, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A second start comes while the refresh may still be running; the count of one below
        // shows only one refresh register was sent.
        service.onStart(null, 2);
        // TPJniManager answers from a thread of its own, so the test polls; the lock is released
        // once the refresh finishes.
        waitUntil(() -> !WiFiWakeService.isRefreshRegisterInProgress());
        assertFalse(lock.isHeld());
        assertEquals(1, app.getTPJniManager().getRefreshRegisterCount());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a start begins no refresh.
        shadowOf(cm).setActiveNetworkInfo(null);
        service.onStart(null, 3);
        assertFalse(WiFiWakeService.isRefreshRegisterInProgress());
    }

    @Test
    public void screenOffSetsTheWakeAlarmAndExpirySetsItsInterval() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Without a SIP user name, screen-off schedules no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(alarms.getNextScheduledAlarm());
        setPrefs("sip_user_name", "alice");
        // Register expiry in seconds paired with the alarm interval in ms: 3600 gives 30000, 45
        // gives 22000, 15 gives 7000.
        int[][] expiryToInterval = { { 3600, 30000 }, { 45, 22000 }, { 15, 7000 } };
        for (int[] pair : expiryToInterval) {
            WiFiWakeService.setRegisterExpire(pair[0]);
            // Each screen-off reschedules the alarm with the current expiry; idle lets the
            // receiver run.
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            idle();
            assertEquals(pair[1], alarms.getNextScheduledAlarm().interval);
        }
        // Screen-on cancels the alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
