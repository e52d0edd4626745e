/*
 * List screen where the user picks an expiry: forever, 1, 2 or 4 hours, 1 day, or a custom date
 * and time chosen in a dialog. The chosen moment is held in timePicked and isForeverSet. onCreate
 * seeds them from the launching intent's DATE_EXTRA string, and onViewCreated builds the six
 * entries. Each choice updates the checked entry, the active label and the host activity's result.
 * The result's TIME extra is either FOREVER or the chosen time formatted by
 * PersonalAssistantBusinessLogic.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.belrito.android.R;

public class UntilFragment extends ListFragment {

    /**
     * One row: its display title, checked flag, and the feature id that onListItemClick switches
     * on.
     */
    class UntilListEntry {
        private String entryTitle;
        private boolean isChecked = false;
        private int entryId;

        public UntilListEntry(String entryName, int featureId) {
            this.entryTitle = entryName;
            this.entryId = featureId;
        }

        public String getTitle() {
            return entryTitle;
        }

        public void setTitle(String entryName) {
            this.entryTitle = entryName;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isEnabled) {
            isChecked = isEnabled;
        }

        public int getFeatureId() {
            return entryId;
        }

    }

    /**
     * Holds the same list object as the fragment, so edits to entries appear after
     * notifyDataSetChanged.
     */
    public static class UntilListAdapter extends BaseAdapter {
        private ArrayList<UntilListEntry> entryList;
        private LayoutInflater mInflater;

        public UntilListAdapter(Context context, ArrayList<UntilListEntry> list) {
            entryList = list;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return entryList.size();
        }

        public Object getItem(int position) {
            return entryList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is given, and caches its CheckedTextView
            // in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.checked_list_item_general, null);

                holder = new ViewHolder();
                holder.checkedTextView = ((CheckedTextView) convertView
                        .findViewById(R.id.checkedTextView));
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            UntilListEntry entry = entryList.get(position);

            holder.checkedTextView.setText(entry.getTitle());
            holder.checkedTextView.setChecked(entry.isChecked());

            return convertView;
        }

        static class ViewHolder {
            CheckedTextView checkedTextView;
        }
    }

    /**
     * Value placed in the TIME result extra when no end time is set.
     */
    public static String FOREVER = "Forever";
    public static final String TIME = "TIME";

    private ArrayList<UntilListEntry> untilList = new ArrayList<UntilListEntry>();
    private UntilListAdapter adapter;
    private Calendar timePicked;
    private TextView activeUntilTextView;
    private Dialog timeDateDialog;
    /**
     * Feature ids double as list positions because entries are added in this order. updateUI and
     * updateActiveTextView index untilList with FEATURE_CUSTOM_TIME_DATE and FEATURE_FOREVER, so
     * reordering entries breaks those lookups.
     */
    final int FEATURE_FOREVER = 0;
    final int FEATURE_1_HOUR = 1;
    final int FEATURE_2_HOURS = 2;
    final int FEATURE_4_HOURS = 3;
    final int FEATURE_1_DAY = 4;
    final int FEATURE_CUSTOM_TIME_DATE = 5;
    /**
     * When true, the label and the result ignore timePicked.
     */
    private boolean isForeverSet = false;

    public UntilFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // The title is set only when the host is an ActivityBase.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).getSupportActionBar().setTitle(R.string.until);
        }

        // If the stored date is missing or cannot be parsed, or expiration time is disabled, the
        // fragment starts in the forever state with the current time.
        if (PersonalAssistantBusinessLogic.getInstance()
                .isExpirationTimeEnabled()) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                String date = bundle.getString("DATE_EXTRA");
                if (date != null) {
                    try {
                        // A parsed date becomes the starting timePicked with isForeverSet left
                        // false, so the label shows that time.
                        timePicked = PersonalAssistantBusinessLogic
                                .getCalendarFromDateString(date);
                    } catch (ParseException e) {
                        timePicked = Calendar.getInstance();
                        isForeverSet = true;
                    }
                }
            }
            if (timePicked == null) {
                timePicked = Calendar.getInstance();
                isForeverSet = true;
            }
        } else {
            timePicked = Calendar.getInstance();
            isForeverSet = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.until_fragment_layout, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Appended in feature-id order; see the rule on the feature id fields.
        untilList.add(new UntilListEntry(getString(R.string.forever),
                FEATURE_FOREVER));
        untilList.add(new UntilListEntry(getString(R.string.hour_1),
                FEATURE_1_HOUR));

        untilList.add(new UntilListEntry(getString(R.string.hours_2),
                FEATURE_2_HOURS));
        untilList.add(new UntilListEntry(getString(R.string.hours_4),
                FEATURE_4_HOURS));
        untilList.add(new UntilListEntry(getString(R.string.day_1),
                FEATURE_1_DAY));
        // The custom entry starts one month from now. Lenient Calendar carries the overflow, so
        // December plus one becomes January of the next year.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        untilList.add(new UntilListEntry(formatDate(cal, getActivity()),
                FEATURE_CUSTOM_TIME_DATE));

        adapter = new UntilListAdapter(getActivity(), untilList);

        setListAdapter(adapter);
        activeUntilTextView = (TextView) view.findViewById(R.id.active_until);

        // Shows the starting label; no entry is checked until the user taps one.
        updateActiveTextView(getFormattedTimePicked());
    }

    @Override
    public void onDestroy() {
        // Dismisses an open picker dialog so it does not outlive the fragment's activity.
        if (timeDateDialog != null) {
            timeDateDialog.dismiss();
        }
        super.onDestroy();
    }

    private String getFormattedTimePicked() {
        return formatDate(timePicked, getActivity());
    }

    /**
     * Both picker listeners edit cal in place, and it becomes timePicked only when Set is pressed.
     * Cancel just dismisses, leaving the label and the result unchanged.
     */
    private void showTimeDatePickerDialog(final Calendar cal) {
        final Dialog dialog = new Dialog(getActivity());
        timeDateDialog = dialog;
        dialog.setContentView(R.layout.time_and_date_picker_layout);
        dialog.setTitle(getString(R.string.choose_date));

        TimePicker.OnTimeChangedListener onTimeSetListener = new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);

            }

        };

        TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker);
        tp.setOnTimeChangedListener(onTimeSetListener);

        DatePicker.OnDateChangedListener onDateChangeListener = new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth) {
                // Changes only year, month and day, so the hour and minute chosen in the time
                // picker are kept.
                cal.set(year, monthOfYear, dayOfMonth);
            }
        };

        DatePicker datePicker = (DatePicker) dialog
                .findViewById(R.id.datePicker);
        // The minimum is one second before now, so earlier days are blocked while today stays
        // selectable.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        // DatePicker months are zero-based, like Calendar.MONTH
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), onDateChangeListener);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button setButton = (Button) dialog.findViewById(R.id.setButton);
        setButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set refreshes the label and the custom entry title, then sends the result.
                timePicked = cal;
                updateUI();
                setActivityResult();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each click restarts from the current time, so offsets count from now and not from the
        // previous choice.
        timePicked = Calendar.getInstance();
        int featureId = untilList.get(position).getFeatureId();
        selectEntry(featureId);
        // Cleared for every choice; only the forever branch sets it back.
        isForeverSet = false;
        switch (featureId) {
            case FEATURE_FOREVER: {
                updateActiveTextView("");
                isForeverSet = true;
                break;
            }
            case FEATURE_1_HOUR: {
                // Calendar.HOUR is the 12-hour field, and lenient normalisation carries the
                // overflow. For example, at 11:30 PM the value 11+1=12 gives 12:30 AM the next
                // day.
                timePicked.set(Calendar.HOUR,
                        timePicked.get(Calendar.HOUR) + 1);
                break;
            }
            case FEATURE_2_HOURS: {
                timePicked.set(Calendar.HOUR,
                        timePicked.get(Calendar.HOUR) + 2);
                break;
            }
            case FEATURE_4_HOURS: {
                timePicked.set(Calendar.HOUR,
                        timePicked.get(Calendar.HOUR) + 4);
                break;
            }
            case FEATURE_1_DAY: {
                // Day overflow rolls into the next month; for example, the 31st plus one becomes
                // the 1st.
                timePicked.set(Calendar.DAY_OF_MONTH,
                        timePicked.get(Calendar.DAY_OF_MONTH) + 1);
                break;
            }
            case FEATURE_CUSTOM_TIME_DATE: {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MONTH,
                        calendar.get(Calendar.MONTH) + 1);
                showTimeDatePickerDialog(calendar);
                // Returns before the result and UI updates, which the dialog's Set button performs
                // once a time is chosen.
                return;
            }
        }
        setActivityResult();
        updateUI();
    }

    /**
     * Checks exactly the entry whose feature id matches and clears all the others.
     */
    private void selectEntry(int featureId) {
        for (UntilListEntry entry : untilList) {
            entry.setChecked(entry.getFeatureId() == featureId);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateUI() {
        updateActiveTextView(getFormattedTimePicked());
        // The custom entry's title is replaced with the current timePicked.
        untilList.get(FEATURE_CUSTOM_TIME_DATE).setTitle(
                getFormattedTimePicked());
        adapter.notifyDataSetChanged();
    }

    private void updateActiveTextView(String date) {
        if (isForeverSet) {
            activeUntilTextView.setText(getString(R.string.active) + " "
                    + untilList.get(FEATURE_FOREVER).getTitle());
        } else {
            activeUntilTextView.setText(getString(R.string.active_until) + " "
                    + date);
        }
    }

    /**
     * Replaces the activity result on every choice, so the caller receives the last choice made
     * before the activity finishes.
     */
    private void setActivityResult() {
        Intent intent = new Intent();
        if (isForeverSet) {
            intent.putExtra(TIME, FOREVER);
        } else {
            intent.putExtra(TIME,
                    PersonalAssistantBusinessLogic.formatTimeDate(timePicked));
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * The pattern follows the device's 12/24-hour setting; for example, 14:05 shows as 14:05 or
     * 02:05 PM after the MM/dd/yyyy date.
     */
    public static String formatDate(Calendar cal, Context ctx) {
        SimpleDateFormat sdf;
        if (DateFormat.is24HourFormat(ctx)) {
            sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        } else {
            sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        }
        return sdf.format(cal.getTime());
    }

}
