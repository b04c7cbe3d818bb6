/*
 * Shows friends as checkable rows for choosing group members, with a name filter that narrows the
 * rows. The caller's list is kept whole, and a separate visible copy is rebuilt by flushFilter or
 * setFilter; the rows bind from that copy. Check state is shared with the other tab: a row counts
 * as checked when the friend is in the static EditGroupsFragment.SELECTED_FRIENDS list and its
 * unchecked flag is false. A click flips that state, redraws the row directly and asks the other
 * tab's adapter to rebind.
 */
package com.zensarel.Zensarel.groups;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.planinvitation.CheckedFriendsAdapter.CheckedFriendItemViewHolder;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupMembersAdapter extends RecyclerView.Adapter<CheckedFriendItemViewHolder> {
    /**
     * Rows bind from this list. It is always a fresh ArrayList, so filtering never changes the
     * caller's list.
     */
    private List<Friend> visibleFriends;
    private int rowLayout;
    /**
     * Holds the caller's list object as given, so a later flushFilter or setFilter sees any
     * entries added to it since.
     */
    private List<Friend> selectableFriends;
    private Context mContext;
    /**
     * Identifies which tab this adapter serves. The click handler compares it with
     * MEMBERS_POSITION and ALL_FRIENDS_POSITION to pick the other adapter to refresh.
     */
    private int position;
    private ZensarelActivity parentActivity;

    public SelectGroupMembersAdapter(int rowLayout, Context context, List<Friend> friends,
                                     int position, ZensarelActivity parentActivity) {
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.selectableFriends = friends;
        this.position = position;
        this.parentActivity = parentActivity;

        // Fills the visible list right away, so getItemCount and binding work before any filter is
        // applied.
        flushFilter();
    }

    @Override
    public CheckedFriendItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);

        return new CheckedFriendItemViewHolder(v, mContext);
    }

    /**
     * Drops any filter by copying every selectable friend back into a new visible list.
     */
    public void flushFilter() {
        visibleFriends = new ArrayList<>();
        visibleFriends.addAll(selectableFriends);

        notifyDataSetChanged();
    }

    /**
     * Case-insensitive prefix match: query "an" keeps "Anna Smith" by first name and "Bo Andersen"
     * by last name. An empty query keeps everyone, and a null query or a null name throws
     * NullPointerException.
     */
    public void setFilter(String query) {
        this.visibleFriends = new ArrayList<>();
        String newQuery = query.toLowerCase();
        String last_name;
        String first_name;
        String total_name;
        for (Friend f : selectableFriends) {
            first_name = f.user.first_name.toLowerCase();
            last_name = f.user.last_name.toLowerCase();
            // Joining the names lets a query that spans both match: "anna s" matches "anna smith".
            total_name = first_name + " " + last_name;

            if (first_name.startsWith(newQuery) || last_name.startsWith(newQuery) || total_name.startsWith(newQuery))
                this.visibleFriends.add(f);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final CheckedFriendItemViewHolder checkedFriendItemViewHolder, int i) {
        // Index i counts within the filtered list, not the full one.
        final Friend friend = visibleFriends.get(i);

        checkedFriendItemViewHolder.textView.setText(friend.user.first_name + " " + friend.user.last_name);

        ZensarelApp.imageLoader.DisplayImage(
                ImageLoader.generateFacebookURL(friend.user.facebook_id),
                checkedFriendItemViewHolder.imageView,
                true,
                false);

        // Unchecked friends can stay in SELECTED_FRIENDS, so membership alone does not mean
        // checked; the flag must also be false.
        if (EditGroupsFragment.SELECTED_FRIENDS.contains(friend) && !friend.unchecked) {
            checkedFriendItemViewHolder.checkImageView.setImageResource(R.drawable.ic_check);
            ViewMethods.colorCircleImageFillColor(checkedFriendItemViewHolder.checkImageView, mContext,
                    ZensarelActivity.TODAYS_DARKER_COLOR);
        } else {
            checkedFriendItemViewHolder.checkImageView.setImageResource(R.drawable.add_group_icon);
            ViewMethods.colorCircleImageFillColor(checkedFriendItemViewHolder.checkImageView, mContext,
                    mContext.getResources().getColor(R.color.light_grey));
        }

        // The listener is replaced on every bind so a recycled holder acts on the friend it now
        // shows, not an earlier one.
        checkedFriendItemViewHolder.mListener = new CheckedFriendItemViewHolder.CheckFriendItemClicks() {
            @Override
            public void onClickItem(View v) {
                ZensarelApp.hideSoftKeyboard(parentActivity);

                // The condition reduces to "in SELECTED_FRIENDS and not flagged unchecked", the
                // same test used for drawing, so a checked row gets unchecked and any other row
                // gets checked.
                if (EditGroupsFragment.SELECTED_FRIENDS.contains(friend) &&
                        (!EditGroupsFragment.SELECTED_FRIENDS.contains(friend) || !friend.unchecked)) {
                    // Unchecking only sets the flag and leaves the friend in SELECTED_FRIENDS.
                    friend.unchecked = true;
                    // The other tab is refreshed, so it shows the row unchecked too. The null checks
                    // cover that fragment not existing yet.
                    if (position == EditGroupsFragment.MEMBERS_POSITION && EditGroupsFragment.allFriendsFragment != null)
                        EditGroupsFragment.allFriendsFragment.selectGroupMembersAdapter.notifyDataSetChanged();
                    if (position == EditGroupsFragment.ALL_FRIENDS_POSITION && EditGroupsFragment.selectGroupMembersFragment != null)
                        EditGroupsFragment.selectGroupMembersFragment.selectGroupMembersAdapter.notifyDataSetChanged();

                    // This row is redrawn in place rather than by notifying its own adapter.
                    checkedFriendItemViewHolder.checkImageView.setImageResource(R.drawable.add_group_icon);
                    ViewMethods.colorCircleImageFillColor(checkedFriendItemViewHolder.checkImageView,
                            mContext,
                            mContext.getResources().getColor(R.color.light_grey));
                } else {
                    // Checking clears the flag and adds the friend only if absent, so
                    // SELECTED_FRIENDS never gets a duplicate.
                    friend.unchecked = false;

                    if (!EditGroupsFragment.SELECTED_FRIENDS.contains(friend))
                        EditGroupsFragment.SELECTED_FRIENDS.add(friend);

                    // When checking, only a click on the all-friends tab refreshes the members
                    // tab. A click on the members tab relies on the in-place redraw below.
                    if (position == EditGroupsFragment.ALL_FRIENDS_POSITION && EditGroupsFragment.selectGroupMembersFragment != null)
                        EditGroupsFragment.selectGroupMembersFragment.selectGroupMembersAdapter.notifyDataSetChanged();

                    checkedFriendItemViewHolder.checkImageView.setImageResource(R.drawable.ic_check);
                    ViewMethods.colorCircleImageFillColor(checkedFriendItemViewHolder.checkImageView, mContext,
                            ZensarelActivity.TODAYS_DARKER_COLOR);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // Returns 0 while the visible list is unset.
        return visibleFriends == null ? 0 : visibleFriends.size();
    }
}
