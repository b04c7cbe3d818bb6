/*
 * Checks that, after sign-in and launch, the app reads the device contacts into
 * PhoneContactsManager's static list, ordered by first name. The name is split at the first space
 * into first and last names. The test data shows that contacts with no number, or with only pager
 * or work fax numbers, are left out, while home, work, other and mobile numbers are kept with
 * their type label.
 */
package com.zensarel.Zensarel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Pair;

import com.zensarel.Zensarel.AppHarness;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsManagerTest extends AppHarness {

    @Test
    public void resumeReadsTheDeviceContactsSortedByName() {
        // zoe's work fax is dropped, and Bea (pager only) and Carl Doe (no number) are left out
        // entirely, as the expected string below shows.
        contact("zoe Quinn", "555-0101", Phone.TYPE_MOBILE, "555-0102", Phone.TYPE_FAX_WORK);
        contact("Adam Brook", "555-0201", Phone.TYPE_HOME, "555-0202", Phone.TYPE_WORK,
                "555-0203", Phone.TYPE_OTHER);
        contact("Bea", "555-0301", Phone.TYPE_PAGER);
        contact("Carl Doe");
        contact("mia Lopez Diaz", "555-0401", Phone.TYPE_MOBILE);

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
        // The list stays null until the read finishes, so this waits for it rather than for a
        // screen.
        waitFor("contacts", () -> PhoneContactsManager.phoneContacts != null);
        return PhoneContactsManager.phoneContacts;
    }

}
