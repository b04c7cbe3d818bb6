/*
 * Shows the onboarding overlay that CalendarActivity adds on first launch, offering two ways to
 * fill in the weekly schedule. Each button first calls the host's onBackPressed, which pops this
 * overlay from the fragment back stack. It then either opens the calendar sync overlay or shows a
 * toast asking for manual entry. The host must be a CalendarActivity, or the casts in the
 * listeners throw ClassCastException.
 */
package com.zensarel.Zensarel.calendar;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;

public class SetupCalendarFragment extends Fragment {


    public static SetupCalendarFragment newInstance() {
        SetupCalendarFragment fragment = new SetupCalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SetupCalendarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_calendar, container, false);
        Context context = rootView.getContext();

        // The overlay fills the screen over the calendar, so any open soft keyboard is dismissed
        // first.
        ZensarelApp.hideSoftKeyboard(getActivity());

        RelativeLayout fakeToolbar = (RelativeLayout) rootView.findViewById(R.id.fake_toolbar);
        // TODAYS_COLOR is set in CalendarActivity.onCreate before this fragment is added, so the
        // fake toolbar matches the real one.
        fakeToolbar.setBackgroundColor(ZensarelActivity.TODAYS_COLOR);

        TextView syncCalendars = (TextView) rootView.findViewById(R.id.sync_calendars_button);
        ViewMethods.colorButtonAccent(syncCalendars, context);
        syncCalendars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarActivity parent = (CalendarActivity) getActivity();
                // Popping before opening puts the sync overlay on an otherwise empty back stack.
                // Back from sync then returns to the calendar rather than to this setup screen.
                parent.onBackPressed();
                parent.openSyncMenu();
            }
        });

        TextView enterManually = (TextView) rootView.findViewById(R.id.enter_manually_button);
        ViewMethods.colorButtonAccent(enterManually, context);
        enterManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarActivity parent = (CalendarActivity) getActivity();
                // The overlay is removed first so the toast shows over the editable calendar
                // pages.
                parent.onBackPressed();
                parent.toastAboutSchedule();
            }
        });

        return rootView;
    }

}
