package com.belrito.android.common.configuration;

/**
 * Properties fixed when the client is built.
 */
public class UCBuildTimeProperties {

    /**
     * When true, crashes are only written locally and the crash reporting service is never started.
     */
    public static final boolean SAVE_CRASHES_LOCALLY = false;

    /**
     * The recipient of mailed logs; empty lets the user choose one.
     */
    public static final String TROUBLESHOOTING_EMAIL = "";
}
