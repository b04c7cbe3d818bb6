package com.zensarel.Zensarel.plans.plansdetail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.contacts.PhoneContactsManager;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.groups.GroupsManager;
import com.zensarel.Zensarel.planinvitation.CheckedFriendsAdapter;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.utils.SearchQueryInterface;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.async_http.DWSPlans;
import com.zensarel.async_http.DWSPlansInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * Fragment for adding more friends or groups to an already created plan.
 */
public class AddFriendsToPlanFragment extends Fragment implements DWSPlansInterface, SearchQueryInterface {
    public static final String TAG = "ADD_FRIENDS_TO_PLAN";
    // parent activity for onclick events and toolbar title updating
    private ZensarelActivity parentActivity;
    /**
     * Inside the anonymous click listener, "this" is the listener, so this field supplies the
     * fragment as the update-plan callback receiver.
     */
    private AddFriendsToPlanFragment addFriendsToPlanFragment;
    // Parent fragment for onDetach refresh adapter
    private PlansDetailFragment plansDetailFragment;
    // View items
    private RecyclerView recyclerView;
    private CheckedFriendsAdapter checkedFriendsAdapter;
    private ImageButton doneButton;
    private ProgressBar progressBar;
    // Other listener related variables
    private Context context;

    private static final String PLAN_ID = "plan_id";
    private long plan_id ;
    private Plan plan;
    // hash set of user ids of people already invited
    private HashSet<Long> inviteeUserIds;

    // Use an instance or fragment so OnClick can reference the containing fragment
    public AddFriendsToPlanFragment() {
        addFriendsToPlanFragment = this;
    }

    /**
     * The id travels in the arguments Bundle, which the framework restores when it re-creates the
     * fragment through the no-argument constructor.
     */
    public static AddFriendsToPlanFragment newInstance(long plan_id) {
        AddFriendsToPlanFragment addFriendsToPlanFragment = new AddFriendsToPlanFragment();
        //Bundles are used for passing arguments to fragments
        Bundle args = new Bundle();
        args.putLong(PLAN_ID, plan_id);
        addFriendsToPlanFragment.setArguments(args);
        return addFriendsToPlanFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // this is how the fragment activity communicates with the main activity
        parentActivity = (ZensarelActivity) activity;
        // Change the toolbar title
        parentActivity.setToolbarTitle(getString(R.string.add_friends));
    }

    // reference to parent plansDetailFragment
    public void addParentReference(PlansDetailFragment plansDetailFragment) {
        this.plansDetailFragment = plansDetailFragment;
    }

    @Override
    public void onDetach() {
        // The selected friends, groups and contacts are static on PlanInvitationFragment, so they
        // are cleared here or they would carry into the next picker. The parent is refreshed only
        // if addParentReference was called.
        super.onDetach();
        // reset the toolbar title
        parentActivity.toolBarTitleDetached();
        // flush inviting selected friends
        PlanInvitationFragment.clearAllSelected();
        // refresh plan adapter in the parent
        if (plansDetailFragment != null) {
            plansDetailFragment.resetAdapter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments plan_id stays 0, and the lookup below searches for plan_id 0.
        if (getArguments() != null) {
            plan_id = getArguments().getLong(PLAN_ID);
        }
        // Get the plan from our SQLite database
        plan = new Select().from(Plan.class).where("plan_id = ?", plan_id).executeSingle();
        // Create list of current invitee user ids
        List<Invitee> inviteeList = new Select()
                .from(Invitee.class)
                .where("plan = ?", plan.getId())
                .execute();
        // Ids of users already invited are passed to getAvailableFriends. Each Invitee here needs
        // a non-null user.
        inviteeUserIds = new HashSet<>();
        for(Invitee invitee:inviteeList) inviteeUserIds.add(invitee.user.user_id);
        // Enable the search button for the toolbar
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();  //clear the menu before inflating to avoid duplicates on rotation, etc.
        //inflate the menu items from the menu.xml file
        inflater.inflate(R.menu.zensarel, menu);
        //Show the search icon
        menu.findItem(R.id.action_search).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles menu item clicks
     * @param item The menu item clicked
     * @return true if we selected a menu item; false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles search icon click & the toggle button
        if(item.getItemId() == R.id.action_search) {
            // This fragment receives onQueryChanged and onSearchDone through SearchQueryInterface.
            parentActivity.startSearch(this);
            return true;
        } else {
            // Let the main activity handle any other item
            return parentActivity.selectMessageThreadsDrawer(item);

        }
    }

    /**
     * Call back function to handle a changing search query string
     * @param query The query string of the current search
     */
    @Override
    public void onQueryChanged(String query) {
        // The adapter is created in onCreateView. Search callbacks can come before that, hence the
        // null check.
        if (checkedFriendsAdapter != null) {
            checkedFriendsAdapter.setFilter(query);
        }
    }

    /**
     * Call back to handle the case when the search has completed.
     */
    @Override
    public void onSearchDone() {
        if (checkedFriendsAdapter != null) {
            checkedFriendsAdapter.flushFilter();
        }
        ZensarelApp.hideSoftKeyboard(parentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_add_friends_to_plan, container, false);

        context = rootView.getContext();
        // Gets the RecyclerView of selectable friends
        recyclerView = (RecyclerView) rootView.findViewById(R.id.selectable_friends_list);
        // This makes the list scrollable
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // This animates the list
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // get the proper object list sorting with groups before friends
        Calendar calendar = Calendar.getInstance();
        // Set calendar to plan time to find result
        calendar.setTimeInMillis(plan.getShiftedMilliseconds());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Modulo 7 maps Saturday to 0 and leaves
        // Sunday to Friday as 1 to 6. For example, 7 % 7 = 0.
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) % 7;
        int time_index = ZensarelApp.getIndexFromCalendar(calendar);
        // Get people currently available
        List<Object> checkedObjects = new ArrayList<>( GroupsManager.getGroups() );
        checkedObjects.addAll(FriendManager.getAvailableFriends(inviteeUserIds, day_of_week, time_index));
        // Get phone contacts
        checkedObjects.addAll(PhoneContactsManager.getPhoneContacts(context));
        // Create the adapter and supply it to the recycler view
        checkedFriendsAdapter = new CheckedFriendsAdapter(R.layout.selected_friend_full_list_item, context, checkedObjects, false);
        recyclerView.setAdapter(checkedFriendsAdapter);
        // Get the done button and add on click listener
        doneButton = (ImageButton) rootView.findViewById(R.id.done_select_button);
        doneButton.setOnClickListener(doneClickListener);
        ViewMethods.colorFloatingActionButton(doneButton, context);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_send);
        return rootView;
    }

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The search bar is closed before the selection is read, whichever branch runs.
            parentActivity.closeSearchBar();
            // Only send the request if something was selected
            if(PlanInvitationFragment.SELECTED_FRIENDS.size()>0 ||
                    PlanInvitationFragment.SELECTED_GROUPS.size()>0 ||
                    PlanInvitationFragment.SELECTED_CONTACTS.size()>0) {
                // Set up the lists of the objects to be added
                JSONArray invitedFriends = new JSONArray();
                // Only user ids are sent for friends and only group_id for groups.
                for(Friend friend:PlanInvitationFragment.SELECTED_FRIENDS)
                    invitedFriends.put(friend.user.user_id);
                JSONArray invitedGroups = new JSONArray();
                for(MyGroup myGroup:PlanInvitationFragment.SELECTED_GROUPS)
                    invitedGroups.put(myGroup.group_id);

                JSONArray invitedContacts = new JSONArray();
                PlanInvitationFragment.addPhoneContactsToJSONArray(invitedContacts, PlanInvitationFragment.SELECTED_CONTACTS);
                // Change the button out for a progress bar
                doneButton.setImageDrawable(null);
                // Remove the click listener
                doneButton.setOnClickListener(null);
                progressBar.setVisibility(View.VISIBLE);
                // Send the web service request
                DWSPlans.setupUpdatePlan(addFriendsToPlanFragment, plan, invitedFriends, invitedGroups, invitedContacts, context);
            } else { // Don't perform the call.
                // getResources throws IllegalStateException when the fragment is not attached. The
                // toast is skipped in that case.
                try {
                    Toast.makeText(context, getResources().getString(R.string.at_least_one), Toast.LENGTH_SHORT).show();
                } catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Call back function for creating a plan. Not used here.
     * @param success if successfully created
     * @param plan the plan created on success
     * @param code the result code
     */
    @Override
    public void onFinishCreatePlanRequest(boolean success, Plan plan, int code) {
        Log.d(TAG, "Activity got onFinishCreatePlanRequest");
    }

    /**
     * Call back for get plans web service call. Not used here.
     * @param plans_changed whether any of the plans were changed, which means a refresh of the plans is needed.
     */
    @Override
    public void onFinishGetPlans(boolean plans_changed) {
        Log.d(TAG, "Activity got onFinishGetPlans");
    }

    /**
     * Call back for update plan call, which returns success
     * @param success whether the plan was successfully updated
     */
    @Override
    public void onFinishUpdatePlanRequest(boolean success) {
        if(success) {
            Log.d(TAG, "Activity got onFinishUpdatePlanRequest");
            // Return to the previous screen
            parentActivity.onBackPressed();
        } else {
            try {
                Toast.makeText(context, context.getString(R.string.plan_create_failed), Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // On failure, the check icon, listener and hidden progress bar are restored so the
            // user can retry with the same selection.
            doneButton.setImageResource(R.drawable.ic_check);
            doneButton.setOnClickListener(doneClickListener);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Call back function for respond to plan request. Not used here.
     * @param success whether the response was successfully sent
     * @param previous_state the previous response state
     * @param invitee the invitee that responded
     */
    @Override
    public void onFinishRespondPlanRequest(boolean success, int previous_state, Invitee invitee) {
        if(success) {
            Log.d(TAG, "Activity got onFinishRespondPlanRequest");
        }
    }
}
