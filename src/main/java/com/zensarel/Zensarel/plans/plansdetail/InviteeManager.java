package com.zensarel.Zensarel.plans.plansdetail;

import android.app.Activity;
import android.content.Context;

import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.plans.PlansManager;
import com.zensarel.activeandroid_db.Plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for InviteeAdapter which takes the invitees associated with the
 * plan by accessing the SQLite database of activeAndroid
 */
public class InviteeManager {
    /**
     * Method to take the plan and separate its invitees into rows of default
     * columns, then place that in an array list to use for the InviteeAdapter
     * @param plan The plan for which the invitees are to be listed
     * @param context The context (used to acquire the size of the screen)
     * @return A list of a list of object where each nested list is a horizontal row
     * of objects (invitees and contacts)
     */
    public static List<List<Object>> getInviteesForPlanRows(Plan plan, Context context) {
        // Get the list of invitees
        List<Object> invitees = PlansManager.getInviteeList(plan);

        // create an array list of lists where each inner list is a row
        ArrayList<List<Object>> plan_item_holders = new ArrayList<>();
        // Add the first row
        plan_item_holders.add(new ArrayList<Object>());
        // compute the number of columns for this screen
        FriendManager.friendsPerRow((Activity)context);

        // Add the list of invitees
        for(Object invitee:invitees)
            addInviteeToRightPlace(plan_item_holders, invitee, FriendManager.FRIENDS_PER_ROW);

        // return all of the rows of invitees
        return plan_item_holders;
    }

    /**
     * Helper method to take an invitee add it to a row, depending on how many
     * columns are to be used. If no more columns are available, then add
     * another array list (or row)
     * @param plan_item_holders the container of all horizontal rows
     * @param invitee The invitee to be added
     * @param friends_per_row The number of columns
     */
    private static void addInviteeToRightPlace(ArrayList<List<Object>> plan_item_holders, Object invitee, int friends_per_row) {
        // getInviteesForPlanRows adds the first row before any call, so array_list_num - 1 is
        // always a valid index.
        int array_list_num = plan_item_holders.size();

        // if the last row is full, create a new row
        if(plan_item_holders.get(array_list_num-1).size() >= friends_per_row) {
            plan_item_holders.add(new ArrayList<Object>());
            array_list_num++;
        }

        // add the invitee to the last row
        plan_item_holders.get(array_list_num - 1).add(invitee);
    }
}
