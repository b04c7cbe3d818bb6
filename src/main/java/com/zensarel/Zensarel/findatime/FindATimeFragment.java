/*
 * Lets the user pick friends and groups, sends their ids in a schedule-matching request, and opens
 * a SelectTimeFragment with the suggested times. onCreateView picks one of two layouts. If no
 * friends exist, it shows an empty state with a Facebook invite dialog and starts a friend
 * refresh. Otherwise it shows the selectable list. The choices live in PlanInvitationFragment's
 * static SELECTED_FRIENDS and SELECTED_GROUPS, which are cleared on detach. DWSFriends reports
 * back through onFinishUpdateFriends after a refresh and through onFinishMatchSchedules after a
 * match request. The match response is flattened into section labels and timestamps for the next
 * screen.
 */
package com.zensarel.Zensarel.findatime;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.EmptyStateInflater;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.groups.GroupsManager;
import com.zensarel.Zensarel.planinvitation.CheckedFriendsAdapter;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.utils.SearchQueryInterface;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.async_http.DWSFriends;
import com.zensarel.async_http.DWSFriendsInterface;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindATimeFragment extends Fragment implements DWSFriendsInterface, SearchQueryInterface{

    /**
     * Also used as the back stack name when SelectTimeFragment is pushed on top of this fragment.
     */
    public static String TAG = "WHEN_IS_GOOD_FRAGMENT";

    public CheckedFriendsAdapter checkedFriendsAdapter;

    private RecyclerView recyclerView;
    private ImageButton doneButton;
    private ProgressBar progressBar;


    public static String MORNING = "morning";
    public static String LUNCH = "lunch";
    public static String AFTERNOON = "afternoon";
    public static String EVENING = "evening";
    public static String NIGHT = "night";
    /**
     * The order here sets the order of sections in computeSuggestedTimeSections, whatever order
     * the keys have in the JSON response; each entry is looked up as a key of that response.
     */
    public static String[] SECTIONS = {MORNING, LUNCH, AFTERNOON, EVENING, NIGHT};

    /**
     * True only when onCreateView inflated the empty state; onFinishUpdateFriends uses it to
     * choose between leaving this screen and rebuilding the list.
     */
    private boolean in_empty_state;

    private ZensarelActivity parentActivity;

    /**
     * Set only in the list branch of onCreateView, so it stays null in the empty state; onResume
     * checks it before touching any view field, since those are also unset then.
     */
    private Context context;

    SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Pull-to-refresh reloads friends from the server; the result comes back in
     * onFinishUpdateFriends, which rebuilds the adapter and stops the spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            DWSFriends.updateFriendsList(true, getActivity(), findATimeFragment);
        }
    };


    public static FindATimeFragment newInstance() {
        FindATimeFragment fragment = new FindATimeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Self reference so that anonymous listeners can hand this fragment, rather than their own
     * inner instance, to DWSFriends and SelectTimeFragment as the callback target.
     */
    private FindATimeFragment findATimeFragment;

    public FindATimeFragment() {
        findATimeFragment = this;
    }

    ////////////////////
    // Button Handlers
    ////////////////////
    View.OnClickListener sendFacebookRequestDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendRequestDialog();
        }
    };


    /**
     *  Click listener for clicking done picking friends
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            parentActivity.closeSearchBar();
            // With no friend and no group selected, only a toast is shown and no request is made.
            if(PlanInvitationFragment.SELECTED_FRIENDS.size() <= 0 && PlanInvitationFragment.SELECTED_GROUPS.size() <= 0) {
                Toast.makeText(context, getResources().getString(R.string.at_least_one), Toast.LENGTH_SHORT).show();
            } else {
                //right now we need to get friend ids

                JSONArray invitedFriends = new JSONArray();
                // Only ids go into the request: each friend's user id, and each group's group_id
                // in a separate array.
                for (Friend f : PlanInvitationFragment.SELECTED_FRIENDS) {
                    invitedFriends.put(f.user.user_id);
                }

                JSONArray invitedGroups = new JSONArray();
                for(MyGroup mg : PlanInvitationFragment.SELECTED_GROUPS) {
                    invitedGroups.put(mg.group_id);
                }



                // Removing the icon and listener makes the button inert while the progress bar
                // shows, so a second tap cannot start a second request; onFinishMatchSchedules
                // restores both.
                doneButton.setImageDrawable(null);
                doneButton.setOnClickListener(null);
                progressBar.setVisibility(View.VISIBLE);


                // The answer arrives in onFinishMatchSchedules.
                DWSFriends.setupMatchSchedules(findATimeFragment, invitedFriends, invitedGroups, context);

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or earlier fragments, so the shared
        // menu is not inflated twice; the search item is made visible only on this screen.
        menu.clear();
        inflater.inflate(R.menu.zensarel, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        // Search is run by the activity with this fragment as the SearchQueryInterface, so typed
        // text comes back through onQueryChanged and onSearchDone; every other item goes to the
        // drawer handler.
        if(id == R.id.action_search) {

            parentActivity.startSearch(this);


        } else {
            handled = parentActivity.selectMessageThreadsDrawer(item);
        }

        return handled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a ZensarelActivity, or this cast throws ClassCastException.
        parentActivity = (ZensarelActivity) activity;
        parentActivity.setToolbarTitle(getString(R.string.select_friends));
    }

    /**
     * Unify how we detach
     */
    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
        // Clearing the static selections here means the next picker starts with nothing checked.
        PlanInvitationFragment.clearAllSelected();
    }


    ////////////////////////////////////////////
    // Searching
    ////////////////////////////////////////////

    /**
     * Should take care of newText queries inside the search bar
     * @param newText New text inside the search bar
     */
    @Override
    public void onQueryChanged(String newText) {
        // The adapter is null before onResume first builds it and always in the empty state, so a
        // search there does nothing.
        if(checkedFriendsAdapter != null){
            checkedFriendsAdapter.setFilter(newText);
        }
    }

    @Override
    public void onSearchDone() {
        if(checkedFriendsAdapter != null) {
            checkedFriendsAdapter.flushFilter();
        }
        ZensarelApp.hideSoftKeyboard(parentActivity);
    }



    @Override
    public void onResume() {
        super.onResume();
        // context is null in the empty state, where the button, list and refresh layout were never
        // looked up.
        if(context != null){
            ViewMethods.colorFloatingActionButton(doneButton, context);

            // Groups come first, then friends, in one mixed list; it is rebuilt on each resume so
            // it matches the managers' current contents.
            List<Object> checkedObjects = new ArrayList<>(GroupsManager.getGroups());
            checkedObjects.addAll(FriendManager.getFriends());

            checkedFriendsAdapter = new CheckedFriendsAdapter(R.layout.selected_friend_full_list_item, context, checkedObjects, false);
            recyclerView.setAdapter(checkedFriendsAdapter);

            swipeRefreshLayout.setColorSchemeColors(ZensarelActivity.TODAYS_COLOR, getResources().getColor(R.color.asbestos), ZensarelActivity.TODAYS_DARKER_COLOR, getResources().getColor(R.color.light_grey));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;

        // With no friends the refresh is started at once, so onFinishUpdateFriends can move away
        // from the empty state when friends arrive.
        if(!FriendManager.friendsExist()) {
            // empty state offering to invite friends
            rootView = EmptyStateInflater.inflateEmptyState(inflater, container, EmptyStateInflater.WHEN_IS_GOOD_TYPE);
            EmptyStateInflater.setInteractionListener(sendFacebookRequestDialog);
            in_empty_state = true;
            DWSFriends.updateFriendsList(true, parentActivity, this);
        } else {
            rootView = inflater.inflate(
                    R.layout.fragment_find_a_time, container, false);

            context = rootView.getContext();
            recyclerView = (RecyclerView) rootView.findViewById(R.id.selectable_friends_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            doneButton = (ImageButton) rootView.findViewById(R.id.done_select_button);
            doneButton.setOnClickListener(doneClickListener);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_send);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        }

        return rootView;
    }



    /**
     * The dialog box we use to get friend invites
     */
    private void sendRequestDialog() {
        Bundle params = new Bundle();
        params.putString("message", getString(R.string.app_description));

        // Falls back to the cached session; if neither exists, no dialog is shown.
        Session session = Session.getActiveSession();
        if(session == null){
            session = Session.openActiveSessionFromCache(getActivity());
        }

        if(session != null){
            WebDialog requestsDialog = (
                    new WebDialog.RequestsDialogBuilder(getActivity(),
                            session,
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            if (error != null) {
                                // A user cancel is silent; any other error shows a network error
                                // toast.
                                if (error instanceof FacebookOperationCanceledException) {
                                } else {
                                    Toast.makeText(getActivity()
                                                    .getApplicationContext(),
                                            "Network Error",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The success toast appears only when the dialog result carries a
                                // request id.
                                final String requestId = values.getString("request");
                                if (requestId != null) {
                                    Toast.makeText(getActivity()
                                                    .getApplicationContext(),
                                            "Invitation sent",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    })
                    .build();
            requestsDialog.show();
        }
    }

    @Override
    public void onFinishUpdateFriends(int count) {
        Log.d(TAG, " got onFinishUpdateFriends");
        // In the empty state there is no list to refresh; the drawer's item 2 is selected only
        // when the refresh returned at least one friend, and with zero nothing changes.
        if (in_empty_state) {
            if (count > 0) {
                parentActivity.mNavigationDrawerFragment.selectItem(2);
            }
        } else {
            List<Object> checkedObjects = new ArrayList<>(GroupsManager.getGroups());
            checkedObjects.addAll(FriendManager.getFriends());

            checkedFriendsAdapter = new CheckedFriendsAdapter(R.layout.selected_friend_full_list_item, context, checkedObjects, false);
            recyclerView.setAdapter(checkedFriendsAdapter);
            swipeRefreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onFinishMatchSchedules(boolean success, JSONObject response) {
        Log.d(TAG, "got onFinishMatchSchedules");
        // The button is restored whether or not the request succeeded, so the user can try again.
        doneButton.setImageResource(R.drawable.ic_check);
        doneButton.setOnClickListener(doneClickListener);
        progressBar.setVisibility(View.INVISIBLE);

        if (success) {
            // The list has to be set before the fragment is shown, because SelectTimeFragment
            // hands it to its adapter in onCreateView.
            SelectTimeFragment selectTimeFragment = SelectTimeFragment.newInstance();
            selectTimeFragment.updateObjectList(computeSuggestedTimeSections(response));
            selectTimeFragment.addParentReference(findATimeFragment);

            // The new fragment is added on top, not swapped in, so back returns to this picker.
            FragmentManager fm = ((Activity) context).getFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left,
                            R.animator.slide_right,
                            R.animator.slide_left,
                            R.animator.slide_right)
                    .add(R.id.container,selectTimeFragment)
                    .addToBackStack(TAG)
                    .commit();
        } else {
            // getString throws IllegalStateException if the fragment is no longer attached when
            // the response arrives; the toast is skipped in that case.
            try {
                Toast.makeText(context, getString(R.string.find_a_time_failed), Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flattens the match response into each section label followed by its timestamps in
     * milliseconds. For example, {"morning":[a,b],"night":[]} gives ["morning", ms(a), ms(b)]. A
     * missing key or an empty array adds nothing. Labels are Strings and times are Longs, which is
     * how SelectTimeFragmentAdapter tells rows apart.
     */
    public static List<Object> computeSuggestedTimeSections(JSONObject response) {
        ArrayList<Object> objectArrayList = new ArrayList<>();

        for(String str : SECTIONS){
            JSONArray arr = response.optJSONArray(str);

            if(arr != null){
                // The label is added only when the section has at least one time, so no empty
                // header is shown.
                if(arr.length() > 0){
                    objectArrayList.add(str);
                }

                for(int i = 0; i < arr.length(); i++){
                    objectArrayList.add(Long.valueOf(ZensarelApp.getMillisecondsForStringDate(arr.optString(i))));
                }
            }
        }

        return objectArrayList;
    }


}
