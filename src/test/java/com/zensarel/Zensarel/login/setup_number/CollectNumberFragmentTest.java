/*
 * Runs the phone-number step that follows sign-in against the test backend: the number dialog, its
 * verification dialog, and skip. The test server's getVerificationCode gives the code the app
 * expects. Both a verified number and skip must open CalendarActivity with SetupCalendarFragment
 * in its container. sendNumber and confirm reset the toast record before each click, so a later
 * waitFor on a toast sees only that click's answer.
 */
package com.zensarel.Zensarel.login.setup_number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.calendar.SetupCalendarFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CollectNumberFragmentTest extends AppHarness {

    @Test
    public void verifiedNumberLeadsThroughTheWeeklyScheduleToTheMainScreen() throws JSONException {
        SetupNumberActivity setup = openNumberSetup();
        // The verification dialog opens only once the server accepts the number.
        Dialog verify = sendNumber(setup, "5550104242");
        assertNotNull(verify.findViewById(R.id.confirmation_code_field));
        // The code the server would send for this Facebook id.
        String code = server.getVerificationCode(facebookId);
        assertNotNull(code);

        confirm(verify, code);
        waitFor("the weekly schedule", () -> shadowApp().peekNextStartedActivity() != null);
        ActivityController<CalendarActivity> schedule = weeklyScheduleWithSetupPrompt(
                shadowApp().getNextStartedActivity());
        assertTrue(post("accounts/phone/check/.json", account()).getBoolean("has_number"));

        // Back closes the setup prompt, then leaves the weekly schedule (its task cleared) for the main screen.
        schedule.get().onBackPressed();
        schedule.get().onBackPressed();
        // The second back starts ZensarelActivity, and the main screen is built from that intent.
        Intent next = nextStarted(ZensarelActivity.class);
        // The schedule activity is torn down before the main screen is built.
        schedule.pause().stop().destroy();
        ZensarelActivity main = Robolectric.buildActivity(ZensarelActivity.class, next).setup().get();
        // The main screen starts nothing further on launch and shows the signed-in user's name.
        assertNull(shadowApp().peekNextStartedActivity());
        assertEquals("Test User", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws JSONException {
        SetupNumberActivity setup = openNumberSetup();
        // The server refuses "12" as a number, and the app shows bad_phone_number.
        sendNumber(setup, "12");
        waitFor("bad_phone_number", () -> text(R.string.bad_phone_number).equals(ShadowToast.getTextOfLatestToast()));

        Dialog verify = sendNumber(setup, "5550104242");
        // A wrong code is refused, and the verification dialog stays open for another try.
        confirm(verify, "0");
        waitFor("bad_verification_code",
                () -> text(R.string.bad_verification_code).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(verify.isShowing());

        // The same user sends another number from another phone: the one this dialog verifies is no longer pending.
        post("accounts/phone/update/.json", account(), "phone_number", "+1 555 010 9999");
        confirm(verify, server.getVerificationCode(facebookId));
        waitFor("phone_number_not_found",
                () -> text(R.string.phone_number_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // None of the refusals starts the next activity.
        assertNull(shadowApp().peekNextStartedActivity());
    }

    @Test
    public void skipOpensTheWeeklyScheduleWithItsSetupPrompt() {
        SetupNumberActivity setup = openNumberSetup();
        setup.findViewById(R.id.skip_button).performClick();
        weeklyScheduleWithSetupPrompt(nextStarted(CalendarActivity.class));
    }

    private static SetupNumberActivity openNumberSetup() {
        // Builds SetupNumberActivity from the intent signIn returned and takes it through setup.
        return Robolectric.buildActivity(SetupNumberActivity.class, signIn()).setup().get();
    }

    /** Types the number in the number dialog and verifies it; returns the dialog open once the server has answered. */
    private static Dialog sendNumber(Activity setup, String number) {
        setup.findViewById(R.id.enter_number_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phone_number_field)).setText(number);
        ShadowToast.reset();
        dialog.findViewById(R.id.verify_button).performClick();
        // Waits for a toast or for a different dialog to be latest and showing. On a refusal the
        // returned dialog is therefore still the number dialog, and on success it is the
        // verification dialog.
        waitFor("the server's answer", () -> ShadowToast.shownToastCount() > 0
                || ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog verify, String code) {
        ((EditText) verify.findViewById(R.id.confirmation_code_field)).setText(code);
        ShadowToast.reset();
        // Does not wait for the answer; each caller waits for the toast or the next activity it
        // expects.
        verify.findViewById(R.id.confirm_button).performClick();
    }

    private static ActivityController<CalendarActivity> weeklyScheduleWithSetupPrompt(Intent intent) {
        // The intent must target CalendarActivity.
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CalendarActivity> schedule = Robolectric.buildActivity(CalendarActivity.class, intent).setup();
        // Runs the main-looper tasks queued during setup, so the fragment transaction has finished
        // before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(schedule.get().getFragmentManager().findFragmentById(R.id.container)
                instanceof SetupCalendarFragment);
        assertTrue(schedule.get().findViewById(R.id.sync_calendars_button).isShown());
        return schedule;
    }

    private static JSONObject account() throws JSONException {
        // The id and session_id of the current local Me, read again at each call.
        return new JSONObject().put("id", me().user.user_id).put("session_id", me().session_id);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
