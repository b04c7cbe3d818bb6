// Stand-in for the Facebook SDK's Session (no Facebook service here). A session opens for the
// account in the system property "facebook.account" ("<facebook id>:<first name> <last name>");
// its access token is that account string, which the backend stand-in reads. The token is kept in
// the app's shared preferences as the SDK's token cache would keep it.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {

    public static final String ACCOUNT_PROPERTY = "facebook.account";

    private static final String CACHE = "facebook_session_stand_in";
    private static final String TOKEN = "token";

    private static Session activeSession;

    private final Context context;
    private final String accessToken;

    private Session(Context context, String accessToken) {
        this.context = context.getApplicationContext();
        this.accessToken = accessToken;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Logs in: opens the session for the configured account, caches its token and makes it the
     * active session. Without an account (or with one that has no facebook id) the login fails.
     */
    public static Session openActiveSession(Context context) throws FacebookException {
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (account == null || account.indexOf(':') < 1) {
            throw new FacebookException("Facebook login failed: no account (set " + ACCOUNT_PROPERTY + ")");
        }
        Session session = new Session(context, account);
        cache(context).edit().putString(TOKEN, account).commit();
        activeSession = session;
        return session;
    }

    /**
     * Opens the session whose token is cached and makes it active, or returns null when there is
     * no cached token.
     */
    public static Session openActiveSessionFromCache(Context context) {
        String token = cache(context).getString(TOKEN, null);
        if (token == null) {
            return null;
        }
        activeSession = new Session(context, token);
        return activeSession;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Closes the session and forgets its token: it is no longer active and the cache is empty.
     */
    public void closeAndClearTokenInformation() {
        cache(context).edit().remove(TOKEN).commit();
        if (activeSession == this) {
            activeSession = null;
        }
    }

    private static SharedPreferences cache(Context context) {
        return context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }
}
