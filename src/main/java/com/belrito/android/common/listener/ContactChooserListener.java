package com.belrito.android.common.listener;

public interface ContactChooserListener {

    void onContactNumberChosen(String number, String displayName, int type);
}
