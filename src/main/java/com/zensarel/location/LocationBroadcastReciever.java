/*
 * Receives location broadcasts, loads the single stored Me row from the ActiveAndroid database,
 * and sends the reported coordinates with the user id, session id and timezone to the server
 * through DWSAccounts.
 */
package com.zensarel.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.async_http.DWSAccounts;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationBroadcastReciever extends BroadcastReceiver {

	public static final String TAG = "LOCATION_RECEIVER";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "Received user's location");

		// The extra's key is the library class's full name, and the value is cast back from its
		// serialized form.
		LocationInfo info = (LocationInfo) intent
				.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");

		// executeSingle returns null when no Me row is stored, which leads to the logged-out
		// branch below.
		Me me = new Select().from(Me.class).executeSingle();
		if (me == null) {
			Log.e(TAG, "Me is null right now - maybe the user hasn't logged in yet");
		} else {
			try {
				JSONObject params = new JSONObject();
				params.put("user_id", me.user.user_id);
				params.put("session_id", me.session_id);
				params.put("latitude", info.lastLat);
				params.put("longitude", info.lastLong);
				params.put("timezone", ZensarelApp.getTimezone());
				DWSAccounts.updateMyLocation(params, context);
			} catch (JSONException e) {
				Log.e(TAG, "Got json exception when sending location to server");
				e.printStackTrace();
			}
		}
	}
}
