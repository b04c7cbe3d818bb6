/*
 * Builds a two-type RecyclerView from a flat list: each String is a section title and each Long is
 * a suggested time in milliseconds. For each time row, the bind step shifts the timestamp by the
 * app timezone, formats it, and works out a day-of-week and time index. It then sets the row's
 * click action. Depending on changing_time, a tap opens the friend picker with the plan invitation
 * panel, or returns the slot through the callbacks and goes back.
 */
package com.zensarel.Zensarel.findatime;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.friendpicker.FriendPickerFragment;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;
import com.zensarel.Zensarel.utils.ViewMethods;

import java.util.Calendar;
import java.util.List;

/**
 * Purpose of this adapter is to help bridge some of the data
 * that we get from the find-a-match request.
 * The payload is in the form of section labels followed by list of timestamps.
 * The adapter allows, through the use of the titles, for multi-section use of the
 * recycler view.
 */
public class SelectTimeFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "SELECT_TIME_ADAPTER";

    /**
     * These match getItemViewType, which treats any item that is not a String as a date row.
     */
    public static final int TITLE_ITEM = 0;
    public static final int DATE_STRING_ITEM = 1;

    private ZensarelActivity parentActivity;

    private boolean changing_time;

    private List<Object> timesAndTitlesList;
    private Context mContext;

    private TimePickerFragment.TimePickerCallbacks mCallbacks;

    public SelectTimeFragmentAdapter(Context mContext, List<Object> timesAndTitlesList, ZensarelActivity parentActivity, boolean changing_time, TimePickerFragment.TimePickerCallbacks mCallbacks){
        this.timesAndTitlesList = timesAndTitlesList;
        this.mContext = mContext;
        this.parentActivity = parentActivity;
        this.changing_time = changing_time;
        this.mCallbacks = mCallbacks;
    }

    @Override
    public int getItemViewType(int position) {
        int res_type;

        Object item = timesAndTitlesList.get(position);

        // For example, ["morning", 1000L] gives the view types 0 and 1.
        res_type = item instanceof String ? TITLE_ITEM : DATE_STRING_ITEM;

        return res_type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case TITLE_ITEM:
                vh = new TitleSectionViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(TitleSectionViewHolder.LAYOUT, parent, false));
                break;
            case DATE_STRING_ITEM:
                vh = new RecommendedTimeViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(RecommendedTimeViewHolder.LAYOUT, parent, false), mContext);
                break;
            // getItemViewType only returns 0 or 1, so this is a fallback that logs and builds a
            // title row.
            default:
                Log.e(TAG, "Made it to the default in onCreateViewHolder");
                vh = new TitleSectionViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(TitleSectionViewHolder.LAYOUT, parent, false));
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = timesAndTitlesList.get(position);

        if(item instanceof String){
            String section_title = (String) item;
            TitleSectionViewHolder titleHolder = (TitleSectionViewHolder) holder;

            titleHolder.sectionTitle.setText(section_title);
        } else if (item instanceof Long) {
            // getTimezone() is multiplied by MILLISECONDS_IN_1_HOUR, so it counts hours; with -5,
            // the stamp moves back 5 × 3,600,000 ms before it is formatted and put into the
            // Calendar.
            long timestamp_for_suggested_time  = (Long) item + ZensarelApp.getTimezone()*ZensarelApp.MILLISECONDS_IN_1_HOUR;

            RecommendedTimeViewHolder timeHolder = (RecommendedTimeViewHolder) holder;

            timeHolder.timeTextView.setText(ZensarelApp.PLANS_DETAIL_DATE_FORMAT.format(Long.valueOf(timestamp_for_suggested_time)));

            // Calendar.getInstance uses the device's default time zone for the fields read below.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp_for_suggested_time);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 gives Sunday 1 through
            // Friday 6 and Saturday 0.
            final int day_of_week = (calendar.get(Calendar.DAY_OF_WEEK))%7;
            // Both values are final so the anonymous listeners below can capture them.
            final int time_index = ZensarelApp.getIndexFromCalendar(calendar);

            if(!changing_time) {
                // The listener is replaced on every bind, so a recycled holder always acts on its
                // current item's slot.
                timeHolder.mListener = new RecommendedTimeViewHolder.TimeClicks() {
                    @Override
                    public void onClickItem(View caller) {
                        FragmentManager fm = parentActivity.getFragmentManager();

                        // Only the friend picker goes on the back stack; the bottom panel
                        // replacement below is a separate transaction that is not on it.
                        fm.beginTransaction()
                                .add(R.id.container, FriendPickerFragment.newInstance(day_of_week, time_index)).addToBackStack(SelectTimeFragment.TAG)
                                .commit();

                        fm.beginTransaction()
                                .replace(R.id.bottom_view, PlanInvitationFragment.newInstance(day_of_week, time_index, true))
                                .commit();
                        parentActivity.showBottomView();
                    }

                };
            } else {
                timeHolder.mListener = new RecommendedTimeViewHolder.TimeClicks() {
                    @Override
                    public void onClickItem(View caller) {
                        // mCallbacks must have been set with updateTimePickerCallbacks in this
                        // mode; after reporting, the back press leaves this screen.
                        mCallbacks.onDoneSelected(day_of_week, time_index);
                        parentActivity.onBackPressed();
                    }
                };
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the other methods are never asked for positions.
        return timesAndTitlesList == null ? 0 : timesAndTitlesList.size();
    }

    public static class TitleSectionViewHolder extends RecyclerView.ViewHolder {
        public static int LAYOUT = R.layout.when_is_good_title;

        public RelativeLayout relativeLayout;
        public TextView sectionTitle;

        public TitleSectionViewHolder(View itemView) {
            super(itemView);

            // The item layout's root view must be a RelativeLayout, or this cast fails.
            this.relativeLayout = (RelativeLayout) itemView;
            sectionTitle  = (TextView) itemView.findViewById(R.id.section_label);
        }
    }

    public static class RecommendedTimeViewHolder extends RecyclerView.ViewHolder {

        public static int LAYOUT = R.layout.when_is_good_time;

        public RelativeLayout relativeLayout;

        /**
         * Show the time for when this suggested time exists.
         */
        public TextView timeTextView;

        public TimeClicks mListener;

        public RecommendedTimeViewHolder(View itemView, Context context) {
            super(itemView);

            this.relativeLayout = (RelativeLayout) itemView;
            ViewMethods.rippleButtonAccent(relativeLayout, context);

            // The click listener is set once per holder and forwards to whatever mListener the
            // last bind set.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClickItem(v);
                }
            });

            timeTextView = (TextView) itemView.findViewById(R.id.datetime_text);
        }

        /**
         * Set per bind by the adapter to choose what a tap on a time row does.
         */
        public interface TimeClicks{
            public void onClickItem(View caller);
        }
    }
}
