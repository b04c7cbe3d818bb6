/*
 * Handles GCM pushes delivered through a wakeful broadcast and turns them into local refreshes and
 * notifications. onHandleIntent stores the push extras and type in instance fields; plan pushes
 * then fetch the signed-in user's plans and message pushes fetch message threads, each request
 * getting this service as its callback. onFinishGetPlans posts the plan notification, and
 * onFinishGetMessageThreads sends an in-app ordered broadcast carrying the thread extras, so both
 * callbacks depend on the fields set for the current push. Pushes without a type get a generic
 * notification straight away, and onHandleIntent ends by releasing the wake lock.
 */
package com.zensarel.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.messages.Message;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.async_http.DWSMessages;
import com.zensarel.async_http.DWSMessagesInterface;
import com.zensarel.async_http.DWSPlans;
import com.zensarel.async_http.DWSPlansInterface;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService
        implements DWSPlansInterface, DWSMessagesInterface {
    /**
     * Key in the push payload holding the notification body text, used for plan and untyped
     * pushes.
     */
    public static final String NOTIF_MESSAGE = "message";

    /**
     * Keys read from the push payload; THREAD_ID, TITLE, SUB_TITLE and IS_PLAN_THREAD are also the
     * extra names put on the outgoing intents.
     */
    public static final String TYPE = "acme-type";
    public static final String PLAN_ID = "acme-plan_id";
    public static final String THREAD_ID = "acme-thread_id";
    public static final String TITLE = "acme-title";
    public static final String SUB_TITLE = "acme-subtitle";
    public static final String WAKE_LOCK_ID = "wakelock_id";
    public static final String IS_PLAN_THREAD = "is_plan_thread";

    /**
     * Values of the TYPE key: the two message kinds set is_plan_thread before a thread fetch,
     * while the three plan kinds start a plan fetch.
     */
    public static final String PLAN_MESSAGE = "message-plan";
    public static final String INDIVIDUAL_MESSAGE = "message-individual";

    public static final String RECEIVING_PLAN = "plan-new";
    public static final String UPDATING_PLAN = "plan-update";
    public static final String RESPONDING_PLAN = "plan-respond";

    /**
     * Action of the ordered broadcast sent once message threads are fetched, limited to this app's
     * package.
     */
    public static final String GOT_MESSAGE_PUSH = "com.zensarel.zensarel.GOT_MESSAGE_PUSH";

    private static NotificationManager mNotificationManager;
    private static final String TAG = "GCM_INTENT_SERVICE";
    /**
     * Used as the notification id; typed pushes overwrite it with the wake lock id from the
     * extras, while untyped pushes keep whatever an earlier intent left, starting at 1.
     */
    private int wakelock_id = 1;
    /**
     * Per-push state written in onHandleIntent and its helpers and read back by the fetch
     * callbacks, so each value must be set before the matching request is started.
     */
    private String type;
    private long plan_id;
    private boolean is_plan_thread;
    private long thread_id;
    private Bundle extras;
    private String subTitle;
    public String title;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        Log.i(TAG,"Received: "+extras.toString());

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize. *
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());
                type = extras.getString(TYPE);
                if (type != null) { //if new message will be tagged with acme-type
                    // Any non-null type outside these five values is only logged, with no fetch
                    // and no notification.
                    if (type.equals(RECEIVING_PLAN) || type.equals(UPDATING_PLAN) || type.equals(RESPONDING_PLAN)) {
                        sendPlanNotification();
                    } else if (type.equals(PLAN_MESSAGE)) {
                        // Set before fetching because onFinishGetMessageThreads reads it to tag
                        // the broadcast.
                        is_plan_thread = true;
                        sendMessageNotification();
                    } else if (type.equals(INDIVIDUAL_MESSAGE)) {
                        is_plan_thread = false;
                        sendMessageNotification();
                    }
                } else {
                    Log.e(TAG, "Type not found");
                    //send fall through message in case server notification does not have type
                    sendGeneralNotification(extras.getString(NOTIF_MESSAGE));
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Fallback notification for pushes without a type, titled "Zensarel" and opening the app with
     * no extras.
     */
    private void sendGeneralNotification(String msg) {
        // Shows the payload text at once, with no server fetch beforehand.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent goToZensarelActivity = new Intent(GcmIntentService.this, ZensarelActivity.class);
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No action or extras are set, so every general notification shares one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(GcmIntentService.this, 0, goToZensarelActivity, 0);
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(600); /* Vibrate for 600 milliseconds */

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.ic_make_plans_white)
                        .setContentTitle("Zensarel")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        // The id comes from the field, so an untyped push replaces any notification last posted
        // under that id.
        mNotificationManager.notify(wakelock_id, mBuilder.build());
    }

    private void sendPlanNotification() {
        // PLAN_ID arrives as a decimal string, so "17" gives 17; parseLong throws on null or
        // non-numeric text.
        plan_id = Long.parseLong(extras.getString(PLAN_ID));
        Log.i(TAG,"got notification for plan_id: "+plan_id);
        // The wake lock id stored by the wakeful receiver becomes the notification id; if the key
        // is absent, getInt yields 0.
        wakelock_id = extras.getInt("android.support.content.wakelockid");
        // The notification itself is posted only in onFinishGetPlans, after the fetch reports
        // back.
        updatePlansSynchronous();
    }

    private void sendMessageNotification() {
        // THREAD_ID follows the same decimal-string rule as PLAN_ID.
        thread_id = Long.parseLong(extras.getString(THREAD_ID));
        Log.i(TAG,"got notification for thread_id: "+thread_id);

        wakelock_id = extras.getInt("android.support.content.wakelockid");
        title = extras.getString(TITLE);
        subTitle = extras.getString(SUB_TITLE);

        // Title and subtitle are kept in fields rather than shown now; onFinishGetMessageThreads
        // forwards them once the threads are refreshed.
        DWSMessages.setupGetMessageThreads(getApplicationContext(), this, true);
    }

    //*************************GET PLANS KEY A******************************
    private void updatePlansSynchronous() {
        try {
            // Reads the single stored Me row for the session credentials sent with the request.
            JSONObject params = new JSONObject();
            Me me = new Select()
                    .from(Me.class)
                    .executeSingle();
            // With no user signed in (e.g. after logout) there are no plans to fetch or notify.
            if (me == null || me.user == null) {
                Log.e(TAG, "Me is null, so the plan push is dropped");
                return;
            }

            params.put("user_id", me.user.user_id);
            params.put("session_id", me.session_id);
            params.put("provision", ZensarelApp.getPlanProvision(getApplicationContext()));
            // Passes this service as the DWSPlansInterface callback, so the result comes back
            // through onFinishGetPlans.
            DWSPlans.getPlans(params, getApplicationContext(), this, true);
        } catch (JSONException e) {
            // A JSON error is only printed, leaving no fetch and no notification for this push.
            e.printStackTrace();
        }
    }

    @Override
    public void onFinishGetPlans(boolean plans_changed) {
        Log.d(TAG, "Activity got onFinishGetPlans");

        // Only the three plan kinds get a plan notification here; any other type falls back to
        // refreshing message threads.
        if (type.equals(RECEIVING_PLAN) || type.equals(UPDATING_PLAN) || type.equals(RESPONDING_PLAN)) {
            Log.i(TAG,"Plan type notification, sending it");
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent goToZensarelActivity = new Intent(GcmIntentService.this, ZensarelActivity.class);
            goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToZensarelActivity.putExtra(PLAN_ID, plan_id);
            // Matching ignores extras, so the action must differ per plan: "plan-new" with plan 17
            // gives "plan-new17".
            goToZensarelActivity.setAction(type+plan_id);   //need set action as different so that it doesnt share the extras
            PendingIntent contentIntent = PendingIntent.getActivity(GcmIntentService.this, 0, goToZensarelActivity, 0);
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500); /* Vibrate for 500 milliseconds */

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_make_plans_white)
                            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString(NOTIF_MESSAGE)))
                            .setContentText(extras.getString(NOTIF_MESSAGE));

            // Each plan kind maps to its own title, while the body comes from the payload's
            // message text.
            if(type.equals(RECEIVING_PLAN))
                mBuilder.setContentTitle("New Plan");
            else if(type.equals(RESPONDING_PLAN))
                mBuilder.setContentTitle("Plan Response");
            else if(type.equals(UPDATING_PLAN))
                mBuilder.setContentTitle("Plan Update");
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);

            // Plan notifications are keyed by wake lock id, so pushes with different ids stack
            // rather than replace each other.
            mNotificationManager.notify(wakelock_id, mBuilder.build());
        } else {
            Log.i(TAG,"Message notification received, refreshing messages now");
            sendMessageNotification();
        }
    }

    @Override
    public void onFinishCreatePlanRequest(boolean success, Plan plan, int error_code) {
        // Create, update and respond results are only logged; the service starts none of these
        // requests itself.
        Log.d(TAG, "Activity got onFinishCreatePlanRequest");
    }
    @Override
    public void onFinishUpdatePlanRequest(boolean success) {
        if(success) {
            Log.d(TAG, "Activity got onFinishUpdatePlanRequest");
        }
    }
    @Override
    public void onFinishRespondPlanRequest(boolean success, int previous_state, Invitee invitee) {
        if(success) {
            Log.d(TAG, "Activity got onFinishRespondPlanRequest");
        }
    }

    //*************************MESSAGE KEY M************************************
    @Override
    public void onFinishCreateMessageThread(boolean success, PlanMessageThread planMessageThread, IndividualMessageThread individualMessageThread) {
        // Thread creation results are only logged here.
        if(success) {
            Log.d(TAG, " got onFinishCreateMessageThread");
        }
    }

    @Override
    public void onFinishGetMessageThreads() {
        Log.d(TAG, " got onFinishGetMessageThreads");

        // Builds an app-internal broadcast rather than an activity launch; its extras are the ones
        // FallThroughMessageReceiver copies into its own launch intent.
        Intent goToZensarelActivity = new Intent(GOT_MESSAGE_PUSH);
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goToZensarelActivity.putExtra(IS_PLAN_THREAD, is_plan_thread);
        goToZensarelActivity.putExtra(THREAD_ID, thread_id);
        goToZensarelActivity.putExtra(TITLE, title);
        goToZensarelActivity.putExtra(SUB_TITLE, subTitle);
        // Setting the package keeps the broadcast inside this app.
        goToZensarelActivity.setPackage(getPackageName());
        // Sent as an ordered broadcast with no required permission, so receivers get it one at a
        // time in priority order.
        sendOrderedBroadcast(goToZensarelActivity, null);
    }

    @Override
    public void onFinishGetMessagesForThread(int num_new_messages, boolean more_messages) {
        // Per-thread message loads are only logged.
        Log.d(TAG, " got onFinishGetMessagesForThread");
    }

    @Override
    public void onFinishSendMessage(boolean success, List<Message> processed_messages) {
        // Send results are only logged.
        if(success) {
            Log.d(TAG, " got onFinishSendMessage");
        }
    }
}
