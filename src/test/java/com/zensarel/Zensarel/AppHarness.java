package com.zensarel.Zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;
import com.zensarel.Zensarel.contacts.PhoneContactsManager;
import com.zensarel.Zensarel.login.OnboardingActivity;
import com.zensarel.Zensarel.messages.MessagesManager;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.plans.PlansListAdapter;
import com.zensarel.Zensarel.plans.plansdetail.PlansDetailFragment;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.activeandroid_db.User;
import com.zensarel.async_http.DWSRestClient;
import com.zensarel.backend.BackendServer;
import com.zensarel.backend.DeviceCalendarProvider;
import com.zensarel.backend.DeviceContactsProvider;
import com.zensarel.gcm.GcmIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its users do: from the launcher, signed in through onboarding's login page,
 * against the backend stand-in on this machine. The server starts once, before any app class
 * reads its address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final BackendServer server = new BackendServer();
    private static final AtomicInteger accounts = new AtomicInteger();

    static {
        try {
            server.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("zensarel.api", "http://127.0.0.1:" + server.getPort() + "/");
    }

    /** The Facebook id of the account this test signs in with. */
    protected String facebookId;

    /**
     * Runs the app's requests one at a time. loopj 1.4.6 gives all requests of a client one
     * HttpContext, and now and then requests under way at once take each other's connection
     * ("No wrapped connection"), which loses one of them.
     */
    private static ThreadPoolExecutor requests;

    @Before
    public void setUpDevice() throws ReflectiveOperationException {
        if (requests == null) {
            requests = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            Field client = DWSRestClient.class.getDeclaredField("client");
            client.setAccessible(true);
            ((AsyncHttpClient) client.get(null)).setThreadPool(requests);
        }
        facebookId = newAccount("Test", "User");
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
        PhoneContactsManager.phoneContacts = null;
        MessagesManager.mInstance = null;
        PlanInvitationFragment.clearAllSelected(); // static picks outlive an app left open by an earlier test
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    /**
     * Lets the app's requests still under way end with the test: their answers go to the main
     * looper, which the next test of this sandbox shares, while those posted now are dropped.
     */
    @After
    public void endRequests() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (requests.getTaskCount() > requests.getCompletedTaskCount() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Sets a new Facebook account for the next sign-in and returns its Facebook id. */
    protected static String newAccount(String firstName, String lastName) {
        String id = String.valueOf(100000 + accounts.incrementAndGet()) + System.nanoTime() % 100000;
        System.setProperty("facebook.account", id + ":" + firstName + " " + lastName);
        return id;
    }

    /** Idles the main looper until the condition holds, while the network answers. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending answers arrive for a while, for calls that give no sign when they end. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Plays the screen's animations to their end: the clock moves on a frame at a time and the
     * window is drawn, which is what moves drawers and sliding views.
     */
    protected static void animate(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(frame));
        }
    }

    /**
     * Delivers a push as the push service does: a broadcast to the app's GCM receiver with these
     * extras (keys and values in pairs), then runs the service that the receiver hands it to, as
     * the system would (Robolectric only records started services).
     */
    protected static void push(String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.zensarel.Zensarel").setPackage("com.zensarel.Zensarel");
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowApp().getNextStartedService();
        assertNotNull("the push started no service", service);
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    /** Adds a contact to the device, with its numbers and their types in pairs. */
    protected static void contact(String name, Object... numbersAndTypes) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values));
        for (int i = 0; i < numbersAndTypes.length; i += 2) {
            values = new ContentValues();
            values.put(Phone.CONTACT_ID, id);
            values.put(Phone.NUMBER, (String) numbersAndTypes[i]);
            values.put(Phone.TYPE, (Integer) numbersAndTypes[i + 1]);
            resolver.insert(Phone.CONTENT_URI, values);
        }
    }

    protected static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.zensarel.Zensarel");
        intent.setClassName("com.zensarel.Zensarel",
                RuntimeEnvironment.getApplication().getPackageManager()
                        .queryIntentActivities(intent, 0).get(0).activityInfo.name);
        return intent;
    }

    protected static ActivityController<ZensarelActivity> launch() {
        return Robolectric.buildActivity(ZensarelActivity.class, launcherIntent()).setup();
    }

    /** The next activity the app started, checked to be of the given class. */
    protected static Intent nextStarted(Class<? extends Activity> type) {
        Intent intent = shadowApp().getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the app fresh and taps the login button on onboarding's last page. */
    protected static OnboardingActivity tapLogin() {
        launch();
        Intent onboarding = nextStarted(OnboardingActivity.class);
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, onboarding)
                .setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View login = activity.findViewById(R.id.login_button);
        login.performClick();
        return activity;
    }

    /**
     * Signs a new user in through onboarding and waits for the screen the app opens next; returns
     * its intent (number setup, or the weekly schedule when the number is known).
     */
    protected static Intent signIn() {
        tapLogin();
        waitFor("sign-in", () -> shadowApp().peekNextStartedActivity() != null);
        return shadowApp().getNextStartedActivity();
    }

    /** Signs in and starts the app again, as the user does next: the main screen, signed in. */
    protected static ActivityController<ZensarelActivity> signInAndLaunch() {
        signIn();
        ActivityController<ZensarelActivity> main = launch();
        shadowApp().clearNextStartedActivities();
        return main;
    }

    protected static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Another user, on their own phone: signs them in at the backend and returns the answer (their
     * "id" and "session_id"), which {@link #post} takes to act for them.
     */
    protected static JSONObject otherUser(String firstName, String lastName) {
        String id = String.valueOf(900000 + accounts.incrementAndGet()) + System.nanoTime() % 100000;
        return post("accounts/user/me/.json", null,
                "facebook_token", id + ":" + firstName + " " + lastName);
    }

    /**
     * Posts to the backend as the given user's phone would (user_id and session_id added), with
     * the other keys and values given in pairs; returns the answer, failing on an error status.
     */
    protected static JSONObject post(String path, JSONObject user, Object... keysAndValues) {
        try {
            JSONObject body = new JSONObject();
            if (user != null) {
                body.put("user_id", user.getLong("id"));
                body.put("session_id", user.getString("session_id"));
            }
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            // This class's own server: test classes run in other sandboxes (another graphics mode)
            // start their own, and the property names the latest.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(path, 200, connection.getResponseCode() / 100 * 100);
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (IOException | JSONException e) {
            throw new AssertionError(path, e);
        }
    }

    /** What this phone's signed-in user posted to the backend at the path, oldest first. */
    protected static List<JSONObject> sent(String path) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject body : server.received(path)) {
            if (body.optLong("user_id") == me().user.user_id) {
                mine.add(body);
            }
        }
        return mine;
    }

    protected static Me me() {
        return new Select().from(Me.class).executeSingle();
    }

    /** This user as {@link #post} takes them, to act from their other phone. */
    protected static JSONObject meAtBackend() {
        try {
            return new JSONObject().put("id", me().user.user_id).put("session_id", me().session_id);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs in with these users as friends who share a plan with this user, which puts them first
     * among this user's friends, then starts the app as the user does next and waits for them.
     */
    protected static ActivityController<ZensarelActivity> signInAndLaunchWith(JSONObject... friends) {
        signIn();
        return launchWith(friends);
    }

    /** Starts the app, signed in, with these friends sharing a plan with this user (see above). */
    protected static ActivityController<ZensarelActivity> launchWith(JSONObject... friends) {
        for (JSONObject friend : friends) {
            sharePlan(friend);
        }
        ActivityController<ZensarelActivity> main = launch();
        shadowApp().clearNextStartedActivities();
        waitFor("friends", () -> isFriend(friends[friends.length - 1]));
        return main;
    }

    /** Whether the app has this user among its friends (a plan alone brings only the user's row). */
    protected static boolean isFriend(JSONObject user) {
        User row = new Select().from(User.class).where("user_id = ?", user.optLong("id")).executeSingle();
        return row != null && new Select().from(Friend.class).where("user = ?", row.getId()).executeSingle() != null;
    }

    /** Whether the app, since sign-in, has had its answers for friends and for message threads. */
    protected static boolean refreshed(Context app) {
        return !"0".equals(ZensarelApp.getFriendProvision(app))
                && !"0".equals(ZensarelApp.getMessageThreadsIndividualProvision(app));
    }

    /**
     * Starts the app once, until it has had its friends and message threads, and closes it. At each
     * start the threads come after the plans, apart from the friends, and the app skips a thread
     * with someone it doesn't know yet: this way it knows the users there are before they write.
     */
    protected static void meet() {
        ActivityController<ZensarelActivity> app = launch();
        shadowApp().clearNextStartedActivities();
        waitFor("the start's answers", () -> refreshed(app.get()));
        app.pause().stop().destroy();
    }

    /** The other user invites this user to a plan in two days' time. */
    protected static void sharePlan(JSONObject other) {
        invite(other, "Lunch", 48, me().user.user_id);
    }

    /** Another user invites people to a plan from their phone, the given hours from now. */
    protected static JSONObject invite(JSONObject host, String what, long hours, long... ids) {
        JSONArray invitees = new JSONArray();
        for (long id : ids) {
            invitees.put(id);
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return post("plans/plan/create/.json", host, "category", what, "invitees", invitees,
                "datetime", utc.format(System.currentTimeMillis() + hours * 3600000));
    }

    /** The screen the app shows in its container. */
    protected static Fragment screen(ZensarelActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    protected static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The user's weekly schedule at the backend, free only from one quarter hour of this phone's
     * week (Saturday 0:00 is 0, 96 a day; past the week's end it goes round) until another, as the user's own phone would send it.
     */
    protected static void schedule(JSONObject user, int freeFrom, int freeUntil) {
        char[] week = new char[7 * 96];
        Arrays.fill(week, '0');
        for (int slot = freeFrom; slot < freeUntil; slot++) {
            week[Math.floorMod(slot, week.length)] = '1';
        }
        String[] days = new String[7];
        for (int day = 0; day < 7; day++) {
            days[day] = new String(week, day * 96, 96);
        }
        Schedule.shiftScheduleArrayToTimezone(days, -ZensarelApp.getTimezone());
        String[] keys = {"sat", "sun", "mon", "tue", "wed", "thu", "fri"};
        Object[] pairs = new Object[16];
        for (int day = 0; day < 7; day++) {
            pairs[2 * day] = keys[day];
            pairs[2 * day + 1] = Schedule.convertBinaryScheduleStringToHexString(days[day]);
        }
        pairs[14] = "free";
        pairs[15] = "1";
        post("accounts/schedule/me/update/.json", user, pairs);
    }

    /** The view under root, shown on screen, whose text is exactly this; null if there is none. */
    protected static TextView shown(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The item of the list, scrolled onto the screen, that shows this text; null if none does. */
    protected static View item(RecyclerView list, String text) {
        return item(list, View.NO_ID, text);
    }

    /** The same, with the text in the item's view of this id. */
    protected static View item(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            for (int pass = 0; pass < 2; pass++) {
                // The items post changes to their own views while they are bound.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                shadowOf(Looper.getMainLooper()).idle();
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View view = holder == null ? null : id == View.NO_ID ? holder.itemView : holder.itemView.findViewById(id);
            if (view != null && shown(view, text) != null) {
                return holder.itemView;
            }
        }
        return null;
    }

    /**
     * Pulls the list down as a finger would; the spinner shows. Its settling animation ends in the
     * spinner view's onAnimationEnd, which then tells the list's refresh listener: a drawn frame
     * calls it on a device, but Robolectric's view animations do not, so it is called here.
     */
    protected static void pull(SwipeRefreshLayout layout) {
        // A pull starts from the list's top, where the finger first takes it back.
        for (int i = 0; i < layout.getChildCount(); i++) {
            for (int page = 0; page < 100 && layout.getChildAt(i).canScrollVertically(-1); page++) {
                layout.getChildAt(i).scrollBy(0, -layout.getHeight());
            }
        }
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 400, 0));
        assertTrue("the pull starts the spinner", layout.isRefreshing());
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof ImageView) {
                    end.invoke(layout.getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The plan with this id as the server sends it to this test's user. */
    protected static JSONObject serverPlan(long id) {
        JSONArray plans = post("plans/plans/get/.json", meAtBackend(), "provision", "0").optJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.optJSONObject(i).optLong("id") == id) {
                return plans.optJSONObject(i);
            }
        }
        throw new AssertionError("no plan " + id);
    }

    /**
     * Opens "plans" from the drawer once the app has the plan with this id, which this test's user
     * hosts, and taps its row: the plan's detail screen.
     */
    protected static PlansDetailFragment openPlanDetail(ZensarelActivity main, long planId) {
        waitFor("plan " + planId, () -> new Select().from(Plan.class).where("plan_id = ?", planId).executeSingle() != null);
        String category = ((Plan) new Select().from(Plan.class).where("plan_id = ?", planId).executeSingle()).category;
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView plans = (RecyclerView) main.findViewById(R.id.plans_list);
        for (int i = 0; i < plans.getChildCount(); i++) {
            RecyclerView.ViewHolder row = plans.getChildViewHolder(plans.getChildAt(i));
            if (row instanceof PlansListAdapter.PlansHostingViewHolder
                    && category.equals(((PlansListAdapter.PlansHostingViewHolder) row).categoryTextView.getText().toString())) {
                ((PlansListAdapter.PlansHostingViewHolder) row).relativeLayout.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (PlansDetailFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }
}
