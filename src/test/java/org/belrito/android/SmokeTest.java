package org.belrito.android;

import static org.junit.Assert.*;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.fragments.ContactsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ContactsFragment);
        android.app.ProgressDialog d = new android.app.ProgressDialog(a);
        d.setMessage("x");
        d.show();
    }
}
