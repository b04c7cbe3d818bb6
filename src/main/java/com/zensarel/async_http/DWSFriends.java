/*
 * Keeps the local friend list, friend schedules and friend distances in line with the server, and
 * asks the server to match schedules. updateFriendsList gathers the Facebook token, the stored Me
 * ids and the last provision value. updateFriends posts them and writes each friend object in the
 * reply, with its User and Schedule, in one transaction. It then reports the count through
 * DWSFriendsInterface and asks again while the server sets update_friends. The provision string is
 * saved from each reply and sent with the next request. setupMatchSchedules builds a match request
 * from the stored Me, and matchSchedules hands the raw reply, or null, to the interface.
 */
package com.zensarel.async_http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.activeandroid_db.User;
import com.facebook.Session;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DWSFriends {

	private static final String TAG = "DWS_FRIENDS";
	
	/**
	 * FRIENDS LIST
	 * Update Friends List
	 * @param boolean block
	 * @param Activity activity (so we can handle post response)
	 * @param DWSFriendsInterface dwsFriendsInterface
	 */
	
	public static void updateFriendsList(boolean block, final Activity activity, final DWSFriendsInterface dwsFriendsInterface) {
		try {
			JSONObject params = new JSONObject();
			// Uses the in-memory Facebook session or, failing that, one restored from the cache;
			// with neither, no request is sent and the interface gets no callback.
			Session session = Session.getActiveSession();
			if (session == null) {
				session = Session.openActiveSessionFromCache(activity);
			}
			if (session != null) {
				params.put("facebook_token", session.getAccessToken());
				
				// Needs the Me row stored at sign-in.
				Me me = new Select().from(Me.class).executeSingle();
				params.put("user_id", me.user.user_id);
				
				params.put("block", block);
				
				params.put("session_id", me.session_id);
				
				// Sends back the provision value saved from the previous reply in updateFriends.
				params.put("provision", ZensarelApp.getFriendProvision(activity.getApplicationContext()));
				
				// Log the request without the token and session id
				JSONObject logParams = new JSONObject(params.toString());
				logParams.remove("facebook_token");
				logParams.remove("session_id");
				Log.i(TAG, logParams.toString());
				updateFriends(params, activity, dwsFriendsInterface);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
			e.printStackTrace();
		}
	}
	
	/**
	 * Update friends method: performs HTTP POST request to update friends in local database
	 * @param JSONObject params (params to be sent to the server)
	 * @param Activity activity (so we can handle post response)
	 * @param DWSFriendsInterface dwsFriendsInterface
	 * 
	 * @throws JSONException
	 */
	public static void updateFriends(JSONObject params, final Activity activity, final DWSFriendsInterface dwsFriendsInterface) throws JSONException {
		DWSRestClient.post(activity, DWSRestClient.UDPATE_FRIENDS, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
	            // The provision is stored before any friend is parsed, so it is kept even if the
	            // writes below roll back.
	            ZensarelApp.storeFriendProvision(activity.getApplicationContext(), response.optString("provision"));
	            // All friend, user and schedule writes for this reply commit together; the finally
	            // block ends the transaction even when an exception escapes, and without
	            // setTransactionSuccessful it rolls back.
	            ActiveAndroid.beginTransaction();
	            // Regular Friends
	            JSONArray friendsJSONArray = response.optJSONArray("friends");
	            int count_friends = 0;
	            try {
		            if (friendsJSONArray != null) {
			            for (int i = 0; i < friendsJSONArray.length(); i++) {
			            	JSONObject json_friend = friendsJSONArray.optJSONObject(i);
			            	if (json_friend != null) {
				            	// Handle Users
				    			User user = new Select().from(User.class).where("user_id = ?", json_friend.optString("id")).executeSingle();
				    			if (user == null) {
				    				Log.i(TAG, "Creating a new user for: " + json_friend.optString("id"));
				    				user = new User();
				    				user.save();
				    			}
				    			// Handle Friends
				    			Friend friend = new Select().from(Friend.class).where("user = ?", user.getId()).executeSingle();
				    			// A Friend is found by its User row, so a friend already on the
				    			// phone is updated rather than stored again.
				    			if (friend == null) {
				    				Log.i(TAG, "Creating a new friend for: " + json_friend.optString("id"));
				    				friend = new Friend();
				    			}
								// Primary Key
				    			friend.user = user;
								friend.user.user_id = json_friend.optLong("id");
						    	friend.user.facebook_id = json_friend.optString("facebook_id");
						    	friend.user.facebook_username = json_friend.optString("facebook_username");
						    	friend.user.first_name = json_friend.optString("first_name");
						    	friend.user.last_name = json_friend.optString("last_name");
						    	// optDouble yields NaN when distance or connection_level is
						    	// absent.
						    	friend.distance = json_friend.optDouble("distance");
								friend.connection_level = json_friend.optDouble("connection_level");
					    	
								// Friend Schedule
								JSONObject schedule_obj = json_friend.optJSONObject("schedule");
								// A friend without a schedule in the reply keeps any schedule
								// already stored for it.
								if (schedule_obj == null) {
									Log.e(TAG, "No schedule for friend: " + json_friend.optString("id"));
								} else {
							    	Schedule schedule = new Select().from(Schedule.class).where("user = ?", user.getId()).executeSingle();
							    	if (schedule == null) {
							    		Log.i(TAG, "Creating a new schedule for: " + json_friend.optString("id"));
							    		schedule = new Schedule();
							    	}
							    	schedule.user = user;
							    	schedule.free = schedule_obj.optString("free");
							    	schedule.mon = schedule_obj.optString("mon");
							    	schedule.tue = schedule_obj.optString("tue");
							    	schedule.wed = schedule_obj.optString("wed");
							    	schedule.thu = schedule_obj.optString("thu");
							    	schedule.fri = schedule_obj.optString("fri");
							    	schedule.sat = schedule_obj.optString("sat");
							    	schedule.sun = schedule_obj.optString("sun");
							    	schedule.save();
								}
					    	
						    	// Only entries that are JSON objects get here, so count_friends
						    	// skips null or non-object items in the array.
						    	friend.user.save();
								friend.save();
								Log.i(TAG, "Saved " + friend.user.first_name + " " + friend.user.last_name);
								++count_friends;
			            	}
			            }
		            }
		            // Friend Distances
		            JSONArray distancesJSONArray = response.optJSONArray("distance_friends");
		            // This second pass only refreshes distance and connection_level for friends
		            // already on the phone. An id with no User or no Friend row is logged and
		            // skipped, never created. For example, if friends holds user 7 and
		            // distance_friends lists 7 and 9, then 7 is updated and 9 is skipped.
		            if (distancesJSONArray != null) {
			            for (int i = 0; i < distancesJSONArray.length(); i++) {
			            	JSONObject json_friend = distancesJSONArray.optJSONObject(i);
			            	if (json_friend != null) {
			            		// Handle Users
				    			User user = new Select().from(User.class).where("user_id = ?", json_friend.optString("id")).executeSingle();
				    			if (user == null) {
				    				Log.e(TAG, "User is null for friend_distances");
				    			} else {
		            		
				    				Friend friend = new Select().from(Friend.class).where("user = ?",user.getId()).executeSingle();
				    				if (friend == null) {
				    					Log.e(TAG, "Friend is null for friend_distances");
				    				} else {
				    					friend.distance = json_friend.optDouble("distance");
				    					friend.connection_level = json_friend.optDouble("connection_level");
				    					friend.save();
				    				}
				    			}
			            	}
			            }
		            } 
		            ActiveAndroid.setTransactionSuccessful();
	            } finally {
	            	ActiveAndroid.endTransaction();
	            }
	    		
	            Log.d(TAG, "Calling onFinishUpdateFriends");
	    		// Runs after the transaction has ended, with the number of entries saved from the
	    		// friends array; distance updates are not counted.
	    		dwsFriendsInterface.onFinishUpdateFriends(count_friends);
	    		
	    		// When the server sets update_friends, a new round starts with block true, and the
	    		// callback fires again when it finishes; rounds continue as long as replies keep
	    		// the flag set.
	    		if (response.optBoolean("update_friends")) {
	    			updateFriendsList(true, activity, dwsFriendsInterface);
	    			Log.d(TAG, "Updating friends again");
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
		        	// A Facebook error code signs the user out through
		        	// ZensarelActivity.logoutZensarel.
		        	if (errorResponse.optInt("code") == DWSRestClient.FACEBOOK_ERROR) {
		        		ZensarelActivity.logoutZensarel(activity);
		        	}
				}
			}
		});
	}
	
	
	 /**
	  * Setup Match Schedules
	 */
	public static void setupMatchSchedules(final DWSFriendsInterface friendsInterface, JSONArray friendIDs, JSONArray groupIDs, Context context) {
		 // Adds the ZensarelApp timezone and the given friend and group arrays to the stored Me
		 // ids; a JSONException is printed and no callback fires.
		 try {
			JSONObject params = new JSONObject();
			Me me = new Select().from(Me.class).executeSingle();
			params.put("user_id", me.user.user_id);
			params.put("session_id", me.session_id);
			params.put("timezone", ZensarelApp.getTimezone());
			params.put("friend_ids", friendIDs);
			params.put("groups", groupIDs);
			// Log the request without the session id
			JSONObject logParams = new JSONObject(params.toString());
			logParams.remove("session_id");
			Log.i(TAG, logParams.toString());
			matchSchedules(params, friendsInterface, context);
		 } catch (JSONException e) {
				e.printStackTrace();
		 }
	 }
	
	/**
	 * Match Schedules
	 * @param JSONObject params
	 * @param DWSFriendsInterface dwsFriendsInterface
	 * @param Context context
	 * 
	 * @throws JSONException
	 */
	public static void matchSchedules(JSONObject params, final DWSFriendsInterface dwsFriendsInterface, Context context) throws JSONException {
		DWSRestClient.post(context, DWSRestClient.MATCH_SCHEDULES, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            Log.i(TAG, response.toString());
	            Log.d(TAG, "Calling onFinishCreatePlanRequest");
	    		// The whole reply is passed on unparsed; failures below pass false and null, so
	    		// callers must check success before reading the response.
	    		dwsFriendsInterface.onFinishMatchSchedules(true, response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
				Log.e(TAG, responseString);
				dwsFriendsInterface.onFinishMatchSchedules(false, null);
			}
	
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "HTTP Status Code:" + statusCode);
					
		        if(errorResponse != null) {
		        	Log.e(TAG, errorResponse.toString());
				}
		        dwsFriendsInterface.onFinishMatchSchedules(false, null);
			}
		});
	}

}
