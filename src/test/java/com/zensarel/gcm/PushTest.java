/*
 * Tests how the app handles incoming push messages. Each test signs in, sets up other users and
 * server data through posted requests, and delivers a push whose "acme-" keys give its type and
 * target. It then waits for a notification with a given title and checks its text and the
 * vibration length. Where the test sends the notification's content intent, it also checks which
 * fragment a freshly built activity shows. The field app holds the running activity controller:
 * start sets it, tap replaces it with one built from the notification's intent, and closeApp tears
 * down whichever one is current after each test.
 */
package com.zensarel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.messages.MessagesFragment;
import com.zensarel.Zensarel.plans.plansdetail.PlansDetailFragment;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;

/** Pushes from the push service: notifications, and what tapping them opens. */
public class PushTest extends AppHarness {

    /**
     * The application context, used only to fetch the vibrator and notification manager services
     * whose shadows the tests inspect.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in the logout test, which never launches the app. JUnit builds a fresh instance
     * for each test, so the null check in closeApp is what keeps that teardown from failing.
     */
    private ActivityController<ZensarelActivity> app;
    private long myId;

    @After
    public void closeApp() {
        if (app != null) {
            // Runs the lifecycle steps in reverse order of startup, so the activity ends destroyed
            // before the next test.
            app.pause().stop().destroy();
        }
    }

    @Test
    public void messagePushForAThreadNotOpenNotifiesAndTheTapOpensIt() throws Exception {
        signIn();
        myId = me().user.user_id;
        JSONObject ann = otherUser("Ann", "Lee");
        start(ann);
        // Ann creates the one-to-one thread with the signed-in user and sends into it before the
        // push, so the conversation the tap opens already holds the message being checked.
        long chat = post("messages/thread/create/.json", ann, "friend_id", myId).getLong("id");
        post("messages/thread/send/.json", ann, "ind_thread", chat, "message", "Free for lunch?");

        push("acme-type", "message-individual", "acme-thread_id", String.valueOf(chat),
                "acme-title", "Ann Lee", "acme-subtitle", "Free for lunch?");
        Notification notification = notification("Ann Lee");
        assertEquals("Free for lunch?", shadowOf(notification).getContentText());
        // A message push is expected to vibrate for 500 ms.
        assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The cast throws if the tap opened anything other than a conversation.
        MessagesFragment conversation = (MessagesFragment) tap(notification);
        // The toolbar names the other user by first name only.
        assertEquals("Message with Ann", app.get().toolbar.getTitle().toString());
        assertEquals("Free for lunch?", newestMessage(conversation));
    }

    @Test
    public void planMessagePushNotifiesWhileAOneToOneThreadOfTheSameNumberIsOpen() throws Exception {
        signIn();
        myId = me().user.user_id;
        JSONObject ann = otherUser("Ann", "Lee"), bob = otherUser("Bob", "Stone");
        meet();
        // Plans and threads are numbered apart on the server: bring both counts level.
        long plan = plan(bob, "Filler", bob.getLong("id")), chat = chat(bob);
        // The loop ends only when both ids match. Suppose each call takes the next number and plan
        // is 2 while chat is 4: two more fillers bring plan to 4. The next plan and the next
        // thread then both get 5, which is what the assertion below checks.
        while (plan != chat) {
            if (plan < chat) {
                plan = plan(bob, "Filler", bob.getLong("id"));
            } else {
                chat = chat(bob);
            }
        }
        plan = plan(bob, "Get coffee", myId);
        chat = post("messages/thread/create/.json", ann, "friend_id", myId).getLong("id");
        assertEquals(plan, chat);
        post("messages/thread/send/.json", ann, "ind_thread", chat, "message", "Hi there");
        start(ann, bob);
        // The filler threads do not include the signed-in user, so the list is expected to hold
        // exactly one entry, Ann's.
        waitFor("Ann's thread", () -> app.get().messageThreadFragment.messageThreadAdapter.getItemCount() == 1);
        app.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_open_messages));
        animate(app.get());
        // Opens Ann's thread. A one-to-one thread with the same number as the plan is now on
        // screen, and the plan push that follows must still notify.
        app.get().messageThreadFragment.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the queued main-thread work so the conversation is in place before the push
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();

        post("messages/thread/send/.json", bob, "plan_id", plan, "message", "Who's driving?");
        push("acme-type", "message-plan", "acme-thread_id", String.valueOf(plan),
                "acme-title", "Get coffee", "acme-subtitle", "Bob: Who's driving?");
        Notification notification = notification("Get coffee");
        MessagesFragment conversation = (MessagesFragment) tap(notification);
        // A plan conversation takes the plan's category as its title.
        assertEquals("Get coffee", app.get().toolbar.getTitle().toString());
        assertEquals("Who's driving?", newestMessage(conversation));
    }

    @Test
    public void planPushFetchesThePlanNotifiesAndTheTapOpensItsDetail() throws Exception {
        signIn();
        myId = me().user.user_id;
        JSONObject bob = otherUser("Bob", "Stone");
        start(bob);
        long plan = plan(bob, "Go bowling", myId);

        push("acme-type", "plan-new", "acme-plan_id", String.valueOf(plan), "message", "Bob: Go bowling");
        Notification notification = notification("New Plan");
        assertEquals("Bob: Go bowling", shadowOf(notification).getContentText());
        // The plan row is in the local database, so handling the push fetched the plan and did not
        // only notify.
        assertNotNull(new Select().from(Plan.class).where("plan_id = ?", plan).executeSingle());
        assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        Fragment detail = tap(notification);
        assertEquals(PlansDetailFragment.class, detail.getClass());
        assertEquals("Go bowling", ((TextView) detail.getView().findViewById(R.id.plan_category)).getText().toString());

        // A push carrying only "message" is expected under the title "Zensarel".
        push("message", "Zensarel has news");
        assertEquals("Zensarel has news", shadowOf(notification("Zensarel")).getContentText());
    }

    @Test
    public void pushesAfterLogoutAreDroppedWithoutNotifying() throws Exception {
        signIn();
        long plan = plan(otherUser("Bob", "Stone"), "Go bowling", me().user.user_id);
        ZensarelActivity.logoutZensarel(context);

        push("acme-type", "plan-new", "acme-plan_id", String.valueOf(plan), "message", "Bob: Go bowling");
        // Nothing visible happens after logout, so the release of the latest wake lock serves as
        // the sign that handling this push has finished before the next one is sent.
        waitFor("the plan push's end", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        push("acme-type", "message-individual", "acme-thread_id", "1", "acme-title", "Bob Stone", "acme-subtitle", "Hi");
        waitFor("the message push's end", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Neither push may leave any notification behind.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** The app's main screen, once it knows these users. */
    private void start(JSONObject... users) {
        app = launch();
        // Drops the activity intents recorded during launch, so that the intent tap picks up later
        // is the one the notification starts.
        shadowApp().clearNextStartedActivities();
        for (JSONObject user : users) {
            // Waits once per user until a local User row with its id exists; optLong gives 0 when
            // the JSON has no id.
            waitFor("the friends", () -> new Select().from(User.class)
                    .where("user_id = ?", user.optLong("id")).executeSingle() != null);
        }
    }

    private Notification notification(String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda can only capture effectively final locals. When
        // several notifications match, the last one listed wins.
        Notification[] found = new Notification[1];
        waitFor("a notification titled " + title, () -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // The content title is a CharSequence and may be null; String.valueOf turns null
                // into "null", which matches no real title here.
                if (title.equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
                    found[0] = notification;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the notification: the app starts afresh on what it names; returns what it shows. */
    private Fragment tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent intent = nextStarted(ZensarelActivity.class);
        // The old activity is torn down before the new one is built, so only one controller is
        // ever held in app.
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(ZensarelActivity.class, intent).setup();
        // Runs the posted fragment transactions so the container holds the fragment before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return app.get().getFragmentManager().findFragmentById(R.id.container);
    }

    private String newestMessage(MessagesFragment conversation) {
        // Waits until the adapter exists and holds at least one message; reading position 0
        // earlier would give no view holder.
        waitFor("the conversation", () -> conversation.messagesAdapter != null
                && conversation.messagesAdapter.getItemCount() > 0);
        animate(app.get());
        RecyclerView list = (RecyclerView) conversation.getView().findViewById(R.id.messages_list);
        // Reads adapter position 0, which these tests treat as the newest message.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_text))
                .getText().toString();
    }

    private static long chat(JSONObject with) throws JSONException {
        // Creates a thread between a user named Cy Fox and the given user. Its only use is to
        // advance thread numbering; the returned id is the new thread's.
        return post("messages/thread/create/.json", otherUser("Cy", "Fox"), "friend_id", with.getLong("id"))
                .getLong("id");
    }

    private static long plan(JSONObject author, String category, long invitee) throws JSONException {
        return invite(author, category, 24, invitee).getLong("id");
    }
}
