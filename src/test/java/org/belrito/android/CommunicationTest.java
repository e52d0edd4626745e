/*
 * Drives MainActivity and IncallContactChooserActivity under Robolectric to check contact search,
 * calling from a search result, the communication pager's pages and the chat and call screens.
 * DeviceContacts is registered under the contacts authority and supplies two local contacts, and
 * setUp adds one enterprise entry to the XsiServer directory, so a search can return both local
 * and directory rows. The helpers start MainActivity with typed extras, read the display names in
 * the result list, type into the search field and return the pager's CommunicationPagerAdapter.
 * Tests call setPrefs before start, and a later start in the same test still sees those prefs.
 * tearDown makes the directory reachable again, because one test switches it off.
 */
package org.belrito.android;

import static org.belrito.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.IncallContactChooserActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.fragments.CallFragment;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.CommunicationPagerAdapter;
import com.belrito.android.common.fragments.ContactsFragment;
import com.belrito.android.common.fragments.XsiCallFragment;
import com.belrito.android.common.view.CirclePageIndicator;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.xsi.XsiServer;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    /** The device's contacts. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Answers every contacts query from two fixed rows. It takes the first selection argument,
         * strips '%' and lowercases it, and then keeps each name that contains the result. For
         * example, "%ze%" becomes "ze", which matches only "Zelda Local". An empty argument
         * matches both rows. args must hold at least one element, and the projection must have two
         * columns, because MatrixCursor.addRow rejects a row whose length differs from the column
         * count.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String part = args[0].replace("%", "").toLowerCase();
            // Yuri Local has an empty number; a later test relies on this to get the no-number
            // toast.
            for (String[] contact : new String[][] { { "Zelda Local", "5550001" }, { "Yuri Local", "" } }) {
                if (contact[0].toLowerCase().contains(part)) {
                    cursor.addRow(contact);
                }
            }
            return cursor;
        }

        /**
         * Returning true reports that the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations are stubs: there is no MIME type, no inserted row and no
         * changed rows, because the tests only query.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private ClientCommonApplication app;

    @Before
    public void setUp() {
        // The application singleton is the source of the call controller and the XSI call manager
        // used in the assertions.
        app = ClientCommonApplication.getInstance();
        // Routes every query for ContactsContract.AUTHORITY to DeviceContacts, so a search finds
        // exactly the two local rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Clears any chat selected by a previous test, because several tests assert which chat is
        // current.
        MockMSRPChatManager.getInstance().setCurrentChat(null);
        // The SIP URI is what the plain call path dials; the XSI path is expected to reduce it to
        // "5552001".
        XsiServer.getInstance().addDirectoryEntry(SubDirectoryTypes.ENTERPRISE, "Zeno Directory", "sip:5552001@x.com");
    }

    @After
    public void tearDown() {
        XsiServer.getInstance().setReachable(true);
    }

    /**
     * Reads extras as key/value pairs, with the key at each even index and its value after it.
     * Boolean and Integer values get typed extras, and any other value is cast to String, so
     * another type throws ClassCastException and an odd-length array throws
     * ArrayIndexOutOfBoundsException. setup() runs the activity through create, start and resume,
     * and idle() then lets the posted work run before the caller inspects the screen.
     */
    private static MainActivity start(Object... extras) {
        Intent intent = new Intent(ClientCommonApplication.getInstance(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns an empty list while the result list has no adapter. Every adapter item must be a
     * ContactInfo, or the cast fails.
     */
    private static ArrayList<String> names(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.frdirectoryListView);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((ContactInfo) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    private static void search(final Activity activity, String text, final int expectedCount) throws Exception {
        ((EditText) activity.findViewById(R.id.search_name_field)).setText(text);
        // If waitUntil gives up with an AssertionError, it is replaced by one whose message is the
        // list actually shown, so a failure reports the names rather than only the wrong count.
        try { waitUntil(() -> names(activity).size() == expectedCount); } catch (AssertionError e) { throw new AssertionError(names(activity).toString()); }
    }

    private static CommunicationPagerAdapter pages(Activity activity) {
        return (CommunicationPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    @Test
    public void searchFindsDeviceContactsAndTheDirectory() throws Exception {
        MainActivity activity = start();
        // The empty starting query lists two names.
        assertEquals(2, names(activity).size());
        search(activity, "Ze", 1);
        // At this point only the local match is listed, and the directory entry has not joined it.
        assertEquals("[Zelda Local]", names(activity).toString());
        search(activity, "Zen", 1);
        search(activity, "Zeno", 1);
        // The directory result arrives after the count has already settled, so it needs its own
        // wait.
        waitUntil(() -> names(activity).contains("Zeno Directory"));
        search(activity, "*", 0);
        waitUntil(() -> names(activity).contains("Zeno Directory"));

        ContactsFragment fragment = (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A completed search for a query that is no longer in the field, with an empty result,
        // must not clear the list that is shown.
        fragment.onSearchCompleted(new ArrayList<ContactInfo>(), "stale");
        idle();
        assertTrue(names(activity).contains("Zeno Directory"));

        // With the directory unreachable, a query with no local match empties the list, and the
        // failure is reported in a toast.
        XsiServer.getInstance().setReachable(false);
        search(activity, "Zenoo", 0);
        waitUntil(() -> toast() != null && toast().startsWith("Directory search failed"));

        // The clear button empties the search field.
        activity.findViewById(R.id.clearbutton).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.search_name_field)).getText().toString());
    }

    @Test
    public void cachedSearchFiltersTheCopyFetchedOnce() throws Exception {
        // With the cache on, the directory is read once at start. The entry added afterwards is
        // not in that copy, so "Z" yields only the local contact and the cached entry.
        setPrefs("xsi_cache_enabled", "true");
        MainActivity activity = start();
        waitUntil(() -> names(activity).contains("Zeno Directory"));
        XsiServer.getInstance().addDirectoryEntry(SubDirectoryTypes.ENTERPRISE, "Zenith New", "5552002");
        search(activity, "Z", 2);
        assertEquals("[Zelda Local, Zeno Directory]", names(activity).toString());
    }

    /**
     * Searches until the directory row is the only one, then clicks position 0 with no view, so
     * the click lands on that row.
     */
    private static void callZeno(final MainActivity activity) throws Exception {
        search(activity, "Zeno", 1);
        waitUntil(() -> names(activity).contains("Zeno Directory"));
        ((ListView) activity.findViewById(R.id.frdirectoryListView)).performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void tappingAResultCallsItAndShowsTheCall() throws Exception {
        MainActivity activity = start();
        callZeno(activity);
        // On the plain call path, the call keeps the full SIP URI from the directory entry, and
        // the pager opens on a CallFragment.
        assertEquals("sip:5552001@x.com", app.getCallControllerBusinessLogic().getCurrentCall().getNumber());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CommunicationFragment);
        assertTrue(pages(activity).getCurrentItem() instanceof CallFragment);

        // With XSI call control on, the same row starts an XSI call whose address is only the
        // number part of the URI.
        setPrefs("xsi_call_control_enabled", "true");
        activity = start();
        callZeno(activity);
        assertEquals("5552001", app.getXsiCallManager().getCurrentCall().getAddress());
        assertTrue(pages(activity).getCurrentItem() instanceof XsiCallFragment);
        // Hanging up on the XSI page leaves no dialog showing and returns the content area to
        // ContactsFragment.
        activity.findViewById(R.id.btn_call_hangup).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ContactsFragment);

        // Clicking a contact with an empty number shows the no_number toast and starts no call.
        activity = start();
        search(activity, "Yuri", 1);
        ((ListView) activity.findViewById(R.id.frdirectoryListView)).performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.no_number), toast());
    }

    @Test
    public void chatExtraShowsThatChatAndNoUriGoesBack() {
        // A chat extra with a bean URI opens a single ChatFragment page for that URI, with the up
        // affordance in the action bar.
        MainActivity activity = start(CommunicationFragment.INIT_CHAT_EXTRA, true, CommunicationFragment.CHAT_BEAN_EXTRA, "bob@x.com");
        ChatFragment chat = (ChatFragment) pages(activity).getCurrentItem();
        assertEquals("bob@x.com", chat.getCurrentChatBean().getXmppUri());
        assertEquals(1, pages(activity).getCount());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Rebuilding from the same intent and recreating the activity must still show the chat
        // named in the extra.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup().recreate().get();
        idle();
        assertEquals("bob@x.com", pages(recreated).getChatFragment().getCurrentChatBean().getXmppUri());

        // Asking for a chat without a bean URI makes the activity finish at once.
        assertTrue(start(CommunicationFragment.INIT_CHAT_EXTRA, true).isFinishing());
    }

    @Test
    public void currentCallShowsTheCallAndItsChatAndTheIndicatorFollows() throws Exception {
        setPrefs("xmpp_user_name", "me@x.com");
        // The call exists before the activity starts; the activity finds it through the call id
        // extra.
        Call call = app.getCallControllerBusinessLogic().makeCall("sip:carol@x.com", false);
        final MainActivity activity = start(CommunicationFragment.HANDLE_CURRENT_CALL, true, "EXTRA_CALL_ID", call.getId());
        CommunicationPagerAdapter pages = pages(activity);
        // The pager holds two pages: the chat for the caller's URI, without its scheme, at
        // position 0, and the call at position 1, which is selected.
        assertEquals(2, pages.getCount());
        assertEquals("carol@x.com", ((ChatFragment) pages.getItem(0)).getCurrentChatBean().getXmppUri());
        assertTrue(pages.getCurrentItem() instanceof CallFragment);
        // On the call page, the activity locks the screen to portrait and hides the action bar.
        waitUntil(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(screenText(pages.getItem(1).getView()).contains("sip:carol@x.com"));

        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.indicator);
        assertEquals(1, indicator.getCurrentPage());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        waitUntil(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(0, indicator.getCurrentPage());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void xsiCallShowsTheXsiPageAlone() {
        setPrefs("xsi_call_control_enabled", "true");
        app.getXsiCallManager().startNewCall("2001");
        // An XSI call gets one page, with no chat page beside it.
        MainActivity activity = start(CommunicationFragment.HANDLE_XSI_CALL, true);
        assertEquals(1, pages(activity).getCount());
        assertTrue(pages(activity).getCurrentItem() instanceof XsiCallFragment);
    }

    @Test
    public void callsUpdatedRefreshAndAnEndedCallClosesTheScreen() {
        Call call = app.getCallControllerBusinessLogic().makeCall("sip:dave@x.com", false);
        MainActivity activity = start(CommunicationFragment.HANDLE_CURRENT_CALL, true, "EXTRA_CALL_ID", call.getId());
        // A second call refreshes the screen, but the page stays a CallFragment.
        app.getCallControllerBusinessLogic().makeCall("sip:erin@x.com", false);
        idle();
        assertTrue(pages(activity).getCurrentItem() instanceof CallFragment);
        // Ending the first call through the controller does not close the screen, while the
        // hang-up button does, and it leaves the pager empty.
        app.getCallControllerBusinessLogic().endCall(call);
        idle();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_call_hangup).performClick();
        idle();
        assertEquals(0, pages(activity).getCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagerAdapterKeepsChatFirstAndOnePageOfEachKind() {
        Call call = app.getCallControllerBusinessLogic().makeCall("sip:fay@x.com", false);
        MainActivity activity = start(CommunicationFragment.HANDLE_CURRENT_CALL, true, "EXTRA_CALL_ID", call.getId());
        CommunicationPagerAdapter pages = pages(activity);
        ChatBean fay = MockMSRPChatManager.getInstance().findChatByXmppUri("fay@x.com");
        // When the chat matches the expected one, the pager holds two pages with the chat first
        // and selected.
        pages.handleCurrentChat(call, fay, fay);
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof ChatFragment);
        assertTrue(pages.getCurrentItem() instanceof ChatFragment);

        // A chat that differs from the expected one replaces the page set with that chat alone.
        // The call fragment is still held, although it is not counted as a page.
        pages.handleCurrentChat(call, MockMSRPChatManager.getInstance().findChatByXmppUri("gus@x.com"), fay);
        assertEquals(1, pages.getCount());
        assertEquals("gus@x.com", pages.getChatFragment().getCurrentChatBean().getXmppUri());
        assertNotNull(pages.getCallFragment());

        // Handling the call again leaves one page, which is the call.
        pages.handleCurrentCall(call, null, true);
        assertEquals(1, pages.getCount());
        assertTrue(pages.getCurrentItem() instanceof CallFragment);

        app.getXsiCallManager().startNewCall("2002");
        // An XSI call drops the held call fragment and shows only the XSI page.
        pages.handleXsiCall();
        assertEquals(1, pages.getCount());
        assertNull(pages.getCallFragment());
        assertTrue(pages.getCurrentItem() instanceof XsiCallFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsMarkTheSelectedChatRead() {
        MockMSRPChatManager chats = MockMSRPChatManager.getInstance();
        chats.onMessageReceived("hal@x.com");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The received message posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
        ChatBean hal = chats.findChatByXmppUri("hal@x.com");

        // Opening the chat on a tablet clears its unread count, its notification entry and the
        // posted notification, and puts the chat URI in the title.
        MainActivity activity = start(CommunicationFragment.INIT_CHAT_EXTRA, true, CommunicationFragment.CHAT_BEAN_EXTRA, "hal@x.com");
        assertEquals(0, hal.getNewMessageCount());
        assertFalse(chats.hasNotificationUri(hal.getSessionId()));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("hal@x.com", activity.getSupportActionBar().getTitle());

        android.support.v4.app.Fragment screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Hiding the screen puts the app name back in the title and clears the current chat, and
        // showing it again makes the same ChatBean current.
        activity.getSupportFragmentManager().beginTransaction().hide(screen).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertNull(chats.getCurrentChat());
        activity.getSupportFragmentManager().beginTransaction().show(screen).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(hal, chats.getCurrentChat());
    }

    @Test
    public void chooserReturnsTheNumberAndAsksTransferOrCall() {
        // The request code and, later, has_background_calls are the extras the chooser reads.
        Intent intent = new Intent(app, IncallContactChooserActivity.class).putExtra("requestCode", 2);
        Activity chooser = Robolectric.buildActivity(IncallContactChooserActivity.class, intent).setup().get();
        ((ListView) chooser.findViewById(R.id.frdirectoryListView)).performItemClick(null, 0, 0);
        ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Picking the first option finishes the chooser with RESULT_OK, the chosen number and
        // RESULT_EXTRA set to 4.
        options.performItemClick(null, 0, 0);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("5550001", shadowOf(chooser).getResultIntent().getStringExtra("extra_number"));
        assertEquals(4, shadowOf(chooser).getResultIntent().getIntExtra("RESULT_EXTRA", 0));

        // The same intent is reused with background calls added. The chooser then finishes right
        // after the row is clicked, and its result carries no RESULT_EXTRA.
        intent.putExtra("has_background_calls", true);
        chooser = Robolectric.buildActivity(IncallContactChooserActivity.class, intent).setup().get();
        ((ListView) chooser.findViewById(R.id.frdirectoryListView)).performItemClick(null, 0, 0);
        assertTrue(chooser.isFinishing());
        assertFalse(shadowOf(chooser).getResultIntent().hasExtra("RESULT_EXTRA"));
    }
}
