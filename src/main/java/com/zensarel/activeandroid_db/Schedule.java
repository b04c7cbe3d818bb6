/*
 * Stores one user's weekly availability as seven hex strings, each 24 hex digits expanding to 96
 * binary slots of 15 minutes, with '1' meaning free. getBinaryScheduleArray decodes the days into
 * a Saturday-first array and rotates the week by the app timezone. saveBinaryScheduleArray rotates
 * back by the negated timezone, re-encodes to hex and saves. amIHidden and getMyScheduleObject
 * select the Me row first, then its Schedule.
 */
package com.zensarel.activeandroid_db;

import android.content.Context;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelApp;

public class Schedule extends Model{
	/**
	 * 96 slots per day are four 24-bit blocks, and each block encodes as 6 hex digits, which gives
	 * 24.
	 */
	public static final int BINARY_STRING_SCHEDULE_LENGTH = 96; 
	public static final int HEX_STRING_SCHEDULE_LENGTH = 24;
	private static final String TAG = "SCHEDULE";
	
	public static final int DAYS_IN_A_WEEK = 7;
	
	@Column(name =  "user")
    public User user;
    
    @Column(name =  "mon")
    public String mon;
    
    @Column(name =  "tue")
    public String tue;
    
    @Column(name =  "wed")
    public String wed;
    
    @Column(name =  "thu")
    public String thu;
    
    @Column(name =  "fri")
    public String fri;
    
    @Column(name =  "sat")
    public String sat;
    
    @Column(name =  "sun")
    public String sun;
    
	public static final String FREE = "1";
	public static final String NOT_FREE = "0";
	
    @Column(name =  "free")
	public String free;
	
	/**
	 * Returns true only when free equals NOT_FREE; a missing Me, Me.user, Schedule or free gives false.
	 */
	public static boolean amIHidden(){
    	//TODO: Put method in Me
    	//Make Me only have one object
    	Me me = new Select().from(Me.class).executeSingle();
    	
    	if(me == null || me.user == null) {
    		Log.e(TAG, "Hidden not 0 or 1");
    		return false;
    	}
    	
		// The user column stores a reference, so it is matched against the Me user's row id from
		// getId.
		Schedule my_schedule = new Select().from(Schedule.class).where("user = ?", me.user.getId()).executeSingle();
		
		if(my_schedule == null || my_schedule.free == null) {
			Log.e(TAG, "Hidden not 0 or 1");
			return false;
		}
		
		if (my_schedule.free.equals(FREE)){
			return false;
    	}else if(my_schedule.free.equals(NOT_FREE)){
    		return true;
    	}else{
    		Log.e(TAG, "Hidden not 0 or 1");
    		return false;
    	}
    }
	
	/**
	 * Unlike amIHidden, this has no null checks: a missing Me row or Me.user throws, and a missing
	 * Schedule row returns null.
	 */
	public static Schedule getMyScheduleObject(){
		
		Me me = new Select().from(Me.class).executeSingle();
		Schedule my_schedule = new Select().from(Schedule.class).where(
				"user = ?", me.user.getId()).executeSingle();
		return my_schedule;
	}
	
	
	/**
	 * Returns null when the starting slot is '0'; otherwise returns a label for the free run that
	 * starts at slot time of day index day (0 to 6).
	 */
	public static String freeForHowLong(String[] interweaveScheduleArray, int day, int time){
		String freeFor = null;
		
		//interweave the day with the following day
		String day_interweaved = interweaveScheduleArray[day] + interweaveScheduleArray[(day+1)%DAYS_IN_A_WEEK];
		
		// The following day, with (day+1)%7 wrapping index 6 to 0, is appended so that a run
		// crossing midnight keeps counting. Any non-'0' start counts as free, but later slots must
		// be exactly '1'.
		if (day_interweaved.charAt(time) != '0'){
			int free_count = 1;
			
			//Count consecutive free slots, capped at 40
			for (int temp = time + 1; temp < day_interweaved.length(); temp++){
				// The cap of 40 slots limits the label to 10 hours. Example: time 90, with slots
				// 90 to 95 and the next day's first four all '1' and then a '0', gives 6 + 4 = 10,
				// which is "2 hours free".
				if (free_count != 40){
					if (day_interweaved.charAt(temp) == '1'){
						free_count = free_count + 1;
					}else{
						break;
					}
				}else{
					break;
				}
			}
			
			freeFor = getFreeStringFromCount(free_count);

		}
		return freeFor;
	}
	
	/**
	 * Under 4 slots the label is in minutes (3 gives "45 mins free", 0 gives "0 mins free"). 4 to
	 * 7 slots give "1 hour free", because 7/4 is 1 in integer division. 8 or more give hours
	 * rounded down, so 9 gives "2 hours free".
	 */
	public static String getFreeStringFromCount(int free_count){
		if(free_count < 4){
			return free_count*15 + FREE_FOR_MINS;
		}else if(free_count <= 7){
			return free_count/4 + " hour free";
		}else{
			return free_count/4 + FREE_FOR_HOURS;
		}
	}
	
	/*
	 * Returns an array:
	 * [sat, sun, mon, tue, wed, thu, fri]
	 * 
	 * Also applies timezone definitions
	 */
	public String[] getBinaryScheduleArray(){
		// Each stored day must be non-null with at least 24 hex digits, or parsing throws. The
		// Saturday-first order matches the indices saveBinaryScheduleArray writes back.
		String[] binaryScheduleArray = 
			{convertHexScheduleStringToBinaryString(sat),
			 convertHexScheduleStringToBinaryString(sun),
			 convertHexScheduleStringToBinaryString(mon),
			 convertHexScheduleStringToBinaryString(tue),
			 convertHexScheduleStringToBinaryString(wed),
			 convertHexScheduleStringToBinaryString(thu),
			 convertHexScheduleStringToBinaryString(fri)
			 };
		
		//Apply tz
		Log.i(TAG, "Schedule from phone memory to my timezone");

		int timezone = ZensarelApp.getTimezone();
		shiftScheduleArrayToTimezone(binaryScheduleArray, timezone);
		
		return binaryScheduleArray;
	}

	public boolean saveBinaryScheduleArray(String[] scheduleArray, Context context){
		// Only a wrong array length is rejected here; each element must still be a 96-char binary
		// string, or the shift and the conversion throw.
		if(scheduleArray.length != DAYS_IN_A_WEEK) {
			return false;
		}

		Log.i(TAG, "Schedule from my timezone to my phone memory");

		//Apply tz
		int timezone = ZensarelApp.getTimezone();
		// This is the inverse of the +timezone rotation on load, and it rewrites the caller's
		// array in place.
		shiftScheduleArrayToTimezone(scheduleArray, -timezone);
		
		sat = convertBinaryScheduleStringToHexString(scheduleArray[0]);
		sun = convertBinaryScheduleStringToHexString(scheduleArray[1]);
		mon = convertBinaryScheduleStringToHexString(scheduleArray[2]);
		tue = convertBinaryScheduleStringToHexString(scheduleArray[3]);
		wed = convertBinaryScheduleStringToHexString(scheduleArray[4]);
		thu = convertBinaryScheduleStringToHexString(scheduleArray[5]);
		fri = convertBinaryScheduleStringToHexString(scheduleArray[6]);
		
		//FIXME: make transaction
		this.save();

		return true;
	}
	
	
	/**
	 * Rotates the concatenated week in place by timezone*4 slots, wrapping between the last and
	 * first element. A positive timezone moves content later, and zero leaves the array untouched.
	 * timezone*4 must not exceed the week length.
	 */
	public static void shiftScheduleArrayToTimezone(String[] binaryScheduleArray, int timezone){
		if (timezone != 0) {
			
			StringBuilder stringBuilder = new StringBuilder();
			
			//Cat the whole week together 
			int temp;
			for (temp = 0; temp < binaryScheduleArray.length; temp++){
				stringBuilder.append(binaryScheduleArray[temp]); 
			} 
			
			String scheduleString = stringBuilder.toString(); 
			
			
			/*
			 * One hour == 4 chars, therefore shift the string 
			 * by the hours of the timezone x 4
			 */
			int shift_amount = - timezone*4;
			
			Log.i(TAG, "Timezone : " + timezone);
			Log.i(TAG, "Shift amount: " + shift_amount);
			Log.i(TAG, scheduleString);
			
			//applied TZ translation
			if (timezone < 0){
					// For timezone -3, shift_amount is 12, so the week's first 12 slots move to
					// its end.
					scheduleString = 
							scheduleString.substring(shift_amount, scheduleString.length())
							+
							scheduleString.substring(0, shift_amount);
			
			}else if (timezone > 0){
				// For timezone 2, shift_amount is -8, so the week's last 8 slots move to its
				// front.
				scheduleString = 
						scheduleString.substring(scheduleString.length() + shift_amount, scheduleString.length())
						+
						scheduleString.substring(0, scheduleString.length() + shift_amount);
			}
			
			Log.i(TAG, scheduleString);
			
			for (temp = 0; temp < binaryScheduleArray.length; temp++){
				// The week is cut back into 96-char pieces at the original positions, which
				// assumes every input element was exactly 96 characters.
				binaryScheduleArray[temp] =  scheduleString.substring(temp*BINARY_STRING_SCHEDULE_LENGTH, temp*BINARY_STRING_SCHEDULE_LENGTH + BINARY_STRING_SCHEDULE_LENGTH); 
			}
			 
		}
	}
	
	
	/*
	 * Decompresses a schedule item for a day:
	 * four 6-char hex blocks become four 24-char binary blocks
	 */
	public static String convertHexScheduleStringToBinaryString(String schedule){
		StringBuilder stringBuilder = new StringBuilder();
		
		int temp;
		// Each 6-digit hex block fits in 24 bits. %24s left-pads its binary form with spaces,
		// which then become '0', so "00000f" yields twenty '0's followed by "1111".
		for (temp = 0; temp < 4; temp++){
			//Get the int representation of the schedule
			int schedule_int = Integer.parseInt(schedule.substring(temp*6, temp*6 + 6), 16);
			
			//Convert to binary string from the int
			stringBuilder.append(String.format("%24s", Integer.toBinaryString(schedule_int)).replace(' ', '0'));
		}
		
		return stringBuilder.toString();
	}
	
	/*
	 * Compresses a schedule item for a day
	 */
	public static String convertBinaryScheduleStringToHexString(String schedule){
		StringBuilder stringBuilder = new StringBuilder();
		
		int temp;
		// Inverse of the hex-to-binary conversion: each 24-char block is written by %06x as six
		// zero-padded lowercase hex digits, so twenty '0's followed by "1111" gives "00000f".
		for (temp = 0; temp < 4; temp++){
			//Get the int representation of the schedule
			long schedule_int = Long.parseLong(schedule.substring(temp*24, temp*24 + 24), 2);
			
			//Convert to hex string from the int
			stringBuilder.append(String.format("%06x", schedule_int));
		}
		
		return stringBuilder.toString();
	}
	
	private static final String FREE_FOR_HOUR_SINGULAR = "hour free";
	/**
	 * These suffixes begin with a space because getFreeStringFromCount appends them directly after
	 * the number.
	 */
	private static final String FREE_FOR_HOURS = " hours free";
	private static final String FREE_FOR_MINS = " mins free";
}
