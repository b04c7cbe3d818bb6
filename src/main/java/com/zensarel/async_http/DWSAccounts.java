/*
 * Sends account requests for the signed-in user to the server through DWSRestClient.post and
 * handles each JSON reply in an anonymous JsonHttpResponseHandler. Sign-in writes the local Me
 * row, its User and a default Schedule inside one ActiveAndroid transaction. It then routes the
 * LoginFragment by the returned has_number flag. The setup methods and getMySchedule read that Me
 * row back for user_id and session_id, so sign-in must have stored it first. The phone number
 * methods come in pairs: a setup method builds the params, and a second method posts them and
 * reports the outcome through DWSAccountsInterface. The remaining requests only log their replies.
 */
package com.zensarel.async_http;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.login.LoginFragment;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.activeandroid_db.User;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DWSAccounts {

	/**
	 * Log tag shared by every request and handler in this class.
	 */
	private static final String TAG = "DWS_ACCOUNTS";
	
	/**
	 * User Authentication
	 * Signin Authenticated User
	 * @param JSONObject params (params to be sent to the server)
	 * @param LoginFragment fragment (so we can handle post response)
	 * @param Context context (context)
	 * 
	 * @throws JSONException (for JSONObject errors)
	 */
	public static void signinUser(JSONObject params, final LoginFragment fragment, final Context context) throws JSONException {
		// The request runs asynchronously, so signinUser returns at once; all local writes and
		// screen switches happen later, in these callbacks.
		DWSRestClient.post(context, DWSRestClient.USER_ME, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            // The response carries the session id, so only the user id is logged
	            Log.i(TAG, "Signed in user " + response.optLong("id"));
	            
	            // The reads and writes from here to setTransactionSuccessful commit together, so
	            // Me, its User and the default Schedule are stored as one unit.
	            ActiveAndroid.beginTransaction();
	    		// Only one Me row is expected; executeSingle returns the first match or null, and
	    		// null on a fresh install leads to a new Me.
	    		Me me = new Select().from(Me.class).executeSingle();
	    		if (me == null) {
	    			me = new Me();
	    			Log.d(TAG, "Created a new me");
	    		} else {
	    			Log.d(TAG, "Got me from database");
	    		}
	    		
	    		// An existing Me keeps its User row, so signing in again updates that row in place
	    		// rather than adding another user.
	    		if (me.user == null) {
	    			Log.d(TAG, "Creating a new user for me");
	    			me.user = new User();
	    		}
	    		// optLong and optString fall back to 0 and an empty string when a field is
	    		// missing, so a sparse reply still saves without throwing.
	    		me.user.user_id = response.optLong("id");
	    		me.user.facebook_id = response.optString("facebook_id");
		    	me.user.facebook_username = response.optString("facebook_username");
		    	me.user.first_name = response.optString("first_name");
		    	me.user.last_name = response.optString("last_name");
		    	me.session_id = response.optString("session_id");
		    	// The User is saved before Me so it has a row id. Me then stores a reference to
		    	// it, and the schedule query below filters on that id, which is null for an
		    	// unsaved model.
		    	me.user.save();
		    	me.save();
		    	
		    	// A schedule already on the phone is kept as it is; only a missing one gets the
		    	// defaults below.
		    	Schedule schedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
		    	if (schedule == null) {
		    		Log.d(TAG, "Saving new schedule to phone");
		    		schedule = new Schedule();
		    		schedule.user = me.user;
		    		// Every day of a new schedule gets the same fixed pattern string, giving a
		    		// complete default until getMySchedule overwrites it with the server copy.
		    		schedule.free = Schedule.FREE;
			    	schedule.mon = "ffffffffffffffffffffffff";
			    	schedule.tue = "ffffffffffffffffffffffff";
			    	schedule.wed = "ffffffffffffffffffffffff";
			    	schedule.thu = "ffffffffffffffffffffffff";
			    	schedule.fri = "ffffffffffffffffffffffff";
			    	schedule.sat = "ffffffffffffffffffffffff";
			    	schedule.sun = "ffffffffffffffffffffffff";
			    	schedule.save();
		    	}
		    	// Marking success before endTransaction is what commits; ending without it rolls
		    	// back all the writes above.
		    	ActiveAndroid.setTransactionSuccessful();
		    	ActiveAndroid.endTransaction();
		    	
		    	// The flag is stored before switching screens, so the next screen can read it from
		    	// ZensarelApp.
		    	boolean has_number = response.optBoolean("has_number");
		    	ZensarelApp.storeHasNumber(context, response.optBoolean("has_number"));
		    	// A true flag opens the calendar; false, or a missing field (optBoolean gives
		    	// false), sends the user to phone number setup.
		    	if (has_number) {
		    		fragment.switchToCalendarActivity();
		    	} else {
		    		fragment.switchToSetupNumberActivity();
		    	}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        // The library passes null when there is no body to parse, so it is checked before
		        // use.
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
		        	if (errorResponse.optInt("code") == DWSRestClient.FACEBOOK_ERROR) {
		        		fragment.toastFacebookError();
		        	}
				}
			}
		});
	}
	
	/**
	 * Schedule My Get
	 * @param JSONObject params
	 * @param Context context
	 * @throws JSONException
	 */
	public static void getMySchedule(JSONObject params, final Context context) throws JSONException {
		// On success, copies the server schedule into the local Schedule row of the signed-in
		// user.
		DWSRestClient.post(context, DWSRestClient.SCHEDULE_ME_GET, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
	            
	            // Assumes sign-in already stored a Me with a User; filtering on me.user's id picks
	            // this user's schedule and not one of the friend schedules DWSFriends stores in
	            // the same table.
	            Me me = new Select().from(Me.class).executeSingle();
	    		Schedule schedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
	    		// With no local row, a new one is created; either way every field is overwritten,
	    		// and a field missing from the reply becomes an empty string.
	    		if (schedule == null) {
	    			schedule = new Schedule();
	    		}
	    		schedule.user = me.user;
	    		schedule.free = response.optString("free");
		    	schedule.mon = response.optString("mon");
		    	schedule.tue = response.optString("tue");
		    	schedule.wed = response.optString("wed");
		    	schedule.thu = response.optString("thu");
		    	schedule.fri = response.optString("fri");
		    	schedule.sat = response.optString("sat");
		    	schedule.sun = response.optString("sun");
		    	schedule.save();
		    	
		    	// Sync my schedule from android
		    	JSONArray sync_calendars = ZensarelApp.getSyncedCalendars(context);
		    	// Sync runs only when at least one device calendar is chosen for syncing; a null
		    	// or empty list skips it.
		    	if (sync_calendars != null && sync_calendars.length() > 0) {
					CalendarActivity.syncStoreAndSendSchedule(context);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
				}
			}
		});
	}
	
	/**
	 * Schedule My Update
	 * @param JSONObject params
	 * @param Context context
	 * @throws JSONException (for JSONObject errors)
	 */
	public static void updateMySchedule(JSONObject params, Context context) throws JSONException {
		// Only logs the reply; the caller is not told whether the schedule update succeeded.
		DWSRestClient.post(context, DWSRestClient.SCHEDULE_ME_UPDATE, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
				}
			}
		});
	}
	
	/**
	 * Location My Update
	 * @param JSONObject params
	 * @param Context context
	 * @throws JSONException (for JSONObject errors)
	 */
	public static void updateMyLocation(JSONObject params, Context context) throws JSONException {
		// Same shape as updateMySchedule: the outcome appears only in the log.
		DWSRestClient.post(context, DWSRestClient.LOCATION_ME_UPDATE, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
				}
			}
		});
	}
	
	/**
	 * Push Notification Token
	 * Update push notification adds/updates the notification token
	 * @param JSONObject params (params to be sent to the server)
	 * @param Context context
	 * 
	 * @throws JSONException (for JSONObject errors)
	 */
	public static void updateMyPushNotificationToken(JSONObject params, Context context) throws JSONException {
		// Reports nothing back; a failed token update shows up only in the log.
		DWSRestClient.post(context, DWSRestClient.TOKEN_ME_UPDATE, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
				}
			}
		});
	}
	
	/**
	 * Check Me In
	 * @param JSONObject params
	 * @param Context context
	 * 
	 * @throws JSONException (for JSONObject errors)
	 */
	public static void checkMeIn(JSONObject params, Context context) throws JSONException {
		// The check-in result is logged and is not stored or returned.
		DWSRestClient.post(context, DWSRestClient.CHECK_ME_IN, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
				}
			}
		});
	}
	
	/**
	 * SETUP PHONE NUMBER
	 */
	public static void setupUpdatePhoneNumber(String phone_number, Context context, DWSAccountsInterface dwsAccountsInterface) {
		// Builds the request from the stored Me so callers pass only the number; if a
		// JSONException occurs while building, it is printed and no callback fires.
		try {
			// Set up request
			JSONObject params = new JSONObject();
			// Relies on a Me with a User already in the database, as stored by signinUser.
			Me me = new Select().from(Me.class).executeSingle();
			params.put("user_id", me.user.user_id);
			params.put("session_id", me.session_id);
			params.put("phone_number", phone_number);
			
			phoneNumberUpdate(params, context, dwsAccountsInterface);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Update Phone Number
	 * @param JSONObject params
	 * @param Context context
	 * @param DWSAccountsInterface dwsAccountsInterface
	 * @throws JSONException
	 */
	public static void phoneNumberUpdate(JSONObject params, Context context, final DWSAccountsInterface dwsAccountsInterface) throws JSONException {
		DWSRestClient.post(context, DWSRestClient.PHONE_UPDATE, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
	            // Success always reports code 0.
	            dwsAccountsInterface.onFinishSendPhoneNumber(true, 0);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
				// Non-JSON error bodies report code -1, since no server code can be read.
				dwsAccountsInterface.onFinishSendPhoneNumber(false, -1);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        // A JSON body without a code field reports 0 from optInt, the same code as
		        // success; a missing body reports -1.
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
		        	dwsAccountsInterface.onFinishSendPhoneNumber(false, errorResponse.optInt("code"));
				} else {
					dwsAccountsInterface.onFinishSendPhoneNumber(false, -1);
				}
			}
		});
	}
	
	/**
	 * SETUP VERIFY PHONE NUMBER
	 */
	public static void setupVerifyPhoneNumber(String phone_number, String vericationCode, Context context, DWSAccountsInterface dwsAccountsInterface) {
		// Same as setupUpdatePhoneNumber, plus the verification code entered by the user; build
		// errors are printed and give no callback.
		try {
			// Set up request
			JSONObject params = new JSONObject();
			Me me = new Select().from(Me.class).executeSingle();
			params.put("user_id", me.user.user_id);
			params.put("session_id", me.session_id);
			params.put("phone_number", phone_number);
			params.put("verification", vericationCode);
			
			phoneNumberVerify(params, context, dwsAccountsInterface);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Verify Phone Number
	 * @param JSONObject params
	 * @param Context context
	 * @param DWSAccountsInterface dwsAccountsInterface
	 * @throws JSONException
	 */
	public static void phoneNumberVerify(JSONObject params, Context context, final DWSAccountsInterface dwsAccountsInterface) throws JSONException {
		// Posts to the same PHONE_UPDATE endpoint as phoneNumberUpdate; beyond that request, it
		// carries the verification field. Results go to onFinishVerifyPhoneNumber with the same
		// codes: 0, a server code, or -1.
		DWSRestClient.post(context, DWSRestClient.PHONE_UPDATE, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
	            dwsAccountsInterface.onFinishVerifyPhoneNumber(true, 0);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
				dwsAccountsInterface.onFinishVerifyPhoneNumber(false, -1);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
		        	dwsAccountsInterface.onFinishVerifyPhoneNumber(false, errorResponse.optInt("code"));
				} else {
					dwsAccountsInterface.onFinishVerifyPhoneNumber(false, -1);
				}
			}
		});
	}
	
	/**
	 * HAS PHONE NUMBER
	 */
	public static void setupHasPhoneNumber(Context context, DWSAccountsInterface dwsAccountsInterface) {
		// Only user_id and session_id are needed for this lookup.
		try {
			// Set up request
			JSONObject params = new JSONObject();
			Me me = new Select().from(Me.class).executeSingle();
			params.put("user_id", me.user.user_id);
			params.put("session_id", me.session_id);
			
			hasPhoneNumber(params, context, dwsAccountsInterface);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Has Phone Number
	 * @param JSONObject params
	 * @param Context context
	 * @param DWSAccountsInterface dwsAccountsInterface
	 * @throws JSONException
	 */
	public static void hasPhoneNumber(JSONObject params, final Context context, final DWSAccountsInterface dwsAccountsInterface) throws JSONException {
		DWSRestClient.post(context, DWSRestClient.HAS_PHONE_NUMBER, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
	            // The flag is stored in ZensarelApp before the callback, as in signinUser, so
	            // anything the callback starts can read the new value.
	            ZensarelApp.storeHasNumber(context, response.optBoolean("has_number"));
	            dwsAccountsInterface.onFinishHasPhoneNumber(true, response.optBoolean("has_number"));
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
				// The first argument separates a failed request from a real answer of no number;
				// the stored flag is left unchanged on failure.
				dwsAccountsInterface.onFinishHasPhoneNumber(false, false);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
				}
		        // Unlike the sign-in handler, this calls back whether or not an error body
		        // arrived.
		        dwsAccountsInterface.onFinishHasPhoneNumber(false, false);
			}
		});
	}
	
}
