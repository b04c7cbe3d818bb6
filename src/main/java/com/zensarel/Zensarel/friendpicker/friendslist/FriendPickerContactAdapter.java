/*
 * Shows phone contacts as RecyclerView rows of up to FriendManager.FRIENDS_PER_ROW cards, lets the
 * user narrow them by name prefix, and toggles each contact's selection for a plan invitation. The
 * adapter keeps the full rows and a visible subset. setFilter rebuilds the subset and flushFilter
 * restores it, and each then makes the RecyclerView rebind. onCreateViewHolder builds a row of
 * alternating spacers and cards, the holder indexes those children once, and onBindViewHolder
 * fills the cards and swaps in click actions for the contacts now bound. Selection lives in the
 * static PlanInvitationFragment.SELECTED_CONTACTS, which binding reads and clicks update, and
 * checking a contact also picks the phone number to use.
 */
package com.zensarel.Zensarel.friendpicker.friendslist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.contacts.PhoneContact;
import com.zensarel.Zensarel.friendpicker.FriendManager;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.utils.ViewMethods;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerContactAdapter extends RecyclerView.Adapter<FriendPickerContactAdapter.ContactCardItemsViewHolder> {

    /**
     * Rows as supplied to the constructor. Nothing here modifies them, and both setFilter and
     * flushFilter rebuild the visible rows from them.
     */
    private List<List<PhoneContact>> phoneContacts;
    /**
     * Rows currently shown and counted by getItemCount. At first this is the same list object as
     * phoneContacts. setFilter and flushFilter replace it with new outer lists, and the copy made
     * by flushFilter still shares the inner row lists.
     */
    private List<List<PhoneContact>> visiblePhoneContacts;
    /**
     * Layout resource inflated as each row; onCreateViewHolder casts its root to LinearLayout, so
     * the root must be one.
     */
    private int rowLayout;
    private Context mContext;
    public static final String TAG = "FRIEND_CONTACT_ADAPTER";

    public FriendPickerContactAdapter(List<List<PhoneContact>> phoneContacts,
                                      int rowLayout, Context mContext) {
        this.phoneContacts = phoneContacts;
        this.visiblePhoneContacts = phoneContacts;
        Log.d(TAG, "Number of rows on card " + phoneContacts.size());
        this.rowLayout = rowLayout;
        this.mContext = mContext;
    }

    /**
     * Makes every row visible again by copying the outer list of phoneContacts into a new list, so
     * a later filter never alters the stored rows.
     */
    public void flushFilter() {
        visiblePhoneContacts = new ArrayList<>();
        visiblePhoneContacts.addAll(phoneContacts);
        notifyDataSetChanged();
    }

    /**
     * Keeps contacts whose first name, last name or "first last" starts with the filter, ignoring
     * case on both sides. For example, "ada l" matches Ada Lovelace only through the full name,
     * and an empty filter matches every contact. Matches are regrouped into new rows by
     * FriendManager.addPhoneContactToRightPlaceInList instead of keeping their original rows.
     */
    public void setFilter(String filter) {
        visiblePhoneContacts = new ArrayList<>();
        // Starts with one empty row before any match is placed. If nothing matches, that empty row
        // remains, so the list shows one row with all cards hidden.
        visiblePhoneContacts.add(new ArrayList<PhoneContact>());
        filter = filter.toLowerCase();
        for (List<PhoneContact> phoneContactRow : phoneContacts) {
            for (PhoneContact phoneContact : phoneContactRow) {
                String firstName = phoneContact.firstName_.toLowerCase();
                String lastName = phoneContact.lastName_.toLowerCase();
                String fullName = firstName + " " + lastName;
                if (firstName.startsWith(filter) || lastName.startsWith(filter) || fullName.startsWith(filter)) {
                    FriendManager.addPhoneContactToRightPlaceInList(visiblePhoneContacts, phoneContact, FriendManager.FRIENDS_PER_ROW);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a row whose children alternate spacer and card: one leading spacer, then a card and a
     * spacer for each slot. With 3 slots that is 7 children, with cards at indices 1, 3 and 5 and
     * spacers at 0, 2, 4 and 6, which is the order ContactCardItemsViewHolder relies on when it
     * indexes them.
     */
    @Override
    public FriendPickerContactAdapter.ContactCardItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);

        LinearLayout linearLayout = (LinearLayout)v;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        addViewToLayout(linearLayout);

        // Add the actual cards as views
        for(int k=0; k<FriendManager.FRIENDS_PER_ROW; k++) {
            RelativeLayout contactToPick = (RelativeLayout) inflater.inflate(R.layout.contact_to_pick, linearLayout, false);
            linearLayout.addView(contactToPick);

            // k stays below FRIENDS_PER_ROW inside the loop, so every card gets a trailing spacer,
            // giving FRIENDS_PER_ROW + 1 spacers for spaceViews.
            if (k != FriendManager.FRIENDS_PER_ROW) {
                addViewToLayout(linearLayout);
            }
        }

        return new ContactCardItemsViewHolder(v, mContext);
    }

    /**
     * Binds visible row i. The row must hold at most FRIENDS_PER_ROW contacts, because k indexes
     * the holder's fixed-size arrays. Check marks come from SELECTED_CONTACTS rather than holder
     * state, so a recycled holder shows the current selection.
     */
    @Override
    public void onBindViewHolder(ContactCardItemsViewHolder contactCardItemsViewHolder, int i) {
        List<PhoneContact> phoneContactList = visiblePhoneContacts.get(i);
        Log.d(TAG, "Number of contacts on row i: " + i + " contact size:" +  phoneContactList.size());
        LinearLayout linearLayout = contactCardItemsViewHolder.linearLayout;
        for(int k=0; k<phoneContactList.size(); k++) {
            final int check_idx = k;
            final PhoneContact phoneContact = phoneContactList.get(k);

            Log.d(TAG, "Creating view for " + phoneContact.displayName_);
            contactCardItemsViewHolder.nameTextViews[k].setText(phoneContact.displayName_);
            contactCardItemsViewHolder.initialsTextViews[k].setText(getInitialsForPhoneContact(phoneContact));

            if (PlanInvitationFragment.SELECTED_CONTACTS.contains(phoneContact)) {
                contactCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.VISIBLE);
            } else {
                contactCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.INVISIBLE);
            }

            // The card click listeners set in the holder's constructor call through mListeners, so
            // replacing this slot points a recycled card at the contact now bound to it. check_idx
            // is the final copy of k that the anonymous class captures.
            contactCardItemsViewHolder.mListeners[check_idx] = new ContactCardItemsViewHolder.CardItemCheckClicks() {

                @Override
                public void onClickItem(View v) {
                    // Checking shows the mark, records the contact and notifies the plan
                    // invitation fragment with the first name. Unchecking reverses each step and
                    // sets selectedNumber_ to null.
                    if (!PlanInvitationFragment.SELECTED_CONTACTS.contains(phoneContact)) {
                        contactCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.VISIBLE);
                        PlanInvitationFragment.SELECTED_CONTACTS.add(phoneContact);
                        PlanInvitationFragment.planInvitationFragment.onChecked(phoneContact.firstName_);
                        // Automatically select the first number, if there is more than one, the user will overwrite it
                        // This will make sure at least one number is selected
                        phoneContact.selectedNumber_ = phoneContact.phoneNumbers_.get(0).second.replaceAll("\\D+","");

                        // Open up popup for the user to pick which number he/she is supposed to use
                        if (phoneContact.phoneNumbers_.size() != 1) {
                            // The popup opens over this contact's card, and a tap there replaces
                            // the first number stored just above.
                            showNumberPopup(contactCardItemsViewHolder.relativeLayouts[check_idx], phoneContact,mContext);
                        }
                    } else {
                        contactCardItemsViewHolder.checkMarkImageViews[check_idx].setVisibility(View.INVISIBLE);
                        PlanInvitationFragment.SELECTED_CONTACTS.remove(phoneContact);
                        PlanInvitationFragment.planInvitationFragment.onUnchecked(phoneContact.firstName_);
                        phoneContact.selectedNumber_ = null;
                    }
                }
            };
        }

        // Reset visibility
        for (int k=0; k<contactCardItemsViewHolder.relativeLayouts.length; k++) {
            // A recycled holder may still hide slots from a shorter row it showed before, so every
            // card and spacer is made visible before the unused ones are hidden.
            contactCardItemsViewHolder.relativeLayouts[k].setVisibility(View.VISIBLE);
        }
        for (int k=0; k<contactCardItemsViewHolder.spaceViews.length; k++) {
            contactCardItemsViewHolder.spaceViews[k].setVisibility(View.VISIBLE);
        }

        // Set views to gone
        for (int k=phoneContactList.size(); k<contactCardItemsViewHolder.relativeLayouts.length; k++) {
            // Hides cards with no contact. For example, with 3 slots and 2 contacts only card 2 is
            // hidden.
            contactCardItemsViewHolder.relativeLayouts[k].setVisibility(View.GONE);
        }

        for (int k=phoneContactList.size()+1; k<contactCardItemsViewHolder.spaceViews.length; k++) {
            // Keeps the spacer after the last shown card and hides those beyond it. With 3 slots
            // and 2 contacts, spacers 0, 1 and 2 stay and spacer 3 goes, and an empty row keeps
            // only spacer 0.
            contactCardItemsViewHolder.spaceViews[k].setVisibility(View.GONE);
        }

        Log.d(TAG, "Number of views on row: " + linearLayout.getChildCount());
    }

    /**
     * Gives the first letters of first and last name when both are non-empty ("ada", "lovelace"
     * gives "AL"). Otherwise it gives the first two letters of a first name of at least two
     * characters ("ada", "" gives "AD"). Otherwise, as for a one-letter first name with no last
     * name or for an empty first name, it returns an empty string.
     */
    public static String getInitialsForPhoneContact(PhoneContact phoneContact) {
        String outputString = "";
        if (phoneContact.firstName_.length() > 0 && phoneContact.lastName_.length() > 0) {
            outputString = outputString + phoneContact.firstName_.charAt(0) + phoneContact.lastName_.charAt(0);
            return outputString.toUpperCase();
        } else if (phoneContact.firstName_.length() > 1){
            outputString = outputString + phoneContact.firstName_.charAt(0) + phoneContact.firstName_.charAt(1);
            return outputString.toUpperCase();
        } else {
            return outputString;
        }
    }

    /**
     * Adds one popup item per number, labelled "number (type)" and anchored at v. Each item's
     * order is its index in phoneNumbers_, so a tap can be mapped back to its entry.
     */
    public static void showNumberPopup(View v, final PhoneContact phoneContact, Context context) {
        final PopupMenu popup = new PopupMenu(context, v);

        Menu menu = popup.getMenu();
        int order_idx = 0;
        for (Pair<String, String> entry : phoneContact.phoneNumbers_) {
            String type = entry.first;
            String number = entry.second;
            menu.add(Menu.NONE, Menu.NONE, order_idx, number + " (" + type + ")");
            order_idx++;
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // getOrder returns the index given when the item was added. The chosen number is
                // stored with every run of non-digits removed, so "+1 (555) 123-4567" becomes
                // "15551234567", the same form used for the first number on checking.
                phoneContact.selectedNumber_ = phoneContact.phoneNumbers_.get(item.getOrder()).second.replaceAll("\\D+","");
                return false;
            }
        });

        popup.show();
    }

    /**
     * Appends a transparent spacer that is zero wide, 100 pixels high and has weight 1, so a row's
     * spacers share its leftover space equally.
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
        // A null list of rows counts as zero rows.
        return visiblePhoneContacts == null ? 0 : visiblePhoneContacts.size();
    }

    /**
     * Holds one row's views, indexed once at creation: each card and its parts sit at the same
     * slot in the parallel arrays, and spacers are kept in spaceViews. mListeners holds the click
     * action for each slot, which onBindViewHolder replaces on each bind.
     */
    public static class ContactCardItemsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout[] relativeLayouts = new RelativeLayout[FriendManager.FRIENDS_PER_ROW];
        private ImageView[] checkMarkImageViews = new ImageView[FriendManager.FRIENDS_PER_ROW];
        private TextView[] nameTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        private TextView[] initialsTextViews = new TextView[FriendManager.FRIENDS_PER_ROW];
        /**
         * One more spacer than cards, because a spacer sits on both sides of every card.
         */
        private View[] spaceViews = new View[FriendManager.FRIENDS_PER_ROW+1];

        public LinearLayout linearLayout;

        public CardItemCheckClicks[] mListeners = new CardItemCheckClicks[FriendManager.FRIENDS_PER_ROW];

        public ContactCardItemsViewHolder(View fv, final Context mContext) {
            super(fv);
            // The walks below assume this layout's children are exactly the spacer and card
            // sequence built by onCreateViewHolder.
            linearLayout = fv.findViewById(R.id.friends_linear_layout);
            Log.i(TAG, "Num children: " + linearLayout.getChildCount());

            int k=0;
            // Initialize relativeLayouts
            for (int i=1; i<linearLayout.getChildCount(); i+=2) {
                relativeLayouts[k] = (RelativeLayout) linearLayout.getChildAt(i);
                ViewMethods.rippleButtonAccent(relativeLayouts[k], mContext);
                final int click_idx = k;
                relativeLayouts[k].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListeners[click_idx].onClickItem(v);
                    }
                });

                // Check mark circle is filled with today's darker color
                checkMarkImageViews[k] = relativeLayouts[k].findViewById(R.id.contact_check_mark);
                ViewMethods.colorCircleImageFillColor(checkMarkImageViews[k],mContext, ZensarelActivity.TODAYS_DARKER_COLOR);

                nameTextViews[k] = relativeLayouts[k].findViewById(R.id.contact_name);
                initialsTextViews[k] = relativeLayouts[k].findViewById(R.id.initials_text);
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
