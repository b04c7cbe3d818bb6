/*
 * Screen that lists the user's groups. onCreateView loads the paired rows from GroupsManager and
 * shows either an empty-state view or a RecyclerView with GroupsAdapter and an add-group button.
 * Both views send the add action to addGroupClickListener, which opens EditGroupsFragment for a
 * new group. As a DWSGroupsInterface, it reloads the rows and notifies the adapter when groups are
 * fetched or a delete succeeds. The constructor stores each new instance in the static
 * groupsFragment, which GroupsAdapter passes along with delete requests.
 */
package com.zensarel.Zensarel.groups;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.EmptyStateInflater;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.async_http.DWSGroupsInterface;

import java.util.List;

public class GroupsFragment extends Fragment implements DWSGroupsInterface {

    private static final String TAG = "GROUPS_FRAGMENT";
    /**
     * Most recently constructed instance; GroupsAdapter passes it as the callback target for
     * deletions.
     */
    public static GroupsFragment groupsFragment;

    private ZensarelActivity parentActivity;
    private RecyclerView recyclerView;
    private GroupsAdapter groupsAdapter;

    private ImageButton addGroupButton;
    /**
     * Either ZERO_GROUPS or GROUPS from EditGroupsFragment, chosen in onCreateView and passed to
     * the editor that the add button opens.
     */
    private int no_groups;
    /**
     * Set only when the list layout is inflated and still null in the empty state, so onResume
     * skips the button colouring there.
     */
    private Context context;

    public static GroupsFragment newInstance() {
        GroupsFragment fragment = new GroupsFragment();
        return fragment;
    }

    public GroupsFragment() {
        // Required empty public constructor
        groupsFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a ZensarelActivity; the reference is kept for onDetach.
        parentActivity = ((ZensarelActivity)getActivity());
        parentActivity.setToolbarTitle(getString(R.string.my_groups));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
    }

    @Override
    public void onResume() {
        super.onResume();
        // addGroupButton is set only on the same path as context, so this one check covers both.
        if (context != null) {
            ViewMethods.colorFloatingActionButton(addGroupButton, context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        List<MyGroup[]> groupsLists = GroupsManager.getGroupsLists();

        // In the empty state, the empty-state view gets the same add-group listener, and
        // recyclerView and groupsAdapter are never created.
        if (groupsLists.size() == 0) {
            no_groups = EditGroupsFragment.ZERO_GROUPS;
            rootView = EmptyStateInflater.inflateEmptyState(inflater, container, EmptyStateInflater.MY_GROUPS_TYPE);
            EmptyStateInflater.setInteractionListener(addGroupClickListener);

        } else {
            no_groups = EditGroupsFragment.GROUPS;

            rootView = inflater.inflate(R.layout.fragment_groups, container, false);
            context = rootView.getContext();
            recyclerView = (RecyclerView) rootView.findViewById(R.id.groups_list);

            // use a linear layout manager
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            addGroupButton = (ImageButton) rootView.findViewById(R.id.add_group_button);
            addGroupButton.setOnClickListener(addGroupClickListener);

            // specify an adapter
            groupsAdapter = new GroupsAdapter(R.layout.two_groups_card, context, groupsLists);
            recyclerView.setAdapter(groupsAdapter);
        }

        return rootView;
    }

    /**
     * Created as a field so it exists before onCreateView uses it. It passes id -1, which equals
     * GroupsManager.ADD_A_GROUP_ID, along with the add-a-group name.
     */
    View.OnClickListener addGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Add a group
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left, R.animator.slide_right,
                                                R.animator.slide_left, R.animator.slide_right)
                    .add(R.id.container, EditGroupsFragment.newInstance(-1L,
                                    GroupsManager.ADD_A_GROUP, GroupsManager.NEW_GROUP, no_groups)
                    ).addToBackStack("EDIT_GROUPS_FRAGMENT").commit();
        }
    };

    @Override
    public void onFinishCreateOrUpdateGroup(boolean success, MyGroup group, int code) {
    }

    @Override
    public void onFinishGetGroups() {
        Log.i(TAG, " got onFinishGetGroups");
        // Re-reads every row from the database, because rows pair groups and a single change can
        // shift every pair after it.
        groupsAdapter.updateGroupsList(GroupsManager.getGroupsLists());
        groupsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFinishDeleteGroup(boolean responseSuccessful, MyGroup group){

        // On success, reloads the rows the same way as onFinishGetGroups, so the deleted group's
        // card disappears and later cards move up.
        if (responseSuccessful) {

            groupsAdapter.updateGroupsList(GroupsManager.getGroupsLists());
            groupsAdapter.notifyDataSetChanged();

        } else {
            // getString throws IllegalStateException once the fragment is detached; catching it
            // keeps a late callback from crashing.
            try {
                Toast.makeText(context, getString(R.string.group_delete_failed), Toast.LENGTH_LONG).show();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

    }

}
