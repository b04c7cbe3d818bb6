package com.zensarel.Zensarel.contacts;

import android.util.Pair;

import java.util.List;

// holds contact details from the user's phone

public class PhoneContact {
    /**
     * Indexes into PHONE_TYPES. The label at each index becomes the first element of a
     * phoneNumbers_ pair.
     */
    public static final int MOBILE_IDX = 0;
    public static final int HOME_IDX = 1;
    public static final int WORK_IDX = 2;
    public static final int OTHER_IDK = 3;

    public static final String PHONE_TYPES[] = {"mobile", "home", "work", "other"};

    public String contactId_;
    public String displayName_;
    public String firstName_;
    public String lastName_;

    // the phone number selected for this contact
    public String selectedNumber_;

    /**
     * Each pair holds a type label from PHONE_TYPES and the number.
     */
    public List<Pair<String, String>> phoneNumbers_;
}
