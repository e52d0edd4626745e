/*
 * Serves as the process-wide holder of the client's managers: onCreate builds each one once, in
 * dependency order, and keeps this object in a static field that the rest of the client reads
 * through getInstance. Managers that share state get the same objects: XmppContactManager and
 * ConnectionManager both work on the one XmppManager, and XsiCallManager and XmppManager both read
 * the one UCConfiguration. onCreate also registers a screen on/off receiver that drives the wake
 * alarm, and installs the crash handler from the stored preference. The getters only return
 * fields, so they return null before onCreate.
 */
package org.belrito.common.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat.AppNotificationManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.jni.TPJniManager;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XmppContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.core.XsiRequestManager;

/**
 * The application: creates the managers once and hands them out.
 */
public class ClientCommonApplication extends Application {

    private static final String TAG = Log.getTagClient(ClientCommonApplication.class);

    /**
     * Null until onCreate. It is set before any manager is built, so code they run can already
     * reach the application through it.
     */
    private static ClientCommonApplication instance;

    private UCConfiguration ucConfiguration;
    private TPJniManager tpJniManager;
    private CallControllerBusinessLogic callControllerBusinessLogic;
    private XsiCallManager xsiCallManager;
    private XsiRequestManager xsiRequestManager;
    private AppNotificationManager appNotificationManager;
    private XmppManager xmppManager;
    private XmppContactManager xmppContactManager;
    private OwnPresenceManager ownPresenceManager;
    private OwnAvatarManager ownAvatarManager;
    private ConnectionManager connectionManager;

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ucConfiguration = new UCConfiguration(this);
        tpJniManager = new TPJniManager();
        // TPJniManager is created first because the call controller is built on it.
        callControllerBusinessLogic = new CallControllerBusinessLogic(tpJniManager);
        xsiCallManager = new XsiCallManager(ucConfiguration);
        xsiRequestManager = new XsiRequestManager();
        appNotificationManager = new AppNotificationManager(this);
        xmppManager = new XmppManager(ucConfiguration);
        // Uses the same XmppManager, so address book calls go to the same server and user as
        // login.
        xmppContactManager = new XmppContactManager(xmppManager);
        ownPresenceManager = new OwnPresenceManager();
        ownAvatarManager = new OwnAvatarManager();
        connectionManager = new ConnectionManager(this, xmppManager);

        // The wake service keeps the SIP registration alive while the screen is off.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at runtime, not ones
        // declared in the manifest. This one is never unregistered here, so it lasts as long as
        // the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen on always cancels the alarm. Screen off sets it only when a SIP user name
                // is configured, so an account without SIP never starts the wake alarm.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    WiFiWakeService.cancelAlarm(context);
                } else if (isSipEnabled()) {
                    WiFiWakeService.setAlarm(context);
                }
            }
        }, screenFilter);

        // Runs after every manager is built, so the handler chains onto whatever default handler
        // is installed at that point. The preference is read only here, so a later change needs
        // another setEnabled call.
        ExceptionHandler.getInstance().setEnabled(UCSharedPreference.isCrashReportingEnabled());
    }

    public boolean isTablet() {
        // Uses the smallest screen width in dp, which does not change with rotation; a width of
        // 600 or more counts as a tablet.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isXmppEnabled() {
        // TextUtils.isEmpty treats null and "" alike, so either one means disabled; the same rule
        // applies to SIP.
        return !TextUtils.isEmpty(ucConfiguration.getXmppUserName());
    }

    public boolean isSipEnabled() {
        return !TextUtils.isEmpty(ucConfiguration.getSipUserName());
    }

    public boolean isScreenOff() {
        // Screen off here means PowerManager reports the device as not interactive.
        return !((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public void notifyActivityStateChanged() {
        // Only logs the call at debug level and changes no state.
        Log.d(TAG, "notifyActivityStateChanged()");
    }

    public UCConfiguration getUCConfiguration() {
        return ucConfiguration;
    }

    public TPJniManager getTPJniManager() {
        return tpJniManager;
    }

    public CallControllerBusinessLogic getCallControllerBusinessLogic() {
        return callControllerBusinessLogic;
    }

    public XsiCallManager getXsiCallManager() {
        return xsiCallManager;
    }

    public XsiRequestManager getXsiRequestManager() {
        return xsiRequestManager;
    }

    public AppNotificationManager getAppNotificationManager() {
        return appNotificationManager;
    }

    public XmppManager getXmppManager() {
        return xmppManager;
    }

    public XmppContactManager getXmppContactManager() {
        return xmppContactManager;
    }

    public OwnPresenceManager getOwnPresenceManager() {
        return ownPresenceManager;
    }

    public OwnAvatarManager getOwnAvatarManager() {
        return ownAvatarManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
