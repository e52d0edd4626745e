package com.belrito.android.common.configuration;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Troubleshooting flags, stored under the keys of the troubleshooting checkboxes.
 */
public class UCSharedPreference {

    private static final String LOGGING_ENABLED = "logs_enabled_checkbox";
    private static final String LOG_WRITING_ENABLED = "logs_writing_enabled_checkbox";
    private static final String CRASH_REPORTING_ENABLED = "crash_reporting_enabled_checkbox";
    private static final String CALL_QUALITY_INFO_ENABLED = "call_quality_info_enabled_checkbox";

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
    }

    private static void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static boolean isLoggingEnabled() {
        return preferences().getBoolean(LOGGING_ENABLED, false);
    }

    public static void setLoggingEnabled(boolean enabled) {
        put(LOGGING_ENABLED, enabled);
    }

    public static boolean isLogWritingEnabled() {
        return preferences().getBoolean(LOG_WRITING_ENABLED, false);
    }

    public static void setLogWritingEnabled(boolean enabled) {
        put(LOG_WRITING_ENABLED, enabled);
    }

    public static boolean isCrashReportingEnabled() {
        return preferences().getBoolean(CRASH_REPORTING_ENABLED, false);
    }

    public static void setCrashReportingEnabled(boolean enabled) {
        put(CRASH_REPORTING_ENABLED, enabled);
    }

    public static void setCallQualityInfoEnabled(boolean enabled) {
        put(CALL_QUALITY_INFO_ENABLED, enabled);
    }
}
