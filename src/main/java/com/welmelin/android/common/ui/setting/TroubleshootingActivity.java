/*
 * Troubleshooting settings screen that keeps three checkboxes (logging, writing logs to file,
 * crash reporting) in step with stored preferences and with the live Log and crash-reporting
 * state, and offers actions to email or delete logs. Stored values are read and applied to Log
 * when the preference screen is built and again in onStart. User toggles arrive in
 * onPreferenceChange, which saves them, applies them, and then pushes the combined logging state
 * to the JNI manager. Clicks on action rows are handled in onPreferenceTreeClick.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TroubleshootingActivity extends BasePreferenceActivity implements
      Preference.OnPreferenceChangeListener {

   /**
    * Tag for the detector trace lines written in onResume.
    */
   private static final String TAG = Log.getTagClient(TroubleshootingActivity.class);

   /**
    * These keys must match the keys declared in the troubleshooting_settings XML, since
    * findPreference and the key comparisons below rely on them.
    */
   private static final String LOGS_ENABLED_KEY = "logs_enabled_checkbox";
   private static final String LOGS_WRITING_ENABLED_KEY = "logs_writing_enabled_checkbox";
   private static final String LOGS_DELETE_LOGS_KEY = "delete_logs";
   private static final String LOGS_EMAIL_LOGS_KEY = "email_logs";
   private static final String CRASH_REPORTING_ENABLED_KEY = "crash_reporting_enabled_checkbox";
   private static final String CALL_QUALITY_INFO_ENABLED_KEY = "call_quality_info_enabled_checkbox";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActionBar bar = getActionBar();
      if (bar != null) {
         bar.setTitle(R.string.troubleshooting);
      }
      initView();
   }

   private void initView() {
      // Must run before any findPreference call. The casts below assume each key exists in the XML
      // as a CheckBoxPreference.
      addPreferencesFromResource(R.xml.troubleshooting_settings);

      CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);
      // The stored flag is the source of truth: Log is switched to match it, then the checkbox
      // shows it.
      boolean isEnabled = UCSharedPreference.isLoggingEnabled();
      if (isEnabled) {
         Log.enableLogging();
      } else {
         Log.disableLogging();
      }
      enableLogging.setChecked(isEnabled);
      // Later user clicks on this checkbox come back through onPreferenceChange.
      enableLogging.setOnPreferenceChangeListener(this);

      CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
      boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
      enableLogWriting.setChecked(isWritingEnabled);
      if (isWritingEnabled) {
         Log.enableWriteToFile();
      } else {
         Log.disableWriteToFile();
      }
      enableLogWriting.setOnPreferenceChangeListener(this);

      CheckBoxPreference enableCrashReporting = (CheckBoxPreference) findPreference(CRASH_REPORTING_ENABLED_KEY);
      // Only the checkbox is synced here; ExceptionHandler and the crash reporter are switched
      // only when the user toggles it.
      enableCrashReporting.setChecked(UCSharedPreference.isCrashReportingEnabled());
      enableCrashReporting.setOnPreferenceChangeListener(this);

   }

   @Override
   protected void onResume() {
      Log.detector(TAG, "onResume()#started");
      super.onResume();
      // Notifies the application after super.onResume; onStop sends the same notice before
      // super.onStop.
      ClientCommonApplication.getInstance().notifyActivityStateChanged();
      Log.detector(TAG, "onResume()#finished");
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Re-applies the stored state each time the screen becomes visible. Writing to file is
      // applied only when logging is on. With logging off, both Log switches are turned off and
      // the writing checkbox is left untouched.
      CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);
      boolean isEnabled = UCSharedPreference.isLoggingEnabled();
      enableLogging.setChecked(isEnabled);
      if (isEnabled) {
         Log.enableLogging();
         CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
         boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
         enableLogWriting.setChecked(isWritingEnabled);
         if (isWritingEnabled) {
            Log.enableWriteToFile();
         } else {
            Log.disableWriteToFile();
         }
      } else {
         Log.disableLogging();
         Log.disableWriteToFile();
      }
   }

   @Override
   protected void onStop() {
      ClientCommonApplication.getInstance().notifyActivityStateChanged();
      super.onStop();
   }

   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Keys matched by none of the branches still reach the JNI update at the end.
      String key = preference.getKey();
      if (LOGS_ENABLED_KEY.equals(key)) {
         // The unboxing cast assumes a Boolean value, as a CheckBoxPreference supplies.
         boolean isEnabled = (Boolean) newValue;
         UCSharedPreference.setLoggingEnabled(isEnabled);
         UCSharedPreference.setLogWritingEnabled(false);
         if (isEnabled) {
            Log.enableLogging();
         } else {
            Log.disableLogging();
         }
         // Toggling logging always resets writing logs to file
         CheckBoxPreference writeLogs = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
         // Guards against the writing checkbox being absent from the screen.
         if (writeLogs != null) {
            writeLogs.setChecked(false);
         }
         Log.disableWriteToFile();
      } else if (LOGS_WRITING_ENABLED_KEY.equals(key)) {
         boolean isEnabled = (Boolean) newValue;
         UCSharedPreference.setLogWritingEnabled(isEnabled);
         if (isEnabled) {
            Log.enableWriteToFile();
         } else {
            Log.disableWriteToFile();
         }
      } else if (CRASH_REPORTING_ENABLED_KEY.equals(key)) {
         boolean isEnabled = (Boolean) newValue;
         UCSharedPreference.setCrashReportingEnabled(isEnabled);
         // ExceptionHandler follows the toggle whatever SAVE_CRASHES_LOCALLY says.
         ExceptionHandler.getInstance().setEnabled(isEnabled);
         // When crashes are saved locally, Fabric is not started and no notice is shown.
         if (!UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
            if (isEnabled) {
               // Enabling starts Fabric with the Crashlytics kit; disabling only shows the notice
               // dialog below.
               Fabric.with(this, new Crashlytics());
            } else {
               ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
               builder.setTitle(getString(R.string.pref_crash_reporting));
               builder.setMessage(getString(R.string.crash_reporting_is_turned_off));
               builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               ThemedAlertDialog dialog = builder.build();
               dialog.show();
            }
         }
      }

      // Runs after every change. The native side receives logging on plus the stored writing flag,
      // or both off when logging is disabled; for example, logging on with writing off sends
      // (true, false).
      if (UCSharedPreference.isLoggingEnabled()) {
         ClientCommonApplication.getInstance().getTPJniManager()
               .setLoggingInfo(true, UCSharedPreference.isLogWritingEnabled());
      } else {
         ClientCommonApplication.getInstance().getTPJniManager().setLoggingInfo(false, false);
      }
      // Returning true lets the preference accept and persist the new checked state.
      return true;
   }

   @Override
   public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
      // true marks the click as handled; the call-quality and unmatched branches return false.
      boolean result = true;
      String key = preference.getKey();
      if (LOGS_EMAIL_LOGS_KEY.equals(key)) {
         try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("application/zip");
            // The recipient is added only when the build property is non-empty; otherwise the user
            // enters it in the mail app.
            if (!TextUtils.isEmpty(UCBuildTimeProperties.TROUBLESHOOTING_EMAIL)) {
               emailIntent.putExtra(Intent.EXTRA_EMAIL,
                     new String[] { UCBuildTimeProperties.TROUBLESHOOTING_EMAIL });
            }
            String subject = null;
            // If building the formatted subject throws, for example while reading the app version,
            // the raw subject string is used instead.
            try {
               subject = getString(R.string.log_report_email_subject, getString(R.string.app_name),
                     Build.MODEL + " " + Build.VERSION.RELEASE,
                     ApplicationVersion.getApplicationVersion(this));
            } catch (Exception e) {
               subject = getString(R.string.log_report_email_subject);
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                  getString(R.string.log_report_email_body));
            // getLogsArchiveUri can throw FileNotFoundException. It is caught below, which shows
            // the no-log-file toast instead of opening the chooser.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Log.getLogsArchiveUri());
            startActivity(Intent.createChooser(emailIntent,
                  getString(R.string.send_mail_chooser_text)));
         } catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.no_log_file, Toast.LENGTH_SHORT).show();
         }
      } else if (LOGS_DELETE_LOGS_KEY.equals(key)) {
         Log.deleteAllLogs();
         Toast.makeText(this, R.string.logs_deleted, Toast.LENGTH_SHORT).show();
      } else if (CALL_QUALITY_INFO_ENABLED_KEY.equals(key)) {
         CheckBoxPreference callQualityCheckbox = (CheckBoxPreference) preference;
         // Stores the checkbox's current checked state. Returning false leaves the click to the
         // default preference handling.
         UCSharedPreference.setCallQualityInfoEnabled(callQualityCheckbox.isChecked());
         result = false;
      } else {
         result = false;
      }
      return result;
   }

}
