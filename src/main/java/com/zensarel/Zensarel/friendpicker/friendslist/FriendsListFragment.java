package com.zensarel.Zensarel.friendpicker.friendslist;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.contacts.PhoneContact;
import com.zensarel.Zensarel.friendpicker.FriendCard;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.utils.SearchQueryInterface;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.MyGroup;

import java.util.List;

/**
 * Lists one kind of entry from rows of friends, groups or phone contacts. The kind is chosen by
 * which list newInstance received first.
 */
public class FriendsListFragment extends Fragment implements SearchQueryInterface {
    public static final String TAG = "FRIENDS_LIST_FRAGMENT";
    private static final String TEXT_DISTANCE_PARAM = "text_distance";
    private Context context;
    private RecyclerView mRecyclerView;
    private List<List<Friend>> friendsList;
    private List<List<MyGroup>> groupsList;
    private List<List<PhoneContact>> phoneContactList;
    private boolean recommended;
    private String textDistance;

    public static FriendsListFragment friendsListFragment;

    public FriendPickerFriendAdapter friendPickerFriendAdapter;
    public FriendPickerContactAdapter friendPickerContactAdapter;
    public FriendPickerGroupAdapter friendPickerGroupAdapter;

    RelativeLayout headerRelativeLayout;

    public FriendsListFragment() {
        // The static field always points at the most recently constructed instance.
        friendsListFragment = this;
    }

    @Override
    public void onQueryChanged(String query) {
        if (friendPickerContactAdapter != null) {
            friendPickerContactAdapter.setFilter(query);
        }
    }

    @Override
    public void onSearchDone() {
        if (friendPickerContactAdapter != null) {
            friendPickerContactAdapter.flushFilter();
        }

        // The filter is cleared before the keyboard is hidden and the host's bottom view is
        // restored.
        ZensarelApp.hideSoftKeyboard(parentActivity);
        parentActivity.showBottomView();
    }

    /**
     * Creates a new instance of this fragment; the first non-null list decides what is shown.
     *
     * @param friendsList      rows of friends.
     * @param groupsList       rows of groups.
     * @param phoneContactList rows of phone contacts.
     * @param recommended      passed on to the friend adapter.
     * @param textDistance     header text.
     * @return A new instance of fragment FriendsListFragment.
     */
    public static FriendsListFragment newInstance(List<List<Friend>> friendsList, List<List<MyGroup>> groupsList, List<List<PhoneContact>> phoneContactList, boolean recommended, String textDistance) {
        FriendsListFragment fragment = new FriendsListFragment();
        // Only the section's label is in the arguments: after a process restore it finds the
        // lists again among the picker's cards.
        Bundle args = new Bundle();
        args.putString(TEXT_DISTANCE_PARAM, textDistance);
        fragment.setArguments(args);

        fragment.friendsList = friendsList;
        fragment.groupsList = groupsList;
        fragment.phoneContactList = phoneContactList;
        fragment.recommended = recommended;
        // textDistance must be non-null. The "Far far away" label is shown as "Everyone else".
        if (textDistance.equals(FriendManager.FAR_AWAY_STRING)) {
            fragment.textDistance = FriendManager.EVERYONE_ELSE_STRING;
        } else {
            fragment.textDistance = textDistance;
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // The lists are not in the arguments, so the instance is kept when the activity is made
        // again, for example on rotation. A process restore takes them again in onCreateView.
        setRetainInstance(true);

        // Search filters only the contact adapter, so the options menu is enabled in contact mode
        // only.
        if (phoneContactList != null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first replaces the host's items with this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.zensarel, menu);

        menu.findItem(R.id.action_search).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_search) {
            // This fragment becomes the query listener, receiving onQueryChanged and onSearchDone.
            parentActivity.startSearch(this);

            handled = true;
        } else {
            // Any other item is handled by the host activity.
            handled = parentActivity.selectMessageThreadsDrawer(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends_list, container, false);

        context = getActivity();

        // After a process restore only the arguments are left. The picker's view, made just before
        // this one, has built its cards again, and the card with this label gives the lists.
        if (friendsList == null && groupsList == null && phoneContactList == null) {
            String label = getArguments().getString(TEXT_DISTANCE_PARAM);
            for (FriendCard friendCard : FriendManager.friendCardArrayList) {
                if (friendCard.textDistance.equals(label)) {
                    // As newInstance, with the card's lists as the adapter's callers pass them.
                    friendsList = friendCard.allFriendsWithinDistance;
                    groupsList = friendCard.groupList;
                    phoneContactList = friendCard.phoneContactList;
                    recommended = friendCard.recommended;
                    textDistance = label.equals(FriendManager.FAR_AWAY_STRING) ? FriendManager.EVERYONE_ELSE_STRING : label;
                }
            }
            if (phoneContactList != null) {
                setHasOptionsMenu(true);
            }
        }

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.friendslist);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        TextView textView = (TextView)rootView.findViewById(R.id.distance_text);
        textView.setText(textDistance);
        textView.setTextColor(getResources().getColor(R.color.bright_white));

        headerRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.header);

        ImageView goBack = (ImageView)headerRelativeLayout.findViewById(R.id.go_back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header colour and adapter are applied on every resume. The checks follow the order
        // friends, groups, contacts, so only the first non-null list is shown.
        headerRelativeLayout.setBackgroundColor(ZensarelActivity.TODAYS_COLOR);

        // and finally, create a new adapter with our new data set, and set it to the RecyclerView:
        if (friendsList != null) {
            friendPickerFriendAdapter = new FriendPickerFriendAdapter(friendsList, R.layout.friendslist_linear_layout, context, recommended);
            mRecyclerView.setAdapter(friendPickerFriendAdapter);
        } else if (groupsList != null) {
            friendPickerGroupAdapter = new FriendPickerGroupAdapter(groupsList, R.layout.friendslist_linear_layout, context);
            mRecyclerView.setAdapter(friendPickerGroupAdapter);
        } else if (phoneContactList != null) {
            friendPickerContactAdapter = new FriendPickerContactAdapter(phoneContactList, R.layout.friendslist_linear_layout, context);
            mRecyclerView.setAdapter(friendPickerContactAdapter);
        }
    }

    private ZensarelActivity parentActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ZensarelActivity, or the cast throws. parentActivity is used later by
        // the search and menu callbacks.
        parentActivity = ((ZensarelActivity) activity);

        parentActivity.block_hide_bottom = true;
    }
}
