/*
 * Shows and edits the call-handling rule for the one presence mode passed in the arguments.
 * onViewCreated reads the mode, sets up four action rows, registers for rule callbacks and
 * requests the rules, keeping a progress view on screen until they arrive.
 * onCustomPresenceRulesDataReceived stores the list, reveals the options and checks the row whose
 * tag matches the rule for this mode. A row click uploads a one-rule list and shows progress
 * again; an upload failure replays the stored list to restore the last received state. Connection
 * and rule listeners are removed in onDestroy, and the presence listener is removed in
 * onDestroyView.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.view.PresenceRulesAction;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.CustomPresenceRulesListener;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceRulesConfigureFragment extends Fragment implements View.OnClickListener, ConnectionEventListener, CustomPresenceRulesListener, OwnAvatarChangedListener, OwnPresenceChangedListener {

	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	private FragmentBackstackListener mFragmentBackstackListener;
	private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();
	
	private TextView configure_presence_info; 
	
	/**
	 * Presence state string from "extra_mode"; it is compared case-insensitively with each
	 * received rule's state and written into every uploaded rule.
	 */
	private String mode;
	/**
	 * From "extra_presence"; Bundle.getInt yields 0 when the key is missing, and the value is only
	 * used to look up the display text shown as title and in the info line.
	 */
	private int presenceID;
	private String presence;
	
	private RelativeLayout progress;
	
	private LinearLayout presence_configure;
	
	private PresenceRulesAction none;
	private PresenceRulesAction forward_to_number;
	private PresenceRulesAction forward_to_voicemail;
	private PresenceRulesAction silent_alert;	
	
	/**
	 * Last list delivered by the rules callback, kept so a failed upload can redraw from it; null
	 * until the first delivery.
	 */
	private ArrayList<CustomPresenceRule> rules;	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Registered here rather than with the view, so connection events reach the fragment
		// across view recreation until onDestroy.
		ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.presence_rules_configure_fragment, container , false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ownPresenceManager.addOwnPresenceChangedListener(this);
		
		Bundle args = getArguments();
		// Without arguments, mode stays null; equalsIgnoreCase(null) is false for every rule, so
		// the "clear" row ends up checked.
		if (args != null) {
			mode = args.getString("extra_mode");
			presenceID = args.getInt("extra_presence");
			presence = ResUtils.getXMPPStatusText(getActivity(), presenceID);
		}
		
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		if (activity!=null) activity.getSupportActionBar().setTitle(presence);
		
		progress = (RelativeLayout) view.findViewById(R.id.progress);
		// Options stay hidden behind the progress view until rules arrive, so no stale selection
		// can be clicked.
		progress.setVisibility(View.VISIBLE);
		
		presence_configure = (LinearLayout) view.findViewById(R.id.presence_configure);
		presence_configure.setVisibility(View.GONE);
		
		configure_presence_info = (TextView)view.findViewById(R.id.configure_presence_info);
		if (activity!=null) {
			// The presence name is wrapped in bold tags before formatting, and Html.fromHtml turns
			// the tags into styling.
			String info = activity.getString(R.string.configure_presence_info_2, "<b>"+presence+"</b>");
			configure_presence_info.setText(Html.fromHtml(info));
		}
		
		// Each row's tag is both the action string sent in an uploaded rule and the key
		// findViewWithTag uses to map a received rule back to its row.
		none = (PresenceRulesAction) view.findViewById(R.id.none);
		none.setTitle(R.string.presence_rule_none);
		none.setAction(4);
		none.setTag("clear");
		none.setOnClickListener(this);
		
		forward_to_number = (PresenceRulesAction) view.findViewById(R.id.forward_to_number);
		forward_to_number.setTitle(R.string.presence_rule_forward_to_number);
		forward_to_number.setAction(0);
		forward_to_number.setTag("forwardtonumber");
		forward_to_number.setOnClickListener(this);
		
		forward_to_voicemail = (PresenceRulesAction) view.findViewById(R.id.forward_to_voicemail);
		forward_to_voicemail.setTitle(R.string.presence_rule_forward_to_voicemail);
		forward_to_voicemail.setAction(1);
		forward_to_voicemail.setTag("forwardtovoice");
		forward_to_voicemail.setOnClickListener(this);
		
		silent_alert = (PresenceRulesAction) view.findViewById(R.id.silent_alert);
		silent_alert.setTitle(R.string.presence_rule_silent_alert);
		silent_alert.setAction(2);
		silent_alert.setTag("silentalert");
		silent_alert.setOnClickListener(this);

		// The listener is set before the request so the reply has a receiver.
		ClientCommonApplication.getInstance().getXmppManager().setCustomPresenceRulesListener(this);
		ClientCommonApplication.getInstance().getXmppManager().getCustomPresenceRules();		
	}	
	
	@Override
	public void onDestroy() {
		ClientCommonApplication.getInstance().getConnectionManager().removeConnectionEventListener(this);
		ClientCommonApplication.getInstance().getXmppManager().removeCustomPresenceRulesListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		ownPresenceManager.removeOwnPresenceChangedListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {

		if (v.equals(none) || v.equals(forward_to_number) || v.equals(forward_to_voicemail) || v.equals(silent_alert)) {
			// Forwarding to a number needs a parameter; without one, the dialog opens and nothing
			// is uploaded.
			if (v.equals(forward_to_number) && !forward_to_number.hasParam()) {
				((PresenceRulesAction) v).showParamDialog();
			} else {			
				// This list only shadows the field of the same name, which keeps the last list
				// received. It holds a single rule for the current mode only.
				ArrayList<CustomPresenceRule> rules = new ArrayList<CustomPresenceRule>();
				// The rule takes this fragment's mode, the clicked row's tag as action and the
				// row's current parameter.
				CustomPresenceRule rule = new CustomPresenceRule();
				rule.setPresenceState(mode);
				rule.setAction((String) ((PresenceRulesAction) v).getTag());
				rule.setParam(((PresenceRulesAction) v).getParam());
				rules.add(rule);
				// Progress stays up until onCustomPresenceRulesDataReceived runs again, which the
				// upload-failure path triggers directly.
				progress.setVisibility(View.VISIBLE);
				presence_configure.setVisibility(View.GONE);
				ClientCommonApplication.getInstance().getXmppManager().setCustomPresenceRules(rules);
			}
		}
	}
	
	/**
	 * Radio-style selection: all four rows are cleared first, so at most one is checked; a null
	 * argument leaves none checked.
	 */
	private void checkAction(PresenceRulesAction v) {
		none.setChecked(false);
		forward_to_number.setChecked(false);
		forward_to_voicemail.setChecked(false);
		silent_alert.setChecked(false);
		if (v != null) v.setChecked(true);
	}

    public void setFragmentBackstackListener(FragmentBackstackListener listener) {
        mFragmentBackstackListener = listener;
    }
    
	@Override
	public void onPresenceChanged() {
	
		
	}
	
    /**
     * Guards every runOnUiThread call, since these callbacks can arrive after the fragment has
     * detached or the activity is closing.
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
		// The toast is posted to the UI thread because connection callbacks are not assumed to run
		// on it.
		handleConnectivityChange();
    	if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	BackgroundToast.show(getActivity(), PresenceRulesConfigureFragment.this.getString(R.string.xmpp_failed_to_connect));
                }
            });
        }		
	}

	@Override
	public void onXmppOnlyConnect() {
		handleConnectivityChange();
    	if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	BackgroundToast.show(getActivity(), PresenceRulesConfigureFragment.this.getString(R.string.xmpp_connected));
                }
            });
        }		
	}	
	
	@Override
	public void onAvatarChanged() {}	
	
	private void setRules(ArrayList<CustomPresenceRule> rules) {
		this.rules = rules;
	}

	private ArrayList<CustomPresenceRule> getRules() {
		return rules;
	}
	
	@Override
	public void onCustomPresenceRulesDataReceived(final ArrayList<CustomPresenceRule> rules) {
		// All view work is posted to the UI thread and skipped entirely once the activity is gone.
		if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	// A null list changes nothing, so progress stays visible and options hidden.
                	if (rules != null) {
						setRules(rules);						
						progress.setVisibility(View.GONE);
						presence_configure.setVisibility(View.VISIBLE);
						if (!rules.isEmpty()) {							
							// Rules before a match check "clear", and the first match checks its
							// row and stops. Example: rules [away→silentalert,
							// dnd→forwardtonumber] with mode "dnd" first checks "clear", then
							// checks the "forwardtonumber" row and gives it that rule's parameter.
							// With no match, "clear" stays checked.
							for (CustomPresenceRule customPresenceRule : rules) {
								if (customPresenceRule.getPresenceState().equalsIgnoreCase(mode)) {									
									// An action with no matching tag returns null, and
									// checkAction(null) then leaves every row unchecked.
									PresenceRulesAction action = (PresenceRulesAction)getView().findViewWithTag(customPresenceRule.getAction());
									checkAction(action);
									if (action!=null) action.setParam(customPresenceRule.getParam()); 
									break;
								} else {
									checkAction(none);
								}								
							}															
						} else {
							checkAction(none);
						}																	
                	}
                }
            });
        }
	}

	@Override
	public void onCustomPresenceRulesDataUploadFailed() {
		if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	Toast.makeText(getActivity(), R.string.presence_rules_save_error, Toast.LENGTH_SHORT).show();
                	// Redraws from the last received list so the checked row matches server state
                	// again; if nothing was ever received, progress stays shown.
                	onCustomPresenceRulesDataReceived(getRules());
                }
            });
        }				
	}		
	

}
