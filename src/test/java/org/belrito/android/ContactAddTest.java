package org.belrito.android;

import static org.belrito.android.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.XmppServer;
import com.belrito.xmpp.android.extended.Group;

import java.util.Arrays;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactAddTest {

    private ClientCommonApplication app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = ClientCommonApplication.getInstance();
        // The user name and domain are both needed: bare ids are completed with x.com, and an id
        // equal to the user's own is refused.
        XmppServer.getInstance().addAccount("me@x.com");
        setPrefs("xmpp_user_name", "me@x.com", "xmpp_domain", "x.com");
    }

    private void login() {
        // The connectivity broadcast is what makes the client sign in to messaging with the prefs
        // set above.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private void start(String action) {
        Intent intent = new Intent(app, MainActivity.class).putExtra(ContactAddFragment.EXTRA_ACTION, action);
        // start replaces the activity field, so later helpers act on the newest screen.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private String add(String messagingId, String name) {
        ((EditText) activity.findViewById(R.id.chat_id)).setText(messagingId);
        ((EditText) activity.findViewById(R.id.displayname)).setText(name);
        activity.findViewById(R.id.ok).performClick();
        return toast();
    }

    private ContactInfo stored(String xmppUri) {
        return app.getXmppContactManager().findContactByXmppUri(xmppUri);
    }

    @Test
    public void addsAContactOnceThenCloses() throws Exception {
        login();
        start(ContactAddFragment.ACTION_ADD_IM);
        add("Ann", "Ann Smith");
        waitUntil(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.contact_added), toast());
        assertEquals("Ann Smith", stored("ann@x.com").getDisplayName());

        start(ContactAddFragment.ACTION_ADD_IM);
        // A second add of the same id is refused with a message that names the id.
        assertEquals("ann is already in your contacts", add("ann", "Ann"));
        // An id that already has a domain keeps it.
        add("bea@y.org", "Bea");
        waitUntil(() -> stored("bea@y.org") != null);
    }

    @Test
    public void addsAConference() throws Exception {
        login();
        start(ContactAddFragment.ACTION_ADD_CONFERENCE);
        // Conference mode hides the id and home phone fields, so add passes an empty id.
        assertEquals(View.GONE, activity.findViewById(R.id.chat_id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.homePhoneEditText).getVisibility());
        ((EditText) activity.findViewById(R.id.confNumberEditText)).setText("5557000");
        ((EditText) activity.findViewById(R.id.pin1EditText)).setText("1234");
        add("", "Weekly");
        waitUntil(() -> activity.isFinishing());
        // Element 0 is the first entry in the account's address book, which here is the conference
        // just added.
        ContactInfo conference = XmppServer.getInstance().getAddressBook("me@x.com").get(0);
        assertTrue(conference.isConference());
        assertEquals("5557000", conference.getConferenceNumber());

        start(ContactAddFragment.ACTION_ADD_CONFERENCE);
        ((EditText) activity.findViewById(R.id.confNumberEditText)).setText("5557001");
        // A second conference is added without a PIN, and both are kept.
        add("", "Standup");
        waitUntil(() -> activity.isFinishing());
        assertEquals(2, XmppServer.getInstance().getAddressBook("me@x.com").size());
    }

    @Test
    public void eachRefusalHasItsToast() throws Exception {
        // The first two refusals run before any login. An empty id asks for contact information,
        // and a bare id gives the xmppremind toast.
        start(ContactAddFragment.ACTION_ADD_IM);
        assertEquals(activity.getString(R.string.please_input_contact_information), add("", "Nobody"));
        assertEquals(activity.getString(R.string.xmppremind), add("cid", "Cid"));
        setPrefs("xmpp_user_name", "");
        // With the user name cleared, even a SIP id is refused, with a message that names the
        // contact.
        assertEquals("cid can't be added while messaging is off", add("sip:cid@x.com", "Cid"));
        setPrefs("xmpp_user_name", "me@x.com");
        login();
        // After login, an id with a space or with two '@' is refused as invalid.
        assertEquals(activity.getString(R.string.invalidcontactname), add("c d", "Cid"));
        assertEquals(activity.getString(R.string.invalidcontactname), add("cid@x@y", "Cid"));
        // "ME" names the user's own account and is refused, so case does not matter in this
        // comparison.
        assertEquals(activity.getString(R.string.contactownerremind), add("ME", "Me"));
        // A display name of 101 characters is refused as too long.
        char[] longName = new char[101];
        Arrays.fill(longName, 'n');
        assertEquals(activity.getString(R.string.contactdisplaynametoolong), add("cid", new String(longName)));
        // An address book with schema version 3 is refused. After all of these refusals, nothing
        // is stored for cid.
        XmppServer.getInstance().setAddressBookSchemaVersion(3);
        assertEquals(activity.getString(R.string.address_book_schema_error), add("cid", "Cid"));
        assertNull(stored("cid@x.com"));
    }

    @Test
    public void leavingTheIdCompletesItsDomainAndCancelCloses() {
        start(ContactAddFragment.ACTION_ADD_IM);
        EditText id = (EditText) activity.findViewById(R.id.chat_id);
        id.setText("dan");
        id.getOnFocusChangeListener().onFocusChange(id, false);
        assertEquals("dan@x.com", id.getText().toString());
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupListShowsGroupNames() {
        // Builds the adapter on its own, with the application as its context and a plain
        // FrameLayout as parent. Both the row view and the drop-down view are TextViews that show
        // the group name at the given position.
        ContactAddFragment.GroupListAdapter groups = new ContactAddFragment.GroupListAdapter(app,
                Arrays.asList(new Group("Friends"), new Group("Work")));
        FrameLayout parent = new FrameLayout(app);
        assertEquals("Work", ((TextView) groups.getView(1, null, parent)).getText().toString());
        assertEquals("Friends", ((TextView) groups.getDropDownView(0, null, parent)).getText().toString());
    }
}
