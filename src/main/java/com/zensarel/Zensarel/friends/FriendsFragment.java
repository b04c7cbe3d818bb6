/*
 * Shows the user's friends, or an empty-state view with an invite action when no friends are
 * stored. With friends, a RecyclerView shows them alphabetically with their free-for strings.
 * Pulling down asks DWSFriends to update the list, and onFinishUpdateFriends rebuilds the adapter
 * when any friend changed and stops the spinner. Both the add button and the empty-state action
 * open a Facebook app-request dialog. While the dialog is open the button shows a progress bar and
 * ignores taps, and enableButton restores it. On attach the fragment sets the host's toolbar
 * title, and on detach it tells the host.
 */
package com.zensarel.Zensarel.friends;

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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.EmptyStateInflater;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.async_http.DWSFriends;
import com.zensarel.async_http.DWSFriendsInterface;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

public class FriendsFragment extends Fragment implements DWSFriendsInterface {
    private static final String TAG = "FRIENDS_FRAGMENT";
    private RecyclerView recyclerView;
    private ImageButton addFriendsButton;
    private ProgressBar progressBar;

    /**
     * Assigned only in the list branch of onCreateView, so it stays null when the empty state is
     * shown.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set only in the list branch; onResume treats a non-null value as proof that the list views
     * exist.
     */
    private Context context;
    private ZensarelActivity parentActivity;

    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ZensarelActivity; any other host makes this cast throw.
        parentActivity = (ZensarelActivity) getActivity();
        parentActivity.setToolbarTitle(getString(R.string.friends));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
    }

    public FriendsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * friendsFragment is read when a refresh fires, by which time construction has assigned it.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            DWSFriends.updateFriendsList(true, getActivity(), friendsFragment);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        // The choice between empty state and list is made once per view creation.
        if (!FriendManager.friendsExist()) {
            rootView = EmptyStateInflater.inflateEmptyState(inflater, container, EmptyStateInflater.FRIENDS_TYPE);
            // The empty state shares the add button's listener; there addFriendsButton and
            // progressBar are null, so a tap only opens the dialog.
            EmptyStateInflater.setInteractionListener(addFriendsClickListener);
        } else {

            rootView = inflater.inflate(R.layout.fragment_friends, container, false);
            context = rootView.getContext();
            recyclerView = (RecyclerView) rootView.findViewById(R.id.friends_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The adapter is given a freshly queried, alphabetically sorted list with free-for
            // strings filled in.
            recyclerView.setAdapter(new FriendsAdapter(R.layout.friends_list_item, FriendManager.getFriendsByAlphabetWithFreeForString()));

            addFriendsButton = (ImageButton) rootView.findViewById(R.id.add_friends_button);

            addFriendsButton.setOnClickListener(addFriendsClickListener);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_send);

            swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        }

        return rootView;
    }

    @Override
    public void onFinishUpdateFriends(int count_friends_updated) {
        Log.d(TAG, " got onFinishUpdateFriends");
        // A count of 0 keeps the current adapter, and the null check skips the rebuild when the
        // empty state is shown.
        if (count_friends_updated > 0 && recyclerView != null) {
            recyclerView.setAdapter(new FriendsAdapter(R.layout.friends_list_item, FriendManager.getFriendsByAlphabetWithFreeForString()));
        }
        // The spinner is stopped whatever the count, so a refresh with no changes still ends.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFinishMatchSchedules(boolean success, JSONObject jsonObject) {
        Log.d(TAG, "got onFinishMatchSchedules");

    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check on context guarantees the button and refresh layout were inflated before
        // they are coloured.
        if (context != null) {
            ViewMethods.colorFloatingActionButton(addFriendsButton, context);
            // The refresh spinner cycles through these four colours in order.
            swipeRefreshLayout.setColorSchemeColors(ZensarelActivity.TODAYS_COLOR,
                    getResources().getColor(R.color.asbestos),
                    ZensarelActivity.TODAYS_DARKER_COLOR,
                    getResources().getColor(R.color.light_grey));

        }
    }

    View.OnClickListener addFriendsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both views exist only in the list layout; from the empty state the method goes
            // straight to the dialog.
            if (addFriendsButton != null && progressBar != null) {
                // Clearing the icon and the listener stops repeated taps from opening a second
                // dialog until enableButton runs.
                addFriendsButton.setImageDrawable(null);
                addFriendsButton.setOnClickListener(null);
                progressBar.setVisibility(View.VISIBLE);
            }
            sendRequestDialog();
        }
    };

    private void enableButton() {
        if (addFriendsButton != null && progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            addFriendsButton.setImageResource(R.drawable.add_group_icon);
            addFriendsButton.setOnClickListener(addFriendsClickListener);
        }
    }

    /**
     * Sends a Facebook app request with the app description as the message. It uses the active
     * session, or one reopened from cache. With neither, no dialog is shown and the button is
     * enabled again.
     */
    private void sendRequestDialog() {
        Bundle params = new Bundle();
        params.putString("message", getString(R.string.app_description));

        Session session = Session.getActiveSession();
        if (session == null) {
            // With no active session, a session restored from the cache is tried before giving up.
            session = Session.openActiveSessionFromCache(getActivity());
        }
        if (session != null) {

            WebDialog requestsDialog = (
                    new WebDialog.RequestsDialogBuilder(getActivity(),
                            session,
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {

                            // The button comes back first, whatever the outcome, so every
                            // completed dialog leaves it usable.
                            enableButton();

                            if (error != null) {
                                // A cancelled request is silent; any other error shows a network
                                // toast.
                                if (!(error instanceof FacebookOperationCanceledException)) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "Network Error",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A result without a request id shows nothing, so only a sent
                                // request is confirmed.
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
        } else {
            enableButton();
        }
    }

    /**
     * Inside the anonymous listeners, this means the listener, so this field gives them the
     * fragment as the DWSFriends callback.
     */
    private FriendsFragment friendsFragment = this;

}
