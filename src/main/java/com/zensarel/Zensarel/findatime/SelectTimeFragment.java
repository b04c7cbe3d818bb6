/*
 * Shows a list of suggested times, which the caller must supply through updateObjectList before
 * the view is created. It passes that list to SelectTimeFragmentAdapter together with the
 * changing_time flag and the callbacks. The one-argument factory stores changing_time in the
 * arguments. In that mode a tap reports the chosen slot through mCallbacks instead of opening the
 * friend picker. On detach it redraws the parent picker's list when a parent reference was given.
 */
package com.zensarel.Zensarel.findatime;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;

import java.util.List;

public class SelectTimeFragment extends Fragment {

    public static final String TAG = "SELECT_TIME_FRAGMENT";

    /**
     * Argument key; without it getBoolean returns false, so the no-argument factory gives the
     * friend-picking mode.
     */
    private static final String CHANGING_TIME = "changing_time";

    private boolean changing_time = false;

    /**
     * Used by the adapter only in changing-time mode, and stays null unless
     * updateTimePickerCallbacks is called.
     */
    private TimePickerFragment.TimePickerCallbacks mCallbacks;

    private ZensarelActivity parentActivity;
    private Context context;

    private FindATimeFragment findATimeFragment;

    private RecyclerView recyclerView;

    private List<Object> objectList;



    public static SelectTimeFragment newInstance() {
        SelectTimeFragment timeFragment = new SelectTimeFragment();
        Bundle args = new Bundle();
        timeFragment.setArguments(args);
        return timeFragment;
    }

    public static SelectTimeFragment newInstance(boolean changing_time) {
        SelectTimeFragment timeFragment = new SelectTimeFragment();
        Bundle args = new Bundle();
        args.putBoolean(CHANGING_TIME, changing_time);
        timeFragment.setArguments(args);
        return timeFragment;
    }

    /**
     * The adapter reads this reference only in onCreateView, so later calls do not change a list
     * that is already shown; a null list gives zero rows.
     */
    public void updateObjectList(List<Object> objectList) {
        this.objectList = objectList;
    }

    public void updateTimePickerCallbacks(TimePickerFragment.TimePickerCallbacks mCallbacks) {
        this.mCallbacks = mCallbacks;
    }

    public void addParentReference(FindATimeFragment findATimeFragment) {
        this.findATimeFragment = findATimeFragment;
    }

    public SelectTimeFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getActivity() already returns the attached activity after super.onAttach, and it must be
        // a ZensarelActivity.
        parentActivity = (ZensarelActivity) getActivity();
        parentActivity.setToolbarTitle(getString(R.string.select_a_time));
    }

    /**
     * Unify how we detach
     */
    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
        // The parent is set only through addParentReference, which FindATimeFragment calls; other
        // callers leave it null and skip the redraw.
        if(findATimeFragment != null) {
            findATimeFragment.checkedFriendsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            changing_time = getArguments().getBoolean(CHANGING_TIME);
        }
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.zensarel, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This screen has no search handling, so every menu item goes to the drawer.
        return parentActivity.selectMessageThreadsDrawer(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_select_time, container, false);

        context = rootView.getContext();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.select_times_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // objectList, changing_time and mCallbacks must already be set here, because the adapter
        // keeps these values from this point on.
        recyclerView.setAdapter(new SelectTimeFragmentAdapter(context, objectList, parentActivity, changing_time, mCallbacks));

        return rootView;
    }

}
