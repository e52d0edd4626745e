/*
 * Routes log lines to two independent outputs, each behind its own static switch: the platform
 * log, and a text file in the app's files folder that is appended to. d, i and e check the first
 * switch themselves and then call write, which checks the second, so either output can be on
 * alone. ExceptionHandler also puts its crash reports in the same folder. getLogsArchiveUri packs
 * the folder into one zip in the cache folder, and deleteAllLogs empties it. The file operations
 * here are synchronized on the class, so appending, zipping and deleting through this class do not
 * overlap.
 */
package com.belrito.android.utils;

import android.net.Uri;

import org.belrito.common.application.ClientCommonApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The client's log: to android.util.Log while logging is enabled, and appended to a file in the
 * log folder while writing to file is enabled.
 */
public class Log {

    private static final String LOG_FILE = "client.log";
    private static final String ARCHIVE_FILE = "logs.zip";

    /**
     * Volatile so that a switch flipped on one thread is seen by logging calls on other threads.
     * Both switches start off, so nothing is logged anywhere until they are enabled.
     */
    private static volatile boolean loggingEnabled = false;
    private static volatile boolean writeToFileEnabled = false;

    public static String getTagUI(Class<?> cls) {
        // For a class named MainActivity the tag is "UI.MainActivity". An anonymous class has an
        // empty simple name and leaves just "UI.".
        return "UI." + cls.getSimpleName();
    }

    public static String getTagClient(Class<?> cls) {
        return "Client." + cls.getSimpleName();
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void disableLogging() {
        loggingEnabled = false;
    }

    public static void enableWriteToFile() {
        writeToFileEnabled = true;
    }

    public static void disableWriteToFile() {
        writeToFileEnabled = false;
    }

    public static void d(String tag, String msg) {
        if (loggingEnabled) {
            android.util.Log.d(tag, msg);
        }
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        if (loggingEnabled) {
            android.util.Log.i(tag, msg);
        }
        write("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        if (loggingEnabled) {
            android.util.Log.e(tag, msg);
        }
        write("E", tag, msg);
    }

    public static void detector(String tag, String msg) {
        // Same as d: debug level, and the same file.
        d(tag, msg);
    }

    /**
     * @return the folder that holds the log files and the crash reports.
     */
    public static File getLogFolder() {
        // Needs ClientCommonApplication.onCreate to have run first, because getInstance returns
        // null before that. The mkdirs result is ignored, so a folder that cannot be made only
        // shows up later as an IOException or a null listing.
        File folder = new File(ClientCommonApplication.getInstance().getFilesDir(), "logs");
        folder.mkdirs();
        return folder;
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (!writeToFileEnabled) {
            return;
        }
        try {
            // Opened in append mode and closed after every line, so each entry is on disk when
            // write returns, and the file keeps growing until deleteAllLogs.
            FileWriter writer = new FileWriter(new File(getLogFolder(), LOG_FILE), true);
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // With level E, tag Client.Foo and message boom, the line is "<time> E/Client.Foo:
                // boom".
                writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // A failure goes only to the platform log, whatever the logging switch says, and the
            // caller of d, i or e never sees it.
            android.util.Log.e(tag, "cannot write the log file", e);
        }
    }

    /**
     * Zips every file in the log folder.
     *
     * @return the Uri of the zip.
     * @throws FileNotFoundException when there is no log file, or the zip cannot be written.
     */
    public static synchronized Uri getLogsArchiveUri() throws FileNotFoundException {
        // Every file in the folder is zipped flat under its own name, crash reports included.
        File[] logs = getLogFolder().listFiles();
        if (logs == null || logs.length == 0) {
            throw new FileNotFoundException("no log file");
        }
        // Each call overwrites the zip left by the previous call.
        File archive = new File(ClientCommonApplication.getInstance().getCacheDir(), ARCHIVE_FILE);
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
            try {
                byte[] buffer = new byte[8192];
                for (File log : logs) {
                    zip.putNextEntry(new ZipEntry(log.getName()));
                    InputStream in = new FileInputStream(log);
                    try {
                        // Copies in 8 KB chunks until read returns -1 at end of file.
                        for (int n; (n = in.read(buffer)) > 0;) {
                            zip.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // Any I/O failure is rethrown as FileNotFoundException carrying only the message, to
            // fit the declared throws.
            throw new FileNotFoundException(e.getMessage());
        }
        // The result is a file-scheme Uri pointing at the cache copy.
        return Uri.fromFile(archive);
    }

    public static synchronized void deleteAllLogs() {
        File[] logs = getLogFolder().listFiles();
        if (logs != null) {
            for (File log : logs) {
                // The result of each delete is ignored, so a file that cannot be removed stays
                // without notice.
                log.delete();
            }
        }
    }
}
