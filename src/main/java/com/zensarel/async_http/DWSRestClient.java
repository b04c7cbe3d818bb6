/*
 * Sends JSON bodies to the planner web service and holds the relative endpoint paths and error
 * codes its callers use. getAbsoluteUrl joins each endpoint constant to BASE_URL. post and
 * postSynchronous serialize a JSONObject into a UTF-8 entity and hand it to one of two shared
 * static clients. The supplied handler receives the outcome; post returns at once, while
 * postSynchronous returns after the request ends.
 */
package com.zensarel.async_http;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 
 * This class is where the urls to the Zensarel servers are listed. It also handles the formatting and sending of data
 * to the web services.
 * 
 */
public class DWSRestClient {

    public static final String TAG = "DWS_REST_CLIENT";

    public final static boolean DEV_API = false;

    /**
     * Sent both as the entity's Content-Type header and as the content type argument of each
     * client post.
     */
    public final static String CONTENT_TYPE = "application/json";
    /**
     * Every endpoint constant below is relative and is appended to this base, so the base must
     * keep its trailing slash. The system property zensarel.api points it at another server.
     */
    public final static String BASE_URL = System.getProperty("zensarel.api", "https://1.planner-api.example/");

    /**
     * Each section base ends in a slash so concatenation yields a path, for example CREATE_PLAN is
     * plans/plan/create/.json.
     */
    public final static String ACCOUNTS_BASE = "accounts/";
    public final static String FRIENDS_BASE = "friends/";
    public final static String PLANS_BASE = "plans/";
    public final static String GROUPS_BASE = "groups/";
    public final static String MESSAGES_BASE = "messages/";

    // Accounts
    public final static String CHECK_ME_IN = ACCOUNTS_BASE + "check/me/in/.json";
    public final static String USER_ME = ACCOUNTS_BASE + "user/me/.json";
    /**
     * Unlike its neighbours this path has no ACCOUNTS_BASE prefix, so it resolves directly under
     * BASE_URL.
     */
    public final static String TOKEN_ME_UPDATE = "push_notifications/me/update/.json";
    public final static String HAS_PHONE_NUMBER = ACCOUNTS_BASE + "phone/check/.json";
    public final static String PHONE_UPDATE = ACCOUNTS_BASE + "phone/update/.json";

    public final static String LOCATION_ME_UPDATE = ACCOUNTS_BASE + "location/me/update/.json";

    public final static String SCHEDULE_ME_GET = ACCOUNTS_BASE + "schedule/me/get/.json";
    public final static String SCHEDULE_ME_UPDATE = ACCOUNTS_BASE + "schedule/me/update/.json";

    // Friends
    public final static String UDPATE_FRIENDS = FRIENDS_BASE + "update/friends/.json";
    public final static String MATCH_SCHEDULES = FRIENDS_BASE + "match/schedules/.json";

    // Messages
    public final static String CREATE_THREAD = MESSAGES_BASE + "thread/create/.json";
    public final static String GET_THREADS = MESSAGES_BASE + "thread/get/.json";
    public final static String GET_MESSAGES = MESSAGES_BASE + "thread/messages/.json";
    public final static String SEND_MESSAGE = MESSAGES_BASE + "thread/send/.json";

    // Plans and plan invites
    public final static String CREATE_PLAN = PLANS_BASE + "plan/create/.json";
    public final static String UPDATE_PLAN = PLANS_BASE + "plan/update/.json";
    public final static String RESPOND_PLAN = PLANS_BASE + "plan/respond/.json";
    public final static String GET_PLANS = PLANS_BASE + "plans/get/.json";

    // Groups
    public final static String CREATE_GROUP = GROUPS_BASE + "group/create/.json";
    public final static String UPDATE_GROUP = GROUPS_BASE + "group/update/.json";
    public final static String DELETE_GROUP = GROUPS_BASE + "group/delete/.json";
    public final static String GET_GROUPS = GROUPS_BASE + "groups/get/.json";

    // Error codes
    public final static int BAD_PLAN = -15;
    public final static int BAD_GROUP_NAME = -21;
    public final static int FACEBOOK_ERROR = -18;

    public final static int BAD_PHONE_NUMBER = -30;
    public final static int BAD_VERIFICATION_CODE = -31;
    public final static int USER_PHONE_NUMBER_NOT_FOUND = -32;

    /**
     * Static, so every asynchronous post in the app goes through this one client instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static SyncHttpClient syncHttpClient = new SyncHttpClient();

    /**
     * Returns once the request is handed to the client; the result reaches responseHandler later.
     * jsonParams must be non-null, since toString is called on it unguarded. If encoding fails the
     * error is only logged and the handler gets no callback.
     */
    public static void post(Context mContext, String url, JSONObject jsonParams,
            AsyncHttpResponseHandler responseHandler) {

        try {

            StringEntity entity = new StringEntity(jsonParams.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE));
            client.post(mContext, getAbsoluteUrl(url), entity, CONTENT_TYPE, responseHandler);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to encode JsonParams");
            e.printStackTrace();
        }

    }

    /**
     * Same body and headers as post, but through the blocking client, so it returns only after the
     * request finishes; DWSPlans.getPlans uses it when asked for synchronous writes.
     */
    public static void postSynchronous(Context mContext, String url, JSONObject jsonParams,
            AsyncHttpResponseHandler responseHandler) {

        try {

            StringEntity entity = new StringEntity(jsonParams.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE));
            syncHttpClient.post(mContext, getAbsoluteUrl(url), entity, CONTENT_TYPE, responseHandler);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to encode JsonParams");
            e.printStackTrace();
        }

    }

    /**
     * Plain concatenation with no separator added, so GET_PLANS becomes BASE_URL followed by
     * plans/plans/get/.json; every resolved URL is logged at debug level.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.d(TAG, BASE_URL + relativeUrl);
        return BASE_URL + relativeUrl;
    }

}
