/*
 * Binds each ContactInfo to the platform's two-line row. The first line is the display name, with
 * the first case-insensitive match of the search string in bold. The second line is the contact's
 * default number. The search string is lowered once in the constructor, and each name is lowered
 * in getView, both with Locale.US.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.List;
import java.util.Locale;

/**
 * Search results: the name, with the search string in bold, over the number.
 */
public class DirectoryListAdapter extends ArrayAdapter<ContactInfo> {

    private final String searchString;

    public DirectoryListAdapter(Context context, List<ContactInfo> contacts, String searchString) {
        super(context, android.R.layout.simple_list_item_2, contacts);
        // Must not be null. An empty string turns the bold highlight off in getView.
        this.searchString = searchString.toLowerCase(Locale.US);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one, and inflates only when convertView is
        // null.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ContactInfo contact = getItem(position);
        // A contact with no display name shows an empty first line.
        String name = contact.getDisplayName() == null ? "" : contact.getDisplayName();
        SpannableString markedName = new SpannableString(name);
        // Example: the search "an" on "Joanna" finds index 2, so characters 2 to 4, "an", are
        // bold. No match gives -1 and plain text.
        int start = searchString.length() == 0 ? -1 : name.toLowerCase(Locale.US).indexOf(searchString);
        if (start >= 0) {
            markedName.setSpan(new StyleSpan(Typeface.BOLD), start, start + searchString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(markedName);
        ((TextView) view.findViewById(android.R.id.text2)).setText(contact.getDefaultNumber());
        return view;
    }
}
