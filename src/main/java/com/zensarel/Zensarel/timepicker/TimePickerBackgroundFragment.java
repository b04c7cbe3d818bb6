/*
 * Builds one day page of the time picker: a scrollable column of 48 tick rows with an hour label
 * on every even row, plus right-aligned grey blocks for each run of '0' in that day's schedule
 * string, rebuilt on every resume. Touches, tick clicks and scrolls are passed to the owning
 * TimePickerFragment, which moves its time view; the page then resizes the ticks near that view
 * along a bell curve. onCreate must run before onCreateView, because the page whose day_index
 * equals current_day_ uses timePickerFragment there to register itself as the picker's current
 * page and scroll view and to place the time view.
 */
package com.zensarel.Zensarel.timepicker;

import static com.zensarel.Zensarel.timepicker.TimePickerFragment.PX_SCALE;
import static com.zensarel.Zensarel.timepicker.TimePickerFragment.current_day_;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.LockableScrollView;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Schedule;

import java.io.Serializable;
import java.util.ArrayList;

public class TimePickerBackgroundFragment
	extends Fragment implements ScrollViewListener, Serializable {

	private static final String TAG = "TP_BACKGROUND_FRAGMENT";
	/**
	 * These pixel sizes are static, so every page shares them; each onCreateView recomputes them
	 * from its own context before any tick is sized.
	 */
	private static int DEFAULT_TICK_WIDTH_PX, DEFAULT_TEXT_MARGIN_PX;
	private static final int DEFAULT_TICK_TEXT_SIZE_SP = 12;
	private static final int DEFAULT_TICK_WIDTH_DP = 6;
	private static final int DEFAULT_TEXT_MARGIN_DP = 4;
	/**
	 * The blank spacers count toward timesLayout.getChildCount(), which applyGaussianToTicks
	 * checks its indexes against.
	 */
	public static int NUM_EXTRA_TICK_SPACES = 6;
	private static final double M_PI = 3.14159;
	private static final String DAY_INDEX_PARAM = "day_index";
	private static final String POSITION = "position";
	private static final String GO_TO_CURRENT_TIME = "start_with_current_time";

	/** Member variables */
	public LockableScrollView scrollTimePicker;
	private RelativeLayout timesParent;
	private LinearLayout timesLayout;
	private TimePickerFragment timePickerFragment;
	public int day_index;
	/**
	 * Filled by generateCalendarEventViews from the user's Schedule row and indexed by day_index.
	 */
	public String[] binary_schedule_array;
	private LayoutInflater layoutInflater;
	private View rootView;
	private int position;
	private Context context;
	private boolean start_with_current_time;
	/**
	 * Holds the blocks drawn by the last generateCalendarEventViews call, so the next call can
	 * remove them before drawing again.
	 */
	private ArrayList<View> greyBlocks = new ArrayList<View>();

	public static TimePickerBackgroundFragment newInstance(
			int position, int day_index, TimePickerFragment timePickerFragment,
			boolean go_to_current_time) {
		TimePickerBackgroundFragment fragment = new TimePickerBackgroundFragment();
		// Set here and again in onCreate, from the parent fragment, which is the picker itself.
		fragment.timePickerFragment = timePickerFragment;
		Bundle args = new Bundle();
		args.putInt(DAY_INDEX_PARAM, day_index);
		args.putInt(POSITION, position);
		args.putBoolean(GO_TO_CURRENT_TIME, go_to_current_time);
		fragment.setArguments(args);
		return fragment;
	}

	public TimePickerBackgroundFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page the system rebuilt through the empty constructor finds its picker as its parent.
		timePickerFragment = (TimePickerFragment) getParentFragment();
	    // Without arguments, day_index and position stay 0 and start_with_current_time stays
	    // false.
	    if (getArguments() != null) {
			day_index = getArguments().getInt(DAY_INDEX_PARAM);
			position = getArguments().getInt(POSITION);
	        start_with_current_time = getArguments().getBoolean(GO_TO_CURRENT_TIME);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(
			R.layout.fragment_time_picker_background, container, false);
		context = rootView.getContext();
		// Converted here rather than in a static initialiser because the conversion needs a
		// Context.
		DEFAULT_TICK_WIDTH_PX = ZensarelApp.convertToPx(DEFAULT_TICK_WIDTH_DP, context);
		DEFAULT_TEXT_MARGIN_PX = ZensarelApp.convertToPx(DEFAULT_TEXT_MARGIN_DP, context);

		/** Initialize the time picker and set it up */
		scrollTimePicker = (LockableScrollView)rootView.findViewById(R.id.scroll_time_picker);
		// Scroll changes of this page arrive in onScrollChanged.
		scrollTimePicker.setScrollViewListener(this);
		timesParent = (RelativeLayout) scrollTimePicker.findViewById(R.id.times_parent);
		timesParent.setOnTouchListener(backgroundListener);
		timesLayout = (LinearLayout) timesParent.findViewById(R.id.times);

		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/** Add the ticks and the text and tell them to call this listener when clicked */
		for(int i = 0; i < 48; i++) {
			// Each tick is inserted at index i, so child i of timesLayout is tick i; every later
			// lookup by index relies on this, and the spacers are appended after the ticks.
			timesLayout.addView(layoutInflater.inflate(R.layout.time_picker_tick, timesLayout, false), i);
			RelativeLayout tick = (RelativeLayout) timesLayout.getChildAt(i);
			// The tag carries the tick index that tickListener reads back.
			tick.setTag(new Integer(i));
			tick.setOnClickListener(tickListener);
			TextView time = (TextView) tick.findViewById(R.id.time_string);
			// Even ticks get an hour label and odd ones stay blank: tick 26 shows getTime(13),
			// which is "1".
			if (i % 2 == 0)
				time.setText(getTime(i / 2));
			else
				time.setText("");
		}

		/** Add some blank spaces to the end of the tick marks so we can scroll them */
		for(int i = 0; i < NUM_EXTRA_TICK_SPACES; i++) {
			View view = new View(context);
			LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, PX_SCALE);
			timesLayout.addView(view, layout_params);
		}

		Log.i(TAG, "Creating time picker for : " + day_index + " and " + current_day_);

		// Only the page of the day the picker opens on registers itself with the parent as the
		// current page and scroll view.
		if(current_day_ == day_index) {
			// The next two synthetic events, a down and then an up at x 10, y 0, run the picker's
			// timeViewListener touch handling once before the time view is moved.
			timePickerFragment.currentTimePickerBackgroundFragment = this;
			timePickerFragment.scrollTimePicker = scrollTimePicker;
			// Apply the gaussian to the "middle" hour in the scrollview
			timePickerFragment.timeViewListener.onTouch(timePickerFragment.timeView,
				MotionEvent.obtain(50, 100, MotionEvent.ACTION_DOWN, 10, 0, 0));
			timePickerFragment.timeViewListener.onTouch(timePickerFragment.timeView,
				MotionEvent.obtain(50, 100, MotionEvent.ACTION_UP, 10, 0, 0));
			// The time view goes to ZensarelApp.getCurrentIndex() when the adapter asked for the
			// current time, and to the picker's start_idx otherwise.
			if (start_with_current_time)
				timePickerFragment.moveTimeViewToNewTime(ZensarelApp.getCurrentIndex(), false);
			else
				timePickerFragment.moveTimeViewToNewTime(timePickerFragment.start_idx, false);
			// resetViewAtIndex posts its changes, so these resets run after the code now on the UI
			// thread returns, and they leave every tick at its default size.
			resetGaussianForAllTicks();
		}
		return rootView;
	}

	/**
	 * Converts an hour from 0 to 23 into a 12-hour label with no suffix: 0 gives "12", 9 gives
	 * "9", 12 gives "12" and 13 gives "1". Both branches turn a result of 0 into 12.
	 */
	public static String getTime(int i) {
		String time;
		if(i >= 12) { // afternoon
			i -= 12;
			if(i == 0)
				i = 12;
			time = String.valueOf(i);
		} else {
			if(i == 0)
				i = 12;
			time = String.valueOf(i);
		}
		return time;
	}

	/**
	 * Places tick t's center at 2t * PX_SCALE + PX_SCALE in content pixels, then subtracts half
	 * the time view's height and the scroll offset. With PX_SCALE 10, height 20, scroll 50 and
	 * tick 7, the result is 140 + 10 - 10 - 50 = 90.
	 */
	private int getNewTopMarginForIdx(int tick_idx, RelativeLayout.LayoutParams params) {
		return tick_idx * PX_SCALE * 2 + PX_SCALE - params.height / 2 - scrollTimePicker.getScrollY();
	}

	public View.OnClickListener tickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "Clicked a tick");
			// onCreateView stores the tag as an Integer, so unboxing it gives the tick index.
			int tick_idx = (Integer) v.getTag();

			final RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams)timePickerFragment.timeView.getLayoutParams();
			final int old_top_margin = params.topMargin;
			// The target is computed once at click time, so scrolling during the 150 ms animation
			// does not change it.
			final int new_top_margin = getNewTopMarginForIdx(tick_idx, params);

			Log.i(TAG, "Top margins: " + old_top_margin + ", " + new_top_margin);

			// Animate the transition
			Animation anim = new Animation(){
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// The margin moves linearly between the two values: going from 100 to 300,
					// interpolatedTime 0.5 gives 200. Each frame calls movedTimeView, so the
					// picker updates at every intermediate position.
					params.topMargin = (int)(old_top_margin + 
						(new_top_margin - old_top_margin) * interpolatedTime);
					timePickerFragment.timeView.setLayoutParams(params);
					timePickerFragment.movedTimeView(params);
				}
			};
			anim.setDuration(150);
			timePickerFragment.timeView.startAnimation(anim);
		}
	};


	/**
	 * The gesture detector's return value decides whether the touch is consumed.
	 */
	View.OnTouchListener backgroundListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// Refer back to the containing TimePickerFragment and do the callback there (since it is
			// a child of the viewpager and thus has an interesting inheritance structure vs other
			// fragments
			return timePickerFragment.gestureDetector.onTouchEvent(ev);
		}
	};

	/**
	 * Schedule blocks are read from the database and drawn each time the page resumes, in place
	 * of the ones drawn before.
	 */
	public void onResume() {
		super.onResume();
		generateCalendarEventViews();
	}

	public void onScrollChanged(LockableScrollView scrollView,
								int x, int y, int old_x, int old_y){
		Log.d(TAG, "onScrollChanged");
		// While the picker reports its time view as touched, scrolling moves nothing here.
		if(!timePickerFragment.time_view_touched) {
			RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) timePickerFragment.timeView.getLayoutParams();
			// apply_gaussian works as a one-shot switch: when it is cleared, the
			// movedTimeViewNoGaussian path runs for this one callback, and then the flag is set
			// again.
			if(scrollView.apply_gaussian)
				timePickerFragment.movedTimeView(params);
			else
				timePickerFragment.movedTimeViewNoGaussian(params);
			scrollView.apply_gaussian = true;
			// Animate the blue line if there is one
			timePickerFragment.scrollImmediateViews(position, y);
		}
	}

	/**
	 * Enlarge the ticks around current_index and reset the ones just outside that range
	 */
	public void applyGaussianToTicks(int current_index,
						 RelativeLayout.LayoutParams params) {
		// current_index is halved to get a tick index. Ticks within 4 of it are resized, and those
		// 5 or 6 away are reset, which clears sizes left behind when the center moves by one or
		// two ticks. For example, current_index 20 gives tick 10, resizes ticks 6 to 14, and
		// resets ticks 4, 5, 15 and 16.
		int half_hour_index = current_index / 2;
		int[] indexes = {
			half_hour_index - 4, half_hour_index - 3,
			half_hour_index - 2, half_hour_index- 1,
			half_hour_index, half_hour_index + 1,
			half_hour_index + 2, half_hour_index + 3,
			half_hour_index + 4
		};
		int[] reset_indexes = {
			half_hour_index - 6, half_hour_index - 5, half_hour_index + 5, half_hour_index + 6
		};
		// The time view's center in content pixels becomes a fractional schedule index, which is
		// halved into a fractional tick index so that sizes change smoothly between ticks.
		double relative_index = computeRelativeIndexFromPixelLocation(
			params.topMargin + params.height / 2 + scrollTimePicker.getScrollY()) / 2.0;
		// getChildCount includes the blank spacers, so the inner methods' own bound of 48 is what
		// keeps spacers from being treated as ticks.
		for (int i : indexes) {
			if(i >= 0 && i < timesLayout.getChildCount())
				applyGaussianTransformationToViewAtIndex(i, relative_index);
		}
		for (int i : reset_indexes) {
			if(i >= 0 && i < timesLayout.getChildCount())
				resetViewAtIndex(i);
		}
		timesParent.invalidate();
	}

	/**
	 * Resets all 48 tick rows, not just the ones near the time view.
	 */
	public void resetGaussianForAllTicks() {
		for(int i = 0; i < 48; i++) {
			resetViewAtIndex(i);
		}
	}
	/**
	 * Change the text size and line thickness at the index i
	 */
	private void applyGaussianTransformationToViewAtIndex(int i, double relative_index) {
		// Rejects indexes outside the 48 tick rows, such as those of the trailing spacers.
		if(i < 0 || i >= 48)
			return;
		RelativeLayout tick = (RelativeLayout) timesLayout.getChildAt(i);
		TextView time = (TextView) tick.findViewById(R.id.time_string);
		// The factor is about 2.2 at distance 0, about 1.8 at distance 2, and tends toward 1
		// farther away.
		double gaussian = GaussianGivenX(Math.abs(relative_index - i));

		// The text size is 9 sp times the factor: about 19.8 sp at the time view, tending toward 9
		// sp far away, which is below the reset size of 12 sp.
		time.setTextSize(TypedValue.COMPLEX_UNIT_SP,
			(float)((3 * DEFAULT_TICK_TEXT_SIZE_SP) * gaussian / 4));
		RelativeLayout.LayoutParams time_params =
			(RelativeLayout.LayoutParams)time.getLayoutParams();
		// The margin and the tick width are both scaled from their default pixel sizes by the same
		// factor.
		time_params.leftMargin = (int) (DEFAULT_TEXT_MARGIN_PX * gaussian);
		time.setLayoutParams(time_params);

		View tick_line = tick.findViewById(R.id.tick);
		RelativeLayout.LayoutParams tick_params =
			(RelativeLayout.LayoutParams)tick_line.getLayoutParams();
		tick_params.width = (int) (DEFAULT_TICK_WIDTH_PX * gaussian);
		tick_line.setLayoutParams(tick_params);
	}

	/**
	 * Reset the text size and line thickness at the index i
	 */
	private void resetViewAtIndex(int i) {
		// Uses the same bound as the resize path.
		if(i < 0 || i >= 48)
			return;
		final RelativeLayout tick = (RelativeLayout) timesLayout.getChildAt(i);
		final TextView time = (TextView) tick.findViewById(R.id.time_string);
		// Applied through post, so each reset runs later from the view's message queue rather than
		// during this call.
		time.post(new Runnable(){
		      @Override
		      public void run() {
				time.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TICK_TEXT_SIZE_SP);
				RelativeLayout.LayoutParams time_params =
				(RelativeLayout.LayoutParams)time.getLayoutParams();
				time_params.leftMargin = DEFAULT_TEXT_MARGIN_PX;
				time.setLayoutParams(time_params);
		         }
		    });

		final View tick_line = tick.findViewById(R.id.tick);
		tick_line.post(new Runnable(){
		      @Override
		      public void run() {
				RelativeLayout.LayoutParams tick_params =
				(RelativeLayout.LayoutParams)tick_line.getLayoutParams();
				tick_params.width = DEFAULT_TICK_WIDTH_PX;
				tick_line.setLayoutParams(tick_params);
		         }
		    });
	}

	/**
	 * Given a pixels from top of the screen, compute which index they would be
	 * pointing to.
	 */
	private double computeRelativeIndexFromPixelLocation(int mid_vertical) {
		// Inverts the schedule-index layout, in which index k is centered at k * PX_SCALE +
		// PX_SCALE / 2 using integer division. With PX_SCALE 10, pixel 75 gives (75 - 5) / 10 =
		// 7.0.
		return (double)(mid_vertical - PX_SCALE/2)/PX_SCALE;
	}

	/**
	 * Change this to a function that will better fit our needs
	 */
	private double GaussianGivenX(double relative_index){
		// Computes a normal density scaled by 3 and raised by 1, with an exponent that uses
		// variance 5: 3 * exp(-x^2 / 10) / sqrt(2 * M_PI) + 1. The result is above 1 for any x and
		// at most about 2.197, reached at x 0.
		double variance = 1;
		double mean = 0;
		double std_deviation = Math.sqrt(variance);
		// The exponent uses a wider spread than the normalisation factor
		double spread = Math.sqrt(5);
		double amplitude_scaling = 3;
		double x_translate = 1;
		return (amplitude_scaling * 
			(1 / (std_deviation * Math.sqrt(2 * M_PI)) *
			 Math.exp(-Math.pow(relative_index - mean, 2) / (2 * Math.pow(spread, 2)))) +
			 x_translate);
	}

	private void generateCalendarEventViews() {
		// The single Me row gives the user, and that user's Schedule row supplies one binary
		// string per day index.
		Me me = new Select().from(Me.class).executeSingle();
		Schedule mySchedule =
			new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
		binary_schedule_array = mySchedule.getBinaryScheduleArray();
		// Blocks from the previous call are removed first, so repeated resumes do not stack
		// copies.
		for (View block : greyBlocks) {
			timesParent.removeView(block);
		}
		greyBlocks.clear();
		String schedule = binary_schedule_array[this.day_index];
		// Format 100011100001
		int num_consecutive_zeros = 0;
		// Each run of '0' is counted and then drawn when a non-'0' character ends it. For
		// "100011100001", the zeros at 1 to 3 end at index 4 and draw block(1, 3), and the zeros
		// at 7 to 10 end at 11 and draw block(7, 4).
		for(int i = 0; i < schedule.length(); i++) {
			if(schedule.charAt(i) == '0'){
				num_consecutive_zeros++;
			} else {
				if(num_consecutive_zeros > 0) {
					drawGreyBlock(i - num_consecutive_zeros, num_consecutive_zeros);
				}
				num_consecutive_zeros = 0;
			}
		}
		// A run that reaches the end of the string is drawn as if the string ended at index 96,
		// not at schedule.length().
		if(num_consecutive_zeros > 0) {
			drawGreyBlock(96 - num_consecutive_zeros, num_consecutive_zeros);
		}
	}

	/**
	 * Each schedule index unit is PX_SCALE tall, half a tick spacing, and the extra PX_SCALE in
	 * the top margin puts index 2t level with the center of tick t. With PX_SCALE 10, block(1, 3)
	 * starts at 20 px and is 30 px tall and 15 px wide.
	 */
	private void drawGreyBlock(int top_margin_idx, int index_height) {
		View block = new View(context);
		block.setBackgroundResource(R.drawable.timepicker_event_block);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			(int)(1.5 * PX_SCALE), index_height * PX_SCALE);
		layoutParams.topMargin = PX_SCALE * top_margin_idx + PX_SCALE;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		timesParent.addView(block, layoutParams);
		greyBlocks.add(block);
	}
}
