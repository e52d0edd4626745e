package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;

/**
 * The page of one chat, showing its party.
 */
public class ChatFragment extends BaseFragment {

    public static final String SESSION_ID_EXTRA = "com.belrito.android.common.activity.SEESION_ID_EXTRA";

    private ChatBean chatBean;
    private View focusPool;

    void setChatBean(ChatBean chatBean) {
        this.chatBean = chatBean;
    }

    /**
     * @return the chat of the session-id argument, or the chat this page was made for.
     */
    public ChatBean getCurrentChatBean() {
        if (getArguments() != null && getArguments().getString(SESSION_ID_EXTRA) != null) {
            ChatBean chat = MockMSRPChatManager.getInstance().getChat(getArguments().getString(SESSION_ID_EXTRA));
            if (chat != null) {
                return chat;
            }
        }
        return chatBean;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView party = new TextView(getActivity());
        ChatBean chat = getCurrentChatBean();
        if (chat != null) {
            party.setText(chat.getXmppUri());
        }
        party.setFocusableInTouchMode(true);
        focusPool = party;
        return party;
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }
}
