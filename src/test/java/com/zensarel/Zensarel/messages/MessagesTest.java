/*
 * Tests the message-threads drawer and the conversation screen against the backend, with other
 * users posting as themselves through post(). The tests share state: signInWithAnn fills me, ann
 * and, when Ann speaks, the thread id chat; start() launches the app into app and main; closeApp
 * tears the activity down after each test. Changes that should arrive without a push are expected
 * from the open conversation's repeated polling, and changes in the drawer from a pull to refresh.
 */
package com.zensarel.Zensarel.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The message threads drawer and a conversation, with Ann writing back from her phone. */
public class MessagesTest extends AppHarness {

    /**
     * A day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private ActivityController<ZensarelActivity> app;
    private ZensarelActivity main;
    private JSONObject me, ann;
    /**
     * Backend id of the one-to-one thread between me and Ann. It stays 0 unless signInWithAnn or a
     * test creates the thread.
     */
    private long chat;

    @After
    public void closeApp() {
        // app stays null when a test never reaches start(), hence the check.
        if (app != null) {
            app.pause().stop().destroy();
        }
    }

    @Test
    public void drawerListsThreadsNewestFirstPullFetchesNewOnesAndOldOnesGo() throws Exception {
        signInWithAnn();
        JSONObject bob = otherUser("Bob", "Stone");
        // Bob invites me to a plan, and its thread shows the plan's title as category_text.
        long plan = invite(bob, "Get coffee", 24, me.getLong("id")).getLong("id");
        post("messages/thread/send/.json", bob, "plan_id", plan, "message", "Coffee at 5?");
        start();
        RecyclerView threads = openDrawer();
        waitFor("the plan thread", () -> threads.getAdapter().getItemCount() == 1);
        View row = shown(threads, 0);
        assertEquals("Get coffee", text(row, R.id.category_text));
        assertTrue(text(row, R.id.friend_names).startsWith("Bob"));
        assertEquals("Coffee at 5?", text(row, R.id.most_recent_message));
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread_bubble).getVisibility());
        // With a thread listed, the explanation text is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.messages_explanation).getVisibility());

        Thread.sleep(1000); // the server keeps times to the second: Ann's thread is the newer one
        chat = post("messages/thread/create/.json", ann, "friend_id", me.getLong("id")).getLong("id");
        say(ann, "Hi, it's Ann");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.messages_fragment)
                .findViewById(R.id.swipe_refresh_layout);
        // A pull refetches the threads. Ann's thread, being newer, comes first.
        pull(swipe);
        waitFor("Ann's new thread", () -> threads.getAdapter().getItemCount() == 2);
        row = shown(threads, 0);
        assertEquals("Ann Lee", text(row, R.id.friend_name));
        assertEquals("Hi, it's Ann", text(row, R.id.most_recent_message));
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread_bubble).getVisibility());
        assertEquals("Get coffee", text(shown(threads, 1), R.id.category_text));
        assertFalse(swipe.isRefreshing());

        // A week on, both threads are past showing; the drawer says what it is for instead.
        for (PlanMessageThread thread : new Select().from(PlanMessageThread.class).<PlanMessageThread>execute()) {
            // Moves each stored thread eight days back (8 × 86,400,000 ms). After the next pull
            // none of them is shown, and the explanation and example icons come back.
            thread.milliseconds -= 8 * DAY;
            thread.save();
        }
        IndividualMessageThread withAnn = thread();
        withAnn.milliseconds -= 8 * DAY;
        withAnn.save();
        pull(swipe);
        waitFor("the old threads to go", () -> threads.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.messages_explanation).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.example_icons_layout).getVisibility());
    }

    @Test
    public void openingAThreadMarksItReadAndShowsTheConversationNewestAtTheBottom() throws Exception {
        // Ann's first line creates the thread, so three messages exist before launch.
        signInWithAnn("Are you around?");
        say(me, "Yes, what's up?"); // from my other phone
        say(ann, "Lunch at noon?");
        start();
        RecyclerView threads = openDrawer();
        waitFor("Ann's thread", () -> threads.getAdapter().getItemCount() == 1);
        View row = shown(threads, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread_bubble).getVisibility());

        // Clicking the row clears its unread bubble at once, before the conversation has loaded.
        row.performClick();
        assertEquals(View.INVISIBLE, row.findViewById(R.id.unread_bubble).getVisibility());
        MessagesFragment conversation = conversation(3);
        assertEquals("Message with Ann", main.toolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) conversation.getView().findViewById(R.id.messages_list);
        // Position 0 holds the newest message, yet it has the greater top, so the list is laid out
        // from the bottom up.
        View newest = shown(list, 0), mine = shown(list, 1);
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.END));
        assertEquals("Lunch at noon?", text(newest, R.id.message_text));
        assertEquals("Ann Lee", text(newest, R.id.friend_name));
        assertEquals("Yes, what's up?", text(mine, R.id.message_text));
        // My own messages have no friend_name view, so text() returns null for them.
        assertEquals(null, text(mine, R.id.friend_name));
        assertTrue("newest at the bottom", newest.getTop() > mine.getTop());
        // The read state is saved on the phone and at the backend. thread/get with both provisions
        // at "0" returns it in individual_threads.
        assertEquals(1, thread().thread_read);
        JSONObject onServer = post("messages/thread/get/.json", me, "plan_provision", "0", "individual_provision", "0");
        assertEquals(1, onServer.getJSONArray("individual_threads").getJSONObject(0).getInt("thread_read"));
    }

    @Test
    public void sentMessagesReachTheServerAndShowAtTheBottomAndInTheDrawer() throws Exception {
        signInWithAnn("Dinner tonight?");
        start();
        RecyclerView threads = openDrawer();
        waitFor("Ann's thread", () -> threads.getAdapter().getItemCount() == 1);
        shown(threads, 0).performClick();
        MessagesFragment conversation = conversation(1);
        RecyclerView list = (RecyclerView) conversation.getView().findViewById(R.id.messages_list);

        send(conversation, "Yes, at 8");
        // latestOnServer keeps returning null until the newest message at the backend is mine.
        waitFor("the message on the server", () -> "Yes, at 8".equals(latestOnServer()));
        waitFor("the message on screen", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Yes, at 8", text(shown(list, 0), R.id.message_text));
        assertEquals(null, text(shown(list, 0), R.id.friend_name));
        // The input field is emptied after sending.
        assertEquals("", ((TextView) conversation.getView().findViewById(R.id.message_edittext)).getText().toString());

        // Ann writes just before my next message, which the server answers with both (the open
        // thread's polling is stopped, so that only that answer can bring hers).
        conversation.refreshMessagesThread.interrupt();
        say(ann, "Bring wine?");
        send(conversation, "On my way");
        // Waits until the stored thread's latest message is mine. The list then holds four
        // messages: Dinner tonight?, Yes at 8, Bring wine? and On my way, newest first.
        waitFor("the send's answer", () -> "On my way".equals(thread().most_recent_message));
        assertEquals("On my way", text(shown(list, 0), R.id.message_text));
        assertEquals("Bring wine?", text(shown(list, 1), R.id.message_text));
        assertEquals(4, list.getAdapter().getItemCount());

        openDrawer();
        // The drawer prefixes my own latest message with "You: ".
        assertEquals("You: On my way", text(shown(threads, 0), R.id.most_recent_message));

        // Text beyond Latin-1 reaches the server as written.
        send(conversation, "Привет 👋");
        waitFor("the message on the server", () -> "Привет 👋".equals(latestOnServer()));
    }

    @Test
    public void newMessagesArriveWhileTheThreadIsOpenAndSwipeLoadsOlderOnes() throws Exception {
        // 27 notes, of which the conversation first shows 25. One pushed and one polled message
        // bring it to 27, and the pull then adds Note 1 and Note 2 for 29.
        String[] notes = new String[27];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = "Note " + (i + 1);
        }
        signInWithAnn(notes);
        start();
        RecyclerView threads = openDrawer();
        waitFor("Ann's thread", () -> threads.getAdapter().getItemCount() == 1);
        shown(threads, 0).performClick();
        MessagesFragment conversation = conversation(25);
        RecyclerView list = (RecyclerView) conversation.getView().findViewById(R.id.messages_list);
        assertEquals("Note 27", text(shown(list, 0), R.id.message_text));

        say(ann, "Are you there?");
        // A push for the open thread adds the message to the list and vibrates for 500 ms, but
        // posts no notification.
        push("acme-type", "message-individual", "acme-thread_id", String.valueOf(chat),
                "acme-title", "Ann Lee", "acme-subtitle", "Are you there?");
        waitFor("the pushed message", () -> list.getAdapter().getItemCount() == 26);
        assertEquals("Are you there?", text(shown(list, 0), R.id.message_text));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());

        say(ann, "Hello?"); // no push: the open thread asks every few seconds
        waitFor("the polled message", () -> list.getAdapter().getItemCount() == 27);
        assertEquals("Hello?", text(shown(list, 0), R.id.message_text));

        // Position 26 is the oldest of the 27 shown. It must be laid out before the pull, because
        // shown() only finds laid-out rows.
        list.scrollToPosition(26);
        shown(list, 26);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) conversation.getView().findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        waitFor("the older messages", () -> list.getAdapter().getItemCount() == 29);
        list.scrollToPosition(28);
        assertEquals("Note 1", text(shown(list, 28), R.id.message_text));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aConversationWhoseViewIsMadeAgainKeepsAskingForNewMessages() throws Exception {
        signInWithAnn("Hi");
        start();
        RecyclerView threads = openDrawer();
        waitFor("Ann's thread", () -> threads.getAdapter().getItemCount() == 1);
        shown(threads, 0).performClick();
        MessagesFragment conversation = conversation(1);

        // The screen's view goes and is made again on the same conversation.
        main.getFragmentManager().beginTransaction().detach(conversation).commitNow();
        main.getFragmentManager().beginTransaction().attach(conversation).commitNow();
        say(ann, "Still there?");
        // Looks up the list through the new view, since detach and attach replace the fragment's
        // views.
        waitFor("the polled message", () -> ((RecyclerView) conversation.getView()
                .findViewById(R.id.messages_list)).getAdapter().getItemCount() == 2);
    }

    /** Signs in; Ann signs up and, when she says something, starts our thread with it. */
    private void signInWithAnn(String... annSays) throws JSONException {
        // Builds my credentials from the local Me. When Ann says nothing, she is not met and no
        // thread is made.
        signIn();
        me = new JSONObject().put("id", me().user.user_id).put("session_id", me().session_id);
        ann = otherUser("Ann", "Lee");
        if (annSays.length > 0) {
            meet();
            chat = post("messages/thread/create/.json", ann, "friend_id", me.getLong("id")).getLong("id");
        }
        for (String text : annSays) {
            say(ann, text);
        }
    }

    private void say(JSONObject who, String text) {
        // Posts as `who` to the one-to-one thread `chat`.
        post("messages/thread/send/.json", who, "ind_thread", chat, "message", text);
    }

    /** The app's main screen, once it knows Ann. */
    private void start() throws JSONException {
        // Waits until Ann's user row is stored locally, so she is a known friend before the drawer
        // is used.
        app = launch();
        main = app.get();
        long annId = ann.getLong("id");
        waitFor("the friends", () -> new Select().from(User.class).where("user_id = ?", annId).executeSingle() != null);
    }

    private RecyclerView openDrawer() {
        // Calls the menu handler directly with a fake item instead of clicking the toolbar.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_messages));
        animate(main);
        return (RecyclerView) main.findViewById(R.id.message_threads);
    }

    /** The conversation the app opened, once it shows the given number of messages. */
    private MessagesFragment conversation(int count) {
        // Runs the main-looper tasks so the row click's fragment transaction has finished, then
        // waits for the adapter and the expected message count.
        shadowOf(Looper.getMainLooper()).idle();
        MessagesFragment conversation = (MessagesFragment) main.getFragmentManager().findFragmentById(R.id.container);
        waitFor("the conversation", () -> conversation.messagesAdapter != null
                && conversation.messagesAdapter.getItemCount() == count);
        return conversation;
    }

    private void send(MessagesFragment conversation, String text) {
        ((EditText) conversation.getView().findViewById(R.id.message_edittext)).setText(text);
        conversation.getView().findViewById(R.id.send_button).performClick();
    }

    private String latestOnServer() {
        JSONArray messages = post("messages/thread/messages/.json", ann, "ind_thread", chat,
                "previous", 0, "provision", 0).optJSONArray("messages");
        JSONObject last = messages.optJSONObject(messages.length() - 1);
        return last.optLong("user_id") == me.optLong("id") ? last.optString("message") : null;
    }

    private IndividualMessageThread thread() {
        return new Select().from(IndividualMessageThread.class).where("thread_id = ?", chat).executeSingle();
    }

    /** The row at that position, as drawn after the screen's next frames. */
    private View shown(RecyclerView list, int position) {
        // Runs pending frames first. findViewHolderForAdapterPosition only finds laid-out
        // positions, so an off-screen position must be scrolled to beforehand.
        animate(main);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // Returns null when the row has no such view, which is how my own messages show their
        // missing friend_name.
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
