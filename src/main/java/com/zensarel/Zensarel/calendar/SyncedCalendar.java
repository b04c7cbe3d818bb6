/*
 * Holds one device calendar's id, display name and color, as read by the manager and shown by the
 * adapter.
 */
package com.zensarel.Zensarel.calendar;

public class SyncedCalendar  {


    public long calendar_id;
    public String displayName;
    public int calendar_color;

    public SyncedCalendar(long calendar_id, String displayName, int calendar_color){

        this.calendar_id = calendar_id;
        this.displayName = displayName;
        this.calendar_color = calendar_color;

    }
}
