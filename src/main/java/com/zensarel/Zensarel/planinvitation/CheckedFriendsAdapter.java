/*
 * Lists the items the user has already checked, which can be a mix of Friend, MyGroup and
 * PhoneContact objects, and lets each be toggled on or off. Selection is kept in
 * PlanInvitationFragment's static SELECTED_FRIENDS, SELECTED_GROUPS and SELECTED_CONTACTS
 * collections rather than in the adapter. The list shown is visibleObjects, which is rebuilt from
 * checkedObjects by flushFilter (everything) or setFilter (name prefix matches). onBindViewHolder
 * fills each row by type and installs a click handler. The handler flips membership, recolours the
 * check mark and, on the plan invitation screen, reports the item's name to the fragment. Checking
 * a contact also picks a phone number.
 */
package com.zensarel.Zensarel.planinvitation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.contacts.PhoneContact;
import com.zensarel.Zensarel.friendpicker.friendslist.FriendPickerContactAdapter;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CheckedFriendsAdapter extends RecyclerView.Adapter<CheckedFriendsAdapter.CheckedFriendItemViewHolder> {
    private int rowLayout;
    private Context mContext;
    /**
     * Always replaced with a fresh list when the filter changes, never edited in place;
     * checkedObjects is the caller's list and is re-read on each filter change.
     */
    private List<Object> visibleObjects;
    private List<Object> checkedObjects;
    /**
     * When true, every toggle also calls onChecked or onUnchecked on
     * PlanInvitationFragment.planInvitationFragment, which must then be non-null.
     */
    private boolean on_plan_invitation;

    public static class CheckedFriendItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relativeLayout; //itemView
        public ImageView imageView;
        public ImageView checkImageView;
        public TextView initialsTextView;
        public TextView textView;
        public CheckFriendItemClicks mListener;

        public CheckedFriendItemViewHolder(View v, Context context) {
            super(v);
            this.relativeLayout = ((RelativeLayout) v);
            // Wired once per holder; it calls whatever mListener the latest onBindViewHolder
            // installed.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClickItem(v);
                }
            });
            imageView = (ImageView) v.findViewById(R.id.friend_image);
            textView = (TextView) v.findViewById(R.id.friend_name);
            checkImageView = (ImageView) v.findViewById(R.id.friend_check_mark);
            initialsTextView = (TextView) v.findViewById(R.id.initials_text);
            ViewMethods.rippleButtonAccent(v, context);
        }

        public interface CheckFriendItemClicks {
            public void onClickItem(View v);
        }
    }

    public CheckedFriendsAdapter(int rowLayout, Context context, List<Object> checkedObjects, boolean on_plan_invitation) {
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.checkedObjects = checkedObjects;
        // flushFilter only needs checkedObjects, so it can run before on_plan_invitation is set.
        flushFilter();
        this.on_plan_invitation = on_plan_invitation;
    }

    public void flushFilter() {
        visibleObjects = new ArrayList<Object>();
        visibleObjects.addAll(checkedObjects);
        notifyDataSetChanged();
    }

    /**
     * Keeps items whose first name, last name or "first last" starts with the query, ignoring
     * case. For "John Smith", "jo", "sm" and "john s" match but "ohn" does not. An empty query
     * keeps every Friend, group and contact, and objects of any other type are dropped.
     */
    public void setFilter(String queryText) {
        visibleObjects = new ArrayList<Object>();
        // The query and names are lowercased with the default locale, so matching follows that
        // locale's case rules.
        queryText = queryText.toLowerCase();

        for(Object item : checkedObjects) {
            if(item instanceof Friend) {
                Friend friend = (Friend) item;
                String firstName = friend.user.first_name.toLowerCase();
                String lastName = friend.user.last_name.toLowerCase();
                String fullName = firstName + " " + lastName;

                if (firstName.startsWith(queryText) || lastName.startsWith(queryText) || fullName.startsWith(queryText)) {
                    visibleObjects.add(item);
                }
            } else if(item instanceof MyGroup) {
                MyGroup group = (MyGroup) item;
                String groupName = group.group_name.toLowerCase();

                if(groupName.startsWith(queryText)) {
                    visibleObjects.add(item);
                }
            } else if(item instanceof PhoneContact) {
                PhoneContact phoneContact = (PhoneContact) item;
                String firstName = phoneContact.firstName_.toLowerCase();
                String lastName = phoneContact.lastName_.toLowerCase();
                String fullName = firstName + " " + lastName;

                if(firstName.startsWith(queryText) || lastName.startsWith(queryText) || fullName.startsWith(queryText)) {
                    visibleObjects.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public CheckedFriendItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CheckedFriendItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(rowLayout, viewGroup, false), mContext);
    }

    @Override
    public void onBindViewHolder(final CheckedFriendItemViewHolder holder, int i) {
        Object item = visibleObjects.get(i);
        // Only contacts show initials; a recycled row must not keep a contact's.
        holder.initialsTextView.setText("");
        if(item instanceof Friend) {
            final Friend friend = (Friend) item;
            holder.textView.setText(friend.user.first_name + " " + friend.user.last_name);
            ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(friend.user.facebook_id), holder.imageView, true, false);
            if(PlanInvitationFragment.SELECTED_FRIENDS.contains(friend)) {
                ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, ZensarelActivity.TODAYS_DARKER_COLOR);
            } else {
                ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, mContext.getResources().getColor(R.color.light_grey));
            }
            holder.mListener = new CheckedFriendItemViewHolder.CheckFriendItemClicks() {
                public void onClickItem(View v) {
                    // The choice depends on current membership in the shared collection, not on
                    // the colour set at bind time, so repeated taps alternate between adding and
                    // removing.
                    if(!PlanInvitationFragment.SELECTED_FRIENDS.contains(friend)) {
                        ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, ZensarelActivity.TODAYS_DARKER_COLOR);
                        PlanInvitationFragment.SELECTED_FRIENDS.add(friend);
                        if(on_plan_invitation) {
                            PlanInvitationFragment.planInvitationFragment.onChecked(friend.user.first_name);
                        }
                    } else {
                        ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, mContext.getResources().getColor(R.color.light_grey));
                        PlanInvitationFragment.SELECTED_FRIENDS.remove(friend);
                        if(on_plan_invitation) {
                            PlanInvitationFragment.planInvitationFragment.onUnchecked(friend.user.first_name);
                        }
                    }
                }
            };
        } else if(item instanceof MyGroup) {
            final MyGroup myGroup = (MyGroup) item;
            holder.textView.setText(myGroup.group_name);
            // The group icon sits on the oval background, while friend rows get their picture from
            // the image loader instead.
            holder.imageView.setImageResource(R.drawable.my_groups_icon);
            holder.imageView.setBackgroundResource(R.drawable.fab_oval);
            if(PlanInvitationFragment.SELECTED_GROUPS.contains(myGroup)) {
                ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, ZensarelActivity.TODAYS_DARKER_COLOR);
            } else {
                ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, mContext.getResources().getColor(R.color.light_grey));
            }
            holder.mListener = new CheckedFriendItemViewHolder.CheckFriendItemClicks() {
                public void onClickItem(View v) {
                    if(!PlanInvitationFragment.SELECTED_GROUPS.contains(myGroup)) {
                        ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, ZensarelActivity.TODAYS_DARKER_COLOR);
                        PlanInvitationFragment.SELECTED_GROUPS.add(myGroup);
                        if(on_plan_invitation) {
                            PlanInvitationFragment.planInvitationFragment.onChecked(myGroup.group_name);
                        }
                    } else {
                        ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, mContext.getResources().getColor(R.color.light_grey));
                        PlanInvitationFragment.SELECTED_GROUPS.remove(myGroup);
                        if(on_plan_invitation) {
                            PlanInvitationFragment.planInvitationFragment.onUnchecked(myGroup.group_name);
                        }
                    }
                }
            };
        } else if(item instanceof PhoneContact) {
            final PhoneContact phoneContact = (PhoneContact) item;
            holder.textView.setText(phoneContact.displayName_);
            // Clears any earlier picture so that only the oval background and the initials text
            // show for a contact.
            holder.imageView.setImageDrawable(null);
            holder.imageView.setBackgroundResource(R.drawable.fab_oval);
            holder.initialsTextView.setText(FriendPickerContactAdapter.getInitialsForPhoneContact(phoneContact));

            if(PlanInvitationFragment.SELECTED_CONTACTS.contains(phoneContact)) {
                ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, ZensarelActivity.TODAYS_DARKER_COLOR);
            } else {
                ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, mContext.getResources().getColor(R.color.light_grey));
            }

            holder.mListener = new CheckedFriendItemViewHolder.CheckFriendItemClicks() {
                public void onClickItem(View v) {
                    if(!PlanInvitationFragment.SELECTED_CONTACTS.contains(phoneContact)) {
                        ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, ZensarelActivity.TODAYS_DARKER_COLOR);
                        PlanInvitationFragment.SELECTED_CONTACTS.add(phoneContact);
                        if (on_plan_invitation) {
                            PlanInvitationFragment.planInvitationFragment.onChecked(phoneContact.firstName_);
                        }
                        // The first stored number becomes the default with every non-digit
                        // stripped, e.g. "(555) 010-2000" becomes "5550102000". This requires
                        // phoneNumbers_ to have at least one entry, or get(0) throws.
                        phoneContact.selectedNumber_ = phoneContact.phoneNumbers_.get(0).second.replaceAll("\\D+","");

                        // When the contact does not have exactly one number, a popup anchored on
                        // the row is shown after the default has already been stored.
                        if(phoneContact.phoneNumbers_.size() != 1) {
                            FriendPickerContactAdapter.showNumberPopup(holder.relativeLayout, phoneContact, mContext);
                        }
                    } else {
                        ViewMethods.colorCircleImageFillColor(holder.checkImageView, mContext, mContext.getResources().getColor(R.color.light_grey));
                        PlanInvitationFragment.SELECTED_CONTACTS.remove(phoneContact);
                        if(on_plan_invitation) {
                            PlanInvitationFragment.planInvitationFragment.onUnchecked(phoneContact.firstName_);
                        }
                        // Unchecking also forgets the chosen number, so checking again restarts
                        // from the first entry.
                        phoneContact.selectedNumber_ = null;
                    }
                }
            };
        }

    }

    @Override
    public int getItemCount() {
        // Returns 0 instead of throwing while no list is set.
        return this.visibleObjects == null ? 0 : this.visibleObjects.size();
    }

}
