/*
 * Hosts one fragment at a time in the content area, chosen from the launching intent's extras: the
 * add-contact form, the communication screen, or the contacts list. Picking a number from the
 * contacts places a call and pushes a communication screen onto the back stack. The call goes
 * through the Xsi manager when call control is enabled, and through CallHelper otherwise. Back
 * presses and an emptied communication screen both go through onFragmentPopBackStack. It pops one
 * entry, or finishes the activity once the stack is empty. The chat selection callbacks set the
 * action bar title.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactsFragment;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The launcher: the contacts, the form to add a contact, or the communication screen, as the
 * intent's extras ask.
 */
public class MainActivity extends ActivityBase implements ContactChooserListener, FragmentBackstackListener,
        CommunicationViewEventListener, SelectionListener, ActiveCallsUpdateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // A launch with no extras gets an empty bundle, so the containsKey checks and
            // setArguments below never see null.
            Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            Fragment fragment;
            // Only the presence of a key matters, not its value. The add-contact action wins when
            // communication keys are present too.
            if (args.containsKey(ContactAddFragment.EXTRA_ACTION)) {
                fragment = new ContactAddFragment();
            } else if (args.containsKey(CommunicationFragment.INIT_CHAT_EXTRA)
                    || args.containsKey(CommunicationFragment.HANDLE_CURRENT_CALL)
                    || args.containsKey(CommunicationFragment.HANDLE_XSI_CALL)) {
                fragment = new CommunicationFragment();
            } else {
                fragment = new ContactsFragment();
            }
            // The whole bundle is passed on, so the chosen fragment reads the same extras that
            // selected it.
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Calls the number, an Xsi call with call control on, and shows the communication screen.
     */
    @Override
    public void onContactNumberChosen(String number, String displayName, int type) {
        XsiCallManager xsiCallManager = ClientCommonApplication.getInstance().getXsiCallManager();
        Bundle args = new Bundle();
        // On the Xsi path the number goes through partialStripSipUri and then loses its separators
        // before dialing. The SIP path gets the number unchanged, together with its type.
        if (xsiCallManager.isCallControlEnabled()) {
            xsiCallManager.startNewCall(PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(number)));
            // This flag tells the CommunicationFragment which call source to show.
            args.putBoolean(CommunicationFragment.HANDLE_XSI_CALL, true);
        } else {
            new CallHelper(this).makeVoiceCall(number, type);
            args.putBoolean(CommunicationFragment.HANDLE_CURRENT_CALL, true);
        }
        CommunicationFragment fragment = new CommunicationFragment();
        fragment.setArguments(args);
        // Added to the back stack, so back returns to the screen the number was picked from.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null)
                .commit();
    }

    @Override
    public void onFragmentPopBackStack() {
        // With entries left, one is popped; at the root, the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Back is also pressed while a fragment's view is created, where an immediate pop is refused.
     */
    @Override
    public void onBackPressed() {
        onFragmentPopBackStack();
    }

    @Override
    public void onEmptyCommunicationFragment() {
        // An emptied communication screen is handled like back.
        onFragmentPopBackStack();
    }

    @Override
    public void onSelectChat(ChatBean chatBean) {
        // Only tablets show the chat's URI as the title. A null chat leaves the title as it is.
        if (chatBean != null && ClientCommonApplication.getInstance().isTablet()) {
            getSupportActionBar().setTitle(chatBean.getXmppUri());
        }
    }

    @Override
    public void onRemoveChatSelection() {
        // Clearing the selection restores the application name as the title.
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onWaitingCallTerminated() {
        BackgroundToast.show(this, getString(R.string.waiting_call_ended));
    }
}
