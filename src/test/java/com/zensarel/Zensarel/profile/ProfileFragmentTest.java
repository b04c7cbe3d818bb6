/*
 * Tests the profile screen inside the full app started by AppHarness. The first test signs in and
 * reads the name and free-hours text. It then presses each profile button, checks which screen and
 * toolbar title appear, and goes back each time. The second test waits for the friend and push-id
 * sync, then logs out. It checks that onboarding starts as a fresh task and that preferences,
 * every listed database table and the Facebook session are empty.
 */
package com.zensarel.Zensarel.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.facebook.Session;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.friends.FriendsFragment;
import com.zensarel.Zensarel.groups.GroupsFragment;
import com.zensarel.Zensarel.login.OnboardingActivity;
import com.zensarel.activeandroid_db.Contact;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.GroupMember;
import com.zensarel.activeandroid_db.IndividualMessage;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessage;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.activeandroid_db.User;

import org.junit.Test;

public class ProfileFragmentTest extends AppHarness {

    @Test
    public void profileShowsMeAndOpensItsScreens() {
        ZensarelActivity main = signInAndLaunch().get();
        View profile = screen(main).getView();
        assertEquals("Test User", textOf(profile, R.id.profile_name));
        // The new account's schedule is free all week; the count stops at ten hours.
        assertEquals("10 hours free", textOf(profile, R.id.profile_hours_free));
        assertEquals("Profile", main.toolbar.getTitle().toString());

        profile.findViewById(R.id.my_schedule_button).performClick();
        nextStarted(CalendarActivity.class);

        // Four parallel arrays, one column per button: the button, the fragment it should show,
        // the toolbar title and the URL the web view should load. A null URL marks a screen that
        // is not a web page, so the URL check is skipped.
        int[] buttons = {R.id.my_groups_button, R.id.friends_button, R.id.privacy_policy_button,
                R.id.terms_and_conditions_button};
        Class<?>[] screens = {GroupsFragment.class, FriendsFragment.class, WebViewFragment.class,
                WebViewFragment.class};
        String[] titles = {"My Groups", "Friends", "Privacy Policy", "Terms and Conditions"};
        String[] pages = {null, null, "http://privacy.app.example/", "http://terms.app.example/"};
        for (int i = 0; i < buttons.length; i++) {
            profile.findViewById(buttons[i]).performClick();
            Fragment shown = screen(main);
            assertEquals(screens[i], shown.getClass());
            assertEquals(titles[i], main.toolbar.getTitle().toString());
            if (pages[i] != null) {
                WebView page = (WebView) shown.getView().findViewById(R.id.web_view);
                assertEquals(pages[i], shadowOf(page).getLastLoadedUrl());
            }
            // Each round has to end back on the profile screen with its title restored, so the
            // next button is pressed from the same starting point.
            main.onBackPressed();
            assertTrue(screen(main) instanceof ProfileFragment);
            assertEquals("Profile", main.toolbar.getTitle().toString());
        }
    }

    @Test
    public void logoutClearsEverythingAndShowsOnboarding() {
        otherUser("Lou", "Friend");
        ZensarelActivity main = signInAndLaunch().get();
        // Logout is pressed only after a friend row is stored locally and the push id has reached
        // the server. The emptiness checks below therefore prove the data was cleared, not that it
        // never arrived.
        waitFor("friends", () -> !new Select().from(Friend.class).execute().isEmpty());
        waitFor("push id", () -> !sent("push_notifications/me/update/.json").isEmpty());
        settle(300);

        screen(main).getView().findViewById(R.id.logout_button).performClick();
        Intent onboarding = nextStarted(OnboardingActivity.class);
        // Only these two bits are masked out, so other flags on the intent don't matter. The check
        // fails unless both CLEAR_TASK and NEW_TASK are set.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, onboarding.getFlags() & flags);
        assertTrue(main.getSharedPreferences("preferences", Context.MODE_PRIVATE).getAll().isEmpty());
        // Every model table the logout has to empty; the table's simple name is the failure
        // message, so a failing run names the table left with rows.
        Class<?>[] tables = {GroupMember.class, MyGroup.class, IndividualMessage.class, PlanMessage.class,
                IndividualMessageThread.class, PlanMessageThread.class, Invitee.class, Contact.class,
                Plan.class, Friend.class, Schedule.class, Me.class, User.class};
        for (Class<?> table : tables) {
            assertTrue(table.getSimpleName(),
                    new Select().from(table.asSubclass(Model.class)).execute().isEmpty());
        }
        // Neither a live Facebook session nor one restorable from the token cache may remain.
        assertNull(Session.getActiveSession());
        assertNull(Session.openActiveSessionFromCache(main));
    }
}
