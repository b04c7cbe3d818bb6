/*
 * ActiveAndroid row for a plan owned by a User, with a category, a datetime string and a
 * milliseconds timestamp. getShiftedMilliseconds caches that timestamp plus the app timezone
 * offset in a plain field, and invitee and inviteeList are in-memory extras with no column.
 */
package com.zensarel.activeandroid_db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.zensarel.Zensarel.ZensarelApp;

import java.util.List;

public class Plan extends Model {
	@Column(name = "plan_id")
	public long plan_id;
	
    @Column(name = "user")
	public User user;
	
	@Column(name = "category")
	public String category;
	
	@Column(name = "milliseconds")
	public long milliseconds;
	
	public long shifted_milliseconds = 0;

	public long getShiftedMilliseconds(){
		// Zero marks "not computed"; because the field is public, a caller can reset it to 0 to
		// force a recompute after milliseconds or the timezone changes.
		if(shifted_milliseconds == 0){
			shifted_milliseconds = milliseconds + 
				ZensarelApp.getTimezone()*ZensarelApp.MILLISECONDS_IN_1_HOUR;
		} 
		
		return shifted_milliseconds;
	}
	
	@Column(name = "datetime")
	public String datetime;

    public Invitee invitee;
    
	public List<Object> inviteeList;
	
	
	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("plan_id: ").append(plan_id);
		stringBuilder.append(" category: ").append(category);
		
		// Requires user to be set, and invitee.user whenever invitee is non-null, or this throws.
		stringBuilder.append(" user_id: ").append(user.user_id);
		
		if(invitee != null) {
			stringBuilder.append(" invitee: ").append(invitee.user.user_id);
			stringBuilder.append(" accepted: ").append(invitee.accepted);
		}
		
		return stringBuilder.toString();
	}
}
