package com.syridex.mobixapp;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Lets the user pick a route date and stores it in activity.date as day.month.year.
 */
public class FragmentRouteDate extends Fragment {
    CreateRouteActivity activity;
    View mainView;
    /** The date shown, kept so that the tab shown again starts from the date already chosen. */
    Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = (CreateRouteActivity) getActivity();
        mainView = inflater.inflate(R.layout.fragment_route_date, container, false);

        DatePicker datePicker = (DatePicker) mainView.findViewById(R.id.datePicker);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                        calendar.set(year, month, day);

                        // DatePicker months start at 0, so 1 is added: 5 March 2024 becomes
                        // "05.03.2024".
                        activity.date = String.format(Locale.getDefault(), "%02d", day)
                                + "." + String.format(Locale.getDefault(), "%02d", month + 1)
                                + "." + year;
                        Log.w("Date", activity.date);
                    }
                });

        // In calendar mode, pinned in the layout, updateDate calls the listener even for an
        // unchanged date, so setting the date again through it fills activity.date at start.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        return mainView;
    }
}
