/*
 * Shows a swipeable pager that holds a chat page, a call page or an XSI call page while a call
 * keeps running, and picks what to build from boolean flags in the fragment arguments.
 * onViewCreated creates the CommunicationPagerAdapter, registers this fragment with both the call
 * controller and the XSI call manager, then dispatches on the flags. Later call events arrive
 * through onCallsUpdated and onCallEnded and are replayed through runOnUiThreadIfAttached. On
 * phones, page selection drives the action bar, the Up button and the screen orientation. On
 * tablets, page selection and hiding keep the chat's unread state and the activity's selection in
 * step.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.view.CirclePageIndicator;
import com.belrito.android.common.view.PageIndicator;
import com.belrito.android.common.view.listener.SelectionListener;

import java.lang.reflect.Field;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * 
 * This fragment contain general view that is responsible for showing selected ChatBean view, while running call on background. call-view
 * 
 * 
 */
public class CommunicationFragment extends BaseFragment implements CommunicationEventsListener {
    private static final String TAG = CommunicationFragment.class.getSimpleName();

    /**
     * extras
     */
    public static final String INIT_CHAT_EXTRA = "init_chat";

    /**
     * Holds the chat's XMPP URI, on the way in and after initiateChat().
     */
    public static final String CHAT_BEAN_EXTRA = "chat_bean_extra";

    /**
     * Argument flag for opening an XSI call page. It is only consulted when neither the chat flag
     * nor the current-call flag is set.
     */
    public static final String HANDLE_XSI_CALL = "handle_xsi_call";

    /**
     * Argument flag for showing the controller's current call with the call page selected.
     * handleCurrentCall sets it and clears INIT_CHAT_EXTRA.
     */
    public static final String HANDLE_CURRENT_CALL = "handle_current_call";

    /**
     * Application-wide call controller, fetched in onViewCreated, so every method that uses it
     * must run after the view is created.
     */
    private CallControllerBusinessLogic callControllerBusinessLogic;

    private LinearLayout focusPool;

    private PageIndicator mIndicator;

    /**
     * Owns the page list. It is created in onViewCreated, so the public query methods below assume
     * the view already exists.
     */
    private CommunicationPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.communication_view_layout, container, false);
    }

    /**
     * Handle screen orientation behavior for phones only. An audio call shown in the call screen forces portrait mode,
     * otherwise the orientation follows the user.
     */
    private void handleScreenOrientation() {
        // Tablets keep whatever orientation they have; only phones are ever locked.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            final ActionBarActivity activity = (ActionBarActivity) getActivity();
            if (activity != null && !isDetached()) {
                // Callers may run this from a worker thread (see onPageSelected), so both the
                // check and the orientation change are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallFragment callFragment = mPagerAdapter.getCallFragment();
                        Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
                        /** If there is no call screen, no call, or the call is video - let the user rotate...otherwise - force portrait mode */
                        if (callFragment == null || callFragment.isDetached() || currentCall == null || (currentCall != null && currentCall.isVideo())) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        } else {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                });
            }
        }
    }

    /**
     * Leaves the screen as if the user pressed Back. It is used when the arguments name nothing
     * that can be shown.
     */
    private void pressBack() {
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);

        // This listener is registered on the page indicator, not on the pager. The adapter's
        // setCurrentItem also calls it directly, so the selection logic runs even when the index
        // does not change.
        final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    ActionBarActivity activity = (ActionBarActivity) getActivity();
                    if (activity != null && !isDetached()) {
                        Fragment selectedFragment = mPagerAdapter.getItem(position);
                        if (selectedFragment instanceof CallFragment || selectedFragment instanceof XsiCallFragment) {
                            // Call pages fill the screen: the action bar is hidden, the keyboard
                            // closed and Up disabled.
                            normalizeCallScreen(activity);
                        } else if (selectedFragment instanceof ChatFragment) {
                            activity.getSupportActionBar().show();
                        }
                    }
                    // The orientation check runs on a new thread, and handleScreenOrientation
                    // posts the actual change back to the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            handleScreenOrientation();
                        };
                    }.start();
                } else {
                    // On tablets, bringing a chat page forward counts as reading it. Its unread
                    // count is cleared and the notification manager is told. The chat's
                    // notification entry is then dropped before chat listeners are notified.
                    Fragment selectedFragment = mPagerAdapter.getItem(position);
                    if (selectedFragment instanceof ChatFragment) {
                        ChatBean currentChatBean = ((ChatFragment) selectedFragment).getCurrentChatBean();
                        if (currentChatBean != null) {
                            currentChatBean.clearNewMessageCount();
                            ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();

                            MockMSRPChatManager.getInstance().removeNotificationUri(currentChatBean.getSessionId());
                            MockMSRPChatManager.getInstance().notifyChatChanged();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        // The adapter attaches itself to the pager in its constructor. It must exist before
        // handleScreenOrientation runs, because the posted check reads it.
        mPagerAdapter = new CommunicationPagerAdapter(getActivity(), getChildFragmentManager(), pager, pagerListener);

        handleScreenOrientation();

        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        mIndicator.setOnPageChangeListener(pagerListener);

        // Registers with both call sources so that updates and call ends reach onCallsUpdated and
        // onCallEnded. onDetach undoes both registrations.
        callControllerBusinessLogic = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
        callControllerBusinessLogic.setCommunicationEventsListener(this);

        ClientCommonApplication.getInstance().getXsiCallManager().setCommunicationEventsListener(this);

        // Arguments are required: a fragment created without them fails here. Flags are tested in
        // order, so INIT_CHAT_EXTRA beats HANDLE_CURRENT_CALL, which beats HANDLE_XSI_CALL. With
        // no flag set, or with a chat that cannot be found, the screen is backed out of.
        Bundle args = getArguments();

        if (args.getBoolean(INIT_CHAT_EXTRA)) {
            if (!initiateChat())
                pressBack();
        } else if (args.getBoolean(HANDLE_CURRENT_CALL)) {
            handleCurrentCall();
        } else if (args.getBoolean(HANDLE_XSI_CALL)) {
            handleXsiCall();
        } else {
            pressBack();
        }
    }

    /**
     * Initiate chat. Note, if no chat can be found, false is returned and the caller pops back: we could not show chat view without any chat.
     */
    public boolean initiateChat() {
        // The chat is the chat manager's current chat or, failing that, the chat whose XMPP URI is
        // stored under CHAT_BEAN_EXTRA. The arguments are rewritten with the outcome so they
        // describe what is shown.
        boolean result = false;
        Bundle args = getArguments();
        if (getActivity() != null && args != null) {
            ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
            if (chatBean == null) {
                chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(args.getString(CHAT_BEAN_EXTRA));
            }
            if (chatBean == null) {
                // Well, we could not show chat view without any chat ;)...
                args.putBoolean(INIT_CHAT_EXTRA, false);
            } else {
                args.putBoolean(INIT_CHAT_EXTRA, true);
                args.putString(CHAT_BEAN_EXTRA, chatBean.getXmppUri());

                // Clears the call flag so the arguments now describe a chat-first screen.
                args.putBoolean(HANDLE_CURRENT_CALL, false);

                Activity activity = getActivity();
                if (activity != null && !isDetached()) {
                    // Lets the hosting activity mark this chat as selected, but only if it listens
                    // for selections.
                    if (activity instanceof SelectionListener) {
                        ((SelectionListener) activity).onSelectChat(chatBean);
                    }
                }

                // The adapter decides what happens to the call page. With no call, the call page
                // is removed. When the chat belongs to the current call, both pages are shown with
                // the chat selected.
                Call currentCall = getCurrentCall();
                mPagerAdapter.handleCurrentChat(currentCall, chatBean, callControllerBusinessLogic.getChatBeanForCall(currentCall));

                // Enable home as up.
                if (!ClientCommonApplication.getInstance().isTablet() && (activity != null || !isDetached() || !(activity instanceof ActionBarActivity))) {
                    enableHomeAsUp(((ActionBarActivity) activity).getSupportActionBar());
                }
                result = true;
            }
        }
        return result;
    }

    private void enableHomeAsUp(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void disableHomeAsUp(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Marks the arguments as call-first. It then shows the current call and the call's chat page,
     * if the call has a chat, with the call page selected.
     */
    public void handleCurrentCall() {
        getArguments().putBoolean(INIT_CHAT_EXTRA, false);
        getArguments().putBoolean(HANDLE_CURRENT_CALL, true);
        Call currentCall = getCurrentCall();
        mPagerAdapter.handleCurrentCall(currentCall, callControllerBusinessLogic.getChatBeanForCall(currentCall), true);
    }

    /**
     * Prefers the controller's current call. If there is none, it looks up the id from the
     * activity intent's EXTRA_CALL_ID extra, which reads as -1 when absent. The result is null
     * when no current call exists and the activity is gone or finishing.
     */
    private Call getCurrentCall() {
        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        // Might be that currentCall is not set yet. Try to get from intent.
        if (currentCall == null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                currentCall = callControllerBusinessLogic.getCall(activity.getIntent().getIntExtra("EXTRA_CALL_ID", -1));
            }
        }
        return currentCall;
    }

    /**
     * @return the {@link CallFragment} if any.
     */
    public CallFragment getCallFragment() {
        return mPagerAdapter.getCallFragment();
    }

    /**
     * @return the {@link ChatFragment} if any.
     */
    public ChatFragment getChatFragment() {
        return mPagerAdapter.getChatFragment();
    }

    @Override
    public void onDetach() {
        // Undoes the listener registrations made in onViewCreated.
        callControllerBusinessLogic.removeCommunicationEventsListener(this);

        ClientCommonApplication.getInstance().getXsiCallManager().removeCommunicationEventsListener(this);

        // Sets the support Fragment's private child fragment manager field to null before the
        // framework detach runs. A missing field or refused access is rethrown as a
        // RuntimeException.
        try {
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        super.onDetach();
    }

    public boolean isChatFragmentAvailable() {
        return mPagerAdapter.getChatFragment() != null;
    }

    /**
     * True only when a chat page exists and it is the page currently selected in the pager.
     */
    public boolean isChatFragmentVisible() {
        return isChatFragmentAvailable() && (mPagerAdapter.getCurrentItem() instanceof ChatFragment);
    }

    public boolean isCallFragmentAvailable() {
        return mPagerAdapter.getCallFragment() != null;
    }

    private boolean isXsiCallFragmentAvailable() {
        return mPagerAdapter.getXsiCallFragment() != null;
    }

    public boolean isCallFragmentVisible() {
        // Either kind of call page counts: a regular call page or an XSI call page that is the
        // selected page.
        return (isCallFragmentAvailable() && (mPagerAdapter.getCurrentItem() instanceof CallFragment)) || (isXsiCallFragmentAvailable() && (mPagerAdapter.getCurrentItem() instanceof XsiCallFragment));
    }

    @Override
    public void onCallsUpdated() {
        // Rebuilds the pages around the current call with the call page selected.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                handleCurrentCall();
            }
        });
    }

    @Override
    public void onCallEnded() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // The XSI page is removed first. The regular call page is then refreshed only if
                // it is listed or the call's chat is on screen.
                mPagerAdapter.removeXsiCallFragment();
                Call currentCall = getCurrentCall();
                mPagerAdapter.updateCallIfCurrentlyShowing(currentCall, callControllerBusinessLogic.getChatBeanForCall(currentCall));
                FragmentActivity activity = getActivity();
                // An empty pager leaves nothing to show, so the activity is told through
                // onEmptyCommunicationFragment. Otherwise the remaining pages stay, Up is
                // re-enabled and the options menu is rebuilt.
                if (mPagerAdapter.getCount() == 0) {
                    if (activity != null && !isDetached() && !activity.isFinishing() && activity instanceof CommunicationViewEventListener) {
                        ((CommunicationViewEventListener) activity).onEmptyCommunicationFragment();
                    }
                } else {
                    if (activity instanceof ActionBarActivity) {
                        enableHomeAsUp(((ActionBarActivity) activity).getSupportActionBar());
                        activity.supportInvalidateOptionsMenu();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to each child page that is neither detached nor being removed.
        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            List<Fragment> fragmentList = fm.getFragments();
            if (fragmentList != null && fragmentList.size() != 0) {
                for (Fragment fragment : fragmentList) {
                    if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Tablet only. Hiding the fragment clears the activity's chat selection and the manager's
        // current chat. Showing it again marks the shown chat as read and re-selects it in both
        // places.
        if (ClientCommonApplication.getInstance().isTablet()) {
            Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                if (activity instanceof SelectionListener) {
                    if (hidden) {
                        ((SelectionListener) activity).onRemoveChatSelection();
                        MockMSRPChatManager.getInstance().setCurrentChat(null);
                    } else {
                        // ChatFragment will 'eat up' all messages that is addressed to a given chat. Reset count.
                        ChatFragment fragment = getChatFragment();
                        if (fragment != null) {
                            ChatBean currentChatBean = fragment.getCurrentChatBean();
                            if (currentChatBean != null) {
                                currentChatBean.clearNewMessageCount();
                                ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();

                                MockMSRPChatManager.getInstance().removeNotificationUri(currentChatBean.getSessionId());
                                MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
                                ((SelectionListener) activity).onSelectChat(currentChatBean);
                            }
                        }
                    }
                }
            }
        }
        super.onHiddenChanged(hidden);
    }

    private void normalizeCallScreen(ActionBarActivity activity) {
        activity.getSupportActionBar().hide();
        hideKeyboard();
        disableHomeAsUp(activity.getSupportActionBar());
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    /**
     * Replaces any chat and call pages with a single XSI call page.
     */
    public void handleXsiCall() {
        mPagerAdapter.handleXsiCall();
    }
}
