package com.zensarel.Zensarel.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.R;
import com.zensarel.activeandroid_db.Me;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment used for managing interactions for and presentation of the navigation drawer at the
 * START edge. Rows: 0 profile, 1 make plans, 2 find a time, 3 plans, 4 messages, 5 hide me.
 * Selecting a row closes the drawer and hands the position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set by the constructor, so it always points at the latest instance. Screens without a
     * handle on the activity reach the drawer layout through it.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Row 5 holds the hidden switch, which does its own work, so taps on the row itself do
     * nothing.
     */
    private static final int HIDE_ME_POSITION = 5;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    public ActionBarDrawerToggle mDrawerToggle;
    public DrawerLayout mDrawerLayout;

    private NavigationDrawerCallbacks mCallbacks;
    private ListView mDrawerListView;
    private DrawerListAdapter drawerListAdapter;
    private View mFragmentContainerView;

    public NavigationDrawerFragment() {
        navigationDrawerFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first screen is the profile. It needs a signed-in user, so with none (the activity
        // is sending the user to onboarding) nothing is selected. On recreation the fragment
        // manager restores the screen that was showing.
        if (savedInstanceState == null) {
            Me me = new Select().from(Me.class).executeSingle();
            if (me != null && me.user != null) {
                selectItem(0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != HIDE_ME_POSITION) {
                    selectItem(position);
                }
            }
        });

        ArrayList<String> textValues = new ArrayList<>(
                Arrays.asList(getResources().getStringArray(R.array.drawer_items)));
        // Rows 0 and 5 have their own layouts and take no icon.
        ArrayList<Integer> listIcons = new ArrayList<>(Arrays.asList(
                null,
                R.drawable.ic_drawer_make_plans,
                R.drawable.ic_drawer_find_a_time,
                R.drawable.ic_drawer_plans,
                R.drawable.ic_drawer_messages,
                null));
        drawerListAdapter = new DrawerListAdapter(getActivity(), textValues, listIcons,
                (ZensarelActivity) getActivity());
        mDrawerListView.setAdapter(drawerListAdapter);
        return mDrawerListView;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, ZensarelActivity activity) {
        mFragmentContainerView = activity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The home button in the toolbar opens the drawer.
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Sync the toggle's indicator once the layout has settled.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity sets today's colors after setUp, so they are applied here.
        updateStatusBarColor();
    }

    /**
     * Position 4 only opens the message threads drawer, so the row that stays checked is the
     * screen that stays on show.
     */
    public void selectItem(int position) {
        if (mDrawerListView != null && position != 4) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Paints the status bar in today's darker color and redraws the rows, whose profile header
     * uses today's colors too.
     */
    public void updateStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(ZensarelActivity.TODAYS_DARKER_COLOR);
        }
        mDrawerLayout.setStatusBarBackgroundColor(ZensarelActivity.TODAYS_DARKER_COLOR);
        drawerListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
