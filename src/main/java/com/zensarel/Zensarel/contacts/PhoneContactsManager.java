/*
 * Loads the phone's contacts once into a static cache and returns that cache on every later call,
 * whatever context is passed. Each contact with a display name is split into a first and last
 * name. Its phone numbers of type home, mobile, work or other are gathered with a label. Only
 * contacts with at least one such number are kept, and the result is sorted by display name,
 * ignoring case, before it is cached.
 */
package com.zensarel.Zensarel.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneContactsManager {
    /**
     * Null until the first load; after that it is returned as is and not rebuilt by this class.
     */
    public static List<PhoneContact> phoneContacts;

    public static List<PhoneContact> getPhoneContacts(Context context) {
        if (phoneContacts != null) {
            return phoneContacts;
        }

        final ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);
        ArrayList<PhoneContact> newPhoneContacts = new ArrayList<PhoneContact>();
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                final PhoneContact phoneContact = new PhoneContact();

                phoneContact.phoneNumbers_ = new ArrayList<Pair<String, String>>();

                String id = cur.getString(
                        cur.getColumnIndex(Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        Contacts.DISPLAY_NAME));

                phoneContact.contactId_ = id;
                phoneContact.displayName_ = name;

                // Contacts without a display name are skipped before any phone query.
                if (phoneContact.displayName_ == null) continue;

                // Splits at the first space: "Ana Maria Lopez" gives first name "Ana" and last
                // name "Maria Lopez". "Cher" has no space, so the whole name becomes the first
                // name and the last name is empty.
                int space_pos = name.indexOf(" ");

                if (space_pos == -1) {
                    space_pos = name.length();
                }

                phoneContact.firstName_ = name.substring(0, space_pos);

                if (space_pos == name.length()) {
                    phoneContact.lastName_ = "";
                } else {
                    phoneContact.lastName_ = name.substring(space_pos + 1);
                }

                // HAS_PHONE_NUMBER is read as a string and parsed; a positive value triggers a
                // query of the phone table for this contact id.
                int hasPhoneInt = Integer.parseInt(
                        cur.getString(cur.getColumnIndex(
                                Contacts.HAS_PHONE_NUMBER)));
                // check if they have any phone numbers
                if (hasPhoneInt > 0) {
                    // query the contact's phone numbers
                    Cursor pCur = cr.query(
                            Phone.CONTENT_URI,null,
                            Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        // get the phone type and number
                        int phoneType = pCur.getInt(
                                pCur.getColumnIndex(Phone.TYPE));
                        String phoneNo = pCur.getString(pCur.getColumnIndex(
                                Phone.NUMBER));
                        // check the phone type to determine which list
                        // it goes to
                        switch (phoneType) {
                            // Numbers of any other type match no case and are dropped.
                            case (Phone.TYPE_HOME):
                                phoneContact.phoneNumbers_.add(
                                        new Pair<String, String>(
                                                PhoneContact.PHONE_TYPES[PhoneContact.HOME_IDX],
                                                phoneNo));
                                break;
                            case (Phone.TYPE_MOBILE):
                                phoneContact.phoneNumbers_.add(
                                        new Pair<String, String>(
                                                PhoneContact.PHONE_TYPES[PhoneContact.MOBILE_IDX],
                                                phoneNo));
                                break;
                            case (Phone.TYPE_WORK):
                                phoneContact.phoneNumbers_.add(
                                        new Pair<String, String>(
                                                PhoneContact.PHONE_TYPES[PhoneContact.WORK_IDX],
                                                phoneNo));
                                break;
                            case (Phone.TYPE_OTHER):
                                phoneContact.phoneNumbers_.add(
                                        new Pair<String, String>(
                                                PhoneContact.PHONE_TYPES[PhoneContact.OTHER_IDK],
                                                phoneNo));
                                break;
                        }
                    }
                    pCur.close();
                }

                // A contact that had no numbers, or whose numbers were all dropped, is not added.
                if (phoneContact.phoneNumbers_.size() > 0) {
                    newPhoneContacts.add(phoneContact);
                }
            }
        }
        cur.close();

        // Orders the list by display name ignoring case, so "adam" comes before "Beth".
        Collections.sort(newPhoneContacts, new Comparator<PhoneContact>() {
            @Override
            public int compare(PhoneContact lhs, PhoneContact rhs) {
                return lhs.displayName_.compareToIgnoreCase(
                        rhs.displayName_);
            }
        });

        // The cache is set only after the list is complete, so an exception during loading leaves
        // it null and the next call loads again.
        phoneContacts = newPhoneContacts;

        return phoneContacts;
    }
}
