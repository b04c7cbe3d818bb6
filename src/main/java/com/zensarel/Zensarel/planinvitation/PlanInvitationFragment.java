/*
 * Builds and sends a plan invitation for a chosen day and time slot. It shows that slot, joins the
 * typed "what" and "where" text into a category line, and keeps a short "with" summary of the
 * chosen recipients. Recipients live in three static sets that outlive any instance and are read
 * when the card expands, when the summary is built and when the plan is sent. The compose button
 * changes listener as the user goes: compose opens the category presets, done switches it to send,
 * and send disables it while DWSPlans runs. The create-plan callback then clears the selections
 * and navigates, or restores the send button.
 */
package com.zensarel.Zensarel.planinvitation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.contacts.PhoneContact;
import com.zensarel.Zensarel.friendpicker.FriendPickerFragment;
import com.zensarel.Zensarel.friendpicker.friendslist.FriendsListFragment;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.async_http.DWSPlans;
import com.zensarel.async_http.DWSPlansInterface;
import com.zensarel.async_http.DWSRestClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanInvitationFragment extends Fragment implements DWSPlansInterface{

    /**
     * Argument keys that newInstance writes and onCreate reads back, so both must use the same
     * constants.
     */
    private static final String DAY_INDEX_PARAM = "day_index";
    private static final String TIME_INDEX_PARAM = "time_index";
    private static final String EXPAND_PARAM = "expand";

    public final static String TAG = "PLAN_INVITATION";

    /**
     * Set in the constructor, so it holds the most recently constructed instance;
     * sendButtonListener passes it to DWSPlans as the callback target.
     */
    public static PlanInvitationFragment planInvitationFragment;
    /**
     * These static sets are shared by every instance and survive detach. clearAllSelected empties
     * all three after a successful create, and onDetach empties them when expand is false.
     */
    public static HashSet<Friend> SELECTED_FRIENDS = new HashSet<>();
    public static HashSet<MyGroup> SELECTED_GROUPS = new HashSet<>();
    public static HashSet<PhoneContact> SELECTED_CONTACTS = new HashSet<>();

    private int day_index;
    private int time_index;
    private TextView doneView;
    private RelativeLayout cardContentLayout;
    private TextView categoryTextView;
    private EditText whatToDo;
    private EditText whereToDoIt;
    private TextView withTextView;
    /**
     * Slot 0 holds the most recently checked name and slot 1 the one before it; null marks an
     * empty slot, and setWithTextViewText reads both.
     */
    private String[] lastTwoFriends = new String[2];
    Context context;
    private ProgressBar progressBar;
    private ZensarelActivity parentActivity;
    RelativeLayout smallView;
    
    /**
     * Static, so newInstance sets it before the fragment exists, onCreate rewrites it from the
     * arguments, and the last writer wins across all instances.
     */
    public static boolean expand = false;

    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    public ImageButton composeButton;
    public RecyclerView mRecyclerView;


    /**
     * Records this instance in the static planInvitationFragment as soon as it is built, including
     * when the framework recreates the fragment.
     */
    public PlanInvitationFragment() {
        // Required empty public constructor

        planInvitationFragment = this;
    }

    /**
     * Packs the indexes and the expand flag into the arguments so that they survive recreation. It
     * also writes the static expand at once, before onCreate runs.
     */
    public static PlanInvitationFragment newInstance(int dayIndex, int timeIndex, boolean expandReal) {
        PlanInvitationFragment fragment = new PlanInvitationFragment();
        Bundle args = new Bundle();
        args.putInt(DAY_INDEX_PARAM, dayIndex);
        args.putInt(TIME_INDEX_PARAM, timeIndex);
        expand = expandReal;
        args.putBoolean(EXPAND_PARAM, expand);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, day_index and time_index stay 0 and expand keeps whatever static
        // value it already had.
        if (getArguments() != null) {
            day_index = getArguments().getInt(DAY_INDEX_PARAM);
            time_index = getArguments().getInt(TIME_INDEX_PARAM);
            expand = getArguments().getBoolean(EXPAND_PARAM);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires the host to be a ZensarelActivity; any other host fails on this cast.
        parentActivity = (ZensarelActivity) getActivity();
    }

    @Override
    public void onResume() {
        // context, cardContentLayout, composeButton and doneView are all assigned in onCreateView,
        // which the fragment lifecycle runs before onResume.
        super.onResume();

        // Color the buttons & the ripple
        ViewMethods.rippleButtonAccent(cardContentLayout, context);
        ViewMethods.colorFloatingActionButton(composeButton, context);
        ViewMethods.colorButtonFill(doneView, context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;

        rootView = inflater.inflate(R.layout.fragment_plan_invitation, container, false);
        // Later listeners use this context to build toasts and adapters and to reach the input
        // method service.
        context = rootView.getContext();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.selected_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        smallView = (RelativeLayout) rootView.findViewById(R.id.small_view);

        cardContentLayout = (RelativeLayout) smallView.findViewById(R.id.card_content);
        // Toggles the full bottom view on the activity's full_bottom_view_open flag. Opening it
        // rebuilds the checked list from the current sets. Closing it refreshes the picker card
        // adapter, plus the friends-list adapters when that fragment and its adapters exist.
        cardContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked card");

                ZensarelApp.hideSoftKeyboard(parentActivity);

                if (!parentActivity.full_bottom_view_open) {
                    parentActivity.expandFullBottomView(composeButton);
                    // Builds a fresh list on each open, with groups first, then friends, then
                    // contacts. It is a snapshot taken now, so later changes to the sets are not
                    // reflected until the list is rebuilt.
                    List<Object> checkedObjects = new ArrayList<Object>(SELECTED_GROUPS);
                    checkedObjects.addAll(SELECTED_FRIENDS);
                    checkedObjects.addAll(SELECTED_CONTACTS);

                    mRecyclerView.setAdapter(
                            new CheckedFriendsAdapter(
                                    R.layout.selected_friend_full_list_item,
                                    context,
                                    checkedObjects,
                                    true));
                } else {
                    parentActivity.contractFullBottomView(composeButton);

                    FriendPickerFragment.friendPickerFragment.friendPickerCardAdapter.notifyDataSetChanged();

                    if (FriendsListFragment.friendsListFragment != null) {
                        if (FriendsListFragment.friendsListFragment.friendPickerFriendAdapter != null)
                            FriendsListFragment.friendsListFragment.friendPickerFriendAdapter.notifyDataSetChanged();
                        if (FriendsListFragment.friendsListFragment.friendPickerGroupAdapter != null)
                            FriendsListFragment.friendsListFragment.friendPickerGroupAdapter.notifyDataSetChanged();
                    }
                }

            }
        });

        composeButton = (ImageButton) smallView.findViewById(R.id.compose_send_button);
        composeButton.setOnClickListener(composeButtonListener);

        progressBar = (ProgressBar) smallView.findViewById(R.id.progress_send);

        // Set up day of week, date, and time information
        TextView weekdayTextView = (TextView) smallView.findViewById(R.id.day_of_week_text);
        // day_index is used straight as an array index, so it must be within the bounds of
        // DISPLAY_WEEKDAYS_SHORT or this line throws.
        weekdayTextView.setText(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[day_index]);

        TextView dayOfMonth = (TextView) smallView.findViewById(R.id.date_text);
        dayOfMonth.setText(ZensarelApp.getDayOfMonthFromDayIndex(day_index, time_index));
        TextView timeTextView = (TextView) smallView.findViewById(R.id.time_text);
        timeTextView.setText(ZensarelApp.getTimeFromIndex(time_index));

        withTextView = (TextView) smallView.findViewById(R.id.with_text);

        categoryTextView = (TextView) smallView.findViewById(R.id.category);

        RelativeLayout eventInfoLayout = (RelativeLayout) smallView.findViewById(R.id.event_info);
        doneView = (TextView) eventInfoLayout.findViewById(R.id.done_button);
        doneView.setOnClickListener(doneListener);

        whatToDo = (EditText) smallView.findViewById(R.id.what_to_do);
        whereToDoIt = (EditText) smallView.findViewById(R.id.where_to_do_it);

        // Add text watchers to dynamically change the category TextView to show the current
        // what & where strings that have been entered
        whatToDo.addTextChangedListener(whatTextWatcher);
        whereToDoIt.addTextChangedListener(whereTextWatcher);

        // Automatically open up the card_content for new plan creation
        if (expand) {
            // Posts a simulated card click 250 ms later on this thread's looper. The expand then
            // runs after onCreateView has returned the view, not during inflation.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Log.i(TAG, "Num selected groups: " + SELECTED_GROUPS.size());
                    Log.i(TAG, "Num selected friends: " + SELECTED_FRIENDS.size());
                    cardContentLayout.callOnClick();
                }
            }, 250L);

            // Seeds the "with" summary from at most two names, taking groups first and topping up
            // with friends. Example: one group and three friends puts the group in (count 1), then
            // one friend (count 2, break), which leaves the friend in slot 0 and the group in slot
            // 1.
            int count = 0;
            for (MyGroup selectedGroup : SELECTED_GROUPS)
            {
                onChecked(selectedGroup.group_name);
                count++;
                if (count > 1)
                    break;
            }

            if (count < 2)
            {
                for (Friend selectedFriend : SELECTED_FRIENDS)
                {
                    onChecked(selectedFriend.user.first_name);
                    count++;
                    if (count > 1)
                        break;
                }
            }
        }

        return rootView;
    }

    /**
     * Puts the button back in its compose state, with the compose icon and the listener that opens
     * the presets.
     */
    public void resetComposeButton() {
        composeButton.setImageResource(R.drawable.ic_compose);
        composeButton.setOnClickListener(composeButtonListener);
    }

    /**
     * Requires non-empty "what" text; the "where" text is optional. On success it pops the presets
     * fragment if it is open, collapses the bottom view and turns the compose button into the send
     * button.
     */
    public View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZensarelApp.hideSoftKeyboard(parentActivity);

            String category = whatToDo.getText().toString();
            if (category.length() == 0)
                Toast.makeText(context, getResources().getString(R.string.whats_the_plan), Toast.LENGTH_LONG).show();
            else {
                // The presets fragment was added to the back stack by composeButtonListener, so a
                // back press removes it before the view collapses.
                if (CategoryPresetsFragment.CATEGORY_PRESETS_OPEN) {
                    parentActivity.onBackPressed();
                }

                parentActivity.contractFullBottomView(composeButton);
                composeButton.setImageResource(R.drawable.content_send);
                composeButton.setOnClickListener(sendButtonListener);

                FriendPickerFragment.friendPickerFragment.friendPickerCardAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Slides the presets fragment over R.id.container and turns the button into a collapse button.
     * Pressing that button sends a back press, which pops the same transaction.
     */
    private View.OnClickListener composeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager manager = PlanInvitationFragment.this.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down,
                    R.animator.slide_up, R.animator.slide_down);

            // Slide up the category presets list
            transaction.add(R.id.container, CategoryPresetsFragment.newInstance());
            // Without this back-stack entry, onBackPressed from the collapse button would not
            // remove the presets fragment.
            transaction.addToBackStack(TAG);
            transaction.commit();

            composeButton.setImageResource(R.drawable.collapse_down_icon);
            composeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

        }
    };

    // Listener for when the send button is clicked to create a new plan.. this is the 'final' function
    private View.OnClickListener sendButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Make sure at least one target is selected before sending
            if (SELECTED_FRIENDS.size() <= 0 && SELECTED_GROUPS.size() <= 0 && SELECTED_CONTACTS.size() <= 0) {
                Toast.makeText(context, getResources().getString(R.string.at_least_one), Toast.LENGTH_SHORT).show();
            } else {

                // Reads the combined text that the watchers wrote, such as "Lunch at Park", not
                // the raw "what" field.
                String category = categoryTextView.getText().toString();

                if (category.length() == 0)
                    Toast.makeText(context, getResources().getString(R.string.whats_the_plan), Toast.LENGTH_LONG).show();
                else {

                    // Each friend contributes a user id and each group a group id; contacts go in
                    // as objects built by addPhoneContactsToJSONArray.
                    JSONArray invitedFriends = new JSONArray();
                    // Pull userid's from these friends
                    for (Friend f : SELECTED_FRIENDS) {
                        invitedFriends.put(f.user.user_id);
                    }

                    JSONArray invitedGroups = new JSONArray();
                    // Get the form groups & put their group_id's in the invited group's JSONArray
                    for (MyGroup g : SELECTED_GROUPS) {
                        invitedGroups.put(g.group_id);
                    }

                    // Get the "invited contacts" jsonarray
                    JSONArray invitedContacts = new JSONArray();
                    addPhoneContactsToJSONArray(invitedContacts, SELECTED_CONTACTS);

                    // Clearing the icon and listener blocks a second send while the request is
                    // pending. onFinishCreatePlanRequest restores both on failure.
                    composeButton.setImageDrawable(null);
                    composeButton.setOnClickListener(null);
                    progressBar.setVisibility(View.VISIBLE);

                    // Send these lists over to the DWS for plan insertion
                    DWSPlans.setupCreatePlan(planInvitationFragment, ZensarelApp.getPlanDateObject(day_index, time_index), category, invitedFriends, invitedGroups, invitedContacts, context);
                }
            }
        }
    };

    /**
     * Adds one object per contact with first_name, last_name and number. A JSONException on one
     * contact is logged and skips only that contact; the rest are still added.
     */
    public static void addPhoneContactsToJSONArray(JSONArray invitedContacts, HashSet<PhoneContact> phoneContacts) {
        for (PhoneContact phoneContact : phoneContacts) {
            try {
                JSONObject contactJSON = new JSONObject();
                contactJSON.put("first_name", phoneContact.firstName_);
                contactJSON.put("last_name", phoneContact.lastName_);
                Log.i(TAG, "Contact number: " + phoneContact.selectedNumber_);
                contactJSON.put("number", phoneContact.selectedNumber_);
                invitedContacts.put(contactJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Let the "parent" activity know that a plan has been created
    public void onFinishCreatePlanRequest(boolean success, Plan plan, int error_code) {
        // On success it empties all three selection sets and asks the activity to show the new
        // plan by its id. On failure it shows a message chosen by error_code and returns the
        // button to its send state.
        Log.d(TAG, "Plan invitation fragment got onFinishCreatePlanRequest");
        if (success) {
            clearAllSelected();
            parentActivity.selectPlansFragmentWithStartingPlanId(plan.plan_id);
        } else {
            // BAD_PLAN gets its own message; every other error code gets the generic create-failed
            // message.
            if (error_code == DWSRestClient.BAD_PLAN) {
                try {
                    Toast.makeText(context, context.getResources().getString(R.string.plan_invalid), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                // Fragment.getString goes through getResources, which throws IllegalStateException
                // if the fragment is no longer attached when the callback arrives; the catch keeps
                // that from crashing.
                try {
                    Toast.makeText(context, getString(R.string.plan_create_failed), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // Undoes what sendButtonListener did before sending, so the user can try again.
            composeButton.setImageResource(R.drawable.content_send);
            composeButton.setOnClickListener(sendButtonListener);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Required by DWSPlansInterface; this fragment only logs these callbacks.
     */
    public void onFinishGetPlans(boolean plansChanged) {
        Log.d(TAG, "Plan invitation fragment got onFinishGetPlans");
    }

    public void onFinishUpdatePlanRequest(boolean success) {
        if (success)
            Log.d(TAG, "Plan invitation fragment got onFinishUpdatePlanRequest");
    }

    public void onFinishRespondPlanRequest(boolean success, int previousInviteeState, Invitee invitee) {
        if (success)
            Log.d(TAG, "Plan invitation fragment got onFinishRespondPlanRequest");
    }

    private TextWatcher whatTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Rebuilds the category from the new "what" text s plus the current "where" field.
            // Example: "Lunch" with "Park" gives "Lunch at Park"; with "where" empty it gives just
            // "Lunch".
            String whereStr = whereToDoIt.getText().toString();
            Log.d(TAG, "Where string: " + whereStr);
            if (whereStr.length() > 0) {
                categoryTextView.setText(s + " at " + whereStr);
            } else
                categoryTextView.setText(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher whereTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirror of the "what" watcher, with s now the "where" text, so the category line
            // stays current whichever field is edited.
            String whatStr = whatToDo.getText().toString();
            Log.d(TAG, "What string: " + whatStr);
            if (s.length() > 0) {
                categoryTextView.setText(whatStr + " at " + s);
            } else
                categoryTextView.setText(whatStr);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * When the category equals the last entry of CATEGORY_PRESETS, the "what" field is left as
     * typed. Otherwise the category replaces the "what" text and the cursor moves to its end.
     * Either way, focus moves to that field, the keyboard opens and the full recipient list is
     * rebuilt as on a card click.
     */
    public void categorySelected(String category) {
        // if we didn't select "other"
        if (!category.equals(CategoryListItemAdapter.CATEGORY_PRESETS[CategoryListItemAdapter.CATEGORY_PRESETS.length - 1])) {
            whatToDo.setText(category);
            whatToDo.setSelection(category.length());
        }
        // Open up keyboard & jump to what to do field
        whatToDo.setFocusableInTouchMode(true);
        whatToDo.requestFocus();
        final InputMethodManager inputMgr = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard opens only after requestFocus, because showSoftInput targets the view that
        // has focus.
        inputMgr.showSoftInput(whatToDo, 0);
        // Open up "recipients picker"
        parentActivity.expandFullBottomView(composeButton);
        // for groups and individuals
        List<Object> checkedObjects = new ArrayList<Object>(SELECTED_GROUPS);
        checkedObjects.addAll(SELECTED_FRIENDS);
        checkedObjects.addAll(SELECTED_CONTACTS);

        mRecyclerView.setAdapter(
                new CheckedFriendsAdapter(
                        R.layout.selected_friend_full_list_item,
                        context,
                        checkedObjects,
                        true));
    }

    /**
     * Builds the summary from the two slots and the combined size of the three sets. Example:
     * slots "Ann" and "Bob" with 4 selections give "with Ann, Bob and 2 others", and 3 selections
     * give "and 1 other". With only slot 0 filled, no count is added, and with both empty the text
     * is just "with ".
     */
    public void setWithTextViewText() {
        StringBuilder withStringBuilder = new StringBuilder();
        withStringBuilder.append("with ");
        if (lastTwoFriends[0] != null) {
            withStringBuilder.append(lastTwoFriends[0]);
            if (lastTwoFriends[1] != null) {
                withStringBuilder.append(", ");
                withStringBuilder.append(lastTwoFriends[1]);

                int total_size = SELECTED_FRIENDS.size() + SELECTED_GROUPS.size() + SELECTED_CONTACTS.size();
                if (total_size > 2) {
                    withStringBuilder.append(" and ");
                    withStringBuilder.append(total_size - 2);
                    if (total_size - 2 == 1)
                        withStringBuilder.append(" other");
                    else
                        withStringBuilder.append(" others");
                }
            }
        }
        withTextView.setText(withStringBuilder.toString());
    }

    /**
     * Shifts the slots so the newest name is first. Example: with ["Ann", "Bob"], checking "Cy"
     * gives ["Cy", "Ann"] and drops "Bob".
     */
    public void onChecked(String name) {
        // Remove the recipient at position 1, move recipient at position 0 to position 1, put name in position 0
        lastTwoFriends[1] = lastTwoFriends[0];
        lastTwoFriends[0] = name;

        setWithTextViewText();
    }

    // Update "with" textview
    public void onUnchecked(String name) {
        // Matches by name string only. If the name is in neither slot, only the text is refreshed.
        boolean found = false;
        // If we just removed the recipient at position 0
        if (name.equals(lastTwoFriends[0])) {
            // Move recipient at position 1 to position 0, remove name and recip at position 1
            lastTwoFriends[0] = lastTwoFriends[1];
            lastTwoFriends[1] = null;
            // We should either have selected friends, selected groups, or selected contacts, so add the first friend we see
            for (Friend selectedFriend : SELECTED_FRIENDS) {
                if (!selectedFriend.user.first_name.equals(lastTwoFriends[0]) && !selectedFriend.user.first_name.equals(lastTwoFriends[1])) {
                    lastTwoFriends[1] = selectedFriend.user.first_name;
                    found = true;
                    break;
                }
            }
            // If not found friend, check through groups
            if (!found) {
                // Fill in the "other" of the last two friends using selected groups which aren't in the 0 position
                for (MyGroup selectedGroup : SELECTED_GROUPS) {
                    if (!selectedGroup.group_name.equals(lastTwoFriends[0]) && !selectedGroup.group_name.equals(lastTwoFriends[1])) {
                        lastTwoFriends[1] = selectedGroup.group_name;
                        found = true;
                        break;
                    }
                }

                // If not found friend, check through contacts
                if (!found) {
                    // Fill in the "other" of the last two friends using selected contacts which aren't in the 0 position
                    for (PhoneContact contact : SELECTED_CONTACTS) {
                        if (!contact.firstName_.equals(lastTwoFriends[0]) && !contact.firstName_.equals(lastTwoFriends[1])) {
                            lastTwoFriends[1] = contact.firstName_;
                            break;
                        }
                    }
                }
            }
            // If removed recipient at position "1", clear it and refill it from the selections
        } else if (name.equals(lastTwoFriends[1])) {
            lastTwoFriends[1] = null;
            // We should either have selected friends, selected groups, or selected contacts, so add the first friend we see
            for (Friend selectedFriend : SELECTED_FRIENDS) {
                if (!selectedFriend.user.first_name.equals(lastTwoFriends[0]) && !selectedFriend.user.first_name.equals(lastTwoFriends[1])) {
                    lastTwoFriends[1] = selectedFriend.user.first_name;
                    found = true;
                    break;
                }
            }
            // If not found friend, check through groups
            if (!found) {
                // Fill in the "other" of the last two friends using selected groups which aren't in the 0 position
                for (MyGroup selectedGroup : SELECTED_GROUPS) {
                    if (!selectedGroup.group_name.equals(lastTwoFriends[0]) && !selectedGroup.group_name.equals(lastTwoFriends[1])) {
                        lastTwoFriends[1] = selectedGroup.group_name;
                        found = true;
                        break;
                    }
                }

                // If not found friend, check through contacts
                if (!found) {
                    // Fill in the "other" of the last two friends using selected contacts which aren't in the 0 position
                    for (PhoneContact contact : SELECTED_CONTACTS) {
                        if (!contact.firstName_.equals(lastTwoFriends[0]) && !contact.firstName_.equals(lastTwoFriends[1])) {
                            lastTwoFriends[1] = contact.firstName_;
                            break;
                        }
                    }
                }
            }
        }

        setWithTextViewText();
    }

    /**
     * Static, so it clears the selections shared by every instance, not just this one.
     */
    public static void clearAllSelected() {
        SELECTED_FRIENDS.clear();
        SELECTED_GROUPS.clear();
        SELECTED_CONTACTS.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When the fragment opened with expand set, the selections are kept after detach. expand
        // is static, so this checks the last value any instance wrote.
        if (!expand) {
            clearAllSelected();
        }
    }
}
