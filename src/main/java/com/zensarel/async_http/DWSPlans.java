package com.zensarel.async_http;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.Contact;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.User;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class makes calls for plans. It has methods for making plans, updating plans and responding to the invitations.
 * 
 */
public class DWSPlans {

    private final static String TAG = "DWS_PLANS";

    /***************
     * CREATE A NEW PLAN *
     ***************/
    public static void setupCreatePlan(final DWSPlansInterface dwsPlansInterface, Date planDate, String planCategory,
            JSONArray invitedFriends, JSONArray invitedGroups, JSONArray contacts, Context context) {

        try {

            JSONObject jsonObject = new JSONObject();
            // The single stored Me row supplies the session credentials and the sender name, sent
            // as "first last" with one space.
            Me me = new Select().from(Me.class).executeSingle();
            jsonObject.put("user_id", me.user.user_id);
            jsonObject.put("session_id", me.session_id);
            jsonObject.put("name", me.user.first_name + " " + me.user.last_name);
            // The date is sent as text in ZensarelApp.DATE_FORMAT, not as milliseconds.
            String formattedString = ZensarelApp.DATE_FORMAT.format(planDate);
            jsonObject.put("datetime", formattedString);
            Log.i(TAG, "Date of plans: " + formattedString);

            jsonObject.put("category", planCategory);
            jsonObject.put("invitees", invitedFriends);
            jsonObject.put("groups", invitedGroups);
            jsonObject.put("contacts", contacts);

            // A JSONException here is only printed and no callback fires, so the caller is not
            // notified.
            createPlan(jsonObject, dwsPlansInterface, context);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void createPlan(JSONObject jsonParams, final DWSPlansInterface dwsPlansInterface, Context context)
            throws JSONException {

        DWSRestClient.post(context, DWSRestClient.CREATE_PLAN, jsonParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());

                // The plan, its invitees and its contacts are written in one transaction, so the
                // delete-then-rebuild of the lists is committed together.
                ActiveAndroid.beginTransaction();
                Plan plan = null;
                try {
                    // Now we have to parse the returned jsonObject into the plan and invitees
                    plan = saveAPlanFromServer(jsonObject);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                Log.d(TAG, "Calling onFinishCreatePlanRequest");
                // plan is null here when the response lists the current user as neither author nor
                // invitee. Success is still reported as true with code 0.
                dwsPlansInterface.onFinishCreatePlanRequest(true, plan, 0);
            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                Log.e(TAG, responseString);

                // A non-JSON error body has no server code, so -1 is reported.
                dwsPlansInterface.onFinishCreatePlanRequest(false, null, -1);
            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObject) {

                Log.e(TAG, "HTTP Status Code:" + statusCode);
                if (jsonObject != null) {
                    Log.e(TAG, jsonObject.toString());

                    // optInt gives 0 when the error body has no "code" field, the same value
                    // passed on success.
                    dwsPlansInterface.onFinishCreatePlanRequest(false, null, jsonObject.optInt("code"));
                }
                else {
                    // -1 marks a failure without a JSON body.
                    dwsPlansInterface.onFinishCreatePlanRequest(false, null, -1);
                }
            }

        });

    }

    /***************
     * UPDATE A PLAN *
     ***************/
    public static void setupUpdatePlan(final DWSPlansInterface dwsPlansInterface, Plan plan, JSONArray invitedFriends,
            JSONArray invitedGroups, JSONArray contacts, Context context) {

        try {

            JSONObject jsonObject = new JSONObject();
            Me me = new Select().from(Me.class).executeSingle();
            jsonObject.put("user_id", me.user.user_id);
            jsonObject.put("session_id", me.session_id);
            // plan_id, datetime and category are read from the Plan as passed in. Any change to
            // date or category must be made on that object before this call.
            jsonObject.put("plan_id", plan.plan_id);
            jsonObject.put("name", me.user.first_name + " " + me.user.last_name);

            // For example, plan.milliseconds is formatted back to text with the same DATE_FORMAT
            // used when creating.
            jsonObject.put("datetime", ZensarelApp.DATE_FORMAT.format(plan.milliseconds));

            jsonObject.put("category", plan.category);
            jsonObject.put("invitees", invitedFriends);
            jsonObject.put("groups", invitedGroups);
            jsonObject.put("contacts", contacts);

            updatePlan(jsonObject, dwsPlansInterface, context);

        } catch (JSONException e) {
            // A JSONException here is only printed and no callback fires, so the caller is not
            // notified.
            e.printStackTrace();
        }

    }

    /**
     * Unlike create, failures report only false, and the server's error code is not passed on.
     */
    public static void updatePlan(JSONObject jsonParams, final DWSPlansInterface dwsPlansInterface, Context context)
            throws JSONException {

        DWSRestClient.post(context, DWSRestClient.UPDATE_PLAN, jsonParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());

                ActiveAndroid.beginTransaction();
                try {
                    // Now we have to parse the returned jsonObject into the plan and invitees
                    saveAPlanFromServer(jsonObject);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                Log.d(TAG, "Calling onFinishUpdatePlanRequest");
                dwsPlansInterface.onFinishUpdatePlanRequest(true);
            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                Log.e(TAG, responseString);

                dwsPlansInterface.onFinishUpdatePlanRequest(false);
            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObject) {

                Log.e(TAG, "HTTP Status Code:" + statusCode);
                if (jsonObject != null) {
                    Log.e(TAG, jsonObject.toString());
                }

                dwsPlansInterface.onFinishUpdatePlanRequest(false);
            }

        });
    }

    // NOTE this function does not open a transaction itself, callers wrap it in an ActiveAndroid transaction

    // Returns null if the json object is null or the current user is neither the author nor an invitee
    private static Plan saveAPlanFromServer(JSONObject jsonObject) {

        Plan plan = null;

        // Step 1: create the plan object and save it (if it is not null)
        if (jsonObject == null) {
            Log.e(TAG, "Plan json object is null");
        }
        else {
            // Step 1a: make the plan

            // Check and see if the plan exists (if it is an update or new plan)
            plan = new Select().from(Plan.class).where("plan_id = ?", jsonObject.optString("id")).executeSingle();

            // If the plan does not exist make it
            if (plan == null) {
                Log.i(TAG, "Plan does not yet exist");
                plan = new Plan();
            }
            // The plan already exists, purge the invitees list and update the plan
            else {
                Log.i(TAG, "Plan does already exist, clearing out old list of invitees");

                // Since this is an update and we will being over writing the invite list,
                // we need to purge the invitees from this plan before we get the new list
                new Delete().from(Invitee.class).where("plan = ?", plan.getId()).execute();
                new Delete().from(Contact.class).where("plan = ?", plan.getId()).execute();
            }

            // The plan has already been made up by Step 1a
            // Step 1b: fill out the invitee and user information for the plan

            // Fill out the plan
            plan.plan_id = jsonObject.optLong("id");
            plan.category = jsonObject.optString("category");
            plan.datetime = jsonObject.optString("datetime");
            // milliseconds is always derived from the datetime string just stored, so the two stay
            // consistent.
            plan.milliseconds = ZensarelApp.getMillisecondsForStringDate(plan.datetime);

            // The author arrives either as a full "user" object, which is upserted, or as a bare
            // user_id that is looked up among local User rows (null when it is not stored locally).
            if (jsonObject.has("user")) {
                plan.user = saveAUserFromPlan(jsonObject.optJSONObject("user"));
            }
            else {
                plan.user = new Select().from(User.class).where("user_id = ?", jsonObject.optLong("user_id"))
                        .executeSingle();
            }

            boolean isInvited = false; // Is the current user invited? Default do not save

            // Get info about the current user:

            Me me = new Select().from(Me.class).executeSingle();

            // If I'm the plan author, I'm invited and need to save
            if (plan.user != null && me.user.user_id == plan.user.user_id) {
                isInvited = true;
            }

            // A plan requires invitees (or at least groups who may have a friend in the plan)
            // If I'm in the plan then I should show up in this list unless I'm the author

            // Step 2: fill out the plan invitee list and user information

            JSONArray inviteeArray = jsonObject.optJSONArray("invitees");

            // If I'm not the plan author, then I need to check if I'm in the invitee list to determine whether or not to
            // save
            if (!isInvited) {
                // Nested user objects carry the id under "id", bare entries under "user_id", so
                // both forms are checked. The loop runs through every entry even after a match.
                for (int j = 0; j < inviteeArray.length(); j++) {
                    JSONObject curInvitee = inviteeArray.optJSONObject(j);

                    if (curInvitee.has("user")) {
                        if (me.user.user_id == curInvitee.optJSONObject("user").optLong("id")) {
                            isInvited = true;
                        }
                    }
                    else if (me.user.user_id == curInvitee.optLong("user_id")) {
                        isInvited = true;
                    }
                }
            }

            if (isInvited) {
                // Save the plan
                plan.save();

                // Now that the plan has been saved we can fill out the invitee information
                for (int j = 0; j < inviteeArray.length(); j++) {

                    // Make a new invitee
                    Invitee newInvitee = new Invitee();
                    newInvitee.plan = plan; // can assign the plan because the plan has already been saved

                    JSONObject inviteeObject = inviteeArray.optJSONObject(j);

                    // There are two types of invitees, ones with a full user object and ones without, this one has one
                    if (inviteeObject.has("user")) {
                        newInvitee.user = saveAUserFromPlan(inviteeObject.optJSONObject("user"));
                    }
                    // This invitee has users id only, so we need to find the user object in DB
                    else {
                        newInvitee.user = new Select().from(User.class)
                                .where("user_id = ?", inviteeObject.optLong("user_id")).executeSingle();
                    }

                    // A missing "accepted" field is stored as 0.
                    newInvitee.accepted = inviteeObject.optInt("accepted");

                    // Save the invitee
                    newInvitee.save();
                }

                // Now take care of the contacts
                JSONArray contacts = jsonObject.optJSONArray("contacts");

                for (int m = 0; m < contacts.length(); m++) {
                    JSONObject curContactObject = contacts.optJSONObject(m);

                    // if moved to user was set to null then we can save the contact to display on the plan page

                    if (curContactObject.optString("moved_to_user").equals("null")) {
                        Contact newContact = new Contact();
                        newContact.plan = plan;
                        newContact.first_name = curContactObject.optString("first_name");
                        newContact.last_name = curContactObject.optString("last_name");
                        newContact.accepted = curContactObject.optInt("accepted");

                        newContact.save();
                    }

                }

            }
            else {
                // The current user was not present at all in the plan
                plan = null;
            }
        }
        return plan;
    }

    // This function has a little extra wrapping for plans
    private static User saveAUserFromPlan(JSONObject jsonObject) {
        // go through the user items, first we need to check if they need to be saved or if they already exist:

        User curUser = null;

        // This upserts by server id. An existing row keeps its local id, and its names and
        // Facebook fields are overwritten; missing fields become "". A null object returns null
        // and saves nothing.
        if (jsonObject != null) {
            curUser = new Select().from(User.class).where("user_id = ?", jsonObject.optLong("id")).executeSingle();

            // User exists, just update attributes

            // The user does not exist
            if (curUser == null) {
                curUser = new User();
                curUser.user_id = jsonObject.optLong("id");
            }

            curUser.first_name = jsonObject.optString("first_name");
            curUser.last_name = jsonObject.optString("last_name");
            curUser.facebook_id = jsonObject.optString("facebook_id");
            curUser.facebook_username = jsonObject.optString("facebook_username");

            curUser.save();
        }

        return curUser;
    }

    /****************
     * LIST OF PLANS *
     ****************/
    public static void getPlans(JSONObject jsonParams, final Context context,
            final DWSPlansInterface dwsPlansInterface, boolean synchroniousWriteToDB) throws JSONException {

        // HTTP failures are only logged and no callback fires. onFinishGetPlans is called only for
        // a success response, with false when "plans" is absent.
        JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());

                // The provision value is stored before "plans" is checked, so it is kept even when
                // the callback reports false.
                ZensarelApp.storePlanProvision(context, jsonObject.optString("provision"));
                // loop through the plans array and save each plan into the database
                JSONArray plansJSONArray = jsonObject.optJSONArray("plans");

                if (plansJSONArray != null) {

                    ActiveAndroid.beginTransaction();
                    try {
                        // Loop through all the plans
                        for (int i = 0; i < plansJSONArray.length(); i++) {
                            JSONObject curObject = plansJSONArray.optJSONObject(i);

                            // parse the plan, its invitees and contacts out into the db:
                            saveAPlanFromServer(curObject);
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    dwsPlansInterface.onFinishGetPlans(true);
                }
                else {
                    dwsPlansInterface.onFinishGetPlans(false);
                }

            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                Log.e(TAG, responseString);
            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObject) {

                Log.e(TAG, "HTTP Status Code:" + statusCode);
                if (jsonObject != null) {
                    Log.e(TAG, jsonObject.toString());
                }
            }
        };

        // With synchroniousWriteToDB the handler, including its DB transaction, runs on the
        // calling thread before getPlans returns. The network call then blocks that thread, so it
        // cannot be the Android main thread.
        if (!synchroniousWriteToDB) {
            DWSRestClient.post(context, DWSRestClient.GET_PLANS, jsonParams, jsonHttpResponseHandler);
        }
        // If we want to utilize synchronious writes we just set it up to go through a sync http client
        // this will not spawn an asynchronious task and wait for it to come back, rather it just blocks
        else {
            DWSRestClient.postSynchronous(context, DWSRestClient.GET_PLANS, jsonParams, jsonHttpResponseHandler);
        }

    }

    /********************
     * RESPOND TO INVITE *
     *******************/
    public static void setupRespondPlan(long plan_id, int accepted, final DWSPlansInterface dwsPlansInterface,
            Context context, final int previous_state, final Invitee invitee) {

        try {

            JSONObject jsonObject = new JSONObject();
            Me me = new Select().from(Me.class).executeSingle();
            jsonObject.put("user_id", me.user.user_id);
            jsonObject.put("session_id", me.session_id);
            jsonObject.put("name", me.user.first_name + " " + me.user.last_name);
            jsonObject.put("plan_id", plan_id);
            jsonObject.put("accepted", accepted);

            respondPlan(jsonObject, dwsPlansInterface, context, previous_state, invitee);

        } catch (JSONException e) {
            // A JSONException here is only printed and no callback fires, so the caller is not
            // notified.
            e.printStackTrace();
        }

    }

    public static void respondPlan(JSONObject jsonParams, final DWSPlansInterface dwsPlansInterface, Context context,
            final int previous_state, final Invitee invitee) throws JSONException {

        // previous_state and invitee are handed back unchanged in every callback. The local
        // Invitee is not modified here.
        DWSRestClient.post(context, DWSRestClient.RESPOND_PLAN, jsonParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());

                Log.d(TAG, "Calling onFinishUpdatePlanRequest");

                // Save the plan message thread object

                DWSMessages.savePlanMessageThread(jsonObject.optJSONObject("plan_thread"));

                dwsPlansInterface.onFinishRespondPlanRequest(true, previous_state, invitee);
            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                Log.e(TAG, responseString);

                dwsPlansInterface.onFinishRespondPlanRequest(false, previous_state, invitee);
            }

            // If something goes wrong everything goes through here
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObject) {

                Log.e(TAG, "HTTP Status Code:" + statusCode);
                if (jsonObject != null) {
                    Log.e(TAG, jsonObject.toString());
                }

                dwsPlansInterface.onFinishRespondPlanRequest(false, previous_state, invitee);
            }

        });

    }

}
