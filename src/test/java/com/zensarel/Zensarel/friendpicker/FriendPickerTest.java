/*
 * Drives the app under Robolectric to check the friend picker that opens from the time picker's
 * Done button. The tests cover which friends and contacts its cards show, and how taps build the
 * "with" line at the bottom. They also check that More, search, back, rotation and a saved-state
 * restore keep the chosen list, that a pull refreshes from the backend, and that a new group can
 * be made and then invited. Each test seeds users, contacts, schedules and locations through the
 * AppHarness helpers and backend posts, then signs in and launches. It then reaches the picker
 * through openPicker and reads cards by their title and tiles by the name they show.
 */
package com.zensarel.Zensarel.friendpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.groups.EditGroupsFragment;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

public class FriendPickerTest extends AppHarness {

    /**
     * Sent as every weekday's value in the schedule posted for the user who must not appear.
     */
    private static final String FREE = "ffffffffffffffffffffffff";

    @Before
    public void startWithNoneInvited() {
        // A new process starts with nobody picked; here the last test's picks are still there.
        PlanInvitationFragment.clearAllSelected();
    }

    @Test
    public void pickerShowsWhoIsFreeThenAndTogglesFriendsAndContacts() throws Exception {
        // Yan has one number and Zoe has two, so only Zoe's tap should raise a menu to choose a
        // number.
        contact("Yan Yu", "555 010 4000", Phone.TYPE_HOME);
        contact("Zoe Zimmer", "+1 (555) 010-2000", Phone.TYPE_MOBILE, "555-010-3000", Phone.TYPE_WORK);
        JSONObject ann = otherUser("Ann", "Abbot"), ben = otherUser("Ben", "Barr");
        JSONObject busy = otherUser("Busby", "Cole"), hidden = otherUser("Hyde", "Dunn");
        // Ben's free window starts one quarter hour before now and ends ten quarter hours after
        // it, so 150 minutes are left; the test expects this to read "2 hours free".
        schedule(ben, now() - 1, now() + 10);
        // An empty window marks Busby as busy, so Busby must be missing from every card.
        schedule(busy, 0, 0);
        // Hyde's schedule is posted straight to the backend with "free" set to "0", and the test
        // expects Hyde to be left out as well.
        post("accounts/schedule/me/update/.json", hidden, "free", "0", "mon", FREE, "tue", FREE, "wed", FREE,
                "thu", FREE, "fri", FREE, "sat", FREE, "sun", FREE);
        // Ann's position is a few hundred metres from the one posted for the signed-in user below,
        // which should give her "Five min walk".
        post("accounts/location/me/update/.json", ann, "latitude", 51.5007, "longitude", -0.1246);
        signIn();
        post("accounts/location/me/update/.json", meAtBackend(), "latitude", 51.5010, "longitude", -0.1240);
        ZensarelActivity main = launchWith(ann, ben, busy, hidden).get();

        FriendPickerFragment picker = openPicker(main);
        RecyclerView cards = (RecyclerView) picker.getView().findViewById(R.id.cardlist);
        // A card's title is read from its distance_text view, so the card holding "Create a group"
        // must be titled My Groups.
        assertEquals("My Groups", textOf(item(cards, "Create a group"), R.id.distance_text));
        assertNotNull(shown(card(cards, "Contacts"), "Yan Yu"));
        assertNull(item(cards, "Busby"));
        assertNull(item(cards, "Hyde"));
        View recommended = card(cards, "Recommended");
        // Ann has no schedule posted, and the test expects her to show ten hours free.
        assertEquals("10 hours free", tile(recommended, "Ann", R.id.free_until));
        assertEquals("Five min walk", tile(recommended, "Ann", R.id.friend_distance));
        assertEquals("2 hours free", tile(recommended, "Ben", R.id.free_until));

        TextView with = (TextView) main.findViewById(R.id.with_text);
        tap(recommended, "Ann");
        assertEquals("with Ann", with.getText().toString());
        assertEquals(View.VISIBLE, tileView(recommended, "Ann", R.id.friend_check_mark).getVisibility());
        tap(recommended, "Ben");
        // The newest pick is named first: Ben then Ann.
        assertEquals("with Ben, Ann", with.getText().toString());
        tap(recommended, "Ann");
        // A second tap unpicks, and the check mark goes from VISIBLE to INVISIBLE rather than
        // GONE.
        assertEquals("with Ben", with.getText().toString());
        assertEquals(View.INVISIBLE, tileView(recommended, "Ann", R.id.friend_check_mark).getVisibility());

        View contacts = card(cards, "Contacts");
        tap(contacts, "Yan Yu");
        tap(contacts, "Zoe Zimmer");
        // With three picks, only the two newest are named and the rest are counted: Zoe, Yan, then
        // "1 other" for Ben.
        assertEquals("with Zoe, Yan and 1 other", with.getText().toString());
        PopupMenu numbers = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("+1 (555) 010-2000 (mobile)", numbers.getMenu().getItem(0).getTitle().toString());
        assertEquals("555-010-3000 (work)", numbers.getMenu().getItem(1).getTitle().toString());
        // Choosing the work entry means Zoe is invited with 555-010-3000 and not her mobile
        // number.
        shadowOf(numbers).getOnMenuItemClickListener().onMenuItemClick(numbers.getMenu().getItem(1));
        JSONArray invited = new JSONArray();
        PlanInvitationFragment.addPhoneContactsToJSONArray(invited, PlanInvitationFragment.SELECTED_CONTACTS);
        // The stored numbers keep only digits, so "555-010-3000" becomes 5550103000 and Yan's "555
        // 010 4000" becomes 5550104000.
        assertTrue(invited.toString(), invited.toString().contains("\"number\":\"5550103000\""));
        assertTrue(invited.toString(), invited.toString().contains("\"number\":\"5550104000\""));
    }

    @Test
    public void moreShowsTheWholeSectionAndSearchesContactsAndBackKeepsThePlanCard() throws Exception {
        // Eight contacts are more than the contacts card shows, which is why "All contacts" opens
        // a full list.
        String[] names = {"Ada Ames", "Bo Birch", "Cy Cobb", "Di Dale", "Ed Elm", "Fay Fern", "Gus Gray", "Zoe Zimmer"};
        for (String name : names) {
            // Each number ends with the name's length, so "Ada Ames" gets 555 010 108.
            contact(name, "555 010 10" + name.length(), Phone.TYPE_MOBILE);
        }
        JSONObject[] friends = new JSONObject[13];
        for (int i = 0; i < friends.length; i++) {
            // Thirteen friends named Moa to Mom feed the Everyone else section.
            friends[i] = otherUser("Mo" + (char) ('a' + i), "More");
        }
        ActivityController<ZensarelActivity> screen = signInAndLaunchWith(friends);
        ZensarelActivity main = screen.get();
        FriendPickerFragment picker = openPicker(main);
        RecyclerView cards = (RecyclerView) picker.getView().findViewById(R.id.cardlist);

        shown(card(cards, "Contacts"), "All contacts").performClick();
        animate(main);
        // The full list replaces the picker in the container and reuses distance_text as its
        // heading.
        View list = main.getFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Contacts", textOf(list, R.id.distance_text));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.friendslist);
        tap(item(rows, "Gus Gray"), "Gus Gray");
        assertEquals("with Gus", textOf(main.findViewById(R.id.bottom_view), R.id.with_text));

        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) main.findViewById(R.id.search_text_field)).setText("zo");
        assertNotNull(item(rows, "Zoe Zimmer"));
        assertNull(item(rows, "Ada Ames"));
        // Done ends the search, and the full list comes back.
        main.findViewById(R.id.search_done_button).performClick();
        animate(main);
        assertNotNull(item(rows, "Ada Ames"));

        list.findViewById(R.id.go_back).performClick();
        animate(main);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FriendPickerFragment);
        // After going back, the plan card at the bottom must still have height and must still show
        // the pick made in the list.
        assertTrue(main.findViewById(R.id.bottom_view).getHeight() > 0);
        assertEquals("with Gus", textOf(main.findViewById(R.id.bottom_view), R.id.with_text));

        // Everyone's card opens everyone, the recommended friends too.
        shown(card(cards, "Everyone else"), "More friends").performClick();
        animate(main);
        list = main.getFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Everyone else", textOf(list, R.id.distance_text));
        assertNotNull(item((RecyclerView) list.findViewById(R.id.friendslist), "Moa"));
        // A rotation keeps the list.
        main = screen.recreate().get();
        animate(main);
        list = main.getFragmentManager().findFragmentById(R.id.container).getView();
        assertNotNull(item((RecyclerView) list.findViewById(R.id.friendslist), "Moa"));
        // So does a restore into a new process, where only the saved state is left.
        Bundle saved = new Bundle();
        screen.pause().stop().saveInstanceState(saved).destroy();
        // A static field outlives the activity inside the same JVM, so it is cleared here to leave
        // the saved Bundle as the only source of the list.
        FriendManager.friendCardArrayList = null;
        // The new activity is built from the launcher intent and restored from the saved Bundle,
        // as the system would do after the process was killed.
        main = Robolectric.buildActivity(ZensarelActivity.class, launcherIntent()).setup(saved).get();
        animate(main);
        list = main.getFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Everyone else", textOf(list, R.id.distance_text));
        assertNotNull(item((RecyclerView) list.findViewById(R.id.friendslist), "Moa"));

        // The contacts search is over: Done on find a time does not bring its plan card back.
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(2);
        animate(main);
        main.findViewById(R.id.done_select_button).performClick();
        animate(main);
        // A height of zero means the plan card stays hidden.
        assertEquals(0, main.findViewById(R.id.bottom_view).getHeight());
    }

    @Test
    @Config(qualifiers = "h2400dp")
    public void pullingThePickerBringsNewFriendsAndSchedulesFromTheServer() throws Exception {
        for (int i = 0; i < 7; i++) {
            contact("Kit " + (char) ('A' + i), "555 010 200" + i, Phone.TYPE_MOBILE);
            // These users and contacts are created but never passed to launchWith; they only fill
            // the backend and the phone.
            otherUser("Far" + (char) ('a' + i), "Away");
        }
        JSONObject[] friends = new JSONObject[6];
        for (int i = 0; i < friends.length; i++) {
            friends[i] = otherUser("Rae" + (char) ('a' + i), "Ray");
        }
        signIn();
        // The signed-in user is placed far from every friend, so no "Five min walk" card is
        // expected at first.
        post("accounts/location/me/update/.json", meAtBackend(), "latitude", -33.8568, "longitude", 151.2153);
        for (JSONObject friend : friends) {
            // Each friend shares a plan with the signed-in user before the launch.
            sharePlan(friend);
        }
        ZensarelActivity main = launchWith(friends).get();
        FriendPickerFragment picker = openPicker(main);
        RecyclerView cards = (RecyclerView) picker.getView().findViewById(R.id.cardlist);
        assertNotNull(shown(card(cards, "Recommended"), "Raeb"));
        assertNull(card(cards, "Five min walk"));

        // Making Raeb busy after the first load means the picker can only drop Raeb if the pull
        // really fetches new schedules.
        schedule(friends[1], 0, 0);
        for (int i = 0; i < 8; i++) {
            JSONObject near = otherUser("Nel" + (char) ('a' + i), "Near");
            // The eight new users sit a few dozen metres from the signed-in user, so after the
            // pull they should fill a "Five min walk" card.
            post("accounts/location/me/update/.json", near, "latitude", -33.8570, "longitude", 151.2150);
            sharePlan(near);
        }
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) picker.getView().findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        waitFor("the refresh", () -> !swipe.isRefreshing());
        // Raeb, now busy, must be gone, while Raea stays recommended.
        assertNull(item(cards, "Raeb"));
        assertNotNull(shown(card(cards, "Recommended"), "Raea"));
        assertEquals("10 hours free", tile(card(cards, "Five min walk"), "Nelh", R.id.free_until));
        // The cards now sit in holders that showed other cards, so each button must say what it opens.
        assertEquals("More friends", textOf(card(cards, "Five min walk"), R.id.more_button));
        assertEquals("More friends", textOf(card(cards, "Everyone else"), R.id.more_button));
        assertEquals("All contacts", textOf(card(cards, "Contacts"), R.id.more_button));
    }

    @Test
    public void aPullAnsweredAfterThePickerWasLeftEndsItsOwnSpinner() throws Exception {
        // Ann is the only friend, so after the late answer the new picker must list her.
        ZensarelActivity main = signInAndLaunchWith(otherUser("Ann", "Abbot")).get();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) openPicker(main).getView().findViewById(R.id.swipe_refresh_layout);
        // While this block holds the server's lock, the pull's answer is held back, so the back
        // and Done steps happen before it arrives.
        synchronized (server) {
            // The answer comes once the user has gone back and tapped Done again.
            pull(swipe);
            main.onBackPressed();
            screen(main).getView().findViewById(R.id.done_button).performClick();
        }
        // The spinner checked belongs to the picker that was left, so it must stop by itself once
        // the answer lands.
        waitFor("the answer", () -> !swipe.isRefreshing());
        Fragment again = screen(main);
        assertNotNull(item((RecyclerView) again.getView().findViewById(R.id.cardlist), "Ann"));
    }

    @Test
    public void createAGroupFromThePickerThenInviteIt() throws Exception {
        JSONObject ann = otherUser("Ann", "Abbot"), ben = otherUser("Ben", "Barr");
        ZensarelActivity main = signInAndLaunchWith(ann, ben, otherUser("Cal", "Cole")).get();
        FriendPickerFragment picker = openPicker(main);
        // The tile labelled "Create a group" on the My Groups card opens the group editor in place
        // of the picker.
        tap(card((RecyclerView) picker.getView().findViewById(R.id.cardlist), "My Groups"), "Create a group");
        animate(main);
        Fragment editor = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(editor instanceof EditGroupsFragment);
        assertEquals("New Group", main.toolbar.getTitle().toString());
        // The group editor hides the plan card, giving it zero height.
        assertEquals(0, main.findViewById(R.id.bottom_view).getHeight());
        ((EditText) editor.getView().findViewById(R.id.edit_group_name)).setText("Climbers");
        RecyclerView all = (RecyclerView) EditGroupsFragment.allFriendsFragment.getView()
                .findViewById(R.id.selectable_friends_list);
        item(all, "Ann Abbot").performClick();
        item(all, "Ben Barr").performClick();
        editor.getView().findViewById(R.id.done_group_button).performClick();
        // Done saves the group through the backend and then returns to the time picker, so the
        // test polls until that fragment is in the container.
        waitFor("the time picker", () -> main.getFragmentManager().findFragmentById(R.id.container)
                instanceof TimePickerFragment);
        // The first group from the backend's list must carry the typed name and both picked
        // friends in the order they were tapped, by user id.
        JSONObject group = post("groups/groups/get/.json", meAtBackend()).getJSONArray("groups").getJSONObject(0);
        assertEquals("Climbers", group.getString("group_name"));
        assertEquals(new JSONArray().put(new JSONObject().put("user_id", ann.getLong("id")))
                .put(new JSONObject().put("user_id", ben.getLong("id"))).toString(), group.getJSONArray("members").toString());

        picker = openPickerFromTimePicker(main);
        tap(card((RecyclerView) picker.getView().findViewById(R.id.cardlist), "My Groups"), "Climbers");
        // Picking a group puts its name, not its members, in the "with" line.
        assertEquals("with Climbers", textOf(main.findViewById(R.id.bottom_view), R.id.with_text));
    }

    /** Now, as a quarter hour of this phone's week (see {@link #schedule}). */
    private static int now() {
        // For example, a day index of 2 and a current index of 40 give 2 * 96 + 40 = 232.
        return ZensarelApp.getTodaysIndex() * 96 + ZensarelApp.getCurrentIndex();
    }

    /** Drawer row 1, "make plans", opens the time picker, whose Done opens the picker for its time. */
    private static FriendPickerFragment openPicker(ZensarelActivity main) {
        ListView rows = (ListView) main.findViewById(R.id.navigation_drawer);
        // performItemClick needs the row's view, so the adapter builds row 1 here; position and id
        // are both passed as 1.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        animate(main);
        return openPickerFromTimePicker(main);
    }

    private static FriendPickerFragment openPickerFromTimePicker(ZensarelActivity main) {
        // The time picker is expected in the container at this point, and its Done button swaps in
        // the friend picker.
        main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.done_button)
                .performClick();
        animate(main);
        return (FriendPickerFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    private static View card(RecyclerView cards, String title) {
        // Cards are found by the title text in their distance_text view.
        return item(cards, R.id.distance_text, title);
    }


    private static View tileView(View card, String name, int id) {
        // The name's TextView sits inside its tile, so the tile's other views are looked up from
        // the name's parent.
        return ((View) shown(card, name).getParent()).findViewById(id);
    }

    private static String tile(View card, String name, int id) {
        return ((TextView) tileView(card, name, id)).getText().toString();
    }

    private static void tap(View card, String name) {
        ((View) shown(card, name).getParent()).performClick();
    }
}
