/*
 * A RecyclerView adapter for a mixed list of people invited to a plan: Invitee entries, who are
 * app users, and Contact entries. getItemViewType picks a row type from each element's class,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills in the name, a
 * status badge and either a profile image or initials. Tapping a user row calls back into the
 * owning PlansListAdapter to open or create a one-to-one thread with that user. The static
 * updateCheckMarkView turns an answer state into a badge.
 */
package com.zensarel.Zensarel.plans;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Contact;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

public class PlansHostingFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "PLANS_HOSTING_FRIEND";

    int rowLayout;
    Context mContext;
    /**
     * Holds Invitee and Contact objects mixed together; any element that is not a Contact gets
     * INVITEE_TYPE, and onBindViewHolder fills only Invitee and Contact rows.
     */
    List<Object> inviteeList;
    /**
     * Receives row taps; onBindViewHolder's click callback calls it to open a thread with the
     * tapped user.
     */
    PlansListAdapter plansListAdapter;


    public static final int INVITEE_TYPE = 0;
    public static final int CONTACT_TYPE = 1;

    @Override
    public int getItemViewType(int position) {

        Object viewObject = inviteeList.get(position);


        // Only Contact is tested, so every other element, null included, is given the invitee row
        // type.
        if(viewObject instanceof Contact) {
            return CONTACT_TYPE;
        }
        else {
            return INVITEE_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create the appropriate layout based on the type of data
        RecyclerView.ViewHolder view;
        switch(viewType) {
            case CONTACT_TYPE:
                view = new InvitedContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(InvitedContactViewHolder.LAYOUT, parent, false));
                break;
            case INVITEE_TYPE:
                view = new InvitedFriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(InvitedFriendViewHolder.LAYOUT, parent, false));
                break;
            // getItemViewType returns only CONTACT_TYPE or INVITEE_TYPE, so this branch logs and
            // falls back to the user row for any other value.
            default:
                Log.e(TAG, "Made it to the default in onCreateViewHolder");
                view = new InvitedFriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(InvitedFriendViewHolder.LAYOUT, parent, false));
                break;
        }

        return view;
    }


    public PlansHostingFriendAdapter(int rowLayout, Context context, List<Object> inviteeList, PlansListAdapter plansListAdapter) {
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.inviteeList = inviteeList;
        this.plansListAdapter = plansListAdapter;
    }

    public static class InvitedContactViewHolder extends RecyclerView.ViewHolder {
        public static int LAYOUT = R.layout.plans_item_contact;

        public RelativeLayout relativeLayout;
        public TextView initialsTextView;
        public ImageView checkMarkImageView;
        public TextView nameTextView;


        public InvitedContactViewHolder(View itemView) {
            super(itemView);

            // Casts the row root, so the layout's root must be a RelativeLayout or the cast
            // throws.
            relativeLayout = (RelativeLayout)itemView;

            initialsTextView = (TextView) itemView.findViewById(R.id.initials_text);
            checkMarkImageView = (ImageView) itemView.findViewById(R.id.friend_check_mark);
            nameTextView = (TextView) itemView.findViewById(R.id.friend_name);
        }
    }

    public static class InvitedFriendViewHolder extends RecyclerView.ViewHolder {
        public static int LAYOUT = R.layout.plans_item_invited_friend;

        public RelativeLayout relativeLayout;
        public ImageView friendImageView;
        public ImageView checkMarkImageView;
        public TextView nameTextView;


        public InvitedFriendViewHolder(View itemView) {
                super(itemView);
                relativeLayout = (RelativeLayout)itemView;

                // The click listener is set once per holder and forwards to mListener, which
                // onBindViewHolder replaces on every bind, so a recycled row calls the callback
                // for the invitee it now shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClickItem(v);
                    }
                });

                friendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
                checkMarkImageView = (ImageView) itemView.findViewById(R.id.friend_check_mark);
                nameTextView = (TextView) itemView.findViewById(R.id.friend_name);
            }

        public interface InvitedFriendClicks {
            void onClickItem(View caller);
        }

        /**
         * Assigned in onBindViewHolder and read at click time.
         */
        public InvitedFriendClicks mListener;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,  int i) {
        final Object viewObject = inviteeList.get(i);


        // The branch follows the element's class, which matches the holder that getItemViewType
        // chose for the same position.
        if(viewObject instanceof Invitee) {
            final Invitee invitee = (Invitee)viewObject;
            InvitedFriendViewHolder invitedFriendViewHolder = (InvitedFriendViewHolder)viewHolder;

            invitedFriendViewHolder.nameTextView.setText(invitee.user.first_name);

            // load this with the asynchronous image loader
            ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(invitee.user.facebook_id), invitedFriendViewHolder.friendImageView, true, false);

            updateCheckMarkView(invitedFriendViewHolder.checkMarkImageView, invitee.accepted, mContext);

            // Captures this row's invitee as a final, so a tap opens a thread with that user, not
            // an earlier one bound to the same holder.
            invitedFriendViewHolder.mListener = new InvitedFriendViewHolder.InvitedFriendClicks() {
                @Override
                public void onClickItem(View caller) {
                    plansListAdapter.createIndvidualThreadOrOpenExistingThread(invitee.user);
                }
            };

        }
        else if(viewObject instanceof Contact) {
            Contact contact = (Contact)viewObject;
            InvitedContactViewHolder invitedContactViewHolder = (InvitedContactViewHolder)viewHolder;

            invitedContactViewHolder.nameTextView.setText(contact.first_name);
            // Contacts use the same accepted states as invitees, so the same badge mapping
            // applies.
            updateCheckMarkView(invitedContactViewHolder.checkMarkImageView, contact.accepted, mContext);

            // Initials come from the first letters of first and last name, e.g. "ann" and "lee"
            // give "AL". Otherwise they are the first two letters of the first name, e.g. "jo"
            // gives "JO". A one-letter first name with an empty last name gets no initials, and a
            // recycled row's are cleared.
            if(contact.first_name.length() > 0 && contact.last_name.length() > 0) {
                String initials = "" + contact.first_name.charAt(0) + contact.last_name.charAt(0);
                invitedContactViewHolder.initialsTextView.setText(initials.toUpperCase());
            }
            else if(contact.first_name.length() > 1) {
                String initials = "" + contact.first_name.charAt(0) + contact.first_name.charAt(1);
                invitedContactViewHolder.initialsTextView.setText(initials.toUpperCase());
            }
            else {
                invitedContactViewHolder.initialsTextView.setText("");
            }
        }

    }

    /**
     * Maps GOING to a green check, NOT_GOING to a red mark and NO_ANSWER to a grey question mark,
     * each made visible. Any other status hides the badge with INVISIBLE, which keeps its space in
     * the row. Every path sets the visibility, so a recycled view never keeps an earlier state.
     */
    public static void updateCheckMarkView(ImageView checkMarkImageView, int status, Context mContext) {
        switch(status) {
            case Invitee.GOING:
                checkMarkImageView.setImageResource(R.drawable.ic_check);
                ViewMethods.colorCircleImageFillColor(checkMarkImageView, mContext, mContext.getResources().getColor(R.color.accept_green));
                checkMarkImageView.setVisibility(View.VISIBLE);
                break;
            case Invitee.NOT_GOING:
                checkMarkImageView.setImageResource(R.drawable.ic_not_going);
                ViewMethods.colorCircleImageFillColor(checkMarkImageView, mContext, mContext.getResources().getColor(R.color.ignore_red));
                checkMarkImageView.setVisibility(View.VISIBLE);
                break;
            case Invitee.NO_ANSWER:
                checkMarkImageView.setImageResource(R.drawable.ic_question_mark);
                ViewMethods.colorCircleImageFillLightGrey(checkMarkImageView, mContext);
                checkMarkImageView.setVisibility(View.VISIBLE);
                break;
            default:
                checkMarkImageView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return inviteeList == null ? 0 : inviteeList.size();
    }

}
