/*
 * Reads groups and friends from the ActiveAndroid database for the groups screens. getGroupsLists
 * loads groups newest first, attaches each group's members and member-name text, and packs the
 * groups into rows of CARDS_PER_ROW for GroupsAdapter. The last two methods fill
 * EditGroupsFragment's static SELECTED_MEMBERS, ALL_FRIENDS and SELECTED_FRIENDS;
 * getFriendsByConnectionLevelAndSetSelected reads the ids that setupSelectedMembers writes, so it
 * runs second.
 */
package com.zensarel.Zensarel.groups;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.messages.MessageThreadManager;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.GroupMember;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.User;

import java.util.ArrayList;
import java.util.List;

public class GroupsManager {

    public static final String TAG = "GROUPS_MANAGER";

    public static final String CREATE_A_GROUP = "Create a group";

    public final static String ADD_A_GROUP = "Add a Group";
    public final static String NEW_GROUP = "New Group";
    /**
     * Id of the placeholder card and of the new group passed from GroupsFragment; the adapter
     * compares group ids against it.
     */
    public final static int ADD_A_GROUP_ID = -1;

    public final static int CARDS_PER_ROW = 2;

    /**
     * Newest first by the milliseconds column; unlike getGroupsLists, this does not attach
     * members.
     */
    public static List<MyGroup> getGroups() {
        List<MyGroup> myGroupList = new Select()
                                        .from(MyGroup.class)
                                        .orderBy("milliseconds DESC")
                                        .execute();
        return myGroupList;
    }

    public static boolean groupsExist() {

        // Fetches any single row, so a non-null result means the table is not empty.
        MyGroup myGroup = new Select().from(MyGroup.class).executeSingle();

        if (myGroup != null) {
            return true;
        } else {
            return false;
        }
    }

    public static List<MyGroup[]> getGroupsLists() {

        // Wraps the group query and the per-group member queries in one transaction.
        ActiveAndroid.beginTransaction();

        List<MyGroup> myGroupList = new Select()
                .from(MyGroup.class)
                .orderBy("milliseconds DESC")
                .execute();

        List<MyGroup[]> myGroups = new ArrayList<>();

        MyGroup[] groupsArray = new MyGroup[CARDS_PER_ROW];
        int row_index = 0;
        MyGroup currentMyGroup;
        int num_groups = myGroupList.size();

        // With 3 groups, A and B fill the first array, row_index reaches 2 and that row is added.
        // C starts a new array at index 0, and the loop ends with row_index 1, so the check after
        // the loop adds [C, null].
        for (int i = 0; i < num_groups; i++) {

            // Each row needs a fresh array because myGroups keeps the added arrays by reference.
            if (row_index == 0) {
                groupsArray = new MyGroup[CARDS_PER_ROW];
            }

            currentMyGroup = myGroupList.get(i);

            currentMyGroup.groupMemberList = new Select()
                    .from(GroupMember.class)
                    .where("my_group = ?", currentMyGroup.getId())
                    .execute();

            currentMyGroup.friendNames = getFriendNamesForGroupMembers(currentMyGroup.groupMemberList);
            if (currentMyGroup.friendNames == null) {
                Log.e(TAG, "Friend names is null");
            }

            groupsArray[row_index] = currentMyGroup;

            row_index++;

            // Assuming there are only two columns
            if (row_index > 1 ) {
                row_index = 0;
                myGroups.add(groupsArray);
            }
        }

        // Adds the half-filled last row; its empty slot stays null, which the adapter shows as an
        // invisible card.
        if (row_index > 0) {
            myGroups.add(groupsArray);
        }

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        return myGroups;
    }

    /**
     * Collects each member's user in list order and formats the names through
     * MessageThreadManager, with null as the second argument.
     */
    public static String getFriendNamesForGroupMembers(List<GroupMember> groupMemberList) {
        // Get the names of the group members
        List<User> userList = new ArrayList<>();

        for(GroupMember groupMember : groupMemberList) {
            userList.add(groupMember.user);
        }

        String friendNames = MessageThreadManager.getFriendNamesForUserList(userList, null);
        return friendNames;
    }

    /**
     * Replaces the static selection with this group's member user ids; groupMemberList must
     * already be loaded, as getGroupsLists does.
     */
    public static void setupSelectedMembers(MyGroup myGroup) {

        // Set up list of selected member ids
        EditGroupsFragment.SELECTED_MEMBERS.clear();
        for (GroupMember groupMember : myGroup.groupMemberList) {
            EditGroupsFragment.SELECTED_MEMBERS.add(groupMember.user.user_id);
        }
    }

    /**
     * Loads all friends ordered by connection_level and adds those whose user id is in
     * SELECTED_MEMBERS to SELECTED_FRIENDS.
     */
    public static void getFriendsByConnectionLevelAndSetSelected() {

        EditGroupsFragment.ALL_FRIENDS.clear();
        EditGroupsFragment.SELECTED_FRIENDS.clear();

        ActiveAndroid.beginTransaction();
        List<Friend> friendList = new Select()
                .from(Friend.class)
                .orderBy("connection_level")
                .execute();

        for (Friend friend : friendList) {
            // A mark left by an editor closed without saving does not carry over.
            friend.unchecked = false;
            if (EditGroupsFragment.SELECTED_MEMBERS.contains(friend.user.user_id)) {
                EditGroupsFragment.SELECTED_FRIENDS.add(friend);
            }
        }

        // ALL_FRIENDS is replaced by the query result, so the earlier clear only empties the old
        // list object.
        EditGroupsFragment.ALL_FRIENDS = friendList;
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

}
