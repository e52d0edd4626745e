/*
 * Chains a crash reporter in front of the default uncaught-exception handler. The first
 * getInstance call builds the single instance, whose constructor records the handler installed at
 * that moment and puts itself in its place. While disabled it only forwards each crash. Once
 * setEnabled(true) is called, each uncaught throwable is first printed as a stack trace into a
 * crash_<millis>.txt file in Log's folder.
 */
package com.belrito.android.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * The default uncaught-exception handler: while enabled it writes the crash's stack trace into the
 * log folder, then hands the crash on to the handler it replaced.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static ExceptionHandler instance;

    private final Thread.UncaughtExceptionHandler previousHandler;
    private volatile boolean enabled;

    private ExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized ExceptionHandler getInstance() {
        if (instance == null) {
            instance = new ExceptionHandler();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (enabled) {
            try {
                PrintWriter writer = new PrintWriter(new File(Log.getLogFolder(), "crash_" + System.currentTimeMillis() + ".txt"));
                ex.printStackTrace(writer);
                writer.close();
            } catch (FileNotFoundException e) {
                android.util.Log.e("ExceptionHandler", "cannot write the crash report", e);
            }
        }
        // Forwarding happens whether the report was skipped, written or failed. A null here means
        // no default handler was set when the instance was built.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
