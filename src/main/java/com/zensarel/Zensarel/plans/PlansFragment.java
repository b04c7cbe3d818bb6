/*
 * Shows the user's plans as a pull-to-refresh list, or an empty-state view when PlansManager
 * reports no plans, and reacts to server results for plans and message threads. onCreate looks up
 * an optional starting plan from the arguments. onCreateView builds the list adapter from
 * PlansManager.getOrganizedPlans and scrolls to that plan. A pull to refresh sends the stored user
 * and session to DWSPlans.getPlans, with this fragment as the callback. The callbacks rebuild the
 * adapter's list, stop the refresh spinner, roll back a failed invitation answer, or open the
 * message drawer on a newly created thread, using the host activity saved in onAttach.
 */
package com.zensarel.Zensarel.plans;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.EmptyStateInflater;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.messages.Message;
import com.zensarel.Zensarel.messages.MessageThreadAdapter;
import com.zensarel.Zensarel.messages.MessageThreadManager;
import com.zensarel.Zensarel.navigation.NavigationDrawerFragment;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.async_http.DWSMessages;
import com.zensarel.async_http.DWSMessagesInterface;
import com.zensarel.async_http.DWSPlans;
import com.zensarel.async_http.DWSPlansInterface;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlansFragment extends Fragment implements DWSPlansInterface,
        DWSMessagesInterface {

    // the fragment initialization parameters
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Argument key for the plan id to scroll to; onCreate reads it with getLong, which gives 0
     * when the key is absent.
     */
    private static final String STARTING_PLAN_ID = "starting_plan_id";

    public static final String TAG = "PLANS_FRAGMENT";

    /**
     * The {@link android.support.v4.widget.SwipeRefreshLayout} that detects swipe gestures and
     * triggers callbacks in the app.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView mRecyclerView;

    /**
     * Value for plan_id_to_start_on when no plan should be focused; onCreate queries it like any
     * other id, and the scroll in onCreateView runs only if that query finds a row.
     */
    public static final long NO_STARTING_PLAN_ID = -1;

    /**
     * Static so other classes can reach the current list adapter; each onCreateView that finds
     * plans replaces it, and the empty-state path never assigns it.
     */
    public static PlansListAdapter plansListAdapter;

    private View rootView;

    /**
     * The host activity saved in onAttach; the menu, the empty-state button and the callbacks all
     * go through it for the toolbar, drawer and message thread list.
     */
    private ZensarelActivity parentActivity;

    /**
     * Taken from the inflated list view, so it stays null while the empty state is shown; onResume
     * uses that null to skip styling a refresh layout that does not exist.
     */
    private Context context;
    private Plan startingPlan;
    /**
     * Adapter position of startingPlan, written by the first posted runnable in onCreateView and
     * read by the delayed one.
     */
    private int starting_position;

    /**
     * Outer-instance reference so the anonymous refresh listener can pass this fragment as the
     * DWSPlans callback.
     */
    private PlansFragment plansFragmentInstance = this;

    public PlansFragment() {
        // Required empty public constructor
    }

    /**
     * Empty-state button handler; it selects drawer item 1, the same item the create-plan menu
     * action selects.
     */
    View.OnClickListener makePlansListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(parentActivity.mNavigationDrawerFragment != null) {
                parentActivity.mNavigationDrawerFragment.selectItem(1);
            }
        }
    };

    /**
     * Use this factory method to create a new instance
     * of this fragment using the provided parameters.
     */
    public static PlansFragment newInstance(int sectionNumber, long plan_id_to_start_on) {
        // Both values go into the arguments bundle, so they are still there when the system
        // recreates the fragment.
        PlansFragment fragment = new PlansFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putLong(STARTING_PLAN_ID, plan_id_to_start_on);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on a pull-down gesture: reads the single stored Me row and sends its user id, its
     * session id and the plan provision to DWSPlans.getPlans; the reply arrives in
     * onFinishGetPlans, which stops the spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Me me = (new Select().from(Me.class).executeSingle());

            try {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("user_id", me.user.user_id);
                jsonParams.put("session_id", me.session_id);
                jsonParams.put("provision", ZensarelApp.getPlanProvision(context));

                Log.i(TAG, jsonParams.toString());

                DWSPlans.getPlans(jsonParams, context, plansFragmentInstance, false);
            }
            catch(JSONException e) {
                Log.e(TAG, "Got a json exception");
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // executeSingle gives null when no plan has this id, and a null startingPlan turns off
            // the scroll logic in onCreateView.
            this.startingPlan = new Select().from(Plan.class).where("plan_id = ?", getArguments().getLong(STARTING_PLAN_ID)).executeSingle();
        }
        // Without this, onCreateOptionsMenu is not called and the create-plan action never
        // appears.
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ZensarelActivity, or this cast throws.
        parentActivity = (ZensarelActivity) activity;
        // The title is set on attach; onCreateOptionsMenu sets it again if the toolbar still shows
        // the app name.
        parentActivity.setToolbarTitle(getString(R.string.plans_section));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hands the toolbar title back to the activity when this fragment leaves it.
        parentActivity.toolBarTitleDetached();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no plans, returns the empty-state view and skips all list setup, so rootView,
        // context, mRecyclerView and swipeRefreshLayout stay unset for this view.
        if(!PlansManager.plansExist()) {
            View v = EmptyStateInflater.inflateEmptyState(inflater, container, EmptyStateInflater.PLANS_TYPE);
            // The listener goes in through a static setter, so the empty-state button routes to
            // makePlansListener.
            EmptyStateInflater.setInteractionListener(makePlansListener);
            return v;
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_plans, container, false);

            context = rootView.getContext();

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.plans_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

            // Builds the adapter from PlansManager's organized list and hands it this fragment;
            // the static field now points to this new adapter.
            plansListAdapter = new PlansListAdapter(context, PlansManager.getOrganizedPlans(), this);
            mRecyclerView.setAdapter(plansListAdapter);


            if (startingPlan != null) {
                // Posted to the view's message queue, so the position lookup and scroll run after
                // the current setup has finished and the adapter is attached.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        starting_position = plansListAdapter.getPositionOfPlan(startingPlan);
                        mRecyclerView.scrollToPosition(starting_position);
                    }
                });

                // re-add the starting plan at its position after a short delay, and scroll to it
                // again: when it was the last row, the first scroll aimed past the shortened list.
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        plansListAdapter.addPlanBack(startingPlan, starting_position);
                        mRecyclerView.scrollToPosition(starting_position);
                    }
                }, 300);
            }

            return rootView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure we have our context!
        if(context != null) {
            // Done on each resume, and only when the list layout was inflated, since the empty
            // state has no swipeRefreshLayout.
            swipeRefreshLayout.setColorSchemeColors(ZensarelActivity.TODAYS_COLOR, getResources().getColor(R.color.asbestos), ZensarelActivity.TODAYS_DARKER_COLOR, getResources().getColor(R.color.light_grey));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating the shared menu resource, so items
        // are not added twice.
        menu.clear();
        inflater.inflate(R.menu.zensarel, menu);

        // make sure the toolbar title is set!
        if(parentActivity.toolbar.getTitle().equals(getString(R.string.app_name))) {
            // Replaces only the default app-name title; any other title is left as it is.
            parentActivity.toolbar.setTitle(getString(R.string.plans_section));
        }

        final MenuItem addButtonMenuItem = menu.findItem(R.id.action_create_plan);

        addButtonMenuItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as handled: the create-plan branch always reports true, and any other item
        // reports what selectMessageThreadsDrawer returns.
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_create_plan) {
            parentActivity.mNavigationDrawerFragment.selectItem(1);

        }
        else {
            // catch the message and friends buttons
            handled = parentActivity.selectMessageThreadsDrawer(item);
        }
        return handled;

    }
    
    /* CALLBACK METHODS */
    @Override
    public void onFinishCreatePlanRequest(boolean success, Plan plan, int error_code) {
        Log.d(TAG, "Plans fragment got onFinishCreatePlanRequest");
    }

    @Override
    public void onFinishGetPlans(boolean plans_changed) {
        Log.d(TAG, "Plans fragment got onFinishGetPlans");
        // The adapter gets a fresh organized list only when the reply changed the local plans; the
        // spinner is stopped in either case.
        if (plans_changed) {

            plansListAdapter.updateMergedPlansList(PlansManager.getOrganizedPlans());
            plansListAdapter.notifyDataSetChanged();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFinishUpdatePlanRequest(boolean success) {
        if(success) {
            Log.d(TAG, "Plans fragment got success onFinishUpdatePlanRequest");
        }
    }

    /**
     * Called after the user answers an invitation. On success, NOT_GOING drops the plan's message
     * thread locally and redraws the drawer's thread list, GOING asks the server for threads
     * again, and any other state does nothing. On failure, the invitee's accepted value goes back
     * to previous_state, is saved, and the plans list is redrawn to show it.
     */
    @Override
    public void onFinishRespondPlanRequest(boolean success, int previous_state, Invitee invitee) {
        if(success) {
            Log.d(TAG, "Plans fragment got success onFinishRespondPlanRequest");


            if(invitee.accepted == Invitee.NOT_GOING) {
                MessageThreadManager.deletePlanMessageForInvitee(invitee);
                parentActivity.messageThreadFragment.messageThreadAdapter.updateMergedThreadsList(MessageThreadManager.getMessageThreads());
                parentActivity.messageThreadFragment.messageThreadAdapter.notifyDataSetChanged();
            }
            else if(invitee.accepted == Invitee.GOING) {
                DWSMessages.setupGetMessageThreads(context, parentActivity, false);
            }

        }
        else {
            try {
                // getResources throws IllegalStateException while the fragment is not attached;
                // that exception is caught and logged, and the rollback below still runs.
                Toast.makeText(context, getResources().getString(R.string.plan_respond_failed), Toast.LENGTH_SHORT).show();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // rollback the participant's result since it was a failure.
            invitee.accepted = previous_state;
            invitee.save();

            // Null when only the empty state has been shown.
            if(plansListAdapter != null) {
                plansListAdapter.notifyDataSetChanged();
            }
        }
    }



    // ********************************* //
    // ***** DWSMessagesInterface ****** //
    // ********************************* //

    public static void attemptCreateMessageThread(boolean success, final PlanMessageThread planMessageThread, final IndividualMessageThread individualMessageThread, final ZensarelActivity parentActivity, final Context context) {
        // Static so it can be called with any activity and context. On success, and only if the
        // message thread fragment and its adapter exist, it opens the end-side drawer and, 300 ms
        // later, adds the thread to the top of the list or finds its index, then pushes the
        // thread's screen. On failure it shows a toast.
        if(success) {
            Log.d(TAG, " got onFinishCreateMessageThread");

            if (parentActivity.messageThreadFragment != null && parentActivity.messageThreadFragment.messageThreadAdapter != null) {
                if (NavigationDrawerFragment.navigationDrawerFragment != null) {
                    NavigationDrawerFragment.navigationDrawerFragment.mDrawerLayout.openDrawer(Gravity.END);
                }

                // new Handler() binds to the calling thread's looper, so this has to be called on
                // a thread that has one, normally the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The plan thread is used when both threads are given; when both are null,
                        // nothing is added.
                        if(planMessageThread != null) {

                            int thread_idx = parentActivity.messageThreadFragment.messageThreadAdapter.addObjectToBeginningOrGetIndex(planMessageThread);

                            Log.i(TAG, "Thread idx: " + thread_idx);

                            // An index of -1 from addObjectToBeginningOrGetIndex skips the push;
                            // any other index opens the thread.
                            if(thread_idx != -1) {
                                MessageThreadAdapter.pushPlanThread(planMessageThread, context, parentActivity);
                            }
                        }
                        else if(individualMessageThread != null) {

                            int thread_idx = parentActivity.messageThreadFragment.messageThreadAdapter.addObjectToBeginningOrGetIndex(individualMessageThread);

                            Log.i(TAG, "Thread idx: " + thread_idx);

                            if(thread_idx != -1) {
                                MessageThreadAdapter.pushIndividualThread(individualMessageThread, context, parentActivity);
                            }
                        }
                    }
                }, 300);
            }
        }
        else {
            try {
                Toast.makeText(context, context.getResources().getString(R.string.message_create_failed), Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFinishCreateMessageThread(boolean success, final PlanMessageThread planMessageThread, final IndividualMessageThread individualMessageThread) {
        // Passes this fragment's activity and context; context is null if only the empty state was
        // shown.
        attemptCreateMessageThread(success, planMessageThread, individualMessageThread, parentActivity, context);
    }

    @Override
    public void onFinishGetMessageThreads() {
        Log.d(TAG, " got onFinishGetMessageThreads");
    }

    @Override
    public void onFinishGetMessagesForThread(int num_new_messages, boolean more_messages) {
        Log.d(TAG, " got onFinishGetMessagesForThread");

    }

    @Override
    public void onFinishSendMessage(boolean success, List<Message> messages) {
        if(success) {
            Log.d(TAG, " got onFinishSendMessage");
        }
    }

}
