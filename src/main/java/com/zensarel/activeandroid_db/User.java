/*
 * ActiveAndroid table row for a user: the backend id, Facebook identity and name, each stored
 * under a column of the same name.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class User extends Model{
	/**
	 * The backend's id, queried as "user_id = ?"; Friend rows point at this row's own getId()
	 * instead.
	 */
	@Column(name = "user_id")
	public long user_id;
	
	@Column(name = "facebook_id")
	public String facebook_id;
	
	@Column(name = "facebook_username")
	public String facebook_username;
	
	@Column(name = "first_name")
	public String first_name;
	
	@Column(name = "last_name")
	public String last_name;
}
