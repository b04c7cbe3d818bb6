/*
 * Shows the friend picker for one day index and time index, using cards loaded from FriendManager.
 * With no cards it hides the activity's bottom view and shows an empty state whose action opens a
 * Facebook invite dialog. Otherwise it sets up a card list with swipe-to-refresh. The card adapter
 * is built in onResume, so it is rebuilt on every resume. A pull triggers
 * DWSFriends.updateFriendsList with this fragment as the callback, and onFinishUpdateFriends
 * reloads the cards and stops the spinner.
 */
package com.zensarel.Zensarel.friendpicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.EmptyStateInflater;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.async_http.DWSFriends;
import com.zensarel.async_http.DWSFriendsInterface;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * Use the {@link FriendPickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FriendPickerFragment extends Fragment implements DWSFriendsInterface {
    /**
     * Bundle keys for the two indices passed through newInstance.
     */
    private static final String DAY_INDEX_PARAM = "day_index";
    private static final String TIME_INDEX_PARAM = "time_index";
    private ZensarelActivity parentActivity;

    public static final String TAG = "FRIEND_PICKER_FRAGMENT";

    /**
     * Both stay 0 when the fragment has no arguments.
     */
    private int day_index;
    private int time_index;

    public FriendPickerCardAdapter friendPickerCardAdapter;
    /**
     * The constructor sets this, so it points to the most recently constructed instance until that
     * instance is destroyed.
     */
    public static FriendPickerFragment friendPickerFragment;
    /**
     * Loaded in onCreateView; null before the view is first created.
     */
    List<FriendCard> cards;
    /**
     * Set only when cards exist; onResume uses it being non-null as the sign that the list views
     * were inflated.
     */
    Context context;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Passed to EmptyStateInflater, so the empty state's action opens the invite dialog.
     */
    View.OnClickListener sendFacebookRequestDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendRequestDialog();
        }
    };

    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The results come back to this fragment, whose spinner was started.
            DWSFriends.updateFriendsList(true, getActivity(), FriendPickerFragment.this);
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment FriendPickerFragment.
     */
    public static FriendPickerFragment newInstance(int day_index, int time_index) {
        FriendPickerFragment fragment = new FriendPickerFragment();
        // The indices go in the arguments bundle rather than fields, so they survive when the
        // system recreates the fragment through the no-arg constructor.
        Bundle args = new Bundle();
        args.putInt(DAY_INDEX_PARAM, day_index);
        args.putInt(TIME_INDEX_PARAM, time_index);
        fragment.setArguments(args);
        return fragment;
    }

    public FriendPickerFragment() {
        friendPickerFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            day_index = getArguments().getInt(DAY_INDEX_PARAM);
            time_index = getArguments().getInt(TIME_INDEX_PARAM);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ZensarelActivity, otherwise this cast throws ClassCastException.
        parentActivity = (ZensarelActivity) getActivity();
        // The title set here is handed back in onDetach via toolBarTitleDetached.
        parentActivity.setToolbarTitle(getString(R.string.select_friends));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
        // Selections are kept only while PlanInvitationFragment.expand is true; otherwise leaving
        // the picker clears them.
        if(!PlanInvitationFragment.expand) {
            PlanInvitationFragment.clearAllSelected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getCards must return a non-null list, since its size is read right away.
        cards = FriendManager.getCards(getActivity(), day_index, time_index);
        View rootView;
        if(cards.size() == 0) {
            parentActivity.hideBottomView();
            // In the empty state, mRecyclerView, swipeRefreshLayout and context stay null.
            rootView = EmptyStateInflater.inflateEmptyState(inflater, container, EmptyStateInflater.FRIEND_PICKER_TYPE);
            EmptyStateInflater.setInteractionListener(sendFacebookRequestDialog);
        } else {
            rootView = inflater.inflate(R.layout.fragment_friend_picker, container, false);
            context = rootView.getContext();
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.cardlist);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: with zero cards, context is null, so no adapter or colours are set.
        if(context != null) {
            swipeRefreshLayout.setColorSchemeColors(ZensarelActivity.TODAYS_COLOR, getResources().getColor(R.color.asbestos), ZensarelActivity.TODAYS_DARKER_COLOR, getResources().getColor(R.color.light_grey));
            // Built from the cards field loaded in onCreateView, and attached anew each time the
            // fragment resumes.
            friendPickerCardAdapter = new FriendPickerCardAdapter(cards, R.layout.friendpicker_card, context);
            mRecyclerView.setAdapter(friendPickerCardAdapter);
        }
    }

    //opens the Facebook request dialog to invite friends
    private void sendRequestDialog() {
        Bundle params = new Bundle();
        params.putString("message", getString(R.string.app_description));

        // Falls back to a session restored from cache; if neither exists, no dialog is shown.
        Session session = Session.getActiveSession();
        if(session == null) {
            session = Session.openActiveSessionFromCache(getActivity());
        }

        if(session != null) {
            WebDialog requestsDialog = (
                    new WebDialog.RequestsDialogBuilder(getActivity(),
                            session,
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            // A cancelled dialog is silent; any other error shows a toast.
                            if (error != null) {
                                if (!(error instanceof FacebookOperationCanceledException)) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                                    "Network Error",
                                                    Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Success is reported only when the result carries a request id.
                                final String requestId = values.getString("request");
                                if (requestId != null) {
                                    Toast.makeText(getActivity().getApplicationContext(),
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
    public void onFinishUpdateFriends(int count_friends_updated) {
        Log.d(TAG, "Got onFinishUpdateFriends DWSFriends");
        // Cards are reloaded only while this fragment is visible. Otherwise the adapter keeps the
        // cards it already has.
        if(isVisible()) {
            // Reloads with the same day and time indices the fragment was created with.
            friendPickerCardAdapter.updateFriendCards(FriendManager.getCards(getActivity(), day_index, time_index));
            friendPickerCardAdapter.notifyDataSetChanged(); //This takes care of the reload of the friendslist
        }
        // Runs whether or not the fragment is visible, so the spinner always stops once the update
        // finishes.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFinishMatchSchedules(boolean success, JSONObject response) {
        // Only logs; this fragment does not use schedule matching results.
        Log.d(TAG, "got onFinishMatchSchedules");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if the static still points here, so a newer instance's reference is kept.
        if (friendPickerFragment == this) {
            friendPickerFragment = null;
        }
    }
}
