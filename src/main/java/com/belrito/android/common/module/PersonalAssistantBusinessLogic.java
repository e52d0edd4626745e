package com.belrito.android.common.module;

import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The personal assistant's settings, and the one format its dates are written and read in.
 */
public class PersonalAssistantBusinessLogic {

    public static final String EXPIRATION_TIME_ENABLED = "expiration_time_enabled";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private static PersonalAssistantBusinessLogic instance;

    public static synchronized PersonalAssistantBusinessLogic getInstance() {
        if (instance == null) {
            instance = new PersonalAssistantBusinessLogic();
        }
        return instance;
    }

    public boolean isExpirationTimeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance())
                .getBoolean(EXPIRATION_TIME_ENABLED, true);
    }

    public static Calendar getCalendarFromDateString(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
        return calendar;
    }

    public static String formatTimeDate(Calendar calendar) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }
}
