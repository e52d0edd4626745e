/*
 * Stand-in for the SIP stack, a native library that can't be had here. It places and ends calls
 * by number, and answers a failback or a refresh register the way the stack does, through the
 * services' callbacks.
 */
package com.belrito.android.jni;

import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;

import java.util.concurrent.atomic.AtomicInteger;

public class TPJniManager {

    private final AtomicInteger nextCallId = new AtomicInteger(1);
    private final AtomicInteger refreshRegisterCount = new AtomicInteger();
    private final AtomicInteger failbackCount = new AtomicInteger();
    private volatile boolean loggingEnabled;
    private volatile boolean writeToFileEnabled;

    public void setLoggingInfo(boolean loggingEnabled, boolean writeToFileEnabled) {
        this.loggingEnabled = loggingEnabled;
        this.writeToFileEnabled = writeToFileEnabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isWriteToFileEnabled() {
        return writeToFileEnabled;
    }

    /**
     * Moves the registration back to the preferred server; done at once here.
     */
    public void doFailback() {
        failbackCount.incrementAndGet();
        FailbackTimerService.failbackFinished();
    }

    public int getFailbackCount() {
        return failbackCount.get();
    }

    /**
     * Sends a refresh register; the answer comes back from the stack's own thread.
     */
    public void sendRefreshRegister() {
        refreshRegisterCount.incrementAndGet();
        new Thread() {
            @Override
            public void run() {
                WiFiWakeService.refreshRegisterFinished();
            }
        }.start();
    }

    public int getRefreshRegisterCount() {
        return refreshRegisterCount.get();
    }

    /**
     * @return the id of the new call.
     */
    public int makeCall(String number) {
        return nextCallId.getAndIncrement();
    }

    public void endCall(int callId) {
    }
}
