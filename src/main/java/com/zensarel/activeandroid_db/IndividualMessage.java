/*
 * ActiveAndroid row for one direct message, linking its User and its IndividualMessageThread, with
 * the text and a creation string.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class IndividualMessage extends Model{
    @Column(name = "message_id")
	public long message_id;
	
    @Column(name = "user")
	public User user;
		
    @Column(name = "individual_message_thread")
	public IndividualMessageThread individual_message_thread;
	
    @Column(name = "message")
	public String message;
    
    @Column(name = "created")
	public String created;
}
