/*
 * Checks the plans list screen against plans placed on the backend. Each test signs in, creates
 * plans with invite() at offsets in hours, and relaunches with start(n) until n plans are stored
 * locally. It then opens the list as drawer row 3 and reads it through rows(). The tall h1400dp
 * screen lets the RecyclerView lay out every row as a child, since rows() sees only attached
 * children.
 */
package com.zensarel.Zensarel.plans;

import static com.zensarel.Zensarel.planinvitation.MakePlanTest.answer;
import static com.zensarel.Zensarel.planinvitation.MakePlanTest.shownTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The plans list: days and history, refresh, answers from the list, local housekeeping. */
@Config(qualifiers = "h1400dp")
public class PlansTest extends AppHarness {

    /**
     * Replaced by each start(), so helpers always act on the latest launch.
     */
    private ZensarelActivity main;

    @Test
    public void listGroupsPlansByDayRefreshesAndLeadsToMakingPlans() throws Exception {
        signIn();
        JSONObject ann = otherUser("Ann", "Lee");
        // With no plans, the empty list's tap leads to the time picker.
        start(0);
        drawerRow(3);
        tap(top().findViewById(R.id.empty_interaction));
        assertTrue(container() instanceof TimePickerFragment);

        // The app is launched again so that it loads the new plan.
        JSONObject soon = invite(ann, "Tea", 1, me().user.user_id);
        start(1);
        drawerRow(3);
        // The Create plan menu action also leads to the time picker, and drawer row 3 brings the
        // list back.
        shadowOf(main).clickMenuItem(R.id.action_create_plan);
        animate(main);
        assertTrue(container() instanceof TimePickerFragment);
        drawerRow(3);
        assertNotNull(shown(top(), "Tea"));

        // These two plans reach the app only through the pull to refresh.
        JSONObject later = invite(ann, "Brunch", 25, me().user.user_id);
        JSONObject past = invite(ann, "Bowling", -25, me().user.user_id);
        pull((SwipeRefreshLayout) top().findViewById(R.id.swipe_refresh_layout));
        animate(main);
        waitFor("the refreshed list", () -> shown(top(), "Bowling") != null);
        assertFalse(((SwipeRefreshLayout) top().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        // Upcoming days come first, each title above its plans, then the Plan History header with
        // an empty date text, then past days. One and 25 hours ahead are 24 hours apart, so they
        // always fall on different days.
        assertEquals(list(title(soon), "Tea", title(later), "Brunch", "Plan History|",
                title(past), "Bowling"), rows());
    }

    @Test
    public void answersFromTheListReachTheServerAndAFailureIsUndone() throws Exception {
        signIn();
        JSONObject ann = otherUser("Ann", "Lee");
        invite(ann, "Picnic", 2, me().user.user_id);
        start(1);
        drawerRow(3);
        View row = (View) shown(top(), "Picnic").getParent();
        View accept = row.findViewById(R.id.accept_plan), reject = row.findViewById(R.id.reject_plan);

        // The first accept stores 1 and hides reject. Accept tapped again takes the answer back to
        // -1, and reject then stores 0 and hides accept.
        tap(accept);
        answered(ann, "Picnic", 1);
        assertEquals(View.INVISIBLE, reject.getVisibility());
        tap(accept);
        answered(ann, "Picnic", -1);
        tap(reject);
        answered(ann, "Picnic", 0);
        assertEquals(View.INVISIBLE, accept.getVisibility());

        // An invalid session makes the next answer fail. The stored 0 must then survive, both
        // locally and in the row's buttons.
        Me me = me();
        me.session_id = "expired";
        me.save();
        tap(reject);
        waitFor("the failure", () -> main.getString(R.string.plan_respond_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        animate(main);
        Invitee mine = new Select().from(Invitee.class).where("user = ?", me.user.getId()).executeSingle();
        assertEquals(0, mine.accepted);
        row = (View) shown(top(), "Picnic").getParent();
        assertEquals(View.INVISIBLE, row.findViewById(R.id.accept_plan).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.reject_plan).getVisibility());
    }

    @Test
    public void plansOverAWeekOldWithoutAThreadAreDropped() throws Exception {
        signIn();
        JSONObject ann = otherUser("Ann", "Lee");
        // Two plans are eight days old, and only Old party gets a message thread, created as Ann.
        // Quiz night is two days old.
        invite(ann, "Old picnic", -8 * 24, me().user.user_id);
        JSONObject party = invite(ann, "Old party", -8 * 24, me().user.user_id);
        post("messages/thread/create/.json", ann, "plan_id", party.getLong("id"));
        JSONObject quiz = invite(ann, "Quiz night", -2 * 24, me().user.user_id);
        start(3);
        // The thread is waited for separately from the plans, and the list opens only once both
        // are stored.
        waitFor("the plan thread", () -> new Select().from(PlanMessageThread.class).executeSingle() != null);
        drawerRow(3);
        assertEquals(list("Plan History|", title(party), "Old party", title(quiz), "Quiz night"),
                rows());
        // Old picnic is removed from the local tables, not just hidden, and two Invitee rows
        // remain.
        assertNull(new Select().from(Plan.class).where("category = ?", "Old picnic").executeSingle());
        assertEquals(2, new Select().from(Invitee.class).execute().size());
    }

    @Test
    public void aPlanWhoseHostIsMissingLeavesTheOtherPlansShown() throws Exception {
        signIn();
        JSONObject ann = otherUser("Ann", "Lee");
        invite(ann, "Karaoke", 26, me().user.user_id);
        start(1);
        // A local-only plan with no host, id -7 and a time two days ago.
        Plan ghost = new Plan();
        ghost.plan_id = -7;
        ghost.category = "Ghost";
        ghost.milliseconds = System.currentTimeMillis() - 2 * ZensarelApp.MILLISECONDS_IN_DAY;
        ghost.save();
        drawerRow(3);
        // Row 0 is Karaoke's day title, and with no history header the hostless plan adds no rows.
        assertEquals("Karaoke", rows().get(1));
        assertNull(shown(top(), "Plan History"));
        assertNull(shown(top(), "Ghost"));
    }

    /** Starts the app signed in, once the given number of plans have come from the server. */
    private void start(int plans) {
        main = launch().get();
        // Waits for exactly this count of stored plans, then half a second more, before forgetting
        // activities started during launch.
        waitFor("plans", () -> new Select().from(Plan.class).execute().size() == plans);
        settle(500);
        shadowApp().clearNextStartedActivities();
    }

    private void drawerRow(int row) {
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(row);
        animate(main);
    }

    private Object container() {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private View top() {
        return screen(main).getView();
    }

    private void tap(View view) {
        assertTrue(view.performClick());
        animate(main);
    }

    /** The texts of the plans list's rows: a day title as weekday and date, a plan as its what. */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) top().findViewById(R.id.plans_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Day title rows are told apart by having a weekday_title_text view.
            if (row.findViewById(R.id.weekday_title_text) != null) {
                rows.add(textOf(row, R.id.weekday_title_text) + "|" + textOf(row, R.id.date_title_text));
            } else {
                rows.add(textOf(row, R.id.category_text));
            }
        }
        return rows;
    }

    private static List<String> list(String... texts) {
        return Arrays.asList(texts);
    }

    /** The day title the list shows above this plan from the server: weekday|date. */
    private static String title(JSONObject plan) {
        // Full weekday name, then short month and unpadded day, all from one shownTime value in US
        // English.
        return String.format(Locale.US, "%tA|%<tb %<te", shownTime(plan));
    }

    private void answered(JSONObject host, String what, int accepted) {
        // Read once before waiting, so each poll of the lambda only asks the server.
        long me = me().user.user_id;
        waitFor("answer " + accepted, () -> answer(host, what, me) == accepted);
        animate(main);
    }
}
