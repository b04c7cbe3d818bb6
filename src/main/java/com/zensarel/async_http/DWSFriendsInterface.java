/*
 * Callbacks that DWSFriends uses to report friend updates and schedule matches.
 */
package com.zensarel.async_http;

import org.json.JSONObject;

public interface DWSFriendsInterface {
	public void onFinishUpdateFriends(int numberOfFriends);
	public void onFinishMatchSchedules(boolean success, JSONObject response);
}
