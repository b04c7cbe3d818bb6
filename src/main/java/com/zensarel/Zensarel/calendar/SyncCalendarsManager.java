/*
 * Reads the device's visible calendars and the event instances of the selected ones, then turns
 * those instances into a weekly free/busy grid. getCalendars supplies the calendar list for
 * selection. getCalendarEvents must run before getSyncedBinarySchedule, because it refills the
 * static startDates and endDates lists that the schedule builder reads, pairing each instance's
 * begin and end by index. The schedule is seven strings of 96 characters, one per 15-minute slot,
 * where '1' is free and '0' is busy. Because the lists and currentDate are static, every instance
 * of this class shares them.
 */
package com.zensarel.Zensarel.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * This class handles accessing the device's calendars.
 */
public class SyncCalendarsManager {

    public static Date currentDate;
    /**
     * Begin times of the fetched instances in epoch milliseconds; entry i pairs with entry i of
     * endDates.
     */
    public static ArrayList<Long> startDates = new ArrayList<>();
    public static ArrayList<Long> endDates = new ArrayList<>();


    public static final String[] QUERY_PROJECTION = new String[]{
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.CALENDAR_ID
    };

    public static final String[] INSTANCE_PROJECTION = new String[]{
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.CALENDAR_ID
    };

    public static final String TAG = "SYNC_CALENDARS_MANAGER";

    /**
     * 604,800,000 ms, which fits in an int before it is widened to long.
     */
    private final long MILLIS_IN_A_WEEK = 7 * 24 * 60 * 60 * 1000;

    Context context;

    public SyncCalendarsManager(Context context){
        this.context = context;
        currentDate = new Date();
    }

    /**
     * This method returns a list of the device's calendars.
     * @return A List of SyncedCalendars that represent a user's calendars
     */
    public List<SyncedCalendar> getCalendars(){

        ArrayList<SyncedCalendar> calendarsList = new ArrayList<>();


        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR
        };

        // Only calendars marked visible are listed.
        String selection = "visible = 1";

        Cursor cur = null;
        Uri calendars = CalendarContract.Calendars.CONTENT_URI;
        cur = cr.query(calendars, projection, selection, null, null);

        while (cur.moveToNext()) {

            // Get the field values
            long calendar_id = cur.getLong(0);
            String displayName = cur.getString(1);
            // The color column is read as a string and parsed into the packed color int that the
            // adapter later paints with.
            int calendar_color = Integer.parseInt(cur.getString(2));


            Log.d(TAG, "Calendar id: " + calendar_id + " Display name: " + displayName + " Calendar color: " + calendar_color);


            calendarsList.add(new SyncedCalendar(calendar_id, displayName, calendar_color));



        }
        cur.close();


        return calendarsList;
    }

    public void getCalendarEvents(HashSet<Long> selectedCalendars) {

        // New lists are assigned rather than cleared, so results from an earlier call never mix
        // with this one.
        startDates = new ArrayList<>();
        endDates = new ArrayList<>();

        // The range runs seven days from local midnight today, matching the seven rows of the
        // schedule grid.
        Date dStart = new Date(getStartOfDate().getTime());

        // end of the queried range: one week after the start

        Date dEnd = new Date(dStart.getTime() + MILLIS_IN_A_WEEK);

        Log.d(TAG, "Start date: " + dStart.toString());
        Log.d(TAG, "End date: " + dEnd.toString());

        ArrayList<Long> calendarIds = new ArrayList<>();

        String[] projection = new String[]{CalendarContract.Calendars._ID};

        String selectionCal = "visible = 1";
        Cursor calCursor =
                context.getContentResolver().
                        query(CalendarContract.Calendars.CONTENT_URI,
                                projection,
                                selectionCal,
                                null,
                                CalendarContract.Calendars._ID + " ASC");
        // Collects the ids of all visible calendars. The selection set filters them below, so a
        // selected id whose calendar is not visible is ignored.
        if (calCursor.moveToFirst()) {
            do {
                long id = calCursor.getLong(0);
                Log.d(TAG, "CalendarID: " + id);
                calendarIds.add(id);

            } while (calCursor.moveToNext());
        }
        calCursor.close();

        for (int i = 0; i < calendarIds.size(); i++) {

            if(!selectedCalendars.contains(calendarIds.get(i))){
                Log.d(TAG, "Calendar ID: " + calendarIds.get(i) + " event not added.");
                continue;
            }


            ContentResolver cr = context.getContentResolver();
            // only the instances of this calendar
            String selection = CalendarContract.Events.CALENDAR_ID + " = " + calendarIds.get(i);

            Cursor cur = null;
            Uri calendarInstances = CalendarContract.Instances.CONTENT_URI;

            Uri.Builder builder = calendarInstances.buildUpon();

            // The Instances URI takes the range as two path segments, begin then end in
            // milliseconds. The provider returns each occurrence, so a recurring event yields one
            // row per repetition inside the range.
            ContentUris.appendId(builder, dStart.getTime());
            ContentUris.appendId(builder, dEnd.getTime());

            cur = cr.query(builder.build(), INSTANCE_PROJECTION, selection,
                    null, null);

            while (cur.moveToNext()) {

                // Get the field values

                Date start = new Date(cur.getLong(0));
                Date end = new Date(cur.getLong(1));
                Log.d(TAG, "Calendar ID for event: " + cur.getString(2));

                // Start and end are added together so the indexes of the two lists stay aligned.
                startDates.add(start.getTime());
                endDates.add(end.getTime());

            }
            cur.close();
        }


    }

    public static Date getStartOfDate(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Sets hour, minute and second to zero, giving local midnight of the current day.
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTime();
    }

    public String[] getSyncedBinarySchedule(){
        ArrayList<Calendar> startCal = new ArrayList<>();
        ArrayList<Calendar> endingCal = new ArrayList<>();
        // Rounds each instance to the nearest quarter hour: a remainder under 8 rounds down and
        // any other rounds up, e.g. 10:07 becomes 10:00, 10:08 becomes 10:15, and 10:53 rolls into
        // 11:00.
        for(int i = 0; i < startDates.size(); i++) {


            Calendar beginCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();

            beginCal.setTime(new Date(startDates.get(i)));
            endCal.setTime(new Date(endDates.get(i)));
            // round start and end to the nearest 15 minutes
            int unroundedMinutes = beginCal.get(Calendar.MINUTE);
            int mod = unroundedMinutes % 15;
            beginCal.add(Calendar.MINUTE, mod < 8 ? -mod : (15-mod));

            int unroundedMinutesEnd = endCal.get(Calendar.MINUTE);
            int modEnd = unroundedMinutesEnd % 15;
            endCal.add(Calendar.MINUTE, modEnd < 8 ? -modEnd : (15-modEnd));

            startCal.add(beginCal);
            endingCal.add(endCal);

        }
        // Seven rows of 96 slots (24 hours × 4), all starting as '1', which means free.
        char scheduleArray[][] = new char[7][96];
        Arrays.fill(scheduleArray[0], '1');
        Arrays.fill(scheduleArray[1], '1');
        Arrays.fill(scheduleArray[2], '1');
        Arrays.fill(scheduleArray[3], '1');
        Arrays.fill(scheduleArray[4], '1');
        Arrays.fill(scheduleArray[5], '1');
        Arrays.fill(scheduleArray[6], '1');



        // mark each event's 15-minute slots as busy

        for(int i = 0; i < startCal.size(); i++){

            int current = get15MinuteIndex(startCal.get(i));
            // Rows are keyed by DAY_OF_WEEK modulo 7, so Saturday is row 0, Sunday row 1 and
            // Friday row 6; rows are not days counted from today.
            int day = getDayIndex(startCal.get(i));
            int end = get15MinuteIndex(endingCal.get(i));
            int endDay = getDayIndex(endingCal.get(i));
            if(day < 0 || day >= 7) continue;
            // Marks slots from start up to, but not including, end. Slot 95 wraps to slot 0 of the
            // next row, and row 6 wraps to row 0. If start and end share a slot index and weekday,
            // nothing is marked; a full day, midnight to midnight, ends on the next weekday.
            while(current!=end || day!=endDay) {
                Log.d(TAG, "Day: " + day + " Current: " + current);
                scheduleArray[day][current] = '0';
                current++;
                if (current > 95) {
                    current = 0;
                    day++;
                    if (day > 6) {
                        day = 0;
                    }
                }
            }

        }

        String scheduleStringsArray[] = new String[7]; //get Chars into strings

        for(int i = 0; i < scheduleArray.length; i++){
            scheduleStringsArray[i] = new String(scheduleArray[i]);
        }

        return scheduleStringsArray;
    }

    /**
     * Maps a time to its slot as hour × 4 plus one for each quarter passed, e.g. 13:30 gives 52 +
     * 2 = 54. After rounding, minutes are 0, 15, 30 or 45, so each event boundary falls exactly on
     * a slot.
     */
    static public int get15MinuteIndex(Calendar calendar){
        int hourofday = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteofhour = calendar.get(Calendar.MINUTE);
        int hourIndex = hourofday * 4;

        if(minuteofhour > 14)
            hourIndex++;
        if(minuteofhour > 29)
            hourIndex++;
        if(minuteofhour > 44)
            hourIndex++;
        if(minuteofhour > 59)
            hourIndex++;

        return hourIndex;
    }

    static public int getDayIndex(Calendar calendar){
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK)%7;

        Log.i(TAG, "Day of week index for calendar event: " + day_of_week);

        return day_of_week;
    }
}
