/*
 * Lists local contacts merged with enterprise directory results, filtered by the text in a search
 * box, and lets the user pick one. Every text change, search key, or search button press calls
 * search. search reloads local contacts at once and, depending on configuration, starts a cached
 * or live directory search. That search answers later through onSearchCompleted or onSearchFailed,
 * and a result is applied only while the box still holds the same text. directoryData holds both
 * contact sets between these calls, and showList rebuilds the adapter from it each time. Tapping a
 * contact that has a default number hands it to the host activity.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, DirectoryContactsSearchListener, TabAdapter {

    /**
     * Replaced with a new instance on every showList call.
     */
    private DirectoryListAdapter adapter = null;
    /**
     * Holds local and enterprise contacts; its getAllContacts result is what showList displays.
     */
    private ContactsData directoryData = new ContactsData();
    private EditText searchBox;
    private ImageButton searchButton;
    private ImageButton clearButton;
    private LinearLayout progressBarWidget;
    private ListView contactListView;
    /**
     * Starts empty; repeating the same non-empty text only redraws the list, while an empty search
     * always runs in full.
     */
    private String lastSearchString = "";
    private LocalContactsManager localContactsManager;

    /**
     * Fetched in the constructor, from the application context, so it is ready before any view
     * exists.
     */
    public ContactsFragment() {
        localContactsManager = LocalContactsManager.getInstance(ClientCommonApplication.getInstance());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_fragment, container, false);
        contactListView = (ListView) v.findViewById(R.id.frdirectoryListView);
        contactListView.setOnItemClickListener(this);
        contactListView.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        contactListView.setDividerHeight(1);
        contactListView.setCacheColorHint(getResources().getColor(
                R.color.listview_background));
        // Must run after contactListView is bound, because it performs the first search, which
        // draws into the list.
        initSearchBox(v);
        return v;
    }

    

    private void initSearchBox(View v) {
        searchBox = (EditText)v.findViewById(R.id.search_name_field);
        searchButton = (ImageButton)v.findViewById(R.id.searchbutton);
        clearButton = (ImageButton)v.findViewById(R.id.clearbutton);
        progressBarWidget = (LinearLayout)v.findViewById(R.id.frsearchprogressbarwidget);
        // Runs before the TextWatcher is attached, so the initial empty search happens exactly
        // once here.
        search();
        TextWatcher searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(searchBox.getText())) {
                    clearButton.setVisibility(View.GONE);
                }
                else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Runs on every keystroke, so each change of the trimmed text reloads local
                // contacts and may start a directory search.
                search();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing to do
            }
        };
        searchBox.addTextChangedListener(searchTextWatcher);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the hardware enter key as well as the keyboard's search action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_NULL) { // Search or enter is pressed
                    searchBox.clearFocus();
                    ContextUtils.hideSoftInput(getActivity(), searchBox);
                    search();
                    return true;
                }

                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContextUtils.hideSoftInput(getActivity(), searchBox);
                search();
            }});
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires the TextWatcher, which also runs an empty search.
                searchBox.setText("");
                clearButton.setVisibility(View.GONE);
            }});
    }
    
    /**
     * Builds nothing once the activity is gone or finishing; searchStr is passed on to the
     * adapter.
     */
    private void showList(String searchStr) {
        ArrayList<ContactInfo> allContacts = directoryData.getAllContacts();
        if (isParentActivityAlive()) {
            adapter = new DirectoryListAdapter(getActivity(), allContacts, searchStr);
            contactListView.setAdapter(adapter);
        }
    }

    
    /**
     * Cached directory search runs for any text length. Live search needs "*" or at least the
     * minimum length; for example, with a minimum of 3, "ab" only hides the progress bar, while
     * "abc" starts a search after the configured delay.
     */
    private void search() {
        String searchStr = searchBox.getText().toString().trim();
        if(lastSearchString.equals(searchStr) && !TextUtils.isEmpty(searchStr)){
            showList(searchStr);
        }
        else{
            lastSearchString = searchStr;
            // Old directory results are dropped before the new local contacts are shown, so stale
            // matches never appear for the new text.
            directoryData.clearEnterpriseContacts();
            directoryData.setLocalContacts(localContactsManager.populateLocalContacts(searchStr));
            showList(searchStr);
             
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            UCConfiguration ucConfiguration = app.getUCConfiguration();
            boolean isDirectorySearchEnabled = ucConfiguration.isDirectorySearchEnabled();
            boolean isXsiCacheEnabled = ucConfiguration.isXsiCacheEnabled();
            int minSearchStringLength = ucConfiguration.getXsiMinimalSearchStringLength();
            int searchDelay = ucConfiguration.getXsiSearchDelay();
            List<SubDirectoryTypes> dirTypes = ucConfiguration.getXsiDirectorySources();
            
             
            if(isDirectorySearchEnabled && isXsiCacheEnabled){
                app.getXsiRequestManager().searchCachedDirectory(searchStr, this, dirTypes);
                showProgressBar();
            } else if(isDirectorySearchEnabled && ("*".equals(searchStr) || searchStr.length() >= minSearchStringLength) ) {
                app.getXsiRequestManager().searchDirectory(searchStr, this, searchDelay, dirTypes);
                showProgressBar();
            }
            else {
                hideProgressBar();
            }
        }
    }
    
    /**
     * Posts the visibility change to the UI thread, and does nothing once the activity is gone or
     * finishing.
     */
    private void showProgressBar() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    private void hideProgressBar() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.GONE);
                }
            });
        }
    }

    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * A result is applied only if its search string still equals the trimmed box text, ignoring
     * case. For example, a late answer for "ann" after the user typed "anna" just hides the
     * progress bar. A null result still redraws the list with local contacts.
     */
    @Override
    public void onSearchCompleted(final ArrayList<ContactInfo> searchResult, final String searchString) {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.GONE);

                    if (searchString.equalsIgnoreCase(searchBox.getText().toString().trim())) {
                        if(searchResult != null) {
                            directoryData.setEnterpriseContacts(searchResult);
                        }
                        showList(searchString);
                    }
                }
            });
        }
    }

    /**
     * Hides the progress bar and shows an error toast describing the exception.
     */
    @Override
    public void onSearchFailed(XsiException e) {
        if (isParentActivityAlive()) {
            hideProgressBar();
            XsiErrorToastUtil.showToast(getActivity(), e);
        }        
    }
    
    /**
     * Only ContactInfo rows are handled; the host activity is cast to ContactChooserListener and
     * receives the default number, the display name, and 0.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object object = adapterView.getItemAtPosition(position);
        ContextUtils.hideSoftInput(getActivity(), searchBox);
        if(object instanceof ContactInfo) {
            ContactInfo info = (ContactInfo)object;
            String sipUri = info.getDefaultNumber();            
            if (!TextUtils.isEmpty(sipUri)) {
                ((ContactChooserListener) getActivity()).onContactNumberChosen(sipUri, info.getDisplayName(), 0);
            }
            else {
                BackgroundToast.show(getActivity(), getString(R.string.no_number));
            }
            
        }
    }

    /**
     * The TabAdapter hooks below have no effect in this fragment.
     */
    @Override
    public void onTabSelected() {}

    @Override
    public void onTabUnselected() {}
    
    @Override
    public void onClear() {}

    @Override
    public void onRefresh() {}

    @Override
    public void onChangeViewOrientation(int orientation) {}
    
}
