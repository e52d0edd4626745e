/*
 * Keeps the device awake in short windows on a repeating alarm and sends a SIP refresh register
 * once enough wake time has built up. Each start that finds network, no pass already working and
 * no failback running does four things in order: it takes a partial wake lock, increments
 * wakeCounter, and on a worker thread compares wakeCounter × wakeupInterval against
 * expireInterval. When the limit is reached, it sends the refresh register and polls until
 * refreshRegisterFinished clears the pending flag. It then holds the lock for what remains of
 * wakeupDuration before releasing. setRegisterExpire and setAlarm both go through setValues, which
 * derives the interval and duration and resets the counter.
 */
package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Started by a repeating alarm; holds a wakelock for a while and
 * sends a refresh register when the register expiry is reached.
 */

public class WiFiWakeService extends Service
{
    private static final String        TAG = Log.getTagClient(WiFiWakeService.class);
    /**
     * Poll step used both for sleeping and for counting time spent waiting on the register
     * callback.
     */
    private static final int           REFRESH_REGISTER_TIME_SLOT = 10; // ms
    private static final int           DEFAULT_EXPIRE_INTERVAL = 45000; // ms
    private static final int           DEFAULT_WAKEUP_INTERVAL = 30000; // ms
    private static final int           DEFAULT_WAKEUP_DURATION = 10000; // ms
       
    /**
     * Number of wake passes since the last setValues or cancelAlarm.
     */
    private static volatile int        wakeCounter = 0;
    /**
     * Half the register expiry, in ms; the refresh is due once counted wake time reaches it.
     */
    private static volatile int        expireInterval = DEFAULT_EXPIRE_INTERVAL;
    private static volatile int        wakeupInterval = DEFAULT_WAKEUP_INTERVAL;
    private static volatile int        wakeupDuration = DEFAULT_WAKEUP_DURATION;
    /**
     * Set just before the refresh is sent and cleared from the callback thread by
     * refreshRegisterFinished.
     */
    private static volatile boolean    refreshRegisterPending = false;
    /**
     * Covers the whole wake pass, including the hold after the refresh, and is what
     * FailbackTimerService checks.
     */
    private static volatile boolean    wakeServiceWorking = false;
    
    private ClientCommonApplication    app = ClientCommonApplication.getInstance();
    private WakeLockManager            wakeLockMan = new WakeLockManager(app);
    private ConnectivityManager        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ConnectionManager          conManager = app.getConnectionManager();  

    @Override
    public void onStart(Intent intent, int startId)
    {
        if (!conManager.hasNetworkConnectivity())
        {
            Log.d(TAG, "[wifiAlarm] onStart no network connection, no wakelocks needed");
        }
        else if (wakeServiceWorking)
        {
            Log.d(TAG, "[wifiAlarm] onStart the service is already activated!");
        }
        else if (FailbackTimerService.isFailbackInProgress())
        {
            Log.d(TAG, "[wifiAlarm] Failback is currently in progress");
        }
        else
        {
            // Set on the main thread before the worker starts, so overlapping alarm starts are
            // logged and ignored.
            wakeServiceWorking = true;
            
            Log.d(TAG, "[wifiAlarm] onStart wakeCounter: " + wakeCounter + " expires: " + expireInterval);

            wakeLockMan.requestPartialWakeLock();

            wakeCounter++;

            // Perform Refresh Register in a new thread
            Thread thread = new Thread()
            {
                public void run()
                {
                    // Only time spent in the callback poll is counted, so the later hold shortens
                    // by that amount.
                    long refreshRegisterTime = 0;
                    
                    // With defaults of 30000 ms interval and 45000 ms expiry, pass 1 gives 30000
                    // (no refresh) and pass 2 gives 60000, which sends the refresh.
                    if (app.isSipEnabled() && (wakeCounter * wakeupInterval) >= expireInterval)
                    {
                        // enable using available network
                        String networkType = conManager.getNetworkType();
                        int result;
                        // Any type other than "WIFI" takes the mobile branch.
                        if (networkType.equals("WIFI"))
                            result = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI, "enableHIPRI"); 
                        else
                            result = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                        
                        Log.d(TAG, "[wifiAlarm] startUsingNetworkFeature result: " + result + " net type: " + networkType);
                        
                        // send refresh register
                        if (!refreshRegisterPending)
                        {
                            Log.d(TAG, "[wifiAlarm] sendRefreshRegister");
                            
                            refreshRegisterPending = true;
                            app.getTPJniManager().sendRefreshRegister();
                            
                            // wait for the refresh register callback
                            while (refreshRegisterPending)
                            {
                                try
                                {
                                    sleep(REFRESH_REGISTER_TIME_SLOT); // ms
                                    // Added only after a sleep completes, so an interrupted slot
                                    // is not counted.
                                    refreshRegisterTime = refreshRegisterTime + REFRESH_REGISTER_TIME_SLOT; 
                                }
                                catch (InterruptedException ex)
                                {
                                    Log.e(TAG, "[wifiAlarm] sleep exc");
                                }
                            }
                        }
                    }

                    // keep wakelocks alive after register has finished
                    if (wakeupDuration > refreshRegisterTime)
                    {
                        // Example: duration 10000 and a 1200 ms wait give an 8800 ms hold; a wait
                        // of 10000 ms or more skips the hold.
                        try
                        {
                            sleep(wakeupDuration - refreshRegisterTime); // ms
                        }
                        catch (InterruptedException ex)
                        {
                            Log.e(TAG, "[wifiAlarm] sleep exc");
                        }
                    }
                    
                    wakeLockMan.releaseWakeLocks();
                    // Cleared after the release, so a new pass is refused until this pass's locks
                    // are let go.
                    wakeServiceWorking = false;
                    Log.d(TAG, "[wifiAlarm] wifi released");
                }
                
            };

            thread.start();
        }
    }

    /**
     * Sets the repeating alarm
     */
    public static void setAlarm(Context context)
    {
        Log.d(TAG, "[wifiAlarm] setAlarm");
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, WiFiWakeService.class);

        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        // Runs before setRepeating, so the first trigger, wakeupInterval ms from now, and the
        // repeat period both use the freshly derived interval.
        setValues();

        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeupInterval, wakeupInterval, pi);
    }

    /**
     * Cancels an existing alarm
     */
    public static void cancelAlarm(Context context)
    {
        Log.d(TAG, "[wifiAlarm] cancelAlarm");
        
        // if the alarm has been set, cancel it.
        Intent i = new Intent(context, WiFiWakeService.class);
        // Built like the one in setAlarm, so it matches that PendingIntent and cancel removes the
        // repeating alarm.
        PendingIntent sender = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        // Restarts the count so a later alarm does not inherit earlier passes.
        wakeCounter = 0;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Not needed now
        return null;
    }

    /**
     * Sets the expiry interval value
     */
    public static void setRegisterExpire(int expire)
    {
        Log.d(TAG, "[wifiAlarm] setRegisterExpire: " + expire);
        // Integer math: 3600 gives 1800000 ms, and 45 gives 22 × 1000 = 22000. The alarm period
        // changes only on the next setAlarm, but the threshold check uses the new values at once.
        expireInterval = expire / 2 * 1000; // only half of expiry interval is used, in ms
        setValues();
    }
    
    /**
     * Initializes the wakeupInterval value
     */
    private static void setValues()
    {
        // reset counters
        wakeCounter = 0;
        Log.d(TAG, "[wifiAlarm] wakeCounter set to " + wakeCounter);
        
        // initialize the wakeup interval and duration
        wakeupInterval = DEFAULT_WAKEUP_INTERVAL;
        wakeupDuration = DEFAULT_WAKEUP_DURATION;
        
        // Example: an expiry of 22000 gives a 22000 ms interval with the duration kept at 10000;
        // an expiry of 7000 gives a 7000 ms interval and a 3500 ms duration.
        if (expireInterval < DEFAULT_WAKEUP_INTERVAL)
        {
            wakeupInterval = expireInterval;
            
            if (expireInterval < DEFAULT_WAKEUP_DURATION)
                wakeupDuration = expireInterval / 2;
        }
    }
    
    /**
     * Called when the refresh register has finished
     */
    public static void refreshRegisterFinished()
    {
        Log.d(TAG, "[wifiAlarm] refreshRegisterFinished");
        refreshRegisterPending = false;
    }
    
    /**
     * Returns whether the wake service is currently working
     */
    public static boolean isRefreshRegisterInProgress()
    {
        // Returns wakeServiceWorking, so it is true for the whole wake pass, not only while a
        // refresh register is pending.
        return wakeServiceWorking;
    }
}
