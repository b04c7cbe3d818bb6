// Stand-in for the Zensarel REST backend (not the real server): an in-memory HTTP server on 127.0.0.1 that serves
// every endpoint the app's async_http classes post to, in the shapes they parse. It reads the Facebook profile from
// the Facebook stand-in's token ("<facebook id>:<first name> <last name>") and prints phone verification codes on
// its console in place of an SMS. Start: java com.zensarel.backend.BackendServer <port> (0 = a free port).
package com.zensarel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    // Error codes the app reacts to (DWSRestClient); BAD_REQUEST is any other failure.
    static final int BAD_REQUEST = -1;
    static final int BAD_PLAN = -15;
    static final int FACEBOOK_ERROR = -18;
    static final int BAD_GROUP_NAME = -21;
    static final int BAD_PHONE_NUMBER = -30;
    static final int BAD_VERIFICATION_CODE = -31;
    static final int USER_PHONE_NUMBER_NOT_FOUND = -32;

    static final String ALL_FREE = "ffffffffffffffffffffffff";
    static final long QUARTER = 15 * 60 * 1000L, HOUR = 4 * QUARTER, DAY = 24 * HOUR;
    static final int PAGE = 25;
    // Find-a-time sections, in the app's order, with their local start and end hours.
    static final String[] SECTIONS = {"morning", "lunch", "afternoon", "evening", "night"};
    static final int[][] SECTION_HOURS = {{6, 11}, {11, 14}, {14, 17}, {17, 21}, {21, 24}};

    static class User {
        long id, changed;
        String facebookId, first, last, session, phone, pendingPhone, code, gcmRegId, checkedIn;
        int appVersion, timezone;
        double lat = Double.NaN, lon = Double.NaN;
        String free = "1";
        String[] days = {ALL_FREE, ALL_FREE, ALL_FREE, ALL_FREE, ALL_FREE, ALL_FREE, ALL_FREE}; // mon..sun, UTC
    }

    static class Contact {
        String first, last, number;
        int accepted = -1;
        Long movedToUser;
    }

    static class Plan {
        long id, author, time, changed;
        String category;
        Map<Long, Integer> invitees = new LinkedHashMap<>();
        List<Contact> contacts = new ArrayList<>();
        Chat chat;
    }

    static class Group {
        long id, owner, changed;
        String name, created, lastUpdated, deleted;
        Set<Long> members = new LinkedHashSet<>();
    }

    /** A message thread: a plan thread (planId set) or a one-to-one thread (user1, user2). */
    static class Chat {
        long id, planId, user1, user2, changed;
        String created, lastUpdated, recentMessage = "";
        Long recentUser;
        List<Message> messages = new ArrayList<>();
        Set<Long> unread = new HashSet<>();
        /** The newest message id each user has fetched, so that their next send also brings what came since. */
        Map<Long, Long> fetched = new HashMap<>();
    }

    static class Message {
        long id, user;
        String text, created;
    }

    static class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code) {
            super("code " + code);
            this.status = status;
            this.code = code;
        }
    }

    private HttpServer http;
    private ExecutorService pool;
    private final Random random = new Random();
    private final SimpleDateFormat timeFormat = utc("yyyy-MM-dd'T'HH:mm:ss");
    private final SimpleDateFormat planTimeFormat = utc("yyyy-MM-dd HH:mm:ss");
    private long rev, nextUserId = 1, nextPlanId = 1, nextGroupId = 1, nextChatId = 1, nextMessageId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Plan> plans = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final List<JSONObject> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        log("listening on http://" + http.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        log("stopped");
    }

    /** The last phone verification code made for the user with this Facebook id, or null. */
    public synchronized String getVerificationCode(String facebookId) {
        User user = userByFacebookId(facebookId);
        return user == null ? null : user.code;
    }

    /** The bodies posted to the path (as the app names it, e.g. "accounts/check/me/in/.json"), oldest first. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : received) {
            if (request.optString("path").equals(path)) {
                found.add(request.optJSONObject("body"));
            }
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        long userId = 0;
        try {
            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    throw new Fail(405, BAD_REQUEST);
                }
                String body = new String(readAll(in), StandardCharsets.UTF_8).trim();
                request = new JSONObject(body.isEmpty() ? "{}" : body);
            }
            userId = request.optLong("user_id");
            synchronized (this) {
                received.add(new JSONObject().put("path", path.substring(1)).put("body", request));
                answer = dispatch(path, request).toString();
            }
        } catch (Fail fail) {
            status = fail.status;
            answer = "{\"code\":" + fail.code + "}";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"code\":" + BAD_REQUEST + "}";
            log(path + ": " + e);
        }
        log(path + (userId != 0 ? " user " + userId : "") + " -> " + status + (status >= 300 ? " " + answer : ""));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject dispatch(String path, JSONObject req) throws JSONException {
        if (path.equals("/accounts/user/me/.json")) {
            return signIn(req);
        }
        User me = session(req);
        switch (path) {
            case "/accounts/check/me/in/.json":
                me.checkedIn = format(System.currentTimeMillis());
                return new JSONObject();
            case "/push_notifications/me/update/.json":
                me.gcmRegId = req.optString("gcm_regid");
                me.appVersion = req.optInt("app_version");
                return new JSONObject();
            case "/accounts/phone/check/.json":
                return new JSONObject().put("has_number", me.phone != null);
            case "/accounts/phone/update/.json":
                return req.has("verification") ? verifyPhone(me, req) : updatePhone(me, req);
            case "/accounts/location/me/update/.json":
                me.lat = req.optDouble("latitude");
                me.lon = req.optDouble("longitude");
                me.timezone = req.optInt("timezone");
                return new JSONObject();
            case "/accounts/schedule/me/get/.json":
                return scheduleJson(me);
            case "/accounts/schedule/me/update/.json":
                return updateSchedule(me, req);
            case "/friends/update/friends/.json":
                return friends(me, req);
            case "/friends/match/schedules/.json":
                return matchSchedules(me, req);
            case "/plans/plan/create/.json":
                return createPlan(me, req);
            case "/plans/plan/update/.json":
                return updatePlan(me, req);
            case "/plans/plan/respond/.json":
                return respondPlan(me, req);
            case "/plans/plans/get/.json":
                return getPlans(me, req);
            case "/groups/group/create/.json":
                return createGroup(me, req);
            case "/groups/group/update/.json":
                return updateGroup(me, req);
            case "/groups/group/delete/.json":
                return deleteGroup(ownGroup(me, req));
            case "/groups/groups/get/.json":
                return getGroups(me, req);
            case "/messages/thread/create/.json":
                return createChat(me, req);
            case "/messages/thread/get/.json":
                return getChats(me, req);
            case "/messages/thread/messages/.json":
                return getMessages(me, req);
            case "/messages/thread/send/.json":
                return sendMessage(me, req);
            default:
                throw new Fail(404, BAD_REQUEST);
        }
    }

    // ---- Accounts

    private JSONObject signIn(JSONObject req) throws JSONException {
        String[] profile = parseToken(req.optString("facebook_token", null));
        if (profile == null) {
            throw new Fail(403, FACEBOOK_ERROR);
        }
        User user = userByFacebookId(profile[0]);
        if (user == null) {
            user = new User();
            user.id = nextUserId++;
            user.facebookId = profile[0];
            user.session = UUID.randomUUID().toString();
            users.put(user.id, user);
            log("new user " + user.id + " for facebook id " + user.facebookId);
        }
        if (!profile[1].equals(user.first) || !profile[2].equals(user.last)) {
            user.first = profile[1];
            user.last = profile[2];
            user.changed = ++rev;
        }
        return userJson(user).put("session_id", user.session).put("has_number", user.phone != null);
    }

    private User session(JSONObject req) {
        User user = users.get(req.optLong("user_id"));
        if (user == null || !user.session.equals(req.optString("session_id"))) {
            throw new Fail(403, BAD_REQUEST);
        }
        return user;
    }

    /** The Facebook stand-in's token is "<facebook id>:<first name> <last name>"; null if it is not. */
    static String[] parseToken(String token) {
        int colon = token == null ? -1 : token.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String id = token.substring(0, colon).trim(), name = token.substring(colon + 1).trim();
        if (id.isEmpty() || name.isEmpty()) {
            return null;
        }
        int space = name.indexOf(' ');
        return space < 0 ? new String[] {id, name, ""}
                : new String[] {id, name.substring(0, space), name.substring(space + 1).trim()};
    }

    private JSONObject updatePhone(User me, JSONObject req) {
        String digits = digits(req.optString("phone_number"));
        if (digits.length() < 7 || digits.length() > 15) {
            throw new Fail(400, BAD_PHONE_NUMBER);
        }
        me.pendingPhone = digits;
        int length = 4 + random.nextInt(3);
        me.code = String.valueOf((int) Math.pow(10, length - 1) + random.nextInt(9 * (int) Math.pow(10, length - 1)));
        log("SMS to +" + digits + ": your Zensarel verification code is " + me.code);
        return new JSONObject();
    }

    private JSONObject verifyPhone(User me, JSONObject req) {
        if (me.pendingPhone == null || !me.pendingPhone.equals(digits(req.optString("phone_number")))) {
            throw new Fail(404, USER_PHONE_NUMBER_NOT_FOUND);
        }
        if (!me.code.equals(req.optString("verification").trim())) {
            throw new Fail(400, BAD_VERIFICATION_CODE);
        }
        me.phone = me.pendingPhone;
        me.pendingPhone = null;
        // Plan invitations sent to this number as a phone contact move to the user.
        for (Plan plan : plans.values()) {
            for (Contact contact : plan.contacts) {
                if (contact.movedToUser == null && samePhone(contact.number, me.phone)) {
                    contact.movedToUser = me.id;
                    addInvitee(plan, me.id);
                    touch(plan);
                }
            }
        }
        return new JSONObject();
    }

    private JSONObject updateSchedule(User me, JSONObject req) {
        String[] days = new String[7];
        for (int i = 0; i < 7; i++) {
            days[i] = req.optString(dayKey(i)).toLowerCase(Locale.US);
            if (!days[i].matches("[0-9a-f]{24}")) {
                throw new Fail(400, BAD_REQUEST);
            }
        }
        me.days = days;
        me.free = "0".equals(req.optString("free")) ? "0" : "1";
        me.changed = ++rev;
        return new JSONObject();
    }

    private JSONObject scheduleJson(User user) throws JSONException {
        JSONObject json = new JSONObject().put("free", user.free);
        for (int i = 0; i < 7; i++) {
            json.put(dayKey(i), user.days[i]);
        }
        return json;
    }

    // ---- Friends

    private JSONObject friends(User me, JSONObject req) throws JSONException {
        String[] profile = parseToken(req.optString("facebook_token", null));
        if (profile == null || !profile[0].equals(me.facebookId)) {
            throw new Fail(403, FACEBOOK_ERROR);
        }
        long since = provision(req.opt("provision"));
        JSONArray changed = new JSONArray(), others = new JSONArray();
        for (User user : users.values()) {
            if (user == me) {
                continue;
            }
            boolean isNew = user.changed > since;
            JSONObject json = isNew ? userJson(user).put("schedule", scheduleJson(user))
                    : new JSONObject().put("id", user.id);
            json.put("distance", distance(me, user)).put("connection_level", connectionLevel(me, user));
            (isNew ? changed : others).put(json);
        }
        return new JSONObject().put("provision", String.valueOf(rev)).put("friends", changed)
                .put("distance_friends", others).put("update_friends", false);
    }

    /** Miles between the last stored locations; 100000 when either is unknown. */
    static double distance(User a, User b) {
        if (Double.isNaN(a.lat + a.lon + b.lat + b.lon)) {
            return 100000;
        }
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Lower is closer: the app lists friends by ascending level; more shared plans give a lower one. */
    private double connectionLevel(User a, User b) {
        int shared = 0;
        for (Plan plan : plans.values()) {
            if (inPlan(plan, a.id) && inPlan(plan, b.id)) {
                shared++;
            }
        }
        return 1.0 / (1 + shared);
    }

    /**
     * Times in the coming week (from now to the end of the 7th local day) when the requester and every chosen
     * friend and group member are free, one per common free hour-long run and section of each day. Friends who
     * hide their schedule (free "0") count as busy, as the app treats them.
     */
    private JSONObject matchSchedules(User me, JSONObject req) throws JSONException {
        long tz = req.optInt("timezone") * HOUR;
        Set<User> people = new LinkedHashSet<>();
        people.add(me);
        JSONArray ids = req.optJSONArray("friend_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            User user = users.get(ids.optLong(i));
            if (user != null) {
                people.add(user);
            }
        }
        JSONArray groupIds = req.optJSONArray("groups");
        for (int i = 0; groupIds != null && i < groupIds.length(); i++) {
            Group group = groups.get(groupIds.optLong(i));
            if (group != null && group.owner == me.id && group.deleted == null) {
                for (long id : group.members) {
                    people.add(users.get(id));
                }
            }
        }
        List<List<String>> found = new ArrayList<>();
        for (int k = 0; k < SECTIONS.length; k++) {
            found.add(new ArrayList<String>());
        }
        long now = System.currentTimeMillis();
        long end = Math.floorDiv(now + tz, DAY) * DAY + 7 * DAY - tz;
        long runStart = -1;
        for (long t = (now + QUARTER - 1) / QUARTER * QUARTER; t <= end; t += QUARTER) {
            boolean free = t < end;
            for (User user : people) {
                free &= (user == me || "1".equals(user.free)) && isFree(user, t);
            }
            if (free && runStart < 0) {
                runStart = t;
            } else if (!free && runStart >= 0) {
                addRun(found, runStart, t, tz);
                runStart = -1;
            }
        }
        JSONObject json = new JSONObject();
        for (int k = 0; k < SECTIONS.length; k++) {
            json.put(SECTIONS[k], new JSONArray(found.get(k)));
        }
        return json;
    }

    /** Adds a common free run [start, end) to each section of each local day it meets. */
    private void addRun(List<List<String>> found, long start, long end, long tz) {
        if (end - start < HOUR) {
            return;
        }
        for (long day = Math.floorDiv(start + tz, DAY) * DAY - tz; day < end; day += DAY) {
            for (int k = 0; k < SECTIONS.length; k++) {
                long from = Math.max(start, day + SECTION_HOURS[k][0] * HOUR);
                long to = Math.min(end, day + SECTION_HOURS[k][1] * HOUR);
                if (to - from >= HOUR || (from == start && from < to)) {
                    found.get(k).add(format(from));
                }
            }
        }
    }

    /** Whether the weekly UTC schedule is free at the quarter hour starting at t (UTC ms). */
    static boolean isFree(User user, long t) {
        int weekday = (int) Math.floorMod(Math.floorDiv(t, DAY) + 3, 7L); // 1970-01-01 was a Thursday; 0 = mon
        int slot = (int) (Math.floorMod(t, DAY) / QUARTER);
        int block = Integer.parseInt(user.days[weekday].substring(slot / 24 * 6, slot / 24 * 6 + 6), 16);
        return (block >> (23 - slot % 24) & 1) == 1;
    }

    // ---- Plans

    private JSONObject createPlan(User me, JSONObject req) throws JSONException {
        Plan plan = new Plan();
        plan.author = me.id;
        setPlanFields(plan, req);
        plan.id = nextPlanId++;
        plans.put(plan.id, plan);
        addPeople(plan, me, req);
        plan.changed = ++rev;
        return planJson(plan);
    }

    private JSONObject updatePlan(User me, JSONObject req) throws JSONException {
        Plan plan = plans.get(req.optLong("plan_id"));
        if (plan == null || plan.author != me.id) {
            throw new Fail(403, BAD_REQUEST);
        }
        setPlanFields(plan, req);
        addPeople(plan, me, req);
        touch(plan);
        return planJson(plan);
    }

    /** Marks a plan changed, and its thread too, since who may see that thread can change with it. */
    private void touch(Plan plan) {
        plan.changed = ++rev;
        if (plan.chat != null) {
            plan.chat.changed = rev;
        }
    }

    private void setPlanFields(Plan plan, JSONObject req) {
        String category = req.optString("category");
        if (category.trim().isEmpty() || category.length() > 60) {
            throw new Fail(400, BAD_PLAN);
        }
        try {
            plan.time = planTimeFormat.parse(req.optString("datetime")).getTime();
        } catch (ParseException e) {
            throw new Fail(400, BAD_PLAN);
        }
        plan.category = category;
    }

    /** Adds the request's invitees, the members of its groups and its phone contacts; nobody is removed. */
    private void addPeople(Plan plan, User me, JSONObject req) {
        JSONArray ids = req.optJSONArray("invitees");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            addInvitee(plan, ids.optLong(i));
        }
        JSONArray groupIds = req.optJSONArray("groups");
        for (int i = 0; groupIds != null && i < groupIds.length(); i++) {
            Group group = groups.get(groupIds.optLong(i));
            if (group != null && group.owner == me.id && group.deleted == null) {
                for (long id : group.members) {
                    addInvitee(plan, id);
                }
            }
        }
        JSONArray contacts = req.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject json = contacts.optJSONObject(i);
            Contact contact = new Contact();
            contact.number = digits(json == null ? "" : json.optString("number"));
            if (contact.number.isEmpty() || hasContact(plan, contact.number)) {
                continue;
            }
            contact.first = json.optString("first_name");
            contact.last = json.optString("last_name");
            for (User user : users.values()) {
                if (user.phone != null && samePhone(user.phone, contact.number)) {
                    contact.movedToUser = user.id;
                    addInvitee(plan, user.id);
                }
            }
            plan.contacts.add(contact);
        }
    }

    private boolean hasContact(Plan plan, String number) {
        for (Contact contact : plan.contacts) {
            if (contact.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    private void addInvitee(Plan plan, long id) {
        if (id != plan.author && users.containsKey(id) && !plan.invitees.containsKey(id)) {
            plan.invitees.put(id, -1);
        }
    }

    private JSONObject respondPlan(User me, JSONObject req) throws JSONException {
        Plan plan = plans.get(req.optLong("plan_id"));
        int accepted = req.optInt("accepted", 2);
        if (plan == null || !plan.invitees.containsKey(me.id)) {
            throw new Fail(403, BAD_REQUEST);
        }
        if (accepted < -1 || accepted > 1) {
            throw new Fail(400, BAD_REQUEST);
        }
        plan.invitees.put(me.id, accepted);
        touch(plan);
        JSONObject json = new JSONObject();
        return plan.chat == null || accepted == 0 ? json : json.put("plan_thread", chatJson(plan.chat, me));
    }

    private JSONObject getPlans(User me, JSONObject req) throws JSONException {
        long since = provision(req.opt("provision"));
        JSONArray list = new JSONArray();
        for (Plan plan : plans.values()) {
            if (plan.changed > since && inPlan(plan, me.id)) {
                list.put(planJson(plan));
            }
        }
        return new JSONObject().put("provision", String.valueOf(rev)).put("plans", list);
    }

    private JSONObject planJson(Plan plan) throws JSONException {
        JSONArray invitees = new JSONArray();
        for (Map.Entry<Long, Integer> invitee : plan.invitees.entrySet()) {
            invitees.put(new JSONObject().put("user", userJson(users.get(invitee.getKey())))
                    .put("accepted", (int) invitee.getValue()));
        }
        JSONArray contacts = new JSONArray();
        for (Contact contact : plan.contacts) {
            contacts.put(new JSONObject().put("first_name", contact.first).put("last_name", contact.last)
                    .put("accepted", contact.accepted)
                    .put("moved_to_user", contact.movedToUser == null ? JSONObject.NULL : contact.movedToUser));
        }
        return new JSONObject().put("id", plan.id).put("category", plan.category).put("datetime", format(plan.time))
                .put("user", userJson(users.get(plan.author))).put("invitees", invitees).put("contacts", contacts);
    }

    static boolean inPlan(Plan plan, long userId) {
        return plan.author == userId || plan.invitees.containsKey(userId);
    }

    /** The author and the invitees who have not rejected the plan may use its thread. */
    static boolean inPlanThread(Plan plan, long userId) {
        return plan.author == userId || plan.invitees.containsKey(userId) && plan.invitees.get(userId) != 0;
    }

    // ---- Groups (private to their owner, who is not listed among the members)

    private JSONObject createGroup(User me, JSONObject req) throws JSONException {
        Group group = new Group();
        group.id = nextGroupId++;
        group.owner = me.id;
        group.created = format(System.currentTimeMillis());
        editGroup(group, me, req, "members", null);
        groups.put(group.id, group);
        return groupJson(group);
    }

    private JSONObject updateGroup(User me, JSONObject req) throws JSONException {
        Group group = ownGroup(me, req);
        editGroup(group, me, req, "add_members", "delete_members");
        return groupJson(group);
    }

    private void editGroup(Group group, User me, JSONObject req, String addKey, String deleteKey) {
        String name = req.optString("group_name");
        if (name.trim().isEmpty()) {
            throw new Fail(400, BAD_GROUP_NAME);
        }
        group.name = name;
        JSONArray add = req.optJSONArray(addKey);
        for (int i = 0; add != null && i < add.length(); i++) {
            if (add.optLong(i) != me.id && users.containsKey(add.optLong(i))) {
                group.members.add(add.optLong(i));
            }
        }
        JSONArray delete = deleteKey == null ? null : req.optJSONArray(deleteKey);
        for (int i = 0; delete != null && i < delete.length(); i++) {
            group.members.remove(delete.optLong(i));
        }
        group.lastUpdated = format(System.currentTimeMillis());
        group.changed = ++rev;
    }

    /** Keeps the group as a tombstone, so that a group sync tells the owner's other devices to drop it. */
    private JSONObject deleteGroup(Group group) {
        group.deleted = format(System.currentTimeMillis());
        group.changed = ++rev;
        return new JSONObject();
    }

    private Group ownGroup(User me, JSONObject req) {
        Group group = groups.get(req.optLong("group_id"));
        if (group == null || group.owner != me.id || group.deleted != null) {
            throw new Fail(404, BAD_REQUEST);
        }
        return group;
    }

    private JSONObject getGroups(User me, JSONObject req) throws JSONException {
        long since = provision(req.opt("provision"));
        JSONArray list = new JSONArray();
        for (Group group : groups.values()) {
            if (group.owner == me.id && group.changed > since) {
                list.put(groupJson(group));
            }
        }
        return new JSONObject().put("groups", list).put("provision", String.valueOf(rev));
    }

    private JSONObject groupJson(Group group) throws JSONException {
        JSONArray members = new JSONArray();
        for (long id : group.members) {
            members.put(new JSONObject().put("user_id", id));
        }
        return new JSONObject().put("id", group.id).put("group_name", group.name).put("created", group.created)
                .put("last_updated", group.lastUpdated)
                .put("deleted", group.deleted == null ? JSONObject.NULL : group.deleted).put("members", members);
    }

    // ---- Message threads and messages

    private JSONObject createChat(User me, JSONObject req) throws JSONException {
        Chat chat;
        if (req.has("plan_id")) {
            Plan plan = plans.get(req.optLong("plan_id"));
            if (plan == null || !inPlanThread(plan, me.id)) {
                throw new Fail(403, BAD_REQUEST);
            }
            chat = planChat(plan);
        } else {
            long friend = req.optLong("friend_id");
            if (friend == me.id || !users.containsKey(friend)) {
                throw new Fail(404, BAD_REQUEST);
            }
            chat = null;
            for (Chat other : chats.values()) {
                if (other.user1 == me.id && other.user2 == friend || other.user1 == friend && other.user2 == me.id) {
                    chat = other;
                }
            }
            if (chat == null) {
                chat = newChat();
                chat.user1 = me.id;
                chat.user2 = friend;
                chats.put(chat.id, chat);
            }
        }
        return chatJson(chat, me);
    }

    private Chat planChat(Plan plan) {
        if (plan.chat == null) {
            plan.chat = newChat();
            plan.chat.planId = plan.id;
        }
        return plan.chat;
    }

    private Chat newChat() {
        Chat chat = new Chat();
        chat.id = nextChatId++;
        chat.created = chat.lastUpdated = format(System.currentTimeMillis());
        chat.changed = ++rev;
        return chat;
    }

    private JSONObject getChats(User me, JSONObject req) throws JSONException {
        long planSince = provision(req.opt("plan_provision"));
        long individualSince = provision(req.opt("individual_provision"));
        JSONArray planThreads = new JSONArray(), individualThreads = new JSONArray();
        for (Plan plan : plans.values()) {
            if (plan.chat != null && plan.chat.changed > planSince && inPlanThread(plan, me.id)) {
                planThreads.put(chatJson(plan.chat, me));
            }
        }
        for (Chat chat : chats.values()) {
            if (chat.changed > individualSince && (chat.user1 == me.id || chat.user2 == me.id)) {
                individualThreads.put(chatJson(chat, me));
            }
        }
        return new JSONObject().put("individual_threads", individualThreads).put("plan_threads", planThreads)
                .put("individual_provision", String.valueOf(rev)).put("plan_provision", String.valueOf(rev));
    }

    private JSONObject chatJson(Chat chat, User me) throws JSONException {
        JSONObject json = chat.planId != 0 ? new JSONObject().put("plan", chat.planId)
                : new JSONObject().put("id", chat.id).put("user1", chat.user1).put("user2", chat.user2);
        return json.put("most_recent_message", chat.recentMessage)
                .put("thread_read", chat.unread.contains(me.id) ? 0 : 1)
                .put("most_recent_user", chat.recentUser == null ? JSONObject.NULL : chat.recentUser)
                .put("created", chat.created).put("last_updated", chat.lastUpdated);
    }

    /** The thread a request names by "plan"/"plan_id" or "ind_thread", if the requester is in it. */
    private Chat chatOf(User me, JSONObject req, String planKey, boolean create) {
        if (req.has(planKey)) {
            Plan plan = plans.get(req.optLong(planKey));
            if (plan == null || !inPlanThread(plan, me.id) || plan.chat == null && !create) {
                throw new Fail(404, BAD_REQUEST);
            }
            return planChat(plan);
        }
        Chat chat = chats.get(req.optLong("ind_thread"));
        if (chat == null || chat.user1 != me.id && chat.user2 != me.id) {
            throw new Fail(404, BAD_REQUEST);
        }
        return chat;
    }

    private JSONObject getMessages(User me, JSONObject req) throws JSONException {
        Chat chat = chatOf(me, req, "plan", false);
        boolean previous = req.optInt("previous") == 1;
        long from = previous ? 0 : req.optLong("provision");
        long before = previous ? req.optLong("last_message_id") : Long.MAX_VALUE;
        List<Message> list = new ArrayList<>();
        long newest = 0;
        for (Message message : chat.messages) {
            newest = Math.max(newest, message.id);
            if (message.id > from && message.id < before) {
                list.add(message);
            }
        }
        if (previous || from == 0) {
            list = list.subList(Math.max(0, list.size() - PAGE), list.size());
        }
        JSONArray messages = new JSONArray();
        for (Message message : list) {
            messages.put(messageJson(message));
        }
        if (chat.unread.remove(me.id)) {
            chat.changed = ++rev;
        }
        JSONObject json = new JSONObject().put("messages", messages);
        if (!previous) {
            chat.fetched.put(me.id, newest);
        }
        return previous ? json : json.put("provision", newest);
    }

    private JSONObject sendMessage(User me, JSONObject req) throws JSONException {
        if (!req.has("plan_id") && !req.has("ind_thread")) {
            throw new Fail(400, BAD_REQUEST);
        }
        Chat chat = chatOf(me, req, "plan_id", true);
        Message message = new Message();
        message.id = nextMessageId++;
        message.user = me.id;
        message.text = req.optString("message");
        message.created = format(System.currentTimeMillis());
        chat.messages.add(message);
        chat.recentMessage = message.text;
        chat.recentUser = me.id;
        chat.lastUpdated = message.created;
        if (chat.planId != 0) {
            Plan plan = plans.get(chat.planId);
            chat.unread.add(plan.author);
            chat.unread.addAll(plan.invitees.keySet());
        } else {
            chat.unread.addAll(Arrays.asList(chat.user1, chat.user2));
        }
        chat.unread.remove(me.id);
        chat.changed = ++rev;
        JSONArray messages = new JSONArray();
        long fetched = chat.fetched.containsKey(me.id) ? chat.fetched.get(me.id) : message.id - 1;
        for (Message sent : chat.messages) {
            if (sent.id > fetched) {
                messages.put(messageJson(sent));
            }
        }
        chat.fetched.put(me.id, message.id);
        return new JSONObject().put("messages", messages);
    }

    private JSONObject messageJson(Message message) throws JSONException {
        return new JSONObject().put("id", message.id).put("message", message.text).put("created", message.created)
                .put("user_id", message.user);
    }

    // ---- Helpers

    private JSONObject userJson(User user) throws JSONException {
        String username = (user.first + (user.last.isEmpty() ? "" : "." + user.last)).replace(' ', '.');
        return new JSONObject().put("id", user.id).put("facebook_id", user.facebookId)
                .put("facebook_username", username.toLowerCase(Locale.US)).put("first_name", user.first)
                .put("last_name", user.last);
    }

    private User userByFacebookId(String facebookId) {
        for (User user : users.values()) {
            if (user.facebookId.equals(facebookId)) {
                return user;
            }
        }
        return null;
    }

    /** A provision the app sent back: its decimal text, with "", "null" and anything else unreadable as 0. */
    static long provision(Object value) {
        try {
            return Math.max(0, Long.parseLong(String.valueOf(value).trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String dayKey(int index) {
        return new String[] {"mon", "tue", "wed", "thu", "fri", "sat", "sun"}[index];
    }

    static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /** The same number, allowing one side to lack the country code. */
    static boolean samePhone(String a, String b) {
        return a.equals(b) || Math.min(a.length(), b.length()) >= 7 && (a.endsWith(b) || b.endsWith(a));
    }

    private String format(long millis) {
        return timeFormat.format(millis);
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void log(String line) {
        System.out.println("backend: " + line);
    }
}
