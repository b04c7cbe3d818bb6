/*
 * ActiveAndroid row tying a User to a Plan, with accepted holding an answer code: GOING (1),
 * NOT_GOING (0) or NO_ANSWER (-1).
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Invitee extends Model{
	public static final int NOT_GOING = 0;
	public static final int GOING = 1;
	public static final int NO_ANSWER = -1;
	
	@Column(name = "user")
	public User user;
	
	@Column(name = "accepted")
	public int accepted;
	
	@Column(name = "plan")
	public Plan plan;
}
