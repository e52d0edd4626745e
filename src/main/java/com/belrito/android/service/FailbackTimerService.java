/*
 * Runs a failback step on a worker thread, started by a wake-up alarm, while SIP is enabled and
 * the screen is off. When the network is up and no failback is running, onStart does one of two
 * things: it reschedules itself 5 s later if WiFiWakeService is busy, or it sets the shared
 * failbackInProgress flag and takes a partial wake lock. The worker then starts failback and polls
 * the flag until failbackFinished clears it, and only then releases the wake locks.
 * WiFiWakeService reads isFailbackInProgress to skip its own wake pass while this runs.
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

import org.belrito.common.application.ClientCommonApplication;

//
// Performs failback work while the screen is off
//
public class FailbackTimerService extends Service
{
    /**
     * Static so the static onCreateFailbackTimer can reach the system services without an
     * instance.
     */
    private static ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * Volatile because it is written on the main thread, the worker thread and the
     * failbackFinished caller, and polled by the worker.
     */
    private static volatile boolean       failbackInProgress = false;
     
    private WakeLockManager               wakeLockMan = new WakeLockManager(app);
    private ConnectivityManager           cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ConnectionManager             conManager = app.getConnectionManager();  
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Not needed now
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // A start that arrives while a failback runs is dropped, and no retry alarm is set for it.
        if (conManager.hasNetworkConnectivity() && !failbackInProgress)
        {
            // No flag or wake lock is taken on this path; only the 5 s alarm is set.
            if (WiFiWakeService.isRefreshRegisterInProgress())
            {
                // Wake service is working. Retry failback in 5s.
                onCreateFailbackTimer(5);
            }
            else
            {
                // Set before the thread starts, so another onStart on the main thread sees it and
                // returns at once.
                failbackInProgress = true;
                
                wakeLockMan.requestPartialWakeLock();

                // perform failback work in a new thread
                Thread thread = new Thread()
                {
                    public void run()
                    {
                        // The worker checks the condition again; if it fails, the flag is cleared
                        // and locks released without a failback.
                        if (app.isSipEnabled() && app.isScreenOff())
                        {
                            // enable using available network
                            if (conManager.getNetworkType().equals("WIFI"))
                                cm.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI, "enableHIPRI"); 
                            else
                                cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                            
                            // start failback
                            app.getTPJniManager().doFailback();

                            // wait until failback has finished
                            while (failbackInProgress)
                            {
                                try
                                {
                                    // Polls every 10 ms, and an interrupt just continues the loop;
                                    // only failbackFinished ends the wait.
                                    sleep(10); // ms
                                }
                                catch (InterruptedException ex)
                                {
                                }
                            }

                            // release acquired wakelocks
                            wakeLockMan.releaseWakeLocks();
                        }
                        else // SIP disabled or screen on, ignore failback request
                        {
                            // Cleared here because no failbackFinished call will follow when
                            // failback was never started.
                            failbackInProgress = false;
                            wakeLockMan.releaseWakeLocks();
                        }
                    }
                };

                thread.start();
            }
        }
    }

    /**
     * Creates a timer for service
     */
    public static void onCreateFailbackTimer(int countdown)
    {
        // Countdown is in seconds: 5 gives an alarm 5000 ms after the current wall-clock time,
        // waking the device if asleep.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(app, FailbackTimerService.class);

        // The same Intent and request code 0 yield the same PendingIntent, so a new set replaces
        // any pending failback alarm.
        PendingIntent pi = PendingIntent.getService(app, 0, i, 0);

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (countdown * 1000), pi);
    }

    /**
     * Marks the failback as finished
     */
    public static void failbackFinished()
    {
        // Lets the worker's poll loop exit and allows the next onStart to begin a failback.
        failbackInProgress = false;
    }
    

    public static boolean isFailbackInProgress()
    {
        return failbackInProgress;
    }
}
