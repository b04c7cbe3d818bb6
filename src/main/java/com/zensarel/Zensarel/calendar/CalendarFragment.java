/*
 * Shows one weekday as a scrollable column of 96 quarter-hour slots. It draws synced events and
 * user-entered busy blocks on that column and lets the user add, move, resize and delete the
 * entered blocks. The times array is the shared occupancy map: drawBlock marks it,
 * setAdjustedTopMarginAndHeight reads it to fit a block into free slots, and each drag, resize or
 * delete first clears the block's own slots and then marks the new ones. A tap on the empty column
 * creates a block and a tap on a block selects it; selection attaches blockListener for dragging
 * and adds bubble views whose listeners resize or delete. onAttach runs before onCreateView, which
 * the fragment lifecycle ensures, because displayEvents reads parentActivity's colours.
 */
package com.zensarel.Zensarel.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.LockableScrollView;

import java.util.ArrayList;

/**
 * Fragment holding one day's calendar; weekday_num from its arguments picks that day's strings in
 * CalendarActivity.SYNCED_SCHEDULE and ENTERED_SCHEDULE.
 */
public class CalendarFragment extends Fragment {

    /**
     * Height of one quarter-hour slot in dp. An hour row is four of these, so with 24 dp an hour
     * is 96 dp tall.
     */
    public static int DP_SCALE = 24;
    /**
     * Width in dp left uncovered on the right of every block; taps in that strip do not create
     * blocks.
     */
    public static int DP_MARGIN = 85;

    public static int BORDER_WIDTH_PX; // Gets set in onCreateView()
    public static int BORDER_WIDTH = 2; // Border width in DP

    /**
     * Pixel values of DP_SCALE and DP_MARGIN, set in onCreateView. Every slot-to-pixel conversion
     * in this class multiplies or divides by PX_SCALE.
     */
    private static int PX_SCALE;
    private static int PX_MARGIN;

    /**
     * Bubble radii in dp; the pixel versions below are the ones the layout code uses, converted in
     * onCreateView.
     */
    public static int DP_BUBBLE_RADIUS = 15;
    public static int DP_DELETE_RADIUS = 20;
    private static int BUBBLES_RADIUS;
    private static int DELETE_BUBBLE_RADIUS;

    /**
     * 10 dp in px. Hour labels are lifted this far above their hour line, and the synced-event
     * label and the initial scroll also use it as an offset.
     */
    private static int NEGATIVE_TOP;

    /**
     * Set true on every ACTION_DOWN of the column; the delayed click runnable acts only while it
     * is true. Being static, it is shared by all instances.
     */
    public static boolean isOnClick = false;
    public static final int MAX_CLICK_DURATION = 1000; // in ms
    public static final int MAX_CLICK_DISTANCE = 5; // in px

    private static final String TAG = "CalendarFragment";

    private View rootView;
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Bundle key for the day index passed to newInstance.
     */
    private static final String WEEKDAY_NUM = "weekday_num";
    private static final String SCROLL_Y = "sroll_y";
    /**
     * Index into the schedule arrays of CalendarActivity; stays 0 when no arguments are set.
     */
    private int weekday_num;
    private LockableScrollView scrollCalendar;
    private RelativeLayout calendarParent;
    private LinearLayout calendar;
    private CalendarActivity parentActivity;

    /**
     * Block opacity when unselected (255 * 0.55 = 140) and when selected (255 * 0.8 = 204).
     */
    private float alpha = 0.55f;
    private float select_alpha = 0.8F;

    /**
     * Every block drawBlock has added, entered or synced, in drawing order.
     */
    private ArrayList<View> scheduleBlocks = new ArrayList<View>();

    /**
     * Occupancy of the day's slots: index 0 is 12:00 AM, 4 is 1:00 AM, 95 is 11:45 PM. True means
     * a block covers the slot.
     */
    private boolean[] times = new boolean[96];

    /**
     * Current selection. view_is_selected and selectedView are set and cleared together by
     * setViewSelected, removeSelectedView and the delete animation.
     */
    private boolean view_is_selected = false;
    private View selectedView = null;

    /**
     * True while the top resize bubble is being dragged; blockListener ignores ACTION_MOVE then,
     * as it does for the bottom one.
     */
    private boolean top_bubble_is_selected = false;
    private View topBubbleView = null;

    private boolean bottom_bubble_is_selected = false;
    private View bottomBubbleView = null;

    /**
     * Delete bubble shown on the selected block. It is null when not shown, and
     * addBubblesToSelectedView checks that to avoid adding it twice.
     */
    private ImageView deleteBubbleView = null;

    // Variables for moving selected blocks
    int first_y, this_y, first_top;
    /**
     * Start time and position of the latest press, shared by calendarListener and blockListener to
     * tell a tap from a drag.
     */
    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    /**
     * Set on a bubble's ACTION_DOWN and cleared by any ACTION_MOVE, so on ACTION_UP it tells a tap
     * on a bubble from a resize.
     */
    boolean is_clicking_block = false;

    /**
     * Creates the fragment for one day, passing weekday_num through the arguments Bundle so that
     * onCreate reads it back, also when the system recreates the fragment.
     */
    public static CalendarFragment newInstance(int weekday_num) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putInt(WEEKDAY_NUM, weekday_num);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to re-instantiate the fragment;
     * newInstance supplies the day.
     */
    public CalendarFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments weekday_num keeps its default of 0.
        if (getArguments() != null) {
            weekday_num = getArguments().getInt(WEEKDAY_NUM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        context = rootView.getContext();
        // These fields are static, so each onCreateView overwrites them for all instances, with
        // the same values on one device.
        NEGATIVE_TOP = ZensarelApp.convertToPx(10, context);
        BORDER_WIDTH_PX = ZensarelApp.convertToPx(BORDER_WIDTH, context);

        scrollCalendar = (LockableScrollView) rootView.findViewById(R.id.scroll_calendar);
        calendarParent = (RelativeLayout) rootView.findViewById(R.id.calendar_parent);
        calendar = (LinearLayout) calendarParent.findViewById(R.id.calendar);

        // Clears whatever the layout file put in the column before the 24 hour rows are added.
        calendar.removeAllViews();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One hour_item row per hour, stacked in the LinearLayout, forms the grid; the labels are
        // placed separately in calendarParent.
        for (int i = 0; i < 24; i++) {
            calendar.addView(layoutInflater.inflate(R.layout.hour_item, calendar, false), i);

            final int index = i; // Needed so that "i" is accessible inside the runnable below
            // Posted rather than run now: the label margin needs PX_SCALE, which is assigned
            // further down this method, and posted runnables run only after onCreateView returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout timeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.hour_text, calendarParent, false);
                    // Labels are inserted from child position 1 on, in posting order, so the child
                    // at position 0 stays first.
                    calendarParent.addView(timeLayout, index + 1);
                    TextView time = (TextView) timeLayout.findViewById(R.id.time_view);
                    time.setText(getTime(index));

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeLayout.getLayoutParams();
                    // Example with PX_SCALE 48 and NEGATIVE_TOP 20: hour 3 goes to 3 * 48 * 4 - 20
                    // = 556 px. Hour 0 would get -20, so it is pinned to 0.
                    layoutParams.topMargin = index * PX_SCALE * 4 - NEGATIVE_TOP;
                    if (index == 0) {
                        layoutParams.topMargin = 0;
                    }
                    timeLayout.setLayoutParams(layoutParams);
                }
            });
        }

        // Posted, so it runs after onCreateView returns and PX_SCALE is set. It scrolls to 8:00
        // AM, 8 hours of 4 slots, raised by NEGATIVE_TOP like the label there.
        scrollCalendar.post(new Runnable() {
            @Override
            public void run() {
                scrollCalendar.scrollTo(0, 8 * PX_SCALE * 4 - NEGATIVE_TOP);
            }
        });

        // Convert size constants to px
        PX_SCALE = ZensarelApp.convertToPx(DP_SCALE, context);
        PX_MARGIN = ZensarelApp.convertToPx(DP_MARGIN, context);
        BUBBLES_RADIUS = ZensarelApp.convertToPx(DP_BUBBLE_RADIUS, context);
        DELETE_BUBBLE_RADIUS = ZensarelApp.convertToPx(DP_DELETE_RADIUS, context);

        times = new boolean[96]; // 96 quarter-hour blocks in 24 hours, all initialized to false.

        // Synced events are drawn first, so their slots are already marked in times when the
        // entered blocks are fitted around them by drawBlock.
        displayEvents(CalendarActivity.SYNCED_SCHEDULE[weekday_num], false);
        displayEvents(CalendarActivity.ENTERED_SCHEDULE[weekday_num], true);

        // Touches on the hour column go to calendarListener, which turns taps into new blocks.
        calendar.setOnTouchListener(calendarListener);

        return rootView;
    }

    /*
     * Returns a string representing the 96 quarter-hour slots of the day where "1" is a slot the user is available,
     * and "0" is a slot the user is not available.
     */
    public String getBinaryDaySchedule() {
        StringBuilder stringBuilder = new StringBuilder();
        // One character per slot in slot order: a slot covered by any block, synced or entered,
        // becomes '0' and a free slot '1', the encoding displayEvents reads. Example: blocks only
        // on slots 0-3 give four zeros followed by 92 ones.
        for (int i = 0; i < times.length; i++) {
            if (times[i]) {
                stringBuilder.append('0');
            } else {
                stringBuilder.append('1');
            }
        }
        return stringBuilder.toString();
    }

    /*
     * Takes in a position y and snaps it to the nearest 15-minute position.
     */
    public int snapIntToDpScale(int y) {
        // Rounds to the nearest multiple of PX_SCALE, in pixels, halves rounding up. Example with
        // PX_SCALE 48: 70 gives (70 + 24) / 48 = 1, so 48, and 72 gives 2, so 96. Dividing the
        // result by PX_SCALE gives a slot index.
        return ((y + PX_SCALE / 2) / PX_SCALE) * PX_SCALE;
    }

    /**
     * Returns a multiple of two slots, used as the start of a tapped block. Only half a slot is
     * added before dividing by two slots, so y from 1.5 up to just under 3.5 slots maps to 2
     * slots. Example with PX_SCALE 48: 70 gives 94 / 96 = 0, and 72 gives 96 / 96 = 1, so 96.
     */
    public int snapIntToThirtyMinuteScale(int y) {
        return ((y + PX_SCALE / 2) / (PX_SCALE * 2)) * PX_SCALE * 2;
    }

    /**
     * Label for hour i, 0 to 23, in 12-hour form. Example: 0 gives 12:00 AM, 12 gives 12:00 PM, 13
     * gives 1:00 PM.
     */
    public static String getTime(int i) {
        String hours;
        String ampm;
        if (i >= 12) {
            i -= 12;
            hours = String.valueOf(i == 0 ? 12 : i);
            ampm = " PM";
        } else {
            hours = String.valueOf(i == 0 ? 12 : i);
            ampm = " AM";
        }
        return hours + ":00" + ampm;
    }

    /**
     * Handles touches on the hour column: a tap creates a block at the tapped half hour or clears
     * the selection, and moves are only logged.
     */
    View.OnTouchListener calendarListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Masking with ACTION_MASK strips the pointer index, so multi-touch events still match
            // these cases.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    Log.i(TAG, "ACTION DOWN");

                    // Records when and where the press began; ACTION_UP compares against these
                    // values to decide whether the touch was a tap.
                    pressStartTime = System.currentTimeMillis();
                    pressedX = ev.getX();
                    pressedY = ev.getY();

                    isOnClick = true;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    Log.i(TAG, "ACTION DONE");

                    // A tap needs under 1000 ms and under 5 px of movement. With nothing selected
                    // it must also start left of the PX_MARGIN strip; with a block selected a tap
                    // anywhere counts, and it deselects.
                    long pressDuration = System.currentTimeMillis() - pressStartTime;
                    if (pressDuration < MAX_CLICK_DURATION && clickDistance(pressedX, pressedY, ev.getX(), ev.getY())
                            && ((selectedView == null && pressedX < calendar.getWidth() - PX_MARGIN) || selectedView != null)) {

                        Handler handler = new Handler();
                        // The click is acted on 50 ms later, and only if isOnClick is still true
                        // then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isOnClick) {
                                    Log.i(TAG, "onClick");

                                    if (view_is_selected) {
                                        removeSelectedView();
                                    } else {
                                        // New blocks start on a half-hour slot and are one hour (4
                                        // slots) tall before being fitted into free time.
                                        // drawBlock may return null, and setViewSelected ignores
                                        // null. A tap just before midnight snaps to 96, past the
                                        // last slot, so such a block starts at 94.
                                        View createdBlock = drawBlock(parentActivity.color_today, parentActivity.darker_color_today, Math.min(snapIntToThirtyMinuteScale((int) pressedY) / PX_SCALE, 94), 4, true);
                                        setViewSelected(createdBlock);
                                    }

                                    // Redraws calendarParent after the block was added or the
                                    // selection cleared.
                                    calendarParent.invalidate();
                                }
                            }
                        }, 50);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    Log.i(TAG, "ACTION_MOVE");
                    break;
                }
            }
            // Returning true consumes ACTION_DOWN, which makes the framework send this listener
            // the rest of the gesture, including ACTION_UP.
            return true;
        }
    };

    /**
     * Returns true when the two points are less than MAX_CLICK_DISTANCE px apart in straight-line
     * distance. Example: dx 3 and dy 4 give exactly 5, which is not less than 5, so false.
     */
    public static boolean clickDistance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        Log.i(TAG, "Distance in PX: " + distanceInPx + " Max click distance: " + MAX_CLICK_DISTANCE);
        return distanceInPx < MAX_CLICK_DISTANCE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached for its day colours. The cast requires the host activity to be a CalendarActivity
        // and throws ClassCastException otherwise.
        parentActivity = (CalendarActivity) getActivity();
    }

    /*
     * @param schedule indicates which events to display
     * @param entered determines whether the schedule shows blocks entered manually by the user, or synced calendar events. Manual blocks can be edited; synced blocks cannot.
     */
    private void displayEvents(String schedule, boolean entered) {
        Log.d(TAG, String.valueOf(schedule));
        // A null schedule draws nothing, but the parent is still invalidated.
        if (schedule != null) {
            int block_color;
            int border_color;
            // Entered blocks take the day's colours from the activity; synced blocks are grey.
            if (entered) {
                block_color = parentActivity.color_today;
                border_color = parentActivity.darker_color_today;
            } else {
                block_color = getResources().getColor(R.color.dark_grey);
                border_color = getResources().getColor(R.color.asbestos);
            }

            int block_count = 0;

            // Each run of consecutive '0' characters becomes one block and any other character
            // ends the run. Example: for 1100011 the '1' at index 5 closes a run of 3, drawing a
            // block at slot 5 - 3 = 2 with height 3.
            for (int i = 0; i < schedule.length(); i++) {
                if (schedule.charAt(i) == '0') {
                    block_count++;
                } else {
                    if (block_count > 0) {
                        drawBlock(block_color, border_color, i - block_count, block_count, entered);
                    }
                    block_count = 0;
                }
            }

            // If the last block goes to the end of the day
            if (block_count > 0) {
                // The schedule is expected to have 96 characters; a run still open at the end is
                // placed so that it ends at slot 96.
                drawBlock(block_color, border_color, 96 - block_count, block_count, entered);
            }
        }
        calendarParent.invalidate();
    }

    /**
     * Adds one block view covering block_height slots from slot top_margin after fitting it into
     * free slots, marks those slots in times and returns the view, or null when fitting leaves no
     * room. top_margin must lie within 0 to 95, since the fitting step reads times[top_margin].
     */
    private View drawBlock(int block_color, int border_color, int top_margin, int block_height, boolean entered) {
        // One-element arrays serve as in/out parameters for setAdjustedTopMarginAndHeight, which
        // can change both values.
        int[] topMargin = new int[1];
        int[] blockHeight = new int[1];
        topMargin[0] = top_margin;
        blockHeight[0] = block_height;
        setAdjustedTopMarginAndHeight(topMargin, blockHeight);
        top_margin = topMargin[0];
        block_height = blockHeight[0];

        // Height 0 means the start slot was taken and no free slot was found above or below it;
        // nothing is drawn or marked then.
        if (block_height == 0) {
            return null;
        }

        Log.i(TAG, "Block color: " + block_color + " Top margin section: " + top_margin + " Block height: " + block_height);

        View block = new View(context);
        block.setBackgroundResource(R.drawable.cornered_border);
        // Mutated so this block's colours and alpha are its own, not shared with other blocks.
        GradientDrawable gradientDrawable = (GradientDrawable) block.getBackground().mutate();
        gradientDrawable.setStroke(BORDER_WIDTH_PX, border_color);
        gradientDrawable.setColor(block_color);
        gradientDrawable.setAlpha((int) (255 * alpha));

        // Layout is in pixels: slot 10 with height 4 and PX_SCALE 48 gives topMargin 480 and
        // height 192. The right margin leaves the PX_MARGIN strip uncovered.
        RelativeLayout.LayoutParams params_block = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, block_height * PX_SCALE);
        params_block.topMargin = top_margin * PX_SCALE;
        params_block.rightMargin = PX_MARGIN;

        calendarParent.addView(block, params_block);

        // Entered blocks become selectable. Synced blocks only clear the selection when tapped,
        // and they get a white label.
        if (entered) {
            block.setOnClickListener(selectBlockClickListener);
        } else {
            block.setOnClickListener(tapSyncedBlockListener);

            // Code for adding the synced event label
            TextView textView = new TextView(context);
            textView.setText(getResources().getString(R.string.synced_event_text));
            textView.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The label sits NEGATIVE_TOP / 2 below the block's top edge and NEGATIVE_TOP in from
            // the left.
            textViewParams.topMargin = top_margin * PX_SCALE + NEGATIVE_TOP / 2;
            textViewParams.leftMargin = NEGATIVE_TOP;
            calendarParent.addView(textView, textViewParams);
        }

        scheduleBlocks.add(block);

        // Set "times" to true within this block's range
        for (int i = top_margin; i < top_margin + block_height && i < 96; i++) {
            Log.d(TAG, "Top margin: " + top_margin + " Block height: " + block_height);
            times[i] = true;
        }

        return block;
    }

    /**
     * A tap on an entered block selects it; if a block is already selected, the tap only clears
     * that selection, as setViewSelected does.
     */
    public View.OnClickListener selectBlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewSelected(v);
        }
    };

    // When delete button is tapped
    public View.OnClickListener deleteBlockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (view_is_selected && selectedView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
                // Converts the pixel layout back to slots: the top snaps to the nearest slot and
                // the height is floored. Example with PX_SCALE 48: topMargin 470 and height 192
                // give slot 10 and height 4.
                int top_margin = snapIntToDpScale(params.topMargin) / PX_SCALE;
                int block_height = params.height / PX_SCALE;

                // The slots are freed before the shrink animation starts, not when it ends.
                for (int i = top_margin ; i < top_margin + block_height && i < 96; i++) {
                    Log.d(TAG, "Top margin: " + top_margin + " Block height: " + block_height);
                    times[i] = false;
                }
                // Removes all three bubbles, so none stays on screen while the block shrinks.
                removeBubblesFromView(false);

                final int original_height = params.height;
                // Shrinks the block's height from original_height to 0 over 125 ms; the null check
                // covers selectedView being cleared while the animation still runs.
                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (selectedView != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
                            params.height = original_height - (int) (original_height * interpolatedTime);
                            selectedView.setLayoutParams(params);
                        }
                    }
                };
                anim.setDuration(125);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is removed in a posted message, then the selection fields are
                        // cleared directly, with no alpha reset since the view is discarded.
                        Handler mHandler = new Handler();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                calendarParent.removeView(selectedView);
                                view_is_selected = false;
                                selectedView = null;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                selectedView.startAnimation(anim);
            }
        }
    };

    // When synced event is tapped
    public View.OnClickListener tapSyncedBlockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Synced blocks cannot be selected; tapping one only clears any current selection.
            removeSelectedView();
        }
    };

    // When a block is moved
    public View.OnTouchListener blockListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent mev) {
            // Attached to selectedView by setViewSelected and after a drop, and detached by
            // removeSelectedView, so selectedView is the block being touched here.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
            boolean clicked_block = false;

            switch (mev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // Scrolling is locked for the drag; ACTION_MOVE moves the block only while it
                    // is locked, and ACTION_UP unlocks it.
                    scrollCalendar.setScrollingEnabled(false);
                    Log.i(TAG, "Setting scrolling disabled");
                    // first_y is relative to the block and first_top is its pixel top at the
                    // press; ACTION_MOVE derives the drag offset from both.
                    first_y = (int) mev.getY();
                    first_top = params.topMargin;

                    pressStartTime = System.currentTimeMillis();
                    pressedX = mev.getX();
                    pressedY = mev.getY();

                    is_clicking_block = true;

                    // Frees the block's own slots for the drag, so when it is dropped the fitting
                    // step does not treat its old position as taken.
                    int margin_top = snapIntToDpScale(params.topMargin) / PX_SCALE;
                    int block_height = params.height / PX_SCALE;
                    for (int i = margin_top; i < margin_top + block_height && i < 96; i++) {
                        Log.d(TAG, "Top margin: " + margin_top + " Block height: " + block_height);
                        Log.d(TAG, "Setting false");
                        times[i] = false;
                    }

                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    selectedView.setOnClickListener(selectBlockClickListener);

                    if (!scrollCalendar.isScrollable()) {
                        scrollCalendar.setScrollingEnabled(true);
                    }

                    // getY() is relative to the block, which has followed the finger; adding the
                    // block's displacement turns it back into a steady finger position.
                    long pressDuration = System.currentTimeMillis() - pressStartTime;
                    // A release within 1000 ms and 5 px counts as a click, which deselects the
                    // block once it settles instead of showing the bubbles again.
                    if (pressDuration < MAX_CLICK_DURATION && clickDistance(pressedX, pressedY, mev.getX(), mev.getY() + (params.topMargin - first_top))) {
                        Log.i(TAG, "Clicked block");
                        clicked_block = true;
                    }

                    // The dropped top is snapped to the nearest slot and the height floored, then
                    // both are fitted into free slots, which may move the block to the nearest
                    // free run or shorten it.
                    final int[] marginTop = {snapIntToDpScale(params.topMargin) / PX_SCALE};
                    final int[] blockHeight = {params.height / PX_SCALE};

                    setAdjustedTopMarginAndHeight(marginTop, blockHeight);

                    // The slots of the new position are marked now, before the animation shows the
                    // block moving there.
                    for (int i = marginTop[0]; i < marginTop[0] + blockHeight[0] && i < 96; i++) {
                        Log.d(TAG, "Top margin: " + marginTop[0] + " Block height: " + blockHeight[0]);
                        times[i] = true;
                    }

                    final boolean was_clicked = clicked_block;

                    // TranslateAnimation only shifts where the block is drawn, by the pixel
                    // distance from its drop point to the fitted slot; the real layout params are
                    // set when it ends.
                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, marginTop[0] * PX_SCALE - params.topMargin);
                    anim.setDuration(125);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Handler mHandler = new Handler();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Applies the fitted pixel top and height, so the layout
                                    // matches where the animation left the block, and attaches
                                    // blockListener again.
                                    if (selectedView != null) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
                                        params.height = blockHeight[0] * PX_SCALE;
                                        params.topMargin = marginTop[0] * PX_SCALE;
                                        selectedView.setLayoutParams(params);

                                        selectedView.setOnTouchListener(blockListener);

                                        // In a further posted message, a click deselects the block
                                        // and removes its bubbles, while a drag adds the bubbles
                                        // back at the new position.
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (was_clicked) {
                                                    removeSelectedView();
                                                    removeBubblesFromView(false);
                                                } else {
                                                    addBubblesToSelectedView(false);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    selectedView.startAnimation(anim);

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Ignored unless ACTION_DOWN locked scrolling and no resize bubble is being
                    // dragged; the bubbles are removed while the block moves.
                    if (!scrollCalendar.isScrollable() && !(top_bubble_is_selected || bottom_bubble_is_selected)) {
                        removeBubblesFromView(false);

                        // Example: first_top 480 and first_y 30; with the block already moved to
                        // 520, an event at getY 10 gives this_y 10 + 40 = 50 and top 480 + 20 =
                        // 500.
                        this_y = (int) mev.getY() + (params.topMargin - first_top);
                        int top = first_top + (this_y - first_y);
                        // The move is skipped when the block would go above 0 or below
                        // calendarParent's height, so it stays where it was.
                        if (top >= 0 && params.height + top <= calendarParent.getHeight()) {
                            params.topMargin = top;
                        }

                        selectedView.setLayoutParams(params);

                        calendarParent.invalidate();
                    }

                    break;
                }
            }

            return true;
        }
    };

    // Used to resize blocks
    public View.OnTouchListener bubbleListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent mev) {
            // Handles both the top and the bottom resize bubble, told apart by v. A bubble's
            // params are null when that bubble is not shown.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
            final RelativeLayout.LayoutParams top_bubble_params = topBubbleView != null ? (RelativeLayout.LayoutParams) topBubbleView.getLayoutParams() : null;
            final RelativeLayout.LayoutParams bottom_bubble_params = bottomBubbleView != null ? (RelativeLayout.LayoutParams) bottomBubbleView.getLayoutParams() : null;
            int new_top, new_height;

            switch (mev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    scrollCalendar.setScrollingEnabled(false);
                    // Only the delete bubble is removed during a resize; the top and bottom
                    // bubbles stay, since they are the handles being dragged.
                    removeBubblesFromView(true);
                    Log.i(TAG, "Setting scrolling disabled");
                    first_y = (int) mev.getY();

                    // first_top holds the dragged bubble's pixel top, from which ACTION_MOVE
                    // computes the bubble's new top.
                    if (v == topBubbleView) {
                        top_bubble_is_selected = true;
                        first_top = top_bubble_params.topMargin;
                    } else if (v == bottomBubbleView) {
                        bottom_bubble_is_selected = true;
                        first_top = bottom_bubble_params.topMargin;
                    }

                    is_clicking_block = true;

                    // Frees the block's slots while it is resized, as blockListener does for a
                    // move.
                    int margin_top = snapIntToDpScale(params.topMargin) / PX_SCALE;
                    int block_height = params.height / PX_SCALE;
                    for (int i = margin_top; i < margin_top + block_height && i < 96; i++) {
                        Log.d(TAG, "Top margin: " + margin_top + " Block height: " + block_height);
                        Log.d(TAG, "Setting false");
                        times[i] = false;
                    }

                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // The resize flags are cleared first, so blockListener's ACTION_MOVE works
                    // again.
                    top_bubble_is_selected = false;
                    bottom_bubble_is_selected = false;

                    if (!scrollCalendar.isScrollable()) {
                        scrollCalendar.setScrollingEnabled(true);
                    }

                    // is_clicking_block is still true only if no ACTION_MOVE arrived, meaning the
                    // bubble was just tapped.
                    if (!is_clicking_block) {
                        // If the block was resized, "snap" sides to nearest 15 minute-increments
                        final int[] marginTop = {snapIntToDpScale(params.topMargin) / PX_SCALE};
                        // Unlike a move, the height is rounded to the nearest slot here. Example
                        // with PX_SCALE 48: height 170 gives (170 + 24) / 48 = 4 slots.
                        final int[] blockHeight = {(params.height + PX_SCALE / 2) / PX_SCALE};

                        // Pixel start values for the animation below.
                        final int original_top = params.topMargin;
                        final int original_bottom = params.height;

                        setAdjustedTopMarginAndHeight(marginTop, blockHeight);

                        // Calculate where the bubbles should animate to
                        final int new_bubble_top_margin;
                        final int original_bubble_top_margin;
                        final int new_bubble_bottom_margin;
                        final int original_bubble_bottom_margin;
                        if (top_bubble_params != null) {
                            // Each bubble top sits one radius above its block edge, centring the
                            // bubble on that edge. Example: slot 10, height 4, PX_SCALE 48 and
                            // BUBBLES_RADIUS 30 give 450 for the top bubble and 642 for the bottom
                            // one.
                            new_bubble_top_margin = marginTop[0] * PX_SCALE - BUBBLES_RADIUS;
                            original_bubble_top_margin = top_bubble_params.topMargin;
                        } else {
                            new_bubble_top_margin = 0;
                            original_bubble_top_margin = 0;
                        }
                        if (bottom_bubble_params != null) {
                            new_bubble_bottom_margin = marginTop[0] * PX_SCALE + blockHeight[0] * PX_SCALE - BUBBLES_RADIUS;
                            original_bubble_bottom_margin = bottom_bubble_params.topMargin;
                        } else {
                            new_bubble_bottom_margin = 0;
                            original_bubble_bottom_margin = 0;
                        }
                        Log.i(TAG, "New position: " + marginTop[0] + ", " + blockHeight[0]);

                        // Set "times" slots that were previously false to true within this block's range
                        for (int i = marginTop[0]; i < marginTop[0] + blockHeight[0] && i < 96; i++) {
                            times[i] = true;
                        }

                        // Over 75 ms, moves the block and any shown bubbles linearly from their
                        // released pixel positions to the snapped and fitted ones.
                        Animation anim = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                if (selectedView != null) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
                                    params.topMargin = original_top + (int) ((marginTop[0] * PX_SCALE - original_top) * interpolatedTime);
                                    params.height = original_bottom + (int) ((blockHeight[0] * PX_SCALE - original_bottom) * interpolatedTime);

                                    if (top_bubble_params != null) {
                                        top_bubble_params.topMargin = original_bubble_top_margin + (int) ((new_bubble_top_margin - original_bubble_top_margin) * interpolatedTime);
                                        topBubbleView.setLayoutParams(top_bubble_params);
                                    }
                                    if (bottom_bubble_params != null) {
                                        bottom_bubble_params.topMargin = original_bubble_bottom_margin + (int) ((new_bubble_bottom_margin - original_bubble_bottom_margin) * interpolatedTime);
                                        bottomBubbleView.setLayoutParams(bottom_bubble_params);
                                    }

                                    selectedView.setLayoutParams(params);
                                }
                            }
                        };
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Handler mHandler = new Handler();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The bubbles are then rebuilt from the block's final
                                        // layout, which also drops a bubble that would fall
                                        // outside the calendar.
                                        removeBubblesFromView(false);
                                        addBubblesToSelectedView(false);
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        anim.setDuration(75);
                        selectedView.startAnimation(anim);
                    } else {
                        // A tap on a bubble changes nothing: the delete bubble is added back, the
                        // resize bubbles are still there, and the freed slots are marked again
                        // from the unchanged layout.
                        addBubblesToSelectedView(true);

                        int margin_top = snapIntToDpScale(params.topMargin) / PX_SCALE;
                        int block_height = params.height / PX_SCALE;
                        for (int i = margin_top; i < margin_top + block_height && i < 96; i++) {
                            Log.d(TAG, "Top margin: " + margin_top + " Block height: " + block_height);
                            times[i] = true;
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Any movement turns the gesture into a resize.
                    is_clicking_block = false;

                    if (!scrollCalendar.isScrollable()) {
                        if (top_bubble_is_selected) {
                            // Same offset logic as blockListener: getY is relative to the bubble,
                            // which has already moved by topMargin - first_top.
                            this_y = (int) mev.getY() + (top_bubble_params.topMargin - first_top);
                            new_top = first_top + (this_y - first_y);
                            // Raising the top bubble adds that many pixels to the height, and the
                            // block top stays BUBBLES_RADIUS below the bubble top. Example with
                            // radius 30: bubble at 460, block at 490 with height 192, dragged up
                            // 48, gives bubble 412, height 240, block top 442.
                            new_height = params.height + (top_bubble_params.topMargin - new_top);

                            // Rejected when the bubble would go above 0, the block would pass the
                            // bottom, or the height would drop below one slot.
                            if (new_top >= 0 && new_top + params.height <= calendarParent.getHeight() && new_height >= PX_SCALE) {
                                top_bubble_params.topMargin = new_top;
                                params.height = new_height;
                                params.topMargin = BUBBLES_RADIUS + new_top;
                            }

                            Log.i(TAG, "This y: " + this_y + " First y: " + first_y + " First top: " + first_top);
                            selectedView.setLayoutParams(params);
                            topBubbleView.setLayoutParams(top_bubble_params);
                            calendarParent.invalidate();
                        } else if (bottom_bubble_is_selected) {
                            this_y = (int) mev.getY() + (bottom_bubble_params.topMargin - first_top);
                            new_top = first_top + (this_y - first_y);
                            // For the bottom bubble the height grows by exactly how far the bubble
                            // moves down, and the block top is unchanged.
                            new_height = params.height + (new_top - bottom_bubble_params.topMargin);

                            // Rejected when the bubble's bottom would pass calendarParent's bottom
                            // or the block would be less than one slot tall.
                            if (new_top + BUBBLES_RADIUS * 2 <= calendarParent.getHeight() && new_height >= PX_SCALE) {
                                bottom_bubble_params.topMargin = new_top;
                                params.height = new_height;
                            }

                            Log.i(TAG, "This y: " + this_y + " First y: " + first_y + " First top: " + first_top);
                            selectedView.setLayoutParams(params);
                            bottomBubbleView.setLayoutParams(bottom_bubble_params);
                            calendarParent.invalidate();
                        }
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Adds the delete bubble to the selected block and, unless just_delete is true, the top and
     * bottom resize bubbles. A bubble whose field is already set is left alone, so a second call
     * adds nothing. Positions come from the block's getTop, getBottom and getWidth, which reflect
     * its latest layout.
     */
    private void addBubblesToSelectedView(boolean just_delete) {
        if (selectedView == null) {
            Log.e(TAG, "Selected view is null but tried to add bubbles");
        } else {
            if (deleteBubbleView == null) {
                deleteBubbleView = new ImageView(context);
                deleteBubbleView.setImageResource(R.drawable.delete_block);
                deleteBubbleView.setBackgroundResource(R.drawable.bubble_delete);
                GradientDrawable deleteBubbleDrawable = (GradientDrawable) deleteBubbleView.getBackground();
                deleteBubbleDrawable.setColor(parentActivity.color_today);
                deleteBubbleDrawable.setStroke(ZensarelApp.convertToPx(BORDER_WIDTH - 1, context), getResources().getColor(R.color.bright_white));
                RelativeLayout.LayoutParams params_delete = new RelativeLayout.LayoutParams(DELETE_BUBBLE_RADIUS * 2, DELETE_BUBBLE_RADIUS * 2);
                // The delete bubble straddles the block's right edge and overlaps its bottom edge
                // by half a radius. Example with radius 40 and bottom 672: top 672 - 60 = 612.
                params_delete.topMargin = selectedView.getBottom() - (int) (1.5 * DELETE_BUBBLE_RADIUS);
                params_delete.leftMargin = selectedView.getWidth() - DELETE_BUBBLE_RADIUS;

                // When block is resized to bottom of screen
                if (params_delete.topMargin + params_delete.height > calendarParent.getHeight()) {
                    // Near the bottom of the calendar it moves up to sit flush with the block's
                    // bottom instead.
                    params_delete.topMargin = selectedView.getBottom() - DELETE_BUBBLE_RADIUS * 2;
                }
                calendarParent.addView(deleteBubbleView, params_delete);

                deleteBubbleView.setOnClickListener(deleteBlockListener);
            }

            if (!just_delete) {
                if (topBubbleView == null) {
                    topBubbleView = new View(context);
                    topBubbleView.setBackgroundResource(R.drawable.bubble_top_bottom);
                    GradientDrawable topBubbleDrawable = (GradientDrawable) topBubbleView.getBackground();
                    topBubbleDrawable.setColor(parentActivity.color_today);
                    topBubbleDrawable.setStroke(ZensarelApp.convertToPx(BORDER_WIDTH - 1, context), getResources().getColor(R.color.bright_white));
                    RelativeLayout.LayoutParams params_top = new RelativeLayout.LayoutParams(BUBBLES_RADIUS * 2, BUBBLES_RADIUS * 2);
                    params_top.topMargin = selectedView.getTop() - BUBBLES_RADIUS;
                    // Centred, then shifted right by a twelfth of the block's width, while the
                    // bottom bubble shifts left by the same amount. Example with width 600 and
                    // radius 30: top bubble at 320, bottom bubble at 220.
                    params_top.leftMargin = selectedView.getWidth() / 2 - BUBBLES_RADIUS + selectedView.getWidth() / 12;

                    // Only add the top bubble if it stays below the top of the calendar
                    if (params_top.topMargin > 0) {
                        calendarParent.addView(topBubbleView, params_top);
                        topBubbleView.setOnTouchListener(bubbleListener);
                    } else {
                        // The unattached view is dropped and the field reset, so a later call
                        // tries again.
                        topBubbleView = null;
                    }
                }

                if (bottomBubbleView == null) {
                    bottomBubbleView = new View(context);
                    bottomBubbleView.setBackgroundResource(R.drawable.bubble_top_bottom);
                    GradientDrawable bottomBubbleDrawable = (GradientDrawable) bottomBubbleView.getBackground();
                    bottomBubbleDrawable.setColor(parentActivity.color_today);
                    bottomBubbleDrawable.setStroke(ZensarelApp.convertToPx(BORDER_WIDTH - 1, context), getResources().getColor(R.color.bright_white));
                    // Sized at 30 dp, twice the initial DP_BUBBLE_RADIUS, whereas the top bubble
                    // uses BUBBLES_RADIUS * 2.
                    RelativeLayout.LayoutParams params_bottom = new RelativeLayout.LayoutParams(ZensarelApp.convertToPx(30, context), ZensarelApp.convertToPx(30, context));
                    params_bottom.topMargin = selectedView.getBottom() - BUBBLES_RADIUS;
                    params_bottom.leftMargin = selectedView.getWidth() / 2 - BUBBLES_RADIUS - selectedView.getWidth() / 12;

                    // Only add the bottom bubble if it stays above the bottom of the calendar
                    if (params_bottom.topMargin + params_bottom.height < calendarParent.getHeight()) {
                        calendarParent.addView(bottomBubbleView, params_bottom);
                        bottomBubbleView.setOnTouchListener(bubbleListener);
                    } else {
                        bottomBubbleView = null;
                    }
                }
            }
        }
    }

    /**
     * Removes the delete bubble and, unless just_delete is true, the top and bottom bubbles,
     * nulling each field so addBubblesToSelectedView builds it again.
     */
    private void removeBubblesFromView(boolean just_delete) {
        if (deleteBubbleView != null) {
            calendarParent.removeView(deleteBubbleView);
            deleteBubbleView = null;
        }

        if (!just_delete) {
            if (topBubbleView != null) {
                calendarParent.removeView(topBubbleView);
                topBubbleView = null;
            }

            if (bottomBubbleView != null) {
                calendarParent.removeView(bottomBubbleView);
                bottomBubbleView = null;
            }
        }
    }

    /* Alters topMargin and height values so the block lies only in free time slots. If the starting slot is
     * already taken, the block moves to the nearest free space above or below it.
     *
     * @param topMargin holds the starting position for the block, in number of time slots
     * @param blockHeight holds the length of the block, in number of time slots
     */
    private void setAdjustedTopMarginAndHeight(int topMargin[], int blockHeight[]) {
        // Works in slot units. top_margin must lie within 0 to 95, as times[top_margin] is read
        // directly; the values may come back unchanged, moved or shortened.
        int top_margin = topMargin[0];
        int block_height = blockHeight[0];

        // Free start: keep the start and cut the height at the first taken slot or at the end of
        // the day. Example: slots 10-11 taken, top 8, height 4 gives height 2.
        if (!times[top_margin]) {
            Log.i(TAG, "Top margin is not within a current block.");
            // Keeps the block from running past slot 95.
            block_height = Math.min(block_height, 96 - top_margin);

            // This block checks to see if the intended topMargin and height intersect with a block, and if so, shrinks the height to that block location.
            for (int i = top_margin + 1; i < top_margin + block_height && i < 96; i++) {
                if (times[i]) {
                    block_height = i - top_margin;
                    break;
                }
            }
        } else {
            Log.i(TAG, "Top margin is within a current block.");

            // Initial bounds at the top and bottom of the day
            int top_bound = 0;
            int bottom_bound = 96;

            // Variables to keep track of the amount of empty space to determine if the height will fit.
            int count_above = 0;
            int count_below = 0;

            // Count the number of empty time slots above the top margin stop
            for (int i = top_margin; i >= 0 && count_above < block_height; i--) {
                if (!times[i]) {
                    top_bound = i;
                    count_above++;
                } else {
                    count_above = 0;
                }
            }

            // The same walk downwards. bottom_bound ends as the last slot of the run, so the run
            // starts at bottom_bound - count_below + 1.
            for (int i = top_margin; i < 96 && count_below < block_height; i++) {
                if (!times[i]) {
                    bottom_bound = i;
                    count_below++;
                } else {
                    count_below = 0;
                }
            }

            // Distance is measured to the far end of each run. Example: slots 8-11 taken, request
            // top 9 with height 4, everything else free. Above gives top_bound 4 with count 4, so
            // 9-4=5. Below gives bottom_bound 15 with count 4, so 15-9=6. The block goes to top 4,
            // height 4. Ties go below, and so does a request with no free run above.
            boolean closer_to_top;

            // Check whether the free space above or below is closer, and move the block there.
            if (count_above > 0 && (count_below == 0 || top_margin - top_bound < bottom_bound - top_margin)) {
                closer_to_top = true;
            } else {
                closer_to_top = false;
            }

            if (closer_to_top) {
                block_height = count_above; // set the block to fill the space above up to blocks that are filled.
                top_margin = top_bound;
            } else {
                block_height = count_below; // set the block to the space below up to blocks that are filled.
                // If neither direction found a free slot, count_below is 0 and the height becomes
                // 0, which drawBlock treats as no block.
                top_margin = bottom_bound - count_below + 1;
            }
        }
        topMargin[0] = top_margin;
        blockHeight[0] = block_height;
    }

    /* Takes in a view and selects it (raising its opacity and adding the edit bubbles)
     *
     */
    public void setViewSelected(View v) {
        // With a block already selected, any call only clears that selection and v stays
        // unselected, so a tap on a second block deselects the first without selecting the second.
        if (view_is_selected) {
            removeSelectedView();
        } else {
            if (v != null) {
                // The block's drawable was mutated in drawBlock, so raising alpha here changes
                // only this block.
                GradientDrawable gradientDrawable = (GradientDrawable) v.getBackground();
                gradientDrawable.setAlpha((int) (255 * select_alpha));
                selectedView = v;
                selectedView.setOnTouchListener(blockListener);
                view_is_selected = true;
                // The bubbles are posted rather than added directly, so they are placed after this
                // call returns, from the block's laid-out edges.
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addBubblesToSelectedView(false);
                    }
                });
            }
        }
    }

    /* Removes a selected view.
     *
     */
    private void removeSelectedView() {
        // Does nothing when no block is selected.
        if (view_is_selected) {
            // Restores the normal alpha and detaches blockListener, so the block cannot be dragged
            // until it is selected again; selectedView is used before it is nulled.
            GradientDrawable gradientDrawable = (GradientDrawable) selectedView.getBackground();
            gradientDrawable.setAlpha((int) (255 * alpha));
            selectedView.setOnTouchListener(null);
            selectedView = null;
            view_is_selected = false;
            removeBubblesFromView(false);
        }
    }

}
