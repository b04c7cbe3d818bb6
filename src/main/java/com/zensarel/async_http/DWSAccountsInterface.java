/*
 * Callbacks that DWSAccounts uses to report phone number update, verification and lookup results.
 */
package com.zensarel.async_http;

public interface DWSAccountsInterface {
	public void onFinishSendPhoneNumber(boolean success, int code);
	public void onFinishVerifyPhoneNumber(boolean success, int code);
	public void onFinishHasPhoneNumber(boolean success, boolean hasPhone);
}
