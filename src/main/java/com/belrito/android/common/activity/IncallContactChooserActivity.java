/*
 * Shows the contacts list and returns the chosen number to the activity that started it, as
 * RESULT_OK with the number under "extra_number". When the starting intent asks for a transfer and
 * no background call is waiting, a dialog titled with the number first offers transfer or call.
 * The chosen row's command is then added under "RESULT_EXTRA". Both paths end through finishWith.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.fragments.ContactsFragment;
import com.belrito.android.common.listener.ContactChooserListener;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;

/**
 * Picks a number during a call; a transfer with no waiting call first asks whether to transfer or
 * to call.
 */
public class IncallContactChooserActivity extends ActivityBase implements ContactChooserListener {

    /**
     * Matched against the starting intent's "requestCode" extra. A missing extra reads as 0, so no
     * dialog is shown.
     */
    private static final int REQUEST_TRANSFER = 2;
    /**
     * Commands carried by the dialog rows and returned under "RESULT_EXTRA". Both come back with
     * RESULT_OK, so the caller tells them apart only by this extra.
     */
    public static final int RESULT_CALL = 3;
    public static final int RESULT_TRANSFER = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreation the fragment manager restores the
        // ContactsFragment by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ContactsFragment()).commit();
        }
    }

    @Override
    public void onContactNumberChosen(String number, String displayName, int type) {
        final Intent result = new Intent().putExtra("extra_number", number);
        // Any other request, or a transfer while a call waits in the background, returns the
        // number at once with no command extra.
        if (getIntent().getIntExtra("requestCode", 0) != REQUEST_TRANSFER
                || getIntent().getBooleanExtra("has_background_calls", false)) {
            finishWith(result);
            return;
        }
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        items.add(new DialogListItem(getString(R.string.transfer), RESULT_TRANSFER));
        items.add(new DialogListItem(getString(R.string.call), RESULT_CALL));
        final DialogListAdapter adapter = new DialogListAdapter(this, items);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(this).setTitle(number).setContentView(list)
                .setCancelable(true).build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Rows keep the order they were added in, so position 0 gives RESULT_TRANSFER and
                // position 1 gives RESULT_CALL.
                finishWith(result.putExtra("RESULT_EXTRA", adapter.getItem(position).getCommand()));
            }
        });
        dialog.show();
    }

    /**
     * The result is set before finish so that the caller's onActivityResult receives this intent.
     */
    private void finishWith(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }
}
