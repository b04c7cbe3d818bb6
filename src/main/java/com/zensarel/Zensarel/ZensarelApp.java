package com.zensarel.Zensarel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.activeandroid.query.Delete;
import com.zensarel.activeandroid_db.Contact;
import com.zensarel.activeandroid_db.Friend;
import com.zensarel.activeandroid_db.GroupMember;
import com.zensarel.activeandroid_db.IndividualMessage;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessage;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.activeandroid_db.User;
import com.zensarel.imageloader.ImageLoader;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared helpers and constants. A day is 96 quarter-hour slots, indexed 0–95, and weekdays are
 * indexed 0 = Saturday through 6 = Friday.
 */
public class ZensarelApp extends Application {

    private static final String TAG = "ZENSAREL_APP";

    public static ImageLoader imageLoader;

    // Constants
    public static final String PREFS_NAME = "preferences";
    public static final int DAYS_IN_A_WEEK = 7;
    /**
     * One character per 15-minute slot of a day (24 × 4 = 96); every slot is '1'.
     */
    public static final String FREE_ALL_DAY = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
    /**
     * The same 96 slots packed four to a hex digit: 24 digits × 4 bits. Each 'f' sets all four
     * bits.
     */
    public static final String FREE_ALL_DAY_HEX = "ffffffffffffffffffffffff";
    /**
     * Index 0 is Saturday so that Calendar.DAY_OF_WEEK % 7 indexes directly: Saturday 7 → 0,
     * Sunday 1 → 1, Friday 6 → 6. All four weekday arrays share this order.
     */
    public static final int[] WEEKDAY_COLORS = new int[]{
            R.color.saturday,
            R.color.sunday,
            R.color.monday,
            R.color.tuesday,
            R.color.wednesday,
            R.color.thursday,
            R.color.friday
    };
    public static final int[] WEEKDAY_COLORS_DARK = new int[]{
            R.color.darker_saturday,
            R.color.darker_sunday,
            R.color.darker_monday,
            R.color.darker_tuesday,
            R.color.darker_wednesday,
            R.color.darker_thursday,
            R.color.darker_friday
    };
    public static final String[] DISPLAY_WEEKDAYS_SHORT = new String[]{
            "Sat",
            "Sun",
            "Mon",
            "Tue",
            "Wed",
            "Thu",
            "Fri"
    };
    public static final String[] DISPLAY_WEEKDAYS = new String[]{
            "Saturday",
            "Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday"
    };
    /**
     * Each SimpleDateFormat takes the device's default locale and time zone when this class loads.
     * A later zone change is not seen here, while Calendar.getInstance() does see it.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * The pattern has no zone designator, so server text is read as device-local time.
     */
    public static final SimpleDateFormat RECEIVE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat MONTH_DAY_PLANS_FORMAT = new SimpleDateFormat("MMM d");
    public static final SimpleDateFormat TIME_PLANS_FORMAT = new SimpleDateFormat("h:mm aa - E");
    public static final SimpleDateFormat MESSAGE_PLANS_FORMAT = new SimpleDateFormat("h:mm aa - E M/d");
    public static final SimpleDateFormat MESSAGE_TIME_FORMAT = new SimpleDateFormat("h:mm aa");
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("d");
    public static final SimpleDateFormat PLANS_DETAIL_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d 'at' h:mm a");
    /**
     * Every product stays below Integer.MAX_VALUE (a week is 604,800,000 ms), so the int
     * multiplication completes before widening to long.
     */
    public static long MILLISECONDS_IN_ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
    public static long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
    public static long MILLISECONDS_IN_15_MINUTES = 15 * 60 * 1000;
    public static long MILLISECONDS_IN_1_HOUR = 60 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialise the location library with intervals of 30 minutes and 2 hours
        try {
            // Devices without location providers throw here; the error is logged and the app runs
            // on without location updates.
            LocationLibrary.initialiseLibrary(getBaseContext(), 30 * 60 * 1000, 2 * 60 * 60 * 1000, "com.zensarel.Zensarel");
        } catch (java.lang.UnsupportedOperationException e) {
            Log.e(TAG, "Phone doesn't have location services providers");
            e.printStackTrace();
        }
    }

    /**
     * Hide the soft keyboard if it exists, otherwise don't do anything
     * @param activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus() is null when no view has focus. The resulting NullPointerException
            // is caught, so the call does nothing.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps the first letter of each word
     * @param str string to parse
     * @return
     */
    public static String capsFirst(String str) {
        // A word is a run of ASCII letters. Apostrophes, digits and accented letters all split
        // words, so "o'NEIL 2nd" becomes "O'Neil 2Nd". A null str throws.
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        StringBuffer stringbf = new StringBuffer();
        while (matcher.find()) {
            // The replacement holds only letters, so appendReplacement never meets a '$' or '\' to
            // interpret.
            matcher.appendReplacement(stringbf, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }
        return matcher.appendTail(stringbf).toString();
    }

    /**
     * Get today's color
     * @return color resource id for today
     */
    public static int getTodaysColor() {
        Calendar c = Calendar.getInstance();
        // JVM: 1 = SU, 2 = M, ... , 7 = SA
        // Index: 0 = Sa, 1 = SU, ... , 6 = F
        int day_of_week = c.get(Calendar.DAY_OF_WEEK) % 7;
        return WEEKDAY_COLORS[day_of_week];
    }

    /**
     * Get today's darker color
     * @return color resource id for today
     */
    public static int getTodaysDarkerColor() {
        Calendar c = Calendar.getInstance();
        // JVM: 1 = SU, 2 = M, ... , 7 = SA
        // Index: 0 = Sa, 1 = SU, ... , 6 = F
        int day_of_week = c.get(Calendar.DAY_OF_WEEK) % 7;
        return WEEKDAY_COLORS_DARK[day_of_week];
    }

    /**
     * Get today's day index
     * @return integer corresponding to weekday index in zensarel
     */
    public static int getTodaysIndex() {
        Calendar c = Calendar.getInstance();
        // JVM: 1 = SU, 2 = M, ... , 7 = SA
        // Index: 0 = Sa, 1 = SU, ... , 6 = F
        int day_of_week = c.get(Calendar.DAY_OF_WEEK) % 7;
        Log.i(TAG, "Day of week index: " + day_of_week);
        return day_of_week;
    }

    /**
     * Get the string representation of the time information in a zensarel index
     * @param index zensarel index
     * @return
     */
    public static String getTimeFromIndex(int index) {
        // index is a 15-minute slot, four per hour. For example, 0 → "12:00 AM", 48 → "12:00 PM"
        // and 53 → "1:15 PM".
        int hour = index / 4;
        String ampm;
        String suffix = " AM";
        // Hours 13–23 drop by 12. Hour 12 stays and is marked PM by the next check, and hour 0
        // becomes 12 AM.
        if (hour > 12) {
            hour -= 12;
            suffix = " PM";
        }
        if (hour == 12) {
            suffix = " PM";
        }
        if (hour == 0) {
            hour = 12;
        }
        int minute = (index % 4) * 15;
        String hours = String.valueOf(hour);
        String minutes = String.valueOf(minute);
        // Pads to two digits so that minute 0 prints as "00".
        if (minutes.length() < 2) {
            minutes = "0" + minutes;
        }
        ampm = hours + ":" + minutes + suffix;
        return ampm;
    }

    /**
     * Get the date object given a day/time combination of a plan
     * @param day_index
     * @param time_index
     * @return date object
     */
    public static Date getPlanDateObject(int day_index, int time_index) {
        // Get the integer difference between today and the day_index
        int num_days = getNumDaysFromNow(day_index);

        // Get the date num_days from now
        Date dayDate = new Date(new Date().getTime() + (MILLISECONDS_IN_DAY * num_days));
        // Strip time information
        String strDayDate = DAY_DATE_FORMAT.format(dayDate);
        // Parse to Date object again
        try {
            // Formatting then parsing drops the clock time, leaving local midnight of that day. If
            // parsing failed, dayDate would keep the current time of day.
            dayDate = DAY_DATE_FORMAT.parse(strDayDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Adds the slot's minutes, then subtracts the current whole-hour offset. With offset +2
        // and time_index 40, the result is local midnight + 10 h − 2 h.
        Date finalDate = new Date(dayDate.getTime() + (MILLISECONDS_IN_15_MINUTES * time_index) - (getTimezone() * MILLISECONDS_IN_1_HOUR));
        return finalDate;
    }

    /**
     * Get the date and time milliseconds given a string representation of a date retrieved from the server
     * @param planDatetime
     * @return date
     */
    public static long getMillisecondsForStringDate(String planDatetime) {
        // A parse failure returns 0, so callers get the epoch instead of an exception.
        long time = 0;
        try {
            Date date = RECEIVE_DATE_FORMAT.parse(planDatetime);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "Couldn't parse incoming datetime from server");
        }
        return time;
    }


    /**
     * Get the beginning day time in milliseconds given a milliseconds input
     * @return milliseconds time to use for planning
     */
    public static long getMillisecondsBeginningOfDay(long milliseconds) {
        Calendar date = Calendar.getInstance();

        date.setTimeInMillis(milliseconds);
        // Zeroing these fields gives local midnight, in the device zone, of the day containing the
        // input.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        Log.i(TAG, "This day is :" + date.getTimeInMillis());
        return date.getTimeInMillis();
    }

    /**
     * Get the beginning day time in milliseconds for the current day
     * @return milliseconds time to use for planning
     */
    public static long getMillisecondsBeginningToday() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        Log.i(TAG, "Today is :" + date.getTimeInMillis());
        return date.getTimeInMillis();
    }

    /**
     * Get the current time in milliseconds right now adjusted to GMT with user's timezone
     * @return milliseconds time to use for planning
     */
    public static long getMillisecondsRightNowGMT() {
        // Get the user's local time and subtract the timezone to get GMT time
        return Calendar.getInstance().getTimeInMillis() - (getTimezone() * MILLISECONDS_IN_1_HOUR);
    }

    /**
     * Get the weekday from milliseconds time
     * @param milliseconds
     * @return weekday string
     */
    public static String getWeekdayFromMillisecondsTime(long milliseconds) {
        // Weekday is taken in the device zone and mapped through the same % 7 indexing as the
        // weekday arrays.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(milliseconds);


        Log.i(TAG, "Time zone is :" + date.getTimeZone().toString());
        return(DISPLAY_WEEKDAYS[date.get(Calendar.DAY_OF_WEEK) % 7]);
    }

    /**
     * Get the month and date from milliseconds time
     * @param milliseconds
     * @return month and date string
     */
    public static String getMonthDateFromMillisecondsTime(long milliseconds) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(milliseconds);
        return(MONTH_DAY_PLANS_FORMAT.format(date.getTime()));
    }

    /**
     * Get the date/time from milliseconds time
     * @param milliseconds
     * @return time string
     */
    public static String getEventDateTimeFromMillisecondsTime(long milliseconds) {
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long needs no
        // Date wrapper.
        return(TIME_PLANS_FORMAT.format(milliseconds));
    }

    /**
     * Get the message time from milliseconds time
     * @param milliseconds
     * @return time string
     */
    public static String getMessageTimeFromMillisecondsTime(long milliseconds) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(milliseconds);
        return(MESSAGE_TIME_FORMAT.format(date.getTime()));
    }

    public static long getOneWeekAgoTime() {
        Date date = new Date();
        // With offset +2, this is now − 168 h + 2 h.
        return date.getTime() - ZensarelApp.MILLISECONDS_IN_ONE_WEEK + (getTimezone() * ZensarelApp.MILLISECONDS_IN_1_HOUR);
    }

    /**
     * Get the date of month string from a day_index and time_index from a plan
     * @param day_index
     * @param time_index
     * @return string representing day in month
     */
    public static String getDayOfMonthFromDayIndex(int day_index, int time_index) {
        // Adds back the offset that getPlanDateObject subtracted, so the two shifts cancel before
        // DAY_FORMAT formats the date.
        Date newDate = new Date(getPlanDateObject(day_index, time_index).getTime() + (getTimezone() * MILLISECONDS_IN_1_HOUR));
        return DAY_FORMAT.format(newDate);
    }

    /**
     * Get the difference in number of days between today and a day_index of a plan
     * @param day_index
     * @return integer difference
     */
    public static int getNumDaysFromNow(int day_index) {
        // For day_index 0–6 the result is 0–6. Earlier weekdays wrap into next week and today
        // gives 0. If today is Monday (2) and the plan is Saturday (0), the result is 0 − 2 + 7 =
        // 5.
        int today = getTodaysIndex();
        if (day_index < today) {
            return (day_index - today + DAYS_IN_A_WEEK);
        }
        return (day_index - today);
    }

    /**
     * Get the current index
     * @return
     */
    public static int getCurrentIndex() {
        Calendar c = Calendar.getInstance();
        return getIndexFromCalendar(c);
    }


    /**
     * Get the index for the time of the given calendar
     * @return
     */
    public static int getIndexFromCalendar(Calendar c) {
        // Rounds to the nearest quarter: minutes 0–5 → :00, 6–20 → :15, 21–35 → :30, 36–50 → :45,
        // and 51–59 → next hour. For example, 10:52 → 40 + 4 = 44, which is 11:00.
        int hourofday = c.get(Calendar.HOUR_OF_DAY); // value in 24 hours
        int minuteofhour = c.get(Calendar.MINUTE);
        int hourIndex = hourofday * 4;
        if (minuteofhour > 5) {
            hourIndex += 1;
        }
        if (minuteofhour > 20) {
            hourIndex += 1;
        }
        if (minuteofhour > 35) {
            hourIndex += 1;
        }
        if (minuteofhour > 50) {
            hourIndex += 1;
        }
        // If the index is 96 or over, then record it as the last index of the day
        if (hourIndex >= 96) {
            hourIndex = 95;
        }
        return hourIndex;
    }


    /**
     * Standard offset without DST, in whole hours. TimeUnit.convert truncates, so +5:30 gives 5
     * and −3:30 gives −3.
     */
    public static int getRawTimezone() {
        Calendar mCalendar = Calendar.getInstance();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int gmt_offset = mTimeZone.getRawOffset();
        Log.i(TAG, "" + (int) TimeUnit.HOURS.convert(gmt_offset, TimeUnit.MILLISECONDS));
        return (int) TimeUnit.HOURS.convert(gmt_offset, TimeUnit.MILLISECONDS);
    }

    /**
     * Get the current timezone
     * @return
     */
    public static int getTimezone() {
        // Offset including DST, chosen by whether DST applies right now rather than at the date
        // being converted. Every zone shift in this class uses this value, truncated to whole
        // hours.
        Calendar mCalendar = Calendar.getInstance();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int gmt_offset = mTimeZone.getRawOffset();
        if (mTimeZone.inDaylightTime(new Date())) {
            Log.d(TAG, "Timezone offset: " + (int)TimeUnit.HOURS.convert(mTimeZone.getDSTSavings(), TimeUnit.MILLISECONDS));
            gmt_offset += mTimeZone.getDSTSavings();
        }
        Log.i(TAG, "Timezone: " + (int) TimeUnit.HOURS.convert(gmt_offset, TimeUnit.MILLISECONDS));
        return (int) TimeUnit.HOURS.convert(gmt_offset, TimeUnit.MILLISECONDS);
    }


    /**
     * The zone's DST amount whether or not DST is in effect now; 0 for zones without DST.
     */
    public static int getDSTOffset() {
        Calendar mCalendar = Calendar.getInstance();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int dst_offset = mTimeZone.getDSTSavings();
        Log.i(TAG, "" + (int) TimeUnit.HOURS.convert(dst_offset, TimeUnit.MILLISECONDS));
        return (int) TimeUnit.HOURS.convert(dst_offset, TimeUnit.MILLISECONDS);
    }

    /**
     * Convert DP measurements to pixel measurements for image sizes
     * @param dp measurement to convert
     * @param context used to get display metrics
     * @return pixel conversion
     */
    public static int convertToPx(int dp, Context context) {
        Resources r = context.getResources();
        // The cast truncates: 10 dp at density 1.5 gives 15 px, and 1 dp at 0.75 gives 0 px.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics()
        );
        return px;
    }

    /**
     * Clear all preferences
     */
    public static void clearAllPreferences(Context context) {
        // Clear all shared preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Clearing drops has_number, every provision and the synced
        // calendars, so their getters return defaults.
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Clear all ActiveAndroid Data
     */
    public static void clearAllActiveAndroidData() {
        // All deletes share one transaction. They take effect only because
        // setTransactionSuccessful runs before endTransaction; otherwise the transaction is rolled
        // back.
        ActiveAndroid.beginTransaction();
        new Delete().from(GroupMember.class).execute();
        new Delete().from(MyGroup.class).execute();
        new Delete().from(IndividualMessage.class).execute();
        new Delete().from(PlanMessage.class).execute();
        new Delete().from(IndividualMessageThread.class).execute();
        new Delete().from(PlanMessageThread.class).execute();
        new Delete().from(Invitee.class).execute();
        new Delete().from(Contact.class).execute();
        new Delete().from(Plan.class).execute();
        new Delete().from(Friend.class).execute();
        new Delete().from(Schedule.class).execute();
        new Delete().from(Me.class).execute();
        new Delete().from(User.class).execute();
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Store whether or not the user has a number
     * @param context
     * @param has_number
     */
    public static void storeHasNumber(Context context, boolean has_number) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("has_number", has_number);
        editor.commit();
    }

    public static boolean getHasNumber(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns false until storeHasNumber runs, and again after clearAllPreferences.
        return settings.getBoolean("has_number", false);
    }

    /**
     * Store the friend provision that was last synced successfully
     * @param context
     * @param friend_provision
     */
    public static void storeFriendProvision(Context context, String friend_provision) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("friend_provision", friend_provision);
        editor.commit();
    }

    public static String getFriendProvision(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "0" when nothing is stored; each provision getter below uses the same default.
        return settings.getString("friend_provision", "0");
    }

    /**
     * Store the plan provision that was last synced successfully
     * @param context
     * @param plan_provision
     */
    public static void storePlanProvision(Context context, String plan_provision) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("plan_provision", plan_provision);
        editor.commit();
    }

    public static String getPlanProvision(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("plan_provision", "0");
    }

    /**
     * Store the group provision that was last synced successfully
     * @param context
     * @param group_provision
     */
    public static void storeGroupProvision(Context context, String group_provision) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("group_provision", group_provision);
        editor.commit();
    }

    public static String getGroupProvision(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("group_provision", "0");
    }

    /**
     * Store the plan message thread provision that was last synced successfully
     * @param context
     * @param message_thread_plan_provision
     */
    public static void storeMessageThreadsPlanProvision(Context context, String message_thread_plan_provision) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("message_thread_plan_provision", message_thread_plan_provision);
        editor.commit();
    }

    public static String getMessageThreadsPlanProvision(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("message_thread_plan_provision", "0");
    }

    /**
     * Store the individual message thread provision that was last synced successfully
     * @param context
     * @param message_thread_individual_provision
     */
    public static void storeMessageThreadsIndividualProvision(Context context, String message_thread_individual_provision) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("message_thread_individual_provision", message_thread_individual_provision);
        editor.commit();
    }

    public static String getMessageThreadsIndividualProvision(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("message_thread_individual_provision", "0");
    }

    /**
     * Store an array with the synced calendar ids
     * @param context
     * @param allSyncedIds
     */
    public static void storeSyncedCalendars(Context context, JSONArray allSyncedIds) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("synced_calendars", allSyncedIds.toString());
        editor.commit();
    }

    public static JSONArray getSyncedCalendars(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray syncedCalendars;
        try {
            // A missing value makes JSONArray throw NullPointerException. That and malformed JSON
            // both end in a null return, so callers must handle null.
            syncedCalendars = new JSONArray(settings.getString("synced_calendars", null));
            return syncedCalendars;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void storeSyncedCalendarEvents(Context context, String[] scheduleArray) {

        // Shifted by −getTimezone() before saving. getSyncedCalendarEvents applies +getTimezone()
        // after reading, each with the offset current at its own call.
        Schedule.shiftScheduleArrayToTimezone(scheduleArray, -1 * getTimezone());
        JSONArray jsonArray = new JSONArray();
        for(int i=0; i < scheduleArray.length; i++) {
            jsonArray.put(scheduleArray[i]);
        }
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("synced_calendar_events", jsonArray.toString());
        editor.commit();
    }

    public static String[] getSyncedCalendarEvents(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray jsonArray =  new JSONArray(settings.getString("synced_calendar_events", null));

            // Always seven slots, one per weekday. A shorter stored array leaves trailing slots
            // null; a longer one throws an ArrayIndexOutOfBoundsException that is not caught.
            String syncedEvents[] = new String[DAYS_IN_A_WEEK];
            for (int i=0; i < jsonArray.length(); i++) {
                syncedEvents[i] = jsonArray.optString(i);
                if (syncedEvents[i] == null) {
                    return null;
                }
            }
            Schedule.shiftScheduleArrayToTimezone(syncedEvents, getTimezone());
            return (syncedEvents);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }
}
