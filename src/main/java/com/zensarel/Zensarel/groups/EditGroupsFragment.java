/*
 * Creates a group, or edits an existing one, using a two-page ViewPager of
 * SelectGroupMembersFragment pages: all friends at position 0 and chosen members at position 1.
 * State is shared through static fields. refreshMembers loads the saved members' ids into
 * SELECTED_MEMBERS, and SELECTED_FRIENDS holds the current picks. Static references to both pages
 * let search and page changes reach their adapters. Picks flagged unchecked are pruned by
 * removeUnchecked before page switches and before saving. The done button checks the name and the
 * picks. For a new group it sends every pick; otherwise it diffs picks against SELECTED_MEMBERS
 * and sends added ids and deleted User records. onFinishCreateOrUpdateGroup then navigates away or
 * restores the button.
 */
package com.zensarel.Zensarel.groups;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.SearchQueryInterface;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.User;
import com.zensarel.async_http.DWSGroups;
import com.zensarel.async_http.DWSGroupsInterface;
import com.zensarel.async_http.DWSRestClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class EditGroupsFragment extends Fragment implements DWSGroupsInterface, SearchQueryInterface  {

    public static final String TAG = "EDIT_GROUPS_FRAGMENT";
    private static final String GROUP_NAME = "group_name";
    private static final String GROUP_ID = "group_id";
    private static final String NO_GROUPS = "no_groups";
    private static final String TITLE_TEXT = "title_text";
    /**
     * onPageSelected switches on the literals 0 and 1, so these page indexes must keep those
     * values.
     */
    public static int ALL_FRIENDS_POSITION = 0;
    public static int MEMBERS_POSITION = 1;
    /**
     * Values of no_groups: they decide whether onCreate hides the bottom view and where a
     * successful save navigates.
     */
    public static final int ZERO_GROUPS = 0;
    public static final int GROUPS = 1;
    public static final int FRIEND_PICKER = 2;

    private EditText editGroupName;
    private TextView selectFriendsButton;
    private TextView groupMembersButton;
    private ImageButton doneButton;
    private ProgressBar progressBar;

    private ZensarelActivity parentActivity;

    /**
     * Set by the pager adapter whenever it builds or restores a page. They point to the most
     * recently shown page fragments.
     */
    public static SelectGroupMembersFragment selectGroupMembersFragment;
    public static SelectGroupMembersFragment allFriendsFragment;

    /**
     * The ids the update diff treats as saved members; rebuilt by refreshMembers.
     */
    public static HashSet<Long> SELECTED_MEMBERS = new HashSet<Long>();
    public static List<Friend> ALL_FRIENDS = new ArrayList<Friend>();
    /**
     * The current picks. Entries flagged unchecked stay until removeUnchecked drops them.
     */
    public static List<Friend> SELECTED_FRIENDS = new ArrayList<Friend>();

    private String groupName;
    private String titleText;
    /**
     * -1 marks a group that has not been created yet.
     */
    private long group_id;
    private int no_groups;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager viewPager;

    private Context context;

    /**
     * Loaded by refreshMembers and null when no stored group matches; the update branch writes the
     * new name into it before sending.
     */
    private MyGroup myGroup;

    public static EditGroupsFragment newInstance(long group_id, String groupName, String titleText, int no_groups) {
        EditGroupsFragment fragment = new EditGroupsFragment();
        Bundle args = new Bundle();
        args.putLong(GROUP_ID, group_id);
        args.putString(GROUP_NAME, groupName);
        args.putString(TITLE_TEXT, titleText);
        args.putInt(NO_GROUPS, no_groups);

        fragment.setArguments(args);
        return fragment;
    }

    public void refreshMembers() {
         // When no row matches, as for a new group, SELECTED_MEMBERS is emptied so ids left from
         // an earlier edit cannot feed the diff.
         myGroup = new Select().from(MyGroup.class).where("group_id = ?", group_id).executeSingle();
        if (myGroup != null) {
            GroupsManager.setupSelectedMembers(myGroup);
        } else {
            SELECTED_MEMBERS.clear();
        }
        // This call sets all friends who are selected.
        GroupsManager.getFriendsByConnectionLevelAndSetSelected();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ZensarelActivity for this cast to succeed.
        parentActivity = (ZensarelActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            group_id = getArguments().getLong(GROUP_ID);
            groupName = getArguments().getString(GROUP_NAME);
            titleText = getArguments().getString(TITLE_TEXT);
            no_groups = getArguments().getInt(NO_GROUPS);
        }
        // onAttach runs before onCreate, so parentActivity is already set here.
        if (no_groups == FRIEND_PICKER) {
            parentActivity.hideBottomView();
        }
        if (titleText != null) {
            parentActivity.setToolbarTitle(titleText);
        }
        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tie the action bar items here to the menu resources for this fragment
        menu.clear();
        // The menu is cleared first so the host's items are not stacked under this fragment's
        // copy.
        inflater.inflate(R.menu.zensarel, menu);
        menu.findItem(R.id.action_search).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        if (item.getItemId() == R.id.action_search) {
            // Passing this makes search input come back through onQueryChanged and onSearchDone.
            parentActivity.startSearch(this);
            handled = true;
        } else {

            // Any item other than search goes to the host's drawer handling, whose result becomes
            // the return value.
            handled = parentActivity.selectMessageThreadsDrawer(item);

        }

        return handled;
    }

    @Override
    public void onQueryChanged(String query) {
        if (selectGroupMembersFragment.selectGroupMembersAdapter != null) {
            // Both pages get the same query, so switching pages during a search keeps the filter.
            selectGroupMembersFragment.selectGroupMembersAdapter.setFilter(query);
        }
        if (allFriendsFragment.selectGroupMembersAdapter != null) {
            allFriendsFragment.selectGroupMembersAdapter.setFilter(query);
        }
    }

    @Override
    public void onSearchDone() {
        if (selectGroupMembersFragment.selectGroupMembersAdapter != null) {
            selectGroupMembersFragment.selectGroupMembersAdapter.flushFilter();
        }
        if (allFriendsFragment.selectGroupMembersAdapter != null) {
            allFriendsFragment.selectGroupMembersAdapter.flushFilter();
        }
        ZensarelApp.hideSoftKeyboard(parentActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab colours follow the current page, so returning to the fragment keeps the right
        // tab highlighted.
        boolean members = viewPager.getCurrentItem() == MEMBERS_POSITION;
        ViewMethods.colorButtonFill(members ? groupMembersButton : selectFriendsButton, context);
        ViewMethods.colorButtonAccent(members ? selectFriendsButton : groupMembersButton, context);
        ViewMethods.colorFloatingActionButton(doneButton, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit_groups, container, false);

        // Member state is reloaded before the pages are built, so each new view starts from the
        // stored group.
        refreshMembers();
        context = rootView.getContext();
        editGroupName = (EditText) rootView.findViewById(R.id.edit_group_name);
        // -1 marks a new group that has no id yet
        if (group_id != -1L) {
            editGroupName.setText(groupName);
        }

        selectFriendsButton = (TextView) rootView.findViewById(R.id.select_friends_button);
        selectFriendsButton.setOnClickListener(selectClickListener);

        groupMembersButton = (TextView) rootView.findViewById(R.id.group_members_button);
        groupMembersButton.setOnClickListener(membersClickListener);

        doneButton = (ImageButton) rootView.findViewById(R.id.done_group_button);
        doneButton.setOnClickListener(doneClickListener);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_send);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        // The child fragment manager makes the two pages belong to this fragment rather than to
        // the host.
        mSectionsPagerAdapter =
                new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While the pages are dragged, position is the leftmost visible page, so unchecked
                // picks are pruned during any swipe between the two pages.
                if (position == 0) {
                    removeUnchecked();
                }
            }

            @Override
            public void onPageSelected(int i) {
                switch (i) {
                    case 0:
                        ViewMethods.colorButtonFill(selectFriendsButton, context);
                        ViewMethods.colorButtonAccent(groupMembersButton, context);
                        break;
                    case 1:
                        ViewMethods.colorButtonAccent(selectFriendsButton, context);
                        ViewMethods.colorButtonFill(groupMembersButton, context);
                        break;
                    default:
                        break;
                }
                // Both pages are redrawn so their check marks reflect changes made on the other
                // page. The members page also takes up the picks made or dropped since.
                if (selectGroupMembersFragment != null)
                    selectGroupMembersFragment.selectGroupMembersAdapter.flushFilter();
                if (allFriendsFragment != null)
                    allFriendsFragment.selectGroupMembersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        return rootView;
    }

    /**
     * FragmentPagerAdapter calls getItem only when the child manager lacks that page, so the static
     * references are also set in instantiateItem, for pages the child manager restored.
     */
    public class SectionsPagerAdapter extends
            FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // getItem runs only when the child manager has no page for the position, so the static
            // references are also set in instantiateItem.
            SelectGroupMembersFragment fragment;

            Log.i(TAG, "Getting position: " + position);
            if (position == ALL_FRIENDS_POSITION) {
                allFriendsFragment = SelectGroupMembersFragment.newInstance(position);
                fragment = allFriendsFragment;
            } else if (position == MEMBERS_POSITION) {
                selectGroupMembersFragment = SelectGroupMembersFragment.newInstance(position);
                fragment = selectGroupMembersFragment;
            } else {
                // getCount returns 2, so the pager asks only for positions 0 and 1 and this branch
                // gets no static reference.
                fragment = SelectGroupMembersFragment.newInstance(position);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the page the child manager already holds, or calls getItem to make
            // one.
            Object page = super.instantiateItem(container, position);
            if (position == ALL_FRIENDS_POSITION) {
                allFriendsFragment = (SelectGroupMembersFragment) page;
            } else if (position == MEMBERS_POSITION) {
                selectGroupMembersFragment = (SelectGroupMembersFragment) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }


    View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pruning before switching keeps the members page from showing friends that were just
            // unchecked.
            removeUnchecked();
            viewPager.setCurrentItem(ALL_FRIENDS_POSITION);
        }
    };

    View.OnClickListener membersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeUnchecked();
            viewPager.setCurrentItem(MEMBERS_POSITION);
        }
    };

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The search bar is closed and the keyboard hidden before checking, so an error toast
            // is not covered.
            parentActivity.closeSearchBar();
            ZensarelApp.hideSoftKeyboard(parentActivity);
            // Unchecked picks are removed first, so the emptiness check and the member lists see
            // only real picks.
            removeUnchecked();
            if (editGroupName.getText().length() == 0) {
                // Fragment.getResources throws IllegalStateException once the fragment is
                // detached; the toast is then skipped.
                try {
                    Toast.makeText(context, getResources().getString(R.string.no_group_name), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (SELECTED_FRIENDS.size() == 0) {
                try {
                    Toast.makeText(context, getResources().getString(R.string.at_least_one_friend), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                // The button is disabled until the result comes. A failed result re-enables it
                // in onFinishCreateOrUpdateGroup.
                doneButton.setImageDrawable(null);
                doneButton.setOnClickListener(null);
                progressBar.setVisibility(View.VISIBLE);
                // A new group has no saved members to diff against, so every pick's user id is
                // sent.
                if (group_id == -1L) {
                    JSONArray groupMembers = new JSONArray();
                    for (final Friend friend : SELECTED_FRIENDS) {
                        groupMembers.put(friend.user.user_id);
                    }
                    DWSGroups.setupCreateGroup(context, editGroupsFragment, editGroupName.getText().toString(), groupMembers);
                } else {
                    // Diff against the saved members. Example: members {1,2,3} and picks {2,4}
                    // give added [4], and ids 1 and 3 are left in a copy of SELECTED_MEMBERS as
                    // deletions, so a retry after a failure diffs against the saved members again.
                    JSONArray addedMembers = new JSONArray();
                    HashSet<Long> deletedMembers = new HashSet<Long>(SELECTED_MEMBERS);
                    for (final Friend friend : SELECTED_FRIENDS) {
                        if (!SELECTED_MEMBERS.contains(friend.user.user_id)) {
                            addedMembers.put(friend.user.user_id);
                        }
                        deletedMembers.remove(friend.user.user_id);
                    }
                    List<User> deletedUsers = new ArrayList<>();
                    for (Long user_id : deletedMembers) {
                        // Each deleted id is resolved to its User row; ids with no row are logged
                        // and left out of deletedUsers.
                        User user = new Select().from(User.class).where("user_id = ?", user_id).executeSingle();
                        if (user == null) {
                            Log.e(TAG, "Trying to delete a user which is null");
                        } else {
                            Log.i(TAG, "Adding user: " + user.user_id + " to list of deleted.");
                            deletedUsers.add(user);
                        }
                    }
                    myGroup.group_name = editGroupName.getText().toString();
                    DWSGroups.setupUpdateGroup(context, editGroupsFragment, myGroup, addedMembers, deletedUsers);
                }
            }
        }
    };

    private void removeUnchecked() {
        // The loop walks backwards so removing at i does not shift an unvisited entry. For [a, b]
        // with both unchecked, a forward loop would remove a, move b to index 0, and skip it.
        for (int i = SELECTED_FRIENDS.size() - 1; i >= 0; i--) {
            Friend friend = SELECTED_FRIENDS.get(i);
            if (friend.unchecked) {
                SELECTED_FRIENDS.remove(i);
                // The flag is reset so the friend behaves normally if it is picked again.
                friend.unchecked = false;
            }
        }
    }


    @Override
    public void onFinishCreateOrUpdateGroup(boolean success, MyGroup myGroup, int code) {
        if (success) {
            // ZERO_GROUPS opens drawer item 0 and FRIEND_PICKER opens item 1; return skips the
            // back press. GROUPS, or a missing drawer, falls through to popping back and reloading
            // the groups list.
            if (no_groups == ZERO_GROUPS) {
                if (parentActivity.mNavigationDrawerFragment != null) {
                    parentActivity.mNavigationDrawerFragment.selectItem(0);
                    return;
                }
            } else if (no_groups == FRIEND_PICKER) {
                if (parentActivity.mNavigationDrawerFragment != null) {
                    parentActivity.mNavigationDrawerFragment.selectItem(1);
                    return;
                }
            }
            parentActivity.onBackPressed();
            if (GroupsFragment.groupsFragment != null) {
                // The groups list is told to reload so it shows the saved group.
                GroupsFragment.groupsFragment.onFinishGetGroups();
            }
        } else {
            try {
                // -21 is returned for an invalid group name
                if (code == DWSRestClient.BAD_GROUP_NAME) {
                    Toast.makeText(context, getResources().getString(R.string.group_name_bad), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.group_update_failed), Toast.LENGTH_LONG).show();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Restores the icon and listener cleared by the done click, so the user can retry.
            doneButton.setImageResource(R.drawable.ic_check);
            doneButton.setOnClickListener(doneClickListener);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Required by DWSGroupsInterface; this fragment takes no action on a groups reload.
     */
    @Override
    public void onFinishGetGroups() {

    }

    /**
     * Required by DWSGroupsInterface; deleting a group is not started from this fragment.
     */
    @Override
    public void onFinishDeleteGroup(boolean success, MyGroup myGroup) {

    }

    @Override
    public void onDestroy() {
        // Picks are discarded when the editor goes; SELECTED_MEMBERS is rebuilt by refreshMembers
        // on the next view.
        super.onDestroy();
        SELECTED_FRIENDS.clear();
    }

    /**
     * Inside the anonymous listeners, this means the listener, so this field passes the fragment
     * as the DWSGroups callback.
     */
    private EditGroupsFragment editGroupsFragment = this;
}
