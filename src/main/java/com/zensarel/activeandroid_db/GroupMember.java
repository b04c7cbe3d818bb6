/*
 * ActiveAndroid row that joins one User to one MyGroup, one row per membership.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class GroupMember extends Model{
	@Column(name = "my_group")
	public MyGroup my_group;
	
	@Column(name = "user")
	public User user;
}
