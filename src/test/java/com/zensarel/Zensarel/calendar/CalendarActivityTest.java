/*
 * Robolectric tests that drive CalendarActivity and check three things: what each day page draws,
 * what the local Schedule row holds, and what the test server returns. A week is a 672-character
 * string of 7 days × 96 quarter hours, Saturday first, with '1' for free and '0' for busy. busy()
 * converts local slots to UTC indexes, and hex()/bits() convert between that string and the
 * 24-hex-digit-a-day form used for uploads and storage. shown() rebuilds a day from the block
 * views and checks it against the fragment's own binary day. pinTimeZone must run before any clock
 * read, because every expected index depends on the pinned offset.
 */
package com.zensarel.Zensarel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.login.setup_number.SetupNumberActivity;
import com.zensarel.activeandroid_db.Schedule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The weekly schedule editor, reached as its users reach it: from onboarding (signed in, number
 * skipped) or from Profile's "My schedule". The phone is pinned five hours east of UTC, so a
 * local quarter hour s of a day is kept as quarter hour s - 20 of the UTC week.
 */
public class CalendarActivityTest extends AppHarness {

    /**
     * Upload and server-get keys in the same Saturday-first order as the week string, so DAYS[d]
     * names day d of busy() and storedWeek().
     */
    private static final String[] DAYS = {"sat", "sun", "mon", "tue", "wed", "thu", "fri"};
    /**
     * Day constants index the Saturday-first week. SHIFT is five hours in quarter hours and must
     * match the GMT+05:00 zone set in pinTimeZone; changing one without the other breaks every
     * comparison of UTC weeks.
     */
    private static final int MON = 2, TUE = 3, WED = 4, THU = 5, FRI = 6, SHIFT = 5 * 4;

    /**
     * The default TimeZone is process-wide, so it is saved here and restored after each test to
     * keep the pinned zone from leaking into other tests.
     */
    private TimeZone machineZone;
    private Context app;
    /**
     * Height in pixels of one quarter hour on a day page. Touch helpers multiply slot numbers by
     * it, and shown() divides margins and heights by it to get slots back.
     */
    private int px;

    @Before
    public void pinTimeZone() {
        machineZone = TimeZone.getDefault();
        // Set before the activity or any Calendar.getInstance() call reads the zone, so "today",
        // event times and the SHIFT conversion all agree.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        app = RuntimeEnvironment.getApplication();
        // Needs the application's resources for the density conversion, so it comes after app is
        // fetched.
        px = ZensarelApp.convertToPx(CalendarFragment.DP_SCALE, app);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(machineZone);
    }

    @Test
    public void opensInTodaysColoursWithStoredAndCalendarBusyTime() throws Exception {
        // The main screen fetches this week from the server and stores it before the editor opens,
        // so the editor starts from the stored week and not from an empty one.
        mainScreenWith(busy(week(), MON, 40, 44));     // Monday 10:00-11:00, entered on another phone
        long work = calendar("Work");
        event(work, TUE, 52, 58);
        // Only calendars stored as synced are merged, so the Work event shows as a synced 'S'
        // block on Tuesday.
        ZensarelApp.storeSyncedCalendars(app, new JSONArray().put(work));
        CalendarActivity a = openFromProfile().get();

        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so % 7 gives the app's Saturday-first
        // index: Saturday 7 becomes 0, Tuesday 3 stays 3.
        int dayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        int color = app.getResources().getColor(ZensarelApp.WEEKDAY_COLORS[dayIndex]);
        int darker = app.getResources().getColor(ZensarelApp.WEEKDAY_COLORS_DARK[dayIndex]);
        assertEquals(darker, a.getWindow().getStatusBarColor());
        assertEquals(color, colorOf(a.findViewById(R.id.toolbar)));
        assertEquals(color, colorOf(a.findViewById(R.id.weekday_selector)));
        // The label of the day on the current page, Monday on page 0, takes the darker shade; the
        // other labels keep today's colour.
        assertEquals(darker, colorOf(a.findViewById(R.id.monday_select)));
        assertEquals(color, colorOf(a.findViewById(R.id.tuesday_select)));
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());            // Monday's page, as resetPagerAdapter sets
        // page(MON) is 0. Quarter hours 40 to 44 are 10:00 to 11:00 local, drawn as an entered
        // block.
        assertEquals(day('E', 40, 44), shown(a, page(MON)));
        assertEquals(day('S', 52, 58), shown(a, page(TUE)));
    }

    @Test
    public void switchesDaysByLabelAndSwipeKeepingDrawnBlocks() throws Exception {
        char[] week = week();
        for (int d = 0; d < 7; d++) {
            // Day d is busy for half an hour from hour d, e.g. Tuesday (3) at quarter hours 12 to
            // 14, so each page's content identifies its day.
            busy(week, d, 4 * d, 4 * d + 2);             // each day busy at its own hour
        }
        mainScreenWith(week);
        CalendarActivity a = openFromProfile().get();
        tapHours(a, page(MON), 60.5f);                  // a block at 15:00, then a tap that deselects it
        tapHours(a, page(MON), 70.5f);

        // Sunday is page 6, the last page, since the pager starts at Monday.
        tap(a.findViewById(R.id.sunday_select));
        animate(a);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(6, pager.getCurrentItem());
        assertNull(fragment(a, page(MON)).getView());   // Monday's page is let go, and built again below
        for (int p = 6; p >= 0; p--) {
            // Inverse of page(): page 0 gives day 2 (Monday), page 6 gives day 1 (Sunday).
            int d = (p + 2) % 7;
            // Monday keeps both its stored half hour (8 to 10) and the hour block from the tap at
            // 60.5, even after its page was torn down and rebuilt.
            assertEquals(d == MON ? day('E', 8, 10, 'E', 60, 64) : day('E', 4 * d, 4 * d + 2), shown(a, p));
            if (p > 0) {
                // A finger moving right, from 10% to 90% of the width, brings in the previous
                // page, so the loop walks from Sunday back to Monday.
                swipe(a, pager, 0.1f, 0.9f);
                assertEquals(p - 1, pager.getCurrentItem());
            }
        }
        // Once the pager is back on Monday, Sunday's label shows the selector's plain colour
        // again.
        assertEquals(colorOf(a.findViewById(R.id.weekday_selector)), colorOf(a.findViewById(R.id.sunday_select)));
        assertEquals(a.darker_color_today, colorOf(a.findViewById(R.id.monday_select)));
    }

    @Test
    public void setupPromptLeadsToCalendarChoiceOrManualEntry() throws Exception {
        // The onboarding intent carries prompt_calendar, so the editor opens with the setup prompt
        // over it.
        ActivityController<CalendarActivity> first = openFromOnboarding();
        CalendarActivity a = first.get();
        assertTrue(overlay(a) instanceof SetupCalendarFragment);
        tap(a.findViewById(R.id.enter_manually_button));
        assertNull(overlay(a));
        assertEquals(a.getString(R.string.enter_weekly), ShadowToast.getTextOfLatestToast());

        // A second editor is built from the same intent to try the other button, because the first
        // one already dismissed its prompt.
        CalendarActivity b = Robolectric.buildActivity(CalendarActivity.class, first.getIntent()).setup().get();
        tap(b.findViewById(R.id.sync_calendars_button));
        // The overlay is added by a fragment transaction, which only shows after the queued work
        // runs.
        animate(b);
        assertTrue(overlay(b) instanceof SyncCalendarsFragment);
        Toolbar bar = (Toolbar) overlay(b).getView().findViewById(R.id.toolbar);
        assertEquals(b.getString(R.string.select_calendars_to_sync), bar.getTitle().toString());
    }

    @Test
    public void tapsDragsResizesAndDeletesABusyBlock() throws Exception {
        signInAndLaunch();
        CalendarActivity a = openFromProfile().get();
        int mon = page(MON);
        // A tap in slot 40 makes a one-hour block, 40 to 44, that starts at the tapped quarter
        // hour and is selected.
        tapHours(a, mon, 40.5f);
        assertEquals(day('E', 40, 44), shown(a, mon));
        View block = blocks(a, mon).get(0);
        // Alpha 204 marks the selected block, and 140 (checked below) marks it deselected. The
        // three bubbles are delete, top handle and bottom handle.
        assertEquals(204, ((GradientDrawable) block.getBackground()).getAlpha());
        assertEquals(3, bubbles(a, mon).size());

        // A tap in free time while a block is selected only deselects it: no second block appears.
        tapHours(a, mon, 70.5f);
        assertEquals(140, ((GradientDrawable) block.getBackground()).getAlpha());
        assertEquals(0, bubbles(a, mon).size());
        assertEquals(day('E', 40, 44), shown(a, mon));

        tap(block);
        animate(a);
        assertEquals(3, bubbles(a, mon).size());
        // Moving the block up 3 quarter hours from 40 gives 37 to 41, keeping its length of 4.
        drag(a, block, -3 * px);                        // three quarter hours up: still selected
        assertEquals(day('E', 37, 41), shown(a, mon));
        assertEquals(3, bubbles(a, mon).size());
        tap(block);                                     // a tap deselects it
        animate(a);
        assertEquals(0, bubbles(a, mon).size());
        tap(block);
        animate(a);
        // From 37, 11 quarter hours down is 48. The 3 extra pixels are snapped away, giving 48 to
        // 52.
        drag(a, block, 11 * px + 3);                    // then down to 12:00, snapped
        assertEquals(day('E', 48, 52), shown(a, mon));
        assertEquals(3, bubbles(a, mon).size());

        // Bubbles are sorted delete, top, bottom, so index 2 is the bottom handle: its end moves
        // from 52 to 56.
        drag(a, bubbles(a, mon).get(2), 4 * px);        // bottom bubble an hour down
        assertEquals(day('E', 48, 56), shown(a, mon));
        drag(a, bubbles(a, mon).get(1), -4 * px);       // top bubble an hour up
        assertEquals(day('E', 44, 56), shown(a, mon));

        // Index 0 is the delete bubble, the only ImageView.
        tap(bubbles(a, mon).get(0));                    // delete
        animate(a);
        assertEquals(day(), shown(a, mon));
        assertEquals(0, blocks(a, mon).size());
    }

    @Test
    public void tappedBlocksFitIntoFreeTimeUpToMidnight() throws Exception {
        signInAndLaunch();
        long work = calendar("Work");
        event(work, MON, 40, 44);
        ZensarelApp.storeSyncedCalendars(app, new JSONArray().put(work));
        CalendarActivity a = openFromProfile().get();
        int mon = page(MON);
        // Slot 42 lies inside the event at 40 to 44. The block lands in the free hour after it, 44
        // to 48, rather than overlapping it.
        tapHours(a, mon, 42.5f);                        // inside the event: moved to the nearer free hour
        tapHours(a, mon, 70.5f);
        // A one-hour block from 38 would run into the event at 40, so it ends there, giving 38 to
        // 40.
        tapHours(a, mon, 38.5f);                        // just before it: cut short at the event
        tapHours(a, mon, 70.5f);
        // Slot 95 leaves no room for an hour before midnight (slot 96), so the block shown is 94
        // to 96.
        tapHours(a, mon, 95.9f);                        // just before midnight: the last half hour
        assertEquals(day('E', 38, 40, 'S', 40, 44, 'E', 44, 48, 'E', 94, 96), shown(a, mon));
    }

    @Test
    public void syncedBlocksStayGreyAllDayEventsFillTheDayAndADropOnTheDaysFirstEventMovesBelowIt() throws Exception {
        signInAndLaunch();
        long work = calendar("Work");
        // Monday 00:00 to 02:00 is synced, so nothing is free above it.
        event(work, MON, 0, 8);
        event(work, TUE, 0, 96);                        // all day: midnight to midnight
        ZensarelApp.storeSyncedCalendars(app, new JSONArray().put(work));
        CalendarActivity a = openFromProfile().get();
        int mon = page(MON);
        tapHours(a, mon, 12.5f);
        // Index 1 is the entered block at 12 to 16, because the synced block at 0 sorts first. Ten
        // quarter hours up would start it at 2, inside the event, so it settles directly below, at
        // 8 to 12.
        drag(a, blocks(a, mon).get(1), -10 * px);       // onto the event, nothing free above it
        assertEquals(day('S', 0, 8, 'E', 8, 12), shown(a, mon));
        assertEquals(day('S', 0, 96), shown(a, page(TUE)));
        // Synced blocks are drawn in dark grey; entered blocks use today's colour.
        assertEquals(app.getResources().getColor(R.color.dark_grey), colorOf(blocks(a, mon).get(0).getBackground()));
        assertEquals(a.color_today, colorOf(blocks(a, mon).get(1).getBackground()));
    }

    @Test
    public void leavingAfterARotationKeepsTheBlocksDrawnSince() throws Exception {
        signInAndLaunch();
        ActivityController<CalendarActivity> editor = openFromProfile();
        // Recreating the activity, as a rotation does, must not cut the editor off from the week
        // it saves.
        editor.recreate();
        tapHours(editor.get(), page(MON), 40.5f);
        // Pausing is what stores the week. The expected value is the UTC form of Monday 40 to 44.
        editor.pause();
        assertEquals(new String(busy(week(), MON, 40, 44)), storedWeek());
    }

    @Test
    public void choosesDeviceCalendarsAndBackKeepsNoChoice() throws Exception {
        signInAndLaunch();
        long work = calendar("Work");
        event(work, TUE, 52, 58);
        event(calendar("Home"), WED, 36, 40);
        CalendarActivity a = openFromProfile().get();
        // The sync menu item opens the calendar list. Rows follow the order the calendars were
        // inserted, Work then Home.
        shadowOf(a).clickMenuItem(R.id.action_sync_calendar);
        animate(a);
        List<View> rows = rows(a);
        assertEquals("Work", ((TextView) rows.get(0).findViewById(R.id.calendar_name_text)).getText().toString());
        assertEquals("Home", ((TextView) rows.get(1).findViewById(R.id.calendar_name_text)).getText().toString());
        tap(rows.get(0));
        tap(rows.get(1));
        assertTrue(checked(rows.get(0)) && checked(rows.get(1)));
        // Closing the list with Back must store no synced calendars and leave the pages unchanged.
        a.onBackPressed();                              // system Back keeps nothing
        animate(a);
        assertNull(overlay(a));
        assertNull(ZensarelApp.getSyncedCalendars(app));
        assertEquals(day(), shown(a, page(TUE)));

        shadowOf(a).clickMenuItem(R.id.action_sync_calendar);
        animate(a);
        rows = rows(a);
        // Reopening starts with no rows checked, which shows the discarded choice was not kept.
        assertFalse(checked(rows.get(0)) || checked(rows.get(1)));
        tap(rows.get(0));
        tap(rows.get(1));
        // Each tap toggles a row, so Home ends unchecked while Work stays checked.
        tap(rows.get(1));                               // Home on and off again
        assertTrue(checked(rows.get(0)) && !checked(rows.get(1)));
        // Done stores only the checked calendars. The Tuesday Work event then appears, and the
        // Wednesday Home event does not.
        tap(overlay(a).getView().findViewById(R.id.done_button));
        animate(a);
        assertNull(overlay(a));
        assertEquals(new JSONArray().put(work).toString(), ZensarelApp.getSyncedCalendars(app).toString());
        assertEquals(day('S', 52, 58), shown(a, page(TUE)));
        assertEquals(day(), shown(a, page(WED)));
    }

    @Test
    public void leavingStoresTheWeekInUtcAndUploadsItBeforeTheMainScreenRefreshes() throws Exception {
        signIn();
        long work = calendar("Work");
        // page(FRI) is 4, but only pages near the current one are built, so this event can only
        // reach the uploaded week through the merge, not through a drawn block.
        event(work, FRI, 52, 58);                       // on a page the editor never builds
        ZensarelApp.storeSyncedCalendars(app, new JSONArray().put(work));
        ActivityController<ZensarelActivity> main = launch();
        String update = "accounts/schedule/me/update/.json";
        // Launching the main screen makes one merged upload. Later waits count on from this one.
        waitFor("the start's merged upload", () -> sent(update).size() == 1);
        main.pause();
        ActivityController<CalendarActivity> editor = openFromProfile();
        CalendarActivity a = editor.get();
        // busy(MON, 8, 12) puts slot 8 of day 2 at index 2*96+8-20 = 180, which is day 1 (Sunday)
        // slot 84, i.e. 21:00 UTC.
        tapHours(a, page(MON), 8.5f);                   // Monday 02:00-03:00: Sunday 21:00-22:00 in UTC
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Android pauses the leaving activity, resumes the one underneath, then stops and destroys
        // the first. The upload has to survive that order.
        editor.pause();                                 // as Android leaves it: the main screen resumes first
        main.resume();
        editor.stop().destroy();

        // The Friday event is in the expected week even though the editor never showed it.
        String expected = new String(busy(busy(week(), MON, 8, 12), FRI, 52, 58));
        // The third upload counted is the one the main screen's refresh makes after the editor
        // leaves.
        waitFor("the refresh's merged upload", () -> sent(update).size() == 3);
        waitFor("the drawn week at the server", () -> serverWeek().equals(expected));
        assertEquals(expected, storedWeek());
        CalendarActivity again = openFromProfile().get();
        // A reopened editor shows Monday from the stored week, as an entered block.
        assertEquals(day('E', 8, 12), shown(again, page(MON)));
    }

    @Test
    public void mainScreenMergesChosenCalendarsAfterEachScheduleGet() throws Exception {
        signIn();
        // A week uploaded directly to the server, as if from another phone; the app only sees it
        // through its schedule get.
        char[] entered = busy(week(), WED, 76, 80);     // entered on another phone
        post("accounts/schedule/me/update/.json", account(), hex(entered));
        long work = calendar("Work"), home = calendar("Home");
        event(work, TUE, 52, 58);
        event(home, THU, 36, 40);
        ZensarelApp.storeSyncedCalendars(app, new JSONArray().put(work).put(home));
        ActivityController<ZensarelActivity> main = launch();
        // clone() keeps entered unchanged, because busy() marks the array it is given and returns
        // that same array.
        String merged = new String(busy(busy(entered.clone(), TUE, 52, 58), THU, 36, 40));
        waitFor("the merged upload", () -> serverWeek().equals(merged));
        assertEquals(merged, storedWeek());

        // After this change the refresh must drop Home's Thursday slots, even though the server
        // held them after the first merge. The merge starts from the fetched schedule plus only
        // the calendars chosen now.
        ZensarelApp.storeSyncedCalendars(app, new JSONArray().put(work));   // Home no longer chosen
        // Pausing and resuming the main screen triggers another schedule get and merged upload.
        main.pause().resume();
        String workOnly = new String(busy(entered.clone(), TUE, 52, 58));
        waitFor("the upload without Home", () -> serverWeek().equals(workOnly));
    }

    @Test
    public void backAndUpOpenTheMainScreenDuringOnboardingAndOtherwiseClose() throws Exception {
        ActivityController<CalendarActivity> first = openFromOnboarding();
        CalendarActivity a = first.get();
        // With the prompt showing, the first Back only closes it and starts nothing.
        a.onBackPressed();                              // first closes the setup prompt
        assertNull(overlay(a));
        assertNull(shadowApp().peekNextStartedActivity());
        a.onBackPressed();
        // Masking with these two flags checks only that the main screen opens as a fresh task,
        // ignoring any other flags on the intent.
        int task = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(task, nextStarted(ZensarelActivity.class).getFlags() & task);

        // A fresh editor from the onboarding intent, to check that Up (after Back dismisses the
        // prompt) also opens the main screen.
        CalendarActivity b = Robolectric.buildActivity(CalendarActivity.class, first.getIntent()).setup().get();
        b.onBackPressed();
        up(b);
        assertEquals(task, nextStarted(ZensarelActivity.class).getFlags() & task);

        // Opened from Profile there is no prompt, so Back and Up just finish the editor and start
        // nothing.
        CalendarActivity c = openFromProfile().get();
        c.onBackPressed();
        assertTrue(c.isFinishing());
        CalendarActivity d = openFromProfile().get();
        up(d);
        assertTrue(d.isFinishing());
        assertNull(shadowApp().peekNextStartedActivity());
    }

    // ---- Reaching the editor

    /** Signs in, skips the number and opens the editor with its setup prompt, as onboarding does. */
    private ActivityController<CalendarActivity> openFromOnboarding() {
        // signIn returns the intent the app starts after sign-in, which for a new user must be the
        // number setup screen.
        Intent setup = signIn();
        assertEquals(SetupNumberActivity.class.getName(), setup.getComponent().getClassName());
        SetupNumberActivity number = Robolectric.buildActivity(SetupNumberActivity.class, setup).setup().get();
        tap(number.findViewById(R.id.skip_button));
        // Skipping the number starts the editor. This takes that intent instead of building one,
        // so the prompt_calendar extra is exactly what the app sends.
        Intent editor = nextStarted(CalendarActivity.class);
        assertTrue(editor.getBooleanExtra("prompt_calendar", false));
        return Robolectric.buildActivity(CalendarActivity.class, editor).setup();
    }

    /** Opens the editor as Profile's "My schedule" button does. */
    private ActivityController<CalendarActivity> openFromProfile() {
        // This intent has no prompt_calendar extra, so the editor opens without the setup prompt.
        Intent intent = new Intent(app, CalendarActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(CalendarActivity.class, intent).setup();
    }

    /** Signs in with this week at the server, as entered on another phone, and lets the main screen fetch it. */
    private void mainScreenWith(char[] utcWeek) throws Exception {
        signIn();
        // post takes the account and then alternating keys and values, the form hex() produces.
        post("accounts/schedule/me/update/.json", account(), hex(utcWeek));
        launch();
        // Returns only once the main screen has stored exactly this week locally.
        waitFor("the schedule get", () -> storedWeek().equals(new String(utcWeek)));
        // Cleared so later checks of started activities see only what the editor starts.
        shadowApp().clearNextStartedActivities();
    }

    // ---- The week: 7 days from Saturday, 96 quarter hours each, '0' busy

    private static char[] week() {
        char[] week = new char[7 * 96];
        // All '1': every quarter hour of the week is free.
        Arrays.fill(week, '1');
        return week;
    }

    /** Marks the local quarter hours [from, to) of a day (0 Saturday .. 6 Friday) busy in a UTC week. */
    private static char[] busy(char[] utcWeek, int day, int from, int to) {
        for (int s = from; s < to; s++) {
            // floorMod wraps slots that fall before Saturday 00:00 UTC to the week's end. Day 0,
            // slot 0 gives -20, which becomes index 652: Friday 19:00 UTC.
            utcWeek[Math.floorMod(day * 96 + s - SHIFT, utcWeek.length)] = '0';
        }
        // Returns the same array it was given, so calls can be nested to mark several days.
        return utcWeek;
    }

    /** The upload's keys and values: 24 hex digits a day, visible. */
    private static Object[] hex(char[] utcWeek) {
        // Seven day pairs plus one final pair make 16 entries.
        Object[] pairs = new Object[16];
        for (int d = 0; d < 7; d++) {
            pairs[2 * d] = DAYS[d];
            // The day's 96 binary digits are read as one number and written as exactly 24 hex
            // digits (96 / 4). %024x restores the leading zeros that busy early hours would
            // otherwise lose; a fully free day is 24 'f's.
            pairs[2 * d + 1] = String.format("%024x", new BigInteger(new String(utcWeek, d * 96, 96), 2));
        }
        // Appended as the last key and value of every schedule upload here.
        pairs[14] = "free";
        pairs[15] = "1";
        return pairs;
    }

    /** A day's 24 hex digits as its 96 quarter hours. */
    private static String bits(String hex) {
        // Rejects a missing value or anything other than 24 lowercase hex digits, and shows the
        // value in the failure message.
        assertTrue(hex, hex != null && hex.matches("[0-9a-f]{24}"));
        // toString(2) drops leading zeros. %96s pads on the left with spaces, which are then
        // replaced by '0', so a day busy until its last quarter hour ("00…01") comes back as 95
        // '0's and a '1'.
        return String.format("%96s", new BigInteger(hex, 16).toString(2)).replace(' ', '0');
    }

    private static String storedWeek() {
        Schedule s = Schedule.getMyScheduleObject();
        // Concatenated Saturday first, matching week() and busy(), so it can be compared directly
        // with their strings.
        return bits(s.sat) + bits(s.sun) + bits(s.mon) + bits(s.tue) + bits(s.wed) + bits(s.thu) + bits(s.fri);
    }

    /** The week the server returns on this phone's next schedule get. */
    private static String serverWeek() {
        try {
            // Asks the server for this account's schedule; the reply holds one 24-hex-digit entry
            // per day key.
            JSONObject days = post("accounts/schedule/me/get/.json", account());
            StringBuilder week = new StringBuilder();
            for (String day : DAYS) {
                week.append(bits(days.getString(day)));
            }
            return week.toString();
        } catch (Exception e) {
            // Turns any failure into a test failure, without a checked exception, so this can be
            // called inside waitFor conditions.
            throw new AssertionError(e);
        }
    }

    /** This phone's account, as {@link #post} takes it. */
    private static JSONObject account() throws Exception {
        return new JSONObject().put("id", me().user.user_id).put("session_id", me().session_id);
    }

    // ---- The device's calendars

    private long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.CALENDAR_COLOR, 0xFF3366CC);
        // Inserts a calendar into the device's calendar provider and returns its new row id, which
        // is what the synced-calendars list stores.
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, values));
    }

    /** An event in the coming seven days, on the given day at local quarter hours [from, to). */
    private void event(long calendarId, int day, int from, int to) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK % 7 is today's Saturday-first index, and floorMod gives 0 to 6 days ahead.
        // On a Thursday (5), Monday (2) is floorMod(-3, 7) = 4 days away; the same day is 0, which
        // is today.
        midnight.add(Calendar.DAY_OF_MONTH, Math.floorMod(day - midnight.get(Calendar.DAY_OF_WEEK) % 7, 7));
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, "Busy");
        // A quarter hour is 15 × 60000 ms, so slot 40 starts 10:00 after local midnight. The long
        // literal keeps the product from overflowing an int.
        values.put(Events.DTSTART, midnight.getTimeInMillis() + from * 15 * 60000L);
        values.put(Events.DTEND, midnight.getTimeInMillis() + to * 15 * 60000L);
        app.getContentResolver().insert(Events.CONTENT_URI, values);
    }

    // ---- The screen

    /** The pager's page for a day: Monday first. */
    private static int page(int day) {
        // Monday (2) is page 0, Saturday (0) is page 5 and Sunday (1) is page 6.
        return (day + 5) % 7;
    }

    private static CalendarFragment fragment(Activity a, int page) {
        // Finds a day page by the tag the support FragmentPagerAdapter gives its pages. This
        // yields null for a page that was never built.
        return (CalendarFragment) a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    private static Fragment overlay(Activity a) {
        // The fragment shown over the editor in the container, such as the setup prompt or the
        // calendar list; null when none is shown.
        return a.getFragmentManager().findFragmentById(R.id.container);
    }

    private static List<View> children(View page, int id) {
        ViewGroup parent = (ViewGroup) page.findViewById(id);
        List<View> children = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            children.add(parent.getChildAt(i));
        }
        return children;
    }

    /** A page's blocks, top first. */
    private static List<View> blocks(Activity a, int page) {
        List<View> blocks = new ArrayList<>();
        for (View v : children(fragment(a, page).getView(), R.id.calendar_parent)) {
            // Blocks are plain Views as wide as the page. Plain Views of any other width are
            // bubbles (see bubbles()), so the width check keeps the two apart.
            if (v.getClass() == View.class && v.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                blocks.add(v);
            }
        }
        // Sorted by top so index 0 is the topmost block, as the tests rely on.
        blocks.sort((x, y) -> x.getTop() - y.getTop());
        return blocks;
    }

    /** The selected block's bubbles: delete, then top, then bottom. */
    private static List<View> bubbles(Activity a, int page) {
        List<View> bubbles = new ArrayList<>();
        for (View v : children(fragment(a, page).getView(), R.id.calendar_parent)) {
            if (v instanceof ImageView || v.getClass() == View.class
                    && v.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
                bubbles.add(v);
            }
        }
        // The ImageView (delete) sorts first, and the other bubbles by height on the page, giving
        // delete, top, bottom.
        bubbles.sort((x, y) -> x instanceof ImageView ? -1 : y instanceof ImageView ? 1 : x.getTop() - y.getTop());
        return bubbles;
    }

    /**
     * What a day page shows, a character a quarter hour: '.' free, 'E' an entered block, 'S' a
     * synced calendar event (labelled); checked against the slots the page marks busy.
     */
    private String shown(Activity a, int page) {
        View view = fragment(a, page).getView();
        Set<Integer> labelled = new HashSet<>();
        for (View v : children(view, R.id.calendar_parent)) {
            if (v instanceof TextView && a.getString(R.string.synced_event_text).equals(((TextView) v).getText().toString())) {
                // The label's top margin in quarter hours is the slot where its synced block
                // starts.
                labelled.add(((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin / px);
            }
        }
        char[] slots = new char[96];
        Arrays.fill(slots, '.');
        for (View block : blocks(a, page)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) block.getLayoutParams();
            int top = params.topMargin / px;
            // A block covers height / px slots from its top slot, and is marked 'S' only if a
            // synced label starts at the same slot.
            Arrays.fill(slots, top, top + params.height / px, labelled.contains(top) ? 'S' : 'E');
        }
        String shown = new String(slots);
        // Busy slots become '0' and free '1', so the views on screen and the fragment's own day
        // data must agree for every call.
        assertEquals(shown.replaceAll("[ES]", "0").replace('.', '1'), fragment(a, page).getBinaryDaySchedule());
        return shown;
    }

    /** A day as shown: runs of (kind, from, to) on free time. */
    private static String day(Object... runs) {
        char[] slots = new char[96];
        Arrays.fill(slots, '.');
        for (int i = 0; i < runs.length; i += 3) {
            // Runs are (kind, from, to) triples applied in order, so a later run overwrites an
            // earlier one. For example, day('E', 40, 44) is 40 dots, 4 'E's and 52 dots, and day()
            // is all free.
            Arrays.fill(slots, (int) runs[i + 1], (int) runs[i + 2], (char) runs[i]);
        }
        return new String(slots);
    }

    /** The colour a view shows: its own background's, or else that of the first parent with one. */
    private static int colorOf(View v) {
        // Climbs from child to parent until a view has a background, which must be a plain colour
        // drawable.
        while (v.getBackground() == null) {
            v = (View) v.getParent();
        }
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int colorOf(Drawable block) {
        // Blocks use a GradientDrawable; their colour is read from its colour list's default.
        return ((GradientDrawable) block).getColor().getDefaultColor();
    }

    private static List<View> rows(Activity a) {
        return children(overlay(a).getView(), R.id.calendars_list);
    }

    private static boolean checked(View row) {
        // A row counts as checked only while its check mark is visible.
        return row.findViewById(R.id.check_mark).getVisibility() == View.VISIBLE;
    }

    // ---- Fingers

    private static void touch(View v, int action, float x, float y, long downTime, long eventTime) {
        // Coordinates are relative to the view. The pooled event is recycled right after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the centre with no time between them, so the gesture is a tap, not a long
        // press.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, now, now);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, now, now);
        // Runs the work the touch posted to the main looper, such as click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a page's hours, left of the hour labels, at a local quarter hour. */
    private void tapHours(Activity a, int page, float quarterHour) {
        View hours = fragment(a, page).getView().findViewById(R.id.calendar);
        long now = SystemClock.uptimeMillis();
        // x = 10 keeps the tap left of the hour labels. A y of 40.5 quarter hours falls in the
        // middle of slot 40, so the tap lands in that slot.
        touch(hours, MotionEvent.ACTION_DOWN, 10, quarterHour * px, now, now);
        touch(hours, MotionEvent.ACTION_UP, 10, quarterHour * px, now, now);
        animate(a);
    }

    /**
     * Holds a view, moves it dy pixels down and lets go. A view that followed the finger gets the
     * finger at its own coordinates, as a screen would give them.
     */
    private static void drag(Activity a, View v, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // The margin before the move, to tell afterwards how far the view followed the finger.
        int top = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
        touch(v, MotionEvent.ACTION_DOWN, x, y, now, now);
        touch(v, MotionEvent.ACTION_MOVE, x, y + dy, now, now + 50);
        // How far the view moved itself during the move. For a dy of 4 × px with the view
        // following all the way, this is 4 × px.
        int moved = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin - top;
        // The finger goes back by the view's own movement, as a screen reports it in the moved
        // view's coordinates. Without this the view would count the distance twice on release.
        touch(v, MotionEvent.ACTION_UP, x, y + dy - moved, now, now + 100);
        animate(a);
    }

    /** A finger sliding across the pager between two fractions of its width. */
    private static void swipe(Activity a, ViewPager pager, float from, float to) {
        long now = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Eleven events 10 ms apart: down, nine moves and up, spread evenly from one fraction of
        // the width to the other.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(pager, action, pager.getWidth() * (from + (to - from) * i / 10), y, now, now + 10 * i);
        }
        animate(a);
    }

    /** Taps the toolbar's Up arrow. */
    private static void up(Activity a) {
        Toolbar bar = (Toolbar) a.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The Up arrow is the toolbar's ImageButton child; each ImageButton child found is
            // tapped.
            if (bar.getChildAt(i) instanceof ImageButton) {
                tap(bar.getChildAt(i));
            }
        }
    }
}
