/*
 * Drives the make-plans time picker through real touch events, animations and draw passes, against
 * a server schedule whose first quarter of every hour is busy. Each test calls openPicker (or
 * start), which seeds the server, launches the main screen and stores the activity, its controller
 * and the picker fragment in fields for the helpers. The helpers build down, move and up events by
 * hand, then step the main looper one frame at a time with the choreographer paused. Assertions
 * read the marker's time text and colour, the day labels, the pager page and the static current
 * day. Some tests also read the dialogs, the friend-picker card and the plan detail screen.
 */
package com.zensarel.Zensarel.timepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.friendpicker.FriendPickerFragment;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.plans.plansdetail.PlansDetailFragment;
import com.zensarel.activeandroid_db.Schedule;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/**
 * Native graphics together with the real draw traversals turned on in drawForReal let the tests
 * read laid-out sizes and positions such as widths, tops and line end points.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimePickerTest extends AppHarness {

    /** Every hour's first quarter busy, every day: the same week in any whole-hour time zone. */
    private static final String HOURLY = "777777777777777777777777";

    /**
     * Set by start and replaced after a recreate; the helpers read main and picker from these
     * fields rather than taking them as arguments.
     */
    private ActivityController<ZensarelActivity> mainScreen;
    private ZensarelActivity main;
    private TimePickerFragment picker;

    @Test
    public void draggingTheMarkerShowsTheSlotAndColoursBusyOrPastTimeRed() {
        openPicker();
        assertEquals(main.getString(R.string.select_a_time), main.getSupportActionBar().getTitle());
        // Each day page must hold one more child than the pattern's 24 hours. The last child
        // starts 4*23+1 = 93 slot heights down and is one slot (PX_SCALE) tall.
        for (TimePickerBackgroundFragment page : picker.timePickerBackgroundFragments) {
            ViewGroup times = (ViewGroup) page.getView().findViewById(R.id.times_parent);
            assertEquals(1 + 24, times.getChildCount());
            RelativeLayout.LayoutParams block = (RelativeLayout.LayoutParams) times.getChildAt(24).getLayoutParams();
            assertEquals(TimePickerFragment.PX_SCALE * (4 * 23 + 1), block.topMargin);
            assertEquals(TimePickerFragment.PX_SCALE, block.height);
        }
        int slot = shownSlot();
        // The step heads away from the nearer end of the 96-slot day, so five steps stay in range.
        // For example, slot 60 gives step -1 and visits 59 down to 55.
        int step = slot < 48 ? 1 : -1;
        for (int i = 0; i < 5; i++) {
            drag(step);
            slot += step;
            assertEquals(ZensarelApp.getTimeFromIndex(slot), timeText().getText().toString());
            // Red when the slot is an hour's first quarter (slot % 4 == 0, e.g. 40) or lies before
            // the current slot; white otherwise.
            assertEquals(colour(slot % 4 == 0 || slot < ZensarelApp.getCurrentIndex()),
                    timeText().getCurrentTextColor());
        }
    }

    @Test
    public void dayChangesByLabelSwipeAndHoldingTheMarkerAtAnEdge() {
        openPicker();
        int today = ZensarelApp.getTodaysIndex();
        assertDay(today, "Today");
        // On today the previous-day label is hidden, and it appears once the picker moves past
        // today.
        assertEquals(View.INVISIBLE, label(R.id.previous_day).getVisibility());

        label(R.id.next_day).performClick();
        idle(400);
        assertDay(today + 1, null);
        assertEquals(View.VISIBLE, label(R.id.previous_day).getVisibility());

        swipe(-1);
        assertDay(today + 2, null);
        swipe(1);
        assertDay(today + 1, null);

        // Holding the marker 10 px from the right edge for 1200 ms must move one day on; the
        // marker then stays on that day after release.
        float x = picker.getView().getWidth() - 10;
        touch(picker.timeView, MotionEvent.ACTION_DOWN, x, 10);
        idle(1200);
        touch(picker.timeView, MotionEvent.ACTION_UP, x, 10);
        idle(400);
        assertDay(today + 2, null);
    }

    @Test
    public void tapsAboveOrBelowNudgeTheMarkerAndATickTapJumpsToIt() {
        openPicker();
        View page = picker.currentTimePickerBackgroundFragment.getView().findViewById(R.id.times_parent);
        View tick = middleTick();
        // A tick's tag counts half hours, so doubling it gives the quarter-hour slot used by
        // getTimeFromIndex.
        int slot = 2 * (Integer) tick.getTag();
        tap(page, tick.getWidth() / 2f, tick.getTop() + tick.getHeight() / 2f);
        assertEquals(ZensarelApp.getTimeFromIndex(slot), timeText().getText().toString());

        float x = page.getWidth() / 2f;
        // The page scrolls, so the marker's position on the page is its top plus the scroll
        // offset. A tap one slot below the marker's bottom moves it one slot later.
        int top = picker.scrollTimePicker.getScrollY() + picker.timeView.getTop();
        tap(page, x, top + picker.timeView.getHeight() + TimePickerFragment.PX_SCALE);
        assertEquals(ZensarelApp.getTimeFromIndex(slot + 1), timeText().getText().toString());
        // The offset is read again before each tap because the previous tap moved the marker and
        // may have scrolled. Two taps above give slot + 1 - 2 = slot - 1.
        top = picker.scrollTimePicker.getScrollY() + picker.timeView.getTop();
        tap(page, x, top - TimePickerFragment.PX_SCALE);
        top = picker.scrollTimePicker.getScrollY() + picker.timeView.getTop();
        tap(page, x, top - TimePickerFragment.PX_SCALE);
        assertEquals(ZensarelApp.getTimeFromIndex(slot - 1), timeText().getText().toString());
    }

    @Test
    public void timeTextTapPicksDayAndTimeInDialogs() {
        openPicker();
        int today = ZensarelApp.getTodaysIndex();
        String shown = timeText().getText().toString();
        tapTimeText();
        Dialog days = ShadowDialog.getLatestDialog();
        int[] later = {R.id.zero_select, R.id.one_select, R.id.two_select, R.id.three_select, R.id.four_select};
        for (int i = 0; i < later.length; i++) {
            // The five buttons name the days today+2 to today+6; the first two use full names, the
            // rest short ones. For example, with today index 5, zero_select shows index 0.
            String[] names = i < 2 ? ZensarelApp.DISPLAY_WEEKDAYS : ZensarelApp.DISPLAY_WEEKDAYS_SHORT;
            assertEquals(names[(today + 2 + i) % 7], ((TextView) days.findViewById(later[i])).getText().toString());
        }
        days.findViewById(R.id.one_select).performClick();
        idle(400);

        Dialog clock = ShadowDialog.getLatestDialog();
        assertNotEquals(days, clock);
        assertEquals(ZensarelApp.DISPLAY_WEEKDAYS[(today + 3) % 7] + " at ",
                ((TextView) clock.findViewById(R.id.dialog_status_text)).getText().toString());
        TextView clockTime = (TextView) clock.findViewById(R.id.clock_time);
        assertEquals(shown, clockTime.getText().toString());
        // The preset hour gets its line from the clock text's centre to the bubble's centre.
        View hour = clock.findViewById(R.id.twelve_select);
        for (int id : new int[] {R.id.one_select, R.id.two_select, R.id.three_select, R.id.four_select,
                R.id.five_select, R.id.six_select, R.id.seven_select, R.id.eight_select, R.id.nine_select,
                R.id.ten_select, R.id.eleven_select}) {
            if (shown.startsWith(clock.findViewById(id).getTag() + ":")) {
                hour = clock.findViewById(id);
            }
        }
        DrawLineView line = line(clock);
        // Both ends are compared with half a pixel of tolerance. The width check below makes sure
        // the bubble was really laid out, not sitting at zero size.
        assertEquals(clockTime.getX() + clockTime.getWidth() / 2, line.startX, 0.5f);
        assertEquals(hour.getX() + hour.getWidth() / 2, line.endX, 0.5f);
        assertTrue(hour.getWidth() > 0);

        // Hour, minute and half of day are picked separately; together they must read 7:30 PM.
        // Done then carries that time and the day chosen earlier (today+3) back to the marker.
        clock.findViewById(R.id.seven_select).performClick();
        clock.findViewById(R.id.thirty_select).performClick();
        clock.findViewById(R.id.pm_select).performClick();
        assertEquals("7:30 PM", clockTime.getText().toString());
        clock.findViewById(R.id.done_button).performClick();
        idle(600);
        assertEquals("7:30 PM", timeText().getText().toString());
        assertDay(today + 3, null);
    }

    @Test
    public void aDayDialogChoiceOfTheShownDayLeavesSwipesSteppingTheDay() {
        openPicker();
        int today = ZensarelApp.getTodaysIndex();
        tapTimeText();
        // Picking today while today is shown, then confirming, must leave swiping working; one
        // swipe to the left still reaches tomorrow.
        ShadowDialog.getLatestDialog().findViewById(R.id.today_button).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.done_button).performClick();
        idle(300);
        swipe(-1);
        assertDay(today + 1, null);
    }

    @Test
    public void pagesComeBackWholeAfterARotationAndAnotherApp() {
        openPicker();
        // recreate stands in for a rotation, and the pause-to-resume chain for leaving to another
        // app and coming back. The picker is then looked up again in the container instead of
        // using the old field.
        main = mainScreen.recreate().get();
        idle(300);
        mainScreen.pause().stop().restart().resume();
        idle(300);
        picker = (TimePickerFragment) main.getFragmentManager().findFragmentById(R.id.container);
        for (TimePickerBackgroundFragment page : picker.timePickerBackgroundFragments) {
            assertEquals(1 + 24, ((ViewGroup) page.getView().findViewById(R.id.times_parent)).getChildCount());
        }
        swipe(-1);
        assertDay(ZensarelApp.getTodaysIndex() + 1, null);
    }

    @Test
    public void doneOpensTheFriendPickerWithThePlanCardForTheChosenDayAndTime() {
        openPicker();
        label(R.id.next_day).performClick();
        idle(400);
        View page = picker.currentTimePickerBackgroundFragment.getView().findViewById(R.id.times_parent);
        View tick = middleTick();
        tap(page, tick.getWidth() / 2f, tick.getTop() + tick.getHeight() / 2f);
        picker.getView().findViewById(R.id.done_button).performClick();
        idle(400);

        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FriendPickerFragment);
        Fragment card = main.getFragmentManager().findFragmentById(R.id.bottom_view);
        assertTrue(card instanceof PlanInvitationFragment);
        assertTrue(main.findViewById(R.id.bottom_view).getHeight() > 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar numbers days 1 (Sunday) to 7 (Saturday); % 7 turns 7 into 0 and leaves 1 to 6
        // as they are.
        assertEquals(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[tomorrow.get(Calendar.DAY_OF_WEEK) % 7], text(card, R.id.day_of_week_text));
        assertEquals(String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)), text(card, R.id.date_text));
        assertEquals(ZensarelApp.getTimeFromIndex(2 * (Integer) tick.getTag()), text(card, R.id.time_text));
    }

    @Test
    public void aPlansNewTimeIsPickedOnThePlansDay() {
        // The plan is posted before the app launches, three days ahead at slot 40, which the
        // picker shows as 10:00 AM. The one-element array lets the lambda hand the new plan id
        // back out.
        int day = (ZensarelApp.getTodaysIndex() + 3) % 7;
        long[] plan = new long[1];
        start(() -> plan[0] = post("plans/plan/create/.json", meAtBackend(), "name", "Test User",
                "category", "coffee", "datetime", ZensarelApp.DATE_FORMAT.format(ZensarelApp.getPlanDateObject(day, 40)),
                "invitees", new JSONArray().put(otherUser("Ina", "Vited").optLong("id")),
                "groups", new JSONArray(), "contacts", new JSONArray()).optLong("id"));
        PlansDetailFragment detail = openPlanDetail(main, plan[0]);
        detail.getView().findViewById(R.id.clickable_edit_plan_time).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.pick_a_new_time));
        idle(600);
        picker = (TimePickerFragment) main.getFragmentManager().findFragmentById(R.id.container);
        assertDay(day, null);
        assertEquals("10:00 AM", timeText().getText().toString());

        View page = picker.currentTimePickerBackgroundFragment.getView().findViewById(R.id.times_parent);
        // One slot height below the marker's bottom, in page coordinates, moves the plan to slot
        // 41. Done must then return to the same detail fragment.
        int below = picker.scrollTimePicker.getScrollY() + picker.timeView.getBottom() + TimePickerFragment.PX_SCALE;
        tap(page, page.getWidth() / 2f, below);
        picker.getView().findViewById(R.id.done_button).performClick();
        idle(400);
        assertEquals(detail, main.getFragmentManager().findFragmentById(R.id.container));
        Date moved = ZensarelApp.getPlanDateObject(day, 41);
        // The detail screen shows the moved time shifted by getTimezone() hours. The server copy
        // must end up holding the same instant in RECEIVE_DATE_FORMAT.
        assertEquals(ZensarelApp.PLANS_DETAIL_DATE_FORMAT.format(moved.getTime() + ZensarelApp.getTimezone()
                * ZensarelApp.MILLISECONDS_IN_1_HOUR), text(detail, R.id.plan_time));
        waitFor("the new time at the server", () -> ZensarelApp.RECEIVE_DATE_FORMAT.format(moved)
                .equals(serverPlan(plan[0]).optString("datetime")));
    }

    @Before
    public void drawForReal() {
        // These switches are static and global, so drawAsBefore turns them off after every test.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void drawAsBefore() {
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    /**
     * Signs in, with a friend and the hourly schedule on the server and whatever else is put there
     * before the app starts again: the main screen.
     */
    private void start(Runnable atBackend) {
        // The friend and the schedule go to the server before the app starts, so the first sync
        // brings both down.
        otherUser("Fay", "Friend");
        signIn();
        // All seven days get the same pattern, so whichever day the picker lands on has the same
        // busy quarters.
        post("accounts/schedule/me/update/.json", meAtBackend(), "mon", HOURLY, "tue", HOURLY, "wed", HOURLY,
                "thu", HOURLY, "fri", HOURLY, "sat", HOURLY, "sun", HOURLY, "free", "1");
        atBackend.run();
        main = (mainScreen = launch()).get();
        // Activity starts from the launch are cleared so they don't sit in the queue.
        shadowApp().clearNextStartedActivities();
        // The picker's pages are only drawn once the local Schedule row holds the pattern; Monday
        // is checked as a sample.
        waitFor("schedule", () -> HOURLY.equals(Schedule.getMyScheduleObject().mon));
    }

    /** Starts the app and opens "make plans" from the drawer. */
    private void openPicker() {
        start(() -> { });
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(1);
        idle(300);
        picker = (TimePickerFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the clock on a frame at a time, also while a finger holds the marker. */
    private static void idle(long millis) {
        // With the choreographer paused, each 16 ms looper step behaves like one frame. Animations
        // and hold timers therefore move forward in frame-sized steps. Time rounds up to whole
        // frames: idle(300) runs 19 steps, 304 ms.
        ShadowChoreographer.setPaused(true);
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        ShadowChoreographer.setPaused(false);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; each event is used once and then recycled.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the marker by a number of slots, in one move. */
    private void drag(int slots) {
        // The press is a quarter of the way across and 10 px into the marker, not at the centre
        // where tapTimeText presses. Each slot is PX_SCALE pixels of movement.
        float x = picker.getView().getWidth() / 4f;
        touch(picker.timeView, MotionEvent.ACTION_DOWN, x, 10);
        touch(picker.timeView, MotionEvent.ACTION_MOVE, x, 10 + slots * TimePickerFragment.PX_SCALE);
        touch(picker.timeView, MotionEvent.ACTION_UP, x, 10 + slots * TimePickerFragment.PX_SCALE);
        idle(500);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void assertDay(int day, String dayString) {
        String name = ZensarelApp.DISPLAY_WEEKDAYS[day % 7];
        // Days past 6 wrap with % 7. The pager page counts days from today: today 5 and day 7 give
        // (7 - 5 + 7) % 7 = 2.
        assertEquals(day % 7, TimePickerFragment.current_day_);
        assertEquals((day - ZensarelApp.getTodaysIndex() + 7) % 7, picker.viewPager.getCurrentItem());
        assertEquals(name, label(R.id.today).getText().toString());
        assertEquals(dayString == null ? name : dayString,
                ((TextView) picker.timeView.findViewById(R.id.day_string)).getText().toString());
    }

    private TextView label(int id) {
        return (TextView) picker.getView().findViewById(id);
    }

    /** A finger drags across the day pages, away from the marker: -1 to the next day, 1 back. */
    private void swipe(int direction) {
        View root = picker.getView();
        float x = root.getWidth() / 2f;
        // The finger goes 60 px from the top when the marker sits below the first third of the
        // screen; otherwise it goes two thirds down. This keeps it off the marker.
        float y = picker.timeView.getTop() > root.getHeight() / 3 ? 60 : root.getHeight() * 2 / 3f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a fifteenth of the width apart with a frame between them, cover 10/15 =
        // 2/3 of the width. The release lands at that same point, and the 700 ms that follow let
        // the pager settle.
        for (int i = 1; i <= 10; i++) {
            idle(16);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + direction * i * root.getWidth() / 15f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + direction * root.getWidth() * 2 / 3f, y, 0));
        idle(700);
    }

    /** The tick row nearest the middle of the screen on the shown page. */
    private View middleTick() {
        ViewGroup times = (ViewGroup) picker.currentTimePickerBackgroundFragment.getView().findViewById(R.id.times);
        // The screen's middle, in page coordinates: scroll offset plus half the picker's height.
        // Only the first 48 children are compared, the half-hour ticks, starting from the first.
        int middle = picker.scrollTimePicker.getScrollY() + picker.getView().getHeight() / 2;
        View nearest = times.getChildAt(0);
        for (int i = 0; i < 48; i++) {
            View tick = times.getChildAt(i);
            if (Math.abs(tick.getTop() - middle) < Math.abs(nearest.getTop() - middle)) {
                nearest = tick;
            }
        }
        return nearest;
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    private void tapTimeText() {
        float x = picker.getView().getWidth() / 2f;
        touch(picker.timeView, MotionEvent.ACTION_DOWN, x, 10);
        touch(picker.timeView, MotionEvent.ACTION_UP, x, 10);
        idle(300);
    }

    private static DrawLineView line(Dialog clock) {
        ViewGroup circle = (ViewGroup) clock.findViewById(R.id.hour_circle);
        for (int i = 0; i < circle.getChildCount(); i++) {
            if (circle.getChildAt(i) instanceof DrawLineView) {
                return (DrawLineView) circle.getChildAt(i);
            }
        }
        // Fails the test when no line child is found in the hour circle.
        throw new AssertionError("no hour line");
    }

    private TextView timeText() {
        return (TextView) picker.timeView.findViewById(R.id.time_string);
    }

    private int shownSlot() {
        String shown = timeText().getText().toString();
        // Reverse lookup over all 96 quarter-hour slots; the first slot whose text matches the
        // marker wins.
        for (int i = 0; i < 96; i++) {
            if (ZensarelApp.getTimeFromIndex(i).equals(shown)) {
                return i;
            }
        }
        throw new AssertionError("no slot shows " + shown);
    }

    private int colour(boolean red) {
        // R.color.monday is the red used for busy or past slots; R.color.bright_white is used for
        // free ones.
        return main.getResources().getColor(red ? R.color.monday : R.color.bright_white);
    }
}
