/*
 * Feeds a RecyclerView with a mixed list of IndividualMessageThread and PlanMessageThread objects,
 * choosing a row layout and view holder for each type. onBindViewHolder fills each row from its
 * thread, marks it read when tapped and hands off to pushIndividualThread or pushPlanThread, which
 * replace any open messages screen with a new MessagesFragment. The list is shared with
 * MessageThreadFragment: it can be swapped through updateMergedThreadsList or grown by
 * addObjectToBeginningOrGetIndex, which also asks the fragment to scroll to the top. The current
 * user, loaded once from the Me table, decides which participant is the friend and when a message
 * gets the "You: " prefix.
 */
package com.zensarel.Zensarel.messages;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.navigation.NavigationDrawerFragment;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.User;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

public class MessageThreadAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "MESSAGE_THREAD_ADAPTER";

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public static final int INDIVIDUAL_THREAD = 0;
    public static final int PLAN_THREAD = 1;
    private Context mContext;

    /**
     * Used by the push methods to close the search bar and hide the bottom view.
     */
    private ZensarelActivity parentActivity;

    private Me me;

    /**
     * Holds both thread types in display order; getItemViewType tells them apart only by class.
     */
    private List<Object> mergedThreadsList;
    private MessageThreadFragment messageThreadFragment;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MessageThreadAdapter(Context context, List<Object> mergedThreadsList, MessageThreadFragment messageThreadFragment, ZensarelActivity parentActivity) {
        this.mContext = context;

        this.mergedThreadsList = mergedThreadsList;
        this.messageThreadFragment = messageThreadFragment;
        this.parentActivity = parentActivity;

        // Loaded once when the adapter is built; every bind compares thread users against me.user.
        me = new Select().from(Me.class).executeSingle();
    }

    /**
     * Only swaps the reference; this method calls no notify method itself.
     */
    public void updateMergedThreadsList(List<Object> mergedThreadsList) {
        this.mergedThreadsList = mergedThreadsList;
    }

    /**
     * Returns the index of a thread already in the list, matched by plan_id for plans and
     * thread_id for individual threads, leaving the list untouched. Otherwise the thread is
     * inserted at position 0 and -1 is returned. For example, with [plan 5, thread 9], adding
     * thread 9 returns 1, while adding plan 7 yields [plan 7, plan 5, thread 9] and returns -1.
     */
    public int addObjectToBeginningOrGetIndex(Object object)
    {
        for (int i = 0; i < mergedThreadsList.size(); i++)
        {
            Object existingObject = mergedThreadsList.get(i);
            // Only objects of the same class are compared, so a plan and an individual thread
            // never match even when their ids are equal.
            if (object instanceof PlanMessageThread && existingObject instanceof PlanMessageThread) {
                if (((PlanMessageThread)object).plan.plan_id == ((PlanMessageThread)existingObject).plan.plan_id)
                    return i;
            } else if (object instanceof IndividualMessageThread && existingObject instanceof IndividualMessageThread) {
                if (((IndividualMessageThread)object).thread_id == ((IndividualMessageThread)existingObject).thread_id)
                    return i;
            }
        }

        if (object instanceof PlanMessageThread)
        {
            PlanMessageThread planMessageThread = (PlanMessageThread)object;
            // friendNames is filled here for newly added plan threads, because onBindViewHolder
            // only displays it and never computes it.
            planMessageThread.friendNames = MessageThreadManager.getFriendNamesForPlan(planMessageThread.plan,
                    planMessageThread.most_recent_user);
        }

        mergedThreadsList.add(0, object);
        // notifyItemInserted(0) moves every existing row down one position without rebinding the
        // whole list.
        notifyItemInserted(0);
        messageThreadFragment.scrollToTop();
        messageThreadFragment.setEmptyStateItemsVisibility(1);

        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not an IndividualMessageThread is reported as a plan thread, and
        // onBindViewHolder then casts it to PlanMessageThread.
        return (mergedThreadsList.get(position) instanceof IndividualMessageThread) ? INDIVIDUAL_THREAD : PLAN_THREAD;
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mergedThreadsList == null ? 0 : mergedThreadsList.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder returnViewHolder = null;

        switch (viewType) {
            case INDIVIDUAL_THREAD:
                returnViewHolder =
                        new IndividualThreadViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(IndividualThreadViewHolder.LAYOUT, parent, false), mContext);
                break;

            case PLAN_THREAD:
                returnViewHolder  =
                        new PlanThreadViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(PlanThreadViewHolder.LAYOUT, parent, false), mContext);
                break;

            // Unreachable with the two codes from getItemViewType; it still returns an
            // individual-thread holder so the method never returns null.
            default:
                // Should never reach here...
                Log.e(TAG, "Made it to the default in onCreateViewHolder");
                returnViewHolder =
                        new IndividualThreadViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(IndividualThreadViewHolder.LAYOUT, parent, false), mContext);
                break;
        }

        return returnViewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (viewHolder instanceof IndividualThreadViewHolder)
        {
            final IndividualMessageThread individualMessageThread = (IndividualMessageThread)mergedThreadsList.get(i);
            final IndividualThreadViewHolder individualThreadViewHolder = (IndividualThreadViewHolder)viewHolder;

            // A thread with no most_recent_user shows its message text as it is, without the "You:
            // " check.
            if (individualMessageThread.most_recent_user != null) {
                setTextViewMostRecentMessage(individualMessageThread.most_recent_user,
                        individualThreadViewHolder.mostRecentTextView, individualMessageThread.most_recent_message);
            } else {
                individualThreadViewHolder.mostRecentTextView.setText(individualMessageThread.most_recent_message);
            }

            applyUnread(individualMessageThread.thread_read, individualThreadViewHolder.unreadBubble, individualThreadViewHolder.relativeLayout);

            individualThreadViewHolder.timeLastSentTextView.setText(ZensarelApp.getEventDateTimeFromMillisecondsTime(individualMessageThread.getShiftedMilliseconds()));

            User friendUser=null;

            // Whichever participant is not the current user is shown as the friend, with their
            // picture and full name.
            if (individualMessageThread.user1.user_id == me.user.user_id) {
                friendUser = individualMessageThread.user2;
            } else {
                friendUser = individualMessageThread.user1;
            }

            ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(friendUser.facebook_id), individualThreadViewHolder.friendImageView, true, false);

            individualThreadViewHolder.friendNameTextView.setText(friendUser.first_name+" "+friendUser.last_name);

            individualThreadViewHolder.mListener = new IndividualThreadViewHolder.IndividualThreadClicks() {


                @Override
                public void onClickItem(View caller) {
                    // thread_read 0 means unread. The first tap sets it to 1, saves it and
                    // restyles the row before opening the thread; later taps only open it.
                    if (individualMessageThread.thread_read == 0) {
                        individualMessageThread.thread_read = 1;
                        individualMessageThread.save();
                        applyUnread(individualMessageThread.thread_read, individualThreadViewHolder.unreadBubble, individualThreadViewHolder.relativeLayout);
                    }
                    pushIndividualThread(individualMessageThread, mContext,parentActivity);
                }
            };
        }
        else if (viewHolder instanceof PlanThreadViewHolder)
        {
            final PlanMessageThread planMessageThread = (PlanMessageThread)mergedThreadsList.get(i);
            final PlanThreadViewHolder planThreadViewHolder = (PlanThreadViewHolder)viewHolder;

            // Plan rows show the plan's own shifted time, not the time of the last message.
            planThreadViewHolder.eventTimeTextView.setText(ZensarelApp.MESSAGE_PLANS_FORMAT.format(planMessageThread.plan.getShiftedMilliseconds()));
            planThreadViewHolder.categoryTextView.setText(planMessageThread.plan.category);

            applyUnread(planMessageThread.thread_read, planThreadViewHolder.unreadBubble, planThreadViewHolder.relativeLayout);

            if (planMessageThread.most_recent_user != null) {
                ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(planMessageThread.most_recent_user.facebook_id), planThreadViewHolder.mostRecentUserImage, true, false);
                setTextViewMostRecentMessage(planMessageThread.most_recent_user,
                        planThreadViewHolder.mostRecentTextView, planMessageThread.most_recent_message);
            } else {
                // With no most_recent_user, the current user's picture is shown in its place.
                ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(me.user.facebook_id), planThreadViewHolder.mostRecentUserImage, true, false);
                planThreadViewHolder.mostRecentTextView.setText(planMessageThread.most_recent_message);
            }

            planThreadViewHolder.friendNamesTextView.setText(planMessageThread.friendNames);

            planThreadViewHolder.mListener = new PlanThreadViewHolder.PlanThreadClicks() {
                @Override
                public void onClickItem(View caller) {
                    // Same read-on-first-tap handling as individual rows, before the plan thread
                    // is opened.
                    if (planMessageThread.thread_read == 0) {
                        planMessageThread.thread_read = 1;
                        planMessageThread.save();
                        applyUnread(planMessageThread.thread_read, planThreadViewHolder.unreadBubble, planThreadViewHolder.relativeLayout);
                    }
                    pushPlanThread(planMessageThread, mContext,parentActivity);
                }
            };
        }
    }

    /**
     * 0 shows the unread bubble and a light grey background; any other value hides the bubble and
     * restores the accent ripple. INVISIBLE rather than GONE keeps the bubble's space, so the row
     * layout does not shift.
     */
    private void applyUnread(int thread_read, View unreadBubble, RelativeLayout relativeLayout) {
        if (thread_read == 0) {
            unreadBubble.setVisibility(View.VISIBLE);
            relativeLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_grey));
        } else {
            unreadBubble.setVisibility(View.INVISIBLE);
            ViewMethods.rippleButtonAccent(relativeLayout, mContext);
        }
    }

    private void setTextViewMostRecentMessage(User mostRecentUser, TextView textView, String mostRecentMessage)
    {
        // For example, if the current user wrote "See you", the row reads "You: See you"; anyone
        // else's message is shown unchanged.
        textView.setText(me.user.user_id == mostRecentUser.user_id ? "You: " + mostRecentMessage : mostRecentMessage);
    }

    /**
     * Opens a plan thread on top of the current screen. mContext must be a ZensarelActivity
     * because of the cast below.
     */
    public static void pushPlanThread(PlanMessageThread planMessageThread, Context mContext,ZensarelActivity parentActivity) {
        parentActivity.closeSearchBar();
        FragmentManager fragmentManager = ((ZensarelActivity)mContext).getFragmentManager();
        // POP_BACK_STACK_INCLUSIVE removes the last "MESSAGES_FRAGMENT" entry and
        // everything above it. At most one messages screen stays stacked.
        fragmentManager.popBackStack("MESSAGES_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE); // remove any other Messages Fragment backstacks
        FragmentTransaction ft = fragmentManager.beginTransaction();

        MessagesFragment messagesFragment = MessagesFragment.newInstance(planMessageThread.plan.category);

        // Tagged MESSAGES_FRAGMENT so the next push can pop this entry by name.
        ft.add(R.id.container, messagesFragment).addToBackStack("MESSAGES_FRAGMENT");
        // commit only schedules the transaction; the thread is handed to the same fragment
        // instance right after, whether or not it is attached yet.
        ft.commit();

        messagesFragment.setPlanThread(planMessageThread, mContext);

        // The drawer is closed only when the static fragment reference has been set.
        if (NavigationDrawerFragment.navigationDrawerFragment != null) {
            NavigationDrawerFragment.navigationDrawerFragment.mDrawerLayout.closeDrawer(GravityCompat.END);
        }

        parentActivity.hideBottomView();
    }

    /**
     * Same steps as pushPlanThread, except that the title comes from MessagesManager's header for
     * the individual thread instead of the plan category.
     */
    public static void pushIndividualThread(IndividualMessageThread individualMessageThread, Context mContext,ZensarelActivity parentActivity) {
        parentActivity.closeSearchBar();
        FragmentManager fragmentManager = ((ZensarelActivity)mContext).getFragmentManager();
        fragmentManager.popBackStack("MESSAGES_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE); // remove any other Messages Fragment backstacks
        FragmentTransaction ft = fragmentManager.beginTransaction();

        MessagesFragment messagesFragment = MessagesFragment.newInstance(MessagesManager.getInstance().getStringHeaderForIndividualThread(individualMessageThread));

        ft.add(R.id.container, messagesFragment).addToBackStack("MESSAGES_FRAGMENT");
        ft.commit();

        messagesFragment.setIndividualThread(individualMessageThread, mContext);

        if (NavigationDrawerFragment.navigationDrawerFragment != null) {
            NavigationDrawerFragment.navigationDrawerFragment.mDrawerLayout.closeDrawer(GravityCompat.END);
        }

        parentActivity.hideBottomView();
    }

    // Provide a reference to the views for each data item
    public static class PlanThreadViewHolder extends RecyclerView.ViewHolder {
        /**
         * Layout inflated for plan rows in onCreateViewHolder; its root must be a RelativeLayout
         * because of the cast in the constructor.
         */
        public static int LAYOUT = R.layout.message_plan_thread;

        public RelativeLayout relativeLayout;
        public View unreadBubble;

        public TextView eventTimeTextView;
        public TextView friendNamesTextView;
        public ImageView mostRecentUserImage;
        public TextView categoryTextView;
        public TextView mostRecentTextView;

        public PlanThreadClicks mListener;

        public PlanThreadViewHolder(View itemView, Context context) {
            super(itemView);
            this.relativeLayout = (RelativeLayout)itemView; // To change background on unread
            ViewMethods.rippleButtonAccent(relativeLayout, context);

            // Clicks are forwarded to mListener, which onBindViewHolder replaces on every bind, so
            // a reused holder always acts on the thread it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClickItem(v);
                }
            });

            unreadBubble = itemView.findViewById(R.id.unread_bubble);
            // The bubble is tinted with TODAYS_DARKER_COLOR as it stands when the holder is
            // created.
            ViewMethods.colorCircleImageFillColor(unreadBubble, context, ZensarelActivity.TODAYS_DARKER_COLOR);

            friendNamesTextView = (TextView) itemView.findViewById(R.id.friend_names);

            mostRecentUserImage = (ImageView) itemView.findViewById(R.id.most_recent_user_image);

            categoryTextView = (TextView) itemView.findViewById(R.id.category_text);

            eventTimeTextView = (TextView) itemView.findViewById(R.id.event_datetime);

            mostRecentTextView = (TextView) itemView.findViewById(R.id.most_recent_message);
        }

        /**
         * Implemented anonymously in onBindViewHolder, once per bind.
         */
        public interface PlanThreadClicks {
            public void onClickItem(View caller);
        }
    }

    // Provide a reference to the views for each data item
    public static class IndividualThreadViewHolder extends RecyclerView.ViewHolder {
        /**
         * Layout inflated for individual rows; like the plan layout, its root must be a
         * RelativeLayout.
         */
        public static int LAYOUT = R.layout.message_individual_thread;

        public RelativeLayout relativeLayout;
        public View unreadBubble;

        public TextView friendNameTextView;
        public ImageView friendImageView;
        public TextView timeLastSentTextView;
        public TextView mostRecentTextView;

        public IndividualThreadClicks mListener;

        public IndividualThreadViewHolder(View itemView, Context context) {
            super(itemView);
            this.relativeLayout = (RelativeLayout)itemView; // To change background on unread
            ViewMethods.rippleButtonAccent(relativeLayout, context);

            // relativeLayout is itemView itself, so this sets the whole row's click handler, as in
            // PlanThreadViewHolder.
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClickItem(v);
                }
            });

            unreadBubble = itemView.findViewById(R.id.unread_bubble);
            ViewMethods.colorCircleImageFillColor(unreadBubble, context, ZensarelActivity.TODAYS_DARKER_COLOR);

            friendNameTextView = (TextView) itemView.findViewById(R.id.friend_name);
            friendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            timeLastSentTextView = (TextView) itemView.findViewById(R.id.time_last_sent);
            mostRecentTextView = (TextView) itemView.findViewById(R.id.most_recent_message);
        }

        public interface IndividualThreadClicks {
            public void onClickItem(View caller);
        }
    }
}
