/*
 * ActiveAndroid row for a message thread between two Users, holding read state, the latest message
 * and its User, and a milliseconds timestamp that getShiftedMilliseconds offsets by the app
 * timezone.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.zensarel.Zensarel.ZensarelApp;

public class IndividualMessageThread extends Model{
	@Column(name = "thread_id")
	public long thread_id;
	
	@Column(name = "user1")
	public User user1;
	
	@Column(name = "user2")
	public User user2;
	
	@Column(name = "last_updated")
	public String last_updated;
	
	@Column(name = "milliseconds")
	public long milliseconds;
	
	private long shifted_milliseconds = 0;
	
	public long getShiftedMilliseconds(){
		// Zero doubles as "not yet computed", so a shifted result of exactly 0 is recomputed on
		// each call, and once cached, later changes to milliseconds or the timezone are not picked
		// up.
		if(shifted_milliseconds == 0){
			shifted_milliseconds = milliseconds + 
				ZensarelApp.getTimezone()*ZensarelApp.MILLISECONDS_IN_1_HOUR;
		} 
		
		return shifted_milliseconds;
	}
	
	@Column(name = "thread_read")
	public int thread_read;
	
	@Column(name = "most_recent_message")
	public String most_recent_message;
	
	@Column(name = "most_recent_user")
	public User most_recent_user;
	
	@Column(name = "created")
	public String created;
	
	@Column(name = "provision")
	public long provision;
	
}
