/*
 * Checks sign-in against the backend. A new user lands in number setup with a local Me and a
 * default Schedule, a user with a number already verified at the server goes to the weekly
 * schedule, a token the server refuses shows a toast, and signing out and in again switches the
 * one stored Me between accounts. The system property facebook.account decides which identity the
 * next login uses, and facebookId tracks the expected Facebook id.
 */
package com.zensarel.Zensarel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.login.setup_number.SetupNumberActivity;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Schedule;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppHarness {

    @Test
    public void newUserIsMadeAtTheServerAndSetsUpANumber() throws JSONException {
        // signIn returns the intent the login flow started, and its component shows where the flow
        // went.
        Intent next = signIn();
        assertEquals(SetupNumberActivity.class.getName(), next.getComponent().getClassName());

        Me me = me();
        assertEquals(facebookId, me.user.facebook_id);
        assertEquals("Test", me.user.first_name);
        assertEquals("User", me.user.last_name);
        assertFalse(ZensarelApp.getHasNumber(RuntimeEnvironment.getApplication()));
        // A new user gets one Schedule row, tied to the local user's row id.
        Schedule schedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
        assertEquals("1", schedule.free);
        assertEquals("ffffffffffffffffffffffff", schedule.mon);
        // The server knows this user by the stored id and session.
        assertFalse(post("accounts/phone/check/.json", account(me)).getBoolean("has_number"));
    }

    @Test
    public void userWithAKnownNumberGoesToTheWeeklySchedule() throws JSONException {
        // The number was verified earlier, on another phone.
        JSONObject account = post("accounts/user/me/.json", null,
                "facebook_token", System.getProperty("facebook.account"));
        post("accounts/phone/update/.json", account, "phone_number", "+1 555 010 7788");
        // Sending the same number again with the code from the test server completes the
        // verification.
        post("accounts/phone/update/.json", account, "phone_number", "+1 555 010 7788",
                "verification", server.getVerificationCode(facebookId));

        Intent next = signIn();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        // The schedule opens with prompt_calendar set, so it asks to set up the calendar.
        assertTrue(next.getBooleanExtra("prompt_calendar", false));
        // The phone takes the server's existing id and session_id rather than making new ones.
        assertEquals(account.getLong("id"), me().user.user_id);
        assertEquals(account.getString("session_id"), me().session_id);
        assertTrue(ZensarelApp.getHasNumber(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void facebookErrorFromTheServerShowsItsToast() {
        // A Facebook token the server cannot read as an identity: it answers -18.
        System.setProperty("facebook.account", facebookId + ":");
        tapLogin();
        String error = RuntimeEnvironment.getApplication().getString(R.string.facebook_error);
        waitFor("the Facebook error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // No local Me is saved and no next activity starts after the error.
        assertNull(me());
        assertNull(shadowApp().getNextStartedActivity());
    }

    @Test
    public void twoAccountsOneAfterTheOtherKeepTheirOwnIdAndSession() throws JSONException {
        signIn();
        JSONObject first = account(me());
        String firstAccount = System.getProperty("facebook.account");

        // Logging out returns to onboarding. newAccount then replaces facebookId with a fresh
        // identity for the second sign-in.
        ZensarelActivity.logoutZensarel(RuntimeEnvironment.getApplication());
        nextStarted(OnboardingActivity.class);
        facebookId = newAccount("Second", "Person");
        signIn();
        JSONObject second = account(me());
        assertEquals(facebookId, me().user.facebook_id);
        assertEquals("Second", me().user.first_name);
        assertNotEquals(first.getLong("id"), second.getLong("id"));
        assertNotEquals(first.getString("session_id"), second.getString("session_id"));
        // Only one Me row remains after the switch.
        assertEquals(1, new Select().from(Me.class).execute().size());

        // Both sessions stay good at the server, and the first account signs in to its own again.
        post("accounts/phone/check/.json", first);
        post("accounts/phone/check/.json", second);
        ZensarelActivity.logoutZensarel(RuntimeEnvironment.getApplication());
        nextStarted(OnboardingActivity.class);
        System.setProperty("facebook.account", firstAccount);
        signIn();
        // The JSON strings match, so the first account gets back exactly its earlier id and
        // session_id.
        assertEquals(first.toString(), account(me()).toString());
    }

    private static JSONObject account(Me me) throws JSONException {
        // Builds the credentials the backend posts take, from the local Me.
        return new JSONObject().put("id", me.user.user_id).put("session_id", me.session_id);
    }
}
