/*
 * Builds the profile screen from the single stored Me record and its Schedule row, showing the
 * user's name, how long they are free from now and a profile photo. Buttons open the calendar
 * activity, stack the groups, friends or one of two web view fragments onto the container with
 * slide animations and a back-stack entry, or log out. The hidden switch forwards each change to
 * the host through OnHiddenSwitchInterface. onAttach captures the host and sets the toolbar title,
 * and onCreateView captures the Context that every click listener uses. onDetach clears the
 * listener and restores the title.
 */
package com.zensarel.Zensarel.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.friends.FriendsFragment;
import com.zensarel.Zensarel.groups.GroupsFragment;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.imageloader.ImageLoader;

/**
 * Profile screen. The host must be a ZensarelActivity that also implements
 * OnHiddenSwitchInterface.
 */
public class ProfileFragment extends Fragment {

    /**
     * TAG also names the back-stack entries pushed from this screen.
     */
    private static final String TAG = "PROFILE_FRAGMENT";
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set in onAttach and cleared in onDetach; switch changes are forwarded only while it is set.
     */
    private OnHiddenSwitchInterface mListener;
    public Switch switchInput;
    /**
     * Taken from the root view in onCreateView. The listeners use it and cast it to Activity, so
     * they work only after the view is created.
     */
    private Context context;
    private TextView hoursFreeTextView;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static ProfileFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * Forwards the new state first, then restyles the switch for pre-Lollipop devices. Nothing
     * happens once the fragment is detached.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mListener != null) {
                mListener.onHiddenSwitchInteraction(isChecked);
                ViewMethods.styleSwitchPreLollipop(switchInput, context);
            }
        }
    };

    View.OnClickListener myScheduleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent goToCalendarActivity = new Intent(context, CalendarActivity.class);
            // NEW_TASK lets the activity start from a Context that is not necessarily an Activity.
            goToCalendarActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goToCalendarActivity);
        }
    };

    /**
     * Uses add rather than replace, so the profile view stays underneath and Back pops the groups
     * screen to return here.
     */
    View.OnClickListener myGroupsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right)
                    .add(R.id.container, GroupsFragment.newInstance())
                    .addToBackStack(TAG)
                    .commit();
        }
    };

    View.OnClickListener friendsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right)
                    .add(R.id.container, FriendsFragment.newInstance())
                    .addToBackStack(TAG)
                    .commit();
        }
    };

    /**
     * Opens the privacy policy page in a WebViewFragment with its title, stacked the same way as
     * the other screens.
     */
    View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right)
                    .add(R.id.container, WebViewFragment.newInstance("http://privacy.app.example/", "Privacy Policy"))
                    .addToBackStack(TAG)
                    .commit();
        }
    };

    /**
     * Works like the privacy button, but for the terms page.
     */
    View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left, R.animator.slide_right, R.animator.slide_left, R.animator.slide_right)
                    .add(R.id.container, WebViewFragment.newInstance("http://terms.app.example/", "Terms and Conditions"))
                    .addToBackStack(TAG)
                    .commit();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        context = rootView.getContext();

        // Expects one Me row with a user, and a Schedule row for that user; both are dereferenced
        // without checks.
        Me me = new Select().from(Me.class).executeSingle();

        TextView profileTextView = (TextView) rootView.findViewById(R.id.profile_name);
        profileTextView.setText(me.user.first_name + " " + me.user.last_name);

        hoursFreeTextView = (TextView) rootView.findViewById(R.id.profile_hours_free);
        Schedule schedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
        // Free time is computed from the user's binary schedule array, today's index and the
        // current index.
        hoursFreeTextView.setText(Schedule.freeForHowLong(schedule.getBinaryScheduleArray(), ZensarelApp.getTodaysIndex(), ZensarelApp.getCurrentIndex()));

        ImageView profileImageView = (ImageView) rootView.findViewById(R.id.profile_image);
        ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(me.user.facebook_id), profileImageView, true, false);

        RelativeLayout myScheduleButton = (RelativeLayout) rootView.findViewById(R.id.my_schedule_button);
        ViewMethods.rippleButtonAccent(myScheduleButton, context);
        myScheduleButton.setOnClickListener(myScheduleClickListener);

        RelativeLayout myGroupsButton = (RelativeLayout) rootView.findViewById(R.id.my_groups_button);
        ViewMethods.rippleButtonAccent(myGroupsButton, context);
        myGroupsButton.setOnClickListener(myGroupsClickListener);

        RelativeLayout friendsButton = (RelativeLayout) rootView.findViewById(R.id.friends_button);
        ViewMethods.rippleButtonAccent(friendsButton, context);
        friendsButton.setOnClickListener(friendsClickListener);

        RelativeLayout privacyPolicyButton = (RelativeLayout) rootView.findViewById(R.id.privacy_policy_button);
        ViewMethods.rippleButtonAccent(privacyPolicyButton, context);
        privacyPolicyButton.setOnClickListener(privacyClickListener);

        RelativeLayout termsButton = (RelativeLayout) rootView.findViewById(R.id.terms_and_conditions_button);
        ViewMethods.rippleButtonAccent(termsButton, context);
        termsButton.setOnClickListener(termsClickListener);

        RelativeLayout logoutButton = (RelativeLayout) rootView.findViewById(R.id.logout_button);
        ViewMethods.rippleButtonAccent(logoutButton, context);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout goes through the host activity captured in onAttach.
                ZensarelActivity.logoutZensarel(parentActivity);
            }
        });

        switchInput = (Switch) rootView.findViewById(R.id.hidden_switch);
        // The listener is attached before the stored state is applied. Whenever setChecked changes
        // the switch here, onCheckedChanged fires and reports the state to the host, if one is
        // attached.
        switchInput.setOnCheckedChangeListener(onCheckedChangeListener);
        if (Schedule.amIHidden()) {
            switchInput.setChecked(true);
        } else {
            switchInput.setChecked(false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the pre-Lollipop switch styling each time the screen resumes, using the
        // context set in onCreateView.
        ViewMethods.styleSwitchPreLollipop(switchInput, context);
    }

    private ZensarelActivity parentActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ZensarelActivity for this cast. The toolbar title set here is undone
        // in onDetach.
        parentActivity = (ZensarelActivity)getActivity();
        parentActivity.setToolbarTitle(getString(R.string.profile_section));

        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // naming the activity.
            mListener = (OnHiddenSwitchInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops switch changes from reaching a host the fragment no longer
        // belongs to.
        mListener = null;
        parentActivity.toolBarTitleDetached();
    }


    /**
     * Implemented by the host. on is the switch's new checked state.
     */
    public interface OnHiddenSwitchInterface {
        void onHiddenSwitchInteraction(boolean on);
    }

}
