/*
 * Checks the Friends screen opened from the friends button: friends are sorted by name, each shows
 * how long they are free now, and a pull brings in new friends and changed schedules from the
 * backend. It also checks the add-friends button, whose progress view waits for the invite dialog,
 * where Cancel shows no toast and Send shows "Invitation sent". The second test holds the server's
 * lock while launching, so no friend is stored, and the screen falls back to its empty state with
 * an Add friends button.
 */
package com.zensarel.Zensarel.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends AppHarness {

    @Test
    public void friendsAreListedByNameWithTimeFreeNowAndComeAgainFromTheServer() {
        JSONObject bea = otherUser("Bea", "Quist"), abe = otherUser("Abe", "Quist");
        // An empty window makes Bea busy now, while Abe, with no schedule, is expected to show ten
        // hours free.
        schedule(bea, 0, 0);
        ZensarelActivity main = signInAndLaunchWith(bea, abe).get();
        View screen = openFriends(main);
        assertEquals("Friends", main.toolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.friends_list);
        View abeRow = item(list, "Abe Quist");
        int abeAt = list.getChildAdapterPosition(abeRow);
        assertEquals("10 hours free", freeFor(abeRow));
        View beaRow = item(list, "Bea Quist");
        // Both share a last name, so Abe before Bea shows that the list is ordered by first name.
        assertTrue(abeAt < list.getChildAdapterPosition(beaRow));
        assertEquals("Busy right now", freeFor(beaRow));

        // Cy is created after the launch and is only known to the backend, so Cy can only appear
        // if the pull fetches friends again.
        otherUser("Cy", "Quist");
        schedule(abe, 0, 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        waitFor("the refresh", () -> !swipe.isRefreshing());
        assertEquals("Busy right now", freeFor(item(list, "Abe Quist")));
        assertEquals("10 hours free", freeFor(item(list, "Cy Quist")));

        // Inviting more friends: the button waits for the dialog, which tells how it went.
        View add = screen.findViewById(R.id.add_friends_button);
        // The toast count is taken first so that the Cancel path can be shown to add no toast.
        int toasts = ShadowToast.shownToastCount();
        add.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_send).getVisibility());
        answer("Cancel");
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Cancel must hide the progress view again, or a second tap would start with a spinner
        // already showing.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_send).getVisibility());
        add.performClick();
        answer("Send");
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeAnyFriendIsKnownTheScreenOffersToInviteThem() {
        signIn();
        ZensarelActivity main;
        View screen;
        synchronized (server) {
            // The backend does not answer the app's first calls yet, so no friend is stored.
            main = launch().get();
            // Intents recorded while launching are dropped, so later checks only see what this
            // screen starts.
            shadowApp().clearNextStartedActivities();
            screen = openFriends(main);
        }
        // Index 4 of the empty-state descriptions is the text expected for the Friends screen.
        assertEquals(main.getResources().getStringArray(R.array.empty_state_descriptions)[4],
                ((TextView) screen.findViewById(R.id.empty_text)).getText().toString());
        shown(screen, "Add friends").performClick();
        // The invite dialog is expected to carry the app's description text.
        assertNotNull(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.app_description)));
        answer("Send");
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
    }

    private static View openFriends(ZensarelActivity main) {
        main.findViewById(R.id.friends_button).performClick();
        animate(main);
        return main.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String freeFor(View row) {
        return ((TextView) row.findViewById(R.id.free_for_text)).getText().toString();
    }

    /** Taps a button of the Facebook invite dialog. */
    private static void answer(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        shown(dialog.getWindow().getDecorView(), button).performClick();
        // Running the main looper's queued work makes the dialog's result, such as the toast,
        // visible before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
