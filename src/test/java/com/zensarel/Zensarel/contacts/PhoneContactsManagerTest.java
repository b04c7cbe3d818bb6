package com.zensarel.Zensarel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContentUris;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Pair;

import com.zensarel.Zensarel.AppHarness;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsManagerTest extends AppHarness {

    @Test
    public void resumeReadsTheDeviceContactsSortedByName() {
        contact("zoe Quinn", Phone.TYPE_MOBILE, "555-0101", Phone.TYPE_FAX_WORK, "555-0102");
        contact("Adam Brook", Phone.TYPE_HOME, "555-0201", Phone.TYPE_WORK, "555-0202",
                Phone.TYPE_OTHER, "555-0203");
        contact("Bea", Phone.TYPE_PAGER, "555-0301");
        contact("Carl Doe");
        contact("mia Lopez Diaz", Phone.TYPE_MOBILE, "555-0401");

        List<PhoneContact> contacts = readOnResume();
        List<String> names = new ArrayList<>();
        for (PhoneContact contact : contacts) {
            names.add(contact.firstName_ + "|" + contact.lastName_ + "|" + contact.phoneNumbers_);
        }
        assertEquals("[Adam|Brook|[Pair{home 555-0201}, Pair{work 555-0202}, Pair{other 555-0203}]"
                + ", mia|Lopez Diaz|[Pair{mobile 555-0401}], zoe|Quinn|[Pair{mobile 555-0101}]]",
                names.toString());
    }

    @Test
    public void deviceWithoutContactsGivesAnEmptyList() {
        assertTrue(readOnResume().isEmpty());
    }

    private static List<PhoneContact> readOnResume() {
        signInAndLaunch();
        waitFor("contacts", () -> PhoneContactsManager.phoneContacts != null);
        return PhoneContactsManager.phoneContacts;
    }

    /** Adds a contact to the device with its numbers, given as type and number pairs. */
    private static void contact(String name, Object... typesAndNumbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, values));
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.TYPE, (Integer) typesAndNumbers[i]);
            phone.put(Phone.NUMBER, (String) typesAndNumbers[i + 1]);
            resolver.insert(Phone.CONTENT_URI, phone);
        }
    }
}
