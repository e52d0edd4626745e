package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.XmppServer;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Stores a contact or a conference in the address book, behind a progress dialog.
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final ContactInfo entry;
    private ProgressDialog dialog;

    public ContactTask(Activity activity, String messagingId, String displayName, String homePhoneNumber,
            String confPhoneNumber, String pin1, String pin2, String webUrl, boolean isConference) {
        this.activity = activity;
        entry = new ContactInfo(displayName, homePhoneNumber, messagingId, confPhoneNumber, pin1, pin2, webUrl, isConference);
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(activity, null, activity.getString(R.string.saving), true, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().addContact(entry);
            return true;
        } catch (XmppServer.RefusedException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean stored) {
        dismissDialog();
        if (activity.isFinishing()) {
            return;
        }
        if (stored) {
            Toast.makeText(activity, R.string.contact_added, Toast.LENGTH_SHORT).show();
            if (activity instanceof FragmentBackstackListener) {
                ((FragmentBackstackListener) activity).onFragmentPopBackStack();
            }
        } else {
            Toast.makeText(activity, R.string.contact_add_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
