package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A phone contact (not a Zensarel user) invited to a plan.
 */
public class Contact extends Model{
	@Column(name = "plan")
	public Plan plan;
	
	@Column(name = "first_name")
	public String first_name;
	
	@Column(name = "last_name")
	public String last_name;
	
	/**
	 * Same values as Invitee.accepted.
	 */
	@Column(name = "accepted")
	public int accepted;
}
