package com.zensarel.Zensarel.plans;

/**
 * Helper object that is inserted into the list containing plan objects
 * so that a separator will show up in the list view
 */
public class PlansWeekdayTitle {
    /**
     * Name of the weekday
     */
    public String weekday;
    /**
     * Name of the month and date
     */
    public String date;
}
