/*
 * Shows the in-call screen for a call handled by the XSI call manager, which this fragment
 * registers with as UI listener in onCreate and leaves in onDestroy. The caller details, the
 * waiting call and the grid buttons are redrawn from the manager's current and background calls in
 * onResume and on every onCallsUpdated or onOperationFailed callback. Grid presses arrive in
 * onCallFunctionEvent and either call the manager directly or open IncallContactChooserActivity
 * through the parent fragment. The chosen number comes back in onActivityResult, keyed by request
 * codes 2, 3 and 4. Most operations show a modal progress dialog that the next update callback or
 * a 30-second timeout clears.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.IncallContactChooserActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.XsiCallFunctionManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.IncallGrid;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Acts as click listener for the hang-up button, as XSI call event listener for the call manager,
 * and as function listener for the button grid.
 */
public class XsiCallFragment extends BaseFragment implements
		View.OnClickListener, XsiCallEventsListener, CallFunctionEventListener {
	
	protected static final String TAG = Log.getTagUI(XsiCallFragment.class);
	protected static final String SUB_TAG = "[xsi-call-fragment] ";
	
	/**
	 * Command values carried by the transfer dialog items and matched in onItemClick.
	 */
	protected static final int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
	protected static final int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;
	
		/**
		 * Handler for the spinner timeout: showCallOperationSpinner posts message 0 delayed by 30
		 * seconds, and any message that arrives dismisses the spinner.
		 */
		private Handler callOperationSpinnerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, SUB_TAG + "callOperationSpinnerHandler Message arrived.");
			dismissCallOperationSpinner();
		}
	};

	
	/**
	 * Fetched in the constructor so it is ready before onCreate registers the UI listener.
	 */
	private ClientCommonApplication app;
	private TextView participantCount;
	private TextView tv_displayName;
	private TextView tv_displayNumber;
	private TextView tv_callClock;
	private TextView tv_callStatus;
	/**
	 * A new dialog is created on each show, and the field is set to null once it has been
	 * dismissed.
	 */
	private ProgressDialog callOperationSpinner;

	/**
	 * Holds at most one background-call row and is only filled on phones.
	 */
	private LinearLayout waiting_calls_layout;
	/**
	 * Returned to BaseFragment through getFocusPool.
	 */
	private LinearLayout focusPool;
	
	/**
	 * Singleton that decides which grid functions are visible; it is set in onCreate, before
	 * onViewCreated hands it to the grid.
	 */
	private XsiCallFunctionManager callFunctionManager;


	private ImageView icon_avatar;


	private Button btn_call_hangup;

	private IncallGrid incallGrid;


	public XsiCallFragment() {
		app = ClientCommonApplication.getInstance();
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here rather than in onResume means callbacks can arrive while the view is
		// gone, which is why the view-touching callbacks go through runOnUiThreadIfAttached.
		app.getXsiCallManager().setUIListener(this);
		callFunctionManager = XsiCallFunctionManager.getInstance();
		FragmentUtils.hideActionBarIfPhone(getActivity(), this);
	}

	@Override
	public void onDestroy() {
		// Unregisters before the base teardown so the manager holds no listener for a destroyed
		// fragment.
		app.getXsiCallManager().removeUIListener();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Log.d(TAG, SUB_TAG + "onViewCreated()#started");
		tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
		tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
		participantCount = (TextView) view.findViewById(R.id.participant_count);
		tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
		tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);
		waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
		icon_avatar = (ImageView) view.findViewById(R.id.icon_avatar);
		btn_call_hangup = (Button) view.findViewById(R.id.btn_call_hangup);
		btn_call_hangup.setOnClickListener(this);
		focusPool = (LinearLayout) view.findViewById(R.id.focusPool);

		incallGrid = (IncallGrid) view
				.findViewById(R.id.gridControls);
		// initView needs callFunctionManager, which onCreate has already set because onCreate runs
		// before onViewCreated.
		incallGrid.initView(callFunctionManager);
		incallGrid.setCallFunctionEventListener(this);

		
		LinearLayout transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);
		// The shared call layout's transfer controls are not used on this screen, and the overflow
		// button is INVISIBLE so it still keeps its layout space.
		transferCallControls.setVisibility(View.GONE);
		
		ImageButton callOverflow = (ImageButton) view.findViewById(R.id.callOverflow);
		callOverflow.setVisibility(View.INVISIBLE);
		
		View leftMargin = view.findViewById(R.id.leftMargin);
		View rightMargin = view.findViewById(R.id.rightMargin);
		View paddingMobile = view.findViewById(R.id.paddingMobile);
		
		// The call-quality slot is reused to show a fixed XSI call icon.
		ImageView xsiIndicator = (ImageView) view.findViewById(R.id.call_quality);
		xsiIndicator.setImageResource(R.drawable.xsi_call);
		xsiIndicator.setVisibility(View.VISIBLE);
		
		// On tablets the side margins frame the content; on phones the mobile padding takes their
		// place.
		if (app.isTablet()) {
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		} else {
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the manager's state each time the screen comes back; if there is no current
		// call, rebuildCalls ends the call instead.
		rebuildCalls(app.getXsiCallManager().getCurrentCall(), app.getXsiCallManager().getBackgroundCall());
	}
	
	@Override
	protected View getFocusPool() {
		return focusPool;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		XsiCall currentCall = app.getXsiCallManager().getCurrentCall();
		// With no current call or no attached activity, the result is dropped and only the spinner
		// is cleared.
		if (currentCall == null || getActivity() == null || isDetached()) {
			dismissCallOperationSpinner();
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			boolean allowed = true;
			String number = data.getStringExtra("extra_number");
			// stripSeparators keeps only dialable characters, so "+1 (555) 123-4567" becomes
			// "+15551234567".
			final String confirmedNumber = PhoneNumberUtils
					.stripSeparators(SipSimpleUtils.partialStripSipUri(number));

			String currentCallerNumber = getNumberWithoutPrefix(currentCall);
			// Blocks any operation aimed at the party already on the current call by comparing
			// both numbers after identity lookup and separator stripping.
			if (currentCallerNumber != null
					&& PhoneNumberUtils.stripSeparators(
							ContactUtils.getContactIdentity(
									currentCallerNumber)).equals(
							PhoneNumberUtils.stripSeparators(
									ContactUtils.getContactIdentity(
											confirmedNumber)))) {

				allowed = false;
				Toast.makeText(app,
						R.string.operation_not_allowed_for_the_same_caller,
						Toast.LENGTH_SHORT).show();

			}

			if (allowed) {
				switch (requestCode) {
				// When manager call control is on, the manager starts the call with the normalized
				// number; otherwise a regular voice call is placed through CallHelper with the raw
				// number.
				case 3:
					if (app.getXsiCallManager().isCallControlEnabled()) {
						showCallOperationSpinner(getString(R.string.dialing));
						app.getXsiCallManager().startNewCall(confirmedNumber);
					} else {
						CallHelper callHelper = new CallHelper(getActivity());
						callHelper.makeVoiceCall(number, 4);
					}
					break;
				// Same split as case 3, but with call control the chosen number is added to the
				// current call as a participant.
				case 4:
					if (app.getXsiCallManager().isCallControlEnabled()) {
						showCallOperationSpinner(getString(R.string.conferencing));
						app.getXsiCallManager().startAddParticipantCall(confirmedNumber);
					} else {
						CallHelper callHelper = new CallHelper(getActivity());
						callHelper.makeVoiceCall(number, 4);
					}
					break;
				// With a waiting call, the chosen number receives a direct transfer; without one,
				// the chooser's RESULT_EXTRA picks between a new call and a transfer, and any
				// other value does nothing.
				case 2:
					if (app.getXsiCallManager().hasBackgroundCall()) {
						// Don't ask, just transfer
						showCallOperationSpinner(getString(R.string.transferring));
						app.getXsiCallManager().startDirectTransfer(confirmedNumber);
					} else {
						// No waiting call
						int transferOperation = data.getIntExtra(
								"RESULT_EXTRA",
								0);
						if (transferOperation == IncallContactChooserActivity.RESULT_CALL) {
							if (app.getXsiCallManager().isCallControlEnabled()) {
								showCallOperationSpinner(getString(R.string.dialing));
								app.getXsiCallManager().startNewCall(confirmedNumber);
							} else {
								CallHelper callHelper = new CallHelper(getActivity());
								callHelper.makeVoiceCall(number, 4);
							}
						} else if (transferOperation == IncallContactChooserActivity.RESULT_TRANSFER) {
							showCallOperationSpinner(getString(R.string.transferring));
							app.getXsiCallManager().startDirectTransfer(confirmedNumber);
						}

					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Dispatches grid button presses; unknown ids are ignored.
	 */
	@Override
	public void onCallFunctionEvent(int functionId) {
		switch (functionId) {
		case XsiCallFunctionManager.SWAP:
			swap();
			break;
		case XsiCallFunctionManager.MERGE:
			merge();
			break;
		case XsiCallFunctionManager.HOLD:
			toggleHold();
			break;
		case XsiCallFunctionManager.ADD_PARTICIPANT:
			initAddParticipant();
			break;
		case XsiCallFunctionManager.TRANSFER:
			initTransfer();
			break;
		case XsiCallFunctionManager.CONFERENCE:
			initConference();
			break;
		default:
			break;
		}
	}

	private void initAddParticipant() {
		// With a waiting call, that call is joined in without asking for a number; otherwise the
		// chooser is opened and the result is handled in onActivityResult case 4.
		if (app.getXsiCallManager().hasBackgroundCall()) {
			addParticipant();
		} else {
			Intent intent = new Intent(app,
					IncallContactChooserActivity.class);
			intent.putExtra("requestCode", 4);
			intent.putExtra("is_xsi_call", true);
			getParentFragment().startActivityForResult(intent,
					4);
		}
	}
	
	private void merge() {
		showCallOperationSpinner(getString(R.string.merging));
		app.getXsiCallManager().merge();
	}
	
	private void initConference() {
		Intent intent = new Intent(app,
				IncallContactChooserActivity.class);
		intent.putExtra("requestCode", 3);
		intent.putExtra("is_xsi_call", true);
		// The result is handled in onActivityResult case 3, which starts a new call rather than
		// joining.
		getParentFragment().startActivityForResult(intent, 3);
	}

	private void addParticipant() {
		showCallOperationSpinner(getString(R.string.conferencing));
		app.getXsiCallManager().addParticipant();
	}

	private void swap() {
		showCallOperationSpinner(getString(R.string.swapping));
		app.getXsiCallManager().swap();
	}

	private void initTransfer() {
		// With a waiting call, a dialog offers a transfer to that call or to a new number; without
		// one, the chooser opens directly with request code 2.
		if (app.getXsiCallManager().hasBackgroundCall()) {
			// present options
			final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
			Activity activity = getActivity();
			if (activity == null || isDetached()) {
				return;
			}

			
			String transferInfoToBackgroundCall;
			XsiCall backgroundCall = app.getXsiCallManager().getBackgroundCall();
			// If building the message with the background call's name throws, the variant of the
			// string without an argument is used.
			try {
				 transferInfoToBackgroundCall = getString(R.string.transfer_to_user, backgroundCall.getName());
			} catch (Exception ex) {
				 transferInfoToBackgroundCall = getString(R.string.transfer_to_user);
			}
			
			// A background conference cannot be a transfer target, so only the new-number option
			// is shown then.
			if (!backgroundCall.isConference()) {
				items.add(new DialogListItem(transferInfoToBackgroundCall,
						CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
			}
			items.add(new DialogListItem(getString(R.string.transfer_to_new),
					CALLOPTION_ITEM_TRANSFER_TO_NEW));

			final DialogListAdapter adapter = new DialogListAdapter(activity,
					items);
			ListView list = new ListView(activity);
			list.setDivider(getResources().getDrawable(
					R.color.listitem_divider_color));
			list.setDividerHeight(1);
			list.setCacheColorHint(getResources().getColor(
					R.color.listview_background));
			list.setAdapter(adapter);
			ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
			builder.setTitle(R.string.transfer).setContentView(list)
					.setCancelable(true).setCanceledOnTouchOutside(true);
			final ThemedAlertDialog dialog = builder.build();
			// Either choice dismisses the dialog after its action has been started.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int command = adapter.getItem(position).getCommand();
					switch (command) {
					case CALLOPTION_ITEM_TRANSFER_TO_EXISTING:
						showCallOperationSpinner(getString(R.string.transferring));
						app.getXsiCallManager().startTransferToBackgroundCall();
						break;
					case CALLOPTION_ITEM_TRANSFER_TO_NEW:
						Intent intent = new Intent(app, IncallContactChooserActivity.class);
						intent.putExtra("requestCode", 2);
						intent.putExtra("is_xsi_call", true);
						// Tells the chooser a waiting call exists; onActivityResult case 2 then
						// sees hasBackgroundCall and transfers directly.
						intent.putExtra("has_background_calls", true);
						getParentFragment().startActivityForResult(intent,
								2);
						break;
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			// no waiting call
			Intent intent = new Intent(app,
					IncallContactChooserActivity.class);
			intent.putExtra("requestCode", 2);
			intent.putExtra("is_xsi_call", true);
			getParentFragment().startActivityForResult(intent, 2);
		}
		
	}

	/**
	 * Unlike the other operations, this one shows no spinner; the grid button itself signals the
	 * pending change.
	 */
	private void toggleHold() {
		// The hold button stays disabled until onHoldStateChanged sets its state again.
		incallGrid.setButtonEnabled(XsiCallFunctionManager.HOLD, false);
		app.getXsiCallManager().toggleHold();
	}
	
	private void rebuildCalls(XsiCall currentCall, XsiCall backgroundCall) {
		
		// A missing current call ends the call and skips the view updates entirely.
		if (currentCall == null) {
			
			/* When currentCall is null, end the current call. */
			app.getXsiCallManager().endCall();															
			return;
		}
		
		populateCallParticipantInfo(currentCall);
		rebuildBackgroundCalls(backgroundCall);
		refreshIncallGridButtons(currentCall);
		// Runs after incallGrid.rebuild so the hold button's selection, enablement and title are
		// applied to the rebuilt grid.
		onHoldStateChanged(currentCall);
	}

	private void populateCallParticipantInfo(XsiCall call) {
		String displayName = call.getName();
		// Without a name, the number moves to the name line and the number line is blanked. For
		// example, name "" and address "sip:1234@host" display "1234@host" on top.
		if (TextUtils.isEmpty(displayName)) {
			tv_displayName.setText(getNumberWithoutPrefix(call));
			tv_displayNumber.setText("");
		} else {
			tv_displayName.setText(displayName);
			tv_displayNumber.setText(getNumberWithoutPrefix(call));
		}
	
		if (call.isConference()) {
			icon_avatar.setVisibility(View.VISIBLE);
			icon_avatar.setImageResource(R.drawable.call_btn_participants);
		} else {
			icon_avatar.setVisibility(View.INVISIBLE);
		}
	
		// While alerting, a status text replaces the clock; otherwise the clock is shown.
		if (call.isAlerting()) {
			tv_callStatus.setVisibility(View.VISIBLE);
			tv_callStatus.setText(R.string.callingnull);
			tv_callClock.setVisibility(View.GONE);
		} else {
			tv_callStatus.setVisibility(View.GONE);
			tv_callClock.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Conferences yield the localized conference label. Other calls have every "sip:" and "tel:"
	 * occurrence removed, so "tel:+4912345" becomes "+4912345"; a null or empty address is
	 * returned unchanged.
	 */
	private String getNumberWithoutPrefix(XsiCall call) {
		String address;
		if (call.isConference()) {
			address = getString(R.string.conference);
		} else {
			address = call.getAddress();
			if (!TextUtils.isEmpty(address)) {
				address = address.replace("sip:", "");
				address = address.replace("tel:", "");
			}
		}
		return address;	
	}

	
	private void rebuildBackgroundCalls(XsiCall backgroundCall) {
		Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");
		
		// Tablets leave the waiting-call area untouched; phones clear it first so it never holds
		// more than one row.
		if (!ClientCommonApplication.getInstance().isTablet()) {
			waiting_calls_layout.removeAllViews();
			if (backgroundCall == null) {
				waiting_calls_layout.setVisibility(View.GONE);
			} else {
				BackgroundCall backgroundCallView = new BackgroundCall(app);
				String name = backgroundCall.getName();
				
				// Alerting takes priority over active, and a call that is neither is shown as
				// held.
				int state = XsiCall.STATE_HELD;
				if (backgroundCall.isAlerting()) 
					state = XsiCall.STATE_ALERTING;
				else if (backgroundCall.isActive() ) 
					state = XsiCall.STATE_ACTIVE;
				
				if (TextUtils.isEmpty(name)) {
					backgroundCallView.setCurrentInfo(getNumberWithoutPrefix(backgroundCall), "", state);
				} else {
					backgroundCallView.setCurrentInfo(name, getNumberWithoutPrefix(backgroundCall), state);
				}
				
				// The call id is stored as the row's tag.
				backgroundCallView.setTag(backgroundCall.getCallId());					  
				waiting_calls_layout.addView(backgroundCallView);
				waiting_calls_layout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshIncallGridButtons(XsiCall call) {
		// Button visibility depends only on the manager's conference, background-call and
		// call-control flags; the call argument is not used, and the grid is rebuilt afterwards.
		callFunctionManager.updateVisibleFunctions(
				app.getXsiCallManager().hasConference(),
				app.getXsiCallManager().hasBackgroundCall(),
				app.getXsiCallManager().isCallControlEnabled()
				);
		incallGrid.rebuild();
	}
	
	@Override
	public void onClick(View v) {
		if (v == btn_call_hangup) {
			// The spinner is cleared by the next onCallsUpdated, by onCallEndFailed or by the
			// 30-second timeout.
			showCallOperationSpinner(getString(R.string.ending));
			app.getXsiCallManager().endCall();
		} 
	}

	@Override
	public void onHoldStateChanged(final XsiCall call) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// Remote hold is checked first: the button is disabled and selected with the
				// on-hold label. A local hold leaves it enabled and selected with the resume
				// label; otherwise it is enabled and unselected with the hold label.
				if (call.isRemotelyHeld()) {
					updateHoldUiControls(false, R.string.onhold, true);
				} else if (call.isHeld()) {
					updateHoldUiControls(true, R.string.btn_call_resume_value, true);
				} else {
					updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				}				
			}
		});
	}
	
	private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
		Log.d(TAG, SUB_TAG + "[TEST] updateHoldUiControls() enabledFlag=" 
					+ enabledFlag + " selectedFlag=" + selectedFlag+" textId=" + textId);
		incallGrid.setButtonSelected(XsiCallFunctionManager.HOLD, selectedFlag);
		incallGrid.setButtonEnabled(XsiCallFunctionManager.HOLD, enabledFlag);
		// Resource ids are positive, so a zero textId changes only the selection and enablement
		// and keeps the current title.
		if (textId > 0) {
			incallGrid.setButtonTitle(XsiCallFunctionManager.HOLD, textId);
		}
	}
	

	/**
	 * Show call spinner. It is dismissed automatically after 30 seconds
	 * if no call update arrives before that.
	 * 
	 * @param spinnerMessage
	 */
	private void showCallOperationSpinner(String spinnerMessage) {
		Log.d(TAG, SUB_TAG + "showCallOperationSpinner() " + spinnerMessage);
		
		Activity activity = getActivity();
		if (activity == null || isDetached()) {
			return;
		}

		// Not cancelable, so only a callback or the timeout can close it.
		callOperationSpinner = new ProgressDialog(activity);
		callOperationSpinner.setMessage(spinnerMessage);
		callOperationSpinner.setCancelable(false);
		callOperationSpinner.show();
		// 30 * 1000 ms = 30 seconds before message 0 forces the dismissal.
		callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30 * 1000);
	}

	/**
	 * Dismiss call operation spinner
	 */
	private void dismissCallOperationSpinner() {
		Log.d(TAG, SUB_TAG + "dismissCallOperationSpinner()");
		// Cancels the pending timeout before the attachment check, so it is removed even when the
		// fragment is detached.
		callOperationSpinnerHandler.removeMessages(0);
		if (getActivity() == null || isDetached()) {
			return;
		}
		
		// Safe to call repeatedly: a missing or already hidden dialog is left alone.
		if (callOperationSpinner == null || !callOperationSpinner.isShowing()) {
			return;
		}
		
		callOperationSpinner.dismiss();
		callOperationSpinner = null;
	}


	@Override
	public void onOperationFailed(final XsiCall currentCall, final XsiCall backgroundCall) {
		// A failed operation is handled like an update: the spinner is cleared and the screen
		// redrawn from the calls reported.
		onCallsUpdated(currentCall, backgroundCall);
	}

	@Override
	public void onCallsUpdated(final XsiCall currentCall, final XsiCall backgroundCall) {
		// Runs through runOnUiThreadIfAttached because it touches the spinner and the views.
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				dismissCallOperationSpinner();
				rebuildCalls(currentCall, backgroundCall);
			}
		});
	}


	@Override
	public void onCallEndFailed() {
		// BackgroundToast is given the application context rather than the activity.
		BackgroundToast.show(app, getString(R.string.ending_failed));
		dismissCallOperationSpinner();
	}

	@Override
	public void onTimeChanged(final String clockTime) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// The clock text arrives already formatted and is shown unchanged.
				tv_callClock.setText(clockTime);				
			}
		});
	}
	
	@Override
	public void onAcceptingNewCall() {
		// Covers the time between accepting a new call and the next calls update.
		showCallOperationSpinner(getString(R.string.answering));
	}
	
	@Override
	public void onWaitingCallTerminated() {
		Activity activity = getActivity();
		// Forwarded only when the hosting activity implements ActiveCallsUpdateListener; otherwise
		// nothing happens.
		if (activity instanceof ActiveCallsUpdateListener) {
			((ActiveCallsUpdateListener) activity).onWaitingCallTerminated();
		}
	}

}
