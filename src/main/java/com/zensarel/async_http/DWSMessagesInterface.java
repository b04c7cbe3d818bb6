package com.zensarel.async_http;

import com.zensarel.Zensarel.messages.Message;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.PlanMessageThread;

import java.util.List;

/**
 * Callbacks fired by DWSMessages when its requests finish.
 */
public interface DWSMessagesInterface {
    void onFinishCreateMessageThread(boolean success, PlanMessageThread planMessageThread,
                                     IndividualMessageThread individualMessageThread);
    void onFinishGetMessageThreads();
    //more_messages tells the UI if the next packet from the server should be requested.
    //Only requested if "more" messages were requested and no errors occurred
    void onFinishGetMessagesForThread(int num_new_messages, boolean more_messages);
    /**
     * new_messages is null whenever success is false.
     */
    void onFinishSendMessage(boolean success, List<Message> new_messages);
}
