package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Friend extends Model{
	@Column(name = "user")
    public User user;
	
	//Not a database attribute
	public String freeFor;
	
	@Column(name = "distance")
	public double distance;
	
	@Column(name = "connection_level")
	public double connection_level;
	
	//Not a database attribute
	public boolean unchecked;
}
