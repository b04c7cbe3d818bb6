/*
 * Binds a list of Friend records to RecyclerView rows. Each row shows the user's first and last
 * name, the free-for text, and a profile image loaded through the app's shared image loader from a
 * URL built from the user's Facebook id. The caller supplies the row layout, which is inflated
 * once per view holder; the holder looks up its three child views once, so binding only sets their
 * content. The adapter keeps the list reference it was given and treats a null list as empty.
 */
package com.zensarel.Zensarel.friends;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendItemViewHolder> {

    public static class FriendItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView friendImageView;
        public TextView friendName;
        public TextView freeFor;

        public FriendItemViewHolder(View itemView) {
            super(itemView);
            // The row layout given to the adapter must contain these three ids, or the fields stay
            // null and binding fails.
            friendImageView = (ImageView)itemView.findViewById(R.id.friend_image);
            friendName = (TextView)itemView.findViewById(R.id.friend_name);
            freeFor = (TextView)itemView.findViewById(R.id.free_for_text);

        }
    }

    private List<Friend> friendList;
    private int rowLayout;

    public FriendsAdapter(int rowLayout, List<Friend> friendList) {
        this.rowLayout = rowLayout;
        this.friendList = friendList;
    }

    @Override
    public FriendItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row its layout params, while
        // RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);

        return new FriendItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FriendItemViewHolder friendItemViewHolder, int i) {
        final Friend friend = friendList.get(i);
        friendItemViewHolder.friendName.setText(friend.user.first_name + " " + friend.user.last_name);
        // A null freeFor clears the text a reused row showed for another friend.
        if (friend.freeFor != null)
            friendItemViewHolder.freeFor.setText(friend.freeFor);
        else
            friendItemViewHolder.freeFor.setText("");
        // The image is requested on every bind, so a reused row is pointed at the new friend's
        // picture.
        ZensarelApp.imageLoader.DisplayImage(
                ImageLoader.generateFacebookURL(friend.user.facebook_id), friendItemViewHolder.friendImageView, true, false);
    }

    @Override
    public int getItemCount() {
        // A null list yields 0, so an adapter built without data simply shows no rows.
        if (null != friendList) {
            return friendList.size();
        }
        return 0;
    }


}
