/*
 * ActiveAndroid row for the message thread of one Plan, with read state, the latest message and
 * its User, timestamps and a provision value; friendNames has no column and is not saved.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class PlanMessageThread extends Model{
	@Column(name = "plan")
	public Plan plan;
	
	@Column(name = "last_updated")
	public String last_updated;
	
	@Column(name = "milliseconds")
	public long milliseconds;
	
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
	
	public String friendNames;
}
