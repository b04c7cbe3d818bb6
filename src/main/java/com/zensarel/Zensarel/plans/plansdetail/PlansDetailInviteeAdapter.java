/*
 * Displays a plan's invitees as a RecyclerView list in which each item is one row holding a list
 * of Invitee or Contact objects. onCreateViewHolder builds each row as weighted spacers
 * alternating with inflated invitee slots. PlanInviteesViewHolder walks those children once and
 * caches the views of each slot in arrays indexed by slot position. onBindViewHolder fills slot j
 * from element j of the row, sets that slot's click callback and hides the slots and spacers past
 * the row's length. The hosting flag only changes what a tap on an Invitee does.
 */
package com.zensarel.Zensarel.plans.plansdetail;

import android.app.Activity;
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

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.plans.PlansFragment;
import com.zensarel.Zensarel.plans.PlansHostingFriendAdapter;
import com.zensarel.activeandroid_db.Contact;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

public class PlansDetailInviteeAdapter extends RecyclerView.Adapter<PlansDetailInviteeAdapter.PlanInviteesViewHolder> {
    /**
     * The outer index is the adapter position and the inner index is the slot within that row. An
     * element that is neither an Invitee nor a Contact is skipped, so its slot keeps whatever it
     * showed before.
     */
    private List<List<Object>> invitees;
    private int rowLayout;
    private Context mContext;
    /**
     * When true, tapping an Invitee opens a message thread with that user; otherwise taps on
     * invitees do nothing.
     */
    private boolean hosting;
    public static final String TAG = "PLANS_DETAIL_INVITEE";

    public static class PlanInviteesViewHolder extends RecyclerView.ViewHolder {

        /**
         * Per-slot click callback. The slot's OnClickListener looks it up at click time, so a
         * rebind only has to replace the array entry.
         */
        public interface InvitedFriendClicks {
            void onClickItem(View v);
        }

        private RelativeLayout[] relativeLayouts = new RelativeLayout[FriendManager.FRIENDS_PER_ROW];
        private TextView[] initialsTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        private ImageView[] imageViews = new ImageView[FriendManager.FRIENDS_PER_ROW];
        private ImageView[] checkMarkImageViews = new ImageView[FriendManager.FRIENDS_PER_ROW];
        private TextView[] nameTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        /**
         * There is one more spacer than slots because spacers sit on both ends of the row; for
         * example, three slots take four spacers.
         */
        private View[] spaceViews = new View[FriendManager.FRIENDS_PER_ROW+1];
        public InvitedFriendClicks[] mListeners = new InvitedFriendClicks[FriendManager.FRIENDS_PER_ROW];
        public LinearLayout linearLayout;

        public PlanInviteesViewHolder(View itemView) {
            super(itemView);

            linearLayout = (LinearLayout) itemView.findViewById(R.id.friends_linear_layout);
            Log.i(TAG, "Num children: " + linearLayout.getChildCount());
            // Children alternate: spacer, invitee slot, spacer, ...
            int index = 0;
            // Odd child indices are the invitee slots, and index counts them from zero, so slot k
            // is child 2k+1.
            for (int i = 1; i < linearLayout.getChildCount(); i=i+2) {
                relativeLayouts[index] = (RelativeLayout) linearLayout.getChildAt(i);
                // The loop counter changes, so the anonymous listener captures this final copy
                // instead.
                final int click_idx = index;
                relativeLayouts[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onBindViewHolder must set this entry before the slot can be clicked.
                        mListeners[click_idx].onClickItem(v);
                    }
                });
                imageViews[index] = (ImageView) relativeLayouts[index].findViewById(R.id.group_icon);
                checkMarkImageViews[index] = (ImageView) relativeLayouts[index].findViewById(R.id.group_check_mark);
                nameTextViews[index] = (TextView) relativeLayouts[index].findViewById(R.id.group_name);
                initialsTextViews[index] = (TextView) relativeLayouts[index].findViewById(R.id.initials_text);
                index++;
            }
            index = 0;
            // Even child indices are the spacers, so spacer k is child 2k.
            for (int i = 0; i < linearLayout.getChildCount(); i=i+2) {
                spaceViews[index] = linearLayout.getChildAt(i);
                index++;
            }
        }
    }

    /**
     * invitees must be non-null here because its size is logged. context must be an Activity
     * because onCreateViewHolder casts it.
     */
    public PlansDetailInviteeAdapter(List<List<Object>> invitees, int rowLayout, Context context, boolean hosting) {
        this.invitees = invitees;
        Log.d(TAG, "Number of rows on page " + invitees.size());
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.hosting = hosting;
    }

    /**
     * Swaps the backing rows without notifying the RecyclerView, so the new rows appear only after
     * a notify call or a rebind. Passing null is allowed and makes getItemCount return zero.
     */
    public void updateInviteeList( List<List<Object>> invitees ){
        this.invitees = invitees;
    }

    @Override
    public PlansDetailInviteeAdapter.PlanInviteesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        LinearLayout linearLayout = (LinearLayout) v;
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Adds the leading spacer. Each loop pass then appends a slot and, when the check passes,
        // a trailing spacer, which gives the spacer, slot, spacer order the holder constructor
        // relies on.
        addViewToLayout(linearLayout);
        // The slot count comes from FriendManager.friendsPerRow for the current Activity and is
        // re-evaluated on each loop test.
        for (int j = 0; j < FriendManager.friendsPerRow((Activity) mContext); j++) {
            RelativeLayout groupToPick = (RelativeLayout) mInflater.inflate(R.layout.plans_detail_invitee, linearLayout, false);
            linearLayout.addView(groupToPick);
            if (j != FriendManager.FRIENDS_PER_ROW) {
                addViewToLayout(linearLayout);
            }
        }

        return new PlanInviteesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PlanInviteesViewHolder planInviteesViewHolder, int idx) {
        final List<Object> inviteeList = invitees.get(idx);
        Log.d(TAG, "Number of groups on row i: " + idx + " group size:" + inviteeList.size());


        LinearLayout linearLayout = planInviteesViewHolder.linearLayout;

        // Slots are filled left to right, so slot j shows element j of this row.
        for (int j = 0; j < inviteeList.size(); j++) {
            Object user = inviteeList.get(j);
            if (user instanceof Invitee) {
                final Invitee invitee = (Invitee) user;
                Log.d(TAG, "Creating view for " + invitee.user.first_name);

                planInviteesViewHolder.nameTextViews[j].setText(invitee.user.first_name);
                // A recycled slot may still show a contact's initials over the photo.
                planInviteesViewHolder.initialsTextViews[j].setText("");
                // A recycled slot may hold a contact's blank image, so the invitee's photo is
                // always reloaded through the shared image loader from a URL built from their
                // Facebook id.
                ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(invitee.user.facebook_id), planInviteesViewHolder.imageViews[j], true, false);

                // The check mark reflects the invitee's accepted state.
                PlansHostingFriendAdapter.updateCheckMarkView(planInviteesViewHolder.checkMarkImageViews[j], invitee.accepted, mContext);

                // Every branch assigns a listener, so a recycled slot never keeps the callback of
                // the user it showed before.
                if (hosting) {
                    planInviteesViewHolder.mListeners[j] = new PlanInviteesViewHolder.InvitedFriendClicks() {
                        @Override
                        public void onClickItem(View v) {
                            // The static plans list adapter may be null, in which case the tap is
                            // ignored.
                            if (PlansFragment.plansListAdapter != null) {
                                PlansFragment.plansListAdapter.createIndvidualThreadOrOpenExistingThread(invitee.user);
                            }
                        }
                    };
                } else {
                    planInviteesViewHolder.mListeners[j] = new PlanInviteesViewHolder.InvitedFriendClicks() {
                        @Override
                        public void onClickItem(View v) {}
                    };
                }
            }

            else if (user instanceof Contact) {
                Contact contact = (Contact) user;
                planInviteesViewHolder.nameTextViews[j].setText(contact.first_name);

                // Contacts have no photo, so any image left by a recycled invitee is cleared and
                // the initials are shown instead.
                planInviteesViewHolder.imageViews[j].setImageDrawable(null);
                PlansHostingFriendAdapter.updateCheckMarkView(planInviteesViewHolder.checkMarkImageViews[j], contact.accepted, mContext);

                planInviteesViewHolder.mListeners[j] = new PlanInviteesViewHolder.InvitedFriendClicks() {
                    @Override
                    public void onClickItem(View v) {}
                };

                String initials = getInitialsForContact(contact);
                planInviteesViewHolder.initialsTextViews[j].setText(initials);
            }
        }

        // Everything is made visible first, because a recycled row may still have slots hidden
        // from a shorter list.
        for (int j = 0; j < planInviteesViewHolder.relativeLayouts.length; j++) {
            planInviteesViewHolder.relativeLayouts[j].setVisibility(View.VISIBLE);
        }
        for (int j = 0; j < planInviteesViewHolder.spaceViews.length; j++) {
            planInviteesViewHolder.spaceViews[j].setVisibility(View.VISIBLE);
        }

        //Hide the excess slots
        for (int j = inviteeList.size(); j < planInviteesViewHolder.relativeLayouts.length; j++) {
            planInviteesViewHolder.relativeLayouts[j].setVisibility(View.GONE);
        }
        // Spacers 0 through size stay visible: one before each shown slot and one after the last.
        // For example, with four slots and a two-item row, slots 2 and 3 and spacers 3 and 4 are
        // hidden.
        for (int j = inviteeList.size() + 1; j < planInviteesViewHolder.spaceViews.length; j++) {
            planInviteesViewHolder.spaceViews[j].setVisibility(View.GONE);
        }

        Log.d(TAG, "Number of views on row: " + linearLayout.getChildCount());
    }

    /**
     * Returns two uppercase letters: the first letters of the first and last names, so "ann" and
     * "lee" give "AL". With no last name it uses the first two letters of the first name, so "bo"
     * gives "BO". A one-letter first name with no last name gives an empty string. Both names must
     * be non-null.
     */
    public static String getInitialsForContact(Contact contact) {
        String initials = "";
        if (contact.first_name.length() > 0 && contact.last_name.length() > 0) {
            initials = ("" + contact.first_name.charAt(0) + contact.last_name.charAt(0)).toUpperCase();
        }
        else if (contact.first_name.length() > 1) {
            initials = ("" + contact.first_name.charAt(0) + contact.first_name.charAt(1)).toUpperCase();
        }
        return initials;
    }

    /**
     * Appends a transparent spacer with zero width and weight 1, so all spacers split the row's
     * leftover width equally. Its height is 100 pixels.
     */
    private void addViewToLayout(LinearLayout linearLayout ){
        View view = new View(mContext);
        view.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 100);
        lp.weight = 1;
        view.setLayoutParams(lp);
        linearLayout.addView(view);
    }

    @Override
    public int getItemCount() {
        // A null row list counts as empty.
        return invitees == null ? 0 : invitees.size();
    }

}
