package com.zensarel.Zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.facebook.Session;
import com.zensarel.Zensarel.contacts.PhoneContactsManager;
import com.zensarel.Zensarel.login.OnboardingActivity;
import com.zensarel.Zensarel.plans.PlansListAdapter;
import com.zensarel.Zensarel.plans.plansdetail.PlansDetailFragment;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.backend.BackendServer;
import com.zensarel.backend.DeviceCalendarProvider;
import com.zensarel.backend.DeviceContactsProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.time.Duration;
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

    @Before
    public void setUpDevice() {
        facebookId = newAccount("Test", "User");
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
        PhoneContactsManager.phoneContacts = null;
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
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
                out.write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            assertEquals(path, 200, connection.getResponseCode() / 100 * 100);
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (IOException | JSONException e) {
            throw new AssertionError(path, e);
        }
    }

    protected static Me me() {
        return new Select().from(Me.class).executeSingle();
    }

    /** This test's user as {@link #post} takes it: acting from another of their own phones. */
    protected static JSONObject meAtBackend() {
        try {
            return new JSONObject().put("id", me().user.user_id).put("session_id", me().session_id);
        } catch (JSONException e) {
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
