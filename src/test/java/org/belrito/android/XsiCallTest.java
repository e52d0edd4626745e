/*
 * Drives the Xsi call page of MainActivity against XsiServer. Each test starts from one outgoing
 * call to 2001 with the activity opened on it. It then presses grid buttons, answers the contact
 * chooser, or plays the far end through the server, and checks the page text, the call manager's
 * state and the visible call functions. XsiServer.getInstance keeps one server per application
 * instance, so the server and the call manager stay in step for the whole test.
 */
package org.belrito.android;

import static org.belrito.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.IncallContactChooserActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.XsiCallFragment;
import com.belrito.android.common.module.XsiCallFunctionManager;
import com.belrito.android.common.view.IncallGrid;
import com.belrito.xsi.XsiServer;

import java.time.Duration;
import java.util.Arrays;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XsiCallTest {

    private XsiCallManager calls;
    private XsiServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        setPrefs("xsi_call_control_enabled", "true");
        calls = ClientCommonApplication.getInstance().getXsiCallManager();
        server = XsiServer.getInstance();
        // The call is started before the activity; the HANDLE_XSI_CALL extra makes MainActivity
        // open on it.
        calls.startNewCall("2001");
        Intent intent = new Intent(ClientCommonApplication.getInstance(), MainActivity.class)
                .putExtra(CommunicationFragment.HANDLE_XSI_CALL, true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // A view that isn't VISIBLE reads as "", so asserting "" can't tell a hidden field from a
        // blank one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private IncallGrid grid() {
        return (IncallGrid) activity.findViewById(R.id.gridControls);
    }

    private void press(int functionId) {
        // Grid buttons are looked up by function id, the same ids that functions() lists.
        grid().getButton(functionId).performClick();
        idle();
    }

    private String functions() {
        return XsiCallFunctionManager.getInstance().getVisibleFunctions().toString();
    }

    /** The chooser was started; it answers with the number. */
    private void choose(String number, int operation) {
        // The next activity started for a result must be the contact chooser. Its answer carries
        // the number under "extra_number" and the operation under "RESULT_EXTRA", and idle lets
        // the page act on it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IncallContactChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("extra_number", number).putExtra("RESULT_EXTRA", operation));
        idle();
    }

    @Test
    public void pageShowsTheCallAndItsClock() throws Exception {
        assertEquals("2001", text(R.id.tv_call_displayname));
        assertEquals("Calling…", text(R.id.tv_call_status));
        // The far end answers; 2500 ms of looper time advances the call clock to "00:02" and
        // clears the status.
        server.answer(calls.getCurrentCall().getCallId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", text(R.id.tv_call_clock));
        assertEquals("", text(R.id.tv_call_status));

        // A second call moves 2001 to the waiting list as on hold; the shown name drops the "sip:"
        // prefix.
        calls.startNewCall("sip:2002@x.com;user=phone");
        idle();
        assertEquals("2002@x.com;user=phone", text(R.id.tv_call_displayname));
        assertTrue(screenText(activity.findViewById(R.id.waiting_calls_layout)).contains("2001  (On hold)"));
    }

    @Test
    public void gridRunsTheCallFunctions() throws Exception {
        // With a single active call, functions 1, 10 and 9 are shown; 1 toggles hold and resume
        // and relabels itself.
        assertEquals("[1, 10, 9]", functions());
        press(1);
        assertTrue(calls.getCurrentCall().isHeld());
        assertEquals("Resume", grid().getButton(1).getText().toString());
        press(1);
        assertTrue(calls.getCurrentCall().isActive());
        // A hold by the far end disables the hold button.
        server.holdRemotely(calls.getCurrentCall().getCallId(), true);
        idle();
        assertFalse(grid().getButton(1).isEnabled());

        // Function 10 with operation 0 makes 2002 the current call; with two calls, functions 6
        // and 7 appear.
        press(10);
        choose("2002", 0);
        assertEquals("2002", calls.getCurrentCall().getAddress());
        assertEquals("[1, 6, 7, 9]", functions());
        // 6 swaps back to 2001, and 7 joins both into a conference shown as "Conference" with an
        // avatar, leaving 1, 8 and 9.
        press(6);
        assertEquals("2001", calls.getCurrentCall().getAddress());
        press(7);
        assertTrue(calls.hasConference());
        assertEquals("Conference", text(R.id.tv_call_displayname));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_avatar).getVisibility());
        assertEquals("[1, 8, 9]", functions());
        // 8 adds 2003 to the conference, which leaves no background call.
        press(8);
        choose("2003", 0);
        assertTrue(calls.hasConference());
        assertFalse(calls.hasBackgroundCall());
    }

    @Test
    public void transferToTheWaitingCallOrANewNumber() {
        press(9);
        // With a single call, function 9 goes through the chooser; number 2004 with operation 4
        // finishes the activity and closes the progress dialog.
        choose("2004", 4);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Runs setUp again for a fresh page and a new 2001 call; a second call gives function 9 a
        // two-option alert, and the first option leaves no current call.
        setUp();
        calls.startNewCall("2005");
        idle();
        press(9);
        ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, options.getCount());
        options.performItemClick(null, 0, 0);
        idle();
        assertNull(calls.getCurrentCall());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCallersOwnNumberIsRefused() {
        press(10);
        // The number is refused as the caller's own despite the "sip:" prefix and domain; a toast
        // appears and 2001 stays current.
        choose("sip:2001@x.com", 0);
        assertEquals(activity.getString(R.string.operation_not_allowed_for_the_same_caller), ShadowToast.getTextOfLatestToast());
        assertEquals("2001", calls.getCurrentCall().getAddress());
    }

    @Test
    public void hangUpMakesTheWaitingCallCurrentThenCloses() {
        // Hanging up the newest call makes the waiting 2001 current; hanging up again finishes the
        // activity.
        calls.startNewCall("2006");
        idle();
        activity.findViewById(R.id.btn_call_hangup).performClick();
        idle();
        assertEquals("2001", text(R.id.tv_call_displayname));
        assertFalse(calls.hasBackgroundCall());
        activity.findViewById(R.id.btn_call_hangup).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusalsRebuildThePageAndSpinnersTimeOut() throws Exception {
        press(10);
        // An empty number makes XsiServer.dial refuse; the page is rebuilt on 2001 and the spinner
        // is closed.
        choose("", 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2001", text(R.id.tv_call_displayname));

        // The call is released on the server first, so the hang-up hits "Unknown call" and the
        // page shows ending_failed.
        server.release(calls.getCurrentCall());
        activity.findViewById(R.id.btn_call_hangup).performClick();
        assertEquals(activity.getString(R.string.ending_failed), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The call page is the first child fragment of the fragment in android.R.id.content.
        XsiCallFragment page = (XsiCallFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getChildFragmentManager().getFragments().get(0);
        // The accepting spinner closes by itself within 30 s of looper time.
        page.onAcceptingNewCall();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void incomingCallIsAnsweredAndADroppedWaitingCallIsReported() throws Exception {
        // An incoming call becomes current, showing the name and the address without "sip:", and
        // 2001 becomes the background call.
        server.deliverIncomingCall("sip:3001@x.com", "Ina");
        idle();
        assertEquals("Ina", text(R.id.tv_call_displayname));
        assertEquals("3001@x.com", text(R.id.tv_call_displaymobile));
        assertEquals("2001", calls.getBackgroundCall().getAddress());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // When the far end drops the waiting call, the page shows a toast and hides the waiting
        // layout.
        server.hangUpRemotely(calls.getBackgroundCall().getCallId());
        assertEquals(activity.getString(R.string.waiting_call_ended), toast());
        assertEquals(View.GONE, activity.findViewById(R.id.waiting_calls_layout).getVisibility());
    }

    @Test
    public void visibleFunctionsFollowTheCalls() {
        XsiCallFunctionManager manager = XsiCallFunctionManager.getInstance();
        // Each row of three flags goes to updateVisibleFunctions and is paired by index with its
        // expected list, e.g. {false, true, true} gives "[1, 6, 7, 9]"; the row doubles as the
        // assertion message.
        boolean[][] states = { { false, true, true }, { true, true, true }, { false, false, false }, { true, false, false } };
        String[] expected = { "[1, 6, 7, 9]", "[1, 6, 7, 8, 9]", "[10, 9]", "[8, 9]" };
        for (int i = 0; i < states.length; i++) {
            manager.updateVisibleFunctions(states[i][0], states[i][1], states[i][2]);
            assertEquals(Arrays.toString(states[i]), expected[i], manager.getVisibleFunctions().toString());
        }
    }
}
