/*
 * Robolectric tests that drive the plan detail screen of ZensarelActivity against a server,
 * checking what the screen shows and what each host or invitee action changes there and on the
 * phone. Each test signs in, seeds friends and plans through server posts, then calls open, which
 * launches the activity, waits for the local Plan rows and taps the plan in the plans list. The
 * helpers find views on the fragment returned by top(), tap them (each tap runs pending UI work)
 * and poll with waitFor until the server or the ActiveAndroid tables show the change. Failures
 * come from useSession storing the session id "expired", after which the test expects a failure
 * toast and the screen restored to its last saved state.
 */
package com.zensarel.Zensarel.plans.plansdetail;

import static com.zensarel.Zensarel.planinvitation.MakePlanTest.answer;
import static com.zensarel.Zensarel.planinvitation.MakePlanTest.friend;
import static com.zensarel.Zensarel.planinvitation.MakePlanTest.plan;
import static com.zensarel.Zensarel.planinvitation.MakePlanTest.shownTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.messages.MessagesFragment;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** A plan's detail: who, what and when; answers; the host's edits; calendar; messages. */
public class PlanDetailTest extends AppHarness {

    /**
     * Set by open and replaced on recreate; main must be read from it again after each launch or
     * recreate.
     */
    private ActivityController<ZensarelActivity> app;
    private ZensarelActivity main;

    @Test
    public void detailShowsHostWhatWhenAndInviteesWithTheirAnswers() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee"), bob = friend("Bob", "Day");
        // Ann hosts and invites me and Bob, withCarl adds the phone contact Carl, and Bob accepts
        // on the server before the app starts, so the grid already shows his check mark.
        JSONObject bowling = invite(ann, "Bowling at Lucky Lanes", 26, me().user.user_id, bob.getLong("id"));
        withCarl(ann, bowling);
        post("plans/plan/respond/.json", bob, "plan_id", bowling.getLong("id"), "accepted", 1);
        open("Bowling at Lucky Lanes", 1);

        // The expected name takes the last name from the server's JSON rather than the literal
        // passed to friend.
        assertEquals("Ann " + ann.getString("last_name"), textOf(top(), R.id.plan_creator_name));
        assertEquals(shown(bowling), textOf(top(), R.id.plan_time));
        // Grid order with marks: Bob accepted (ic_check), the signed-in user "Test" unanswered,
        // and contact Carl with initials CD; the host Ann has no slot.
        assertEquals(Arrays.asList("Bob ic_check", "Test ic_question_mark", "Carl ic_question_mark CD"), slots());
        assertEquals(View.GONE, top().findViewById(R.id.add_friends_button).getVisibility());
    }

    @Test
    public void answersFromTheDetailReachTheServerAndAFailureIsUndone() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee");
        invite(ann, "Picnic", 26, me().user.user_id);
        open("Picnic", 1);
        View accept = top().findViewById(R.id.accept_plan), reject = top().findViewById(R.id.reject_plan);

        // Reject posts 0 and marks me not going; a second tap on reject withdraws the answer back
        // to -1, and accept then posts 1 and hides the reject button.
        tap(reject);
        answered(ann, "Picnic", 0);
        assertEquals(Arrays.asList("Test ic_not_going"), slots());
        tap(reject);
        answered(ann, "Picnic", -1);
        tap(accept);
        answered(ann, "Picnic", 1);
        assertEquals(View.INVISIBLE, reject.getVisibility());

        // The accept tap with the expired session must fail and leave the answer and both buttons
        // as they were after the last successful accept.
        useSession("expired");
        tap(accept);
        waitFor("the failure", () -> main.getString(R.string.plan_respond_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        animate(main);
        assertEquals(Arrays.asList("Test ic_check"), slots());
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertEquals(View.INVISIBLE, reject.getVisibility());
    }

    @Test
    public void hostEditsWhatWithinSixtyCharactersAndAFailureRestoresIt() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee");
        host("Dinner", ann.getLong("id"));
        open("Dinner", 1);

        // 61 characters is one over the 60-character limit; both it and the empty string must be
        // refused in the app with the plan_invalid toast, keeping "Dinner".
        char[] tooLong = new char[61];
        Arrays.fill(tooLong, 'a');
        for (String what : new String[] {"", new String(tooLong)}) {
            editWhat(what);
            assertEquals(main.getString(R.string.plan_invalid), ShadowToast.getTextOfLatestToast());
            assertEquals("Dinner", textOf(top(), R.id.plan_category));
        }
        editWhat("Tapas at Rosa's");
        // Polls the server's copy of the plan until it carries the new text, so the save is known
        // to have reached it.
        waitFor("the new what", () -> plan(ann, "Tapas at Rosa's") != null);
        assertEquals("Tapas at Rosa's", textOf(top(), R.id.plan_category));

        // After this failure both the screen and the only local Plan row must keep the last text
        // the server accepted.
        useSession("expired");
        editWhat("Late tapas");
        waitFor("the failure", () -> main.getString(R.string.plan_update_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tapas at Rosa's", textOf(top(), R.id.plan_category));
        Plan dinner = new Select().from(Plan.class).executeSingle();
        assertEquals("Tapas at Rosa's", dinner.category);
    }

    @Test
    public void hostMovesThePlanWithThePickerAndWithFindATime() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee");
        host("Dinner", ann.getLong("id"));
        open("Dinner", 1);

        String picked = pickAnotherTime();
        String when = textOf(top(), R.id.plan_time);
        // The picker returns "Tuesday at 3:00 PM" while the detail shows "Tuesday, June 4 at 3:00
        // PM"; keeping the text before the first comma plus the part from the last " at " gives
        // "Tuesday" + " at 3:00 PM", which can be compared.
        assertEquals(picked, when.substring(0, when.indexOf(',')) + when.substring(when.lastIndexOf(" at ")));
        // Waits until the server's time, formatted as the detail formats it, equals the text on
        // screen.
        waitFor("the new time", () -> when.equals(shown(plan(ann, "Dinner"))));

        editTime(R.id.find_a_new_time);
        // The suggestions load asynchronously, so the test waits for the first datetime_text; its
        // parent row is what takes the tap.
        waitFor("suggested times", () -> top() != null && top().findViewById(R.id.datetime_text) != null);
        View suggestion = top().findViewById(R.id.datetime_text);
        String suggested = ((TextView) suggestion).getText().toString();
        tap((View) suggestion.getParent());
        assertEquals(suggested, textOf(top(), R.id.plan_time));
        waitFor("the suggested time", () -> suggested.equals(shown(plan(ann, "Dinner"))));

        // A failed pick must leave the last saved, suggested time on screen.
        useSession("expired");
        pickAnotherTime();
        waitFor("the failure", () -> main.getString(R.string.plan_update_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(suggested, textOf(top(), R.id.plan_time));
    }

    @Test
    public void hostInvitesMorePeopleFromTheSearchableList() throws Exception {
        // The phone contact must exist before sign-in so the searchable list can offer him;
        // contacts show initials, app users show none.
        contact("Carl Dial", "555 123 4567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        signIn();
        JSONObject ann = friend("Ann", "Lee"), bob = friend("Bob", "Day");
        host("Dinner", ann.getLong("id"));
        open("Dinner", 1);
        assertEquals(Arrays.asList("Ann ic_question_mark", "Carl ic_question_mark CD"), slots());

        tap(top().findViewById(R.id.add_friends_button));
        // Done with nobody newly chosen is refused with the at_least_one toast.
        tap(top().findViewById(R.id.done_select_button));
        assertEquals(main.getString(R.string.at_least_one), ShadowToast.getTextOfLatestToast());
        // Each search text change is followed by animate so the filtered list is rebuilt before
        // row looks the name up.
        shadowOf(main).clickMenuItem(R.id.action_search);
        TextView search = (TextView) main.findViewById(R.id.search_text_field);
        search.setText("Carl Dial");
        animate(main);
        assertEquals("CD", textOf(row("Carl Dial"), R.id.initials_text));
        String bobName = "Bob " + bob.getString("last_name");
        search.setText(bob.getString("last_name"));
        animate(main);
        assertEquals("", textOf(row(bobName), R.id.initials_text));
        tap(row(bobName));

        // The real session id is kept so it can be restored for the retry after the failed send.
        String session = useSession("expired");
        tap(top().findViewById(R.id.done_select_button));
        waitFor("the failure", () -> main.getString(R.string.plan_create_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The progress spinner must be hidden again after the failure so that the host can retry.
        assertEquals(View.INVISIBLE, top().findViewById(R.id.progress_send).getVisibility());
        useSession(session);
        tap(top().findViewById(R.id.done_select_button));
        waitFor("the detail again", () -> top().findViewById(R.id.plan_time) != null);
        animate(main);
        assertEquals(Arrays.asList("Ann ic_question_mark", "Bob ic_question_mark", "Carl ic_question_mark CD"),
                slots());
        // Bob was added on the server as unanswered, -1.
        assertEquals(-1, answer(ann, "Dinner", bob.getLong("id")));
    }

    @Test
    public void addToCalendarHandsTheCalendarTitlePlaceAndStart() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee");
        JSONObject coffee = invite(ann, "coffee at the pier", 26, me().user.user_id);
        open("coffee at the pier", 1);
        tap(top().findViewById(R.id.add_to_calendar_button));
        Intent intent = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        // The expectations split "coffee at the pier" at " at " into a capitalised title "Coffee"
        // and place "The Pier".
        assertEquals("Coffee", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("The Pier", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The begin time is the plan's time in milliseconds, the same value the detail formats.
        assertEquals(shownTime(coffee), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void messagingAboutAPlanCreatesTheThreadOrOpensIt() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee");
        invite(ann, "Bowling", 26, me().user.user_id);
        host("Dinner", ann.getLong("id"));
        // Two plans: Bowling hosted by Ann with me invited, and Dinner hosted by me with Ann
        // invited.
        open("Bowling", 2);
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        // A new thread is made on the server and put first in the threads drawer.
        messageWho(R.id.message_the_host);
        waitFor("the thread with Ann", () -> new Select().from(IndividualMessageThread.class).executeSingle() != null);
        animate(main);
        // The new one-to-one thread opens the threads drawer on the END side, listed first.
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        assertEquals("Ann " + ann.getString("last_name"), textOf(threads().getChildAt(0), R.id.friend_name));

        drawers.closeDrawer(GravityCompat.END);
        main.onBackPressed();
        animate(main);
        tap((View) shown(top(), "Dinner").getParent());
        // As host, the message button leads to the plan thread without the popup choice used for
        // Bowling.
        tap(top().findViewById(R.id.message_button));
        waitFor("the plan thread", () -> new Select().from(PlanMessageThread.class).executeSingle() != null);
        animate(main);
        assertEquals("Dinner", textOf(threads().getChildAt(0), R.id.category_text));
        // Asking as Ann with both provisions "0" lists every thread she can see: exactly one plan
        // thread and one individual thread.
        JSONObject onServer = post("messages/thread/get/.json", ann, "plan_provision", "0", "individual_provision", "0");
        assertEquals(1, onServer.getJSONArray("plan_threads").length());
        assertEquals(1, onServer.getJSONArray("individual_threads").length());

        // The host taps the invitee: that thread exists now, so it opens.
        drawers.closeDrawer(GravityCompat.END);
        // Tapping Ann in the Dinner grid opens the existing one-to-one thread in the container.
        tap((View) shown(top().findViewById(R.id.friendslist), "Ann").getParent());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof MessagesFragment);
        // Back ends the conversation and its polling, and shows the plan again.
        main.onBackPressed();
        animate(main);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof PlansDetailFragment);
    }

    @Test
    public void withoutMyInviteeRowAPlanShowsNoAnswerButtonsAndNoPlanThread() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee");
        invite(ann, "Picnic", 26, me().user.user_id);
        open("Picnic", 1);
        // Deleting my own Invitee row leaves the plan with no answer of mine; going back rebuilds
        // the list from the database without it.
        new Delete().from(Invitee.class).where("user = ?", me().user.getId()).execute();
        main.onBackPressed();
        animate(main);
        View row = row("Picnic");
        assertEquals(View.INVISIBLE, row.findViewById(R.id.accept_plan).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.reject_plan).getVisibility());

        tap(row);
        assertEquals(View.GONE, top().findViewById(R.id.accept_plan).getVisibility());
        assertEquals(View.GONE, top().findViewById(R.id.reject_plan).getVisibility());
        tap(top().findViewById(R.id.message_button));
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isEnabled());
    }

    @Test
    public void aPlanGoneFromThePhoneLeavesItsDetailWhenTheScreenIsMadeAgain() throws Exception {
        signIn();
        JSONObject ann = friend("Ann", "Lee");
        invite(ann, "Picnic", 26, me().user.user_id);
        open("Picnic", 1);
        // Every Plan row is deleted before the activity is recreated, so the restored detail has
        // no plan to show and must give way.
        new Delete().from(Plan.class).execute();
        app.recreate();
        main = app.get();
        animate(main);
        assertFalse(screen(main) instanceof PlansDetailFragment);
    }

    /** Starts the app signed in and opens the detail of the plan with this "what". */
    private void open(String what, int plans) {
        app = launch();
        main = app.get();
        // Waits until the local Plan table holds exactly the expected count and refreshed(main)
        // reports true, so the list is complete before it is tapped.
        waitFor("plans", () -> new Select().from(Plan.class).execute().size() == plans && refreshed(main));
        settle(500);
        // Clears activities started during launch so the calendar test's getNextStartedActivity
        // sees only the calendar intent.
        shadowApp().clearNextStartedActivities();
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(3);
        animate(main);
        // Taps the parent of the view shown() finds for the text, which is the clickable row.
        tap((View) shown(top(), what).getParent());
    }

    /** A plan I make from my phone for tomorrow, inviting these users and my contact Carl. */
    private void host(String what, long... ids) throws Exception {
        // The harness's me() supplies my id and session so invite and update can post as me.
        JSONObject me = new JSONObject().put("id", me().user.user_id).put("session_id", me().session_id);
        withCarl(me, invite(me, what, 26, ids));
    }

    /** The host invites the phone contact Carl Dial to the plan too. */
    private static void withCarl(JSONObject host, JSONObject plan) throws Exception {
        // The same digits as the phone contact made in the invite test, written without spaces.
        JSONArray carl = new JSONArray().put(new JSONObject().put("first_name", "Carl").put("last_name", "Dial")
                .put("number", "5551234567"));
        // The update re-sends the category and the datetime from the server's JSON, with the 'T'
        // replaced by a space.
        post("plans/plan/update/.json", host, "plan_id", plan.getLong("id"), "category", plan.getString("category"),
                "datetime", plan.getString("datetime").replace('T', ' '), "contacts", carl);
    }

    /** Makes the app send this session id from now on; returns the one it sent before. */
    private static String useSession(String id) {
        Me me = me();
        String old = me.session_id;
        me.session_id = id;
        // save writes the Me row, which the app reads for its later requests.
        me.save();
        return old;
    }

    private void editWhat(String what) {
        tap(top().findViewById(R.id.clickable_edit_plan_category));
        // The edit opens a dialog; the latest dialog is the one just shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.whats_the_plan_field)).setText(what);
        tap(dialog.findViewById(R.id.done_button));
    }

    /**
     * In the picker opened on the plan, picks the next day at 10 AM (3 PM if the plan is at 10 AM)
     * and confirms; returns the day and time the picker showed, as "Monday at 10:00 AM".
     */
    private String pickAnotherTime() {
        // If the plan is already at 10:00 AM, row 30 (3 PM) is picked instead of row 20 (10 AM),
        // so the new time always differs from the old.
        int tick = textOf(top(), R.id.plan_time).endsWith(" 10:00 AM") ? 30 : 20;
        editTime(R.id.pick_a_new_time);
        tap(top().findViewById(R.id.next_day));
        TimePickerFragment picker = (TimePickerFragment) main.getFragmentManager().findFragmentById(R.id.container);
        tap(((ViewGroup) picker.currentTimePickerBackgroundFragment.getView().findViewById(R.id.times)).getChildAt(tick));
        // The label is read before done, while the picker and its today text are still on screen.
        String picked = textOf(top(), R.id.today) + " at " + textOf(picker.timeView, R.id.time_string);
        tap(top().findViewById(R.id.done_button));
        return picked;
    }

    private void editTime(int item) {
        tap(top().findViewById(R.id.clickable_edit_plan_time));
        choose(item);
    }

    private void messageWho(int item) {
        tap(top().findViewById(R.id.message_button));
        choose(item);
    }

    private void choose(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the chosen item directly, then runs pending UI
        // work.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        animate(main);
    }

    private View top() {
        return screen(main).getView();
    }

    private RecyclerView threads() {
        return (RecyclerView) main.findViewById(R.id.message_threads);
    }

    private View row(String name) {
        return (View) shown(top(), name).getParent();
    }

    private void tap(View view) {
        // performClick is true only when a click listener ran, so a tap on a view with no listener
        // fails the test.
        assertTrue(view.performClick());
        animate(main);
    }

    /** The invitee grid: each slot's name, mark and any initials. */
    private List<String> slots() {
        RecyclerView grid = (RecyclerView) top().findViewById(R.id.friendslist);
        List<String> slots = new ArrayList<>();
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            // Slots sit at the odd child indexes 1, 3, 5 of each grid row; hidden slots are left
            // out.
            for (int i = 1; i < row.getChildCount(); i += 2) {
                View slot = row.getChildAt(i);
                if (slot.getVisibility() == View.VISIBLE) {
                    ImageView mark = (ImageView) slot.findViewById(R.id.group_check_mark);
                    String initials = textOf(slot, R.id.initials_text);
                    // The mark is named by its drawable resource, e.g. "ic_check"; initials are
                    // appended only when present, giving "Carl ic_question_mark CD".
                    slots.add(textOf(slot, R.id.group_name) + " " + main.getResources().getResourceEntryName(
                            shadowOf(mark.getDrawable()).getCreatedFromResId()) + (initials.isEmpty() ? "" : " " + initials));
                }
            }
        }
        return slots;
    }

    private static String shown(JSONObject plan) {
        // US locale gives e.g. "Tuesday, June 4 at 3:00 PM", the format the detail's time text is
        // compared in.
        return new SimpleDateFormat("EEEE, MMMM d 'at' h:mm a", Locale.US).format(shownTime(plan));
    }

    private void answered(JSONObject host, String what, int accepted) {
        long me = me().user.user_id;
        // Waits until the server holds my answer to the host's plan with that text.
        waitFor("answer " + accepted, () -> answer(host, what, me) == accepted);
        animate(main);
    }
}
