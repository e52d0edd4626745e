package com.belrito.android.common.listener;

public interface CommunicationViewEventListener {

    /**
     * The communication screen has no page left.
     */
    void onEmptyCommunicationFragment();
}
