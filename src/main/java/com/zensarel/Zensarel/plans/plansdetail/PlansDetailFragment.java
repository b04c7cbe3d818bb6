/*
 * Shows one plan from the local database and lets the user act on it: the host can edit its
 * category and time and add friends, while an invitee can accept or decline and message the host
 * or the whole plan. onCreate reads the plan id passed through newInstance and loads the plan, the
 * current user and, for an invitee, their Invitee row. onCreateView then builds the screen and
 * picks listeners by whether the current user hosts the plan. Each edit is saved locally first and
 * then sent to the server through the DWS helpers, with this fragment as the callback. The
 * onFinish methods either clear the saved old values or, on failure, put them back; oldCategory,
 * old_plan_milliseconds and invitee are the state shared between the click handlers and those
 * callbacks.
 */
package com.zensarel.Zensarel.plans.plansdetail;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.calendar.SyncCalendarsManager;
import com.zensarel.Zensarel.findatime.FindATimeFragment;
import com.zensarel.Zensarel.findatime.SelectTimeFragment;
import com.zensarel.Zensarel.messages.Message;
import com.zensarel.Zensarel.messages.MessageThreadManager;
import com.zensarel.Zensarel.plans.PlansFragment;
import com.zensarel.Zensarel.plans.PlansListAdapter;
import com.zensarel.Zensarel.plans.PlansManager;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.User;
import com.zensarel.async_http.DWSFriends;
import com.zensarel.async_http.DWSFriendsInterface;
import com.zensarel.async_http.DWSMessages;
import com.zensarel.async_http.DWSMessagesInterface;
import com.zensarel.async_http.DWSPlans;
import com.zensarel.async_http.DWSPlansInterface;
import com.zensarel.imageloader.ImageLoader;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own callback for plan, message and friend requests and for the time pickers, so
 * every asynchronous result for this screen arrives in one of its onFinish methods or in
 * onDoneSelected.
 */
public class PlansDetailFragment extends Fragment implements DWSPlansInterface, DWSMessagesInterface,
        TimePickerFragment.TimePickerCallbacks, DWSFriendsInterface {

    /**
     * Set in onAttach and used for menu handling, the toolbar title and hiding the keyboard, so
     * those calls expect the fragment to be attached.
     */
    private ZensarelActivity parentActivity;

	private RecyclerView recyclerView;

    /**
     * Key under which newInstance stores the plan id and onCreate reads it back.
     */
    private static final String PLAN_ID = "plan_id";
	/**
	 * Server-side plan id, matched against the plan_id column in loadData; it stays 0 when the
	 * fragment has no arguments.
	 */
	private long plan_id;
    private Plan plan;
    private Me me;
    /**
     * Row linking the current user to this plan; null for the host and null when no matching row
     * exists.
     */
    private Invitee invitee;

    private ImageButton acceptPlan;
    private ImageButton rejectPlan;
	private TextView planTime;
    private TextView category;

    public static final String TAG = "PLANS_DETAIL_FRAGMENT";

    /**
     * Category as it was before the latest edit still awaiting the server; null means there is
     * nothing to restore.
     */
    private String oldCategory = null;
    /**
     * Plan time as it was before the latest time edit; -1 means there is nothing to restore, and a
     * successful update sets it back to -1.
     */
    private long old_plan_milliseconds = -1;

	/**
	 * Inside the anonymous listeners below, this refers to the listener, so they use this field to
	 * pass the fragment as a request callback or parent.
	 */
	private PlansDetailFragment plansDetailFragment;   // reference to itself for child fragments
	/**
	 * Taken from the inflated root view in onCreateView; listeners and callbacks that use it run
	 * only after the view exists.
	 */
	private Context mContext;

    private RelativeLayout editPlanCategoryLayout;
    private RelativeLayout editPlanTimeLayout;

	/**
	 * Invitee rows for the list; resetAdapter refills it after any change to an answer.
	 */
	private PlansDetailInviteeAdapter plansDetailInviteeAdapter;

    /**
     * The framework recreates fragments through a public no-argument constructor, so the self
     * reference is set here, before any listener can run.
     */
    public PlansDetailFragment() {
		plansDetailFragment = this;
	}

	/**
	 * The id goes into the arguments bundle, which the framework keeps when it recreates the
	 * fragment, unlike a constructor parameter.
	 */
	public static PlansDetailFragment newInstance(long plan_id) {
		PlansDetailFragment fragment = new PlansDetailFragment();
		Bundle args = new Bundle();
		args.putLong(PLAN_ID, plan_id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Loads everything onCreateView reads, so the plan, the current user and the invitee row are
	 * known before the view is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // tell the activity that we have our own menu options to replace the default one inflated
        setHasOptionsMenu(true);

		// Check if we're instantiated with some arguments
		if (getArguments() != null) {
			plan_id = getArguments().getLong(PLAN_ID);
		}

        loadData();
	}

    /**
     * Replaces whatever the activity had put in the options menu with the app's main menu.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

        // Cleared first so the items already in the menu are not shown twice alongside the
        // inflated ones.
        menu.clear();
        inflater.inflate(R.menu.zensarel, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // All item handling goes to the activity's message-thread drawer; its return value tells
        // the framework whether the item was consumed.
        return parentActivity.selectMessageThreadsDrawer(item);
    }

	@Override
	public void onAttach(Activity activity) {
		// Uses the Activity form of onAttach; the toolbar title set here is handed back in
		// onDetach.
		super.onAttach(activity);

        // The host activity must be a ZensarelActivity or this cast throws ClassCastException.
        parentActivity = (ZensarelActivity) activity;

        Log.i(TAG, "Attached plans details!");
		parentActivity.setToolbarTitle(getString(R.string.plan_details));
	}

    @Override
    public void onDetach() {

        super.onDetach();

        // Hands the toolbar title back to the activity, then refreshes the shared plans list so
        // edits made here show there; that static adapter is null when the list screen was never
        // built.
        parentActivity.toolBarTitleDetached();

        // We update the plans list when we exit
        // This allow changes that changed the order of the plans list
        if (PlansFragment.plansListAdapter != null) {
            PlansFragment.plansListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the local database only: the single Me row, the plan whose server plan_id matches, and
     * for a non-host the Invitee row. The Invitee lookup uses local row ids from getId() rather
     * than server ids.
     */
    private void loadData() {

        me = new Select().from(Me.class).executeSingle();

        // executeSingle gives the first matching row or null; a null plan is what makes
        // onCreateView leave the screen.
        plan = new Select().from(Plan.class).where("plan_id = ?", plan_id).executeSingle();
        if (plan == null) {
            Log.e(TAG, "Plan is null!");
            // Nothing to show: onCreateView leaves the screen.
            return;
        }

        // invitee is only loaded for a non-host and stays null for the host. Listeners that read
        // it are only attached in the non-host branch, when it was found.
        if (plan.user.user_id != me.user.user_id) {

            // We are not the plan host
            invitee = new Select().from(Invitee.class).where("plan = ?", plan.getId()).where("user = ?", me.user.getId()).executeSingle();
            // A non-host without a row is only logged here; onCreateView hides the answer buttons
            // in that case.
            if (invitee == null) {
                Log.e(TAG, "Can't find me as an invitee");
            }
        }
    }

	/**
	 * Builds the screen from the fields loaded in onCreate; the host and non-host branches differ
	 * in which controls are shown and which listeners are attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A plan missing from the database has nothing to show: leave this screen.
		if (plan == null) {
			// Pops the back-stack entry named TAG together with everything above it; returning
			// null gives the framework no view for this fragment.
			getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_plans_detail, container, false);
        // This context is kept for all later listeners and callbacks, including the casts to
        // Activity that open child fragments.
        mContext = rootView.getContext();

		// Load plan creator's info
		ImageView planCreatorImage = (ImageView) rootView.findViewById(R.id.plan_creator_image);
		// The creator's picture is fetched from a URL built from their Facebook id through the
		// app's shared image loader.
		ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(plan.user.facebook_id), planCreatorImage, true, false);
		TextView planCreatorName = (TextView) rootView.findViewById(R.id.plan_creator_name);
		planCreatorName.setText(plan.user.first_name + " " + plan.user.last_name);

        acceptPlan = (ImageButton) rootView.findViewById(R.id.accept_plan);
        rejectPlan = (ImageButton) rootView.findViewById(R.id.reject_plan);

		View view4 = rootView.findViewById(R.id.view4);

		ImageView addToCalendar = (ImageView) rootView.findViewById(R.id.add_to_calendar_button);
        ViewMethods.rippleButtonAccent(addToCalendar, mContext);
        addToCalendar.setOnClickListener(addToCalendarListener);

		ImageView messageButton = (ImageView) rootView.findViewById(R.id.message_button);
        ViewMethods.rippleButtonAccent(messageButton, mContext);
		ImageView addFriendsButton = (ImageView) rootView.findViewById(R.id.add_friends_button);
        ViewMethods.rippleButtonAccent(addFriendsButton, mContext);

		// Same server-id comparison as in loadData, so invitee is always null on this host branch.
		if (me.user.user_id == plan.user.user_id) {

			// We are the plan host - so we have to change the layout a little (remove some elements)
			acceptPlan.setVisibility(View.GONE);
			rejectPlan.setVisibility(View.GONE);

            // The host's message button opens the plan's group thread directly, while an invitee's
            // button shows a choice popup instead.
            messageButton.setOnClickListener(messagePlanListener);
            addFriendsButton.setOnClickListener(addFriendsListener);

            editPlanCategoryLayout = (RelativeLayout) rootView.findViewById(R.id.clickable_edit_plan_category);
            editPlanCategoryLayout.setOnClickListener(editPlanCategoryListener);

            editPlanTimeLayout = (RelativeLayout) rootView.findViewById(R.id.clickable_edit_plan_time);
            editPlanTimeLayout.setOnClickListener(editPlanTimeListener);
		} else {

			// We are not the host - 1) Get rid of the add_friends_button and the divider next to it
			view4.setVisibility(View.GONE);
			addFriendsButton.setVisibility(View.GONE);

            // 2) Need to remove the pencil icons - they are children of the owners they can edit
            ImageView compose_whats_the_plan_icon = (ImageView) rootView.findViewById(R.id.compose_whats_the_plan_icon);
            compose_whats_the_plan_icon.setVisibility(View.GONE);
            ImageView compose_when_icon = (ImageView) rootView.findViewById(R.id.compose_when_icon);
            compose_when_icon.setVisibility(View.GONE);


            // Without my invitee row there is no answer to show or give, so the buttons go.
            if (invitee == null) {
                acceptPlan.setVisibility(View.GONE);
                rejectPlan.setVisibility(View.GONE);
            } else {
                // The listeners read and write invitee.accepted, so they are attached only when
                // the row was found.
                acceptPlan.setOnClickListener(acceptListener);
                rejectPlan.setOnClickListener(rejectListener);

                // Set up the accept and reject buttons
                PlansListAdapter.setupAcceptRejectButtons(invitee, mContext, acceptPlan, rejectPlan);
            }

			// Invitees choose between messaging the host and messaging the whole plan.
			messageButton.setOnClickListener(invitedClickListener);

            // 3) Clicking the image should go directly to the host's message send window
            planCreatorImage.setOnClickListener(messageIndividualListener);
		}

        category = (TextView) rootView.findViewById(R.id.plan_category);
        // The category edit dialog later writes into this same view.
        category.setText(plan.category);

		planTime = (TextView) rootView.findViewById(R.id.plan_time);
		// The label shows the shifted time, the same value given to the calendar intent and the
		// time picker.
		planTime.setText(ZensarelApp.PLANS_DETAIL_DATE_FORMAT.format(plan.getShiftedMilliseconds()));

		recyclerView = (RecyclerView) rootView.findViewById(R.id.friendslist);

		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// The last argument tells the adapter whether the viewer hosts the plan.
		plansDetailInviteeAdapter = new PlansDetailInviteeAdapter(InviteeManager.getInviteesForPlanRows(plan, mContext),
                R.layout.friends_linear_layout, mContext, (me.user.user_id == plan.user.user_id));

		recyclerView.setAdapter(plansDetailInviteeAdapter);

		return rootView;
	}

    // Listener for editing the plan category
    private View.OnClickListener editPlanCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Builds a dialog without a title bar that closes on an outside touch.
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_edit_plan_category);

            final EditText input = (EditText) dialog.findViewById(R.id.whats_the_plan_field);
            input.setText(plan.category);
            // Places the cursor at the end of the current text so typing appends to it.
            input.setSelection(plan.category.length());

            TextView doneTextView = (TextView) dialog.findViewById(R.id.done_button);
            ViewMethods.colorButtonGrey(doneTextView, mContext);
            doneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // dismiss keyboard
                    ZensarelApp.hideSoftKeyboard(parentActivity);

                    String newCategory = input.getText().toString();

                    // Accepts 1 to 60 characters: an empty field or a 61-character one takes the
                    // else branch, which closes the dialog and shows a toast.
                    if (newCategory.length() > 0 && newCategory.length() < 61) {

                        // TODO Validate new category for bad words
                        // TODO Make length of 60 a constant somewhere
                        category.setText(newCategory);

                        // The current value is kept before the overwrite so
                        // onFinishUpdatePlanRequest can restore it if the server update fails.
                        oldCategory = plan.category;
                        plan.category = newCategory;
                        // Saved locally before the server answers, so the new text shows at once
                        // and is rolled back only on failure.
                        plan.save();

                        // Only issue the update request if the plan category has been changed
                        if (!newCategory.equals(oldCategory)) {
                            DWSPlans.setupUpdatePlan(plansDetailFragment, plan, new JSONArray(), new JSONArray(), new JSONArray(), mContext);
                        }

                        dialog.dismiss();
                    } else {

                        // Dismiss before showing Toast
                        dialog.cancel();
                        try {
                            // Fragment.getResources throws IllegalStateException when the fragment
                            // is no longer attached, so a late tap logs instead of crashing.
                            Toast.makeText(mContext, getResources().getString(R.string.plan_invalid), Toast.LENGTH_SHORT).show();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel_button);
            ViewMethods.colorButtonGrey(cancelTextView, mContext);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // dismiss keyboard
                    ZensarelApp.hideSoftKeyboard(parentActivity);

                    dialog.cancel();

                    // dismiss keyboard
                    ZensarelApp.hideSoftKeyboard(parentActivity);
                }
            });

            dialog.show();
        }
    };

    // Listener for editing the plan time
    private View.OnClickListener editPlanTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup offers picking a time by hand or running Find a Time over the invitees'
            // schedules.
            showEditTimePopup(v);
        }
    };

    private View.OnClickListener messagePlanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the plan's group thread, asking the server to create it first if no local one
            // exists.
            createPlanThreadOrOpenExistingThread(plan);
        }
    };

    private View.OnClickListener messageIndividualListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Create or open existing thread with the Plan host (assuming user is an invitee)
            createIndvidualThreadOrOpenExistingThread(plan.user);
        }
    };

    private View.OnClickListener addFriendsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The child fragment gets the plan id and a reference back to this fragment; add
            // rather than replace keeps this fragment and its view underneath.
            AddFriendsToPlanFragment addFriendsToPlanFragment = AddFriendsToPlanFragment.newInstance(plan_id);
            addFriendsToPlanFragment.addParentReference(plansDetailFragment);

            // The cast relies on the view's context being the hosting Activity.
            FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
            fragmentManager.beginTransaction().
                    setCustomAnimations(R.animator.slide_up, R.animator.slide_down, R.animator.slide_up, R.animator.slide_down).
                    add(R.id.container, addFriendsToPlanFragment).addToBackStack("ADD_FRIENDS_TO_PLAN").commit();
        }
    };

    /**
     * Passes true when the plan thread is not allowed for the current user, which disables the
     * first popup item.
     */
    View.OnClickListener invitedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // View for either creating existing message thread or dialog to creating one
            showMessagePopup(view, !MessageThreadManager.planMessageThreadAllowed(plan, me.user));
        }
    };

    /**
     * Toggles the answer between GOING and NO_ANSWER; when it is NOT_GOING neither branch runs and
     * only the rows are refreshed.
     */
    private View.OnClickListener acceptListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // 1 = accepted, -1 = undecided
            if (invitee.accepted == Invitee.GOING) {

                ViewMethods.colorCircleImageFillLightGrey(acceptPlan, mContext);
                ViewMethods.colorCircleImageFillLightGrey(rejectPlan, mContext);

                rejectPlan.setVisibility(View.VISIBLE);

                PlansListAdapter.setAcceptedRightMargin(acceptPlan, true, true);
                PlansListAdapter.setRejectedRightMargin(rejectPlan, true, true);

                // The request carries the old state, read before the field changes, so
                // onFinishRespondPlanRequest can restore it on failure; the local row is updated
                // without waiting for the server.
                DWSPlans.setupRespondPlan(plan.plan_id, Invitee.NO_ANSWER, plansDetailFragment, mContext, invitee.accepted, invitee);
                invitee.accepted = Invitee.NO_ANSWER;
                invitee.save();
            } else if (invitee.accepted == Invitee.NO_ANSWER) {

                ViewMethods.colorCircleImageFillColor(acceptPlan, mContext, mContext.getResources().getColor(R.color.accept_green));
                // INVISIBLE hides reject but keeps its space in the layout, unlike GONE; the
                // accept margin is adjusted to match.
                rejectPlan.setVisibility(View.INVISIBLE);
                PlansListAdapter.setAcceptedRightMargin(acceptPlan, false, true);

                DWSPlans.setupRespondPlan(plan.plan_id, Invitee.GOING, plansDetailFragment, mContext, invitee.accepted, invitee);
                invitee.accepted = Invitee.GOING;
                invitee.save();
            }

            // Rebuilds the rows so the current user's own answer shows in the invitee list at
            // once.
            resetAdapter();
        }
    };

    /**
     * Mirror of acceptListener: toggles between NOT_GOING and NO_ANSWER, and a GOING answer only
     * refreshes the rows.
     */
    private View.OnClickListener rejectListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // 0 = rejected, -1 = undecided
            if (invitee.accepted == Invitee.NOT_GOING) {

                ViewMethods.colorCircleImageFillLightGrey(acceptPlan, mContext);
                ViewMethods.colorCircleImageFillLightGrey(rejectPlan, mContext);

                acceptPlan.setVisibility(View.VISIBLE);

                PlansListAdapter.setAcceptedRightMargin(acceptPlan, true, true);
                PlansListAdapter.setRejectedRightMargin(rejectPlan, true, true);

                // As in acceptListener, the old state goes with the request before the row is
                // overwritten.
                DWSPlans.setupRespondPlan(plan.plan_id, Invitee.NO_ANSWER, plansDetailFragment, mContext, invitee.accepted, invitee);
                invitee.accepted = Invitee.NO_ANSWER;
                invitee.save();

            } else if (invitee.accepted == Invitee.NO_ANSWER) {

                // Declining fills reject red and hides accept, keeping its space.
                ViewMethods.colorCircleImageFillColor(rejectPlan, mContext, mContext.getResources().getColor(R.color.ignore_red));
                acceptPlan.setVisibility(View.INVISIBLE);
                PlansListAdapter.setRejectedRightMargin(rejectPlan, false, true);

                DWSPlans.setupRespondPlan(plan.plan_id, Invitee.NOT_GOING, plansDetailFragment, mContext, invitee.accepted, invitee);
                invitee.accepted = Invitee.NOT_GOING;
                invitee.save();
            }

            resetAdapter();
        }
    };

    /**
     * Opens the device calendar's new-event screen prefilled from the plan; the user saves the
     * event in that app, not here.
     */
    private View.OnClickListener addToCalendarListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            Intent calIntent = new Intent(Intent.ACTION_INSERT);
            calIntent.setType("vnd.android.cursor.item/event");

            // Splits at the first " at ": "dinner at the park" gives the title "dinner" and the
            // location "the park". "coffee at cafe at noon" gives the location "cafe at noon"
            // because of the limit of 2, and "dinner" alone gives no location.
            String [] parts = plan.category.split(" at ", 2);

            if (parts[0] != null) {
                calIntent.putExtra(CalendarContract.Events.TITLE, ZensarelApp.capsFirst(parts[0]));
            }

            if ((parts.length > 1) && (parts[1] != null)) {
                calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, ZensarelApp.capsFirst(parts[1]));
            }

            // Only a begin time is supplied, taken from the shifted plan time.
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, plan.getShiftedMilliseconds());

            startActivity(calIntent);
        }
    };

	/**
	 * Called from the host's time row; either choice ends in onDoneSelected once a time is picked.
	 */
	public void showEditTimePopup(View v) {

		PopupMenu popup = new PopupMenu(mContext, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.edit_plan_time, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {

				// The pick_a_new_time item opens the time picker at the current plan time; any
				// other item runs Find a Time.
				if (item.getItemId() == R.id.pick_a_new_time) {

					// Go to time picker
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(plan.getShiftedMilliseconds());
                    // Turns the plan time into the picker's day index and 15-minute slot index,
                    // the same form onDoneSelected receives back.
                    int day_idx = SyncCalendarsManager.getDayIndex(c);
                    int time_idx = SyncCalendarsManager.get15MinuteIndex(c);

                    TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(day_idx, time_idx);
                    timePickerFragment.setmCallbacks(plansDetailFragment);
                    FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
                    fragmentManager.beginTransaction().add(R.id.container, timePickerFragment)
                            .addToBackStack("TIME_PICKER").commit();
				} else {

                    // Find a Time
					JSONArray invitedFriends = new JSONArray();
                    // Collects the server user id of every invitee on this plan by its local row
                    // id; no groups are sent, and the result arrives in onFinishMatchSchedules.
                    List<Invitee> inviteeList = new Select().from(Invitee.class).where("plan = ?", plan.getId()).execute();
                    for (Invitee invitee : inviteeList) {
                        invitedFriends.put(invitee.user.user_id);
                    }
                    JSONArray invitedGroups = new JSONArray();

                    DWSFriends.setupMatchSchedules(plansDetailFragment, invitedFriends, invitedGroups, mContext);
				}

				return false;
			}
		});

		popup.show();
	}

    @Override
    public void onFinishUpdateFriends(int count_friends_updated) {
        // Only logged; this screen does nothing with friend updates.
        Log.d(TAG, " got onFinishUpdateFriends");
    }

    @Override
    public void onFinishMatchSchedules(boolean success, JSONObject response) {

        Log.d(TAG, "got onFinishMatchSchedules");

        // On success the suggested times from the response fill a select-time screen whose
        // callback is this fragment, so a choice ends in onDoneSelected; on failure a toast is
        // shown.
        if (success) {
            SelectTimeFragment selectTimeFragment = SelectTimeFragment.newInstance(true);
            selectTimeFragment.updateObjectList(FindATimeFragment.computeSuggestedTimeSections(response));
            selectTimeFragment.updateTimePickerCallbacks(plansDetailFragment);
             FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
            fragmentManager.beginTransaction().
                    setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right).
                    add(R.id.container, selectTimeFragment).addToBackStack(FindATimeFragment.TAG).commit();

        } else {

            try {
                Toast.makeText(mContext, getString(R.string.find_a_time_failed), Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives a day index and a 15-minute index from either picker and turns them into
     * milliseconds through ZensarelApp.getPlanDateObject. The old value is kept for rollback, and
     * a request is sent only when the time actually changed.
     */
    @Override
    public void onDoneSelected(int day_idx, int time_idx) {

        old_plan_milliseconds = plan.milliseconds;

        plan.shifted_milliseconds = 0; // TODO Don't calculate the new shifted time
        plan.milliseconds = ZensarelApp.getPlanDateObject(day_idx, time_idx).getTime();
        plan.save();

        if (old_plan_milliseconds != plan.milliseconds) {
            DWSPlans.setupUpdatePlan(plansDetailFragment, plan, new JSONArray(), new JSONArray(), new JSONArray(), mContext);
            // The label is refreshed only together with the request, since an unchanged time needs
            // neither.
            planTime.setText(ZensarelApp.PLANS_DETAIL_DATE_FORMAT.format(plan.getShiftedMilliseconds()));
        }

        // dismiss keyboard
        ZensarelApp.hideSoftKeyboard(parentActivity);
    }
	/**
	 * Any item other than message_the_host opens the plan's group thread; message_the_host opens a
	 * one-to-one thread with the plan's creator.
	 */
	public void showMessagePopup(View v, boolean everyone_blocked) {

		PopupMenu popup = new PopupMenu(mContext, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.message_who, popup.getMenu());
		if (everyone_blocked) {
            Menu menu = popup.getMenu();
            // Disables whichever item comes first in the inflated menu.
            menu.getItem(0).setEnabled(false);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
			public boolean onMenuItemClick(MenuItem item) {

				if (item.getItemId() != R.id.message_the_host) {
					createPlanThreadOrOpenExistingThread(plan);
				} else {

                    // TODO This will depend on which one of the current users is the host
                    // TODO Right now just assumes we are a user
                    createIndvidualThreadOrOpenExistingThread(plan.user);
				}
				return false;
			}
		});

		popup.show();
	}

    /**
     * Rebuilds the rows from the database and redraws them; it needs the adapter and mContext,
     * both set in onCreateView.
     */
    public void resetAdapter() {

        plansDetailInviteeAdapter.updateInviteeList(InviteeManager.getInviteesForPlanRows(plan, mContext));
        plansDetailInviteeAdapter.notifyDataSetChanged();
    }

    public void createPlanThreadOrOpenExistingThread(Plan plan) {

        // Looks up the plan's thread by the local plan row id. If there is none, the server is
        // asked to create one; otherwise the same callback the server result would reach is
        // called, so both paths open the thread the same way.
        PlanMessageThread planMessageThread = new Select().from(PlanMessageThread.class).where("plan = ?", plan.getId()).executeSingle();

        if (planMessageThread == null) {

            Log.i(TAG, "Making server request to create a new thread for plan");
            DWSMessages.setupCreateMessageThread(plan.plan_id, 0, true, plansDetailFragment, mContext);

        } else {

            Log.i(TAG, "Thread already exists for plan - opening it");
            plansDetailFragment.onFinishCreateMessageThread(true, planMessageThread, null);
        }
    }

    public void createIndvidualThreadOrOpenExistingThread(User user) {

        // Takes the first thread in which the user is either participant.
        IndividualMessageThread individualMessageThread = new Select().from(IndividualMessageThread.class).where("user1 = ?", user.getId())
                .or("user2 = ?", user.getId()).executeSingle();

        if (individualMessageThread == null) {

            Log.i(TAG, "Making server request to create a new thread for friend: " + user.first_name);
            // Mirrors the plan case with 0 in the plan slot, the user's server id and false; the
            // result also arrives in onFinishCreateMessageThread.
            DWSMessages.setupCreateMessageThread(0, user.user_id, false, plansDetailFragment, mContext);

        } else {
            Log.i(TAG, "Thread already exists for friend: " + user.first_name + " - opening it");

            Log.d(TAG, "Thread id is " + individualMessageThread.thread_id);

            plansDetailFragment.onFinishCreateMessageThread(true, null, individualMessageThread);
        }
    }

	@Override
	public void onFinishCreatePlanRequest(boolean success, Plan plan, int code) {
        // Log-only; this screen never creates plans.
        Log.d(TAG, "Plans fragment got onFinishCreatePlanRequest");
	}

    @Override
    public void onFinishGetPlans(boolean plans_changed) {
        // Log-only; the plan list handles fetched plans.
        Log.d(TAG, "Plans fragment got onFinishGetPlans");
    }

    @Override
    public void onFinishUpdatePlanRequest(boolean success) {

        if (success) {
            Log.d(TAG, "Plans fragment got success onFinishUpdatePlanRequest");
            // The server has the edits now, so a later failure must not put them back.
            oldCategory = null;
            old_plan_milliseconds = -1;
        } else {

            // These saved values are cleared by a success, so a failure restores the category or
            // time edits recorded since the last successful update.
            if (oldCategory != null) {
                // A failed change from "lunch" to "brunch" puts "lunch" back both on screen and in
                // the database.
                category.setText(oldCategory);
                plan.category = oldCategory;
                plan.save();
            }

            if (old_plan_milliseconds != -1) {
                plan.milliseconds = old_plan_milliseconds;
                plan.shifted_milliseconds = 0;
                plan.save();

                // Redraws the label from the restored time so the screen matches the saved plan.
                planTime.setText(ZensarelApp.PLANS_DETAIL_DATE_FORMAT.format(plan.getShiftedMilliseconds()));
            }

            try {
                // Same attachment guard as the other toasts.
                Toast.makeText(mContext, getResources().getString(R.string.plan_update_failed), Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onFinishRespondPlanRequest(boolean success, int previous_state, Invitee invitee) {

        if (success) {
            Log.d(TAG, "Plans fragment got success onFinishRespondPlanRequest");
        } else {

            try {
                Toast.makeText(mContext, getResources().getString(R.string.plan_respond_failed), Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // If the server request failed to update, revert back to the old value

            // Reset invitee to the way it was before
            invitee.accepted = previous_state;
            invitee.save();

            resetAdapter();

            // Recolours and re-shows the buttons to match the restored answer.
            PlansListAdapter.setupAcceptRejectButtons(invitee, mContext, acceptPlan, rejectPlan);
        }
    }

    // Call back for when create message thread api request returns
    @Override
    public void onFinishCreateMessageThread(boolean success, PlanMessageThread planMessageThread, IndividualMessageThread individualMessageThread) {
        // Opening the thread is handled by PlansFragment's static helper, which this screen shares
        // with the plans list.
        PlansFragment.attemptCreateMessageThread(success, planMessageThread, individualMessageThread, parentActivity, mContext);
    }

    @Override
	public void onFinishGetMessageThreads() {
        // Log-only, like the other message callbacks below.
        Log.d(TAG, " got onFinishGetMessageThreads");
	}

	@Override
	public void onFinishGetMessagesForThread(int count, boolean is_previous) {
        Log.d(TAG, " got onFinishGetMessagesForThread");
	}

	@Override
	public void onFinishSendMessage(boolean success, List<Message> messages) {
		// Sending messages is handled elsewhere; a success is only logged.
		if (success) {
            Log.d(TAG, " got onFinishSendMessage");
		}
	}

    @Override
    public void onStop() {
        // Re-sorts the merged plans list whenever this screen stops, since an edited time can
        // change the order; the static adapter is null if the list screen was never built.
        super.onStop();

        // Reorder list (if necessary) when fragment is pushed out of focus (ie around before Select or Message Window is displayed
        if (PlansFragment.plansListAdapter != null) {
            PlansFragment.plansListAdapter.updateMergedPlansList(PlansManager.getOrganizedPlans());
            PlansFragment.plansListAdapter.notifyDataSetChanged();
        }
    }
}
