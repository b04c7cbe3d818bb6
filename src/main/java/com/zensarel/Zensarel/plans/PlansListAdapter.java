/*
 * Backs the plans screen's RecyclerView with one flat list that mixes weekday title rows and Plan
 * rows, drawing each with one of three row layouts. A Plan whose creator matches the locally
 * stored Me user gets a hosting row; any other Plan gets an invited row. Binding wires each row's
 * taps to detail navigation, chat threads, or the accept/reject toggle. The toggle recolours and
 * slides the buttons, sends the new answer with DWSPlans, and saves it on the Invitee. The static
 * margin helpers rely on pixel sizes that only the constructor fills in.
 */
package com.zensarel.Zensarel.plans;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.plans.plansdetail.PlansDetailFragment;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.User;
import com.zensarel.async_http.DWSMessages;
import com.zensarel.async_http.DWSPlans;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

/**
 * Holders are bound by type: title rows read a PlansWeekdayTitle, and the other two read a Plan.
 * Every visual property is set again on each bind because RecyclerView reuses holders across
 * positions.
 */
public class PlansListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Holds PlansWeekdayTitle and Plan objects in display order. A title is followed by that day's
     * plans, and the divider logic in onBindViewHolder depends on that order.
     */
    private List<Object> mergedPlansList;
    private PlansFragment parentFragment;
    /**
     * Loaded once in the constructor. getItemViewType compares every Plan's creator with this
     * user, so it must not be null when Plans are shown.
     */
    private Me me;

    public static final String TAG = "PLANS_LIST_ADAPTER";

    // Different types of views in the Plans Page
    public static final int
            PLANS_WEEKDAY_TITLE_VIEW_TYPE = 0,
            PLANS_INVITED_VIEW_TYPE = 1,
            PLANS_HOSTING_VIEW_TYPE = 2;

    /**
     * The right margins used for the accept and reject buttons. A button at rest sits at its START
     * margin: 10dp for accept and 66dp for reject. Once an answer is chosen, that button moves to
     * the shared 38dp NEW margin.
     */
    public static final int START_MARGIN_ACCEPTED_DP = 10;
    /**
     * These pixel values are static, but they are only assigned when an adapter is constructed.
     * The static helpers below therefore read 0 until a PlansListAdapter exists. Later
     * constructions overwrite them using the new context's density.
     */
    public static int START_MARGIN_ACCEPTED_PX;
    public static final int NEW_MARGIN_DP = 38;
    public static int NEW_MARGIN_PX;
    public static final int START_MARGIN_REJECTED_DP = 66;
    public static int START_MARGIN_REJECTED_PX;
    public static final int FRIEND_WIDTH_DP = 66;
    public static int FRIEND_WIDTH_PX;

    public static final float FILL_COLOR_ALPHA = (float)0.84;

    /**
     * Converts each dp constant to pixels for this context and loads the Me row. The Me row is
     * what tells hosting plans apart from invited plans.
     */
    public PlansListAdapter(Context context, List<Object> mergedPlansList, PlansFragment parentFragment) {
        this.mContext = context;
        this.mergedPlansList = mergedPlansList;
        this.parentFragment = parentFragment;
        NEW_MARGIN_PX = ZensarelApp.convertToPx(NEW_MARGIN_DP, context);
        START_MARGIN_ACCEPTED_PX = ZensarelApp.convertToPx(START_MARGIN_ACCEPTED_DP, context);
        START_MARGIN_REJECTED_PX = ZensarelApp.convertToPx(START_MARGIN_REJECTED_DP, context);
        FRIEND_WIDTH_PX = ZensarelApp.convertToPx(FRIEND_WIDTH_DP, context);
        // executeSingle returns one Me row, or null if the table is empty.
        me = new Select().from(Me.class).executeSingle();
    }

    /**
     * Only swaps the list reference and does not notify the RecyclerView. The caller must issue a
     * notify call before the new contents are drawn.
     */
    public void updateMergedPlansList(List<Object> plans) {
        this.mergedPlansList = plans;
    }

    /**
     * Removes the plan from the list and returns the index it held, so addPlanBack can later put
     * it back in the same spot. If the plan is absent, indexOf gives -1 and the remove throws
     * IndexOutOfBoundsException. The removal itself is not announced to the RecyclerView.
     */
    public int getPositionOfPlan(Plan plan) {
        int plan_position = mergedPlansList.indexOf(plan);
        mergedPlansList.remove(plan_position);
        return plan_position;
    }

    /**
     * Reinserts at the index from getPositionOfPlan and announces the insertion. Reinserting at
     * the original index keeps the divider and title order intact.
     */
    public void addPlanBack(Plan plan, int plan_position) {
        mergedPlansList.add(plan_position, plan);
        notifyItemInserted(plan_position);
    }

    /**
     * Returns 2 when the plan's creator is Me (hosting), 1 for any other Plan (invited), and 0 for
     * anything else in the list, such as weekday titles.
     */
    @Override
    public int getItemViewType(int position) {
        int itemType;
        if (mergedPlansList.get(position) instanceof Plan) {
            Plan plan = (Plan) mergedPlansList.get(position);
            // This equality test decides the whole row layout: it compares the creator's user_id
            // with the stored Me user's user_id.
            if (plan.user.user_id == me.user.user_id) {
                itemType = PLANS_HOSTING_VIEW_TYPE;
            } else {
                itemType = PLANS_INVITED_VIEW_TYPE;
            }

        } else {
            itemType = PLANS_WEEKDAY_TITLE_VIEW_TYPE;
        }
        return itemType;
    }

    /**
     * Inflates the layout named by each holder's static LAYOUT, attached to parent only for layout
     * params. Only the two Plan holders receive the adapter context, which their constructors use
     * for styling.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch(viewType) {
            case PLANS_WEEKDAY_TITLE_VIEW_TYPE:
                View weekdayView = LayoutInflater
                                .from(parent.getContext())
                                .inflate(PlansWeekdayTitleViewHolder.LAYOUT, parent, false);
                viewHolder = new PlansWeekdayTitleViewHolder(weekdayView);
                break;
            case PLANS_INVITED_VIEW_TYPE:
                View plansInvitedView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(PlansInvitedViewHolder.LAYOUT, parent, false);
                viewHolder = new PlansInvitedViewHolder(plansInvitedView, mContext);
                break;
            case PLANS_HOSTING_VIEW_TYPE:
                View plansHostingView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(PlansHostingViewHolder.LAYOUT, parent, false);
                viewHolder = new PlansHostingViewHolder(plansHostingView, mContext);
                break;
            // getItemViewType only returns 0, 1 or 2, so this fallback only runs if a new type
            // constant is added without a matching case. It still returns a usable title holder
            // instead of null.
            default:
                Log.e(TAG, "Made it to the default in onCreateViewHolder");
                viewHolder = new PlansWeekdayTitleViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(PlansWeekdayTitleViewHolder.LAYOUT, parent, false));
        }
        return viewHolder;
    }

    /**
     * Dispatches on the item's class, and for Plans also on the holder's class. Any listener set
     * here closes over the plan at position i, so each bind replaces the previous row's callbacks.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        final Object item = mergedPlansList.get(i);
        if (item instanceof PlansWeekdayTitle) {
            PlansWeekdayTitle plansWeekdayTitle = (PlansWeekdayTitle)item;
            final PlansWeekdayTitleViewHolder plansWeekdayTitleViewHolder = (PlansWeekdayTitleViewHolder)viewHolder;
            plansWeekdayTitleViewHolder.weekdayTextView.setText(plansWeekdayTitle.weekday);
            plansWeekdayTitleViewHolder.dateTextView.setText(plansWeekdayTitle.date);
            // A title with no date is drawn in today's colour with white text. A dated title gets
            // a light grey background and near-black text.
            if (plansWeekdayTitle.date == null) {
                plansWeekdayTitleViewHolder.relativeLayout.setBackgroundColor(ZensarelActivity.TODAYS_COLOR);
                plansWeekdayTitleViewHolder.weekdayTextView.setTextColor(Color.WHITE);
            } else {
                Resources resources = mContext.getResources();
                plansWeekdayTitleViewHolder.relativeLayout.setBackgroundColor(resources.getColor(R.color.very_light_grey));
                plansWeekdayTitleViewHolder.weekdayTextView.setTextColor(resources.getColor(R.color.almost_black));
            }
        } else if (item instanceof Plan) {
            final Plan plan = (Plan)item;
            if (viewHolder instanceof PlansHostingViewHolder) {
                final PlansHostingViewHolder plansHostingViewHolder = (PlansHostingViewHolder)viewHolder;

                // A new horizontal layout manager, animator and adapter are attached on every
                // bind. This way a recycled holder shows only this plan's invitees.
                plansHostingViewHolder.invitedFriendsList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                plansHostingViewHolder.invitedFriendsList.setItemAnimator(new DefaultItemAnimator());

                // The friend adapter receives this adapter as well as the plan's invitee list.
                plansHostingViewHolder.invitedFriendsList.setAdapter(
                        new PlansHostingFriendAdapter(
                                R.layout.plans_item_invited_friend,
                                mContext,
                                plan.inviteeList,
                                this));

                plansHostingViewHolder.categoryTextView.setText(plan.category);
                plansHostingViewHolder.eventDateTimeTextView.setText(ZensarelApp.getEventDateTimeFromMillisecondsTime(plan.getShiftedMilliseconds()));
                // The divider line shows only when the next item is also a Plan, so it sits
                // between plans of the same day. It is hidden on the last row and before a weekday
                // title.
                if (mergedPlansList.size() > i+1 && mergedPlansList.get(i+1) instanceof Plan) {
                    plansHostingViewHolder.lineView.setVisibility(View.VISIBLE);
                } else {
                    plansHostingViewHolder.lineView.setVisibility(View.INVISIBLE);
                }
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)plansHostingViewHolder.linearLayout.getLayoutParams();
                // The invitee strip is sized to fit the invitees exactly. For example, 3 invitees
                // × 66dp gives 198dp, scaled to pixels by the current density.
                layoutParams.width = plan.inviteeList.size() * FRIEND_WIDTH_PX;

                // Setting the changed params is queued with post, so it runs on a later turn of
                // the UI thread's message queue rather than inside the bind call.
                plansHostingViewHolder.linearLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        plansHostingViewHolder.linearLayout.setLayoutParams(layoutParams);
                    }
                });

                //recycler-related onClicks
                plansHostingViewHolder.backgroundClicks = new PlansHostingViewHolder.BackgroundClicks() {
                    @Override
                    public void onClickItem(View caller) {
                        goToPlansDetail(plan, mContext);
                    }
                };

                // On hosting rows, the chat button opens the plan's group thread. On invited rows,
                // the same gesture opens a one-to-one thread with the plan's creator.
                plansHostingViewHolder.chatImageClicks = new PlansHostingViewHolder.ChatImageClicks() {
                    @Override
                    public void onClickItem(View caller) {
                        createPlanThreadOrOpenExistingThread(plan);
                    }
                };

            } else if (viewHolder instanceof PlansInvitedViewHolder) {
                final PlansInvitedViewHolder plansInvitedViewHolder = (PlansInvitedViewHolder)viewHolder;

                // Loads the creator's profile picture from the URL built from their facebook_id
                // into the round image view.
                ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(plan.user.facebook_id), plansInvitedViewHolder.friendImageView, true, false);
                plansInvitedViewHolder.planCreatorTextView.setText(plan.user.first_name + " " + plan.user.last_name);
                plansInvitedViewHolder.categoryTextView.setText(plan.category);
                plansInvitedViewHolder.eventDateTimeTextView.setText(ZensarelApp.getEventDateTimeFromMillisecondsTime(plan.getShiftedMilliseconds()));

                // plan.invitee is the current user's own invitee entry. Its accepted field drives
                // the button state here and in the tap handler below.
                final Invitee imInvited = plan.invitee;
                // Without my invitee row there is no answer to show or give, so the buttons hide.
                if (imInvited == null) {
                    plansInvitedViewHolder.acceptPlanImageView.setVisibility(View.INVISIBLE);
                    plansInvitedViewHolder.rejectPlanImageView.setVisibility(View.INVISIBLE);
                } else {
                    setupAcceptRejectButtons(
                            imInvited,
                            mContext,
                            plansInvitedViewHolder.acceptPlanImageView,
                            plansInvitedViewHolder.rejectPlanImageView);
                }

                // Same divider rule as the hosting row: the line is visible only when another Plan
                // follows directly.
                if (mergedPlansList.size() > i+1 && mergedPlansList.get(i+1) instanceof Plan) {
                    plansInvitedViewHolder.lineView.setVisibility(View.VISIBLE);
                } else {
                    plansInvitedViewHolder.lineView.setVisibility(View.INVISIBLE);
                }

                plansInvitedViewHolder.backgroundClicks = new PlansInvitedViewHolder.BackgroundClicks() {
                    @Override
                    public void onClickItem(View caller) {
                        goToPlansDetail(plan, mContext);
                    }
                };

                plansInvitedViewHolder.chatImageClicks = new PlansInvitedViewHolder.ChatImageClicks() {
                    @Override
                    public void onClickItem(View caller) {
                        // Tapping the creator's photo reaches this through the holder's
                        // chatImageClicks field.
                        createIndvidualThreadOrOpenExistingThread(plan.user);
                    }
                };


                // Acts as a small state machine on imInvited.accepted. Tapping the active answer's
                // button reverts to NO_ANSWER, and tapping a button while NO_ANSWER commits that
                // answer. A tap on accept while NOT_GOING, or on reject while GOING, matches no
                // branch and changes nothing. In those states the tapped button has been set
                // invisible anyway.
                plansInvitedViewHolder.respondToPlan = new PlansInvitedViewHolder.RespondToPlan() {
                    @Override
                    public void onClickItem(View caller, boolean is_accepted) {
                        if (is_accepted) {
                            // Undo an acceptance: grey out both buttons, bring reject back, and
                            // slide both buttons back to their start margins (accept from 38dp to
                            // 10dp, reject to 66dp).
                            if (imInvited.accepted == Invitee.GOING) {
                                ViewMethods.colorCircleImageFillLightGrey(plansInvitedViewHolder.acceptPlanImageView, mContext);
                                ViewMethods.colorCircleImageFillLightGrey(plansInvitedViewHolder.rejectPlanImageView, mContext);
                                plansInvitedViewHolder.rejectPlanImageView.setVisibility(View.VISIBLE);
                                setAcceptedRightMargin(plansInvitedViewHolder.acceptPlanImageView, true, true);
                                setRejectedRightMargin(plansInvitedViewHolder.rejectPlanImageView, true, true);

                                // The current answer is passed before the field is overwritten
                                // just below, so the request receives both the new value and the
                                // value it replaces.
                                DWSPlans.setupRespondPlan(
                                        plan.plan_id,
                                        Invitee.NO_ANSWER,
                                        parentFragment,
                                        mContext,
                                        imInvited.accepted,
                                        imInvited);
                                // Updated and saved locally right after the request is set up, so
                                // a rebind shows the new state at once.
                                imInvited.accepted = Invitee.NO_ANSWER;
                                imInvited.save();
                            } else if (imInvited.accepted == Invitee.NO_ANSWER) {
                                // Commit GOING: fill accept green, hide reject, and slide accept
                                // from its 10dp start to the shared 38dp spot.
                                ViewMethods.colorCircleImageFillColor(plansInvitedViewHolder.acceptPlanImageView, mContext, mContext.getResources().getColor(R.color.accept_green));
                                plansInvitedViewHolder.rejectPlanImageView.setVisibility(View.INVISIBLE);
                                setAcceptedRightMargin(plansInvitedViewHolder.acceptPlanImageView, false, true);

                                DWSPlans.setupRespondPlan(
                                        plan.plan_id,
                                        Invitee.GOING,
                                        parentFragment,
                                        mContext,
                                        imInvited.accepted,
                                        imInvited);
                                imInvited.accepted = Invitee.GOING;
                                imInvited.save();
                            }
                        } else {
                            // Mirror of the accept branch for the reject button, using NOT_GOING
                            // in place of GOING.
                            if (imInvited.accepted == Invitee.NOT_GOING) {
                                ViewMethods.colorCircleImageFillLightGrey(plansInvitedViewHolder.acceptPlanImageView, mContext);
                                ViewMethods.colorCircleImageFillLightGrey(plansInvitedViewHolder.rejectPlanImageView, mContext);
                                plansInvitedViewHolder.acceptPlanImageView.setVisibility(View.VISIBLE);
                                setAcceptedRightMargin(plansInvitedViewHolder.acceptPlanImageView, true, true);
                                setRejectedRightMargin(plansInvitedViewHolder.rejectPlanImageView, true, true);

                                DWSPlans.setupRespondPlan(
                                        plan.plan_id,
                                        Invitee.NO_ANSWER,
                                        parentFragment,
                                        mContext,
                                        imInvited.accepted,
                                        imInvited);
                                imInvited.accepted = Invitee.NO_ANSWER;
                                imInvited.save();
                            } else if (imInvited.accepted == Invitee.NO_ANSWER) {
                                // Commit NOT_GOING: fill reject red, hide accept, and slide reject
                                // from 66dp inward to the same 38dp spot that an accepted button
                                // takes.
                                ViewMethods.colorCircleImageFillColor(plansInvitedViewHolder.rejectPlanImageView, mContext, mContext.getResources().getColor(R.color.ignore_red));
                                plansInvitedViewHolder.acceptPlanImageView.setVisibility(View.INVISIBLE);
                                setRejectedRightMargin(plansInvitedViewHolder.rejectPlanImageView, false, true);

                                DWSPlans.setupRespondPlan(
                                        plan.plan_id,
                                        Invitee.NOT_GOING,
                                        parentFragment,
                                        mContext,
                                        imInvited.accepted,
                                        imInvited);
                                imInvited.accepted = Invitee.NOT_GOING;
                                imInvited.save();
                            }
                        }
                    }
                };
            }
        }
    }

    /**
     * Looks up a locally stored thread by the plan's database row id. If there is none, it asks
     * the server to create one using plan_id, a user id of 0 and a true flag. If a thread exists,
     * it goes straight to the fragment's onFinishCreateMessageThread with that thread.
     */
    public void createPlanThreadOrOpenExistingThread(Plan plan) {
        PlanMessageThread planMessageThread = new Select().from(PlanMessageThread.class)
                .where("plan = ?", plan.getId())
                .executeSingle();

        // A null result means no local thread exists yet, so the server path is taken.
        if (planMessageThread == null) {
            Log.i(TAG, "Making server request to create a new thread for plan");
            DWSMessages.setupCreateMessageThread(plan.plan_id, 0, true, parentFragment, mContext);
        } else {
            Log.i(TAG, "Thread already exists for plan - opening it");
            parentFragment.onFinishCreateMessageThread(true, planMessageThread, null);
        }
    }

    /**
     * Finds a one-to-one thread where the user's row id appears as either user1 or user2, and
     * takes the first match. Otherwise it requests a new thread with plan id 0, the friend's
     * user_id and a false flag. An existing thread is handed to the fragment in the
     * individual-thread slot.
     */
    public void createIndvidualThreadOrOpenExistingThread(User user) {
        IndividualMessageThread individualMessageThread = new Select().
                from(IndividualMessageThread.class)
                .where("user1 = ?", user.getId())
                .or("user2 = ?", user.getId())
                .executeSingle();

        if (individualMessageThread == null) {
            Log.i(TAG, "Making server request to create a new thread for friend: " + user.first_name);
            Log.i(TAG, "Friend's user id is " + user.user_id);
            DWSMessages.setupCreateMessageThread(0, user.user_id, false, parentFragment, mContext);
        } else {
            Log.i(TAG, "Thread already exists for friend: " + user.first_name + " - opening it");
            Log.d(TAG, "Thread id is " + individualMessageThread.thread_id);
            parentFragment.onFinishCreateMessageThread(true, null, individualMessageThread);
        }
    }

    /**
     * Holds the weekday and date text of a title row. The root view itself is the RelativeLayout
     * whose background colour marks today.
     */
    public static class PlansWeekdayTitleViewHolder extends RecyclerView.ViewHolder {
        public static int LAYOUT = R.layout.plans_item_title;

        public RelativeLayout relativeLayout;
        public TextView weekdayTextView;
        public TextView dateTextView;

        public PlansWeekdayTitleViewHolder(final View view) {
            super(view);
            // The inflated layout's root must be a RelativeLayout, or this cast throws
            // ClassCastException.
            relativeLayout = (RelativeLayout)view;
            weekdayTextView = (TextView)view.findViewById(R.id.weekday_title_text);
            dateTextView = (TextView)view.findViewById(R.id.date_title_text);
        }
    }

    /**
     * Holds the views of a row for a plan the user created. Taps are forwarded to the callback
     * fields, which onBindViewHolder sets on every bind.
     */
    public static class PlansHostingViewHolder extends RecyclerView.ViewHolder {
        public static int LAYOUT = R.layout.plans_item_hosting;

        Context context;
        public RelativeLayout relativeLayout;
        public ImageButton chatImageButton;
        public TextView categoryTextView;
        public TextView eventDateTimeTextView;
        public LinearLayout linearLayout;
        public RecyclerView invitedFriendsList;
        public View lineView;

        public BackgroundClicks backgroundClicks;
        public ChatImageClicks chatImageClicks;


        public PlansHostingViewHolder(final View view, Context context) {
            super(view);

            this.context = context;

            this.relativeLayout = (RelativeLayout)view;
            ViewMethods.rippleButtonAccent(relativeLayout, context);
            // The listener is attached once but reads backgroundClicks at tap time, so it always
            // reaches the callback from the latest bind. A tap before any bind would find the
            // field null.
            this.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backgroundClicks.onClickItem(v);
                }
            });
            this.chatImageButton = (ImageButton)relativeLayout.findViewById(R.id.chat_image);
            ViewMethods.colorFloatingActionButton(this.chatImageButton, context);
            this.chatImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatImageClicks.onClickItem(v);
                }
            });

            this.categoryTextView = (TextView)relativeLayout.findViewById(R.id.category_text);
            this.eventDateTimeTextView = (TextView)relativeLayout.findViewById(R.id.event_datetime);
            this.linearLayout = (LinearLayout)relativeLayout.findViewById(R.id.friends_linear_layout);
            this.invitedFriendsList = (RecyclerView)relativeLayout.findViewById(R.id.invited_friend_list);
            this.lineView = (View)relativeLayout.findViewById(R.id.line);
        }

        public interface BackgroundClicks {
            void onClickItem(View caller);
        }

        public interface ChatImageClicks {
            void onClickItem(View caller);
        }
    }

    /**
     * Holds the views of a row for a plan the user was invited to. It has three callback fields:
     * the row tap, the creator photo tap, and the accept/reject response.
     */
    public static class PlansInvitedViewHolder extends RecyclerView.ViewHolder {
        public static int LAYOUT = R.layout.plans_item_invited;

        Context context;
        public RelativeLayout relativeLayout;
        public ImageView friendImageView;
        public TextView planCreatorTextView;
        public TextView categoryTextView;
        public TextView eventDateTimeTextView;
        public ImageButton acceptPlanImageView;
        public ImageButton rejectPlanImageView;
        public View lineView;


        public BackgroundClicks backgroundClicks;
        public ChatImageClicks chatImageClicks;
        public RespondToPlan respondToPlan;

        public PlansInvitedViewHolder(final View view, Context context) {
            super(view);

            this.context = context;

            this.relativeLayout = (RelativeLayout)view;
            ViewMethods.rippleButtonAccent(this.relativeLayout, context);
            this.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backgroundClicks.onClickItem(v);
                }
            });
            this.friendImageView = (ImageView) relativeLayout.findViewById(R.id.friend_image);
            // The creator's photo, not a dedicated button, is what opens a chat on this row.
            this.friendImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatImageClicks.onClickItem(v);
                }
            });
            this.planCreatorTextView = (TextView)relativeLayout.findViewById(R.id.plan_creator_name);
            this.categoryTextView = (TextView)relativeLayout.findViewById(R.id.category_text);
            this.eventDateTimeTextView = (TextView)relativeLayout.findViewById(R.id.event_datetime);
            this.acceptPlanImageView = (ImageButton)relativeLayout.findViewById(R.id.accept_plan);
            // Both buttons share one RespondToPlan callback, and the boolean tells them apart:
            // true means accept, false means reject.
            this.acceptPlanImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondToPlan.onClickItem(v, true);
                }
            });
            this.rejectPlanImageView = (ImageButton)relativeLayout.findViewById(R.id.reject_plan);
            this.rejectPlanImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondToPlan.onClickItem(v, false);
                }
            });
            // Both buttons start light grey. setupAcceptRejectButtons recolours them during bind
            // to match the stored answer.
            ViewMethods.colorCircleImageFillLightGrey(this.acceptPlanImageView, context);
            ViewMethods.colorCircleImageFillLightGrey(this.rejectPlanImageView, context);
            this.lineView = (View)relativeLayout.findViewById(R.id.line);
        }

        public interface BackgroundClicks {
            void onClickItem(View caller);
        }

        public interface ChatImageClicks {
            void onClickItem(View caller);
        }

        public interface RespondToPlan {
            void onClickItem(View caller, boolean is_accepted);
        }
    }

    /**
     * Draws the saved answer without animation. GOING shows only a green accept button at 38dp,
     * and NOT_GOING shows only a red reject button at 38dp. Any other value shows both grey
     * buttons at their start margins. Each branch sets visibility explicitly so a recycled row
     * carries nothing over from its previous plan.
     */
    public static void setupAcceptRejectButtons(Invitee imInvited, Context mContext, ImageButton acceptPlanImageButton, ImageButton rejectPlanImageButton) {

        if (imInvited.accepted == Invitee.GOING) {
            // this user has accepted this plan, and we just want to update that in the UI
            ViewMethods.colorCircleImageFillColor(acceptPlanImageButton, mContext, mContext.getResources().getColor(R.color.accept_green));
            rejectPlanImageButton.setVisibility(View.INVISIBLE);
            acceptPlanImageButton.setVisibility(View.VISIBLE);
            // Moves the button straight to the shared answered position, with no slide.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)acceptPlanImageButton.getLayoutParams();
            layoutParams.rightMargin = NEW_MARGIN_PX;
            acceptPlanImageButton.setLayoutParams(layoutParams);
        } else if (imInvited.accepted == Invitee.NOT_GOING) {
            // this user has rejected this plan, and we just want to update that in the UI
            ViewMethods.colorCircleImageFillColor(rejectPlanImageButton, mContext, mContext.getResources().getColor(R.color.ignore_red));
            acceptPlanImageButton.setVisibility(View.INVISIBLE);
            rejectPlanImageButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rejectPlanImageButton.getLayoutParams();
            layoutParams.rightMargin = NEW_MARGIN_PX;
            rejectPlanImageButton.setLayoutParams(layoutParams);
        } else {
            // this user has not yet responded to this plan, and we just want to update that in the UI
            ViewMethods.colorCircleImageFillLightGrey(acceptPlanImageButton, mContext);
            ViewMethods.colorCircleImageFillLightGrey(rejectPlanImageButton, mContext);
            // The animate flag is false, so the margins jump back to 10dp for accept and 66dp for
            // reject. This keeps binding from playing slides as rows scroll into view.
            setAcceptedRightMargin(acceptPlanImageButton, true, false);
            setRejectedRightMargin(rejectPlanImageButton, true, false);
            acceptPlanImageButton.setVisibility(View.VISIBLE);
            rejectPlanImageButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * When is_no_answer is false, the accept button's right margin moves to NEW_MARGIN_PX. When it
     * is true, the margin moves back to START_MARGIN_ACCEPTED_PX. The change is either tweened
     * over 250 ms or applied at once.
     */
    public static void setAcceptedRightMargin(final ImageButton acceptPlanImageButton, final boolean is_no_answer, final boolean animate) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)acceptPlanImageButton.getLayoutParams();
        if (animate) {
            // The tween starts from whatever margin is currently set, not a fixed value. Reversing
            // a slide midway therefore continues smoothly from the current position.
            final int start_margin = layoutParams.rightMargin;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (!is_no_answer) {
                        // Linear move from start to NEW. At a density where 1dp is 1px, going from
                        // 10 to 38 at interpolatedTime 0.5 gives 10 + 28×0.5 = 24.
                        layoutParams.rightMargin = (int)(start_margin + (NEW_MARGIN_PX - start_margin) * interpolatedTime);
                    } else {
                        // Linear move back toward the accepted start. For example, from 38 toward
                        // 10 at time 0.5 gives 38 − 28×0.5 = 24.
                        layoutParams.rightMargin = (int)(start_margin - (start_margin - START_MARGIN_ACCEPTED_PX) * interpolatedTime);
                    }
                    acceptPlanImageButton.setLayoutParams(layoutParams);
                }
            };
            // Each frame writes the margin into the layout params and reapplies them, so the slide
            // is a real layout change rather than a drawn offset.
            a.setDuration(250);
            acceptPlanImageButton.startAnimation(a);
        } else {
            if (!is_no_answer) {
                layoutParams.rightMargin = NEW_MARGIN_PX;
            } else {
                layoutParams.rightMargin = START_MARGIN_ACCEPTED_PX;
            }
            acceptPlanImageButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * The reject counterpart of setAcceptedRightMargin. Because reject starts further in (66dp),
     * answering moves it down to 38dp and clearing moves it back up.
     */
    public static void setRejectedRightMargin(final ImageButton rejectPlanImageButton, final boolean is_no_answer, final boolean animate) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rejectPlanImageButton.getLayoutParams();
        if (animate) {
            final int start_margin = layoutParams.rightMargin;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (!is_no_answer) {
                        // At a density where 1dp is 1px, going from 66 to 38 at interpolatedTime
                        // 0.5 gives 66 − 28×0.5 = 52.
                        layoutParams.rightMargin = (int)(start_margin - (start_margin - NEW_MARGIN_PX) * interpolatedTime);
                    } else {
                        layoutParams.rightMargin = (int)(start_margin + (START_MARGIN_REJECTED_PX - start_margin) * interpolatedTime);
                    }
                    rejectPlanImageButton.setLayoutParams(layoutParams);
                }
            };
            a.setDuration(250);
            rejectPlanImageButton.startAnimation(a);
        } else {
            if (!is_no_answer) {
                layoutParams.rightMargin = NEW_MARGIN_PX;
            } else {
                layoutParams.rightMargin = START_MARGIN_REJECTED_PX;
            }
            rejectPlanImageButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Opens the detail screen for plan_id. It adds the fragment on top of the container instead of
     * replacing it, uses slide animations both ways, and records a back-stack entry so Back
     * removes it.
     */
    public static void goToPlansDetail(Plan plan, Context context) {
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.slide_left, R.animator.slide_right,
                        R.animator.slide_left, R.animator.slide_right)
                .add(R.id.container,
                        PlansDetailFragment.newInstance(plan.plan_id))
                .addToBackStack("PLANS_DETAIL_FRAGMENT")
                .commit();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the RecyclerView can be attached before any data
        // arrives.
        return mergedPlansList == null ? 0 : mergedPlansList.size();
    }

}
