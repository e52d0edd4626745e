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

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    /** The device's contacts. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String part = args[0].replace("%", "").toLowerCase();
            for (String[] contact : new String[][] { { "Zelda Local", "5550001" }, { "Yuri Local", "" } }) {
                if (contact[0].toLowerCase().contains(part)) {
                    cursor.addRow(contact);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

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
        app = ClientCommonApplication.getInstance();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        MockMSRPChatManager.getInstance().setCurrentChat(null);
        XsiServer.getInstance().addDirectoryEntry(SubDirectoryTypes.ENTERPRISE, "Zeno Directory", "sip:5552001@x.com");
    }

    @After
    public void tearDown() {
        XsiServer.getInstance().setReachable(true);
    }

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
        try { waitUntil(() -> names(activity).size() == expectedCount); } catch (AssertionError e) { throw new AssertionError(names(activity).toString()); }
    }

    private static CommunicationPagerAdapter pages(Activity activity) {
        return (CommunicationPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    @Test
    public void searchFindsDeviceContactsAndTheDirectory() throws Exception {
        MainActivity activity = start();
        assertEquals(2, names(activity).size());
        search(activity, "Ze", 1);
        assertEquals("[Zelda Local]", names(activity).toString());
        search(activity, "Zen", 1);
        search(activity, "Zeno", 1);
        waitUntil(() -> names(activity).contains("Zeno Directory"));
        search(activity, "*", 0);
        waitUntil(() -> names(activity).contains("Zeno Directory"));

        ContactsFragment fragment = (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onSearchCompleted(new ArrayList<ContactInfo>(), "stale");
        idle();
        assertTrue(names(activity).contains("Zeno Directory"));

        XsiServer.getInstance().setReachable(false);
        search(activity, "Zenoo", 0);
        waitUntil(() -> toast() != null && toast().startsWith("Directory search failed"));

        activity.findViewById(R.id.clearbutton).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.search_name_field)).getText().toString());
    }

    @Test
    public void cachedSearchFiltersTheCopyFetchedOnce() throws Exception {
        setPrefs("xsi_cache_enabled", "true");
        MainActivity activity = start();
        waitUntil(() -> names(activity).contains("Zeno Directory"));
        XsiServer.getInstance().addDirectoryEntry(SubDirectoryTypes.ENTERPRISE, "Zenith New", "5552002");
        search(activity, "Z", 2);
        assertEquals("[Zelda Local, Zeno Directory]", names(activity).toString());
    }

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
        assertEquals("sip:5552001@x.com", app.getCallControllerBusinessLogic().getCurrentCall().getNumber());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CommunicationFragment);
        assertTrue(pages(activity).getCurrentItem() instanceof CallFragment);

        setPrefs("xsi_call_control_enabled", "true");
        activity = start();
        callZeno(activity);
        assertEquals("5552001", app.getXsiCallManager().getCurrentCall().getAddress());
        assertTrue(pages(activity).getCurrentItem() instanceof XsiCallFragment);

        activity = start();
        search(activity, "Yuri", 1);
        ((ListView) activity.findViewById(R.id.frdirectoryListView)).performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.no_number), toast());
    }
}
