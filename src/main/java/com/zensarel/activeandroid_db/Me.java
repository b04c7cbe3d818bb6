/*
 * ActiveAndroid row holding a User and a session_id; Schedule treats the first Me row it selects
 * as the current user.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Me extends Model{
	@Column(name = "user")
    public User user;
	
	@Column(name = "session_id")
	public String session_id;
}
