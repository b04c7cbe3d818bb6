/*
 * Hosts one tab of the group-member editor: a vertical list of friends backed by a
 * SelectGroupMembersAdapter. The position argument picks the source list,
 * EditGroupsFragment.ALL_FRIENDS for the all-friends tab and SELECTED_FRIENDS for any other value.
 * newInstance stores that position in the arguments, onCreate reads it back, onAttach keeps the
 * host activity, and onCreateView builds the list and adapter.
 */
package com.zensarel.Zensarel.groups;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.R;

public class SelectGroupMembersFragment extends Fragment {
    public static final String TAG = "SELECT_GROUP_MEMBERS";
    /**
     * Public so the other tab's adapter can call notifyDataSetChanged on it. It stays null until
     * onCreateView runs.
     */
    public SelectGroupMembersAdapter selectGroupMembersAdapter;
    public static final String POSITION = "position";

    private int position;
    private ZensarelActivity parentActivity;
    private Context context;
    private RecyclerView recyclerView;

    /**
     * Position goes in the arguments Bundle, which Android restores when it recreates the
     * fragment, unlike a constructor parameter.
     */
    public static SelectGroupMembersFragment newInstance(int position) {
        SelectGroupMembersFragment fragment = new SelectGroupMembersFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public SelectGroupMembersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, position keeps its default of 0.
        if (getArguments() != null)
            position = getArguments().getInt(POSITION);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is anything other than a ZensarelActivity.
        parentActivity = (ZensarelActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_group_members, container, false);

        // The context is taken from the inflated view, so it is set only once onCreateView has
        // run.
        context = v.getContext();

        recyclerView = (RecyclerView) v.findViewById(R.id.selectable_friends_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Log.i(TAG, "Position: " + position);

        // Any position other than ALL_FRIENDS_POSITION falls to the selected-friends branch.
        if (position == EditGroupsFragment.ALL_FRIENDS_POSITION) {
            // All friends
            selectGroupMembersAdapter = new SelectGroupMembersAdapter(R.layout.selected_friend_full_list_item,
                    context, EditGroupsFragment.ALL_FRIENDS, position, parentActivity);

            Log.i(TAG, "List size: " + EditGroupsFragment.ALL_FRIENDS.size());
        } else {
            // Selected friends
            selectGroupMembersAdapter = new SelectGroupMembersAdapter(R.layout.selected_friend_full_list_item,
                    context, EditGroupsFragment.SELECTED_FRIENDS, position, parentActivity);

            Log.i(TAG, "List size: " + EditGroupsFragment.SELECTED_FRIENDS.size());
        }

        // The adapter has already filled its visible list in its constructor, so rows show as soon
        // as it is attached.
        recyclerView.setAdapter(selectGroupMembersAdapter);

        return v;
    }
}
