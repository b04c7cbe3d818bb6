/*
 * Runs the groups screens of the main activity end to end under Robolectric against the backend.
 * Each test signs in with friend accounts, opens My Groups, and builds or edits groups in an
 * editor whose ViewPager has two pages: page 0 lists all friends and page 1 lists the group's
 * members. The test then checks both the cards on screen and the groups the backend returns. Every
 * non-static helper reads the shared `main` field, so each test sets it first. page() reads static
 * fragment fields of EditGroupsFragment, so it works only while an editor is open.
 */
package com.zensarel.Zensarel.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.profile.ProfileFragment;
import com.zensarel.activeandroid_db.MyGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupsTest extends AppHarness {

    /**
     * Set by each test from the launched activity. openGroups, current, create, done and swipe all
     * read it, so it must be assigned before any of them runs.
     */
    private ZensarelActivity main;

    @Test
    public void noGroupsYetThenNewGroupsShowTwoToARowWithTheirMembers() throws Exception {
        // Three friends who must show as "First Glen" in the editor lists and by first name alone
        // on group cards, such as "Ben, Cal".
        JSONObject ann = otherUser("Ann", "Glen"), ben = otherUser("Ben", "Glen"), cal = otherUser("Cal", "Glen");
        main = signInAndLaunchWith(ann, ben, cal).get();
        View screen = openGroups();
        assertEquals("My Groups", main.toolbar.getTitle().toString());
        // With no groups yet, the screen shows the first entry of empty_state_descriptions instead
        // of a list.
        assertEquals(main.getResources().getStringArray(R.array.empty_state_descriptions)[0],
                ((TextView) screen.findViewById(R.id.empty_text)).getText().toString());
        shown(screen, "Create a group").performClick();
        animate(main);
        // The editor has replaced the groups screen in R.id.container, so current() now returns
        // the editor's root view.
        View editor = current();
        name(editor, "Hikers");
        tap(0, "Ann Glen");
        tap(0, "Ben Glen");
        // The members page lists the friends just picked; a search filters both pages.
        editor.findViewById(R.id.group_members_button).performClick();
        animate(main);
        assertTrue(checked(page(1), "Ann Glen") && checked(page(1), "Ben Glen"));
        // Search is a toolbar action. "be" matches only Ben, and the filter must apply to both
        // editor pages at once.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) main.findViewById(R.id.search_text_field)).setText("be");
        assertNull(item(page(0), "Ann Glen"));
        assertNull(item(page(1), "Ann Glen"));
        assertNotNull(item(page(1), "Ben Glen"));
        // Closing the search brings Ann back into the lists, so the later tap(1, "Ann Glen") can
        // find her row.
        main.findViewById(R.id.search_done_button).performClick();
        // Unchecked and swiped away, a member leaves the members page.
        tap(1, "Ann Glen");
        // Going to page 0 and back to page 1 rebuilds the members page: Ann, unchecked there, is
        // gone, and Cal, picked on page 0, appears checked.
        swipe(editor, 0);
        tap(0, "Cal Glen");
        swipe(editor, 1);
        assertNull(item(page(1), "Ann Glen"));
        assertTrue(checked(page(1), "Cal Glen"));
        done(editor);
        // Saving the first group lands on the profile rather than the groups screen, so the test
        // waits for ProfileFragment.
        waitFor("the profile", () -> main.getFragmentManager().findFragmentById(R.id.container)
                instanceof ProfileFragment);
        // The backend holds members as an ordered array of {"user_id": id} objects, so comparing
        // strings also checks the order: Ben, then Cal.
        assertEquals(members(ben, cal), group("Hikers").getJSONArray("members").toString());

        screen = openGroups();
        // With a group saved, the groups screen now offers add_group_button instead of the
        // empty-state button.
        screen.findViewById(R.id.add_group_button).performClick();
        animate(main);
        editor = current();
        name(editor, "Cooks");
        tap(0, "Ann Glen");
        done(editor);
        // Unlike the first save, this one returns to the groups screen, so the list is looked up
        // in the `screen` opened above.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.groups_list);
        waitFor("the new group", () -> item(list, "Cooks") != null);
        View row = item(list, "Cooks");
        // Each list row holds up to two cards, so the row that holds Cooks also holds Hikers.
        assertNotNull(shown(row, "Hikers"));
        View hikers = card(list, "Hikers");
        assertEquals("Ben, Cal", ((TextView) hikers.findViewById(R.id.group_members)).getText().toString());
        // Two members fill two friend-image slots, and the third slot stays GONE.
        assertEquals(View.VISIBLE, hikers.findViewById(R.id.friend_image2).getVisibility());
        assertEquals(View.GONE, hikers.findViewById(R.id.friend_image3).getVisibility());
        // Cooks, with its single member Ann, must hide right_layout.
        assertEquals(View.GONE, card(list, "Cooks").findViewById(R.id.right_layout).getVisibility());

        // A third group starts a second row; only the last row keeps the extra bottom margin.
        create("Walkers", "Ann Glen");
        // getChildAt counts laid-out rows: child 0 is the Hikers/Cooks row and child 1 holds
        // Walkers alone.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) list.getChildAt(0).getLayoutParams()).bottomMargin);
        assertEquals(GroupsAdapter.BOTTOM_MARGIN_PX, ((ViewGroup.MarginLayoutParams) list.getChildAt(1).getLayoutParams()).bottomMargin);
    }

    @Test
    public void theEditorRefusesNoNameNoMembersAndANameTheServerRejects() throws Exception {
        JSONObject ann = otherUser("Ann", "Glen");
        main = signInAndLaunchWith(ann).get();
        shown(openGroups(), "Create a group").performClick();
        animate(main);
        View editor = current();
        // With both name and members missing, the toast is no_group_name, so the name is checked
        // first.
        done(editor);
        assertEquals(main.getString(R.string.no_group_name), ShadowToast.getTextOfLatestToast());
        name(editor, "Hikers");
        done(editor);
        assertEquals(main.getString(R.string.at_least_one_friend), ShadowToast.getTextOfLatestToast());
        // A name of spaces passes the editor's own check and reaches the server, which answers
        // group_name_bad.
        name(editor, "  ");
        tap(0, "Ann Glen");
        done(editor);
        waitFor("the answer", () -> main.getString(R.string.group_name_bad).equals(ShadowToast.getTextOfLatestToast()));
        // The refused create leaves no group at the backend.
        assertEquals(0, post("groups/groups/get/.json", meAtBackend()).getJSONArray("groups").length());
        // The done button keeps its click listener after the refusal, so the user can retry.
        assertTrue(editor.findViewById(R.id.done_group_button).hasOnClickListeners());
    }

    @Test
    public void editingAGroupAddsRemovesAndRenamesIt() throws Exception {
        JSONObject ann = otherUser("Ann", "Glen"), ben = otherUser("Ben", "Glen"), cal = otherUser("Cal", "Glen");
        main = signInAndLaunchWith(ann, ben, cal).get();
        openGroups();
        RecyclerView list = create("Hikers", "Ann Glen", "Ben Glen");

        // Leaving the editor without saving forgets what was unchecked there.
        card(list, "Hikers").performClick();
        animate(main);
        assertEquals(main.getString(R.string.edit_group), main.toolbar.getTitle().toString());
        current().findViewById(R.id.group_members_button).performClick();
        animate(main);
        tap(1, "Ben Glen");
        // Leaving by back without done throws away Ben's uncheck, so the reopened editor shows him
        // checked again.
        main.onBackPressed();
        animate(main);
        card(list, "Hikers").performClick();
        animate(main);
        View editor = current();
        assertEquals("Hikers", ((EditText) editor.findViewById(R.id.edit_group_name)).getText().toString());
        editor.findViewById(R.id.group_members_button).performClick();
        animate(main);
        assertTrue(checked(page(1), "Ben Glen"));

        // The final edit unchecks Ann on the members page, goes to the all-friends page through
        // select_friends_button, adds Cal and renames the group, so Ben and Cal are expected under
        // "Walkers".
        tap(1, "Ann Glen");
        editor.findViewById(R.id.select_friends_button).performClick();
        animate(main);
        tap(0, "Cal Glen");
        name(editor, "Walkers");
        done(editor);
        waitFor("the renamed group", () -> item(list, "Walkers") != null);
        assertEquals("Ben, Cal", ((TextView) card(list, "Walkers").findViewById(R.id.group_members)).getText().toString());
        JSONObject group = group("Walkers");
        assertEquals(members(ben, cal), group.getJSONArray("members").toString());
    }

    @Test
    public void deletingAGroupAsksFirstThenTheServerDropsIt() throws Exception {
        JSONObject ann = otherUser("Ann", "Glen"), ben = otherUser("Ben", "Glen");
        main = signInAndLaunchWith(ann, ben).get();
        openGroups();
        create("Hikers", "Ann Glen");
        RecyclerView list = create("Cooks", "Ben Glen");

        // Delete first asks with an are_you_sure dialog. The negative button leaves the card in
        // place.
        card(list, "Cooks").findViewById(R.id.delete_group_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.are_you_sure), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(item(list, "Cooks"));
        card(list, "Cooks").findViewById(R.id.delete_group_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> item(list, "Cooks") == null);
        // The backend still lists a deleted group, with a non-null "deleted" value, which is why
        // group("Cooks") still finds it.
        assertTrue(group("Cooks").has("deleted") && !group("Cooks").isNull("deleted"));
        assertTrue(group("Hikers").isNull("deleted"));
        assertNotNull(item(list, "Hikers"));
    }

    @Test
    public void changesToAGroupDeletedOnAnotherPhoneFailWithTheirToasts() throws Exception {
        main = signInAndLaunchWith(otherUser("Ann", "Glen")).get();
        openGroups();
        RecyclerView list = create("Hikers", "Ann Glen");
        // Deleting the group straight at the backend, through the group's server id, leaves the
        // phone holding a copy the server no longer accepts changes to.
        long id = group("Hikers").getLong("id");
        post("groups/group/delete/.json", meAtBackend(), "group_id", id);

        card(list, "Hikers").performClick();
        animate(main);
        View editor = current();
        name(editor, "Walkers");
        done(editor);
        // The failed update shows group_update_failed, hides the progress_send spinner and keeps
        // done clickable.
        waitFor("the answer", () -> main.getString(R.string.group_update_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.progress_send).getVisibility());
        assertTrue(editor.findViewById(R.id.done_group_button).hasOnClickListeners());
        main.onBackPressed();
        animate(main);
        card(list, "Hikers").findViewById(R.id.delete_group_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is refused in the same way, with group_delete_failed.
        waitFor("the answer", () -> main.getString(R.string.group_delete_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The failed delete puts the group back on the phone.
        assertNotNull(new Select().from(MyGroup.class).where("group_id = ?", id).executeSingle());
    }

    @Test
    public void picksOutlastABreakAndDoneTappedTwiceMakesOneGroup() throws Exception {
        ActivityController<ZensarelActivity> app = signInAndLaunchWith(otherUser("Ann", "Glen"));
        main = app.get();
        shown(openGroups(), "Create a group").performClick();
        animate(main);
        View editor = current();
        name(editor, "Hikers");
        tap(0, "Ann Glen");
        // The activity goes through pause, stop, restart and resume while the editor is open. The
        // name and picks made before must still be there afterwards.
        app.pause().stop().restart().resume();
        // Done is clicked twice in a row, the second time through done(), and the backend must
        // still end up with one group.
        editor.findViewById(R.id.done_group_button).performClick();
        done(editor);
        waitFor("the profile", () -> current() != editor);
        // Gives a second create, if one were sent, time to reach the backend before the count.
        settle(500);
        assertEquals(1, post("groups/groups/get/.json", meAtBackend()).getJSONArray("groups").length());
    }

    @Test
    public void aRetryAfterARefusedNameDiffsAgainstTheSavedMembers() throws Exception {
        JSONObject ann = otherUser("Ann", "Glen"), ben = otherUser("Ben", "Glen"), cal = otherUser("Cal", "Glen");
        main = signInAndLaunchWith(ann, ben, cal).get();
        openGroups();
        RecyclerView list = create("Hikers", "Ann Glen", "Ben Glen");
        card(list, "Hikers").performClick();
        animate(main);
        View editor = current();
        // Hikers starts as Ann and Ben. Adding Cal together with a blank name makes the server
        // refuse the whole update.
        tap(0, "Cal Glen");
        name(editor, " ");
        done(editor);
        waitFor("the refusal", () -> main.getString(R.string.group_name_bad).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal Ben is unchecked and the name fixed. The expected Ann, Cal shows that
        // the retry must not treat Cal's refused addition as already saved.
        tap(0, "Ben Glen");
        name(editor, "Hikers");
        done(editor);
        waitFor("the groups", () -> current() != editor);
        assertEquals(members(ann, cal), group("Hikers").getJSONArray("members").toString());
    }

    @Test
    public void aTurnedEditorSearchesThePagesItShows() throws Exception {
        ActivityController<ZensarelActivity> app = signInAndLaunchWith(otherUser("Ann", "Glen"), otherUser("Ben", "Glen"));
        main = app.get();
        shown(openGroups(), "Create a group").performClick();
        animate(main);
        // recreate rebuilds the activity as on a rotation, so `main` must be read again from the
        // controller.
        main = app.recreate().get();
        animate(main);
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) main.findViewById(R.id.search_text_field)).setText("be");
        // The search must filter the restored editor's all-friends list, found here through
        // current() rather than the static page() fields.
        RecyclerView all = (RecyclerView) current().findViewById(R.id.selectable_friends_list);
        assertNull(item(all, "Ann Glen"));
        assertNotNull(item(all, "Ben Glen"));
    }

    private View openGroups() {
        // Returns the root view of whatever fragment fills R.id.container after the groups button
        // is clicked.
        main.findViewById(R.id.my_groups_button).performClick();
        animate(main);
        return main.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The screen on show. */
    private View current() {
        return main.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Creates a group with these friends from the groups screen, and waits for the list to show it. */
    private RecyclerView create(String name, String... friends) {
        View screen = current();
        View add = screen.findViewById(R.id.add_group_button);
        (add != null && add.isShown() ? add : shown(screen, "Create a group")).performClick();
        animate(main);
        View editor = current();
        name(editor, name);
        for (String friend : friends) {
            tap(0, friend);
        }
        done(editor);
        // Saving the first group goes to the profile, so create waits for it and reopens the
        // groups screen before it looks up the list.
        if (add == null) {
            waitFor("the profile", () -> main.getFragmentManager().findFragmentById(R.id.container)
                    instanceof ProfileFragment);
            screen = openGroups();
        }
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.groups_list);
        // Returns the list only once a row with the new name is shown, so callers can look up its
        // card at once.
        waitFor("the new group", () -> item(list, name) != null);
        return list;
    }

    private static void name(View editor, String name) {
        ((EditText) editor.findViewById(R.id.edit_group_name)).setText(name);
    }

    private void done(View editor) {
        editor.findViewById(R.id.done_group_button).performClick();
        animate(main);
    }

    /** Swipes the editor over to this page. */
    private void swipe(View editor, int page) {
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        // Fakes a drag in ten steps of a tenth of the pager width each: positive steps drag toward
        // page 0 and negative steps toward page 1. With a width of 1080 px, each step is 108 px.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy((page == 0 ? 1 : -1) * pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        animate(main);
    }

    /** The list of a page of the editor: 0 all friends, 1 the group's members. */
    private static RecyclerView page(int page) {
        // These are static fields of EditGroupsFragment, so getView() has a view only while an
        // editor is attached.
        SelectGroupMembersFragment fragment = page == 0 ? EditGroupsFragment.allFriendsFragment
                : EditGroupsFragment.selectGroupMembersFragment;
        return (RecyclerView) fragment.getView().findViewById(R.id.selectable_friends_list);
    }

    private static void tap(int page, String friend) {
        // Toggles the friend's check mark. item() finds rows by their text, so a friend hidden by
        // a search filter cannot be tapped.
        item(page(page), friend).performClick();
    }

    private static boolean checked(RecyclerView page, String friend) {
        ImageView mark = (ImageView) item(page, friend).findViewById(R.id.friend_check_mark);
        // Robolectric's drawable shadow records the resource the check mark came from, and only
        // ic_check counts as checked.
        return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.ic_check;
    }

    /** The card of the group with this name on the groups screen. */
    private static View card(RecyclerView list, String name) {
        // Starts at the TextView showing the name and climbs parents until it reaches one of the
        // two card layouts, the left or right card of a row.
        View view = shown(item(list, name), name);
        while (view.getId() != R.id.group_card1_layout && view.getId() != R.id.group_card2_layout) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The group with this name as the backend holds it for this user. */
    private static JSONObject group(String name) throws Exception {
        // Asks the backend for this user's groups and returns the first whose group_name matches.
        // An AssertionError lists all the groups when none matches.
        JSONArray groups = post("groups/groups/get/.json", meAtBackend()).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("group_name").equals(name)) {
                return groups.getJSONObject(i);
            }
        }
        throw new AssertionError("no group " + name + " in " + groups);
    }

    private static String members(JSONObject... users) throws Exception {
        // Builds the same shape the backend returns, for example [{"user_id":7},{"user_id":9}], in
        // the order the users are passed.
        JSONArray members = new JSONArray();
        for (JSONObject user : users) {
            members.put(new JSONObject().put("user_id", user.getLong("id")));
        }
        return members.toString();
    }
}
