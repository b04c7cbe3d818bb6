/*
 * Keeps the phone's ActiveAndroid group tables in step with a group web service. Each public setup
 * method reads the single Me row for user_id and session_id, builds a JSON body and hands it to a
 * private method that posts it through DWSRestClient. The response handlers write results into
 * MyGroup and GroupMember rows and report back through DWSGroupsInterface. saveGroupToPhone is the
 * shared write path for create, update and fetch responses. Update and delete change local rows
 * before the request is sent, and a failed delete puts the group row back.
 */
package com.zensarel.async_http;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.GroupMember;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.User;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DWSGroups
{
	public static final String TAG 								= "DWS_GROUPS";
	
	/**
	 * Looks the group up by its server id. It returns null when the response marks the group
	 * deleted, and otherwise returns the saved row. Callers run it inside an open ActiveAndroid
	 * transaction so the group and member writes commit together.
	 */
	private static MyGroup saveGroupToPhone(JSONObject response)
	{
		MyGroup my_group = new Select().from(MyGroup.class).where("group_id = ?", response.optLong("id")).executeSingle();
		
		// A JSON null "deleted" value reads back from optString as the text "null", and only that
		// value keeps the group. Any other string takes the delete branch.
		if(!response.optString("deleted").equals("null"))
		{
			Log.i(TAG, "Group was deleted and may be on phone");
			if(my_group != null)
			{
				Log.i(TAG, "And group is on phone, deleting: " + my_group.group_id);
				// Member rows point at the group's local id, so they are removed before the group
				// row itself.
				new Delete().from(GroupMember.class).where("my_group = ?", my_group.getId()).execute();
				my_group.delete();
			}
			// Null tells callers that no group remains on the phone for this response.
			my_group = null;
		}
		else
		{
			if(my_group == null)
			{
				Log.i(TAG, "Group does not exist on phone yet");
				my_group = new MyGroup();
				my_group.group_id = response.optLong("id");
			}
			my_group.group_name = response.optString("group_name");
			my_group.created = response.optString("created");
			my_group.last_updated = response.optString("last_updated");
			// Recomputed on every save so it always matches the last_updated string just stored.
			my_group.milliseconds = ZensarelApp.getMillisecondsForStringDate(my_group.last_updated);
			// Saving before the member loop matters: a new group has no local id until this call,
			// and the member rows need that id.
			my_group.save();
			
			// Members are only ever added here. A missing array just logs, and local members
			// absent from the list are left in place.
			JSONArray members = response.optJSONArray("members");
			if(members != null)
			{
				for(int j = 0; j < members.length(); j++)
				{
					JSONObject member = members.optJSONObject(j);
					saveGroupMemberToPhone(my_group, member);
				}
			}
			else{
				Log.e(TAG, "No members returned in response");
			}
		}
		return my_group;
	}
	
	/**
	 * Links a group to an existing User row. A member whose user_id has no local User is logged
	 * and skipped. A pair that already exists is left as is, so repeated syncs create no
	 * duplicates.
	 */
	private static void saveGroupMemberToPhone(MyGroup my_group, JSONObject group_member_json_object){
		if(group_member_json_object != null)
		{
			User user = new Select().from(User.class).where("user_id = ?", group_member_json_object.optLong("user_id")).executeSingle();
			if(user == null)
			{
				Log.e(TAG, "User does not exist for group member: " + group_member_json_object.optLong("user_id"));
			}
			else
			{
				// Matches on both the group's and the user's local ids, so the same user can
				// belong to several groups.
				GroupMember group_member = new Select().from(GroupMember.class).where("my_group = ?", my_group.getId()).where("user = ?", user.getId()).executeSingle();
				if(group_member == null)
				{
					Log.i(TAG, "Group member does not exist yet for group: " + my_group.group_id);
					group_member = new GroupMember();
					group_member.my_group = my_group;
					group_member.user = user;
					group_member.save();
				}
			}
		}
		else
		{
			Log.e(TAG, "Failed to save group member, jsonObject was null");
		}
	}
	
	/**
	 * Needs a stored Me row with a user. If building the JSON throws, the exception is logged and
	 * no callback fires at all.
	 */
	public static void setupCreateGroup(final Context context, final DWSGroupsInterface dwsGroupsInterface, String group_name, JSONArray members)
	{
		try {
	    	JSONObject json_params = new JSONObject();
	    	
	    	Me me = new Select().from(Me.class).executeSingle();
	    	
	    	json_params.put("user_id", me.user.user_id);
	    	json_params.put("session_id", me.session_id);
	    	json_params.put("group_name", group_name);
	    	json_params.put("members", members);
	    	
    		DWSGroups.createGroup(json_params, context, dwsGroupsInterface);
	    	
		} catch (JSONException e) {
			Log.e(TAG, "Json exception");
			e.printStackTrace();
		}
	}
	
	private static void createGroup(JSONObject json_params, Context context, final DWSGroupsInterface dwsGroupsInterface) throws JSONException{

    	// Every outcome reaches onFinishCreateOrUpdateGroup exactly once, with success true only
    	// on the success path.
    	DWSRestClient.post(context, DWSRestClient.CREATE_GROUP, json_params, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject json_response) {
        		Log.i(TAG, json_response.toString());
        		// The transaction commits at endTransaction because it was marked successful
        		// first.
        		ActiveAndroid.beginTransaction();
        		
        		MyGroup my_group = DWSGroups.saveGroupToPhone(json_response);

        		ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                
                // my_group is null if the response marked the group deleted. optInt gives 0 when
                // the response has no "code".
                dwsGroupsInterface.onFinishCreateOrUpdateGroup(true, my_group, json_response.optInt("code"));
    	    }

        	@Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        		// -1 signals that no server code was available, because the body was not JSON.
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		Log.e(TAG, res);
        		dwsGroupsInterface.onFinishCreateOrUpdateGroup(false, null, -1);
            }
        	
        	@Override
        	public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json_object){
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		// The server's code is passed on only when an error body could be parsed;
        		// otherwise the result is -1, as with the text failure.
        		if(json_object != null)
        		{
            		Log.e(TAG, json_object.toString());
            		dwsGroupsInterface.onFinishCreateOrUpdateGroup(false, null, json_object.optInt("code"));
        		}
        		else
        		{
        			dwsGroupsInterface.onFinishCreateOrUpdateGroup(false, null, -1);
        		}
        	}
    	});
	}
	
	/**
	 * Removed members are deleted locally right away, before any request and outside the try, so
	 * those deletions stay even if the request fails. Their server user_ids are collected for the
	 * request body.
	 */
	public static void setupUpdateGroup(final Context context, final DWSGroupsInterface dwsGroupsInterface, MyGroup my_group, JSONArray add_members, List<User> delete_members)
	{
		JSONArray delete_members_json = new JSONArray();
		for(int i=0; i < delete_members.size(); i++)
		{
			User user = delete_members.get(i);
			
			new Delete().from(GroupMember.class).where("my_group = ?", my_group.getId()).where("user = ?", user.getId()).execute();
			
			delete_members_json.put(user.user_id);
		}
		
		try {
	    	JSONObject json_params = new JSONObject();
	    	
	    	Me me = new Select().from(Me.class).executeSingle();
	    	
	    	json_params.put("user_id", me.user.user_id);
	    	json_params.put("session_id", me.session_id);
	    	json_params.put("group_name", my_group.group_name);
	    	json_params.put("group_id", my_group.group_id);
	    	// Each list is sent only when it is non-empty, so a plain rename sends neither key.
	    	if(add_members.length() > 0)
	    	{
	    		json_params.put("add_members", add_members);
	    	}
	    	if(delete_members.size() > 0)
	    	{
	    		json_params.put("delete_members", delete_members_json);
	    	}
	    	
    		DWSGroups.updateGroup(json_params, context, dwsGroupsInterface);
	    	
		} catch (JSONException e) {
			Log.e(TAG, "Json exception");
			e.printStackTrace();
		}
	}
	
	private static void updateGroup(JSONObject json_params, Context context, final DWSGroupsInterface dwsGroupsInterface) throws JSONException{

    	// Handles responses the same way as createGroup, including null groups and -1 codes, but
    	// posts to the update endpoint.
    	DWSRestClient.post(context, DWSRestClient.UPDATE_GROUP, json_params, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject json_response) {
        		Log.i(TAG, json_response.toString());
        		ActiveAndroid.beginTransaction();
        		
        		MyGroup my_group = DWSGroups.saveGroupToPhone(json_response);

        		ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                
                dwsGroupsInterface.onFinishCreateOrUpdateGroup(true, my_group, json_response.optInt("code"));
    	    }

    	    @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		Log.e(TAG, res);
        		dwsGroupsInterface.onFinishCreateOrUpdateGroup(false, null, -1);
            }

        	@Override
        	public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json_object){
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		if(json_object != null)
        		{
            		Log.e(TAG, json_object.toString());
            		dwsGroupsInterface.onFinishCreateOrUpdateGroup(false, null, json_object.optInt("code"));
        		}
        		else
        		{
        			dwsGroupsInterface.onFinishCreateOrUpdateGroup(false, null, -1);
        		}
        	}
    	});
	}
	
	/**
	 * Sends back the provision value stored by the previous fetch. After the groups are written,
	 * that value is replaced with the one from this response.
	 */
	public static void setupGetGroups(final Context context, final DWSGroupsInterface dwsGroupsInterface)
	{
		try {
	    	JSONObject json_params = new JSONObject();
	    	
	    	Me me = new Select().from(Me.class).executeSingle();
	    	
	    	json_params.put("user_id", me.user.user_id);
	    	json_params.put("session_id", me.session_id);
	    	
	    	String group_provision = ZensarelApp.getGroupProvision(context);
	    	json_params.put("provision", group_provision);
	    	
    		DWSGroups.getGroups(json_params, context, dwsGroupsInterface);
	    	
		} catch (JSONException e) {
			Log.e(TAG, "Json exception");
			e.printStackTrace();
		}
	}
	
	private static void getGroups(JSONObject json_params, final Context context, final DWSGroupsInterface dwsGroupsInterface) throws JSONException{

    	DWSRestClient.post(context, DWSRestClient.GET_GROUPS, json_params, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject json_response) {
        		Log.i(TAG, json_response.toString());
        		
        		ActiveAndroid.beginTransaction();
        		
        		// A response without a "groups" array writes nothing, but the provision is still
        		// stored and the callback still fires.
        		JSONArray json_groups = json_response.optJSONArray("groups");
        		if(json_groups != null)
        		{
	        		for(int i=0; i < json_groups.length(); i++)
	        		{
	        			JSONObject json_group = json_groups.optJSONObject(i);
	        			
	        			// The return value is not needed here. Groups the server marks deleted are
	        			// removed from the phone inside the same transaction.
	        			DWSGroups.saveGroupToPhone(json_group);
	        		}
        		}
        		ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                
        		// optString stores an empty string when the response carries no provision.
        		ZensarelApp.storeGroupProvision(context, json_response.optString("provision"));
        		
        		dwsGroupsInterface.onFinishGetGroups();
    	    }

    	    @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        		// A failed fetch only logs. onFinishGetGroups is called only on success.
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		Log.e(TAG, res);
            }
        	
        	@Override
        	public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json_object){
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		if(json_object != null)
        		{
            		Log.e(TAG, json_object.toString());
        		}
        	}
    	});
	}
	
	/**
	 * Removes the group and its members from the phone first, then asks the server to delete it.
	 * The MyGroup object is still passed along so a failure can restore it.
	 */
	public static void setupDeleteGroup(final Context context, final DWSGroupsInterface dwsGroupsInterface, MyGroup my_group)
	{
		try {
	    	JSONObject json_params = new JSONObject();
	    	
	    	Me me = new Select().from(Me.class).executeSingle();
	    	
	    	json_params.put("user_id", me.user.user_id);
	    	json_params.put("session_id", me.session_id);
	    	json_params.put("group_id", my_group.group_id);
	    	
	    	// Member rows go first because they reference the group's local id.
	    	new Delete().from(GroupMember.class).where("my_group = ?", my_group .getId()).execute();
	    	my_group.delete();
	    	
    		DWSGroups.deleteGroup(json_params, context, dwsGroupsInterface, my_group);
	    	
		} catch (JSONException e) {
			Log.e(TAG, "Json exception");
			e.printStackTrace();
		}
	}
	
	private static void deleteGroup(JSONObject json_params, Context context, final DWSGroupsInterface dwsGroupsInterface, final MyGroup my_group) throws JSONException{

    	DWSRestClient.post(context, DWSRestClient.DELETE_GROUP, json_params, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject json_response) {
        		// The body is only logged; any success status counts as a completed delete.
        		Log.i(TAG, json_response.toString());
                
                dwsGroupsInterface.onFinishDeleteGroup(true, my_group);
    	    }

    	    @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		Log.e(TAG, res);
        		// Only the group row is put back. Its member rows were deleted in setupDeleteGroup
        		// and are not restored.
        		saveDeletedGroupAgain(my_group);
        		dwsGroupsInterface.onFinishDeleteGroup(false, my_group);
            }

        	@Override
        	public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json_object){
        		Log.e(TAG, "HTTP Status Code:" + statusCode);
        		if(json_object != null)
        		{
            		Log.e(TAG, json_object.toString());
        		}
        		saveDeletedGroupAgain(my_group);
        		dwsGroupsInterface.onFinishDeleteGroup(false, my_group);
        	}
    	});
	}
	
	/**
	 * delete() leaves the deleted row's id on the object, so save() alone would update a row that
	 * is gone. Clearing the id lets save() insert the group again, under a new id.
	 */
	private static void saveDeletedGroupAgain(MyGroup my_group)
	{
		try {
			// Reflects into ActiveAndroid's Model to clear its private id. If the field cannot be
			// found or set, the error is printed and save() still runs with the old id.
			Field id = Model.class.getDeclaredField("mId");
			id.setAccessible(true);
			id.set(my_group, null);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
		my_group.save();
	}
}
