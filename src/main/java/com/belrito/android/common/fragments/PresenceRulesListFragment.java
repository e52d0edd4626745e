/*
 * Lists the presence modes whose call rules can be configured and hands the chosen one to the host
 * activity. Each row is tagged with a mode string in onViewCreated, and onClick forwards the tag
 * through OnPresenceSelectedListener, which the host activity must implement. Connection events
 * are registered in onCreate and removed in onDestroy, and the presence listener is tied to the
 * view's lifetime. XMPP connect results are shown as toasts posted to the UI thread.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceRulesListFragment extends Fragment implements View.OnClickListener, ConnectionEventListener, OwnAvatarChangedListener, OwnPresenceChangedListener {
	
	/**
	 * Contract for the host activity; onClick casts getActivity() to it, so a host that does not
	 * implement it fails with ClassCastException on the first click.
	 */
	public interface OnPresenceSelectedListener {
		public void onPresenceSelected(String mode);
	}
	
	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();
	private FragmentBackstackListener mFragmentBackstackListener;
	private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();
	
	private ImageView avatar;
	private TextView online;
	private TextView away;
	private TextView busy;
	private TextView invisible;
	private TextView offline;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.presence_rules_list_fragment, container , false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.configure);
		ownPresenceManager.addOwnPresenceChangedListener(this);
        online = (TextView)view.findViewById(R.id.online);
        // Tablets label the row "available" and phones label it "mobile", but both carry the same
        // AVAILABLE tag, so the rule edited is the same.
        if (app.isTablet()) {
        	online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_available, 0, 0, 0);
        	online.setText(R.string.available);
        } else {
        	online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_on_mobile, 0, 0, 0);
        	online.setText(R.string.mobile);
        }
        online.setTag(PresenceRulesActivity.Modes.AVAILABLE);
        online.setOnClickListener(this);
        away = (TextView)view.findViewById(R.id.away);
        away.setTag(PresenceRulesActivity.Modes.AWAY);
        away.setOnClickListener(this);
        busy = (TextView)view.findViewById(R.id.busy);
        busy.setTag(PresenceRulesActivity.Modes.DND);
        busy.setOnClickListener(this);
        offline = (TextView)view.findViewById(R.id.offline);
       	// Tagged with a literal string instead of a Modes constant; the value is passed on
       	// unchanged as the mode.
       	offline.setTag("offline");
        offline.setOnClickListener(this);
	}	
	
	@Override
	public void onDestroy() {
		ClientCommonApplication.getInstance().getConnectionManager().removeConnectionEventListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		ownPresenceManager.removeOwnPresenceChangedListener(this);
		super.onDestroyView();
	}
	
	
	@Override
	public void onClick(View v) {

		// The tag is cast to String, so every row tag must be a String; it becomes the mode the
		// next screen reads.
		if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(invisible) || v.equals(offline)) {
			((OnPresenceSelectedListener) getActivity()).onPresenceSelected((String) v.getTag());
		}
		
	}


	@Override
	public void onAvatarChanged() {
	}
	
    public void setFragmentBackstackListener(FragmentBackstackListener listener) {
        mFragmentBackstackListener = listener;
    }
    
	@Override
	public void onPresenceChanged() {}
	
    /**
     * Guards the runOnUiThread calls below, since callbacks can arrive after detach or while the
     * activity is closing.
     */
    private boolean isParentActivityAlive() {
        return (getActivity() != null && !getActivity().isFinishing());
    }

    private void handleConnectivityChange() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	

                }
            });
        }
    }
    
	@Override
	public void onConnectivityChange() {
		handleConnectivityChange();
	}

	@Override
	public void onLogoutXmppOnlyStarted() {}

	@Override
	public void onLoginXmppOnlyStarted() {}

	@Override
	public void onXmppOnlyConnectFailed() {
		handleConnectivityChange();
    	// The toast runs on the UI thread, and only while the activity is alive.
    	if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	BackgroundToast.show(getActivity(), PresenceRulesListFragment.this.getString(R.string.xmpp_failed_to_connect));
                }
            });
        }		
	}

	@Override
	public void onXmppOnlyConnect() {
		handleConnectivityChange();
    	// Same guard and UI-thread hop as the failure case, with the "connected" message instead.
    	if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	BackgroundToast.show(getActivity(), PresenceRulesListFragment.this.getString(R.string.xmpp_connected));
                }
            });
        }		
	}	
	
}
