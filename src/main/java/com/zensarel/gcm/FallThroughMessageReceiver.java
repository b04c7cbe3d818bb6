/*
 * Builds a notification from the thread flag, thread id, title and subtitle carried in a received
 * broadcast, and makes tapping it open ZensarelActivity with the same thread flag and id. The
 * extras it reads use GcmIntentService's key constants, matching what
 * GcmIntentService.onFinishGetMessageThreads puts on its GOT_MESSAGE_PUSH broadcast.
 */
package com.zensarel.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.R;

/**
 * Posts the notification for a message push and, when tapped, opens ZensarelActivity on the pushed
 * thread.
 */
public class FallThroughMessageReceiver extends BroadcastReceiver {

    public static final String TAG = "FALL_THROUGH_MESSAGE";
    /**
     * Every notification posted here uses this one id, so a newer message replaces the previous
     * one instead of stacking.
     */
    private static final int MESSAGE_RECEIVER_ID = 0;

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        Bundle extras = receivedIntent.getExtras();

        // Missing keys read as false and 0, and those values are passed on unchanged.
        boolean is_plan_thread = extras.getBoolean(GcmIntentService.IS_PLAN_THREAD);
        long thread_id = extras.getLong(GcmIntentService.THREAD_ID);

        Intent goToZensarelActivity = new Intent(context, ZensarelActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK with it
        // drops any existing task so ZensarelActivity starts as the new root.
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToZensarelActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goToZensarelActivity.putExtra(GcmIntentService.IS_PLAN_THREAD, is_plan_thread);
        goToZensarelActivity.putExtra(GcmIntentService.THREAD_ID, thread_id);
        // PendingIntent matching ignores extras, so with request code 0 and no flags a shared
        // action would return an earlier intent with an old thread id; plan thread 42 gives the
        // action "messagetrue42".
        goToZensarelActivity.setAction("message"+is_plan_thread+thread_id);   //need set action as different so that it doesnt share the extras
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, goToZensarelActivity, 0);
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500); /* Vibrate for 500 milliseconds */

        Log.i(TAG, "Sub title: "+extras.getString(GcmIntentService.SUB_TITLE));
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_make_plans_white)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.ic_launcher))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString(GcmIntentService.SUB_TITLE)))
                        .setContentText(extras.getString(GcmIntentService.SUB_TITLE));
        mBuilder.setContentTitle(extras.getString(GcmIntentService.TITLE));
        mBuilder.setContentIntent(contentIntent);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(MESSAGE_RECEIVER_ID, mBuilder.build());
    }
}
