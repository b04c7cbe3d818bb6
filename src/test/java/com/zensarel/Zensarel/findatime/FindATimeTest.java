/*
 * Robolectric tests of finding a time with friends and groups, run against the test server. Other
 * users' schedules are set with freeOnly. The app user picks friends or groups, and Done asks the
 * server for times that suit everyone. Picking a time then either opens the friend picker with a
 * plan card, or moves an existing plan's time. PlanInvitationFragment's static selections are
 * cleared before each test, and the real-drawing flags are reset after each one. Every expected
 * time is computed in UTC plus the app's whole-hour offset, not the JVM zone.
 */
package com.zensarel.Zensarel.findatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.friendpicker.FriendPickerFragment;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.plans.plansdetail.PlansDetailFragment;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.MyGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindATimeTest extends AppHarness {

    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * Monday-first keys, unlike the Saturday-first week elsewhere. freeOnly maps DAY_OF_WEEK to
     * them with (d + 5) % 7: Monday 2 gives 0, Sunday 1 gives 6.
     */
    private static final String[] KEYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * A base-36 suffix from the nanosecond clock. It is added to user names so that searches and
     * row lookups match only users made in this run.
     */
    private final String tag = Long.toString(System.nanoTime() % 2000000000L, 36);
    /** 6:00 PM two days from now on the app's clock (UTC plus its whole-hour offset). */
    private final long evening = (Math.floorDiv(System.currentTimeMillis() + offset(), DAY) + 2) * DAY
            + 18 * HOUR - offset();
    private ZensarelActivity main;
    private FindATimeFragment findATime;

    @Before
    public void pickNothingYet() {
        // The selections are static, so picks from an earlier test would otherwise carry over.
        PlanInvitationFragment.clearAllSelected();
    }

    @After
    public void drawAsBefore() {
        // The refresh test turns real animations and drawing on. They are switched off again here
        // so other tests draw as usual.
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void theServerSuggestsWhenThePickedFriendAndGroupAreAllFree() {
        SelectTimeFragment times = suggestTimes();
        RecyclerView rows = (RecyclerView) times.getView().findViewById(R.id.select_times_list);
        assertEquals(main.getString(R.string.select_a_time), main.getSupportActionBar().getTitle());
        // Two rows: a section label and the single suggested time.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("evening", textOf(rows.getChildAt(0), R.id.section_label));
        // Ann is free 6 to 8 PM and Bo 7 to 9 PM, so 7 PM (evening + HOUR) is the only hour both
        // are free.
        assertEquals(wallClock(evening + HOUR), textOf(rows.getChildAt(1), R.id.datetime_text));
    }

    @Test
    public void aSuggestedTimeOpensTheFriendPickerWithThePlanCardForIt() {
        RecyclerView rows = (RecyclerView) suggestTimes().getView().findViewById(R.id.select_times_list);
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FriendPickerFragment);
        Fragment card = main.getFragmentManager().findFragmentById(R.id.bottom_view);
        assertTrue(card instanceof PlanInvitationFragment);
        // The card shows the short weekday name and just the time part of the date text, the part
        // after " at ".
        assertEquals(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[appDay(evening)], textOf(card.getView(), R.id.day_of_week_text));
        assertEquals(wallClock(evening + HOUR).replaceAll(".* at ", ""), textOf(card.getView(), R.id.time_text));
    }

    @Test
    public void refreshingBringsNewFriendsAndPickingNoneOrAFailedMatchIsToldWithAToast() {
        // The spinner asks for the refresh once it has settled, which takes the window drawing itself.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        otherUser("Ann", "Early" + tag);
        start(() -> { });
        openFindATime();
        // Cy is created after the friends were loaded, so only the refresh can bring him into the
        // list.
        otherUser("Cy", "Newer" + tag);
        pullDown(findATime.getView().findViewById(R.id.swipe_refresh_layout));
        // Lets frames run, for up to 15 seconds, until the spinner stops refreshing.
        for (long end = System.currentTimeMillis() + 15000; findATime.swipeRefreshLayout.isRefreshing()
                && System.currentTimeMillis() < end; ) {
            idleFrames(50);
        }
        assertTrue(row("Cy Newer" + tag) != null);

        // Done with nobody picked only shows a toast.
        findATime.getView().findViewById(R.id.done_select_button).performClick();
        assertEquals(main.getString(R.string.at_least_one), ShadowToast.getTextOfLatestToast());

        Me me = me();
        // A bad session makes the server refuse the request, which exercises the failure path.
        me.session_id = "expired";
        me.save();
        row("Ann Early" + tag).performClick();
        findATime.getView().findViewById(R.id.done_select_button).performClick();
        // The progress indicator is visible while the request is out, hidden once the refusal
        // arrives, and the screen stays on find a time.
        assertEquals(View.VISIBLE, findATime.getView().findViewById(R.id.progress_send).getVisibility());
        waitFor("the refusal", () -> main.getString(R.string.find_a_time_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, findATime.getView().findViewById(R.id.progress_send).getVisibility());
        assertEquals(main.getFragmentManager().findFragmentById(R.id.container), findATime);
    }

    @Test
    public void aSuggestedTimeForAPlanBecomesItsNewTime() {
        JSONObject ann = otherUser("Ann", "Early" + tag);
        freeOnly(ann, evening, evening + 2 * HOUR);
        // A one-element array, because the lambda cannot assign a local variable.
        long[] plan = new long[1];
        start(() -> plan[0] = post("plans/plan/create/.json", meAtBackend(), "name", "Test User",
                "category", "tea", "datetime", ZensarelApp.DATE_FORMAT.format(ZensarelApp.getPlanDateObject(
                (ZensarelApp.getTodaysIndex() + 1) % 7, 40)), "invitees", new JSONArray().put(ann.optLong("id")),
                "groups", new JSONArray(), "contacts", new JSONArray()).optLong("id"));
        PlansDetailFragment detail = openPlanDetail(main, plan[0]);
        detail.getView().findViewById(R.id.clickable_edit_plan_time).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu's listener is called directly with the find-a-new-time item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.find_a_new_time));
        waitFor("suggested times", () -> main.getFragmentManager().findFragmentById(R.id.container) instanceof SelectTimeFragment);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.select_times_list);
        // With only Ann invited, the first suggested time is the start of her free window, 6 PM.
        assertEquals(wallClock(evening), textOf(rows.getChildAt(1), R.id.datetime_text));

        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a time returns to the same plan detail screen.
        assertEquals(detail, main.getFragmentManager().findFragmentById(R.id.container));
        String moved = ZensarelApp.RECEIVE_DATE_FORMAT.format(ZensarelApp.getPlanDateObject(appDay(evening), 72));
        // 72 is the slot passed for the evening's time. Waits until the server's stored datetime
        // matches it.
        waitFor("the new time at the server", () -> moved.equals(serverPlan(plan[0]).optString("datetime")));
    }

    @Test
    public void withNoFriendsYetTheInviteLinkOpensTheFacebookRequestDialog() {
        otherUser("Ann", "Early" + tag);
        signIn();
        synchronized (server) {
            // The server answers nothing until this block ends: no friends have arrived yet.
            main = launch().get();
            shadowApp().clearNextStartedActivities();
            // Drawer item 2 opens find a time.
            shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(2);
            shadowOf(Looper.getMainLooper()).idle();
            View empty = main.findViewById(R.id.empty_interaction);
            assertEquals(main.getResources().getStringArray(R.array.empty_state_interactions)[3],
                    ((TextView) empty).getText().toString());
            empty.performClick();
            Dialog request = ShadowDialog.getLatestDialog();
            assertTrue(request.isShowing());
            // The request dialog's layout is read by position: child 0 is the description, child 1
            // sends and child 2 cancels.
            ViewGroup content = (ViewGroup) ((ViewGroup) request.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(main.getString(R.string.app_description), ((TextView) content.getChildAt(0)).getText().toString());
            content.getChildAt(1).performClick();
            assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
            // Cancelling the request says nothing.
            empty.performClick();
            ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
                    .getChildAt(0)).getChildAt(2).performClick();
            // Only the earlier "Invitation sent" toast has been shown, so cancelling added none.
            assertEquals(1, ShadowToast.shownToastCount());
        }
        // Once the lock is released the server answers, and the friends list replaces the empty
        // state.
        waitFor("the friends list", () -> main.findViewById(R.id.selectable_friends_list) != null);
    }

    /**
     * Ann and a group with Bo on the server, Ann free 6 to 8 PM and Bo 7 to 9 PM two days from now;
     * then Ann found by search and both picked in "find a time", and Done: the suggested times.
     */
    private SelectTimeFragment suggestTimes() {
        // Both users' names get the tag so the search below finds only Ann.
        JSONObject ann = otherUser("Ann", "Early" + tag);
        JSONObject bo = otherUser("Bo", "Later" + tag);
        freeOnly(ann, evening, evening + 2 * HOUR);
        freeOnly(bo, evening + HOUR, evening + 3 * HOUR);
        start(() -> post("groups/group/create/.json", meAtBackend(), "group_name", "Crew",
                "members", new JSONArray().put(bo.optLong("id"))));
        // Group creation is only used once the group is stored locally.
        waitFor("the group", () -> new Select().from(MyGroup.class).executeSingle() != null);
        openFindATime();
        assertEquals(main.getString(R.string.select_friends), main.getSupportActionBar().getTitle());

        shadowOf(main).clickMenuItem(R.id.action_search);
        ((TextView) main.findViewById(R.id.search_text_field)).setText("ann early" + tag);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) findATime.getView().findViewById(R.id.selectable_friends_list);
        // The search narrows the list to Ann alone.
        assertEquals(1, list.getAdapter().getItemCount());
        row("Ann Early" + tag).performClick();
        // Closing the search brings back the full list, so the Crew group row can be found.
        main.findViewById(R.id.search_done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row("Crew").performClick();
        assertEquals(1, PlanInvitationFragment.SELECTED_FRIENDS.size());
        assertEquals(1, PlanInvitationFragment.SELECTED_GROUPS.size());

        findATime.getView().findViewById(R.id.done_select_button).performClick();
        waitFor("suggested times", () -> main.getFragmentManager().findFragmentById(R.id.container) instanceof SelectTimeFragment);
        shadowOf(Looper.getMainLooper()).idle();
        return (SelectTimeFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Signs in, puts what is given on the server, and starts the app again, with friends loaded. */
    private void start(Runnable atBackend) {
        signIn();
        // Runs after sign-in, so the actions can use the signed-in account, and before launch, so
        // the launch fetches what they created.
        atBackend.run();
        main = launch().get();
        // Cleared so later checks of started activities see only what the tests start.
        shadowApp().clearNextStartedActivities();
        // Waits until at least one friend is stored, so friend and group rows are there.
        waitFor("friends", () -> new Select().from(Friend.class).executeSingle() != null);
    }

    private void openFindATime() {
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        findATime = (FindATimeFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The friend or group row showing this name, if it is laid out. */
    private View row(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) findATime.getView().findViewById(R.id.selectable_friends_list);
        // RecyclerView only lays out rows near the visible ones, so each position is scrolled into
        // view and laid out before its holder is looked up. Returns null when no row shows the
        // name.
        list.scrollToPosition(0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && name.equals(textOf(holder.itemView, R.id.friend_name))) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** A finger pulls the list down far enough to refresh it. */
    private static void pullDown(View layout) {
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Down near the top, then eleven moves 30 pixels apart, each after a frame, reaching 330
        // pixels. After release, 600 ms of frames let the spinner settle.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 330; y += 30) {
            idleFrames(16);
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 330, 0));
        idleFrames(600);
    }

    /** Runs the clock on a frame at a time, which ends though the refresh spinner turns on. */
    private static void idleFrames(long millis) {
        // With the Choreographer paused, frames advance only as the clock is moved 16 ms at a time
        // (one frame at 60 Hz). This stops even while the spinner animates without end.
        ShadowChoreographer.setPaused(true);
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        ShadowChoreographer.setPaused(false);
    }

    /** Sets the user's weekly schedule at the server: free only from one time to another. */
    private static void freeOnly(JSONObject user, long from, long to) {
        // One character per hour, with '0' for busy; 'f' is the hex digit with all four quarter
        // hours free.
        char[][] days = new char[7][24];
        for (char[] day : days) {
            Arrays.fill(day, '0');
        }
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Each whole hour from "from" up to, but not including, "to" is marked free on its UTC day
        // and hour.
        for (long t = from; t < to; t += HOUR) {
            utc.setTimeInMillis(t);
            days[(utc.get(Calendar.DAY_OF_WEEK) + 5) % 7][utc.get(Calendar.HOUR_OF_DAY)] = 'f';
        }
        Object[] schedule = new Object[16];
        for (int i = 0; i < 7; i++) {
            schedule[2 * i] = KEYS[i];
            schedule[2 * i + 1] = new String(days[i]);
        }
        // The same final key and value as every schedule upload here.
        schedule[14] = "free";
        schedule[15] = "1";
        post("accounts/schedule/me/update/.json", user, schedule);
    }

    /** How the app shows a server time: UTC plus the app's whole-hour offset. */
    private static String wallClock(long utc) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d 'at' h:mm a");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The offset is added to the time before formatting in UTC, so the result follows the
        // app's clock and not the JVM's zone. For example, evening + HOUR shows as 7:00 PM.
        return format.format(utc + offset());
    }

    /** The app's weekday index (0 Saturday .. 6 Friday) of a server time. */
    private static int appDay(long utc) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(utc + offset());
        // DAY_OF_WEEK % 7 gives Saturday 0 through Friday 6.
        return calendar.get(Calendar.DAY_OF_WEEK) % 7;
    }

    private static long offset() {
        // The app's timezone is in whole hours; multiplying by HOUR gives milliseconds.
        return ZensarelApp.getTimezone() * HOUR;
    }
}
