/*
 * ActiveAndroid row for a group with its id, name and timestamps.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import java.util.List;

public class MyGroup extends Model{
	@Column(name = "group_id")
	public long group_id;
	
	@Column(name = "group_name")
	public String group_name;
	
	@Column(name = "last_updated")
	public String last_updated;
	
	@Column(name = "milliseconds")
	public long milliseconds;
	
	@Column(name = "created")
	public String created;
	
	public String friendNames;
	public List<GroupMember> groupMemberList;
}
