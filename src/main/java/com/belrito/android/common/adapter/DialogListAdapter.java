/*
 * Lists DialogListItem rows in the platform's one-line layout; each row shows the item's toString,
 * which is its title.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

    public DialogListAdapter(Context context, ArrayList<DialogListItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
