package com.zensarel.Zensarel.calendar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.async_http.DWSAccounts;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a seven-page day pager over two static per-day schedule arrays. Page p shows day index (p
 * + 2) % 7, so page 0 (the Monday selector) holds index 2, page 4 holds 6, page 5 holds 0 and page
 * 6 holds 1. Each schedule string is one character per slot, and '0' and '1' are the values
 * compared.
 */
public class CalendarActivity extends ActionBarActivity {
    private static final String TAG               = "CalendarActivity";
    /**
     * Seven strings indexed by day index. It stays null until updateEnteredEvents runs and is
     * replaced wholesale by each call. An entry is null where getEnteredEvents returned null.
     */
    public  static       String[] ENTERED_SCHEDULE = null;
    /**
     * Filled by loadSyncedCalendarData. getEnteredEvents and mergeEnteredAndSyncedEvents read it,
     * so it must be loaded before either runs.
     */
    public static String[] SYNCED_SCHEDULE = null;

    /**
     * Indexed by page position, not day index. A slot is set when the adapter creates that page or
     * takes back one the system restored, so slots for pages never created stay null.
     */
    private CalendarFragment[] calendarFragments = new CalendarFragment[7];
    private boolean onboarding = false;
    private Context context;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        toolbar.setNavigationIcon(R.drawable.ic_go_back);

        context = getApplicationContext();

        // Loading previously synced calendars and updating entered events
        loadSyncedCalendarData(context);
        // Must follow loadSyncedCalendarData: getEnteredEvents reads SYNCED_SCHEDULE, and while
        // that is null every day here becomes null.
        updateEnteredEvents(context);

        ActionBar actionBar = getSupportActionBar();

        toolbar.setTitleTextColor(getResources().getColor(R.color.bright_white));

        // These statics are also read by SetupCalendarFragment and SyncCalendarsFragment for their
        // toolbars, so they must be set before either fragment is shown.
        ZensarelActivity.TODAYS_COLOR = getResources().getColor(ZensarelApp.getTodaysColor());
        ZensarelActivity.TODAYS_DARKER_COLOR = getResources().getColor(ZensarelApp.getTodaysDarkerColor());

        // Copied into fields before resetPagerAdapter runs, because SetSelectorColor paints the
        // day selectors with these two colours.
        color_today = ZensarelActivity.TODAYS_COLOR;
        darker_color_today = ZensarelActivity.TODAYS_DARKER_COLOR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ZensarelActivity.TODAYS_DARKER_COLOR);
        }

        // Set the day's color as the action bar color
        actionBar.setBackgroundDrawable(new ColorDrawable(color_today));

        // Colorize the top line
        View top_line = (View) findViewById(R.id.top_line);
        top_line.setBackgroundColor(darker_color_today);

        // Colorize the lines that sit between each day
        View line1 = (View) findViewById(R.id.line1);
        line1.setBackgroundColor(darker_color_today);

        View line2 = (View) findViewById(R.id.line2);
        line2.setBackgroundColor(darker_color_today);

        View line3 = (View) findViewById(R.id.line3);
        line3.setBackgroundColor(darker_color_today);

        View line4 = (View) findViewById(R.id.line4);
        line4.setBackgroundColor(darker_color_today);

        View line5 = (View) findViewById(R.id.line5);
        line5.setBackgroundColor(darker_color_today);

        View line6 = (View) findViewById(R.id.line6);
        line6.setBackgroundColor(darker_color_today);

        // Colorize the bottom line
        View bottom_line = (View) findViewById(R.id.bottom_line);
        bottom_line.setBackgroundColor(darker_color_today);

        weekdaySelector = (LinearLayout) findViewById(R.id.weekday_selector);
        weekdaySelector.setBackgroundColor(color_today);
        weekdaySelector.setAlpha(1);

        // Create the adapter that will return a fragment for each of the 7 sections
        // of the app.
        resetPagerAdapter();

        // On launch of a calendar activity, determine whether to prompt for
        // calendar or not

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            onboarding = extras.getBoolean("prompt_calendar", false);
            // The "prompt_calendar" extra marks onboarding. Onboarding also changes where Back and
            // Up lead.
            if (onboarding) {
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
                // The container is stretched to fill the screen so the overlay covers the pager.
                frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                // After a recreate the system has restored the overlay, if it was still shown.
                if (savedInstanceState == null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    Fragment fragment = SetupCalendarFragment.newInstance();
                    ft.add(R.id.container, fragment);
                    // Back-stacked so the first Back press removes the overlay instead of leaving
                    // the activity.
                    ft.addToBackStack(CalendarActivity.class.getSimpleName());
                    ft.commit();
                }
            }
        }
    }

    /**
     * A failure to show the toast is only printed; it never reaches the caller.
     */
    public void toastAboutSchedule() {
        try {
            Toast.makeText(context, getString(R.string.enter_weekly), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter and listener and moves the highlight to page 0. It is called again
     * after a calendar sync so the pages reflect the new data.
     */
    public void resetPagerAdapter() {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Two pages on each side of the current one stay loaded, so at most five of the seven day
        // pages are live at once.
        mViewPager.setOffscreenPageLimit(2);

        SetSelectorColor(0);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Reset isOnClick attribute
                CalendarFragment.isOnClick = false;
            }

            @Override
            public void onPageSelected(int i) {
                // Reset isOnClick attribute
                CalendarFragment.isOnClick = false;

                SetSelectorColor(i);
                // Recomputes every day whose page has been created, mapping page idx to day index
                // (idx + 2) % 7. Days whose page was never created keep their previous entry. This
                // requires ENTERED_SCHEDULE to be non-null, which onCreate ensures.
                for (int idx = 0; idx < calendarFragments.length; idx++) {
                    if (calendarFragments[idx] != null) {
                        ENTERED_SCHEDULE[(idx + 2) % 7] = getEnteredEvents(
                                calendarFragments[idx].getBinaryDaySchedule(),
                                (idx + 2) % 7, context
                        );
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Reset isOnClick attribute
                CalendarFragment.isOnClick = false;
            }
        });
    }

    /**
     * Requires a single Me row whose user has a Schedule row. The stored array may hold at most
     * seven days; any index past its length stays null.
     */
    public static void updateEnteredEvents(Context context) {
        Me me = new Select().from(Me.class).executeSingle();
        Schedule mySchedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
        String[] storedScheduleArray = mySchedule.getBinaryScheduleArray();

        ENTERED_SCHEDULE = new String[7];
        for (int i = 0; i < storedScheduleArray.length; i++) {
            ENTERED_SCHEDULE[i] = getEnteredEvents(storedScheduleArray[i], i, context);
        }
    }

    /**
     * A missing preference gives an empty id set. optLong turns any entry that is not a number
     * into 0, and duplicate ids collapse in the set.
     */
    public static void loadSyncedCalendarData(Context context) {
        SyncCalendarsManager syncCalendarsManager = new SyncCalendarsManager(context);
        JSONArray syncedCalendars = ZensarelApp.getSyncedCalendars(context);
        HashSet<Long> selectedCalendars = new HashSet<Long>();
        if (syncedCalendars != null) {
            for (int i = 0; i < syncedCalendars.length(); i++) {
                Log.d(TAG, "Synced calendar from SharedPrefs: " + syncedCalendars.optLong(i));
                selectedCalendars.add(syncedCalendars.optLong(i));
            }
        }
        syncCalendarsManager.getCalendarEvents(selectedCalendars);
        SYNCED_SCHEDULE = syncCalendarsManager.getSyncedBinarySchedule();
        for (int i=0; i<SYNCED_SCHEDULE.length; i++) {
            Log.d(TAG, "Synced schedule: " + SYNCED_SCHEDULE[i]);
        }
    }

    /**
     * @param storedSchedule Each day's stored event schedule
     */
    private static String getEnteredEvents(String storedSchedule, int index, Context context) {
        String previouslySyncedCalendarEvents[] = ZensarelApp.getSyncedCalendarEvents(context);
        String previouslySyncedEvents;
        if (previouslySyncedCalendarEvents == null) {
            Log.i(TAG, "Previously synced schedule is null");
            // With no earlier snapshot, every slot passes the previous check, so only the stored
            // and synced slots decide.
            previouslySyncedEvents = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
        } else {
            previouslySyncedEvents = previouslySyncedCalendarEvents[index];
        }

        String schedule;
        if (storedSchedule != null && SYNCED_SCHEDULE != null) {
            StringBuilder scheduleSB = new StringBuilder();

            for (int i = 0; i < storedSchedule.length(); i++) {
                // If the stored schedule string is 0 and both the synced and the previously
                // synced schedule strings are 1 then let it be zero; else make it 1.
                if (
                        storedSchedule.charAt(i) == '0' &&
                        SYNCED_SCHEDULE[index].charAt(i) == '1' &&
                        previouslySyncedEvents.charAt(i) == '1'
                    ) {
                    scheduleSB.append('0');
                } else {
                    scheduleSB.append('1');
                }
            }
            schedule = scheduleSB.toString();
        } else {
            Log.e(TAG, "Stored or synced schedule is null");
            schedule = null;
        }

        return schedule;
    }

    /**
     * This method is called to merge synced Android User calendar events and the entered events
     *
     * @return The updated entered events merged with currently synced events
     */
    private static String[] mergeEnteredAndSyncedEvents() {
        // Example: entered "1101" and synced "1011" give "1001". Any character other than '0'
        // counts as set. Both arrays and all of their entries must be non-null, and each entered
        // day must be at least as long as the synced day. The output length follows
        // SYNCED_SCHEDULE.
        String schedule;
        String [] scheduleArray = new String[7];
        for (int i=0; i<SYNCED_SCHEDULE.length; i++) {
            StringBuilder scheduleSB = new StringBuilder();
            for (int j = 0; j < SYNCED_SCHEDULE[i].length(); j++) {
                // If either schedule string is 0 then append a 0, else make it 1.
                if (ENTERED_SCHEDULE[i].charAt(j) != '0' && SYNCED_SCHEDULE[i].charAt(j) != '0') {
                    scheduleSB.append('1');
                } else {
                    scheduleSB.append('0');
                }
            }
            schedule = scheduleSB.toString();
            scheduleArray[i] = schedule;
        }
        return scheduleArray;
    }

    private TextView selected_day;

    LinearLayout weekdaySelector;

    public int color_today;
    public int darker_color_today;

    public void selectDay(View v) {
        // The tag must be a page position as digits, 0 to 6. A tag that is not a number throws
        // NumberFormatException.
        int tag = Integer.parseInt(v.getTag().toString());
        Log.i(TAG, "View tag: " + tag);
        mViewPager.setCurrentItem(tag, true);
    }

    @Override
    public void onBackPressed() {
        // Overlays such as setup and sync are popped first. Only with an empty back stack does
        // Back leave, and during onboarding it goes to ZensarelActivity rather than returning to
        // the previous screen.
        if (getFragmentManager().getBackStackEntryCount() > 0)  {
            getFragmentManager().popBackStackImmediate();
        } else {
            if (!onboarding) {
                super.onBackPressed();
            } else {
                goToZensarel();
            }
        }
    }

    private void goToZensarel() {
        Intent goToZensarelActivity = new Intent(context, ZensarelActivity.class);
        // CLEAR_TASK works only together with NEW_TASK. The pair makes ZensarelActivity the root
        // of a fresh task and drops this activity.
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goToZensarelActivity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sync_calendar:
                openSyncMenu();
                return true;
            case android.R.id.home:
                // Up follows the same onboarding rule as Back but ignores the fragment back stack.
                if (onboarding) {
                    goToZensarel();
                } else {
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call adds a new SyncCalendarsFragment, so repeated calls stack instances; each one
     * needs its own Back press.
     */
    public void openSyncMenu() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
        frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Sliding animation
        ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down, R.animator.slide_up, R.animator.slide_down);
        ft.add(R.id.container, new SyncCalendarsFragment());
        ft.addToBackStack(CalendarActivity.class.getSimpleName());   // Allow Back button to return to previous state
        ft.commit();
    }

    /**
     * Persists and uploads the schedule on every pause, which Android runs before the next screen
     * resumes, so the main screen's schedule fetch goes out after this upload.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Poll the calendarFragments and get binaryday schedule from each day
        String[] scheduleArray = new String[7];

        // Merge the calendar events and the newly entered events scheduleArray
        String [] fullScheduleArray = mergeEnteredAndSyncedEvents();

        for (int idx=0; idx<calendarFragments.length; idx++) {
            if (calendarFragments[idx] != null) {
                scheduleArray[(idx + 2) % 7] = calendarFragments[idx].getBinaryDaySchedule();
            }
            // If the current string is null, then this calendar fragment doesn't exist, so add the
            // full day schedule of current synced events that we have
            if (scheduleArray[(idx + 2) % 7] == null) {
                scheduleArray[(idx + 2) % 7] = fullScheduleArray[(idx + 2) % 7];
            }
        }

        // Store the current synced schedule
        String[] finalSyncedEvents = new String[7];
        // The current synced days are stored through storeSyncedCalendarEvents; getEnteredEvents
        // reads previously synced days through getSyncedCalendarEvents.
        for (int i = 0; i < SYNCED_SCHEDULE.length; i++) {
            finalSyncedEvents[i] = String.copyValueOf(SYNCED_SCHEDULE[i].toCharArray());
        }
        ZensarelApp.storeSyncedCalendarEvents(context, finalSyncedEvents);

        Me me = new Select().from(Me.class).executeSingle();
        Schedule mySchedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
        mySchedule.saveBinaryScheduleArray(scheduleArray, context);
        mySchedule.save();

        // Runs after save because sendSchedule reads the Schedule row back from the database.
        sendSchedule(context);
    }

    /**
     * The order is required. Synced data feeds the entered recompute, both feed the merge that is
     * stored, and sendSchedule uploads what was stored.
     */
    public static void syncStoreAndSendSchedule(Context context) {
        loadSyncedCalendarData(context);
        updateEnteredEvents(context);
        storeSchedule(context);
        sendSchedule(context);
    }

    /**
     * Merges the entered and synced events and stores the result
     */
    public static void storeSchedule(Context context) {
        String[] scheduleArray;

        // Merge the calendar events and the newly entered events scheduleArray
        scheduleArray = mergeEnteredAndSyncedEvents();

        // Store the current synced schedule
        String[] finalSyncedEvents = new String[7];
        for (int i=0; i < SYNCED_SCHEDULE.length; i++) {
            finalSyncedEvents[i] = String.copyValueOf(SYNCED_SCHEDULE[i].toCharArray());
        }
        ZensarelApp.storeSyncedCalendarEvents(context, finalSyncedEvents);

        Me me = new Select().from(Me.class).executeSingle();
        Schedule mySchedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
        mySchedule.saveBinaryScheduleArray(scheduleArray, context);
        mySchedule.save();
    }

    /**
     * Sends the stored schedule through DWSAccounts
     */
    public static void sendSchedule(Context context) {
        // Reads the saved row, not the in-memory arrays, so any change must be saved first. A
        // JSONException is only printed and nothing is sent.
        Me me = new Select().from(Me.class).executeSingle();
        Schedule mySchedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("user_id", me.user.user_id);
            requestParams.put("session_id", me.session_id);

            String[] weekdays = context.getResources().getStringArray(R.array.weekdays);

            // R.array.weekdays needs at least seven entries, and their order must match the mon to
            // sun fields.
            requestParams.put(weekdays[0], mySchedule.mon);
            requestParams.put(weekdays[1], mySchedule.tue);
            requestParams.put(weekdays[2], mySchedule.wed);
            requestParams.put(weekdays[3], mySchedule.thu);
            requestParams.put(weekdays[4], mySchedule.fri);
            requestParams.put(weekdays[5], mySchedule.sat);
            requestParams.put(weekdays[6], mySchedule.sun);

            requestParams.put("free", mySchedule.free);
            Log.d(TAG, requestParams.toString());

            DWSAccounts.updateMySchedule(requestParams, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the previous selector to color_today, then darkens the new one. A position outside
     * 0 to 6 leaves selected_day unchanged and darkens it again.
     */
    public void SetSelectorColor(int position) {
        if (selected_day != null) {
            selected_day.setBackgroundColor(color_today);
        }
        switch (position) {
            case 0:
                selected_day = (TextView) findViewById(R.id.monday_select);
                break;
            case 1:
                selected_day = (TextView) findViewById(R.id.tuesday_select);
                break;
            case 2:
                selected_day = (TextView) findViewById(R.id.wednesday_select);
                break;
            case 3:
                selected_day = (TextView) findViewById(R.id.thursday_select);
                break;
            case 4:
                selected_day = (TextView) findViewById(R.id.friday_select);
                break;
            case 5:
                selected_day = (TextView) findViewById(R.id.saturday_select);
                break;
            case 6:
                selected_day = (TextView) findViewById(R.id.sunday_select);
                break;
            default:
                Log.e(TAG, "More than 7 days in a week?");
                break;
        }
        selected_day.setBackgroundColor(darker_color_today);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_zensarel, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText("Section number: " + getArguments().get(ARG_SECTION_NUMBER));
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            calendarFragments[position] = CalendarFragment.newInstance((position + 2) % 7);
            return calendarFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the system restored after a recreate is reused without getItem.
            calendarFragments[position] = (CalendarFragment) super.instantiateItem(container, position);
            return calendarFragments[position];
        }

        @Override
        public int getCount() {
            // Show 7 total pages.
            return 7;
        }
    }
}
