/*
 * Builds the friend picker's sections ("cards") from the local ActiveAndroid tables. getCards
 * loads friends ordered by connection_level and drops those whose schedule shows them not free. It
 * places the first two rows' worth in a Recommended card and each later friend in the card of the
 * smallest distance threshold at or above their distance. It also adds every friend to the full
 * list of every threshold card at or above them and of the far-away card. The result is kept in
 * the static friendCardArrayList, and the row width computed by friendsPerRow is kept in the
 * static FRIENDS_PER_ROW.
 */
package com.zensarel.Zensarel.friendpicker;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.contacts.PhoneContact;
import com.zensarel.Zensarel.contacts.PhoneContactsManager;
import com.zensarel.Zensarel.groups.GroupsManager;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.Schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FriendManager {

    public static final String TAG = "FRIEND_MANAGER";
    public static final String NOT_FREE_STRING = "Busy right now";
    /**
     * Parallel to DISTANCE_STRINGS by index and kept ascending, because the lookup methods below
     * return the first threshold the distance does not exceed.
     */
    private static final double[] DISTANCE_THRESHOLDS = {0.25, 0.5, 1, 2, 5, 10, 25, 50, 100};
    private static final String[] DISTANCE_STRINGS = {"Five min walk", "Ten min walk", "Within 1 mile", "Within 2 miles",
            "Within 5 miles", "Within 10 miles", "Within 25 miles", "Within 50 miles", "Within 100 miles"};
    public static final String RECOMMENDED_STRING = "Recommended";
    public static final String FAR_AWAY_STRING = "Far far away";
    public static final String MY_GROUPS = "My Groups";
    public static final String CONTACTS = "Contacts";
    public static final String EVERYONE_ELSE_STRING = "Everyone else";
    /**
     * Map keys for the two extra cards, chosen outside the positive threshold values so they never
     * collide with a distance card.
     */
    public static final double RECOMMENDED_DOUBLE = 0;
    public static final double FAR_AWAY_DOUBLE = -1;
    /**
     * Written as a side effect of each friendsPerRow call, so it holds whatever the most recent
     * call computed.
     */
    public static int FRIENDS_PER_ROW;
    /**
     * Replaced with a new list on each getCards call, not appended to.
     */
    public static ArrayList<FriendCard> friendCardArrayList;
    /**
     * Also caps the non-recommended cards: addFriendToRightPlace stops adding once a card has more
     * than this many rows.
     */
    private static final int NUM_RECOMMENDED_FRIENDS_ROWS = 2;
    public static final int FRIEND_TO_PICK_WIDTH_DP = 80;
    public static final int CARD_MARGIN_DP = 14;

    /**
     * Converts the screen width from pixels to dp, subtracts the card margin on both sides and
     * divides by the per-friend width, using integer division.
     */
    public static int friendsPerRow(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        Log.d(TAG, "Screen width: " + ((int) dpWidth - (2 * CARD_MARGIN_DP)));
        // Example: a 360 dp screen gives (360 - 28) / 80 = 4 friends per row; any screen under 108
        // dp gives 0.
        FRIENDS_PER_ROW = ((int) dpWidth - (2 * CARD_MARGIN_DP)) / FRIEND_TO_PICK_WIDTH_DP;
        return FRIENDS_PER_ROW;
    }

    /**
     * Unlike getCards, this keeps busy friends and labels them with NOT_FREE_STRING instead of
     * removing them.
     */
    public static List<Friend> getFriendsByAlphabetWithFreeForString() {
        ActiveAndroid.beginTransaction();
        List<Friend> friendList = new Select().from(Friend.class).execute();
        Collections.sort(friendList, new Comparator<Friend>() {
            @Override
            public int compare(Friend lhs, Friend rhs) {
                return (lhs.user.first_name + lhs.user.last_name).compareToIgnoreCase(rhs.user.first_name + rhs.user.last_name);
            }
        });

        int day_index = ZensarelApp.getTodaysIndex();
        int time_index = ZensarelApp.getCurrentIndex();

        for (int i = friendList.size() - 1; i >= 0; i--) {
            Friend friend = friendList.get(i);
            Schedule friendSchedule = (Schedule) new Select().from(Schedule.class).where("user = ?", friend.user.getId()).executeSingle();
            // A friend with no schedule row keeps whatever freeFor value it already had.
            if (friendSchedule != null) {
                String freeFor = Schedule.freeForHowLong(friendSchedule.getBinaryScheduleArray(), day_index, time_index);
                if (freeFor == null) {
                    friend.freeFor = NOT_FREE_STRING;
                } else {
                    friend.freeFor = freeFor;
                }
            }
        }

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
        return friendList;
    }

    public static List<Friend> getFriends() {
        // Ordering by connection_level is what decides which friends getCards puts in the
        // Recommended card.
        return new Select().from(Friend.class).orderBy("connection_level").execute();
    }

    public static boolean friendsExist() {
        Friend friend = (Friend) new Select().from(Friend.class).executeSingle();
        if (friend != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Combines the availability filter with an exclusion set matched against user.user_id, not
     * against the database id.
     */
    public static List<Friend> getAvailableFriends(HashSet<Long> removeUserIds, int day_index, int time_index) {
        List<Friend> friendList = getFriends();
        removeUnavailable(friendList, day_index, time_index);

        // Walks backwards so that removing an entry does not shift the elements still to be
        // checked.
        for (int i = friendList.size() - 1; i >= 0; i--) {
            if (removeUserIds.contains(friendList.get(i).user.user_id)) {
                friendList.remove(i);
            }
        }

        return friendList;
    }


    /*
            Removes the unavailable friends from the list and sets
            how long the remaining ones are free for.
         */
    private static void removeUnavailable(List<Friend> friendList, int day_index, int time_index) {
        // Loops through the friendList in descending order to avoid OutOfBounds error
        for (int i = friendList.size() - 1; i >= 0; i--) {
            Friend friend = friendList.get(i);
            Schedule friendSchedule = (Schedule) new Select().from(Schedule.class).where("user = ?", friend.user.getId()).executeSingle();
            // Friends without a schedule are kept, and their freeFor is left unchanged.
            if (friendSchedule != null) {
                String freeFor = Schedule.freeForHowLong(friendSchedule.getBinaryScheduleArray(), day_index, time_index);
                // A friend is also dropped when the schedule's free field is the string "0", even
                // if freeForHowLong returned a value.
                if (freeFor == null || friendSchedule.free.equals("0")) {
                    friendList.remove(i);
                } else {
                    friend.freeFor = freeFor;
                }
            }
        }
    }

    /**
     * Order of the returned list: Recommended, then distance cards ascending, then far away, each
     * only if non-empty. A group card goes at index 1, and the contacts card goes last.
     */
    public static List<FriendCard> getCards(Activity activity, int day_index, int time_index) {
        ActiveAndroid.beginTransaction();
        // Get friends
        List<Friend> friendList = getFriends();
        removeUnavailable(friendList, day_index, time_index);
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        // Prepare our Cards by the distance threshold
        HashMap<Double, FriendCard> friendCardHashMap = new HashMap<>();

        // Every card starts with one empty row, because the add helpers always read the last row
        // with get(size - 1) and would fail on an empty outer list.
        friendCardHashMap.put(RECOMMENDED_DOUBLE, new FriendCard());
        FriendCard friendCard = friendCardHashMap.get(RECOMMENDED_DOUBLE);
        friendCard.recommended = true;
        friendCard.distance = RECOMMENDED_DOUBLE;
        friendCard.textDistance = RECOMMENDED_STRING;
        friendCard.friendList = new ArrayList<>();
        friendCard.friendList.add(new ArrayList<Friend>());
        friendCard.allFriendsWithinDistance = new ArrayList<>();
        friendCard.allFriendsWithinDistance.add(new ArrayList<Friend>());

        for (int i = 0; i < DISTANCE_THRESHOLDS.length; i++) {
            friendCardHashMap.put(DISTANCE_THRESHOLDS[i], new FriendCard());
            friendCard = friendCardHashMap.get(DISTANCE_THRESHOLDS[i]);
            friendCard.recommended = false;
            friendCard.distance = DISTANCE_THRESHOLDS[i];
            friendCard.textDistance = DISTANCE_STRINGS[i];
            friendCard.friendList = new ArrayList<>();
            friendCard.friendList.add(new ArrayList<Friend>());
            friendCard.allFriendsWithinDistance = new ArrayList<>();
            friendCard.allFriendsWithinDistance.add(new ArrayList<Friend>());
        }

        friendCardHashMap.put(FAR_AWAY_DOUBLE, new FriendCard());
        friendCard = friendCardHashMap.get(FAR_AWAY_DOUBLE);
        friendCard.recommended = false;
        friendCard.distance = FAR_AWAY_DOUBLE;
        friendCard.textDistance = FAR_AWAY_STRING;
        friendCard.friendList = new ArrayList<>();
        friendCard.friendList.add(new ArrayList<Friend>());
        friendCard.allFriendsWithinDistance = new ArrayList<>();
        friendCard.allFriendsWithinDistance.add(new ArrayList<Friend>());

        // Also refreshes the static FRIENDS_PER_ROW.
        int friends_per_row = friendsPerRow(activity);
        // Besides its display card, each friend goes into allFriendsWithinDistance of every larger
        // threshold. For example, distance 3 reaches the 5, 10, 25, 50, 100 and far-away cards.
        for (int i = 0; i < friendList.size(); i++) {
            Friend friend = friendList.get(i);
            // With 4 friends per row, list positions 0 to 7 go to Recommended. A later friend at
            // distance 3 goes to the 5-mile card.
            if (i < NUM_RECOMMENDED_FRIENDS_ROWS * friends_per_row) {
                // It's a super close friend
                addFriendToRightPlace(friend, RECOMMENDED_DOUBLE, friendCardHashMap, friends_per_row);
            } else {
                // Add them to the closest distance
                addFriendToRightPlace(friend, getClosestDistanceAbove(friend.distance), friendCardHashMap, friends_per_row);

            }
            // Add them to the every friend list
            addFriendToFullList(friend, getClosestDistancesAbove(friend.distance), friendCardHashMap, friends_per_row);
        }

        // Add the cards to friend card arraylist for adapter to use
        friendCardArrayList = new ArrayList<>();
        friendCard = friendCardHashMap.get(RECOMMENDED_DOUBLE);
        // Checking only the first row is enough, because rows are filled in order and a card with
        // any friend has a non-empty first row.
        if (friendCard.friendList.get(0).size() > 0) {
            friendCardArrayList.add(friendCard);
        }

        for (int i = 0; i < DISTANCE_THRESHOLDS.length; i++) {
            friendCard = friendCardHashMap.get(DISTANCE_THRESHOLDS[i]);
            if (friendCard.friendList.get(0).size() > 0) {
                friendCardArrayList.add(friendCard);
            }
        }

        friendCard = friendCardHashMap.get(FAR_AWAY_DOUBLE);
        if (friendCard.friendList.get(0).size() > 0) {
            friendCardArrayList.add(friendCard);
        }

        // Add the group card
        List<MyGroup> myGroupList = GroupsManager.getGroups();
        // Requiring at least one friend card keeps add(1, ...) in range; with no friend cards, no
        // group card is added at all.
        if (myGroupList.size() > 0 && friendCardArrayList.size() > 0) {
            FriendCard groupCard = new FriendCard();
            groupCard.groupList = new ArrayList<>();
            groupCard.groupList.add(new ArrayList<MyGroup>());
            for (MyGroup myGroup : myGroupList) {
                addGroupToRightPlace(groupCard, myGroup, friends_per_row);
            }
            groupCard.textDistance = MY_GROUPS;
            groupCard.recommended = false;
            friendCardArrayList.add(1, groupCard);
        } else if (friendCardArrayList.size() > 0) {
            FriendCard groupCard = new FriendCard();
            groupCard.groupList = new ArrayList<>();
            groupCard.groupList.add(new ArrayList<MyGroup>());
            // With no saved groups, a single entry using ADD_A_GROUP_ID is shown in place of the
            // group list.
            MyGroup myGroup = new MyGroup();
            myGroup.group_id = GroupsManager.ADD_A_GROUP_ID;
            myGroup.group_name = "Create a group";
            addGroupToRightPlace(groupCard, myGroup, friends_per_row);
            groupCard.textDistance = MY_GROUPS;
            groupCard.recommended = false;
            friendCardArrayList.add(1, groupCard);
        }

        // Add the contact card
        List<PhoneContact> phoneContactList = PhoneContactsManager.getPhoneContacts(activity.getApplicationContext());
        // Unlike the group card, the contacts card is added even when there are no friend cards.
        if (phoneContactList.size() > 0) {
            FriendCard phoneContactCard = new FriendCard();
            phoneContactCard.phoneContactList = new ArrayList<>();
            phoneContactCard.phoneContactList.add(new ArrayList<PhoneContact>());
            for (PhoneContact phoneContact : phoneContactList) {
                addPhoneContactToRightPlace(phoneContactCard, phoneContact, friends_per_row);
            }
            phoneContactCard.textDistance = CONTACTS;
            phoneContactCard.recommended = false;
            friendCardArrayList.add(phoneContactCard);
        }
        return friendCardArrayList;
    }

    /**
     * Example: 0.3 gives 0.5, exactly 1 gives 1, and 150 is above every threshold, so it gives
     * FAR_AWAY_DOUBLE.
     */
    public static double getClosestDistanceAbove(double friend_distance) {
        for (int i = 0; i < DISTANCE_THRESHOLDS.length; i++) {
            if (friend_distance <= DISTANCE_THRESHOLDS[i]) {
                return DISTANCE_THRESHOLDS[i];
            }
        }
        return FAR_AWAY_DOUBLE;
    }

    /**
     * FAR_AWAY_DOUBLE is always appended last, so the list is never empty. Example: 30 gives [50,
     * 100, -1].
     */
    public static ArrayList<Double> getClosestDistancesAbove(double friend_distance) {
        ArrayList<Double> distances = new ArrayList<>();
        for (int i = 0; i < DISTANCE_THRESHOLDS.length; i++) {
            if (friend_distance <= DISTANCE_THRESHOLDS[i]) {
                distances.add(DISTANCE_THRESHOLDS[i]);
            }
        }
        distances.add(FAR_AWAY_DOUBLE);
        return distances;
    }

    /**
     * Same lookup as getClosestDistanceAbove but returns the label at the matching index. Example:
     * 1.5 gives "Within 2 miles".
     */
    public static String getClosestStringDistanceAbove(double friend_distance) {
        for (int i = 0; i < DISTANCE_THRESHOLDS.length; i++) {
            if (friend_distance <= DISTANCE_THRESHOLDS[i]) {
                return DISTANCE_STRINGS[i];
            }
        }
        return FAR_AWAY_STRING;
    }

    /**
     * The distance must be a key already in the map. getCards only passes RECOMMENDED_DOUBLE or a
     * getClosestDistanceAbove result, all of which are created beforehand.
     */
    private static void addFriendToRightPlace(Friend friend, double distance, HashMap<Double, FriendCard> friendCardHashMap, int friends_per_row) {
        FriendCard friendCard = friendCardHashMap.get(distance);
        int size = friendCard.friendList.size();
        // Because the check happens before a new row is opened, a card can reach three rows: with
        // 4 per row, 12 friends are shown and later ones are skipped here. They still reach
        // allFriendsWithinDistance.
        if (size <= NUM_RECOMMENDED_FRIENDS_ROWS) {
            Log.v(TAG, "Adding friend " + friend.user.first_name + " at distance " + distance);
            // Opens a new row when the last one is full. Once the outer list grows, size is bumped
            // so the friend lands in the new row.
            if (friendCard.friendList.get(size - 1).size() >= friends_per_row) {
                friendCard.friendList.add(new ArrayList<Friend>());
                size++;
            }
            friendCard.friendList.get(size - 1).add(friend);
        }
    }

    /**
     * Same row-filling as for friends but without a row cap. Example: 9 groups at 4 per row become
     * rows of 4, 4 and 1. Requires at least one row to exist already.
     */
    private static void addGroupToRightPlace(FriendCard groupCard, MyGroup myGroup, int groups_per_row) {
        int size = groupCard.groupList.size();
        if (groupCard.groupList.get(size - 1).size() >= groups_per_row) {
            groupCard.groupList.add(new ArrayList<MyGroup>());
            size++;
        }
        groupCard.groupList.get(size - 1).add(myGroup);
    }

    /**
     * Uncapped row filling for the contacts card, with the same precondition of at least one
     * existing row.
     */
    private static void addPhoneContactToRightPlace(FriendCard phoneContactCard, PhoneContact phoneContact, int contacts_per_row) {
        int size = phoneContactCard.phoneContactList.size();
        if (phoneContactCard.phoneContactList.get(size - 1).size() >= contacts_per_row) {
            phoneContactCard.phoneContactList.add(new ArrayList<PhoneContact>());
            size++;
        }
        phoneContactCard.phoneContactList.get(size - 1).add(phoneContact);
    }


    /**
     * Same row filling applied to a bare list of rows instead of a card. The caller must supply at
     * least one row, or get(-1) throws.
     */
    public static void addPhoneContactToRightPlaceInList(List<List<PhoneContact>> phoneContactList, PhoneContact phoneContact, int contacts_per_row) {
        int size = phoneContactList.size();
        if (phoneContactList.get(size - 1).size() >= contacts_per_row) {
            phoneContactList.add(new ArrayList<PhoneContact>());
            size++;
        }
        phoneContactList.get(size - 1).add(phoneContact);
    }

    /**
     * Uncapped, unlike addFriendToRightPlace. getClosestDistancesAbove never returns
     * RECOMMENDED_DOUBLE, so this never adds to the Recommended card's full list.
     */
    private static void addFriendToFullList(Friend friend, ArrayList<Double> distances, HashMap<Double, FriendCard> friendCardHashMap, int friends_per_row) {
        for (Double distance : distances) {
            FriendCard friendCard = friendCardHashMap.get(distance);
            int size = friendCard.allFriendsWithinDistance.size();
            if (friendCard.allFriendsWithinDistance.get(size - 1).size() >= friends_per_row) {
                friendCard.allFriendsWithinDistance.add(new ArrayList<Friend>());
                size++;
            }
            friendCard.allFriendsWithinDistance.get(size - 1).add(friend);
        }
    }


}
