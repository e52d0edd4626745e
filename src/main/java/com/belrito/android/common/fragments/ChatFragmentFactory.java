package com.belrito.android.common.fragments;

import com.belrito.android.common.chat.ChatBean;

public class ChatFragmentFactory {

    public static ChatFragment newChatFragment(ChatBean chatBean) {
        ChatFragment fragment = new ChatFragment();
        fragment.setChatBean(chatBean);
        return fragment;
    }
}
