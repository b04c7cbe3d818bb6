/*
 * Plain data holder for one section of the friend picker: rows of friends, groups or phone
 * contacts, where each inner list is one row, plus the section's label and flags.
 */
package com.zensarel.Zensarel.friendpicker;

import com.zensarel.Zensarel.contacts.PhoneContact;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.MyGroup;

import java.util.List;

public class FriendCard {
    public List<List<Friend>> friendList;
    public List<List<PhoneContact>> phoneContactList;
    public List<List<Friend>> allFriendsWithinDistance;
    public double distance;
    public boolean recommended;
    public String textDistance;
    public List<List<MyGroup>> groupList;
}
