package com.zensarel.Zensarel.plans;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.Contact;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class to sort and organize the plans for the plans list and detail view
 */
public class PlansManager {
    // Log identifier
    public static final String TAG = "PLANS_MANAGER";

    /**
     * The title of the separator placed above the plan history
     */
    public static final String OLD_PLANS = "Plan History";

    /**
     * This function gets my response to a particular plan.  If I am
     * the creator of the plan, I have no response.
     * @param plan The plan for which to get invitee status.
     * @param me The user's myself.
     * @return Invitee The user's invitee of this plan or null if plan creator or invitee doesn't exist
     */
    private static Invitee getMyResponseToPlan(Plan plan, Me me) {
        // Find me in the invitee list
        Invitee invitee = new Select()
                .from(Invitee.class)
                .where("plan = ?", plan.getId())
                .and("user = ?", me.user.getId())
                .executeSingle();
        // Null when no Invitee row matches both this plan and this user.
        return invitee;
    }

    /**
     * Get the invitee list for the current attached {@link com.zensarel.activeandroid_db.Plan}
     * @param plan the plan for which to get the invitee list
     * @return list of object's used to fill the plan's recycler view or list
     */
    public static List<Object> getInviteeList(Plan plan) {
        // query SQLite for the current plan's invitee list
        List<Invitee> invitees = new Select()
                .from(Invitee.class)
                .where("plan = ?", plan.getId())
                .execute();
        // Sort the list by accepted status, highest first
        Collections.sort(invitees, new Comparator<Invitee>() {
            @Override
            public int compare(Invitee lhs, Invitee rhs) {
                // Returns 1 when lhs is lower, so higher accepted values sort first.
                // Collections.sort is stable, so equal values keep their query order.
                return lhs.accepted < rhs.accepted ? 1 : (lhs.accepted == rhs.accepted ? 0 : -1);
            }
        });
        // Copy invitee list into arraylist of objects
        List<Object> inviteeList = new ArrayList<>(invitees);

        // Contacts are queried and sorted on their own and appended after every Invitee. The
        // result holds Invitee objects first, then Contact objects, so callers must check each
        // element's type.
        List<Contact> contacts = new Select()
                .from(Contact.class)
                .where("plan = ?", plan.getId())
                .execute();
        // Sort the list by accepted status, highest first
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                return lhs.accepted < rhs.accepted ? 1 : (lhs.accepted == rhs.accepted ? 0 : -1);
            }
        });
        // Copy contact list into arraylist of objects
        inviteeList.addAll(contacts);
        return inviteeList;
    }

    /**
     * This function returns whether any Plans exist
     * @return Boolean if plans exist
     */
    public static boolean plansExist() {
        // One row is enough to answer; null means the Plan table is empty.
        Plan plan = new Select()
                .from(Plan.class)
                .executeSingle();
        return (plan != null);
    }

    /**
     * The main function which returns the list of objects ready for insertion into plans list
     *
     * @return A List of objects that contain a mixed list of plans and separating headers
     */
    public static List<Object> getOrganizedPlans() {
        // The cleanup deletes and the read of remaining plans share one transaction. They commit
        // together, and the read already sees the deletions. Plans older than a week are removed
        // only if they have no message thread.
        ActiveAndroid.beginTransaction();
        // Query for plans older than one week
        List<Plan> deletedPlans = new Select()
                .from(Plan.class)
                .where("milliseconds < ?", ZensarelApp.getOneWeekAgoTime())
                .execute();
        // Go through each old plan and check for messages
        for (Plan plan : deletedPlans) {
            // Query for a message thread associated with the plan
            PlanMessageThread planMessageThread = new Select()
                    .from(PlanMessageThread.class)
                    .where("plan = ?", plan.getId())
                    .executeSingle();
            // If there are no messages, delete the plan and its invitees
            if (planMessageThread == null) {
                // Invitee and Contact rows for the plan are removed along with it, so none
                // reference a deleted plan.
                new Delete().from(Invitee.class).where("plan = ?", plan.getId()).execute();
                new Delete().from(Contact.class).where("plan = ?", plan.getId()).execute();
                plan.delete();
            }

        }

        // Get a list of all remaining plans, sorted by time
        List<Plan> planList = new Select().from(Plan.class).orderBy("milliseconds").execute();
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
        // This array will store the plans from previous days
        ArrayList<Plan> plansFromPreviousDays = new ArrayList<>();
        // This array will store plans from users that should not be here.
        ArrayList<Plan> plansToRemove = new ArrayList<>();

        // loop through all the plans (we will assume they are sorted)
        long milliseconds_today = ZensarelApp.getMillisecondsBeginningToday();
        // Index of the last plan that starts before today, counted without the corrupted plans
        // removed below. -1 means there is none, and the current-plans loop then starts at 0.
        int last_i = -1;
        Me me = new Select().from(Me.class).executeSingle();
        for (int i = 0; i < planList.size(); i++) {
            Plan plan = planList.get(i);

            // Add the plan to list to be filtered later (corrupted ones are left out of it)
            if (plan.user != null && plan.getShiftedMilliseconds() < milliseconds_today) {
                plansFromPreviousDays.add(plan);
                last_i = i - plansToRemove.size();
                Log.i(TAG, "previous plan:");
            }

            // check for corrupted plans and add to list to be removed.
            if (plan.user == null) {
                Log.e(TAG, "User for plan" + plan.plan_id  + " is null");
                plansToRemove.add(plan);
            }
            // else get the user's invitee information
            else {
                if (plan.user.user_id == me.user.user_id) {
                    plan.inviteeList = getInviteeList(plan);
                } else {
                    plan.invitee = getMyResponseToPlan(plan, me);
                }
                Log.i(TAG, plan.toString());
            }
        }
        // remove all the plans that are corrupted
        planList.removeAll(plansToRemove);

        // collect the plans from today onwards
        ArrayList<Plan> currentPlansList = new ArrayList<>();
        // Everything after last_i counts as today or later, since the query ordered plans by time.
        for (int i = last_i + 1; i < planList.size(); i++) {
            Plan plan = planList.get(i);
            currentPlansList.add(plan);
        }
        // Generate a list of objects that is the plans the original plan list along
        // with separator inserted.
        List<Object> currentPlansObjectList = new ArrayList<>(currentPlansList);
        // Starting one day below zero makes the first plan with a non-negative time always get a
        // header. After a plan on a day starting at D, the next header appears only for a plan at
        // D + MILLISECONDS_IN_DAY or later.
        long previous_day_milliseconds = -ZensarelApp.MILLISECONDS_IN_DAY;
        for (int i = 0; i < currentPlansObjectList.size(); i++) {
            Plan plan = (Plan) currentPlansObjectList.get(i);
            if (plan.getShiftedMilliseconds() >=
                    ZensarelApp.MILLISECONDS_IN_DAY + previous_day_milliseconds) {
                // Create the title object for this plan's day
                PlansWeekdayTitle plansWeekdayTitle = new PlansWeekdayTitle();
                plansWeekdayTitle.weekday = ZensarelApp.getWeekdayFromMillisecondsTime(plan.getShiftedMilliseconds());
                plansWeekdayTitle.date = ZensarelApp.getMonthDateFromMillisecondsTime(plan.getShiftedMilliseconds());
                // Inserting at i moves the plan to i + 1. The increment skips past it so the same
                // plan is not checked again.
                currentPlansObjectList.add(i, plansWeekdayTitle);
                i++;
                previous_day_milliseconds = ZensarelApp.getMillisecondsBeginningOfDay(plan.getShiftedMilliseconds());
            }
        }
        // Reset so the history list gets its own header before its first plan.
        previous_day_milliseconds = -ZensarelApp.MILLISECONDS_IN_DAY;
        // Generate the previous days plan separator inserted list.
        List<Object> previousPlansObjectList = new ArrayList<>(plansFromPreviousDays);
        for (int i = 0; i < previousPlansObjectList.size(); i++) {
            Plan plan = (Plan) previousPlansObjectList.get(i);
            if (plan.getShiftedMilliseconds() >=
                    ZensarelApp.MILLISECONDS_IN_DAY + previous_day_milliseconds) {
                // Create the title object for this plan's day
                PlansWeekdayTitle plansWeekdayTitle = new PlansWeekdayTitle();
                plansWeekdayTitle.weekday = ZensarelApp.getWeekdayFromMillisecondsTime(plan.getShiftedMilliseconds());
                plansWeekdayTitle.date = ZensarelApp.getMonthDateFromMillisecondsTime(plan.getShiftedMilliseconds());
                previousPlansObjectList.add(i, plansWeekdayTitle);
                i++;
                previous_day_milliseconds = ZensarelApp.getMillisecondsBeginningOfDay(plan.getShiftedMilliseconds());
            }
        }
        // If there are plans from before today, add the history separator and add those plans
        List<Object> finalMergedList = new ArrayList<>(currentPlansObjectList);
        // The history separator is added only when earlier plans exist. Its null date sets it
        // apart from day headers.
        if (previousPlansObjectList.size() > 0) {
            PlansWeekdayTitle plansWeekdayTitle = new PlansWeekdayTitle();
            plansWeekdayTitle.weekday = OLD_PLANS;
            plansWeekdayTitle.date = null;
            finalMergedList.add(plansWeekdayTitle);
        }
        // Add all the plans from before today.
        finalMergedList.addAll(previousPlansObjectList);
        Log.i(TAG, "Final list size: " + finalMergedList.size());
        // return the final list
        return finalMergedList;
    }
}
