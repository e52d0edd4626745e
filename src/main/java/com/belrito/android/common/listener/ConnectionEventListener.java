package com.belrito.android.common.listener;

public interface ConnectionEventListener {

    void onConnectivityChange();

    void onLogoutXmppOnlyStarted();

    void onLoginXmppOnlyStarted();

    void onXmppOnlyConnectFailed();

    void onXmppOnlyConnect();
}
