/*
 * Syncs message threads and their messages between the server and the local ActiveAndroid
 * database. Each public setup method reads the stored Me row for the user id and session id, adds
 * its own parameters to a JSONObject and hands it to a request method that posts through
 * DWSRestClient. The response handlers upsert thread and message rows keyed on server ids, then
 * report through DWSMessagesInterface. Referenced plans and users must already be stored locally,
 * or the thread or message that names them is skipped or saved without them. Provisions returned
 * by the server are kept per thread and, for the thread list, through ZensarelApp, and are sent
 * back on the next request.
 */
package com.zensarel.async_http;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.messages.Message;
import com.zensarel.activeandroid_db.IndividualMessage;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessage;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.User;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; everything it touches lives in database rows or in the provisions
 * stored through ZensarelApp, so all methods are static.
 */
public class DWSMessages {

    /**
     * Log tag shared by every log line in this class.
     */
    public static final String TAG = "DWS_MESSAGES";

    /**
     * Upserts the one PlanMessageThread row of the plan named by the JSON "plan" field and returns
     * it. It returns null and saves nothing when the JSON is null or the plan is not stored
     * locally. The lookup uses the local plan row's id rather than a server thread id, so each
     * plan has at most one thread row. Used by createMessageThread for single threads and by
     * getMessageThreads for the thread list.
     */
    public static PlanMessageThread savePlanMessageThread(JSONObject message_thread_json_object) {
        //Preconditions
        if(message_thread_json_object == null) {
            Log.i(TAG, "Plan message thread object is null");
            return null;
        }

        // "plan" holds the server plan id matched against plan_id; optLong gives 0 when the key is
        // missing, so then only a plan with plan_id 0 would match.
        Plan plan = new Select().from(Plan.class).where("plan_id = ?",
                message_thread_json_object.optLong("plan")).executeSingle();
        if(plan == null) {
            Log.e(TAG, "Plan does not exist on phone with id: " +
                    message_thread_json_object.optLong("plan"));
            return null;
        }

        //Create or modify planMessageThread object
        PlanMessageThread planMessageThread = new Select().from(PlanMessageThread.class).where(
                "plan = ?", plan.getId()).executeSingle();
        // A new thread starts at provision 0, which setupGetMessagesForThread sends on its first
        // fetch; an existing row keeps its stored provision so later fetches continue from it.
        if(planMessageThread == null) {
            Log.d(TAG, "Plan message thread doesn't exist yet for plan: " + plan.plan_id);
            planMessageThread = new PlanMessageThread();
            planMessageThread.provision = 0;
        }
        planMessageThread.plan = plan;
        planMessageThread.most_recent_message = message_thread_json_object.optString("most_recent_message");
        // optInt gives 0 when "thread_read" is missing.
        planMessageThread.thread_read = message_thread_json_object.optInt("thread_read");
        //Save the most recent user if possible
        if(message_thread_json_object.opt("most_recent_user") == null) {
            // opt returns Java null only for a missing key; an explicit JSON null is
            // JSONObject.NULL and takes the else branch, where optLong yields 0 for the lookup.
            planMessageThread.most_recent_user = null;
        }
        else {
            //Look for the user object
            User most_recent_user = new Select().from(User.class).where("user_id = ?",
                    message_thread_json_object.optLong("most_recent_user")).executeSingle();
            // The thread is still saved when the user is unknown locally; most_recent_user is then
            // set to null below.
            if(most_recent_user == null) {
                Log.i(TAG, "most recent user does not exist: " +
                        message_thread_json_object.optLong("most_recent_user"));
            }
            planMessageThread.most_recent_user = most_recent_user;
        }
        planMessageThread.created = message_thread_json_object.optString("created");
        planMessageThread.last_updated = message_thread_json_object.optString("last_updated");
        // Numeric copy of last_updated, parsed by ZensarelApp from the server's date string.
        planMessageThread.milliseconds = ZensarelApp.getMillisecondsForStringDate(
                planMessageThread.last_updated);
        // ActiveAndroid save inserts a new row or updates the existing one.
        planMessageThread.save();

        return planMessageThread;
    }

    /**
     * Upserts an IndividualMessageThread keyed on the server thread id in "id" and returns it.
     * Unlike the plan version, it returns null and saves nothing when either participant is not
     * stored locally. The row returned on success is the one already saved here.
     */
    private static IndividualMessageThread saveIndividualMessageThread(JSONObject
                                                                           message_thread_json_object) {
        //Preconditions
        if(message_thread_json_object == null) {
            Log.e(TAG, "Individual message thread object is null");
            return null;
        }

        //Create or modify the individualmessageThread object
        IndividualMessageThread individualMessageThread = new Select().from(IndividualMessageThread.
                class).where("thread_id = ?", message_thread_json_object.optLong("id")).
                executeSingle();
        // New individual threads also start at provision 0, the value first sent by
        // setupGetMessagesForThread.
        if(individualMessageThread == null) {
            Log.d(TAG, "Idv message thread does not exist yet for friends:" +
                    message_thread_json_object.optLong("id"));
            individualMessageThread = new IndividualMessageThread();
            individualMessageThread.provision = 0;
        }

        //Look up both users
        User user1 = new Select().from(User.class).where("user_id = ?", message_thread_json_object
                .optLong("user1")).executeSingle();
        // Returning here leaves any existing row exactly as it was and discards a new unsaved row.
        if(user1 == null) {
            Log.e(TAG, "user1 doesn't exist: " + message_thread_json_object.optLong("user1"));
            return null;
        }
        User user2 = new Select().from(User.class).where("user_id = ?", message_thread_json_object
                .optLong("user2")).executeSingle();
        if(user2 == null) {
            Log.e(TAG, "user2 doesn't exist: " + message_thread_json_object.optLong("user2"));
            return null;
        }

        // Fields are only assigned after both users are found, so a failed lookup never leaves a
        // half-updated object saved.
        individualMessageThread.thread_id = message_thread_json_object.optLong("id");
        individualMessageThread.user1 = user1;
        individualMessageThread.user2 = user2;
        individualMessageThread.most_recent_message = message_thread_json_object.optString(
                "most_recent_message");
        individualMessageThread.thread_read = message_thread_json_object.optInt("thread_read");
        //Save the most recent user if possible
        if(message_thread_json_object.opt("most_recent_user") == null) {
            individualMessageThread.most_recent_user = null;
        }
        else {
            long most_recent_user_id = message_thread_json_object.optLong("most_recent_user");
            // The most recent user is resolved only against the two participants, with no database
            // lookup. If it matches neither, the field is not assigned and keeps its previous
            // value on an existing row.
            if(user1.user_id == most_recent_user_id) {
                individualMessageThread.most_recent_user = user1;
            }
            else if(user2.user_id == most_recent_user_id) {
                individualMessageThread.most_recent_user = user2;
            }
            else {
                Log.i(TAG, "most recent user is not part of thread: " + message_thread_json_object
                        .optLong("most_recent_user"));
            }
        }
        individualMessageThread.created = message_thread_json_object.optString("created");
        individualMessageThread.last_updated = message_thread_json_object.optString("last_updated");
        // Same derivation as for plan threads: milliseconds is parsed from the last_updated
        // string.
        individualMessageThread.milliseconds = ZensarelApp.getMillisecondsForStringDate(individualMessageThread.last_updated);
        individualMessageThread.save();

        return individualMessageThread;
    }

    /**
     * Requests creation of a plan thread or a friend thread. is_plan_thread decides which of
     * plan_id or friend_id is sent, and the other argument is ignored. Requires a stored Me row
     * whose user is set.
     */
    public static void setupCreateMessageThread(long plan_id, long friend_id,
                                                boolean is_plan_thread,
                                                DWSMessagesInterface dwsMessagesInterface,
                                                Context context) {
        //Prepare the JSON object
        try {
            JSONObject params = new JSONObject();

            Me me = new Select().from(Me.class).executeSingle();

            params.put("user_id", me.user.user_id);
            params.put("session_id", me.session_id);

            if(is_plan_thread) {
                params.put("plan_id", plan_id);
            }
            else {
                params.put("friend_id", friend_id);
            }

            // The post is asynchronous; the result arrives only through
            // onFinishCreateMessageThread.
            createMessageThread(params, context, dwsMessagesInterface);
        }
        catch (JSONException e) {
            Log.e(TAG, "Json exception");
            e.printStackTrace();
        }
    }

    // Used to create a message thread
    private static void createMessageThread(JSONObject params, Context context,
                                            final DWSMessagesInterface dwsMessagesInterface) throws
            JSONException {
        // Each branch of this handler ends in exactly one onFinishCreateMessageThread call.
        DWSRestClient.post(context, DWSRestClient.CREATE_THREAD, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, response.toString());
                        PlanMessageThread planMessageThread =  null;
                        IndividualMessageThread individualMessageThread = null;
                        // The save runs inside an ActiveAndroid transaction, committed by
                        // setTransactionSuccessful before endTransaction.
                        ActiveAndroid.beginTransaction();
                        //Determine if the created thread was a plan thread or individual thread
                        if(response.has("plan")) {
                            // A response carrying a "plan" key is treated as a plan thread;
                            // anything else is treated as an individual thread.
                            planMessageThread = savePlanMessageThread(response);
                        }
                        else {
                            individualMessageThread = saveIndividualMessageThread(response);
                        }
                        ActiveAndroid.setTransactionSuccessful();
                        ActiveAndroid.endTransaction();
                        // Exactly one of the two threads is non-null, or both are null when the
                        // save returned null because of an unknown plan or user; success is true
                        // in every case, so callers must handle that.
                        dwsMessagesInterface.onFinishCreateMessageThread(true, planMessageThread,
                                individualMessageThread);
                    }

                    // This overload receives a non-JSON error body; the next one receives a JSON
                    // error body. Both report failure with no threads.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res,
                                          Throwable t) {
                        Log.e(TAG, "HTTP Status Code:" + statusCode);
                        Log.e(TAG, res);
                        dwsMessagesInterface.onFinishCreateMessageThread(false, null, null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t,
                                          JSONObject error) {
                        Log.e(TAG, "HTTP Status Code:" + statusCode);
                        if(error != null) {
                            Log.e(TAG, error.toString());
                        }
                        dwsMessagesInterface.onFinishCreateMessageThread(false, null, null);
                    }
                }
        );
    }

    /**
     * Sends the plan and individual provisions last stored by getMessageThreads, together with the
     * session. Without a stored Me row whose user is set, nothing is sent and no callback is made.
     */
    public static void setupGetMessageThreads(Context context,
                                              DWSMessagesInterface dwsMessagesInterface, boolean
                                                      is_synchronous) {
        //Prepare the JSON object
        try {
            // Parameters are built here and sent by getMessageThreads.
            JSONObject params = new JSONObject();

            Me me = new Select().from(Me.class).executeSingle();
            // With no user signed in (e.g. a push after logout) nothing is fetched.
            if(me == null || me.user == null) {
                Log.e(TAG, "Me is null, so message threads are not fetched");
                return;
            }

            params.put("user_id", me.user.user_id);
            params.put("session_id", me.session_id);
            // Both provisions are the values stored from the last successful thread fetch, sent
            // back so the server can compare against them.
            params.put("plan_provision", ZensarelApp.getMessageThreadsPlanProvision(context));
            params.put("individual_provision", ZensarelApp.getMessageThreadsIndividualProvision
                    (context));

            // is_synchronous only selects the blocking or asynchronous client; the response
            // handling is the same.
            getMessageThreads(params, context, dwsMessagesInterface, is_synchronous);
        }
        catch (JSONException e) {
            Log.e(TAG, "Json exception when trying to get message threads");
            e.printStackTrace();
        }
    }

    /**
     * Posts prebuilt params and saves every returned thread. Individual threads are saved before
     * plan threads, with no transaction around them. The new provisions are stored only after all
     * threads are processed, and onFinishGetMessageThreads is called only on success. Failures are
     * only logged, so callers get no callback then.
     */
    public static void getMessageThreads(JSONObject params, final Context context, DWSMessagesInterface
            dwsMessagesInterface, boolean is_synchronous) throws JSONException {
        JsonHttpResponseHandler response_handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, response.toString());
                //Save and sync all message threads returned in this response, errors saving will
                //  be logged.
                JSONArray individual_message_threads = response.optJSONArray(
                        "individual_threads");
                if(individual_message_threads != null) {
                    // optJSONObject gives null for a non-object entry, and the save methods log
                    // and return null for it, so one bad entry does not stop the loop.
                    for(int ii = 0; ii < individual_message_threads.length(); ++ii) {
                        saveIndividualMessageThread(individual_message_threads.optJSONObject(ii));
                    }
                }
                JSONArray plan_message_threads = response.optJSONArray("plan_threads");
                if(plan_message_threads != null) {
                    for(int ii = 0; ii < plan_message_threads.length(); ++ii) {
                        savePlanMessageThread(plan_message_threads.optJSONObject(ii));
                    }
                }

                //Store the new provisions
                ZensarelApp.storeMessageThreadsIndividualProvision(context,
                        response.optString("individual_provision"));
                // Provisions are stored even when some threads in this response could not be saved
                // because their plan or users were unknown.
                ZensarelApp.storeMessageThreadsPlanProvision(context,
                        response.optString("plan_provision"));

                // The callback carries no data; the saved rows are in the database.
                dwsMessagesInterface.onFinishGetMessageThreads();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res,
                                  Throwable t) {
                // No callback is made on failure, so the caller is never told this fetch ended.
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                Log.e(TAG, res);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t,
                                  JSONObject error) {
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                if(error != null) {
                    Log.e(TAG, error.toString());
                }
            }
        };
        // postSynchronous blocks the calling thread until the handler has run; post returns at
        // once.
        if(is_synchronous) {
            DWSRestClient.postSynchronous(context, DWSRestClient.GET_THREADS, params,
                response_handler);
        }
        else {
            DWSRestClient.post(context, DWSRestClient.GET_THREADS, params, response_handler);
        }
    }

    /**
     * Fetches messages for one thread. previous chooses the mode: 0 sends the thread's stored
     * provision and 1 sends last_message_id. Any other value returns without a request or
     * callback. The plan thread is checked first, and if both threads are null nothing is sent.
     * Example: previous 1, last_message_id 42, a thread of plan 7 gives {user_id, session_id,
     * plan: 7, previous: 1, last_message_id: 42}.
     */
    public static void setupGetMessagesForThread(final Context context, final DWSMessagesInterface
            dwsMessagesInterface, final long previous, final long last_message_id, final
                                                 PlanMessageThread planMessageThread, final
                                                 IndividualMessageThread individualMessageThread) {
        //Prepare the JSON object
        try {
            JSONObject params = new JSONObject();

            Me me = new Select().from(Me.class).executeSingle();

            params.put("user_id", me.user.user_id);
            params.put("session_id", me.session_id);
            if(planMessageThread != null) {
                // Plan threads are addressed by the server plan id, not by a thread id.
                params.put("plan", planMessageThread.plan.plan_id);
                params.put("previous", previous);
                if(previous == 0) {
                    params.put("provision", planMessageThread.provision);
                }
                else if(previous == 1) {
                    params.put("last_message_id", last_message_id);
                }
                else {
                    // Returns from inside the try, so an unknown mode ends silently with no
                    // callback.
                    return;
                }
                getMessagesForThread(params, context, dwsMessagesInterface, planMessageThread,
                        null);
            }
            else if(individualMessageThread != null) {
                // Individual threads are addressed by their server thread_id.
                params.put("ind_thread", individualMessageThread.thread_id);
                params.put("previous", previous);
                if(previous == 0) {
                    params.put("provision", individualMessageThread.provision);
                }
                else if(previous == 1) {
                    params.put("last_message_id", last_message_id);
                }
                else {
                    return;
                }
                // The thread passed here is the one the response handler writes the messages and
                // provision into.
                getMessagesForThread(params, context, dwsMessagesInterface, null,
                        individualMessageThread);
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Got a json exception trying to setup get messages for thread");
            e.printStackTrace();
        }
    }

    /**
     * Posts the fetch and, on success, saves the provision and messages into whichever thread was
     * passed, inside one transaction. It then reports the count and whether to keep paging.
     * Failures are only logged, with no callback.
     */
    private static void getMessagesForThread(final JSONObject params, final Context context,
                                             final DWSMessagesInterface dwsMessagesInterface,
                                             final PlanMessageThread planMessageThread,
                                             final IndividualMessageThread individualMessageThread)
            throws JSONException
    {
        //Send the request
        DWSRestClient.post(context, DWSRestClient.GET_MESSAGES, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, response.toString());
                        // Stays 0 if neither thread was given.
                        int num_messages = 0;

                        //Parse the messages and store new thread provisions
                        ActiveAndroid.beginTransaction();
                        if(planMessageThread != null) {
                            num_messages = handlePlanMessageGet(planMessageThread, response);
                        }
                        else if(individualMessageThread != null) {
                            num_messages = handleIndividualMessageGet(individualMessageThread,
                                    response);
                        }
                        ActiveAndroid.setTransactionSuccessful();
                        ActiveAndroid.endTransaction();

                        // previous is read back from the params that were sent, since the handler
                        // keeps a reference to them.
                        long previous = params.optLong("previous");
                        //Previous == 1 is used to determine if more messages should be requested,
                        //  which is also only the case if they requested the messages for a
                        //  specific previous message id (the most recent message).
                        boolean more_messages_to_get = false;
                        // The flag depends only on the mode, not on how many messages came back:
                        // previous 0 gives false, while previous 1 gives true even when
                        // num_messages is 0.
                        if(previous == 1) {
                            more_messages_to_get = true;
                        }
                        dwsMessagesInterface.onFinishGetMessagesForThread(num_messages,
                                more_messages_to_get);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t)
                    {
                        Log.e(TAG, "HTTP Status Code:" + statusCode);
                        Log.e(TAG, res);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject
                            error)
                    {
                        Log.e(TAG, "HTTP Status Code:" + statusCode);
                        if(error != null) {
                            Log.e(TAG, error.toString());
                        }
                    }
                }
        );
    }

    //Stores the new provision and all messages returned in the PlanMessageThread object.
    //  Returns the total number of messages saved.  Errors are logged.
    private static int handlePlanMessageGet(PlanMessageThread planMessageThread, JSONObject
            response) {
        //Handle storing the thread provision change
        if(response.has("provision")) {
            // The provision is replaced only when the response carries one; otherwise the stored
            // provision is kept for the next fetch.
            planMessageThread.provision = response.optLong("provision");
            planMessageThread.save();
        }

        // Counts array entries, not successful saves.
        int num_messages_saved = 0;
        //Save the messages returned
        JSONArray messages = response.optJSONArray("messages");
        if(messages != null) {
            for(int ii = 0; ii < messages.length(); ++ii) {
                // Incremented before the save, so entries that fail (null or unknown author) still
                // count: three entries with one unknown author return 3.
                num_messages_saved++;
                // false because fetched messages need no Message objects; the rows are read from
                // the database instead.
                savePlanMessage(messages.optJSONObject(ii), planMessageThread, false);
            }
        }
        return num_messages_saved;
    }

    //Stores the new provision and all messages returned in the IndividualMessageThread object.
    //  Returns the total number of messages saved.  Errors are logged.
    private static int handleIndividualMessageGet(IndividualMessageThread
                                                              individualMessageThread, JSONObject
            response) {
        //Handle the thread provision change
        if(response.has("provision")) {
            // Same rule as for plan threads: the provision changes only when the response carries
            // one.
            individualMessageThread.provision = response.optLong("provision");
            individualMessageThread.save();
        }

        int num_messages_saved = 0;
        //Save the messages returned
        JSONArray messages = response.optJSONArray("messages");
        if(messages != null) {
            for(int ii = 0; ii < messages.length(); ++ii) {
                // Counts every entry, including ones whose save fails, just as in
                // handlePlanMessageGet.
                num_messages_saved++;
                saveIndividualMessage(messages.optJSONObject(ii), individualMessageThread, false);
            }
        }
        return num_messages_saved;
    }

    /**
     * Upserts a PlanMessage keyed on the server message id and links it to the given thread. The
     * row is saved only when its author is stored locally; otherwise nothing is saved and null is
     * returned. With also_create_message_object true, a Message built from the saved row is
     * returned; with false the result is null even after a save.
     */
    private static Message savePlanMessage(JSONObject message_json_object, PlanMessageThread
            planMessageThread, boolean also_create_message_object) {
        Message message = null;

        //Check parameters
        if(message_json_object == null) {
            return message;
        }

        //Create or modify PlanMessage object
        PlanMessage planMessage = new Select().from(PlanMessage.class).where("message_id = ?",
                message_json_object.optLong("id")).executeSingle();
        // A message not yet stored gets a new row; a known id updates the existing one.
        if(planMessage == null) {
            Log.d(TAG, "Plan message doesn't exist yet for id: " + message_json_object.optLong(
                    "id"));
            planMessage = new PlanMessage();
        }
        // The thread link is reassigned on each upsert, so an existing row is attached to the
        // thread passed in.
        planMessage.plan_message_thread = planMessageThread;
        planMessage.message_id = message_json_object.optLong("id");
        planMessage.message = message_json_object.optString("message");
        planMessage.created = message_json_object.optString("created");
        User user = new Select().from(User.class).where("user_id = ?", message_json_object.
                optLong("user_id")).executeSingle();
        // The in-memory object already holds the new fields, but without a known author it is
        // never saved.
        if(user == null) {
            Log.e(TAG, "User does not exist for message: " + message_json_object.optLong("id"));
        }
        else {
            planMessage.user = user;
            planMessage.save();
            if(also_create_message_object) {
                message = new Message();
                message.message_id = planMessage.message_id;
                message.message = planMessage.message;
                message.user = planMessage.user;
                // The Message time is parsed from the server's created string.
                message.milliseconds = ZensarelApp.getMillisecondsForStringDate(planMessage.created);
            }
        }
        return message;
    }

    /**
     * Same upsert as savePlanMessage, for IndividualMessage rows linked to an individual thread:
     * saved only with a locally known author, returning a Message only when asked.
     */
    private static Message saveIndividualMessage(JSONObject message_json_object,
                                                 IndividualMessageThread individualMessageThread,
                                                 boolean also_create_message_object) {
        Message message = null;

        if(message_json_object == null) {
            return message;
        }

        //Create or Modify IndividualMessage object
        IndividualMessage individualMessage = new Select().from(IndividualMessage.class).where(
                "message_id = ?", message_json_object.optLong("id")).executeSingle();
        // A message not yet stored gets a new row; a known id updates the existing one.
        if(individualMessage == null) {
            Log.d(TAG, "Ind message doesn't exist yet for id: " + message_json_object.optLong(
                    "id"));
            individualMessage = new IndividualMessage();
        }
        individualMessage.individual_message_thread = individualMessageThread;
        individualMessage.message_id = message_json_object.optLong("id");
        individualMessage.message = message_json_object.optString("message");
        individualMessage.created = message_json_object.optString("created");
        User user = new Select().from(User.class).where("user_id = ?", message_json_object.
                optLong("user_id")).executeSingle();
        // Without a known author nothing is saved and null is returned.
        if(user == null) {
            Log.e(TAG, "User does not exist for message: " + message_json_object.optLong("id"));
        }
        else {
            individualMessage.user = user;
            individualMessage.save();
            if(also_create_message_object) {
                message = new Message();
                message.message_id = individualMessage.message_id;
                message.message = individualMessage.message;
                message.user = individualMessage.user;
                message.milliseconds = ZensarelApp.getMillisecondsForStringDate(individualMessage
                        .created);
            }
        }
        return message;
    }

    /**
     * Sends one message to a thread. The plan thread takes priority, and the plan's server id is
     * sent rather than a thread id. If both threads are null, the request goes without any thread
     * id and the response handler reports failure. Requires a stored Me row whose user is set.
     */
    public static void setupSendMessageToThread(Context context, DWSMessagesInterface
            dwsMessagesInterface, PlanMessageThread planMessageThread, IndividualMessageThread
                                                        individualMessageThread, String message) {
        try {
            //Build the request
            JSONObject params = new JSONObject();

            Me me = new Select().from(Me.class).executeSingle();

            params.put("user_id", me.user.user_id);
            params.put("session_id", me.session_id);
            if(planMessageThread != null) {
                params.put("plan_id", planMessageThread.plan.plan_id);
            }
            else if(individualMessageThread != null) {
                // Individual threads are addressed by their server thread_id.
                params.put("ind_thread", individualMessageThread.thread_id);
            }
            params.put("message", message);

            //Send the request
            sendMessageToThread(params, context, dwsMessagesInterface, planMessageThread,
                    individualMessageThread);
        }
        catch (JSONException e) {
            Log.e(TAG, "Got json exception while setting up send message");
            e.printStackTrace();
        }
    }

    /**
     * On success, saves every message in the response's "messages" array and returns Message
     * objects for them. The last saved message becomes the thread's summary.
     * onFinishSendMessage(true, ...) is called only when at least one message was saved, and HTTP
     * failures report false with a null list.
     */
    private static void sendMessageToThread(JSONObject params, Context context, final
            DWSMessagesInterface dwsMessagesInterface, final PlanMessageThread
                                                    planMessageThread, final
                                                    IndividualMessageThread individualMessageThread)
            throws JSONException {
        DWSRestClient.post(context, DWSRestClient.SEND_MESSAGE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, response.toString());

                //Determine to handle as plan or individual message
                if(planMessageThread != null) {
                    // The server answers with an array of messages rather than a single one.
                    JSONArray messages = response.optJSONArray("messages");
                    if(messages == null) {
                        // No callback is made on this path or when no message in the array was saved.
                        Log.e(TAG, "No messages returned from send");
                    }
                    else {
                        //Save all messages to database and create a list of new Message objects
                        List<Message> new_messages = new ArrayList<>();
                        for(int ii = 0; ii < messages.length(); ++ii) {
                            // true so each saved row also yields a Message for the callback.
                            Message new_message = savePlanMessage(messages.optJSONObject(ii),
                                    planMessageThread, true);
                            // A message that was not saved (e.g. its author is unknown) is left out.
                            if(new_message != null) {
                                new_messages.add(new_message);
                            }
                        }

                        //Successful message send & save was performed, update the thread
                        if(new_messages.size() == 0) {
                            Log.e(TAG, "No messages saved from send");
                        }
                        else {
                            // The last saved message becomes the thread's most recent message and sender.
                            planMessageThread.most_recent_message = new_messages.get(new_messages
                                    .size() - 1).message;
                            // Summary fields come from the last saved entry. Example: three
                            // entries whose last has an unknown author leave the second entry as
                            // the summary.
                            planMessageThread.most_recent_user = new_messages.get(new_messages
                                    .size() - 1).user;
                            //Use the current greenwich/zulu time as the thread's last update,
                            //  since this is the most recent message received.
                            planMessageThread.milliseconds = ZensarelApp
                                    .getMillisecondsRightNowGMT();
                            // last_updated is formatted from the same milliseconds, so the string
                            // and number describe the same instant. The messages' own created
                            // times are not used for the thread.
                            planMessageThread.last_updated = ZensarelApp.RECEIVE_DATE_FORMAT
                                    .format(planMessageThread.milliseconds);
                            // Saved outside any transaction, after the message rows.
                            planMessageThread.save();

                            //Update the UI
                            dwsMessagesInterface.onFinishSendMessage(true, new_messages);
                        }
                    }
                }
                else if(individualMessageThread != null) {
                    // Same flow as the plan branch, for an individual thread.
                    JSONArray messages = response.optJSONArray("messages");
                    if(messages == null) {
                        Log.e(TAG, "No messages returned from send");
                    }
                    else {
                        //Save all messages to the database and create a list of new Message objects
                        List<Message> new_messages = new ArrayList<>();
                        // true so each saved row also yields a Message for the callback.
                        for(int ii = 0; ii < messages.length(); ++ii) {
                            Message new_message = saveIndividualMessage(messages.optJSONObject(ii),
                                    individualMessageThread, true);
                            // A message that was not saved (e.g. its author is unknown) is left out.
                            if(new_message != null) {
                                new_messages.add(new_message);
                            }
                        }

                        //Successfully sent message & saved, update the thread
                        if(new_messages.size() == 0) {
                            Log.e(TAG, "No messages saved from send");
                        }
                        else {
                            // The last saved message becomes the thread's most recent message and sender.
                            individualMessageThread.most_recent_message = new_messages.get
                                    (new_messages.size() - 1).message;
                            // Summary fields come from the last saved entry.
                            individualMessageThread.most_recent_user = new_messages.get(new_messages
                                    .size() - 1).user;
                            //Use the current greenwich/zulu time as the thread's last update,
                            //  since this is the most recent message received.
                            individualMessageThread.milliseconds = ZensarelApp
                                    .getMillisecondsRightNowGMT();
                            // Logs last_updated before and after it is replaced with the current
                            // GMT time.
                            Log.i(TAG, "Last updated before: " + individualMessageThread
                                    .last_updated);
                            individualMessageThread.last_updated = ZensarelApp.RECEIVE_DATE_FORMAT
                                    .format(individualMessageThread.milliseconds);
                            Log.i(TAG, "Last updated after: " + individualMessageThread
                                    .last_updated);
                            // Saved outside any transaction, after the message rows.
                            individualMessageThread.save();

                            //Update the UI
                            dwsMessagesInterface.onFinishSendMessage(true, new_messages);
                        }
                    }
                }
                else {
                    // Reached only when both thread arguments were null; this is the one
                    // success-status path that reports failure.
                    Log.e(TAG, "Neither thread object was not null");
                    dwsMessagesInterface.onFinishSendMessage(false, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                Log.e(TAG, res);
                // Both failure overloads report false with a null list, so callers must not read
                // the list on failure.
                dwsMessagesInterface.onFinishSendMessage(false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject error)
            {
                Log.e(TAG, "HTTP Status Code:" + statusCode);
                if(error != null) {
                    Log.e(TAG, error.toString());
                }
                dwsMessagesInterface.onFinishSendMessage(false, null);
            }
        });
    }
}
