package com.belrito.android.common.view.listener;

import com.belrito.android.common.chat.ChatBean;

public interface SelectionListener {

    void onSelectChat(ChatBean chatBean);

    void onRemoveChatSelection();
}
