/*
 * Tests location reporting. Before each test, a GPS last-known location is placed on the shadow
 * location manager. The first test signs in, launches, and checks that the update post carries
 * those coordinates (within 1e-4), the app's timezone value and the session id. The second test
 * launches without signing in, forces an update, waits 500, and checks that nothing new was posted
 * to the path.
 */
package com.zensarel.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.zensarel.Zensarel.AppHarness;
import com.zensarel.Zensarel.ZensarelApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationBroadcastRecieverTest extends AppHarness {

    private static final String PATH = "accounts/location/me/update/.json";

    @Before
    public void placeDevice() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.8688);
        here.setLongitude(151.2093);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void startSendsTheDeviceLocationWithItsTimeZone() {
        signInAndLaunch();
        waitFor("location", () -> !sent(PATH).isEmpty());
        JSONObject sent = sent(PATH).get(0);
        assertEquals(-33.8688, sent.optDouble("latitude"), 1e-4);
        assertEquals(151.2093, sent.optDouble("longitude"), 1e-4);
        assertEquals(ZensarelApp.getTimezone(), sent.optInt("timezone"));
        assertEquals(me().session_id, sent.optString("session_id"));
    }

    @Test
    public void nothingIsSentWhenNobodyIsSignedIn() {
        launch();
        // Counts earlier requests first, so only posts made after the forced update would fail the
        // check.
        int before = server.received(PATH).size();
        LocationLibrary.forceLocationUpdate(RuntimeEnvironment.getApplication());
        settle(500);
        assertEquals(before, server.received(PATH).size());
    }
}
