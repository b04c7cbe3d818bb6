package com.zensarel.Zensarel.messages;

import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.IndividualMessage;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessage;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the plan and individual message threads shown in the messages feed.
 */
public class MessageThreadManager {

    public static final String TAG = "MESSAGE_THREAD_MANAGER";


    /**
     * Should return all of the message threads that are to be
     * displayed in the Messages tab. Will be returned in most recent
     * to least recent order.
     *
     * @return
     */
    public static List<Object> getMessageThreads() {
        // get plan message threads
        List<PlanMessageThread> planMessageThreadList = getPlanMessageThreads();

        // determine friendNames for plan message threads
        for (PlanMessageThread planMessageThread : planMessageThreadList) {
            // friendNames is computed at load time rather than stored, so it reflects the invitees
            // present when the list is read.
            planMessageThread.friendNames =
                    getFriendNamesForPlan(planMessageThread.plan, planMessageThread.most_recent_user);
        }

        // get individual message threads
        List<IndividualMessageThread> individualMessageThreadList = getIndividualMessageThreads();

        // add two lists together
        List<Object> finalList = new ArrayList<Object>();
        // Each query is already newest first, but the combined list must be re-sorted to
        // interleave plan and individual threads.
        finalList.addAll(planMessageThreadList);
        finalList.addAll(individualMessageThreadList);

        // sort by milliseconds
        Collections.sort(finalList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                Long lhMilis;
                Long rhMilis;

                // The list holds only the two thread types: anything that is not a
                // PlanMessageThread is cast to IndividualMessageThread. milliseconds must be
                // non-null for the Long comparison.
                if (lhs instanceof PlanMessageThread)
                    lhMilis = ((PlanMessageThread) lhs).milliseconds;
                else
                    lhMilis = ((IndividualMessageThread) lhs).milliseconds;

                if (rhs instanceof PlanMessageThread)
                    rhMilis = ((PlanMessageThread) rhs).milliseconds;
                else
                    rhMilis = ((IndividualMessageThread) rhs).milliseconds;

                // The reversed arguments give descending order, newest first; for example, 2000
                // sorts before 1000. Collections.sort is stable, so on equal times plan threads
                // stay ahead of individual ones.
                return rhMilis.compareTo(lhMilis);
            }
        });

        return finalList;
    }


    /**
     * Retrieves all of the plan message threads for this user.
     *
     * @return
     */
    private static List<PlanMessageThread> getPlanMessageThreads() {
        // delete all old records of PlanMessageThreads and PlanMessages
        List<PlanMessageThread> expiredThreads = new Select()
                .from(PlanMessageThread.class)
                .where("milliseconds < ?", ZensarelApp.getOneWeekAgoTime())
                .execute();
        // Messages are deleted first, keyed by each expired thread's id. Deleting the threads
        // first would leave no ids to find their messages by.
        for (PlanMessageThread planMessageThread : expiredThreads){
            new Delete().from(PlanMessage.class).where("plan_message_thread = ?", planMessageThread.getId()).execute();
        }
        new Delete()
                .from(PlanMessageThread.class)
                .where("milliseconds < ?", ZensarelApp.getOneWeekAgoTime())
                .execute();

        // get all PlanMessageThreads
        List<PlanMessageThread> planMessageThreadList = new Select()
                .from(PlanMessageThread.class)
                .orderBy("milliseconds DESC")
                .execute();

        Log.i(TAG, "Plan message threads: " + planMessageThreadList.size());
        return planMessageThreadList;
    }


    /**
     * Takes in Plan object and and returns a String with
     * all of its friendNames. Will return something in the form: "Name1,
     * Name2, Name3 and X others"
     *
     * @param plan
     * @return
     */
    public static String getFriendNamesForPlan(Plan plan, User mostRecentUser) {

        // get all invitees for this plan
        List<Invitee> inviteeList = new Select()
                .from(Invitee.class)
                .where("plan = ?", plan.getId())
                .where("accepted IS NOT 0")
                .execute();

        // convert invitee list into user list
        List<User> userList = new ArrayList<User>();
        // In SQLite, "IS NOT 0" also matches rows whose accepted is NULL, so those invitees are
        // named too.
        for (Invitee invitee : inviteeList)
            userList.add(invitee.user);


        // The user list passed on is modified by the callee.
        return getFriendNamesForUserList(userList, mostRecentUser);
    }


    /**
     * Gets all friendNames for a list of Users
     *
     * @param userList
     * @param mostRecentUser
     * @return
     */
    public static String getFriendNamesForUserList(
            List<User> userList,
            User mostRecentUser) {

        // Remove the most recent user from the list so it is not listed twice
        for (int i = userList.size() - 1; i >= 0; i--) {
            // This removes by reference (==), not equals, so a separate User object for the same
            // person stays in the list and is named twice. The loop runs backwards so each removal
            // does not shift indices still to be visited.
            if (userList.get(i) == mostRecentUser) {
                userList.remove(i);
            }
        }

        // StringBuilder to create the final String to return
        StringBuilder stringBuilder = new StringBuilder();

        // Use most recent user first
        if (mostRecentUser != null)
            stringBuilder.append(mostRecentUser.first_name);
        else if (userList.size() > 0) {
            // With no most recent user, the first listed user leads and is removed so it is not
            // repeated.
            stringBuilder.append(userList.get(0).first_name);
            userList.remove(0);
        }

        // add up to two more names, then tally the number of others
        if (userList.size() > 0) {
            stringBuilder.append(", ").append(userList.get(0).first_name);

            if (userList.size() > 1) {
                stringBuilder.append(", ").append(userList.get(1).first_name);

                // Example: most recent C with A, B, C, D, E gives "C, A, B and 2 others". A, B, C
                // with no most recent user gives "A, B, C". An empty list with a null user gives
                // "".
                int numberOfOthers = (userList.size() - 2);
                if (numberOfOthers > 0) {
                    stringBuilder.append(" and ");

                    // create number of others String
                    if (numberOfOthers == 1)
                        stringBuilder.append("1 other");
                    else if (numberOfOthers > 1)
                        stringBuilder.append(numberOfOthers).append(" others");
                }
            }
        }

        // return final String
        String friendsWith = stringBuilder.toString();
        Log.d(TAG, friendsWith);
        return stringBuilder.toString();
    }


    /**
     * Retrieves all of the individual message threads for this user.
     *
     * @return
     */
    private static List<IndividualMessageThread> getIndividualMessageThreads() {
        // delete all old records of IndividualMessageThread and IndividualMessages
        List<IndividualMessageThread> expiredThreads = new Select()
                .from(IndividualMessageThread.class)
                .where("milliseconds < ?", ZensarelApp.getOneWeekAgoTime())
                .execute();
        // Messages go first, for the same reason as with plan threads: the expired thread ids are
        // needed to find them.
        for (IndividualMessageThread individualMessageThread : expiredThreads){
            new Delete().from(IndividualMessage.class).where("individual_message_thread = ?", individualMessageThread.getId()).execute();
        }
        new Delete()
                .from(IndividualMessageThread.class)
                .where("milliseconds < ?", ZensarelApp.getOneWeekAgoTime())
                .execute();


        // get all IndividualMessageThreads
        List<IndividualMessageThread> individualMessageThreadList = new Select()
                .from(IndividualMessageThread.class)
                .orderBy("milliseconds DESC")
                .execute();

        Log.i(TAG, "Ind message threads: " + individualMessageThreadList.size());
        return individualMessageThreadList;
    }

    /**
     * Returns true if this user can message plan messages.
     * @param plan
     * @param user
     * @return
     */
    public static boolean planMessageThreadAllowed(Plan plan, User user) {
        // Grab this user's invitee
        Invitee invitee = (Invitee) new Select()
                .from(Invitee.class)
                .where("plan = ?", plan.getId())
                .and("user = ?", user.getId())
                .executeSingle();

        // Without an Invitee row for this plan and user, messaging is not allowed. Any nonzero
        // accepted value allows it.
        return invitee != null && invitee.accepted != Invitee.NOT_GOING;
    }


    /**
     * Deletes the plan message thread of the invitee's plan
     * @param invitee
     */
    public static void deletePlanMessageForInvitee(Invitee invitee) {
        // get thread
        PlanMessageThread planMessageThread = (PlanMessageThread) new Select()
                .from(PlanMessageThread.class)
                .where("plan = ?", invitee.plan.getId())
                .executeSingle();

        // If it's not null, delete
        if (planMessageThread != null) {
            // first delete all messages in the thread
            new Delete()
                    .from(PlanMessage.class)
                    .where("plan_message_thread = ?", planMessageThread.getId())
                    .execute();

            // now delete the plan thread
            planMessageThread.delete();
        }
    }
}
