/*
 * ActiveAndroid row for one message in a plan thread, linking its User and PlanMessageThread, with
 * the text and a creation string.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class PlanMessage extends Model{
    @Column(name = "message_id")
	public long message_id;
	
    @Column(name = "user")
	public User user;
		
    @Column(name = "plan_message_thread")
	public PlanMessageThread plan_message_thread;

    @Column(name = "message")
	public String message;
    
    @Column(name = "created")
	public String created;
	
}
