/*
 * Lets the user choose which device calendars feed the synced schedule. onCreateView seeds
 * selectedCalendars with the calendar IDs stored in shared preferences and passes that same set to
 * the list adapter. The done listener therefore reads whatever selection the set holds when it
 * runs. On done, the set is stored back as a JSON array, CalendarActivity's static synced and
 * entered schedules are reloaded, its pager is rebuilt, and this overlay is popped.
 */
package com.zensarel.Zensarel.calendar;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;

public class SyncCalendarsFragment extends Fragment {
    private RecyclerView mRecyclerView;

    public static final String TAG = "SYNC_CALENDARS_FRAGMENT";

    private Context context;
    SyncCalendarsManager syncCalendarsManager;
    HashSet<Long> selectedCalendars;

    /**
     * Shared by the toolbar's back arrow and the done button, so leaving this screen either way
     * saves the selection. A HashSet has no defined order, so the stored array's order can vary.
     */
    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONArray syncedCalendarsArray = new JSONArray();
            Iterator<Long> iter = selectedCalendars.iterator();
            while (iter.hasNext()) {
                Long selectedCalendar = iter.next();
                syncedCalendarsArray.put(selectedCalendar);
                Log.d(TAG, "DoneListener: selectedCalendar to be stored: " + selectedCalendar);
            }
            Log.d(TAG, "syncedCalendarsArray: " + syncedCalendarsArray.toString());
            // Store synced calendars in shared preferences
            ZensarelApp.storeSyncedCalendars(context, syncedCalendarsArray);

            // Load the newly synced calendar data and show changes on calendar
            CalendarActivity calendarActivity = (CalendarActivity) getActivity();
            // The stored list must be written above before this call, because
            // loadSyncedCalendarData reads the IDs back from shared preferences.
            // updateEnteredEvents must come after it, since merging entered events reads the new
            // SYNCED_SCHEDULE.
            CalendarActivity.loadSyncedCalendarData(context);
            CalendarActivity.updateEnteredEvents(context);
            // A fresh adapter recreates the day pages so they show the reloaded schedules.
            calendarActivity.resetPagerAdapter();

            // Take back to the calendar activity
            getActivity().onBackPressed();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_calendars, container, false);
        context = rootView.getContext();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.select_calendars_to_sync));
        toolbar.setNavigationIcon(R.drawable.ic_go_back);
        toolbar.setTitleTextColor(getResources().getColor(R.color.bright_white));
        toolbar.setBackgroundDrawable(new ColorDrawable(ZensarelActivity.TODAYS_COLOR));
        // The navigation arrow runs the same save as the done button; there is no path that
        // discards changes.
        toolbar.setNavigationOnClickListener(doneListener);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.calendars_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        syncCalendarsManager = new SyncCalendarsManager(context);
        // When nothing has been stored yet, this returns null and the set starts empty, so no
        // calendar shows as selected.
        JSONArray syncedCalendars = ZensarelApp.getSyncedCalendars(context);
        selectedCalendars = new HashSet<Long>();
        if (syncedCalendars != null) {
            for (int i=0; i< syncedCalendars.length(); i++) {
                selectedCalendars.add(syncedCalendars.optLong(i));
            }
        }

        // The adapter gets the live set, not a copy, and the done listener later reads from it.
        mRecyclerView.setAdapter(new SyncCalendarsListAdapter(
                R.layout.sync_calendars_item, context,
                syncCalendarsManager.getCalendars(), selectedCalendars)
        );

        ImageButton doneButton = (ImageButton) rootView.findViewById(R.id.done_button);
        ViewMethods.colorFloatingActionButton(doneButton, context);
        doneButton.setOnClickListener(doneListener);

        return rootView;
    }
}
