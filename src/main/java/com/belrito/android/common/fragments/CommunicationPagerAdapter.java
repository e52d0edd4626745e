/*
 * Keeps an ordered list of fragments as the pages of a ViewPager and rebuilds it as chats and
 * calls come and go. The pages are a chat page inserted at the front, a regular call page held in
 * callFragment, and an XSI call page. Each handle method edits the list, calls
 * notifyDataSetChanged, then selects a page through setCurrentItem, which also fires the owner's
 * page listener by hand. Dropped pages are reported as POSITION_NONE, and destroyItem keeps the
 * call page unless removeCallFragment flagged it.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.utils.Log;

import java.util.ArrayList;

public class CommunicationPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = CommunicationPagerAdapter.class.getSimpleName();
    /**
     * Page order: a page's position in the pager is its index in this list.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();

    /**
     * Set by removeCallFragment just before the call page leaves the list. destroyItem keeps the
     * call page while this is false and resets it after one removal.
     */
    private boolean shouldRemoveCallFragment;
    /**
     * The call page instance. handleCurrentChat can take it out of the list while leaving this
     * set, so handleCurrentCall later re-adds the same fragment.
     */
    private CallFragment callFragment;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pagerListener;

    private Activity mActivity;
    private FragmentManager mFragmentManager;

    public CommunicationPagerAdapter(Activity activity, FragmentManager mgr, ViewPager viewPager, ViewPager.OnPageChangeListener pagerListener) {
        super(mgr);

        mActivity = activity;
        mFragmentManager = mgr;
        this.viewPager = viewPager;
        // Binds itself to the pager right away and keeps up to three pages on each side of the
        // selection alive.
        this.viewPager.setAdapter(this);
        this.viewPager.setOffscreenPageLimit(3);
        this.pagerListener = pagerListener;
    }

    private void setCurrentItem(int i) {
        Log.d(TAG, "setCurrentItem: " + i);
        if (viewPager.getCurrentItem() != i) {
            viewPager.setCurrentItem(i);
        }
        // Called directly because the listener is not registered on the pager, and the pager does
        // not report a selection that is already current.
        pagerListener.onPageSelected(i);
    }

    public Fragment getCurrentItem() {
        return getItem(viewPager.getCurrentItem());
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem: " + position);
        return mFragmentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the fragment's hash code, so a new fragment at a reused position gets a
        // new id.
        return getItem(position).hashCode();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A call page stays in place unless removeCallFragment flagged it.
        if (object instanceof CallFragment) {
            if (!shouldRemoveCallFragment) {
                return;
            }
            super.destroyItem(container, position, object);
            shouldRemoveCallFragment = false;
        }
        super.destroyItem(container, position, object);
        // A page dropped from the list never comes back under its tag, so it is removed, not only
        // detached.
        if (!mFragmentList.contains(object)) {
            mFragmentManager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        Log.d(TAG, "getItemPosition: " + mFragmentList.indexOf(object) + object);
        int position = mFragmentList.indexOf(object);
        // Pages no longer in the list become POSITION_NONE, so the pager destroys them on
        // notifyDataSetChanged.
        if (position == -1) {
            position = POSITION_NONE;
        }
        return position;
    }

    public CallFragment getCallFragment() {
        return callFragment;
    }

    public void handleXsiCall() {
        // An XSI call takes over: regular call and chat pages go first, and an existing XSI page
        // is reused rather than duplicated.
        removeCallFragment();
        removeChatFragment();
        XsiCallFragment xsiFragment = getXsiCallFragment();
        if (xsiFragment == null) {
            xsiFragment = new XsiCallFragment();
            mFragmentList.add(xsiFragment);
        }
        notifyDataSetChanged();
        setCurrentItem(mFragmentList.indexOf(xsiFragment));
    }

    public void handleCurrentChat(Call currentCall, ChatBean chatBean, ChatBean currentCallChatBean) {
        // Handle call.
        if (currentCall == null) {
            // Cleanup...
            removeCallFragment();
        }

        // Handle ChatFragment
        if (isRequestedChatBeanCurrentlyShowing(chatBean)) {
            setCurrentItem(mFragmentList.indexOf(getChatFragment()));
            if (mActivity != null && !mActivity.isFinishing() && mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).supportInvalidateOptionsMenu();
            }
        } else if (currentCall != null && (chatBean == currentCallChatBean)) {
            handleCurrentCall(currentCall, chatBean, false);
        } else {
            if (callFragment != null) {
                mFragmentList.remove(callFragment);
            }
            replaceChatFragment(chatBean);
            setCurrentItem(mFragmentList.indexOf(getChatFragment()));
        }
    }

    public void handleCurrentCall(Call currentCall, ChatBean chatBean, boolean isCallPrimaryScreen) {
        // With a call, the chat page follows chatBean: it is removed when chatBean is null and
        // replaced when another chat shows. The call page is created or reused and appended, and
        // isCallPrimaryScreen picks the selection. Example: [Chat A] with a call whose chat is B
        // becomes [Chat B, Call], selecting Call when the flag is true.
        if (currentCall == null) {
            // Cleanup...
            removeCallFragment();
        } else {
            Log.d(TAG, "handleCurrentCall()" + currentCall.getId() + " " + isCallPrimaryScreen);

            // Handle ChatFragment
            if (chatBean == null) {
                removeChatFragment();
            } else if (!isRequestedChatBeanCurrentlyShowing(chatBean)) {
                replaceChatFragment(chatBean);
            }

            // Handle CallFragment
            if (callFragment == null) {
                callFragment = new CallFragment();
            }

            if (!mFragmentList.contains(callFragment)) {
                mFragmentList.add(callFragment);
            }

            notifyDataSetChanged();

            if (isCallPrimaryScreen) {
                setCurrentItem(mFragmentList.indexOf(callFragment));
            } else {
                ChatFragment chatFragment = getChatFragment();
                if (chatFragment != null) {
                    setCurrentItem(mFragmentList.indexOf(chatFragment));
                }
            }
        }
    }

    /***
     * Call the visual callFragment update if it is currently showing
     */
    public void updateCallIfCurrentlyShowing(Call currentCall, ChatBean chatBean) {
        // Acts only when a call page is listed or the given chat is on screen. The call page stays
        // selected if it already was.
        if (mFragmentList.contains(callFragment) || isRequestedChatBeanCurrentlyShowing(chatBean)) {
            Fragment fragment = mFragmentList.get(viewPager.getCurrentItem());
            boolean isCallFragmentSelected = fragment instanceof CallFragment;
            handleCurrentCall(currentCall, chatBean, isCallFragmentSelected);
        }
    }

    private void replaceChatFragment(ChatBean chatBean) {
        Log.d(TAG, "replaceChatFragment()" + chatBean);

        removeChatFragment();

        ChatFragment newFragment = ChatFragmentFactory.newChatFragment(chatBean);
        Bundle args = new Bundle();
        args.putString(ChatFragment.SESSION_ID_EXTRA, chatBean.getSessionId());
        newFragment.setArguments(args);
        // Inserted at index 0 so the chat page sits before any call page.
        mFragmentList.add(0, newFragment);
        notifyDataSetChanged();
    }

    private boolean isRequestedChatBeanCurrentlyShowing(ChatBean chatBean) {
        for (Fragment fragment : mFragmentList) {
            if (!(fragment instanceof ChatFragment)) {
                continue;
            }
            ChatFragment chatFragment = (ChatFragment) fragment;
            ChatBean currentChatBean = chatFragment.getCurrentChatBean();
            // Matches by equals against each chat page's current chat; pages with no chat never
            // match.
            if (currentChatBean != null && currentChatBean.equals(chatBean)) {
                return true;
            }
        }
        return false;
    }

    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            mFragmentList.remove(fragment);
            notifyDataSetChanged();
        }
    }

    private void removeChatFragment() {
        Log.d(TAG, "removeChatFragment()");
        removeFragment(getChatFragment());
    }

    private void removeCallFragment() {
        Log.d(TAG, "removeCallFragment()");
        // The flag is set before removal because notifyDataSetChanged leads to destroyItem, which
        // keeps call pages unless it is set; only a listed page gets that destroyItem.
        shouldRemoveCallFragment = mFragmentList.contains(callFragment);
        removeFragment(callFragment);
        callFragment = null;
    }

    public ChatFragment getChatFragment() {
        // Returns the first chat page in list order, or null when none is listed.
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof ChatFragment) {
                return (ChatFragment) fragment;
            }
        }
        return null;
    }

    public XsiCallFragment getXsiCallFragment() {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof XsiCallFragment) {
                return (XsiCallFragment) fragment;
            }
        }
        return null;
    }

    public void removeXsiCallFragment() {
        Log.d(TAG, "removeXsiCallFragment()");
        removeFragment(getXsiCallFragment());
    }

}
