/*
 * Shows a form for adding one contact or, in conference mode, one conference entry, and checks the
 * input before handing it to a ContactTask. onCreate picks the mode from the fragment arguments.
 * onCreateView binds the fields and prefills them from the host activity's intent. onViewCreated,
 * which runs after onCreateView has assigned the fields, hides the messaging and home-phone rows
 * for conferences. When the messaging field loses focus, its listener may complete the address
 * with a domain. On OK, onClick runs an ordered chain of checks that each stop with a toast, and
 * onDestroy dismisses the dialog of any task it started.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.util.UsernameDomainItem;

import java.util.List;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactAddFragment extends BaseFragment implements View.OnClickListener {
    
    private static final String TAG = "ContactAddActivity";
    public static final String EXTRA_NUMBER = "extra_number";
    public static final String EXTRA_NAME = "extra_name";
    /**
     * Argument key read in onCreate; only the value ACTION_ADD_CONFERENCE turns on conference
     * mode, and any other value or no value gives the contact form.
     */
    public static String EXTRA_ACTION = "extra_action";
    public static String ACTION_ADD_IM = "action_add_im";
    public static String ACTION_ADD_CONFERENCE = "action_add_conference";
    
    /**
     * onClick rejects display names longer than this; a name of exactly 100 characters is
     * accepted.
     */
    public final static int CONTACT_DISPLAYNAME_MAXLENGTH = 100; 
    
    private EditText editMessagingId;
    private EditText editDisplayName;
    private EditText homeNumberEditText;
    private EditText confNumberEditText;
    private EditText pin1EditText;
    private EditText pin2EditText;
    private EditText webUrlEditText;
    /**
     * Set once in onCreate and stays false when the fragment has no arguments.
     */
    private boolean isConference;
    /**
     * Handed to the base class through getFocusPool.
     */
    private LinearLayout focusPool;
    /**
     * Null until OK passes every check; kept so onDestroy can dismiss its dialog.
     */
    private ContactTask contactTask;
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the host is asked to pop this fragment, and the mode is left as a
        // plain contact.
        if (bundle == null) {
            Activity activity = getActivity();
            if (activity instanceof FragmentBackstackListener) {
                FragmentBackstackListener listener = (FragmentBackstackListener) activity;
                listener.onFragmentPopBackStack();
            }
            return;
        }
        String action = bundle.getString(EXTRA_ACTION);
        isConference = ACTION_ADD_CONFERENCE.equals(action);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields used here are non-null only because onCreateView has already inflated and
        // bound them.
        if(isConference) {
            homeNumberEditText.setVisibility(View.GONE);
            editMessagingId.setVisibility(View.GONE);
            view.findViewById(R.id.instant_messaging_id_textview).setVisibility(View.GONE);
            view.findViewById(R.id.homePhoneTextView).setVisibility(View.GONE);
        }
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_add_fragment, container, false);
        if (view != null) {
            focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
            view.findViewById(R.id.edit_single_contact).setVisibility(View.VISIBLE);
            view.findViewById(R.id.display_phone_book_list).setVisibility(View.GONE);
            editDisplayName = (EditText) view.findViewById(R.id.displayname);
            homeNumberEditText = (EditText) view.findViewById(R.id.homePhoneEditText);
            confNumberEditText = (EditText) view.findViewById(R.id.confNumberEditText);
            pin1EditText = (EditText) view.findViewById(R.id.pin1EditText);
            pin2EditText = (EditText) view.findViewById(R.id.pin2EditText);
            webUrlEditText = (EditText) view.findViewById(R.id.webUrlEditText);
            // Always hidden, but onClick still reads its text and passes it to ContactTask.
            webUrlEditText.setVisibility(View.GONE);
            
            editMessagingId = (EditText) view.findViewById(R.id.chat_id);
            setupMessagingIdLostFocusListener(editMessagingId);
            Button buttonOk = (Button) view.findViewById(R.id.ok);
            Button buttonCancel = (Button) view.findViewById(R.id.cancel);
            buttonOk.setOnClickListener(this);
            buttonCancel.setOnClickListener(this);
            // Prefill values come from the host activity's intent, not from the fragment
            // arguments.
            Intent intent = getActivity().getIntent();
            String number = intent.getStringExtra(EXTRA_NUMBER);
            if (!TextUtils.isEmpty(number)) {
                // The passed number goes into the messaging id field, not a phone field; setText
                // does not fire the focus listener, so no domain is added here.
                editMessagingId.setText(number);
            }
            String name = intent.getStringExtra(EXTRA_NAME);
            if (!TextUtils.isEmpty(name)) {
                editDisplayName.setText(name);
            }
            
        }
        return view;
    }
    
	private void setupMessagingIdLostFocusListener(final EditText _editMessagingId) {
		if (_editMessagingId != null) {
		    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Append the default domain once the field loses focus
                    String username = null;
                    // While the field is gaining focus, username stays null, so only the log
                    // branch runs.
                    if (!hasFocus) {
                        username = _editMessagingId.getText().toString();
                    }
                    if (TextUtils.isEmpty(username)) {
                        Log.i(TAG,
                                "setupMessagingIdLostFocusListener()#onFocusChange()#    username is empty");
                    }
                    else {
                        UsernameDomainItem usernameDomainItem = new UsernameDomainItem(username);
                        String userPart = usernameDomainItem.getUsername();

                        if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                            if (!usernameDomainItem.hasDomain()) {
                                addDefaultDomain(userPart);
                            }
                        }
                    }
                }

                private void addDefaultDomain(String userPart) {

                    String user = ClientCommonApplication.getInstance().getUCConfiguration()
                            .getXmppUserName();
                    String defaultXmppDomain = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppDomain();

                    // The text after the first '@' of the own XMPP username takes priority over
                    // the configured XMPP domain.
                    if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
                        defaultXmppDomain = user.substring(user.indexOf('@') + 1);
                    }

                    String newUserName = userPart + "@" + defaultXmppDomain;
                    _editMessagingId.setText(newUserName);
                }
            };
            _editMessagingId.setOnFocusChangeListener(onFocusChangeListener);

		}
	}

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns: empty input,
     * XMPP state, allowed characters, address format, domain completion, own address, an existing
     * contact, then display name length.
     */
    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        // Ignores clicks once the fragment has lost its activity.
        if(activity == null || isDetached()){
            return;
        }
        
        //Preconditions
        if (v.getId() == R.id.cancel) {
            hideKeyboard();
            if (activity instanceof FragmentBackstackListener) {
                FragmentBackstackListener listener = (FragmentBackstackListener) activity;
                listener.onFragmentPopBackStack();
                return;
            }
        }

        if (v.getId() != R.id.ok) {
            return;
        }
        hideKeyboard();
        //Extract new contact details
        String messagingId = editMessagingId.getText().toString().toLowerCase();
        String homePhoneNumber = homeNumberEditText.getText().toString();
        String confPhoneNumber = confNumberEditText.getText().toString();
        String pin1 = pin1EditText.getText().toString();
        String pin2 = pin2EditText.getText().toString();
        String webUrl = webUrlEditText.getText().toString();

        // At least one of messaging id, conference number or home number is required; the PIN
        // fields do not count.
        if (TextUtils.isEmpty(messagingId) && TextUtils.isEmpty(confPhoneNumber) && TextUtils.isEmpty(homePhoneNumber)) {
            if(isConference) {
                Toast.makeText(activity, getString(R.string.please_input_conference_information), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(activity, getString(R.string.please_input_contact_information), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        //Messaging ID is required only to add contact. It is not required when we need to add conferences.
        boolean xmppEnabled = ClientCommonApplication.getInstance().isXmppEnabled();
        // Messaging id checks run only when an id was typed, so an entry with phone numbers only
        // skips straight to the display name check.
        if(!TextUtils.isEmpty(messagingId)) {
            if (!xmppEnabled) {
                String addFalse = null;
                try {
                    // If building the identity throws, the message falls back to the variant
                    // without an id.
                    String id = ContactUtils.getContactIdentity(messagingId);
                    addFalse = activity.getString(R.string.contact_addfalse, id);
                } catch (Exception e) {
                    addFalse = activity.getString(R.string.contact_addfalse);
                }
                Toast.makeText(activity, addFalse, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!ClientCommonApplication.getInstance().getXmppManager().hasConfirmedParams()) {
                Toast.makeText(activity, getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();
                return;
            }
            // The whole id must consist of letters, digits and + = @ : # $ % ^ & . _ - *; for
            // example, "bob smith" fails because of the space.
            Pattern p = Pattern.compile("^[A-Za-z0-9+=@:#$%^&._\\-*]+$");
            if (!p.matcher(messagingId).find()) {
                Toast.makeText(activity, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
                return;
            }
            // Validate MessagingId
            if (messagingId.indexOf('@') > 0) {
                if (!(StringUtils.isMatchEMail(messagingId) || StringUtils.isMatchSipUri(messagingId))) {
                    Toast.makeText(activity, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Add domain for messaging id
            if (xmppEnabled) {
                // Ids with no '@' or a leading '@' are completed with the same domain rule the
                // focus listener uses, formatted through the uri string resource.
                if (messagingId.indexOf('@') <= 0) {
                    String user = ClientCommonApplication.getInstance().getUCConfiguration()
                            .getXmppUserName();
                    String defaultXmppDomain = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppDomain();

                    if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
                        defaultXmppDomain = user.substring(user.indexOf('@') + 1);
                    }

                    messagingId = getString(R.string.uri, messagingId, defaultXmppDomain);
                }
          
                UCConfiguration config = ClientCommonApplication.getInstance()
                        .getUCConfiguration();
                String username = config.getXmppUserName();
                // Adding one's own XMPP address is refused; the comparison ignores case.
                if (messagingId.equalsIgnoreCase(username)) {
                    Toast.makeText(activity, getString(R.string.contactownerremind), Toast.LENGTH_SHORT)
                    .show();
                    return;
                }
            } 
            else {
                //SIP
                messagingId = getSipUri(messagingId);
                String ownSipUri = getOwnSipUri();

                if (messagingId.equalsIgnoreCase(ownSipUri)) {
                    Toast.makeText(activity, getString(R.string.contactownerremind), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
            //Check if contact Already Exists
            boolean contactExists = (xmppEnabled && ClientCommonApplication.getInstance().getXmppContactManager()
                    .findContactByXmppUri(messagingId) != null);
            
            if (contactExists) {
                String searchExistsError = null;
                try {
                    String typedMessagingId = editMessagingId.getText().toString().toLowerCase();
                    searchExistsError = getString(R.string.search_exists, typedMessagingId);
                } catch (Exception e) {
                    searchExistsError = getString(R.string.search_exists);
                }
                Toast.makeText(activity, searchExistsError, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        //Messaging id OK, validate display name
        String displayName = editDisplayName.getText().toString();
        // Counted in UTF-16 chars by String.length.
        if(displayName.length() > CONTACT_DISPLAYNAME_MAXLENGTH){
            Toast.makeText(activity, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
            return;
        }
        //Show Spinner for next steps
        if(ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()){
            // messagingId may be empty here when only phone numbers were given.
            contactTask = new ContactTask(activity, messagingId, displayName, homePhoneNumber, confPhoneNumber, pin1, pin2, webUrl, isConference);
            contactTask.execute();
        }else{
            BackgroundToast.show(activity, activity.getString(R.string.address_book_schema_error));
        }
    }
    
    
    @Override
    public void onDestroy() {
        // Dismisses any progress dialog before the fragment goes away.
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        super.onDestroy();
    }
    
    
    /**
     * Adapter for group list
     */
    public static class GroupListAdapter extends ArrayAdapter<Group> {
        /**
         * The same list passed to the superclass; getView and getDropDownView index it by
         * position, so it must stay in step with the adapter contents.
         */
        private List<Group> groups;

        /**
         * Uses the platform spinner row layouts, whose root is a TextView, which the casts below
         * depend on.
         */
        public GroupListAdapter(Context context, List<Group> groups) {
            super(context, android.R.layout.simple_spinner_item, groups);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.groups = groups;
        }

        /**
         * Replaces the default label with the group's name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }

        /**
         * Applies the same name labelling to the dropdown rows.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }

    }
    
    /**
     * Builds the user's own address from the configured SIP user name through getSipUri.
     */
    private String getOwnSipUri() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        String sipUserName = config.getSipUserName();
        return getSipUri(sipUserName);
    }

    /**
     * Adds "sip:" unless that text appears anywhere, and "@" plus the configured domain unless an
     * '@' is present; for example, "1234" becomes "sip:1234@" followed by the domain.
     */
    private String getSipUri(String sipUri) {
        if (!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }
        if (!sipUri.contains("@")) {
            sipUri += "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }
        return sipUri;
    }

    /**
     * Gives the base class the container bound in onCreateView; it is null before the view exists.
     */
    @Override
    protected View getFocusPool() {
        return focusPool;
    }
}
