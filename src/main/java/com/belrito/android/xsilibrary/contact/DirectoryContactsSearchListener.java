/*
 * Gets a directory search's outcome from XsiRequestManager on its worker thread, with the search
 * string passed back.
 */
package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

public interface DirectoryContactsSearchListener {

    void onSearchCompleted(ArrayList<ContactInfo> searchResult, String searchString);

    void onSearchFailed(XsiException e);
}
