package com.zensarel.Zensarel.messages;

import android.util.Log;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.IndividualMessage;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.PlanMessage;
import com.zensarel.activeandroid_db.PlanMessageThread;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a singleton class to help manage the opening and closing of message threads
 *
 * For both IndividualMessageThread and PlanMessageThread classes
 * When the specific Messages are added to the UI they are from the Message class and this parses the generalized
 * information of both messages and puts them in a general format for UI
 */
public class MessagesManager {

    public static final String TAG = "MESSAGES_MANAGER";
    /**
     * Set by each getMessagesFor* call to the smallest message_id loaded, or 0 when the thread has
     * none. It is shared by all callers.
     */
    public static long last_message_id;

    /**
     * Loaded once when the singleton is created, from the single Me row.
     */
    private Me me = new Select().from(Me.class).executeSingle();

    // Prefix for the header of an individual thread
    private static final String MESSAGE_WITH = "Message with ";

    public static MessagesManager mInstance;

    public static MessagesManager getInstance(){
        // Created on first call and reused afterwards.
        if(mInstance == null) mInstance = new MessagesManager();
        return mInstance;
    }

    public String getStringHeaderForIndividualThread(IndividualMessageThread individualMessageThread){
        // The header names whichever participant is not the current user.
        String header = (individualMessageThread.user1.user_id == me.user.user_id)
                            ? MESSAGE_WITH + individualMessageThread.user2.first_name
                            : MESSAGE_WITH + individualMessageThread.user1.first_name;
        return header;
    }

    // Keeps only the 25 newest messages of the thread
    public static void deleteOldMessagesForIndividualThread(IndividualMessageThread individualMessageThread){
        List<IndividualMessage> individualMessageList = new Select().from(IndividualMessage.class)
                .where("individual_message_thread = ?", individualMessageThread.getId())
                .orderBy("message_id")
                .execute();
        // Ascending order puts the oldest message at index 0. Deleting indices size-26 down to 0
        // removes size-25 rows. For example, 30 messages gives i = 4..0, deleting 5 and keeping
        // 25. With 25 or fewer the start index is negative and nothing is deleted.
        for(int i = individualMessageList.size() - 26; i >= 0; i--){
            individualMessageList.get(i).delete();
        }
    }

    // Keeps only the 25 newest messages of the thread
    public static void deleteOldMessagesForPlanThread(PlanMessageThread planMessageThread){
        List<PlanMessage> planMessageList = new Select().from(PlanMessage.class)
                .where("plan_message_thread = ?", planMessageThread.getId())
                .orderBy("message_id")
                .execute();
        // Same rule as the individual thread: with 40 messages, i = 14..0 deletes 15 and keeps the
        // 25 highest ids.
        for(int i = planMessageList.size() - 26; i >= 0; i--){
            planMessageList.get(i).delete();
        }
    }

    // Both these messages methods have to transfer a specific format (Individual versus Plan) to a generalized Message
    // format that can just be displayed (newest first)
    public static List<Message> getMessagesForIndividualThread(IndividualMessageThread individualMessageThread){
        List<IndividualMessage> individualMessageList = new Select().from(IndividualMessage.class)
                    .where("individual_message_thread = ?", individualMessageThread.getId())
                    .orderBy("message_id DESC")
                    .execute();
        // Converts each stored IndividualMessage into the shared Message type the adapter
        // displays.
        List<Message> messageList = new ArrayList<>(individualMessageList.size());
        for(IndividualMessage individualMessage : individualMessageList){
            Message message = new Message();
            message.message_id = individualMessage.message_id;
            message.user       = individualMessage.user;
            message.message    = individualMessage.message;
            // created is stored as a string and converted to milliseconds for display.
            message.milliseconds = ZensarelApp.getMillisecondsForStringDate(individualMessage.created);
            messageList.add(message);
        }
        // The list is ordered by message_id DESC, so the last element is the oldest. Its id
        // becomes the anchor for fetching previous messages.
        if(messageList.size() > 0)
            last_message_id = messageList.get(messageList.size() - 1).message_id;
        else
            last_message_id = 0;
        Log.i(TAG, "Messages for thread: " + messageList.size());
        return messageList;
    }

    public static List<Message> getMessagesForPlanThread(PlanMessageThread planMessageThread){
        List<PlanMessage> planMessageList = new Select().from(PlanMessage.class)
                    .where("plan_message_thread = ?", planMessageThread.getId())
                    .orderBy("message_id DESC")
                    .execute();
        // Mirrors the individual version field for field, so both thread types display the same
        // way.
        List<Message> messageList = new ArrayList<>(planMessageList.size());
        for(PlanMessage planMessage : planMessageList){
            Message message = new Message();
            message.message_id = planMessage.message_id;
            message.user       = planMessage.user;
            message.message    = planMessage.message;
            message.milliseconds = ZensarelApp.getMillisecondsForStringDate(planMessage.created);
            messageList.add(message);
        }
        // As above, the last of the DESC list is the oldest id, and an empty thread resets the
        // anchor to 0.
        if(messageList.size() > 0)
            last_message_id = messageList.get(messageList.size() - 1).message_id;
        else
            last_message_id = 0;
        Log.i(TAG, "Messages for thread: " + messageList.size());
        return messageList;
    }
}
