/*
 * Shows a list of cards, one for each FriendCard. Each card has its own nested list, and
 * `onBindViewHolder` picks the nested adapter from whichever list on the card is non-null,
 * checking friends first, then groups, then phone contacts. The nested list shows at most two
 * friend or contact rows, or one group row. Its minimum height is that row count times a fixed
 * pixel height. When a list is longer than its limit, the card shows a "more" button. Clicking it
 * stacks a FriendsListFragment with the full list on top of the container and adds it to the back
 * stack. The constructor converts the dp constants into static pixel values that every instance
 * shares.
 */
package com.zensarel.Zensarel.friendpicker;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.friendpicker.friendslist.FriendPickerContactAdapter;
import com.zensarel.Zensarel.friendpicker.friendslist.FriendPickerFriendAdapter;
import com.zensarel.Zensarel.friendpicker.friendslist.FriendPickerGroupAdapter;
import com.zensarel.Zensarel.friendpicker.friendslist.FriendsListFragment;
import com.zensarel.Zensarel.utils.ViewMethods;

import java.util.List;

public class FriendPickerCardAdapter extends RecyclerView.Adapter<FriendPickerCardAdapter.CardViewHolder> {
    private List<FriendCard> friendCards;
    private int rowLayout;
    private Context mContext;
    public static final String TAG = "FP_CARD_ADAPTER";
    public static final int BOTTOM_MARGIN_DP = 14;
    /**
     * Static and written by each constructor call, so it stays 0 until the first adapter is built
     * and then holds the value for the most recent context.
     */
    public static int BOTTOM_MARGIN_PX;
    public static int HEIGHT_PER_ROW_DP = 104;
    /**
     * Derived from HEIGHT_PER_ROW_DP in the constructor; used as the per-row height when sizing
     * each nested list.
     */
    public static int HEIGHT_PER_ROW_PX;

    /**
     * Row cap for friend and contact lists; groups use the smaller cap below.
     */
    public static final int NUM_ROWS_TO_DISPLAY = 2;
    public static final int NUM_GROUPS_ROWS_TO_DISPLAY = 1;

    /**
     * Reassigned on every bind, so each of these fields only refers to the adapter of the card
     * bound most recently.
     */
    private FriendPickerFriendAdapter friendPickerFriendAdapter;
    private FriendPickerContactAdapter friendPickerContactAdapter;
    private FriendPickerGroupAdapter friendPickerGroupAdapter;

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public RecyclerView mRecyclerView;
        public TextView textViewDistance;
        public TextView moreButton;
        public View lineView;
        public RelativeLayout cardLayout;
        public interface CardViewClicks {
            void onMoreClicked(View caller);
        }

        /**
         * Assigned in onBindViewHolder only in the branches that show the button; the click
         * handler reads it when the click happens, so the latest assignment for this holder is the
         * one used.
         */
        public CardViewClicks mListener;

        public CardViewHolder(View v, Context context) {
            super(v);
            cardView = (CardView) v;
            cardLayout = (RelativeLayout) v.findViewById(R.id.card_layout);
            textViewDistance = (TextView) v.findViewById(R.id.distance_text);
            mRecyclerView = (RecyclerView) v.findViewById(R.id.friendlist);
            // Every holder gets its own vertical LinearLayoutManager, built from the adapter's
            // context rather than the parent's.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            lineView = v.findViewById(R.id.line);
            moreButton = (TextView) v.findViewById(R.id.more_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dereferences mListener at click time, so the button must not be clickable
                    // before a bind has assigned it.
                    mListener.onMoreClicked(v);
                }
            });
        }
    }

    public FriendPickerCardAdapter(List<FriendCard> newFriendCards, int newRowLayout, Context newContext) {
        friendCards = newFriendCards;
        rowLayout = newRowLayout;
        mContext = newContext;
        // Overwrites the shared static pixel values, using this context's display density.
        BOTTOM_MARGIN_PX = ZensarelApp.convertToPx(BOTTOM_MARGIN_DP, newContext);
        HEIGHT_PER_ROW_PX = ZensarelApp.convertToPx(HEIGHT_PER_ROW_DP, newContext);
    }

    /**
     * Only swaps the reference; the caller must then call notifyDataSetChanged, as
     * FriendPickerFragment does.
     */
    public void updateFriendCards(List<FriendCard> friendCards) {
        this.friendCards = friendCards;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the layout root
        // must be a CardView, since the holder casts it.
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new CardViewHolder(v, mContext);
    }

    /**
     * The visibility change is posted to the card layout's queue instead of applied at once, so
     * hide and show requests made on one view run in the order they were posted.
     */
    private void removeMoreButton(final CardViewHolder cardViewHolder) {
        cardViewHolder.cardLayout.post(new Runnable() {
            @Override
            public void run() {
                cardViewHolder.lineView.setVisibility(View.GONE);
                cardViewHolder.moreButton.setVisibility(View.GONE);
            }
        });
    }

    private void addMoreButton(final CardViewHolder cardViewHolder) {
        cardViewHolder.cardLayout.post(new Runnable() {
            @Override
            public void run() {
                cardViewHolder.lineView.setVisibility(View.VISIBLE);
                cardViewHolder.moreButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBindViewHolder(final CardViewHolder cardViewHolder, int position) {
       final FriendCard friendCard = friendCards.get(position);
        // Only the displayed label is swapped for the far-away bucket; the original textDistance
        // is still what gets passed to FriendsListFragment. textDistance must be non-null here.
        if(friendCard.textDistance.equals(FriendManager.FAR_AWAY_STRING)) {
            cardViewHolder.textViewDistance.setText(FriendManager.EVERYONE_ELSE_STRING);
        } else {
            cardViewHolder.textViewDistance.setText(friendCard.textDistance);
        }
        cardViewHolder.textViewDistance.setTextColor(ZensarelActivity.TODAYS_DARKER_COLOR);

        // Final so the posted runnables can capture it; every branch that uses it assigns it
        // exactly once.
        final int num_rows;
        //the height of the inner list is set in code from the number of rows shown
        if (friendCard.friendList != null) {
            // Example: 5 friends gives num_rows 2 and shows the button; 2 friends gives 2 rows and
            // hides it; an empty list gives 0 rows and a zero minimum height.
            if (friendCard.friendList.size() > NUM_ROWS_TO_DISPLAY) {
                num_rows = NUM_ROWS_TO_DISPLAY;
            } else {
                num_rows = friendCard.friendList.size();
            }

            // Logs the size of allFriendsWithinDistance, which is also the list the "more" click
            // passes on, not the friendList shown here.
            Log.i(TAG, "Total rows of friends in section: " + friendCard.allFriendsWithinDistance.size());
            if(friendCard.friendList.size() <= NUM_ROWS_TO_DISPLAY) {
                removeMoreButton(cardViewHolder);
            } else {
                addMoreButton(cardViewHolder);
                cardViewHolder.moreButton.setText(mContext.getString(R.string.more_friends));
                ViewMethods.colorButtonAccent(cardViewHolder.moreButton, mContext);
                // The listener captures this bind's friendCard, so a click opens the list of the
                // card last bound to this holder.
                cardViewHolder.mListener = new CardViewHolder.CardViewClicks() {
                    @Override
                    public void onMoreClicked(View caller) {
                        // mContext must be a ZensarelActivity, otherwise this cast throws
                        // ClassCastException on click.
                        FragmentManager fragmentManager = ((ZensarelActivity) mContext).getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right);
                        // Uses add rather than replace, so the picker stays underneath; the
                        // back-stack entry named FriendPickerFragment.TAG lets back remove the new
                        // list.
                        ft.add(R.id.container, FriendsListFragment.newInstance(friendCard.allFriendsWithinDistance, null, null, friendCard.recommended, friendCard.textDistance));
                        ft.addToBackStack(FriendPickerFragment.TAG);
                        ft.commit();
                    }
                };
            }
            //the minimum height is set in a runnable posted to the view's message queue
            cardViewHolder.mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    cardViewHolder.mRecyclerView.setMinimumHeight(num_rows*HEIGHT_PER_ROW_PX);
                }
            });

            // A new inner adapter is built on every bind, so a recycled holder always shows the
            // current card's friends.
            friendPickerFriendAdapter = new FriendPickerFriendAdapter(friendCard.friendList, R.layout.friends_linear_layout, mContext, friendCard.recommended);
            cardViewHolder.mRecyclerView.setAdapter(friendPickerFriendAdapter);
        } else if(friendCard.groupList != null) {
            if (friendCard.groupList.size() > NUM_GROUPS_ROWS_TO_DISPLAY) {
                num_rows = NUM_GROUPS_ROWS_TO_DISPLAY;
            } else {
                num_rows = friendCard.groupList.size();
            }

            Log.i(TAG, "Total rows of groups in section: " + friendCard.groupList.size());
            if(friendCard.groupList.size() <= NUM_GROUPS_ROWS_TO_DISPLAY) {
               removeMoreButton(cardViewHolder);
            } else {
                addMoreButton(cardViewHolder);
                cardViewHolder.moreButton.setText(mContext.getString(R.string.more_groups));
                ViewMethods.colorButtonAccent(cardViewHolder.moreButton, mContext);
                cardViewHolder.mListener = new CardViewHolder.CardViewClicks() {
                    @Override
                    public void onMoreClicked(View caller) {
                        FragmentManager fragmentManager = ((ZensarelActivity) mContext).getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right);
                        // The group list goes in the second argument and the other two are null,
                        // matching the friend and contact calls by position.
                        ft.add(R.id.container, FriendsListFragment.newInstance(null, friendCard.groupList, null, friendCard.recommended, friendCard.textDistance));
                        ft.addToBackStack(FriendPickerFragment.TAG);
                        ft.commit();
                    }
                };
            }

            cardViewHolder.mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    cardViewHolder.mRecyclerView.setMinimumHeight(num_rows*HEIGHT_PER_ROW_PX);
                }
            });

            friendPickerGroupAdapter = new FriendPickerGroupAdapter(friendCard.groupList, R.layout.friends_linear_layout, mContext);
            cardViewHolder.mRecyclerView.setAdapter(friendPickerGroupAdapter);
        } else if(friendCard.phoneContactList != null) {
            if (friendCard.phoneContactList.size() > NUM_ROWS_TO_DISPLAY) {
                num_rows = NUM_ROWS_TO_DISPLAY;
            } else {
                num_rows = friendCard.phoneContactList.size();
            }

            Log.i(TAG, "Total rows of contacts in section: " + friendCard.phoneContactList.size());
            if(friendCard.phoneContactList.size() <= NUM_ROWS_TO_DISPLAY) {
                removeMoreButton(cardViewHolder);
            } else {
                addMoreButton(cardViewHolder);
                cardViewHolder.moreButton.setText(mContext.getString(R.string.all_contacts));
                ViewMethods.colorButtonAccent(cardViewHolder.moreButton, mContext);
                cardViewHolder.mListener = new CardViewHolder.CardViewClicks() {
                    @Override
                    public void onMoreClicked(View caller) {
                        FragmentManager fragmentManager = ((ZensarelActivity) mContext).getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right);
                        ft.add(R.id.container, FriendsListFragment.newInstance(null, null, friendCard.phoneContactList, friendCard.recommended, friendCard.textDistance));
                        ft.addToBackStack(FriendPickerFragment.TAG);
                        ft.commit();
                    }
                };
            }

            cardViewHolder.mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    cardViewHolder.mRecyclerView.setMinimumHeight(num_rows*HEIGHT_PER_ROW_PX);
                }
            });

            friendPickerContactAdapter = new FriendPickerContactAdapter(friendCard.phoneContactList, R.layout.friends_linear_layout, mContext);
            cardViewHolder.mRecyclerView.setAdapter(friendPickerContactAdapter);
        }

        // The last card gets a bottom margin and every other card is reset to 0, because a
        // recycled holder may carry the margin from an earlier last position.
        if(position == getItemCount()-1) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)cardViewHolder.cardView.getLayoutParams();
            params.bottomMargin = BOTTOM_MARGIN_PX;
            cardViewHolder.cardView.setLayoutParams(params);
        } else {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)cardViewHolder.cardView.getLayoutParams();
            params.bottomMargin = 0;
            cardViewHolder.cardView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        // A null card list counts as empty.
        return friendCards == null ? 0 : friendCards.size();
    }
}
