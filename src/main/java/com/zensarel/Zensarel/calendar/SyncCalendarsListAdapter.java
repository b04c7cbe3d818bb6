/*
 * Shows one row per device calendar and lets the user toggle which calendars are selected. Each
 * row shows the calendar name, a colored circle and a check mark. A bound row's click listener
 * adds or removes that calendar's id in a set passed in by the caller. The adapter changes that
 * set in place, so the caller reads the final selection from the same set. Selected rows show the
 * calendar's own color and unselected rows show dark grey.
 */
package com.zensarel.Zensarel.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;

import java.util.HashSet;
import java.util.List;

/* displays a RecyclerView for the system's device calendars */

public class SyncCalendarsListAdapter extends RecyclerView.Adapter<SyncCalendarsListAdapter.SyncCalendarsItemViewHolder> {

    private List<SyncedCalendar> calendarsList;
    private int rowLayout;
    private Context mContext;
    /**
     * Ids of the selected calendars, shared by reference with the caller and changed by row
     * clicks.
     */
    private HashSet<Long> selectedCalendars;


    public SyncCalendarsListAdapter(int rowlayout, Context context, List<SyncedCalendar> calendarsList,
                                        HashSet<Long> selectedCalendars){
        rowLayout = rowlayout;
        mContext = context;
        this.calendarsList = calendarsList;
        this.selectedCalendars = selectedCalendars;
    }

    @Override
    public SyncCalendarsItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new SyncCalendarsItemViewHolder(v, mContext);
    }

    @Override
    public void onBindViewHolder(final SyncCalendarsItemViewHolder holder, final int position) {
        holder.textView.setText(calendarsList.get(position).displayName);

        // The circle's background must be a GradientDrawable for this cast to succeed; its color
        // is then set for each row.
        final GradientDrawable gradientDrawable = (GradientDrawable) holder.coloredCircle.getBackground();

        final long calendar_id = calendarsList.get(position).calendar_id;

        if (selectedCalendars.contains(calendar_id)) {
            holder.checkMarkView.setVisibility(View.VISIBLE);
            // Subtracting 1 << 24 lowers the alpha byte by one and leaves red, green and blue
            // unchanged, e.g. 0xFF3366CC becomes 0xFE3366CC.
            gradientDrawable.setColor(calendarsList.get(position).calendar_color - (0x01 << 24));
        } else {
            holder.checkMarkView.setVisibility(View.INVISIBLE);
            gradientDrawable.setColor(mContext.getResources().getColor(R.color.dark_grey));
        }

        // The listener is replaced on every bind because holders are recycled. It captures this
        // row's id, position and drawable, and it picks the toggle direction from the check mark's
        // current visibility rather than from the set.
        holder.mListener = new SyncCalendarsItemViewHolder.SyncCalendarsClicks(){
            @Override
            public void onClickItem(View caller){
                if(holder.checkMarkView.getVisibility() == View.INVISIBLE){
                    selectedCalendars.add(calendar_id);
                    holder.checkMarkView.setVisibility(View.VISIBLE);
                    gradientDrawable.setColor(calendarsList.get(position).calendar_color - (0x01 << 24));
                }
                else {
                    selectedCalendars.remove(calendar_id);
                    holder.checkMarkView.setVisibility(View.INVISIBLE);
                    gradientDrawable.setColor(mContext.getResources().getColor(R.color.dark_grey));
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return calendarsList == null ? 0 : calendarsList.size();
    }

    public static class SyncCalendarsItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relativeLayout;
        public View coloredCircle;
        public TextView textView;
        public ImageView checkMarkView;

        /**
         * Set by onBindViewHolder; the row's click handler forwards to it, so a click reaches the
         * adapter's toggle logic only after the holder has been bound.
         */
        public SyncCalendarsClicks mListener;


        public SyncCalendarsItemViewHolder(View v, Context context) {
            super(v);
            relativeLayout = (RelativeLayout) v;
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // toggles whether this calendar is selected
                    mListener.onClickItem(v);
                }
            });
            coloredCircle = v.findViewById(R.id.calendar_color);
            textView = (TextView) v.findViewById(R.id.calendar_name_text);
            checkMarkView = (ImageView) v.findViewById(R.id.check_mark);

            ViewMethods.rippleButtonAccent(v, context);


        }

        public interface SyncCalendarsClicks {
            public void onClickItem(View caller);
        }


    }

}
