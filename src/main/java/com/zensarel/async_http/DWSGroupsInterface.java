/*
 * Callbacks through which DWSGroups reports create, update, delete and fetch results to callers.
 */
package com.zensarel.async_http;

import com.zensarel.activeandroid_db.MyGroup;

public interface DWSGroupsInterface {
	public void onFinishCreateOrUpdateGroup(boolean success, MyGroup my_group, int code);
	public void onFinishDeleteGroup(boolean success, MyGroup my_group);
	public void onFinishGetGroups();
}
