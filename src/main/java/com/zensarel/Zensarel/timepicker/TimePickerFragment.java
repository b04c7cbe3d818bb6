/*
 * Lets the user pick a day within the coming week and a quarter-hour slot. The user can drag a
 * time marker over a seven-page ViewPager of scrolling schedule pages, or choose day, hour, minute
 * and AM/PM in two dialogs. Page p shows weekday (today_index_ + p) % 7, and the choice is held in
 * current_day_ and current_index, static fields shared by every instance. A press on the marker
 * starts three repeating runnables: one scrolls the page near its ends, one slides the time text
 * aside, and one pages to a neighbour day when the finger rests at a side edge. Marker moves map
 * its content-space midpoint to a slot index and update the time text and colour, and the done
 * button either opens the friend picker or reports the choice through TimePickerCallbacks.
 */
package com.zensarel.Zensarel.timepicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.calendar.CalendarFragment;
import com.zensarel.Zensarel.friendpicker.FriendPickerFragment;
import com.zensarel.Zensarel.planinvitation.PlanInvitationFragment;
import com.zensarel.Zensarel.utils.LockableScrollView;
import com.zensarel.Zensarel.utils.ViewMethods;

/**
 * Lets the user pick a day of the coming week and a time of day by dragging a
 * time marker over pages of schedule ticks, or by choosing them in dialogs.
 * <p>
 * Use the {@link TimePickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimePickerFragment extends Fragment
{
    /**
     * Receives the chosen weekday index (the 0 to 6 index used with DISPLAY_WEEKDAYS) and slot
     * index (0 to 95) when done is pressed on a picker created with arguments.
     */
    public interface TimePickerCallbacks
    {
        void onDoneSelected(int day_idx, int start_idx);
    }

    private ZensarelActivity parentActivity;

    public ViewPager viewPager;
    private RelativeLayout timePickerDay;
    public RelativeLayout timeView;
    private TextView timeTextView;
    private TextView dayTextView;
    private ImageButton doneButton;
    private TextView today;
    private TextView nextDay;
    private TextView prevDay;
    private View nextDayGradientView;
    private View prevDayGradientView;
    private GradientDrawable gradientDrawableNext;
    private GradientDrawable gradientDrawablePrev;
    private View rootView;
    private TimePickerBackgroundAdapter timePickerBackgroundAdapter;
    public TimePickerBackgroundFragment currentTimePickerBackgroundFragment;
    public LockableScrollView scrollTimePicker;
    private TimePickerCallbacks mCallbacks;
    private Button amButton;
    private boolean pm_selected;
    private Button pmButton;
    private DrawLineView drawLineView;
    private Button selectedHourButton;
    private Button selectedMinuteButton;
    private Dialog selectTimeDialog;
    private int dialog_hour_selected;
    private Context context;
    /**
     * -1 means no argument was given. onCreate reads start_idx == -1 as starting at the current
     * time and day_idx == -1 as starting today.
     */
    public int start_idx = -1;
    public int day_idx = -1;
    boolean start_with_current_time = true;

    public static TimePickerFragment newInstance()
    {
        TimePickerFragment fragment = new TimePickerFragment();
        return fragment;
    }

    /**
     * Stores the starting weekday and slot as arguments, which onCreate reads back. A start_idx of
     * -1 still counts as starting with the current time.
     */
    public static TimePickerFragment newInstance(int day_idx, int start_idx)
    {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(DAY_IDX, day_idx);
        args.putInt(START_IDX, start_idx);
        fragment.setArguments(args);
        return fragment;
    }

    public TimePickerFragment()
    {
        // Required empty public constructor
    }

    /**
     * Without arguments start_idx stays -1 and the picker starts at the current time. today_index_
     * and current_day_ are static and shared by every instance, so each new fragment resets them;
     * with arguments current_day_ starts at the given day.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            start_idx = getArguments().getInt(START_IDX);
            day_idx = getArguments().getInt(DAY_IDX);
        }
        start_with_current_time = (start_idx == -1);
        Log.i(TAG, "Start with current time: " + start_with_current_time);
        today_index_ = ZensarelApp.getTodaysIndex();
        current_day_ = (day_idx == -1) ? today_index_ : day_idx;
    }

    /**
     * Must be called before done is pressed on a picker created with arguments, because
     * doneOnClickListener calls mCallbacks directly in that case.
     */
    public void setmCallbacks(TimePickerCallbacks timePickerCallbacks)
    {
        mCallbacks = timePickerCallbacks;
    }

    /**
     * Keeps the pages directly beside position at the same scroll offset, so a neighbour that is
     * swiped in shows the same hours. Only indices position - 1 and position + 1 match, so page 0
     * updates just page 1 and page 6 just page 5. Null array entries are skipped.
     */
    public void scrollImmediateViews(int position, int y)
    {
        for (int i = 0; i < timePickerBackgroundFragments.length; i++)
        {
            if (i == position - 1 || i == position + 1)
            {
                TimePickerBackgroundFragment timePickerBackgroundFragment = timePickerBackgroundFragments[i];
                if (timePickerBackgroundFragment != null)
                {
                    timePickerBackgroundFragment.scrollTimePicker.scrollTo(0, y);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_time_picker, container, false);
        context = rootView.getContext();

        // Slot height in pixels. Every pixel-to-slot and slot-to-pixel calculation here divides or
        // multiplies by PX_SCALE, so it must be set before any touch or move. Both values are
        // static, so the most recently created view sets them for all instances.
        PX_SCALE = ZensarelApp.convertToPx(DP_SCALE, context);
        MARGIN_THRESHOLD_PX = ZensarelApp.convertToPx(MARGIN_THRESHOLD_DP, context);

        BRIGHT_WHITE = getResources().getColor(R.color.bright_white);
        MONDAY_RED = getResources().getColor(R.color.monday);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(buildAdapter());
        // Keeps up to seven pages on each side alive, so none of the week's pages is destroyed as
        // the user swipes.
        viewPager.setOffscreenPageLimit(7);
        // Opens on current_day_'s page, before the listener, which counts steps from this page.
        previously_selected = (current_day_ - today_index_ + 7) % 7;
        viewPager.setCurrentItem(previously_selected);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            /**
             * This method will be invoked when the current page is scrolled,
             * either as part of a programmatically initiated smooth scroll or
             * a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being
             *                             displayed. Page position+1 will be visible if positionOffset
             *                             is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at
             *                             position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param page Position index of the new selected page.
             */
            @Override
            public void onPageSelected(int page)
            {
                Log.d(TAG, "onPageSelected : " + page);
                // A one-page step moves current_day_ by one day through goToNextDay. Example:
                // previously_selected 2 and page 3 steps forward a day. Jumps of more than one
                // page leave current_day_ as it is. So do page changes caused by the day dialog,
                // which has already set current_day_ and flagged used_dialog.
                if (page == previously_selected + 1 && !used_dialog)
                {
                    goToNextDay(false);
                    Log.d(TAG, "Move one day to the right");
                }
                else if (page == previously_selected - 1 && !used_dialog)
                {
                    goToNextDay(true);
                    Log.d(TAG, "Move one day to the left");
                }
                else
                {
                    Log.d(TAG, "Moved more than one day or with dialog");
                }
                used_dialog = false;
                // The marker keeps its screen position, so the time is recomputed against the new
                // page's scroll without tinting ticks, and the new page's neighbours are aligned
                // to it. If this page's fragment is not in the array yet, scrollTimePicker keeps
                // pointing at the previous page's view.
                currentTimePickerBackgroundFragment = timePickerBackgroundFragments[page];
                if (currentTimePickerBackgroundFragment != null)
                {
                    currentTimePickerBackgroundFragment.resetGaussianForAllTicks();
                    movedTimeViewNoGaussian((RelativeLayout.LayoutParams) timeView.getLayoutParams());
                    scrollTimePicker = currentTimePickerBackgroundFragment.scrollTimePicker;
                    scrollImmediateViews(page, scrollTimePicker.getScrollY());
                }
                else
                {
                    Log.e(TAG, "current: It's null");
                }
                // Stored last, since the next call compares its page with this one.
                previously_selected = page;
            }

            /**
             * Called when the scroll state changes. Useful for discovering when the user
             * begins dragging, when the pager is automatically settling to the current page,
             * or when it is fully stopped/idle.
             *
             * @param state The new scroll state.
             * @see ViewPager#SCROLL_STATE_IDLE
             * @see ViewPager#SCROLL_STATE_DRAGGING
             * @see ViewPager#SCROLL_STATE_SETTLING
             */
            @Override
            public void onPageScrollStateChanged(int state)
            {
                Log.v(TAG, "onPageScrollStateChanged");
            }
        });

        timeView = (RelativeLayout) rootView.findViewById(R.id.time_picker_time);
        timeTextView = (TextView) timeView.findViewById(R.id.time_string);
        dayTextView = (TextView) timeView.findViewById(R.id.day_string);
        dayTextView.setText(R.string.today);

        doneButton = (ImageButton) rootView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(doneOnClickListener);

        timePickerDay = (RelativeLayout) rootView.findViewById(R.id.time_picker_day);
        today = (TextView) timePickerDay.findViewById(R.id.today);
        nextDay = (TextView) timePickerDay.findViewById(R.id.next_day);
        prevDay = (TextView) timePickerDay.findViewById(R.id.previous_day);
        setDayButtonTextAndCalendarEvents();

        nextDay.setOnClickListener(goToNextListener);
        prevDay.setOnClickListener(goToNextListener);

        nextDayGradientView = rootView.findViewById(R.id.gradient_right);
        prevDayGradientView = rootView.findViewById(R.id.gradient_left);

        timeView.setOnTouchListener(timeViewListener);

        return rootView;
    }

    private PagerAdapter buildAdapter()
    {
        timePickerBackgroundAdapter = new TimePickerBackgroundAdapter(getActivity(),
                getChildFragmentManager(), this, start_with_current_time);
        return timePickerBackgroundAdapter;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ViewMethods.colorFloatingActionButton(doneButton, context);
        setUpSideGradients();
    }

    private void setUpSideGradients()
    {
        // Each side fades from transparent to the darker day colour toward the screen edge. Alpha
        // starts at 0 and is raised by nextDayRunnable while the finger rests at that edge.
        // Setting the backgrounds is posted to each view's queue.
        int[] colors = {getResources().getColor(R.color.transparent), ZensarelActivity.TODAYS_DARKER_COLOR};
        gradientDrawableNext = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawableNext.setAlpha(0);
        gradientDrawablePrev = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        gradientDrawablePrev.setAlpha(0);
        nextDayGradientView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    nextDayGradientView.setBackground(gradientDrawableNext);
                }
                else
                {
                    nextDayGradientView.setBackgroundDrawable(gradientDrawableNext);
                }
            }
        });
        prevDayGradientView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    prevDayGradientView.setBackground(gradientDrawablePrev);
                }
                else
                {
                    prevDayGradientView.setBackgroundDrawable(gradientDrawablePrev);
                }
            }
        });
    }

    private void clearSideGradients()
    {
        // Resetting the counters makes the next press at an edge count from zero. The null checks
        // cover a release before onResume has built the drawables.
        margin_counter_right = 0;
        margin_counter_left = 0;
        if (gradientDrawableNext != null)
        {
            gradientDrawableNext.setAlpha(0);
        }
        if (gradientDrawablePrev != null)
        {
            gradientDrawablePrev.setAlpha(0);
        }
    }

    /**
     * onDown stores the press's y for onSingleTapUp to compare with the marker. A tap above the
     * marker moves it up one slot (PX_SCALE pixels), a tap below moves it down one slot, and a tap
     * on the marker leaves it in place. Each move runs over a 100 ms animation that recomputes the
     * time on every frame.
     */
    public GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener()
    {
        private final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e)
        {
            Log.i(TAG, "onDown");
            pressedY = e.getY();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
            final int old_top_margin = params.topMargin;
            final int new_top_margin;
            // The press's y less the page's scroll is compared with the marker's top edge and its
            // top edge plus its height.
            if (pressedY - scrollTimePicker.getScrollY() < params.topMargin)
            {
                new_top_margin = old_top_margin - PX_SCALE;
            }
            else if (pressedY - scrollTimePicker.getScrollY() > params.topMargin + params.height)
            {
                new_top_margin = old_top_margin + PX_SCALE;
            }
            else
            {
                new_top_margin = old_top_margin;
            }
            Animation anim = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    params.topMargin = (int) (old_top_margin + (new_top_margin - old_top_margin) * interpolatedTime);
                    timeView.setLayoutParams(params);
                    movedTimeView(params);
                }
            };
            anim.setDuration(100);
            timeView.startAnimation(anim);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }
    });

    private Handler scrollHandler;
    /**
     * Runs every 40 ms while the marker is held. When the marker's midpoint is within 6 slots
     * (NUM_TICKS / 8) of the top, the page scrolls up. Within 4 slots (NUM_TICKS / 12) of
     * view_height, it scrolls down. The step grows with the square root of how deep the midpoint
     * is in the zone. Example with PX_SCALE 30: the top zone is 180 px, and a midpoint at 80 gives
     * 3 * sqrt(100) = 30 px per run.
     */
    private Runnable scrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
            int mid_point = params.topMargin + params.height / 2;
            int current_scroll_y = scrollTimePicker.getScrollY();
            // Root height less NUM_EXTRA_TICK_SPACES slots, so the bottom zone is measured from
            // that line rather than the root view's bottom edge.
            int view_height = rootView.getHeight() - TimePickerBackgroundFragment.NUM_EXTRA_TICK_SPACES * PX_SCALE;
            if (mid_point <= PX_SCALE * (NUM_TICKS / 8))
            {
                int difference = (int) (3 * Math.sqrt((PX_SCALE * (NUM_TICKS / 8)) - mid_point));
                scrollTimePicker.scrollTo(0, current_scroll_y - difference);
                movedTimeView(params);
            }
            else if (view_height - mid_point <= PX_SCALE * (NUM_TICKS / 12))
            {
                // Example with PX_SCALE 30: the bottom zone is 120 px, and a midpoint 20 px above
                // view_height gives 4 * sqrt(100) = 40 px per run.
                int difference = (int) (4 * Math.sqrt((PX_SCALE * (NUM_TICKS / 12)) - (view_height - mid_point)));
                scrollTimePicker.scrollTo(0, current_scroll_y + difference);
                movedTimeView(params);
            }
            // Neighbour pages follow every run, including runs that did not scroll.
            scrollImmediateViews(viewPager.getCurrentItem(), scrollTimePicker.getScrollY());
            scrollHandler.postDelayed(this, 40);
        }
    };

    private Handler textViewHandler;
    private int text_left_margin;
    /**
     * Slides the time text to the place position asks for, then reposts itself 10 ms after each
     * 100 ms slide, so it follows position while the marker is held. Release does not remove it.
     * Instead position becomes CENTER_POSITION, the text slides back, and the next run finds
     * text_left_margin already centred and stops. Example with root width 900 and text width 120:
     * left margin 240, centre 390, right 540.
     */
    private Runnable textViewRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeTextView.getLayoutParams();
            final int current_left_margin = params.leftMargin;
            final int new_margin;
            if (position == CENTER_POSITION)
            {
                new_margin = rootView.getWidth() / 2 - timeTextView.getWidth() / 2;
                if (text_left_margin == new_margin)
                {
                    return;
                }
            }
            else if (position == LEFT_POSITION)
            {
                new_margin = rootView.getWidth() * 1 / 3 - timeTextView.getWidth() / 2;
            }
            else if (position == RIGHT_POSITION)
            {
                new_margin = rootView.getWidth() * 2 / 3 - timeTextView.getWidth() / 2;
            }
            else
            {
                return;
            }
            // The last target, not the live margin. The centre check above compares against it to
            // end the loop once the text has been sent to the centre.
            text_left_margin = new_margin;
            final int final_margin = new_margin;
            Animation anim = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    params.leftMargin = (int) (current_left_margin + (final_margin - current_left_margin) * interpolatedTime);
                    timeTextView.setLayoutParams(params);
                }
            };
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Reposting only after a slide ends keeps a single slide running at a time.
                    scrollHandler.postDelayed(textViewRunnable, 10);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            anim.setDuration(100);
            timeTextView.startAnimation(anim);
        }
    };

    /**
     * Drives the marker drag. ACTION_DOWN locks the page's scroll view and starts the three loops.
     * ACTION_MOVE moves the marker only while the scroll view is locked. ACTION_UP and
     * ACTION_CANCEL unlock it, centre the text, stop the scroll and edge loops, and open the
     * dialogs for a short tap on the time text. Returning true keeps the rest of the gesture
     * coming to this listener.
     */
    public View.OnTouchListener timeViewListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent mev)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
            switch (mev.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    // While scrolling is disabled, vertical finger movement drags the marker
                    // instead of the page.
                    scrollTimePicker.setScrollingEnabled(false);
                    Log.i(TAG, "Setting scrolling disabled");
                    first_y = (int) mev.getY();
                    this_x = (int) mev.getX();
                    pressedY = mev.getY();
                    pressedX = mev.getX();
                    pressStartTime = System.currentTimeMillis();
                    first_top = params.topMargin;
                    time_view_touched = true;
                    // Each press makes fresh handlers. Release removes scrollRunnable and
                    // nextDayRunnable through these same handlers.
                    scrollHandler = new Handler();
                    scrollHandler.postDelayed(scrollRunnable, 10);
                    textViewHandler = new Handler();
                    textViewHandler.postDelayed(textViewRunnable, 10);

                    nextViewHandler = new Handler();
                    nextViewHandler.postDelayed(nextDayRunnable, 50);
                    // A finger on the left half sends the time text to the right third, and a
                    // finger on the right half sends it to the left third.
                    if (mev.getX() < rootView.getWidth() / 2)
                    {
                        position = RIGHT_POSITION;
                    }
                    else
                    {
                        position = LEFT_POSITION;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!scrollTimePicker.isScrollable())
                    {
                        scrollTimePicker.setScrollingEnabled(true);
                    }
                    position = CENTER_POSITION;
                    time_view_touched = false;
                    scrollHandler.removeCallbacks(scrollRunnable);
                    clearSideGradients();
                    nextViewHandler.removeCallbacks(nextDayRunnable);
                    // Counts as a click only when the press lasted under 500 ms,
                    // CalendarFragment.clickDistance accepts the start and end points, and the
                    // press started horizontally over the centred time text.
                    if (System.currentTimeMillis() - pressStartTime < MAX_CLICK_DURATION &&
                            CalendarFragment.clickDistance(pressedX, pressedY, mev.getX(), mev.getY()) &&
                            isOnTimeText(pressedX))
                    {
                        showTimePickerDialogs();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    if (!scrollTimePicker.isScrollable())
                    {
                        // Event coordinates are relative to the marker, which has already moved,
                        // so adding how far its top has moved since the press gives the finger's y
                        // relative to where the marker started. Example: first_top 300, first_y
                        // 40, top now 350, event y 45 gives this_y = 95 and newTop = 355.
                        this_y = (int) mev.getY() + (params.topMargin - first_top);
                        this_x = (int) mev.getX();
                        int newTop = first_top + (this_y - first_y);
                        int mid_point = newTop + params.height / 2;
                        // The new top is taken only while the marker's midpoint stays within the
                        // root view's height. Otherwise the old margin is kept and set again.
                        if (mid_point >= 0 && mid_point <= rootView.getHeight())
                        {
                            params.topMargin = newTop;
                        }
                        timeView.setLayoutParams(params);
                        movedTimeView(params);

                        if (mev.getX() < rootView.getWidth() / 2)
                        {
                            position = RIGHT_POSITION;
                        }
                        else
                        {
                            position = LEFT_POSITION;
                        }
                    }
                    break;
                }
            }
            return true;
        }
    };
    public boolean time_view_touched;

    /**
     * Where the time text sits: centred, or on the left or right third of the root view.
     * textViewRunnable reads it.
     */
    private static final int CENTER_POSITION = 0;
    private static final int LEFT_POSITION = -1;
    private static final int RIGHT_POSITION = 1;
    private int position;

    /**
     * Builds the first dialog, offering the seven days starting today: today, tomorrow, and five
     * buttons labelled with the weekdays two to six days ahead. The first two of those five show
     * full names and the rest short ones. Example with today_index_ 5: dayButton shows weekday 0
     * and dayButton4 weekday 4. Every button goes to selectDayDialogListener, which reads the day
     * offset from the tag.
     */
    private void showTimePickerDialogs()
    {

        selectTimeDialog = new Dialog(context);
        selectTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectTimeDialog.setCanceledOnTouchOutside(true);
        selectTimeDialog.setContentView(R.layout.dialog_pick_time_and_day);

        ViewStub stub = (ViewStub) selectTimeDialog.findViewById(R.id.dialog_content);
        stub.setLayoutResource(R.layout.dialog_pick_day);
        View inflated = stub.inflate();
        final RelativeLayout backgroundLayout = (RelativeLayout) selectTimeDialog.findViewById(R.id.dialog_background);
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.off_white));

        Button todayButton = (Button) inflated.findViewById(R.id.today_button);
        setButtonDrawable(todayButton);
        todayButton.setOnClickListener(selectDayDialogListener);

        Button tomorrowButton = (Button) inflated.findViewById(R.id.tomorrow_button);
        setButtonDrawable(tomorrowButton);
        tomorrowButton.setOnClickListener(selectDayDialogListener);

        final Button dayButton = (Button) inflated.findViewById(R.id.zero_select);
        dayButton.setText(ZensarelApp.DISPLAY_WEEKDAYS[(today_index_ + 2) % 7]);
        dayButton.setOnClickListener(selectDayDialogListener);
        setButtonDrawable(dayButton);

        Button dayButton1 = (Button) inflated.findViewById(R.id.one_select);
        dayButton1.setText(ZensarelApp.DISPLAY_WEEKDAYS[(today_index_ + 3) % 7]);
        dayButton1.setOnClickListener(selectDayDialogListener);
        setButtonDrawable(dayButton1);

        Button dayButton2 = (Button) inflated.findViewById(R.id.two_select);
        dayButton2.setText(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[(today_index_ + 4) % 7]);
        dayButton2.setOnClickListener(selectDayDialogListener);
        setButtonDrawable(dayButton2);

        Button dayButton3 = (Button) inflated.findViewById(R.id.three_select);
        dayButton3.setText(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[(today_index_ + 5) % 7]);
        dayButton3.setOnClickListener(selectDayDialogListener);
        setButtonDrawable(dayButton3);

        Button dayButton4 = (Button) inflated.findViewById(R.id.four_select);
        dayButton4.setText(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[(today_index_ + 6) % 7]);
        dayButton4.setOnClickListener(selectDayDialogListener);
        setButtonDrawable(dayButton4);

        selectTimeDialog.show();
    }

    /**
     * Sets the middle label to current_day_ and the side labels to the days before and after it,
     * wrapping with % 7. Example: current_day_ 0 labels the sides with days 6 and 1. The previous
     * label hides on today's page and the next label on the last page (the day before today),
     * matching the limits in goToNextDay and nextDayRunnable. The marker's day text reads today or
     * the weekday name.
     */
    private void setDayButtonTextAndCalendarEvents()
    {
        today.setText(ZensarelApp.DISPLAY_WEEKDAYS[current_day_]);
        nextDay.setText(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[(current_day_ + 1) % 7]);
        prevDay.setText(ZensarelApp.DISPLAY_WEEKDAYS_SHORT[((current_day_ - 1) + 7) % 7]);

        if (today_index_ == current_day_)
        {
            prevDay.post(new Runnable()
            {
                @Override
                public void run()
                {
                    prevDay.setVisibility(View.INVISIBLE);
                }
            });
        }
        else
        {
            prevDay.post(new Runnable()
            {
                @Override
                public void run()
                {
                    prevDay.setVisibility(View.VISIBLE);
                }
            });
        }

        if (((current_day_ + 1) % 7) == today_index_)
        {
            nextDay.post(new Runnable()
            {
                @Override
                public void run()
                {
                    nextDay.setVisibility(View.INVISIBLE);
                }
            });
        }
        else
        {
            nextDay.post(new Runnable()
            {
                @Override
                public void run()
                {
                    nextDay.setVisibility(View.VISIBLE);
                }
            });
        }


        if (ZensarelApp.getTodaysIndex() == current_day_)
        {
            dayTextView.setText(R.string.today);
        }
        else
        {
            dayTextView.setText(ZensarelApp.DISPLAY_WEEKDAYS[current_day_]);
        }
    }

    private void setButtonDrawable(Button button)
    {
        ViewMethods.colorButtonFill(button, context);
    }

    private Handler nextViewHandler;
    /**
     * Runs every 50 ms while the marker is held. Each run with the finger within
     * MARGIN_THRESHOLD_PX of the right edge raises margin_counter_right, and the right gradient's
     * alpha by 255 / 16. On the 16th such run, about 800 ms, it pages forward. Example: a counter
     * of 8 gives alpha 127. The left edge works the same way backward. Neither side acts past the
     * week's last page or before today's page.
     */
    private Runnable nextDayRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposted first, so the early return below still keeps the loop going until release
            // removes it.
            nextViewHandler.postDelayed(nextDayRunnable, 50);
            if (((current_day_ + 1) % 7) != today_index_)
            {
                if (this_x > rootView.getWidth() - MARGIN_THRESHOLD_PX)
                {
                    margin_counter_right++;
                    gradientDrawableNext.setAlpha((int) (margin_counter_right / COUNT_THRESHOLD * 255));
                    if (margin_counter_right >= COUNT_THRESHOLD)
                    {
                        //We should change pages
                        margin_counter_right = 0;
                        pageToNext(false);
                    }
                    // Returning here skips the left-edge check while the finger is at the right
                    // edge.
                    return;
                }
                else
                {
                    margin_counter_right = 0;
                    gradientDrawableNext.setAlpha((int) (margin_counter_right / COUNT_THRESHOLD * 255));
                }
            }
            if (today_index_ != current_day_)
            {
                if (this_x < MARGIN_THRESHOLD_PX)
                {
                    margin_counter_left++;
                    gradientDrawablePrev.setAlpha((int) (margin_counter_left / COUNT_THRESHOLD * 255));
                    if (margin_counter_left >= COUNT_THRESHOLD)
                    {
                        //We should change pages
                        margin_counter_left = 0;
                        pageToNext(true);
                    }
                }
                else
                {
                    margin_counter_left = 0;
                    gradientDrawablePrev.setAlpha((int) (margin_counter_left / COUNT_THRESHOLD * 255));
                }
            }
        }
    };

    View.OnClickListener goToNextListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == nextDay)
            {
                pageToNext(false);
            }
            else if (v == prevDay)
            {
                pageToNext(true);
            }
        }
    };

    /**
     * Day d sits on page (d - today_index_) mod 7. Example: today_index_ 5 and current_day_ 6
     * (page 1) go forward to page 2 and backward to page 0. Adding 7 or 14 keeps the left operand
     * non-negative before %. used_dialog is cleared so that onPageSelected steps current_day_ for
     * the one-page move.
     */
    private void pageToNext(boolean backwards)
    {
        if (!backwards)
        {
            used_dialog = false;
            viewPager.setCurrentItem((current_day_ + 1 - today_index_ + 7) % 7, true);
        }
        else
        {
            used_dialog = false;
            viewPager.setCurrentItem((current_day_ - 1 - today_index_ + 14) % 7, true);
        }
    }

    /**
     * Tests only x, against the bounds the time text has when centred, which is where it sits
     * after release. Example with root width 900 and text width 120: 390 < x < 510.
     */
    private boolean isOnTimeText(float pressedX)
    {
        Log.i(TAG, "Pressed x: " + pressedX);
        return (pressedX > (rootView.getWidth() / 2 - timeTextView.getWidth() / 2) &&
                pressedX < (rootView.getWidth() / 2 + timeTextView.getWidth() / 2));
    }

    /**
     * Adds the page's scroll to the marker's midpoint to get a content position and converts that
     * to a slot. The slot is capped at 95, the last of 96 quarter-hour slots. It then updates the
     * text, passes the slot to the page's applyGaussianToTicks, and sets the colour. The slot is
     * stored in the static current_index, which the dialogs and the done button read.
     */
    public void movedTimeView(RelativeLayout.LayoutParams params)
    {
        current_index = computeIndexFromPixelLocation(params.topMargin + params.height / 2 + scrollTimePicker.getScrollY());
        if (current_index > 95)
        {
            current_index = 95;
        }
        timeTextView.setText(ZensarelApp.getTimeFromIndex(current_index));
        currentTimePickerBackgroundFragment.applyGaussianToTicks(current_index, params);
        colorTimeText(current_index);
    }

    /**
     * Same as movedTimeView but leaves the ticks alone. Used when the page changes under a still
     * marker, and when moveTimeViewToNewTime is asked not to tint.
     */
    public void movedTimeViewNoGaussian(RelativeLayout.LayoutParams params)
    {
        current_index = computeIndexFromPixelLocation(params.topMargin + params.height / 2 + scrollTimePicker.getScrollY());
        if (current_index > 95)
        {
            current_index = 95;
        }
        timeTextView.setText(ZensarelApp.getTimeFromIndex(current_index));
        colorTimeText(current_index);
    }

    /**
     * Bright white when the slot is marked in the day's schedule string (any char but '0') and is
     * not in the past. On today's page, slots before ZensarelApp.getCurrentIndex() count as past;
     * otherwise the text is red. Only these two colours are swapped, so any other text colour is
     * left alone. The day's string needs at least 96 chars.
     */
    private void colorTimeText(int current_index)
    {
        if (currentTimePickerBackgroundFragment.binary_schedule_array[current_day_].charAt(current_index) != '0' &&
                (currentTimePickerBackgroundFragment.day_index != today_index_ ||
                        current_index >= ZensarelApp.getCurrentIndex()))
        {
            if (timeTextView.getCurrentTextColor() == MONDAY_RED)
            {
                timeTextView.setTextColor(BRIGHT_WHITE);
            }
        }
        else
        {
            if (timeTextView.getCurrentTextColor() == BRIGHT_WHITE)
            {
                timeTextView.setTextColor(MONDAY_RED);
            }
        }
    }

    /**
     * Slot i covers midpoints from i * PX_SCALE + PX_SCALE / 2 up to one slot higher. Example with
     * PX_SCALE 30: midpoint 630 gives (630 - 15) / 30 = 20. Java division truncates toward zero,
     * so midpoints 0 to 44 all give slot 0.
     */
    private int computeIndexFromPixelLocation(int mid_vertical)
    {
        return (mid_vertical - PX_SCALE / 2) / PX_SCALE;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a ZensarelActivity, or the cast throws. onDetach hands the toolbar
        // title back.
        parentActivity = (ZensarelActivity) getActivity();
        parentActivity.setToolbarTitle(getString(R.string.select_a_time));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
    }

    /**
     * Steps current_day_ by one day, but refuses to go back from today or forward onto today
     * again, keeping it within the seven days starting today. Example with today_index_ 2: going
     * backward from 2 is refused, and going forward from 1 is refused. The three labels slide
     * toward their new places while fading. After 300 ms, when the slides end,
     * setDayButtonTextAndCalendarEvents relabels them for the new day.
     */
    private void goToNextDay(boolean backwards)
    {
        if (!(today_index_ == current_day_ && backwards) &&
                !(((current_day_ + 1) % 7) == today_index_ && !backwards))
        {
            current_day_ = backwards ? (current_day_ - 1 + 7) % 7 : (current_day_ + 1) % 7;

            if (backwards)
            {
                Animation todayAnimation = new TranslateAnimation(
                        0, nextDay.getX() - today.getX(), 0, nextDay.getY() - today.getY());
                todayAnimation.setDuration(300);
                // The label leaving the row moves 20 dp sideways and 40 dp down as it fades.
                Animation nextDayAnimation = new TranslateAnimation(
                        0, ZensarelApp.convertToPx(20, context), 0, ZensarelApp.convertToPx(40, context));
                nextDayAnimation.setDuration(300);
                Animation prevDayAnimation = new TranslateAnimation(
                        0, today.getX() - prevDay.getX(), 0, today.getY() - prevDay.getY());
                Log.d(TAG, "Today x: " + today.getX() + " today y: " + today.getY());
                Log.d(TAG, "Prev day x: " + prevDay.getX() + " prev day y: " + prevDay.getY());
                prevDayAnimation.setDuration(300);
                Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeAnimation.setDuration(350);
                AnimationSet todayAnimationSet = new AnimationSet(true);
                todayAnimationSet.addAnimation(todayAnimation);
                todayAnimationSet.addAnimation(fadeAnimation);
                today.startAnimation(todayAnimationSet);
                AnimationSet nextDayAnimationSet = new AnimationSet(true);
                nextDayAnimationSet.addAnimation(nextDayAnimation);
                nextDayAnimationSet.addAnimation(fadeAnimation);
                nextDay.startAnimation(nextDayAnimationSet);
                AnimationSet prevDayAnimationSet = new AnimationSet(true);
                prevDayAnimationSet.addAnimation(prevDayAnimation);
                prevDayAnimationSet.addAnimation(fadeAnimation);
                prevDay.startAnimation(prevDayAnimationSet);
            }
            else
            {
                Animation todayAnimation = new TranslateAnimation(
                        0, prevDay.getX() - today.getX(), 0, prevDay.getY() - today.getY());
                todayAnimation.setDuration(300);
                Log.d(TAG, "Today x: " + today.getX() + " today y: " + today.getY());
                Log.d(TAG, "Prev day x: " + prevDay.getX() + " prev day y: " + prevDay.getY());
                Animation prevDayAnimation = new TranslateAnimation(
                        0, -ZensarelApp.convertToPx(20, context), 0, ZensarelApp.convertToPx(40, context));
                prevDayAnimation.setDuration(300);
                Animation nextDayAnimation = new TranslateAnimation(
                        0, today.getX() - nextDay.getX(), 0, today.getY() - nextDay.getY());
                nextDayAnimation.setDuration(300);
                Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeAnimation.setDuration(350);
                AnimationSet todayAnimationSet = new AnimationSet(true);
                todayAnimationSet.addAnimation(todayAnimation);
                todayAnimationSet.addAnimation(fadeAnimation);
                today.startAnimation(todayAnimationSet);
                AnimationSet nextDayAnimationSet = new AnimationSet(true);
                nextDayAnimationSet.addAnimation(nextDayAnimation);
                nextDayAnimationSet.addAnimation(fadeAnimation);
                nextDay.startAnimation(nextDayAnimationSet);
                AnimationSet prevDayAnimationSet = new AnimationSet(true);
                prevDayAnimationSet.addAnimation(prevDayAnimation);
                prevDayAnimationSet.addAnimation(fadeAnimation);
                prevDay.startAnimation(prevDayAnimationSet);
            }
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setDayButtonTextAndCalendarEvents();
                }
            }, 300);
        }
    }

    public static final String TAG = "TIME_PICKER";
    private static final String START_IDX = "start_idx";
    private static final String DAY_IDX = "day_idx";
    /**
     * Sets the edge-zone sizes in scrollRunnable (NUM_TICKS / 8 and / 12 slots) and
     * DEFAULT_START_IDX.
     */
    public static final int NUM_TICKS = 48;
    private static final int MARGIN_THRESHOLD_DP = 40;
    private static int MARGIN_THRESHOLD_PX;
    private int margin_counter_right;
    private int margin_counter_left;
    /**
     * A double, so counter / COUNT_THRESHOLD gives a fraction for the gradient alpha instead of
     * integer 0.
     */
    private static final double COUNT_THRESHOLD = 16.0;
    /**
     * Static and shared by every instance. onCreate resets both for each new fragment.
     */
    public static int today_index_ = ZensarelApp.getTodaysIndex();
    public static int current_day_ = ZensarelApp.getTodaysIndex();
    /**
     * Last computed slot, 0 to 95. Being static, it outlives a fragment and is shared between
     * instances.
     */
    private static int current_index;
    private static final int MAX_CLICK_DURATION = 500;
    private long pressStartTime;
    private float pressedX;
    private float pressedY;
    public static int BRIGHT_WHITE;
    public static int MONDAY_RED;
    public static int DEFAULT_START_IDX = NUM_TICKS - 1;
    /**
     * Pixel height of one slot, converted from DP_SCALE dp in onCreateView.
     */
    public static int PX_SCALE;
    public static int DP_SCALE = 11;
    /**
     * One entry per page, read by page index. Readers here skip null entries.
     */
    public TimePickerBackgroundFragment[] timePickerBackgroundFragments =
            new TimePickerBackgroundFragment[7];

    /**
     * Drag state. first_y and first_top are the press's y within the marker and the marker's top
     * margin at that time. this_x is the finger's latest x, which nextDayRunnable checks against
     * the edges.
     */
    int this_y;
    int this_x;
    int first_y;
    int first_top;
    /**
     * Page shown before the latest onPageSelected. Comparing it with the new page decides whether
     * current_day_ steps.
     */
    private int previously_selected = 0;

    /**
     * True only while the day dialog's setCurrentItem call runs.
     */
    private boolean used_dialog = false;

    private View.OnClickListener selectDayDialogListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the day's offset from today. Example: today_index_ 5 and tag 3 give
            // current_day_ 1.
            int tag = Integer.parseInt(v.getTag().toString());
            Log.i(TAG, "View tag: " + tag);
            current_day_ = (today_index_ + tag) % 7;

            // Set before setCurrentItem so onPageSelected sees that current_day_ is already
            // updated and does not step it again. It is cleared after the call, since choosing the
            // page already shown calls no onPageSelected.
            used_dialog = true;
            viewPager.setCurrentItem((current_day_ - today_index_ + 7) % 7, true);
            used_dialog = false;
            setDayButtonTextAndCalendarEvents();

            // The day dialog is replaced by the time dialog, whose heading names the chosen day.
            selectTimeDialog.cancel();
            selectTimeDialog = new Dialog(context);
            selectTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectTimeDialog.setCanceledOnTouchOutside(true);
            selectTimeDialog.setContentView(R.layout.dialog_pick_time_and_day);

            TextView dialogStatusTextView = (TextView) selectTimeDialog.findViewById(R.id.dialog_status_text);
            dialogStatusTextView.setText(ZensarelApp.DISPLAY_WEEKDAYS[current_day_] + " at ");

            final RelativeLayout backgroundLayout = (RelativeLayout) selectTimeDialog.findViewById(R.id.dialog_background);
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.off_white));

            ViewStub stub = (ViewStub) selectTimeDialog.findViewById(R.id.dialog_content);
            stub.setLayoutResource(R.layout.dialog_pick_time);
            View inflated = stub.inflate();

            // The hour ring is tinted at alpha 200. The hour bubbles start transparent, and
            // setSelectedHourButton fills the chosen one with the darker colour.
            RelativeLayout hourCircle = (RelativeLayout) inflated.findViewById(R.id.hour_circle);
            GradientDrawable gradientDrawable = (GradientDrawable) hourCircle.getBackground();
            gradientDrawable.setAlpha(200);
            gradientDrawable.setColor(ZensarelActivity.TODAYS_COLOR);

            // Index i holds the button for hour i on a twelve-hour clock, with twelve at index 0,
            // matching hour_index below.
            int[] ids = {R.id.twelve_select, R.id.one_select, R.id.two_select, R.id.three_select,
                    R.id.four_select, R.id.five_select, R.id.six_select, R.id.seven_select,
                    R.id.eight_select, R.id.nine_select, R.id.ten_select, R.id.eleven_select};
            for (int id : ids)
            {
                Button timeBubble = (Button) inflated.findViewById(id);
                timeBubble.setOnClickListener(selectHourDialogListener);
                GradientDrawable bubbleDrawable = (GradientDrawable) timeBubble.getBackground();
                bubbleDrawable.setColor(getResources().getColor(R.color.transparent));
            }

            int[] minute_ids = {R.id.zero_select, R.id.fifteen_select, R.id.thirty_select, R.id.fourtyfive_select};
            for (int id : minute_ids)
            {
                Button minuteBubble = (Button) inflated.findViewById(id);
                minuteBubble.setOnClickListener(selectMinuteDialogListener);
                GradientDrawable bubbleDrawable = (GradientDrawable) minuteBubble.getBackground();
                bubbleDrawable.setAlpha(200);
                bubbleDrawable.setColor(ZensarelActivity.TODAYS_COLOR);
            }

            amButton = (Button) inflated.findViewById(R.id.am_select);
            amButton.setOnClickListener(selectAmListener);
            pmButton = (Button) inflated.findViewById(R.id.pm_select);
            pmButton.setOnClickListener(selectPmListener);

            // Presets the dialog from current_index, at four slots per hour. Example: 57 gives
            // hour_index 14 - 12 = 2, minute button 57 % 4 = 1 (fifteen_select), and PM since 57
            // >= 48. Calling the listeners directly sets dialogHour, dialogMinute, amPm and the
            // highlights as a tap would.
            int hour_index = current_index / 4;
            if (hour_index >= 12)
            {
                hour_index -= 12;
            }
            selectHourDialogListener.onClick(inflated.findViewById(ids[hour_index]));
            selectMinuteDialogListener.onClick(inflated.findViewById(minute_ids[current_index % 4]));
            if (current_index < 48)
            {
                selectAmListener.onClick(amButton);
            }
            else
            {
                selectPmListener.onClick(pmButton);
            }

            TextView timeTextView = (TextView) inflated.findViewById(R.id.clock_time);
            timeTextView.setText(dialogHour + ":" + dialogMinute + " " + amPm);

            Button doneButton = (Button) inflated.findViewById(R.id.done_button);
            doneButton.setOnClickListener(dialogDoneListener);

            selectTimeDialog.show();
            // The hour line joins the centres of the clock text and the bubble, which are known
            // only once the shown dialog is laid out, so the preset hour is selected again then.
            final View presetHourBubble = inflated.findViewById(ids[hour_index]);
            hourCircle.post(new Runnable()
            {
                @Override
                public void run()
                {
                    selectHourDialogListener.onClick(presetHourBubble);
                }
            });
        }
    };

    /**
     * Parts of the dialog's clock text, rewritten by the listeners on each tap. dialogDoneListener
     * parses dialogMinute, which the minute preset replaces before done can be pressed.
     */
    private String dialogHour = "";
    private String dialogMinute = "--";
    private String amPm = "";

    private View.OnClickListener dialogDoneListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Turns the dialog choice back into a slot: the hour (0 for twelve) times 4, plus the
            // minute tag divided by 15, plus 48 for PM. Example: hour 2, minute 15 and PM give 8 +
            // 1 + 48 = 57.
            int new_time_idx = dialog_hour_selected * 4 + Integer.parseInt(dialogMinute) / 15;
            if (pm_selected)
            {
                new_time_idx += 48;
            }
            moveTimeViewToNewTime(new_time_idx, true);
            selectTimeDialog.dismiss();
        }
    };

    /**
     * Scrolls the page so the target slot sits near mid-screen, then animates the marker to the
     * slot over 150 ms, recomputing the time on each frame. The work is posted to the scroll
     * view's queue, so the root height and scroll offset are read only when it runs.
     */
    public void moveTimeViewToNewTime(final int new_time_idx, final boolean apply_gaussian)
    {
        Log.i(TAG, "New time idx: " + new_time_idx);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
        // The marker top in content pixels that puts its midpoint at idx * PX_SCALE + PX_SCALE,
        // which computeIndexFromPixelLocation maps back to idx. Example with PX_SCALE 30, height
        // 60 and idx 20: 600 + 30 - 30 = 600, so the midpoint is 630, which is slot 20.
        int new_scroll_midpoint = PX_SCALE * new_time_idx + PX_SCALE - params.height / 2;
        Log.i(TAG, "New scroll midpoint: " + new_scroll_midpoint);
        final int final_scroll_midpoint = new_scroll_midpoint;
        scrollTimePicker.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!apply_gaussian)
                {
                    scrollTimePicker.apply_gaussian = false;
                }
                // Puts the marker's target top at half the root height and aligns the neighbour
                // pages. The new margin is read after scrolling, from the scroll view's actual
                // offset, so the marker lands on the slot wherever the scroll ends up.
                scrollTimePicker.scrollTo(0, final_scroll_midpoint - rootView.getHeight() / 2);
                scrollImmediateViews(viewPager.getCurrentItem(), final_scroll_midpoint - rootView.getHeight() / 2);
                final int old_top_margin = params.topMargin;
                final int new_top_margin = getNewTopMarginForTimeIdx(new_time_idx, params);
                Log.i(TAG, "Top margins: " + old_top_margin + ", " + new_top_margin);
                Animation anim = new Animation()
                {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t)
                    {
                        params.topMargin = (int) (old_top_margin + (new_top_margin - old_top_margin) * interpolatedTime);
                        timeView.setLayoutParams(params);
                        if (apply_gaussian)
                        {
                            movedTimeView(params);
                        }
                        else
                        {
                            movedTimeViewNoGaussian(params);
                        }
                    }
                };
                anim.setDuration(150);
                timeView.startAnimation(anim);
            }
        });
    }

    /**
     * Screen top margin for the slot: its content position less the page's current scroll.
     */
    private int getNewTopMarginForTimeIdx(int new_time_idx, RelativeLayout.LayoutParams params)
    {
        int new_top_margin = PX_SCALE * new_time_idx + PX_SCALE - params.height / 2 - scrollTimePicker.getScrollY();
        return new_top_margin;
    }

    /**
     * Highlights the tapped hour and records its tag, mapping twelve to 0 for the slot formula. It
     * refreshes the clock text and replaces the previous line with one from the clock text's
     * centre to the bubble's centre. The bubble and the text are then brought in front of the new
     * line.
     */
    private View.OnClickListener selectHourDialogListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setSelectedHourButton((Button) v);
            dialogHour = v.getTag() + "";

            dialog_hour_selected = Integer.parseInt(dialogHour);
            if (dialog_hour_selected == 12)
            {
                dialog_hour_selected = 0;
            }

            TextView dialogStatusTextView = (TextView) selectTimeDialog.findViewById(R.id.clock_time);
            dialogStatusTextView.setText(dialogHour + ":" + dialogMinute + " " + amPm);
            RelativeLayout hourCircle = (RelativeLayout) selectTimeDialog.findViewById(R.id.hour_circle);
            if (drawLineView != null)
            {
                hourCircle.removeView(drawLineView);
            }
            drawLineView = new DrawLineView(context, ZensarelActivity.TODAYS_COLOR, dialogStatusTextView.getX() + dialogStatusTextView.getWidth() / 2,
                    v.getX() + v.getWidth() / 2, dialogStatusTextView.getY() + dialogStatusTextView.getHeight() / 2,
                    v.getY() + v.getHeight() / 2);
            hourCircle.addView(drawLineView);
            v.bringToFront();
            dialogStatusTextView.bringToFront();

            hourCircle.invalidate();
        }
    };

    /**
     * Highlights the tapped minute and keeps its tag as dialogMinute for the slot formula.
     */
    private View.OnClickListener selectMinuteDialogListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setSelectedMinuteButton((Button) v);
            dialogMinute = v.getTag() + "";
            TextView dialogStatusTextView = (TextView) selectTimeDialog.findViewById(R.id.clock_time);
            dialogStatusTextView.setText(dialogHour + ":" + dialogMinute + " " + amPm);
        }
    };

    /**
     * The chosen half gets the darker colour at full alpha and the other half the normal colour at
     * alpha 200. pm_selected decides whether done adds 48 slots.
     */
    private View.OnClickListener selectAmListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            GradientDrawable bubbleDrawablePm = (GradientDrawable) pmButton.getBackground();
            bubbleDrawablePm.setAlpha(200);
            bubbleDrawablePm.setColor(ZensarelActivity.TODAYS_COLOR);
            GradientDrawable bubbleDrawableAm = (GradientDrawable) amButton.getBackground();
            bubbleDrawableAm.setAlpha(255);
            bubbleDrawableAm.setColor(ZensarelActivity.TODAYS_DARKER_COLOR);
            pm_selected = false;
            amPm = "AM";
            TextView dialogStatusTextView = (TextView) selectTimeDialog.findViewById(R.id.clock_time);
            dialogStatusTextView.setText(dialogHour + ":" + dialogMinute + " " + amPm);
        }
    };

    private View.OnClickListener selectPmListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            GradientDrawable bubbleDrawablePm = (GradientDrawable) pmButton.getBackground();
            bubbleDrawablePm.setAlpha(255);
            bubbleDrawablePm.setColor(ZensarelActivity.TODAYS_DARKER_COLOR);
            GradientDrawable bubbleDrawableAm = (GradientDrawable) amButton.getBackground();
            bubbleDrawableAm.setAlpha(200);
            bubbleDrawableAm.setColor(ZensarelActivity.TODAYS_COLOR);
            pm_selected = true;
            amPm = "PM";
            TextView dialogStatusTextView = (TextView) selectTimeDialog.findViewById(R.id.clock_time);
            dialogStatusTextView.setText(dialogHour + ":" + dialogMinute + " " + amPm);
        }
    };

    /**
     * Without start arguments, the choice starts a new plan. The friend picker is added over the
     * container on the back stack, and the bottom view is replaced by a plan invitation for the
     * same day and slot. With arguments, the choice goes to mCallbacks and the picker is left by a
     * back press.
     */
    private View.OnClickListener doneOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (start_with_current_time)
            {
                FragmentManager fragmentManager = parentActivity.getFragmentManager();
                //Add friend picker fragment to add-back stack
                Fragment friendPickerFragment = FriendPickerFragment.newInstance(current_day_, current_index);
                fragmentManager.beginTransaction().
                        add(R.id.container, friendPickerFragment).addToBackStack(TAG).commit();
                //Show the plan invitation in the bottom view
                Fragment bottomView = PlanInvitationFragment.newInstance(current_day_, current_index, false);
                fragmentManager.beginTransaction().replace(R.id.bottom_view, bottomView).commit();
                parentActivity.showBottomView();
            }
            else
            {
                mCallbacks.onDoneSelected(current_day_, current_index);
                parentActivity.onBackPressed();
            }
        }
    };

    /**
     * Only one hour bubble is filled at a time, because the previous one returns to transparent.
     */
    private void setSelectedHourButton(Button button)
    {
        if (selectedHourButton != null)
        {
            GradientDrawable bubbleDrawable = (GradientDrawable) selectedHourButton.getBackground();
            bubbleDrawable.setColor(getResources().getColor(R.color.transparent));
        }
        selectedHourButton = button;
        GradientDrawable bubbleDrawable = (GradientDrawable) selectedHourButton.getBackground();
        bubbleDrawable.setColor(ZensarelActivity.TODAYS_DARKER_COLOR);
    }

    /**
     * Minute bubbles instead return to the normal colour at alpha 200, since they are never
     * transparent.
     */
    private void setSelectedMinuteButton(Button button)
    {
        if (selectedMinuteButton != null)
        {
            GradientDrawable bubbleDrawable = (GradientDrawable) selectedMinuteButton.getBackground();
            bubbleDrawable.setAlpha(200);
            bubbleDrawable.setColor(ZensarelActivity.TODAYS_COLOR);
        }
        selectedMinuteButton = button;
        GradientDrawable bubbleDrawable = (GradientDrawable) selectedMinuteButton.getBackground();
        bubbleDrawable.setAlpha(255);
        bubbleDrawable.setColor(ZensarelActivity.TODAYS_DARKER_COLOR);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "onPause");
    }
}
