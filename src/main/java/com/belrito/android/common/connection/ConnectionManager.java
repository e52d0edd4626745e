package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.xmpp.XmppManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Follows the network: tells its listeners of each change, and logs the XMPP account in or out.
 */
public class ConnectionManager {

    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
    private final ConnectivityManager connectivityManager;
    private final XmppManager xmppManager;

    public ConnectionManager(Context context, XmppManager xmppManager) {
        this.xmppManager = xmppManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public boolean hasNetworkConnectivity() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return "WIFI" or "MOBILE".
     */
    public String getNetworkType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    private void onConnectivityChanged() {
        for (ConnectionEventListener listener : listeners) {
            listener.onConnectivityChange();
        }
        if (!ClientCommonApplication.getInstance().isXmppEnabled()) {
            return;
        }
        if (hasNetworkConnectivity()) {
            for (ConnectionEventListener listener : listeners) {
                listener.onLoginXmppOnlyStarted();
            }
            boolean connected = xmppManager.login();
            for (ConnectionEventListener listener : listeners) {
                if (connected) {
                    listener.onXmppOnlyConnect();
                } else {
                    listener.onXmppOnlyConnectFailed();
                }
            }
        } else {
            for (ConnectionEventListener listener : listeners) {
                listener.onLogoutXmppOnlyStarted();
            }
            xmppManager.logout();
        }
    }
}
