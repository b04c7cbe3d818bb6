/*
 * Shows groups in a RecyclerView, two cards per row. Each list item is a MyGroup[] pair, and a
 * null slot hides that card. onBindViewHolder fills each card's name, member names and up to four
 * member photos through fillInGroupImages. It then stores new click listeners in the holder's
 * public listener fields, which the view click handlers created once in the holder constructor
 * call through. A card tap opens EditGroupsFragment in the host activity's container, while a
 * delete tap asks for confirmation before calling DWSGroups.setupDeleteGroup with the static
 * GroupsFragment.groupsFragment. The context must be an Activity, because it is cast to get its
 * FragmentManager.
 */
package com.zensarel.Zensarel.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.User;
import com.zensarel.async_http.DWSGroups;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.TwoGroupsItemViewHolder> {

    private static final String TAG = "GROUPS_ADAPTER";

    /**
     * Number of friend image slots in a card. fillInGroupImages loads at most this many member
     * photos, and its friendImages array has exactly this length.
     */
    private static final int MAX_IMAGES = 4;
    private Context mContext;
    /**
     * Layout resource inflated for each row; it must contain every id the view holder looks up, in
     * both cards.
     */
    private int rowLayout;
    /**
     * Rows built by GroupsManager.getGroupsLists, CARDS_PER_ROW groups each; when the group count
     * is odd, the second slot of the last row is null.
     */
    private List<MyGroup[]> groupsList;

    public final static int BOTTOM_MARGIN_DP = 8;
    /**
     * Static and written by every constructor, so all adapters share the value computed by the
     * most recently built one.
     */
    public static int BOTTOM_MARGIN_PX;

    public GroupsAdapter(int rowLayout, Context context, List<MyGroup[]> groupsList) {
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.groupsList = groupsList;

        // Converts the dp margin to pixels for this context once, rather than on every bind.
        BOTTOM_MARGIN_PX = ZensarelApp.convertToPx(BOTTOM_MARGIN_DP, mContext);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged afterwards for the list
     * to redraw, as GroupsFragment does.
     */
    public void updateGroupsList(List<MyGroup[]> groupsList) {
        this.groupsList = groupsList;
    }


    /**
     * Holds the views of both cards in one row. The click handlers attached in the constructor
     * read the listener fields at click time, so onBindViewHolder can replace mListener1/2 and
     * mListenerDelete1/2 on every bind without reattaching any view listener.
     */
    public static class TwoGroupsItemViewHolder extends RecyclerView.ViewHolder {
        public GroupItemClicks mListener1;
        public DeleteGroupClicks mListenerDelete1;
        public CardView groupCard1;
        public RelativeLayout groupCardLayout1;
        public ImageView deleteGroup1;
        public LinearLayout outerLayout1;
        public LinearLayout leftLayout1;
        public LinearLayout rightLayout1;
        public View verticalLine1;
        public View horizontalLeftLine1;
        public View horizontalRightLine1;
        public ImageView friendImage11;
        public ImageView friendImage12;
        public ImageView friendImage13;
        public ImageView friendImage14;
        public TextView groupMembers1;
        public TextView groupName1;
        public CardView groupCard2;
        public RelativeLayout groupCardLayout2;
        public ImageView deleteGroup2;
        public LinearLayout outerLayout2;
        public LinearLayout leftLayout2;
        public LinearLayout rightLayout2;
        public View verticalLine2;
        public View horizontalLeftLine2;
        public View horizontalRightLine2;
        public ImageView friendImage21;
        public ImageView friendImage22;
        public ImageView friendImage23;
        public ImageView friendImage24;
        public TextView groupName2;
        public TextView groupMembers2;
        public GroupItemClicks mListener2;
        public DeleteGroupClicks mListenerDelete2;
        public LinearLayout linearLayout;

        /**
         * Both cards use the same child ids, so each card's children are looked up inside its own
         * card layout rather than the whole row; a row-wide lookup would return the first card's
         * views for both.
         */
        public TwoGroupsItemViewHolder(View v, Context context) {
            super(v);
            // The row root must be a LinearLayout; it is kept so onBindViewHolder can change its
            // bottom margin.
            linearLayout = (LinearLayout) v;

            groupCard1 = (CardView) v.findViewById(R.id.group_card1);
            groupCardLayout1 = (RelativeLayout) v.findViewById(R.id.group_card1_layout);
            ViewMethods.rippleButtonAccent(groupCardLayout1, context);

            groupCardLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener1.onClickItem(v);
                }
            });

            // Looked up inside groupCardLayout1 because the second card uses the same delete
            // button id.
            deleteGroup1 = (ImageView) groupCardLayout1.findViewById(R.id.delete_group_button);
            deleteGroup1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    mListenerDelete1.onClickItem(view);
                                                }
                                            }
            );

            outerLayout1 = (LinearLayout) groupCardLayout1.findViewById(R.id.images_linear_layout);
            leftLayout1 = (LinearLayout) groupCardLayout1.findViewById(R.id.left_layout);
            rightLayout1 = (LinearLayout) groupCardLayout1.findViewById(R.id.right_layout);
            verticalLine1 = groupCardLayout1.findViewById(R.id.center_vertical_line);
            horizontalLeftLine1 = groupCardLayout1.findViewById(R.id.left_horizontal_line);
            horizontalRightLine1 = groupCardLayout1.findViewById(R.id.right_horizontal_line);
            friendImage11 = (ImageView) groupCardLayout1.findViewById(R.id.friend_image1);
            friendImage12 = (ImageView) groupCardLayout1.findViewById(R.id.friend_image2);
            friendImage13 = (ImageView) groupCardLayout1.findViewById(R.id.friend_image3);
            friendImage14 = (ImageView) groupCardLayout1.findViewById(R.id.friend_image4);

            groupMembers1 = (TextView) groupCardLayout1.findViewById(R.id.group_members);
            groupName1 = (TextView) groupCardLayout1.findViewById(R.id.group_name);

            // Second card, wired the same way as the first but through mListener2 and
            // mListenerDelete2.
            groupCard2 = (CardView) v.findViewById(R.id.group_card2);
            groupCardLayout2 = (RelativeLayout) v.findViewById(R.id.group_card2_layout);
            ViewMethods.rippleButtonAccent(groupCardLayout2, context);

            groupCardLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener2.onClickItem(v);
                }
            });

            deleteGroup2 = (ImageView) groupCardLayout2.findViewById(R.id.delete_group_button);
            deleteGroup2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    mListenerDelete2.onClickItem(view);
                                                }
                                            }
            );

            outerLayout2 = (LinearLayout) groupCardLayout2.findViewById(R.id.images_linear_layout);
            leftLayout2 = (LinearLayout) groupCardLayout2.findViewById(R.id.left_layout);
            rightLayout2 = (LinearLayout) groupCardLayout2.findViewById(R.id.right_layout);
            verticalLine2 = groupCardLayout2.findViewById(R.id.center_vertical_line);
            horizontalLeftLine2 = groupCardLayout2.findViewById(R.id.left_horizontal_line);
            horizontalRightLine2 = groupCardLayout2.findViewById(R.id.right_horizontal_line);
            friendImage21 = (ImageView) groupCardLayout2.findViewById(R.id.friend_image1);
            friendImage22 = (ImageView) groupCardLayout2.findViewById(R.id.friend_image2);
            friendImage23 = (ImageView) groupCardLayout2.findViewById(R.id.friend_image3);
            friendImage24 = (ImageView) groupCardLayout2.findViewById(R.id.friend_image4);

            groupName2 = (TextView) groupCardLayout2.findViewById(R.id.group_name);
            groupMembers2 = (TextView) groupCardLayout2.findViewById(R.id.group_members);
        }


        /**
         * Set anew on each bind, so a recycled holder acts on the group it currently shows.
         */
        public interface GroupItemClicks {
            void onClickItem(View view);
        }

        public interface DeleteGroupClicks {
            void onClickItem(View view);
        }
    }

    @Override
    public TwoGroupsItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new TwoGroupsItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(rowLayout, viewGroup, false), mContext);
    }

    @Override
    public void onBindViewHolder(TwoGroupsItemViewHolder twoGroupsItemViewHolder, int i) {
        // Each row array needs at least two entries: slot 0 goes to the left card and slot 1 to
        // the right.
        MyGroup[] groups = groupsList.get(i);
        final MyGroup myGroup1 = groups[0];
        final MyGroup myGroup2 = groups[1];

        // INVISIBLE rather than GONE keeps the empty card's space in the row layout.
        if (myGroup1 == null) {
            twoGroupsItemViewHolder.groupCard1.setVisibility(View.INVISIBLE);
        } else {
            // Set on every bind so a recycled holder drops the previous group's member text.
            twoGroupsItemViewHolder.groupMembers1.setText(myGroup1.friendNames);
            twoGroupsItemViewHolder.groupCard1.setVisibility(View.VISIBLE);
            Log.i(TAG, "Group name: " + myGroup1.group_name);
            twoGroupsItemViewHolder.groupName1.setText(myGroup1.group_name);

            // fillInGroupImages resets every divider and image slot, which a recycled holder needs
            // after showing a group of a different size.
            fillInGroupImages(twoGroupsItemViewHolder.rightLayout1,
                    twoGroupsItemViewHolder.verticalLine1,
                    twoGroupsItemViewHolder.horizontalLeftLine1,
                    twoGroupsItemViewHolder.horizontalRightLine1,
                    myGroup1,
                    twoGroupsItemViewHolder.friendImage11,
                    twoGroupsItemViewHolder.friendImage12,
                    twoGroupsItemViewHolder.friendImage13,
                    twoGroupsItemViewHolder.friendImage14);



            // The placeholder group with ADD_A_GROUP_ID shows the add-a-group text. This runs
            // after the member names were set, so it overwrites them.
            if (myGroup1.group_id == GroupsManager.ADD_A_GROUP_ID) {
                twoGroupsItemViewHolder.groupMembers1.setText(GroupsManager.ADD_A_GROUP);
            }

            // Each bind creates a listener that captures the final myGroup1, so a tap acts on the
            // group this row shows now, even after recycling.
            twoGroupsItemViewHolder.mListener1 =
                    new TwoGroupsItemViewHolder.GroupItemClicks() {
                        @Override
                        public void onClickItem(View view) {
                            goToEditGroupsFragment(myGroup1);
                        }
                    };

            twoGroupsItemViewHolder.mListenerDelete1 =
                    new TwoGroupsItemViewHolder.DeleteGroupClicks() {

                        @Override
                        public void onClickItem(View view) {
                            // The dialog is built on mContext, so that context must be an Activity
                            // for the dialog to show.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                            DialogInterface.OnClickListener dialogClickListener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The negative button shares this listener but matches
                                            // no case, so it only closes the dialog; only the
                                            // positive button starts the deletion.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // GroupsFragment.groupsFragment is the most recently
                                                    // constructed fragment, passed here as the
                                                    // DWSGroupsInterface it implements.
                                                    DWSGroups.setupDeleteGroup(mContext, GroupsFragment.groupsFragment, myGroup1);
                                                    break;
                                            }
                                        }
                                    };
                            String areYouSure = mContext.getResources().getString(R.string.are_you_sure);
                            builder.setMessage(areYouSure).setPositiveButton(
                                    "Yes", dialogClickListener)
                                    .setNegativeButton("No", dialogClickListener).show();
                        }
                    };

        }

        // This is the slot that is null in the last row when the group count is odd.
        if (myGroup2 == null) {
            twoGroupsItemViewHolder.groupCard2.setVisibility(View.INVISIBLE);
        } else {
            twoGroupsItemViewHolder.groupMembers2.setText(myGroup2.friendNames);
            twoGroupsItemViewHolder.groupCard2.setVisibility(View.VISIBLE);
            twoGroupsItemViewHolder.groupName2.setText(myGroup2.group_name);

            fillInGroupImages(twoGroupsItemViewHolder.rightLayout2,
                    twoGroupsItemViewHolder.verticalLine2,
                    twoGroupsItemViewHolder.horizontalLeftLine2,
                    twoGroupsItemViewHolder.horizontalRightLine2,
                    myGroup2,
                    twoGroupsItemViewHolder.friendImage21,
                    twoGroupsItemViewHolder.friendImage22,
                    twoGroupsItemViewHolder.friendImage23,
                    twoGroupsItemViewHolder.friendImage24);


            // Same placeholder override as for the first card.
            if (myGroup2.group_id == GroupsManager.ADD_A_GROUP_ID) {
                twoGroupsItemViewHolder.groupMembers2.setText(GroupsManager.ADD_A_GROUP);
            }

            // Captures the final myGroup2 so the tap opens the group this card shows now.
            twoGroupsItemViewHolder.mListener2 =
                    new TwoGroupsItemViewHolder.GroupItemClicks() {
                        @Override
                        public void onClickItem(View v) {
                            goToEditGroupsFragment(myGroup2);
                        }
                    };

            // This code class creates a dialog requiring the user to confirm that he wants to delete a group
            twoGroupsItemViewHolder.mListenerDelete2 =
                    new TwoGroupsItemViewHolder.DeleteGroupClicks() {

                        @Override
                        public void onClickItem(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                            DialogInterface.OnClickListener dialogClickListener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Passes the second card's group and the same static
                                                    // fragment as the first card does.
                                                    DWSGroups.setupDeleteGroup(mContext, GroupsFragment.groupsFragment, myGroup2);
                                                    break;
                                            }
                                        }
                                    };
                            String areYouSure = mContext.getResources().getString(R.string.are_you_sure);
                            builder.setMessage(areYouSure).setPositiveButton("Yes", dialogClickListener)
                                    .setNegativeButton("No", dialogClickListener).show();
                        }
                    };
        }

        // Only the last row gets the extra bottom margin; a reused row gives it back.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)twoGroupsItemViewHolder.linearLayout.getLayoutParams();
        // For example, 5 groups make 3 rows, so getItemCount returns 3 and only position 2 gets
        // BOTTOM_MARGIN_PX.
        params.bottomMargin = i == getItemCount() - 1 ? BOTTOM_MARGIN_PX : 0;
        // Setting the params again makes the view lay out with the changed margin.
        twoGroupsItemViewHolder.linearLayout.setLayoutParams(params);
    }

    /**
     * Opens the editor for a group: the placeholder card gets the new-group title and any other
     * group gets the edit title. The fragment is added over R.id.container rather than replacing
     * it, and the back stack entry lets Back close it.
     */
    private void goToEditGroupsFragment(MyGroup myGroup) {
        String ediTitle;
        if (myGroup.group_id == GroupsManager.ADD_A_GROUP_ID) {
            ediTitle = GroupsManager.NEW_GROUP;
        } else {
            ediTitle = mContext.getResources().getString(R.string.edit_group);
        }
        // Go to a page where you can edit group membership and name
        FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.slide_left, R.animator.slide_right,
                                             R.animator.slide_left, R.animator.slide_right)
                .add(R.id.container, EditGroupsFragment.newInstance(myGroup.group_id,
                        myGroup.group_name, ediTitle, EditGroupsFragment.GROUPS)
                ).addToBackStack("EDIT_GROUPS_FRAGMENT").commit();
    }

    /**
     * Sets the dividers and image slots that match the group's member count, then loads up to four
     * member photos. Everything is first made visible, so a recycled card that last showed a
     * smaller group is restored before the switch hides parts again. With 3 members, only the left
     * horizontal line is hidden, images 1 to 3 are loaded and image 4 is set to GONE.
     */
    private void fillInGroupImages(LinearLayout rightLayout, View verticalLine,
                                   View horizontalLeftLine, View horizontalRightLine,
                                   MyGroup myGroup,
                                   ImageView friendImage1, ImageView friendImage2,
                                   ImageView friendImage3, ImageView friendImage4) {

        rightLayout.setVisibility(View.VISIBLE);
        verticalLine.setVisibility(View.VISIBLE);
        horizontalLeftLine.setVisibility(View.VISIBLE);
        horizontalRightLine.setVisibility(View.VISIBLE);

        // Zero members falls to default, so all dividers stay visible, but the loops below hide
        // all four images.
        switch (myGroup.groupMemberList.size()) {
            case 1:
                horizontalRightLine.setVisibility(View.GONE);
                rightLayout.setVisibility(View.GONE);
                verticalLine.setVisibility(View.GONE);
                horizontalLeftLine.setVisibility(View.GONE);
                break;
            case 2:
                horizontalLeftLine.setVisibility(View.GONE);
                horizontalRightLine.setVisibility(View.GONE);
                break;
            case 3:
                horizontalLeftLine.setVisibility(View.GONE);
                break;
            default:
                // No change
                break;
        }

        ImageView[] friendImages = {friendImage1, friendImage2, friendImage3, friendImage4};
        // Bounded by both the member count and MAX_IMAGES, so a group of 6 loads photos for only
        // its first four members.
        for (int i = 0; i < myGroup.groupMemberList.size() && i < MAX_IMAGES; i++) {
            friendImages[i].setVisibility(View.VISIBLE);
            User user = myGroup.groupMemberList.get(i).user;
            // Builds the photo URL from the member's facebook_id and gives it to the shared loader
            // for this slot.
            ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(user.facebook_id),
                    friendImages[i], false, false);
        }

        // Hides the slots past the member count. For 2 members it hides slots 2 and 3; for 4 or
        // more members the loop does not run.
        for (int i = myGroup.groupMemberList.size(); i < MAX_IMAGES; i++) {
            friendImages[i].setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return groupsList == null ? 0 : groupsList.size();
    }

}
