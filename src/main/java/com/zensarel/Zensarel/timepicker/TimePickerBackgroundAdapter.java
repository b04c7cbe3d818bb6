/*
 * Supplies the picker's seven pager pages, each a TimePickerBackgroundFragment for one day index.
 * Every page it hands out is recorded in the parent picker's timePickerBackgroundFragments array
 * so the picker can reach it. getItem builds a page on first request and reuses the cached one
 * after that, while instantiateItem overwrites the slot with whatever the base adapter returns.
 */
package com.zensarel.Zensarel.timepicker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

public class TimePickerBackgroundAdapter extends FragmentPagerAdapter {

	public static final String TAG = "TP_BACKGROUND_ADAPTER";

	Context context = null;
	TimePickerFragment timePickerFragment;
	boolean go_to_current_time;

	public TimePickerBackgroundAdapter(Context context, FragmentManager fm,
			TimePickerFragment timePickerFragment, boolean go_to_current_time) {
		super(fm);
		this.context = context;
		this.timePickerFragment = timePickerFragment;
		this.go_to_current_time = go_to_current_time;
	}

	@Override
	public int getCount() {
		// Positions run 0 to 6 and index the parent's cache array, so that array needs at least
		// seven slots.
		return 7;
	}

	@Override
	public Fragment getItem(int position) {
		TimePickerBackgroundFragment tpbf;
		if(timePickerFragment.timePickerBackgroundFragments[position] == null) {
			Log.i(TAG, "Constructing new background fragment for :" + position);
			// The day index is offset from today and wraps around: with today_index_ 5, position 3
			// gives (5 + 3) % 7 = 1.
			tpbf = TimePickerBackgroundFragment.newInstance(position, 
					(TimePickerFragment.today_index_ + position) % 7,
					timePickerFragment,
					go_to_current_time);
			timePickerFragment.timePickerBackgroundFragments[position] = tpbf;
		} else {
			tpbf = timePickerFragment.timePickerBackgroundFragments[position];
		}
		return tpbf;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A page the system restored after a recreate is reused without getItem.
		timePickerFragment.timePickerBackgroundFragments[position] =
				(TimePickerBackgroundFragment) super.instantiateItem(container, position);
		return timePickerFragment.timePickerBackgroundFragments[position];
	}
}
