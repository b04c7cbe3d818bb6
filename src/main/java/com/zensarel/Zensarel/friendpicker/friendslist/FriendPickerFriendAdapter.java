/*
 * Shows friends as RecyclerView rows of up to FriendManager.FRIENDS_PER_ROW cards and toggles each
 * friend's selection for a plan invitation. onCreateViewHolder lays out alternating spacers and
 * cards, the holder indexes them once, and onBindViewHolder fills each card, loads its picture and
 * swaps in click actions for the friend now bound. The recommended flag picks the card layout and
 * whether a distance label is written. Selection is kept in the static
 * PlanInvitationFragment.SELECTED_FRIENDS, which binding reads and clicks update.
 */
package com.zensarel.Zensarel.friendpicker.friendslist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

public class FriendPickerFriendAdapter extends RecyclerView.Adapter<FriendPickerFriendAdapter.FriendCardItemsViewHolder> {

    /**
     * Rows as supplied; they are shown as they are, with no filtering.
     */
    private List<List<Friend>> friends;
    private int rowLayout;
    private Context mContext;
    // This variable will change what the recycler viewer holder class will look
    private boolean recommended;
    public static final String TAG = "FRIEND_PICKER_FRIEND";

    public FriendPickerFriendAdapter(List<List<Friend>> friends,
                                     int rowLayout, Context mContext, boolean recommended) {
        this.friends = friends;
        Log.d(TAG, "Number of rows on card " + friends.size());
        this.rowLayout = rowLayout;
        this.mContext = mContext;
        this.recommended = recommended;
    }

    /**
     * Builds a row of 2 × FRIENDS_PER_ROW + 1 children: a leading spacer, then a card and a spacer
     * per slot, because the test below holds for every k in the loop. The holder looks up the same
     * ids whichever card layout recommended picks.
     */
    @Override
    public FriendPickerFriendAdapter.FriendCardItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);

        LinearLayout linearLayout = (LinearLayout)v;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        addViewToLayout(linearLayout);

        // Add the actual cards as views
        for(int k=0; k<FriendManager.FRIENDS_PER_ROW; k++) {
            RelativeLayout friendToPick;
            if (recommended) {
                friendToPick = (RelativeLayout) inflater.inflate(R.layout.recommended_friend_to_pick, linearLayout, false);
            } else {
                friendToPick = (RelativeLayout) inflater.inflate(R.layout.friend_to_pick, linearLayout, false);
            }
            linearLayout.addView(friendToPick);

            if (k != FriendManager.FRIENDS_PER_ROW) {
                addViewToLayout(linearLayout);
            }
        }

        return new FriendCardItemsViewHolder(v, mContext);
    }

    /**
     * Binds row i. The row must hold at most FRIENDS_PER_ROW friends, since k indexes the holder's
     * fixed-size arrays. Check marks come from SELECTED_FRIENDS, so recycled holders show the
     * current selection.
     */
    @Override
    public void onBindViewHolder(FriendCardItemsViewHolder friendCardItemsViewHolder, int i) {
        List<Friend> friendsList = friends.get(i);
        Log.d(TAG, "Number of friends on row " + friendsList.size());
        LinearLayout linearLayout = friendCardItemsViewHolder.linearLayout;
        for(int k=0; k<friendsList.size(); k++) {
            final int check_idx = k;
            final Friend friend = friendsList.get(k);

            Log.d(TAG, "Creating view for " + friend.user.first_name);
            if (recommended) {
                // Distance text is written only for recommended cards, so the distance views of
                // plain friend cards are never touched.
                friendCardItemsViewHolder.distanceTextViews[k].setText(FriendManager.getClosestStringDistanceAbove(friend.distance));
            }
            friendCardItemsViewHolder.nameTextViews[k].setText(friend.user.first_name);
            friendCardItemsViewHolder.freeTextViews[k].setText(friend.freeFor);

            if (PlanInvitationFragment.SELECTED_FRIENDS.contains(friend)) {
                Log.d(TAG, "He/she is checked");
                friendCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "He/she is unchecked");
                friendCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.INVISIBLE);
            }

            // Replaces this slot's action, so the listener fixed in the holder's constructor acts
            // on the friend now bound; check_idx is the final copy of k that the anonymous class
            // captures. A click either checks the friend (shows the mark, adds the friend to
            // SELECTED_FRIENDS and notifies the fragment with the first name) or reverses those
            // steps.
            friendCardItemsViewHolder.mListeners[check_idx] = new FriendCardItemsViewHolder.CardItemCheckClicks() {

                @Override
                public void onClickItem(View v) {
                    if (!PlanInvitationFragment.SELECTED_FRIENDS.contains(friend)) {
                        friendCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.VISIBLE);
                        PlanInvitationFragment.SELECTED_FRIENDS.add(friend);
                        PlanInvitationFragment.planInvitationFragment.onChecked(friend.user.first_name);
                    } else {
                        friendCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.INVISIBLE);
                        PlanInvitationFragment.SELECTED_FRIENDS.remove(friend);
                        PlanInvitationFragment.planInvitationFragment.onUnchecked(friend.user.first_name);
                    }
                }
            };

            // Loads the picture into this card's image view from the URL that
            // ImageLoader.generateFacebookURL builds from the user's facebook_id.
            ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(friend.user.facebook_id), friendCardItemsViewHolder.imageViews[k], true, false);
        }

        // Reset visibility
        for (int k=0; k<friendCardItemsViewHolder.relativeLayouts.length; k++) {
            // Every card and spacer is shown again first, because a recycled holder may still hide
            // slots left from a shorter row.
            friendCardItemsViewHolder.relativeLayouts[k].setVisibility(View.VISIBLE);
        }
        for (int k=0; k<friendCardItemsViewHolder.spaceViews.length; k++) {
            friendCardItemsViewHolder.spaceViews[k].setVisibility(View.VISIBLE);
        }

        // Set views to gone
        for (int k=friendsList.size(); k<friendCardItemsViewHolder.relativeLayouts.length; k++) {
            friendCardItemsViewHolder.relativeLayouts[k].setVisibility(View.GONE);
        }

        // Keeps spacers 0 to size and hides the rest. For example, with 3 slots and 1 friend,
        // cards 1 and 2 and spacers 2 and 3 are hidden.
        for (int k=friendsList.size()+1; k<friendCardItemsViewHolder.spaceViews.length; k++) {
            friendCardItemsViewHolder.spaceViews[k].setVisibility(View.GONE);
        }

        Log.d(TAG, "Number of views on row: " + linearLayout.getChildCount());
    }

    /**
     * Adds a transparent spacer that is zero wide, 100 pixels high and has weight 1, so a row's
     * spacers share its leftover space evenly.
     */
    private void addViewToLayout(LinearLayout linearLayout) {
        View view = new View(mContext);
        view.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 100);
        lp.weight = 1.0f;
        view.setLayoutParams(lp);
        linearLayout.addView(view);
    }

    @Override
    public int getItemCount() {
        return friends == null ? 0 : friends.size();
    }

    /**
     * Indexes one row's children once. Odd children are cards, with their picture, check mark,
     * name, free-time and distance views stored at the same slot; even children are spacers, one
     * more than the cards.
     */
    public static class FriendCardItemsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout[] relativeLayouts = new RelativeLayout[FriendManager.FRIENDS_PER_ROW];
        private ImageView[] imageViews = new ImageView[FriendManager.FRIENDS_PER_ROW];
        private ImageView[] checkMarkImageViews = new ImageView[FriendManager.FRIENDS_PER_ROW];
        private TextView[] nameTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        private TextView[] freeTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        private TextView[] distanceTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        private View[] spaceViews = new View[FriendManager.FRIENDS_PER_ROW+1];

        public LinearLayout linearLayout;

        public CardItemCheckClicks[] mListeners = new CardItemCheckClicks[FriendManager.FRIENDS_PER_ROW];

        public FriendCardItemsViewHolder(View fv, final Context mContext) {
            super(fv);
            linearLayout = fv.findViewById(R.id.friends_linear_layout);
            Log.i(TAG, "Num children: " + linearLayout.getChildCount());

            int k=0;
            // Initialize relativeLayouts
            for (int i=1; i<linearLayout.getChildCount(); i+=2) {
                relativeLayouts[k] = (RelativeLayout) linearLayout.getChildAt(i);

                ViewMethods.rippleButtonAccent(relativeLayouts[k],mContext);

                final int click_idx = k;
                relativeLayouts[k].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListeners[click_idx].onClickItem(v);
                    }
                });

                imageViews[k] = relativeLayouts[k].findViewById(R.id.friend_image);

                // Check mark circle is filled with today's darker color
                checkMarkImageViews[k] = relativeLayouts[k].findViewById(R.id.friend_check_mark);
                ViewMethods.colorCircleImageFillColor(checkMarkImageViews[k],mContext,ZensarelActivity.TODAYS_DARKER_COLOR);

                nameTextViews[k] = relativeLayouts[k].findViewById(R.id.friend_name);
                freeTextViews[k] = relativeLayouts[k].findViewById(R.id.free_until);
                distanceTextViews[k] = relativeLayouts[k].findViewById(R.id.friend_distance);
                k = k + 1;
            }

            k=0;
            // Initialize spaceViews
            for (int i=0; i<linearLayout.getChildCount(); i+=2) {
                spaceViews[k] = linearLayout.getChildAt(i);
                k = k + 1;
            }
        }

        public interface CardItemCheckClicks {
            void onClickItem(View v);
        }
    }
}
