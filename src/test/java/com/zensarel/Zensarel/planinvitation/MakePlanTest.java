/*
 * Drives plan making through the app's screens and checks both what the screens show and what the
 * backend stores. start() launches the signed-in app into main and waits for the friend list.
 * tap() and drawerRow() act on main and then call animate(main), so the next lookup sees the views
 * that result. The static helpers query or create backend data, and PlansTest imports answer() and
 * shownTime().
 */
package com.zensarel.Zensarel.planinvitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.plans.PlansFragment;
import com.zensarel.activeandroid_db.Friend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** Making a plan: time picker, friend picker, the plan card in the bottom view, Send. */
public class MakePlanTest extends AppHarness {

    /**
     * Counter appended to last names by friend(); incrementAndGet starts at 1, so the first
     * friend("Ann", "Lee") is named Lee1.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    /**
     * Set by start(), so start() must run before any tap or lookup.
     */
    private ZensarelActivity main;

    @Test
    public void planWithAFriendReachesTheServerAndThePlansOpenAtIt() throws Exception {
        signIn();
        JSONObject ann = otherUser("Ann", "Lee");
        for (int hours : new int[] {1, 2, 3, 25, 26, 27}) {
            // Six plans hosted by Ann invite the signed-in user: three at one to three hours ahead
            // and three at 25 to 27 hours ahead.
            invite(ann, "Lunch " + hours, hours, me().user.user_id);
        }
        // The plan goes three days ahead, at the time the picker starts on; Ann is free from
        // just before it for an hour and a quarter.
        int day = (ZensarelApp.getTodaysIndex() + 3) % 7;
        // 96 quarter-hour slots index each day of the week. With day 2 and current index 40, slot
        // is 232, and Ann is free from slot 230 to slot 237.
        int slot = day * 96 + ZensarelApp.getCurrentIndex();
        schedule(ann, slot - 2, slot + 5);
        start(ann);

        drawerRow(1);
        // Three next_day taps move the picker to the same day the schedule used.
        for (int i = 0; i < 3; i++) {
            tap(top().findViewById(R.id.next_day));
        }
        tap(top().findViewById(R.id.done_button));
        View annCard = (View) shown(top(), "Ann").getParent();
        // From the chosen slot Ann has five slots (75 minutes) left, which the card is expected to
        // show as one whole hour.
        assertEquals("1 hour free", ((TextView) annCard.findViewById(R.id.free_until)).getText().toString());
        tap(annCard);
        View card = main.findViewById(R.id.bottom_view);
        assertEquals("with Ann", textOf(card, R.id.with_text));
        assertEquals(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[day], textOf(card, R.id.day_of_week_text));

        // This first Send, made before any "what" is chosen, leads to the category presets shown
        // in the container.
        tap(card.findViewById(R.id.compose_send_button));
        tap(((View) shown(top(), "Get coffee").getParent()).findViewById(R.id.category_preset_icon));
        ((TextView) card.findViewById(R.id.where_to_do_it)).setText("the pier");
        assertEquals("Get coffee at the pier", textOf(card, R.id.category));
        tap(card.findViewById(R.id.done_button));
        // The card's time and day, joined as the plans list row shows them, are kept to compare
        // after sending.
        String when = textOf(card, R.id.time_text) + " - " + textOf(card, R.id.day_of_week_text);
        tap(card.findViewById(R.id.compose_send_button));

        // Sending is asynchronous, so the test waits until the plans list has replaced the
        // container.
        waitFor("the plans list", () -> main.getFragmentManager().findFragmentById(R.id.container)
                instanceof PlansFragment);
        animate(main);
        View row = (View) shown(top(), "Get coffee at the pier").getParent();
        assertEquals(when, textOf(row, R.id.event_datetime));
        assertEquals("Ann", textOf(row, R.id.friend_name));

        JSONObject sent = plan(ann, "Get coffee at the pier");
        assertEquals(me().user.user_id, sent.getJSONObject("user").getLong("id"));
        assertEquals(1, sent.getJSONArray("invitees").length());
        JSONObject invitee = sent.getJSONArray("invitees").getJSONObject(0);
        assertEquals(ann.getLong("id"), invitee.getJSONObject("user").getLong("id"));
        // -1 is the answer an invitee has before accepting (1) or rejecting (0), as the toggling
        // in PlansTest shows.
        assertEquals(-1, invitee.getInt("accepted"));
    }

    @Test
    public void cardAsksForWhatAndWhoAndShowsTheServersRefusal() throws Exception {
        signIn();
        JSONObject ann = otherUser("Ann", "Lee");
        invite(ann, "Lunch", 1, me().user.user_id);
        start(ann);
        drawerRow(1);
        tap(top().findViewById(R.id.done_button));
        View card = main.findViewById(R.id.bottom_view);
        tap(card.findViewById(R.id.compose_send_button));
        tap(((View) shown(top(), "Other").getParent()).findViewById(R.id.category_preset_icon));
        assertEquals("", textOf(card, R.id.what_to_do));

        // The Other preset left the "what" empty, so Done is refused with the whats_the_plan
        // toast.
        tap(card.findViewById(R.id.done_button));
        assertEquals(main.getString(R.string.whats_the_plan), ShadowToast.getTextOfLatestToast());
        // The 61-character text gets past the card, since the next toast asks for a friend
        // instead. The test expects the server to refuse the plan instead.
        char[] tooLong = new char[61];
        Arrays.fill(tooLong, 'a');
        ((TextView) card.findViewById(R.id.what_to_do)).setText(new String(tooLong));
        tap(card.findViewById(R.id.done_button));
        tap(card.findViewById(R.id.compose_send_button));
        assertEquals(main.getString(R.string.at_least_one), ShadowToast.getTextOfLatestToast());

        // With Ann chosen, the plan goes to the server. Its refusal must hide the spinner, leave
        // Send clickable and store nothing.
        tap((View) shown(top(), "Ann").getParent());
        tap(card.findViewById(R.id.compose_send_button));
        waitFor("the refusal", () -> main.getString(R.string.plan_invalid)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.progress_send).getVisibility());
        assertTrue(card.findViewById(R.id.compose_send_button).hasOnClickListeners());
        assertNull(plan(ann, new String(tooLong)));
    }

    /** Starts the app signed in, once the friends (Ann among them) have come from the server. */
    private void start(JSONObject friend) throws Exception {
        main = launch().get();
        long id = friend.getLong("id");
        // The id is read once outside the lambda, and the wait ends when FriendManager holds a
        // friend with that id.
        waitFor("friends", () -> {
            for (Friend f : FriendManager.getFriends()) {
                if (f.user.user_id == id) {
                    return true;
                }
            }
            return false;
        });
        // Forgets activities the launch started, so a later getNextStartedActivity sees only ones
        // started afterwards.
        shadowApp().clearNextStartedActivities();
    }

    private void drawerRow(int row) {
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(row);
        animate(main);
    }

    /** The view of the screen on top in the container. */
    private View top() {
        return screen(main).getView();
    }

    private void tap(View view) {
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails the test.
        assertTrue(view.performClick());
        animate(main);
    }

    /** The user's plan with this "what" as the server has it, or null. */
    public static JSONObject plan(JSONObject user, String what) {
        try {
            // Asks the backend as this user, with provision 0, and returns the first plan whose
            // category equals the "what".
            JSONArray plans = post("plans/plans/get/.json", user, "provision", "0").getJSONArray("plans");
            for (int i = 0; i < plans.length(); i++) {
                if (what.equals(plans.getJSONObject(i).getString("category"))) {
                    return plans.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException e) {
            // Wrapped as an AssertionError, so callers, including waitFor lambdas, need not
            // declare JSONException.
            throw new AssertionError(e);
        }
    }

    /** The answer the server has from this invitee to the plan. */
    public static int answer(JSONObject host, String what, long invitee) {
        try {
            JSONArray invitees = plan(host, what).getJSONArray("invitees");
            for (int i = 0; i < invitees.length(); i++) {
                if (invitees.getJSONObject(i).getJSONObject("user").getLong("id") == invitee) {
                    return invitees.getJSONObject(i).getInt("accepted");
                }
            }
            throw new AssertionError("not invited");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A plan's time from the server as the app shows it: moved by the app's whole-hour zone. */
    public static long shownTime(JSONObject plan) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long time = utc.parse(plan.getString("datetime")).getTime();
            // Adds the app's zone in hours and subtracts the JVM's own offset, so formatting in
            // the default zone shows the app's wall time. For example, 12:00 UTC with app zone 2
            // and default zone +1 gives 13:00 UTC, which prints as 14:00.
            return time + ZensarelApp.getTimezone() * 3600000L - TimeZone.getDefault().getOffset(time);
        } catch (JSONException | ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Another user, with a last name no other test gives. */
    public static JSONObject friend(String first, String last) {
        return otherUser(first, last + NAMES.incrementAndGet());
    }
}
