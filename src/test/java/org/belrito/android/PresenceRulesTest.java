package org.belrito.android;

import static org.belrito.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.fragments.PresenceRulesConfigureFragment;
import com.belrito.android.common.view.PresenceRulesAction;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.xmpp.XmppServer;
import com.belrito.xmpp.android.core.CustomPresenceRule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PresenceRulesTest {

    private PresenceRulesActivity activity;

    @Before
    public void setUp() {
        XmppServer.getInstance().addAccount("me@x.com");
        setPrefs("xmpp_user_name", "me@x.com");
        // The client must be signed in before the activity starts, because the rule screen loads
        // and saves rules through this session.
        ClientCommonApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        activity = Robolectric.setupActivity(PresenceRulesActivity.class);
    }

    private static CustomPresenceRule rule(String state, String action, String param) {
        CustomPresenceRule rule = new CustomPresenceRule();
        rule.setPresenceState(state);
        rule.setAction(action);
        rule.setParam(param);
        return rule;
    }

    private void open(int modeId) {
        activity.findViewById(modeId).performClick();
        // Pending transactions run right away, so the rule screen exists when the assertions read
        // its views.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
    }

    private String checked() {
        StringBuilder checked = new StringBuilder();
        // The ids are checked in a fixed order, so two checked actions would join their tags in
        // that order.
        for (int id : new int[] { R.id.none, R.id.forward_to_number, R.id.forward_to_voicemail, R.id.silent_alert }) {
            PresenceRulesAction action = (PresenceRulesAction) activity.findViewById(id);
            if (action.isChecked()) {
                checked.append(action.getTag());
            }
        }
        return checked.toString();
    }

    @Test
    public void listShowsTheModesAndOpensTheRuleOfOne() throws Exception {
        // On a phone, the first mode is labelled "Mobile".
        assertTrue(screenText(activity.findViewById(R.id.online)).contains("Mobile"));
        open(R.id.away);
        assertEquals("Away", activity.getSupportActionBar().getTitle());
        // With no stored rule, the away screen checks the "clear" action.
        assertEquals("clear", checked());

        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Reads OwnPresenceManager's private listeners list through reflection. After going back
        // from the rule screen, exactly one listener is expected, so the rule screen must not
        // leave its own listener behind.
        Field listeners = OwnPresenceManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(ClientCommonApplication.getInstance().getOwnPresenceManager())).size());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsLabelTheFirstModeAvailable() {
        // On a tablet, the same mode is labelled "Available".
        assertTrue(screenText(activity.findViewById(R.id.online)).contains("Available"));
    }

    @Test
    public void progressStaysUntilTheRulesArrive() throws Exception {
        // While signed out, the busy screen shows only the progress view and hides the rule
        // controls.
        XmppServer.getInstance().logout("me@x.com");
        open(R.id.busy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.presence_configure).getVisibility());

        XmppServer.getInstance().login("me@x.com");
        // The stored rule has state "dnd", and the busy screen shows it checked, so that screen
        // reads the "dnd" rules.
        XmppServer.getInstance().setPresenceRules("me@x.com", Arrays.asList(rule("dnd", "silentalert", null)));
        activity = Robolectric.setupActivity(PresenceRulesActivity.class);
        open(R.id.busy);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals("silentalert", checked());
    }

    @Test
    public void tappingAnActionStoresItAndForwardAsksTheNumber() throws Exception {
        open(R.id.online);
        // Tapping an action saves it at once as the first rule on the server.
        activity.findViewById(R.id.forward_to_voicemail).performClick();
        idle();
        assertEquals("forwardtovoice", checked());
        assertEquals("forwardtovoice", XmppServer.getInstance().getPresenceRules("me@x.com").get(0).getAction());

        activity.findViewById(R.id.forward_to_number).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("5559000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("forwardtonumber", checked());
        CustomPresenceRule stored = XmppServer.getInstance().getPresenceRules("me@x.com").get(0);
        assertEquals("5559000", stored.getParam());
        assertEquals("available", stored.getPresenceState());
    }

    @Test
    public void refusedUploadShowsTheStoredRuleAgain() {
        open(R.id.away);
        // After sign-out, the save is refused, the save-error toast appears, and the screen
        // returns to the stored "clear" rule with its controls still showing.
        XmppServer.getInstance().logout("me@x.com");
        activity.findViewById(R.id.silent_alert).performClick();
        assertEquals(activity.getString(R.string.presence_rules_save_error), toast());
        assertEquals("clear", checked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.presence_configure).getVisibility());
    }

    @Test
    public void connectingShowsItsToast() {
        ClientCommonApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each connectivity broadcast shows a toast. A user name with no server account gives the
        // failed-to-connect message.
        assertEquals(activity.getString(R.string.xmpp_connected), toast());
        open(R.id.away);
        setPrefs("xmpp_user_name", "stranger@x.com");
        ClientCommonApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(activity.getString(R.string.xmpp_failed_to_connect), toast());
    }

    @Test
    public void theFirstRuleOfTheModeIsChecked() {
        open(R.id.away);
        PresenceRulesConfigureFragment screen = (PresenceRulesConfigureFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Rules are passed straight to the screen. Only rules whose state matches the away mode,
        // ignoring case, count, and the first of them wins, so "AWAY" with its number is chosen
        // over the later "away" clear.
        screen.onCustomPresenceRulesDataReceived(new ArrayList<CustomPresenceRule>(Arrays.asList(
                rule("dnd", "silentalert", null), rule("AWAY", "forwardtonumber", "5551234"), rule("away", "clear", null))));
        assertEquals("forwardtonumber", checked());
        assertEquals("5551234", ((PresenceRulesAction) activity.findViewById(R.id.forward_to_number)).getParam());

        // A rule whose action matches none of the four leaves nothing checked.
        screen.onCustomPresenceRulesDataReceived(new ArrayList<CustomPresenceRule>(Arrays.asList(rule("away", "ring", null))));
        assertEquals("", checked());
    }
}
