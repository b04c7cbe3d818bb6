/*
 * Shows groups in a RecyclerView as rows of fixed slots, each row a LinearLayout built in
 * onCreateViewHolder as spacer, group cell, spacer, group cell, and so on, ending with a spacer.
 * The view holder reads that order back by index, so the two must keep the same child layout.
 * onBindViewHolder fills one row from the outer list and hides the unused slots. It also sets each
 * cell's click action: either toggle the group in PlanInvitationFragment's static SELECTED_GROUPS,
 * or open the group editor for the add-a-group entry.
 */
package com.zensarel.Zensarel.friendpicker.friendslist;

import android.app.Activity;
import android.app.FragmentManager;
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
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.groups.EditGroupsFragment;
import com.zensarel.Zensarel.groups.GroupsManager;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.MyGroup;

import java.util.List;

public class FriendPickerGroupAdapter extends RecyclerView.Adapter<FriendPickerGroupAdapter.GroupCardItemsViewHolder> {

    /**
     * Outer list is rows, inner list the groups of one row. A row must hold no more than
     * FRIENDS_PER_ROW groups, because binding indexes the per-row cell arrays by each group's
     * position.
     */
    private List<List<MyGroup>> groups;
    private int rowLayout;
    private Context mContext;
    public static final String TAG = "FRIEND_GROUP_ADAPTER";

    public static class GroupCardItemsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout[] relativeLayouts = new RelativeLayout[FriendManager.FRIENDS_PER_ROW];
        private ImageView[] checkMarkImageViews = new ImageView[FriendManager.FRIENDS_PER_ROW];
        private TextView[] nameTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        /**
         * One more spacer than cells, since a spacer sits before the first cell and after each
         * cell.
         */
        private View[] spaceViews = new View[FriendManager.FRIENDS_PER_ROW+1];
        /**
         * Filled in onBindViewHolder. The click listener set in the constructor looks up this
         * array only when clicked, so rebinding a recycled holder changes what a click does
         * without attaching new listeners.
         */
        public CardItemCheckClicks[] mListeners = new CardItemCheckClicks[FriendManager.FRIENDS_PER_ROW];
        public LinearLayout linearLayout;

        public interface CardItemCheckClicks {
            public void onClickItem(View v);
        }

        public GroupCardItemsViewHolder(View v,Context context) {
            super(v);
            linearLayout = (LinearLayout)v.findViewById(R.id.friends_linear_layout);
            Log.i(TAG, "Num children: "+ linearLayout.getChildCount());
            // Group cells are the odd children. With FRIENDS_PER_ROW of 3 the row has 7 children:
            // cells at 1, 3 and 5 go to slots 0 to 2, and spacers sit at 0, 2, 4 and 6.
            for (int i = 1, j = 0; i < linearLayout.getChildCount(); i = i+2, j = j+1) {
                relativeLayouts[j] = (RelativeLayout)linearLayout.getChildAt(i);
                ViewMethods.rippleButtonAccent(relativeLayouts[j], context);
                final int click_idx = j;
                relativeLayouts[j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the action bound for this slot at the time of the click. A slot
                        // that was never bound has no action here.
                        mListeners[click_idx].onClickItem(v);
                    }
                });
                checkMarkImageViews[j] = (ImageView)relativeLayouts[j].findViewById(R.id.group_check_mark);
                ViewMethods.colorCircleImageFillColor(checkMarkImageViews[j], context, ZensarelActivity.TODAYS_DARKER_COLOR);
                nameTextViews[j] = (TextView)relativeLayouts[j].findViewById(R.id.group_name);
            }

            // Spacers are the even children, so this fills every slot of spaceViews.
            for (int i = 0, j = 0; i < linearLayout.getChildCount(); i= i+2, j = j+1) {
                spaceViews[j] = linearLayout.getChildAt(i);
            }
        }
    }

    public FriendPickerGroupAdapter(List<List<MyGroup>> groups, int rowLayout, Context context) {
        this.groups = groups;
        Log.d(TAG, "Number of rows on card "+groups.size());
        this.rowLayout = rowLayout;
        this.mContext = context;
    }

    @Override
    public GroupCardItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);

        LinearLayout linearLayout = (LinearLayout)v;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The leading spacer comes first, then each cell is followed by its own spacer, giving the
        // layout the view holder expects.
        addViewToLayout(linearLayout);
        for (int j = 0; j < FriendManager.FRIENDS_PER_ROW; j++) {
            RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.group_to_pick, linearLayout, false);
            linearLayout.addView(relativeLayout);
            if (j != FriendManager.FRIENDS_PER_ROW) { //add spacer view after each group
                addViewToLayout(linearLayout);
            }
        }

        return new GroupCardItemsViewHolder(v,mContext);
    }

    @Override
    public void onBindViewHolder(final GroupCardItemsViewHolder groupCardItemsViewHolder, final int i) {
        // Position i selects one row of groups, not one group.
        final List<MyGroup> myGroupList = groups.get(i);

        Log.d(TAG, "Number of groups on row i: " + i + " group size:"+myGroupList.size());

        LinearLayout linearLayout = groupCardItemsViewHolder.linearLayout;

        for (int k = 0; k < myGroupList.size(); k ++) {
            final MyGroup myGroup = myGroupList.get(k);
            Log.d(TAG, "Creating view for " + myGroup.group_name);

            groupCardItemsViewHolder.nameTextViews[k].setText(myGroup.group_name);

            // The checkmark is set from the shared selection on every bind, so a recycled holder
            // never shows the previous row's state.
            if (PlanInvitationFragment.SELECTED_GROUPS.contains(myGroup)) {
                groupCardItemsViewHolder.checkMarkImageViews[k].setVisibility(View.VISIBLE);
            } else {
                groupCardItemsViewHolder.checkMarkImageViews[k].setVisibility(View.INVISIBLE);
            }

            // The add-a-group entry gets no checkmark toggle. Clicking it adds EditGroupsFragment
            // over R.id.container on the back stack, which needs mContext to be an Activity for
            // the cast.
            if (myGroup.group_id == GroupsManager.ADD_A_GROUP_ID) {
                groupCardItemsViewHolder.mListeners[k] = new GroupCardItemsViewHolder.CardItemCheckClicks() {
                    @Override
                    public void onClickItem(View v) {
                        FragmentManager mFragmentManager = ((Activity)mContext).getFragmentManager();
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right)
                                .add(R.id.container, EditGroupsFragment.newInstance(-1L, GroupsManager.ADD_A_GROUP, GroupsManager.NEW_GROUP, EditGroupsFragment.FRIEND_PICKER))
                                .addToBackStack("EDIT_GROUPS_FRAGMENT")
                                .commit();
                    }
                };
            } else {
                // Copied into a final local so the anonymous listener captures this cell's slot
                // rather than the loop variable.
                final int check_idx = k;
                groupCardItemsViewHolder.mListeners[k] = new GroupCardItemsViewHolder.CardItemCheckClicks() {
                    @Override
                    public void onClickItem(View v) {
                        // Toggles membership. The checkmark, the shared set and the plan
                        // invitation screen are all updated together, keeping them in step.
                        if (!PlanInvitationFragment.SELECTED_GROUPS.contains(myGroup)) {
                            groupCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.VISIBLE);
                            PlanInvitationFragment.SELECTED_GROUPS.add(myGroup);
                            PlanInvitationFragment.planInvitationFragment.onChecked(myGroup.group_name);
                        } else {
                            groupCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.INVISIBLE);
                            PlanInvitationFragment.SELECTED_GROUPS.remove(myGroup);
                            PlanInvitationFragment.planInvitationFragment.onUnchecked(myGroup.group_name);
                        }
                    }
                };
            }
        }

        //enable all views by default
        for (int j = 0; j < groupCardItemsViewHolder.relativeLayouts.length; j++) {
            // Resets visibility first, because a recycled holder may still have slots hidden by a
            // shorter row.
            groupCardItemsViewHolder.relativeLayouts[j].setVisibility(View.VISIBLE);
        }

        for (int j = 0; j < groupCardItemsViewHolder.spaceViews.length; j++) {
            groupCardItemsViewHolder.spaceViews[j].setVisibility(View.VISIBLE);
        }

        //hide group and space views beyond the groups in this row
        for (int j = myGroupList.size(); j < groupCardItemsViewHolder.relativeLayouts.length; j++) {
            groupCardItemsViewHolder.relativeLayouts[j].setVisibility(View.GONE);
        }

        // Spacer j follows cell j-1, so a row of 2 groups keeps spacers 0 to 2 and hides spacer 3
        // onward along with cell 2 onward.
        for (int j = myGroupList.size()+1; j < groupCardItemsViewHolder.spaceViews.length; j++) {
            groupCardItemsViewHolder.spaceViews[j].setVisibility(View.GONE);
        }

        Log.d(TAG, "Number of views on row: "+linearLayout.getChildCount());
    }

    /**
     * Spacers share the row's free width equally: zero width with weight 1 each, at a height of
     * 100 pixels.
     */
    private void addViewToLayout(LinearLayout linearLayout) {
        View view = new View(mContext);
        view.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 100);
        layoutParams.weight = 1;
        view.setLayoutParams(layoutParams);
        linearLayout.addView(view);
    }

    @Override
    public int getItemCount() {
        // One item per row of groups. A null list gives an empty adapter.
        return (groups == null) ? 0 : groups.size();
    }

}
