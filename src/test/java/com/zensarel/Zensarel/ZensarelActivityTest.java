/*
 * Tests drive the signed-in main activity through drawer navigation, the server refresh on each
 * resume, the hide-me switch shared by drawer and profile, push id registration, search and
 * bottom-view back handling, and message push notifications. Each test signs in and launches
 * through the harness and acts through simulated menu items, clicks and broadcasts. It then checks
 * the screen, the JSON bodies the app sent (read back with sent), or local ActiveAndroid rows
 * queried with Select. Drawer rows are read as on-screen children, so helpers open the drawer and
 * let it animate before any row is touched.
 */
package com.zensarel.Zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.findatime.FindATimeFragment;
import com.zensarel.Zensarel.messages.MessagesFragment;
import com.zensarel.Zensarel.plans.PlansFragment;
import com.zensarel.Zensarel.profile.ProfileFragment;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.Schedule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ZensarelActivityTest extends AppHarness {

    /**
     * Path of the own-schedule update; lastFree reads its most recent body.
     */
    private static final String SCHEDULE_UPDATE = "accounts/schedule/me/update/.json";
    /**
     * BUSY and FREE are the day values posted for the own schedule; the refresh test expects BUSY
     * to come back in the local Monday field.
     */
    private static final String BUSY = "000000000000000000000000";
    private static final String FREE = "ffffffffffffffffffffffff";

    /**
     * Launch starts on Profile; each drawer row is tapped and the screen that replaces it is
     * checked.
     */
    @Test
    public void drawerRowsOpenTheirScreens() {
        ZensarelActivity main = signInAndLaunch().get();
        assertTrue(screen(main) instanceof ProfileFragment);
        assertEquals("Profile", main.toolbar.getTitle().toString());

        // Indexed by drawer row: 0 Profile, 1 time picker, 2 find-a-time, 3 plans.
        Class<?>[] screens = {ProfileFragment.class, TimePickerFragment.class, FindATimeFragment.class,
                PlansFragment.class};
        // Rows 1 to 3 are visited before 0, so row 0 is checked after leaving Profile rather than
        // on the screen it already shows.
        for (int row : new int[] {1, 2, 3, 0}) {
            tapRow(main, row);
            assertEquals(screens[row], screen(main).getClass());
        }
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Row 4 opens the end-side messages drawer and leaves the Profile screen in place.
        tapRow(main, 4);
        animate(main);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        assertTrue(screen(main) instanceof ProfileFragment);

        drawers.closeDrawer(GravityCompat.END);
        // Row 5 holds the hide-me switch (see hideMeSwitch), so tapping it must not change the
        // screen.
        tapRow(main, 5);
        assertTrue(screen(main) instanceof ProfileFragment);
    }

    @Test
    public void everyResumeRefreshesFromServer() throws JSONException {
        JSONObject talker = otherUser("Theo", "Talk"); // a friend from the first refresh on, to write first
        ActivityController<ZensarelActivity> controller = signInAndLaunch();
        // Waiting for the first refresh to finish means the server data posted below can reach the
        // app only through the refresh on resume.
        waitFor("first refresh", () -> !sent("groups/groups/get/.json").isEmpty()
                && refreshed(controller.get()));
        JSONObject other = otherUser("Rhea", "Refresh");
        JSONObject mine = meAtBackend();
        long myId = mine.getLong("id");
        // Two days ahead in milliseconds: 2 * 24 * 3600 * 1000 = 172,800,000, formatted in UTC.
        String when = utc(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
        long planId = post("plans/plan/create/.json", other, "category", "Climbing", "datetime", when,
                "invitees", new JSONArray().put(myId)).getLong("id");
        long threadId = post("messages/thread/create/.json", talker, "friend_id", myId).getLong("id");
        post("groups/group/create/.json", mine, "group_name", "Crew",
                "members", new JSONArray().put(other.getLong("id")));
        post(SCHEDULE_UPDATE, mine, "mon", BUSY, "tue", FREE, "wed", FREE, "thu", FREE, "fri", FREE,
                "sat", FREE, "sun", FREE, "free", "1");

        // Pause then resume starts the second refresh.
        controller.pause().resume();
        waitFor("groups", () -> new Select().from(MyGroup.class).where("group_name = ?", "Crew")
                .executeSingle() != null);
        waitFor("message threads", () -> new Select().from(IndividualMessageThread.class)
                .where("thread_id = ?", threadId).executeSingle() != null);
        // One check-in for the launch and one for the resume.
        assertEquals(2, sent("accounts/check/me/in/.json").size());
        assertEquals(BUSY, Schedule.getMyScheduleObject().mon);
        assertNotNull(new Select().from(Plan.class).where("plan_id = ?", planId).executeSingle());
        // userRow turns the server user id into the local row id that Friend.user holds; exactly
        // one row shows the friend was not stored twice.
        assertEquals(1, new Select().from(Friend.class).where("user = ?",
                userRow(other.getLong("id"))).execute().size());
        // Only the talker's thread is listed.
        assertEquals(1, controller.get().messageThreadFragment.messageThreadAdapter.getItemCount());
    }

    @Test
    public void hideMeFromDrawerAndProfileStayInStep() {
        ZensarelActivity main = signInAndLaunch().get();
        // The toolbar starts in today's colour.
        int dayColor = main.getResources().getColor(ZensarelApp.getTodaysColor());
        assertEquals(dayColor, toolbarColor(main));

        // Hiding through the drawer switch posts a schedule with free "0"; waitFor polls the sent
        // bodies until it appears.
        hideMeSwitch(main).performClick();
        waitFor("hidden schedule sent", () -> lastFree().equals("0"));
        assertEquals("0", Schedule.getMyScheduleObject().free);
        // Hidden state: dark grey toolbar and asbestos status bar.
        assertEquals(main.getResources().getColor(R.color.dark_grey), toolbarColor(main));
        assertEquals(main.getResources().getColor(R.color.asbestos), main.getWindow().getStatusBarColor());
        ProfileFragment profile = (ProfileFragment) screen(main);
        // The profile's switch is checked too, so both switches track the same hidden state.
        assertTrue(profile.switchInput.isChecked());

        // Unhiding from the profile must restore today's colours and uncheck the drawer switch.
        profile.switchInput.performClick();
        waitFor("visible schedule sent", () -> lastFree().equals("1"));
        assertEquals("1", Schedule.getMyScheduleObject().free);
        assertEquals(dayColor, toolbarColor(main));
        assertEquals(main.getResources().getColor(ZensarelApp.getTodaysDarkerColor()),
                main.getWindow().getStatusBarColor());
        // hideMeSwitch reopens the drawer, so this reads the switch from the freshly shown row.
        assertFalse(hideMeSwitch(main).isChecked());
    }

    @Test
    public void pushRegistrationSendsIdOnce() {
        ActivityController<ZensarelActivity> first = signInAndLaunch();
        String path = "push_notifications/me/update/.json";
        waitFor("push id sent", () -> !sent(path).isEmpty());
        // The id saved under PROPERTY_REG_ID must equal the gcm_regid sent, along with app_version
        // 1.
        String stored = first.get().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getString(ZensarelActivity.PROPERTY_REG_ID, "");
        assertFalse(stored.isEmpty());
        assertEquals(stored, sent(path).get(0).optString("gcm_regid"));
        assertEquals(1, sent(path).get(0).optInt("app_version"));

        // The first activity is destroyed and the app launched again; with the id already stored,
        // the test expects no second request.
        first.pause().stop().destroy();
        launch();
        settle(1500);
        assertEquals(1, sent(path).size());
    }

    @Test
    public void searchFiltersTheScreenAndBackStaysInTheApp() {
        // The nanoTime suffix keeps the last name unique, so the search can match this user alone.
        String last = "Zebulon" + System.nanoTime();
        otherUser("Quin", last);
        ZensarelActivity main = signInAndLaunch().get();
        waitFor("friends", () -> new Select().from(Friend.class).execute().size() > 0);
        // Row 2 is find-a-time, whose friend list the search filters.
        tapRow(main, 2);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.selectable_friends_list);
        int all = list.getAdapter().getItemCount();
        assertTrue(all > 1);

        // Searching hides the toolbar, and the lowercased name still matches one friend, so
        // matching ignores case.
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(View.INVISIBLE, main.toolbar.getVisibility());
        EditText field = (EditText) main.findViewById(R.id.search_text_field);
        field.setText(last.toLowerCase(Locale.US));
        assertEquals(1, list.getAdapter().getItemCount());
        // Done restores the toolbar, clears the field and brings back the full list.
        main.findViewById(R.id.search_done_button).performClick();
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        assertEquals("", field.getText().toString());
        assertEquals(all, list.getAdapter().getItemCount());

        // With search and the bottom view both open, the first back closes both, and the second
        // leaves the activity running on find-a-time.
        shadowOf(main).clickMenuItem(R.id.action_search);
        main.showBottomView();
        animate(main);
        View bottom = main.findViewById(R.id.bottom_view);
        assertTrue(bottom.getHeight() > 0);
        main.onBackPressed();
        animate(main);
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        assertEquals(0, bottom.getHeight());
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(screen(main) instanceof FindATimeFragment);
    }

    @Test
    public void bottomViewHiddenWhileFullyExpandedExpandsAgain() {
        ZensarelActivity main = signInAndLaunch().get();
        View bottom = main.findViewById(R.id.bottom_view);
        // An unattached button, used only as the view argument to the expand call.
        ImageButton compose = new ImageButton(main);
        main.showBottomView();
        animate(main);
        main.expandFullBottomView(compose);
        animate(main);
        int full = bottom.getHeight();
        // 100 dp converted to pixels sets the bar that a full expansion must pass.
        assertTrue(full > ZensarelApp.convertToPx(100, main));

        // Back while fully expanded collapses the bottom view to zero height.
        main.onBackPressed();
        animate(main);
        assertEquals(0, bottom.getHeight());

        // Showing and expanding again must reach the same full height as the first time.
        main.showBottomView();
        animate(main);
        main.expandFullBottomView(compose);
        animate(main);
        assertEquals(full, bottom.getHeight());
    }

    @Test
    public void planPushIsNotTakenForTheOpenIndividualThread() throws JSONException {
        JSONObject other = otherUser("Nia", "Notify");
        signIn();
        meet();
        // The other user opens a thread with me before launch, so the first refresh brings it in.
        long threadId = post("messages/thread/create/.json", other, "friend_id", me().user.user_id)
                .getLong("id");
        ActivityController<ZensarelActivity> controller = launch();
        ZensarelActivity main = controller.get();
        // Waits for the thread to be listed, then opens the messages drawer and taps the thread to
        // open it.
        waitFor("threads", () -> main.messageThreadFragment.messageThreadAdapter.getItemCount() == 1);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_messages));
        animate(main);
        ((RecyclerView) main.findViewById(R.id.message_threads)).getChildAt(0).performClick();
        animate(main);
        try {
            assertTrue(screen(main) instanceof MessagesFragment);
            NotificationManager notifications = (NotificationManager) main.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // A non-plan push for the open thread raises no notification. A plan push with the
            // same id names a plan's thread, not the open one, so it is notified.
            push(false, threadId);
            assertEquals(0, shadowOf(notifications).size());
            push(true, threadId);
            assertEquals(1, shadowOf(notifications).size());
        } finally {
            controller.pause().stop().destroy(); // ends the open thread's polling
        }
    }

    /** The broadcast GcmIntentService sends for a message push (a plan's thread is named by its plan id). */
    private static void push(boolean planThread, long id) {
        // The explicit package limits delivery to this app's receivers.
        Intent intent = new Intent("com.zensarel.zensarel.GOT_MESSAGE_PUSH")
                .setPackage("com.zensarel.Zensarel").putExtra("is_plan_thread", planThread)
                .putExtra("acme-thread_id", id).putExtra("acme-title", "Zensarel")
                .putExtra("acme-subtitle", "New message");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        // Idling runs the receivers before the notification count is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns "" when nothing was sent, so the equals checks in waitFor stay false instead of
     * failing.
     */
    private static String lastFree() {
        List<JSONObject> updates = sent(SCHEDULE_UPDATE);
        return updates.isEmpty() ? "" : updates.get(updates.size() - 1).optString("free");
    }

    private static Switch hideMeSwitch(ZensarelActivity main) {
        // getChildAt counts only laid-out children, so openDrawer must run first; child 5 is the
        // hide-me row.
        return (Switch) openDrawer(main).getChildAt(5).findViewById(R.id.hidden_switch);
    }

    private static ListView openDrawer(ZensarelActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        animate(main);
        return (ListView) main.findViewById(R.id.navigation_drawer);
    }

    /**
     * Position and id are both the row index; the assertion names the row if it is not on screen.
     */
    private static void tapRow(ZensarelActivity main, int row) {
        ListView rows = openDrawer(main);
        View view = rows.getChildAt(row);
        assertNotNull("row " + row + " on screen", view);
        rows.performItemClick(view, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the toolbar background is a plain ColorDrawable.
     */
    private static int toolbarColor(ZensarelActivity main) {
        return ((ColorDrawable) main.toolbar.getBackground()).getColor();
    }

    /**
     * Returns the local row id that Friend.user refers to; executeSingle gives null when no row
     * has that user_id.
     */
    private static Long userRow(long userId) {
        return new Select().from(com.zensarel.activeandroid_db.User.class).where("user_id = ?", userId)
                .executeSingle().getId();
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss" in UTC, independent of the test machine's zone.
     */
    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
