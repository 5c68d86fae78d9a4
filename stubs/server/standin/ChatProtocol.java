/*
 * Stand-in chat server logic (part of the stand-in server, not of the app): the WebSocket protocol
 * of core/ChatCore, one JSON object per frame, with accounts, random and topic chats, contacts,
 * messages, coins, VIP, topics and stickers kept in memory. Written from the client's calls
 * (shared/spec/protocol.md); every reply is worked out from the request and the stored state.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ChatProtocol {
    static final long DAY = 24 * 3600;
    /** How long a chat waits for a partner whose connection dropped (user_reconnect). */
    static final long RESTORE_GRACE_MS = 20000;
    static final long MESSAGE_LIFETIME = DAY;          // contact messages with the timer on
    static final long PHOTO_LIFETIME = 15;             // contact photos with the photo timer on
    static final int CODE_RESENDS = 3;
    static final int CODE_ATTEMPTS = 3;
    static final int LOGIN_ATTEMPTS = 5;
    static final int STARTS_BEFORE_CAPTCHA = 20;       // chat starts a minute without a captcha
    static final int PAGE = 20;
    /** What a banned account may still do: stay connected, log in or out, pay for the unban. */
    private static final Set<String> WHILE_BANNED = new HashSet<>(Arrays.asList("heartbeat", "get_adv",
            "add_android_id", "set_region", "credits_rates", "get_announcements", "user_logout", "user_register",
            "code_resend", "user_confirm_code", "user_login", "clear_ban_user", "droid_payment", "get_purchases_list"));
    private static final Set<String> CIS = new HashSet<>(Arrays.asList(
            "az", "am", "by", "kz", "kg", "md", "ru", "tj", "tm", "uz", "ua"));

    private final StandInServer owner;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timer");
        t.setDaemon(true);
        return t;
    });

    private final Map<String, User> users = new HashMap<>();           // by guid
    volatile String lastCaptcha;                                        // the answer of the last captcha drawn
    private final Map<String, Session> sessions = new HashMap<>();     // by uid
    private final Map<WebSocket, Session> byConn = new HashMap<>();
    private final List<Session> searching = new ArrayList<>();         // in the order they came
    private final Map<String, Pending> pendingCodes = new HashMap<>(); // by phone digits
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Integer> topicClaims = new HashMap<>();
    private final List<JSONObject> invites = new ArrayList<>();
    private long messageIds = 1000;
    private long sessionIds = 0;
    private long chatIds = 0;

    // Catalogs the service sells or shows.
    private final JSONObject prices = obj(
            "topic_to_top_price", 30,
            "vip_price", obj("day", 50, "week", 250, "month", 800),
            "vip_price_promotion", obj("day", 40, "week", 200, "month", 640),
            "clear_ban_price", 100,
            "send_credits_min_value", 10,
            "chat_users_block_pass_price", obj("day", 20, "week", 100, "month", 300));
    private final JSONArray creditRates = new JSONArray()
            .put(obj("id", 1, "product_id", "coins_100", "money", 99, "discount", 0, "credits", 100))
            .put(obj("id", 2, "product_id", "coins_500", "money", 399, "discount", 20, "credits", 500))
            .put(obj("id", 3, "product_id", "coins_1500", "money", 999, "discount", 33, "credits", 1500));
    /** code -> {price for 24 hours, price for 7 days} */
    private final Map<String, int[]> designs = new LinkedHashMap<>();
    /** sticker group id -> group; stickers of group g have ids g*100+1 .. g*100+count */
    private final Map<Integer, JSONObject> stickerGroups = new LinkedHashMap<>();
    private final List<JSONObject> announcements = new ArrayList<>();

    /** The service bot (ChatCore.BOT_GUID): every new account has it as a contact, with a VIP offer in its history. */
    static final String BOT_GUID = "77777777-7777-7777-7777-777777777777";

    ChatProtocol(StandInServer owner) {
        this.owner = owner;
        timer.scheduleAtFixedRate(this::sweepVip, 30, 30, TimeUnit.SECONDS);
        String[] codes = {"#e57373", "#64b5f6", "#81c784", "#ffb74d", "hearts", "stars", "party", "flowers", "kitty"};
        for (int i = 0; i < codes.length; i++) {
            designs.put(codes[i], codes[i].startsWith("#") ? new int[]{5, 25} : new int[]{10, 50});
        }
        addStickerGroup(1, "Smiles", 0, 12, "Free smiles for everyone");
        addStickerGroup(2, "Cats", 50, 8, "Cats for every mood");
        addStickerGroup(3, "Hearts", 30, 8, "Say it with a heart");
        User bot = new User(BOT_GUID);
        bot.name = "Чат-бот";
        bot.secret = newSecret();
        users.put(bot.guid, bot);
        announcements.add(obj("id", 1, "time", now(), "title", "Welcome",
                "image", "welcome.png", "text", "Topics, VIP and stickers are waiting for you.",
                "link", "https://chat.example/faq", "link_caption", "Rules", "popup", false, "promotion", false));
    }

    private void addStickerGroup(int id, String name, int price, int count, String description) {
        stickerGroups.put(id, obj("id", id, "name", name, "logo_id", id * 100 + 1, "version", 1,
                "count", count, "price", price, "description", description));
    }

    // ------------------------------------------------------------------ model

    static final class User {
        final String guid;
        String secret;          // null: anonymous
        String phone;
        String passHash;
        String name;
        int color;
        String avatar;
        String pushToken;
        int balance;
        long vipExpires;        // seconds
        String tagline;
        boolean adult;
        boolean vipHidden;
        long vipTop;            // when raised to the top (ordering)
        boolean vipWarned;
        long blockPassExpires;
        long topicTop;
        long lastOnline;        // seconds, 0 = never
        String banReason;
        int loginFailures;
        long loginBlockedUntil;
        final Map<String, Contact> contacts = new LinkedHashMap<>();
        final Set<String> blocked = new HashSet<>();        // block_user: no messages from them
        final Set<String> chatBlocked = new HashSet<>();    // block_chats_with_user: no random chats
        final Map<String, Long> designs = new HashMap<>();  // bought design code -> expires
        final Set<Integer> stickerGroups = new HashSet<>(); // bought sticker groups
        Set<Integer> enabledGroups;                         // null: every group it may use
        final List<JSONObject> purchases = new ArrayList<>();

        User(String guid) {
            this.guid = guid;
        }

        boolean registered() {
            return secret != null;
        }
    }

    static final class Contact {
        final String guid;
        String name;
        int status;             // 1 active, 2 incoming request, 0 outgoing request
        boolean timer;
        boolean imagesTimer;

        Contact(String guid, String name, int status) {
            this.guid = guid;
            this.name = name;
            this.status = status;
        }
    }

    static final class Message {
        long id;
        String from;
        String to;
        String text;
        String key;
        String hash;
        String ratio;
        long time;
        boolean delivered;
        boolean read;
        long expires = -1;
        long imageExpires = -1;

        boolean image() {
            return text.startsWith("Image_msg:");
        }
    }

    static final class Session {
        final String uid;
        WebSocket conn;
        User user;
        String region = "";
        Chat chat;
        JSONObject search;      // the goto_next frame while waiting for a partner
        JSONObject held;        // a goto_next held until a captcha is solved
        String captcha;         // the digits its picture shows
        ScheduledFuture<?> grace;
        final LinkedList<Long> starts = new LinkedList<>();

        Session(String uid) {
            this.uid = uid;
        }
    }

    static final class Chat {
        final String id;
        final Session a;
        final Session b;
        String friendRequestFrom;

        Chat(String id, Session a, Session b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        Session other(Session s) {
            return s == a ? b : a;
        }
    }

    static final class Pending {
        final String phone;
        final boolean login;
        String name;
        String passHash;
        String guid;            // registration: the account that registers; login: the account
        String code;
        int resendsLeft = CODE_RESENDS;
        int attemptsLeft = CODE_ATTEMPTS;

        Pending(String phone, boolean login) {
            this.phone = phone;
            this.login = login;
        }
    }

    // ------------------------------------------------------------------ socket events

    synchronized void onOpen(WebSocket conn) {
        StandInServer.log("WS open from %s", conn.getRemoteSocketAddress());
        conn.send(obj("action", "handshake").toString());
    }

    synchronized void onClose(WebSocket conn) {
        Session s = byConn.remove(conn);
        if (s == null || s.conn != conn) {
            return;
        }
        StandInServer.log("WS closed: uid %s", s.uid);
        s.conn = null;
        s.user.lastOnline = now();
        stopSearch(s);
        s.held = null;
        if (s.chat != null) {
            s.grace = timer.schedule(() -> expire(s), RESTORE_GRACE_MS, TimeUnit.MILLISECONDS);
        } else {
            sessions.remove(s.uid);
        }
    }

    private synchronized void expire(Session s) {
        if (s.conn == null) {
            endChat(s, "user_disconnected");
            sessions.remove(s.uid);
        }
    }

    synchronized void onMessage(WebSocket conn, String text) {
        Session s = byConn.get(conn);
        StandInServer.log("WS %s > %s", s == null ? "-" : s.uid, text);
        JSONObject req;
        try {
            req = new JSONObject(text);
        } catch (JSONException e) {
            conn.send(obj("error", "message undefined").toString());
            return;
        }
        String action = req.optString("action");
        try {
            if (action.equals("user_connect")) {
                userConnect(conn, req);
            } else if (action.equals("user_reconnect")) {
                userReconnect(conn, req);
            } else if (s == null) {
                conn.send(obj("error", "user undefined").toString());
            } else {
                handle(s, action, req);
            }
        } catch (RuntimeException e) {
            StandInServer.log("Request failed: %s", e);
            e.printStackTrace(System.out);
            if (s != null && req.has("ruid")) {
                error(s, req.optString("ruid"), "internal error", "desc", "internal error");
            }
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(Session s, String action, JSONObject req) {
        User u = s.user;
        u.lastOnline = now();
        if (u.banReason != null && !WHILE_BANNED.contains(action)) {
            if (req.has("ruid")) {
                error(s, req.optString("ruid"), "user blocked", "desc", "user blocked", "comment", u.banReason);
            }
            return;
        }
        switch (action) {
            case "heartbeat":
                send(s, obj("action", "hrt_response", "online", byConn.size()));
                break;
            case "get_adv":
            case "acknowledge_vip_warning":
            case "new_captcha_for_droid":
                if (action.equals("new_captcha_for_droid") && s.held != null) {
                    send(s, captchaRequired(s));
                }
                break;
            case "add_android_id":
                u.pushToken = req.optString("android_id", null);
                break;
            case "set_region":
                s.region = req.optString("region");
                break;
            case "credits_rates":
                send(s, obj("action", "credits_rates", "rates", creditRates));
                break;
            case "get_announcements":
                send(s, obj("action", "announcements", "ruid", req.optString("ruid"),
                        "announcements", new JSONArray(announcements)));
                break;
            case "set_unname":
                setName(s, req);
                break;
            case "set_avatar":
                if (checkRegistered(s, req)) {
                    u.avatar = req.optString("image", null);
                    toUser(u, obj("action", "avatar_changed", "avatar", u.avatar, "ruid", req.optString("ruid")));
                    toContacts(u, obj("action", "contact_avatar_updated", "guid", u.guid, "avatar", u.avatar));
                }
                break;
            case "user_logout":
                logout(s, req);
                break;

            // random chat
            case "goto_next":
                gotoNext(s, req);
                break;
            case "end_chat_attempt":
                stopSearch(s);
                s.held = null;
                break;
            case "end_chat":
                if (s.chat != null && s.chat.id.equals(req.optString("chat"))) {
                    endChat(s, "user_leaved");
                }
                send(s, obj("action", "end_chat", "status", 1, "desc", "chat_removed", "ruid", req.optString("ruid")));
                break;
            case "send_message":
                sendMessage(s, req);
                break;
            case "send_credits_message_attempt":
                // coins offered to a partner who can't take them: he is told, to register
                if (inChat(s, req)) {
                    send(s.chat.other(s), obj("action", action, "amount", req.optInt("amount")));
                }
                break;
            case "set_writing":
            case "set_recording":
                if (inChat(s, req)) {
                    send(s.chat.other(s), obj("action", action.equals("set_writing") ? "user_writing" : "user_recording"));
                }
                break;
            case "friend_request":
            case "friendship_confirmed":
            case "friendship_canceled":
                friendship(s, action, req);
                break;
            case "block_chats_with_user":
            case "unblock_chats_with_user":
                blockChats(s, action.startsWith("block"), req);
                break;
            case "purchase_chat_users_block_pass":
                buyBlockPass(s, req);
                break;
            case "captcha_solved":
                if (s.held != null && !req.optString("token").trim().equals(s.captcha)) {
                    send(s, captchaRequired(s));
                } else if (s.held != null) {
                    JSONObject held = s.held;
                    s.held = null;
                    s.starts.clear();
                    gotoNext(s, held);
                }
                break;

            // registration and login
            case "user_register":
                register(s, req);
                break;
            case "code_resend":
                resendCode(s, req);
                break;
            case "user_confirm_code":
                confirmCode(s, req);
                break;
            case "user_login":
                login(s, req);
                break;
            case "clear_ban_user":
                clearBan(s, req);
                break;

            // contacts
            case "get_contacts":
                if (checkRegistered(s, req)) {
                    JSONArray list = new JSONArray();
                    for (Contact c : u.contacts.values()) {
                        list.put(contactJson(u, users.get(c.guid)));
                    }
                    send(s, obj("action", "contacts_list", "ruid", req.optString("ruid"), "contacts", list));
                }
                break;
            case "save_contact":
                saveContact(s, req);
                break;
            case "save_contacts":
                if (checkRegistered(s, req)) {
                    JSONArray friends = req.optJSONArray("friends");
                    for (int i = 0; friends != null && i < friends.length(); i++) {
                        JSONObject f = friends.optJSONObject(i);
                        User other = f == null ? null : users.get(f.optString("guid"));
                        if (other != null && other != u && !u.contacts.containsKey(other.guid)) {
                            u.contacts.put(other.guid, new Contact(other.guid, f.optString("name", other.name), 1));
                        }
                    }
                    toUser(u, obj("action", "contacts_changed"));
                }
                break;
            case "delete_contact":
                if (checkRegistered(s, req)) {
                    String friend = req.optString("friend");
                    if (u.contacts.remove(friend) == null) {
                        error(s, req.optString("ruid"), "contact not found");
                    } else {
                        send(s, obj("action", "user_removed", "status", "done", "ruid", req.optString("ruid")));
                        toOthers(s, obj("action", "removed_contact", "removed_guid", friend, "guid", u.guid));
                    }
                }
                break;
            case "edit_contact_name":
                if (checkRegistered(s, req)) {
                    Contact c = u.contacts.get(req.optString("friend"));
                    String name = req.optString("name").trim();
                    if (c == null || name.isEmpty()) {
                        error(s, req.optString("ruid"), c == null ? "contact not found" : "incorrect name");
                    } else {
                        c.name = name;
                        send(s, obj("action", "edit_contact_name", "status", 1, "ruid", req.optString("ruid")));
                        toOthers(s, obj("action", "contact_renamed", "renamed_guid", c.guid, "name", name, "guid", u.guid));
                    }
                }
                break;
            case "send_to_guid":
                sendToGuid(s, req);
                break;
            case "msg_received":
                messagesRead(s, req.optString("from"));
                break;
            case "get_user_messages":
                history(s, req);
                break;
            case "get_count_unread_messages": {
                Map<String, Integer> unread = new LinkedHashMap<>();
                for (Message m : messages) {
                    if (m.to.equals(u.guid) && !m.read && alive(m)) {
                        unread.merge(m.from, 1, Integer::sum);
                    }
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> e : unread.entrySet()) {
                    list.put(obj(e.getKey(), e.getValue()));
                }
                send(s, obj("action", "get_count_unread_messages", "ruid", req.optString("ruid"), "guids", list));
                break;
            }
            case "set_writing_to_guid":
            case "set_recording_to_guid": {
                User to = users.get(req.optString("to"));
                if (to != null && !to.blocked.contains(u.guid)) {
                    toUser(to, obj("action", action.equals("set_writing_to_guid") ? "user_private_writing"
                            : "user_private_recording", "from", u.guid));
                }
                break;
            }
            case "get_contacts_online_status":
                if (checkRegistered(s, req)) {
                    JSONObject map = new JSONObject();
                    for (String g : u.contacts.keySet()) {
                        put(map, g, online(users.get(g)));
                    }
                    send(s, obj("action", "contacts_online_status", "ruid", req.optString("ruid"), "contacts", map));
                }
                break;
            case "get_user_online_time": {
                User other = users.get(req.optString("user_guid"));
                Object time = other == null || other.lastOnline == 0 ? null : online(other) ? (Object) true : other.lastOnline;
                send(s, obj("action", "user_online_time", "ruid", req.optString("ruid"),
                        "guid", req.optString("user_guid"), "time", time));
                break;
            }
            case "contact_clear_history":
                clearHistory(s, req, false);
                break;
            case "contact_delete_images":
                clearHistory(s, req, true);
                break;
            case "set_contact_messages_lifetime":
                setLifetime(s, req);
                break;
            case "check_messages_expiration": {
                JSONObject msgs = new JSONObject();
                JSONObject photos = new JSONObject();
                JSONArray ids = req.optJSONArray("messages");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Message m = message(ids.optLong(i));
                    if (m != null && (m.from.equals(u.guid) || m.to.equals(u.guid))) {
                        put(msgs, String.valueOf(m.id), m.expires < 0 ? JSONObject.NULL : m.expires);
                        put(photos, String.valueOf(m.id), m.imageExpires < 0 ? JSONObject.NULL : m.imageExpires);
                    }
                }
                send(s, obj("action", "check_messages_expiration", "ruid", req.optString("ruid"),
                        "messages", msgs, "photos", photos));
                break;
            }
            case "offline_friend_request":
                offlineFriendRequest(s, req);
                break;
            case "offline_friend_added":
            case "offline_friend_canceled":
                offlineFriendResponse(s, action.equals("offline_friend_added"), req);
                break;
            case "get_unname": {
                User other = users.get(req.optString("find"));
                if (other == null) {
                    error(s, req.optString("ruid"), "user not found");
                } else {
                    send(s, obj("action", "user_unname", "ruid", req.optString("ruid"), "guid", other.guid, "unname", other.name));
                }
                break;
            }
            case "get_contact_info": {
                User other = users.get(req.optString("find"));
                if (other == null) {
                    error(s, req.optString("ruid"), "user not found");
                } else {
                    JSONObject info = contactJson(u, other);
                    put(info, "action", "contact_info");
                    put(info, "ruid", req.optString("ruid"));
                    send(s, info);
                }
                break;
            }
            case "get_user_key":
                // clients never hand the server a public key, so there is none to give
                error(s, req.optString("ruid"), "key not found", "desc", "no public key");
                break;
            case "send_invite_message":
                invite(s, req);
                break;
            case "block_user":
            case "unblock_user": {
                String to = req.optString("to");
                boolean block = action.equals("block_user");
                if (!users.containsKey(to) || to.equals(u.guid)) {
                    error(s, req.optString("ruid"), "user not found");
                    break;
                }
                if (block) {
                    u.blocked.add(to);
                } else {
                    u.blocked.remove(to);
                }
                toUser(u, obj("action", block ? "user_blocked" : "user_unblocked", "to", to, "ruid", req.optString("ruid")));
                toUser(users.get(to), obj("action", "block_status_updated", "guid", u.guid, "is_locked", block ? 1 : 0));
                break;
            }
            case "get_banned_guids": {
                JSONArray byOthers = new JSONArray();
                for (User other : users.values()) {
                    if (other.blocked.contains(u.guid)) {
                        byOthers.put(obj("guid", other.guid));
                    }
                }
                JSONArray byMe = new JSONArray();
                for (String g : u.blocked) {
                    byMe.put(obj("guid", g));
                }
                send(s, obj("action", "banned_list", "ruid", req.optString("ruid"), "guids", byOthers, "guids_block_by_me", byMe));
                break;
            }
            case "search_users":
                searchUsers(s, req);
                break;

            // topics
            case "get_topics": {
                JSONArray list = new JSONArray();
                for (Session w : searching) {
                    if (w.search.has("topic")) {
                        list.put(topicJson(w));
                    }
                }
                send(s, obj("action", "topics", "ruid", req.optString("ruid"), "topics", list));
                break;
            }
            case "validate_topic": {
                String topic = req.optString("topic");
                String[] result = validateTopic(topic);
                send(s, obj("action", "topic_validated", "ruid", req.optString("ruid"), "topic", topic,
                        "result", result[0], "incorrect_value_code", result[1]));
                break;
            }
            case "claim_topic":
                claimTopic(s, req);
                break;
            case "topic_to_top":
                if (spend(s, req, prices.optInt("topic_to_top_price"), "topic_to_top", null, null)) {
                    u.topicTop = Math.max(u.topicTop, now()) + DAY;
                    send(s, obj("action", "topic_to_top", "ruid", req.optString("ruid"), "expires", u.topicTop));
                    toOthers(s, obj("action", "topic_to_top", "expires", u.topicTop));
                }
                break;
            case "topic_design_options":
                send(s, obj("action", "topic_design_options", "ruid", req.optString("ruid"), "design_options", designOptions(u)));
                break;
            case "topic_design_add":
                buyDesign(s, req);
                break;

            // VIP
            case "get_vip_users": {
                JSONArray list = new JSONArray();
                for (User v : vipUsers()) {
                    list.put(contactJson(u, v));
                }
                send(s, obj("action", "get_vip_users", "ruid", req.optString("ruid"), "users", list));
                break;
            }
            case "set_vip":
            case "extend_vip":
                buyVip(s, action.equals("set_vip"), req);
                break;
            case "edit_vip":
                editVip(s, req);
                break;
            case "vip_to_top":
                vipToTop(s, req);
                break;

            // stickers
            case "get_sticker_groups": {
                JSONArray list = new JSONArray();
                for (JSONObject g : stickerGroups.values()) {
                    int id = g.optInt("id");
                    JSONObject copy = copy(g);
                    boolean owned = g.optInt("price") == 0 || u.stickerGroups.contains(id);
                    put(copy, "purchased", owned);
                    put(copy, "enabled", owned && (u.enabledGroups == null || u.enabledGroups.contains(id)) ? 1 : 0);
                    if (owned || req.optBoolean("include_paid")) {
                        list.put(copy);
                    }
                }
                send(s, obj("action", "sticker_groups", "ruid", req.optString("ruid"), "groups", list));
                break;
            }
            case "get_group_stickers": {
                int id = req.optInt("id");
                JSONObject g = stickerGroups.get(id);
                if (g == null) {
                    error(s, req.optString("ruid"), "group not found");
                    break;
                }
                JSONArray images = new JSONArray();
                for (int i = 1; i <= g.optInt("count"); i++) {
                    images.put(obj("id", id * 100 + i, "name", g.optString("name") + " " + i, "width", 128, "height", 128));
                }
                send(s, obj("action", "stickers", "ruid", req.optString("ruid"), "group", id, "images", images));
                break;
            }
            case "set_sticker_group_status": {
                Set<Integer> enabled = new HashSet<>();
                for (String id : req.optString("ids").split(",")) {
                    if (id.trim().matches("\\d+")) {
                        enabled.add(Integer.parseInt(id.trim()));
                    }
                }
                u.enabledGroups = enabled;
                send(s, obj("action", "sticker_status_saved", "ruid", req.optString("ruid")));
                break;
            }
            case "purchase_sticker_group": {
                int id = req.optInt("id");
                JSONObject g = stickerGroups.get(id);
                if (g == null) {
                    error(s, req.optString("ruid"), "group not found");
                } else if (g.optInt("price") == 0 || u.stickerGroups.contains(id)) {
                    error(s, req.optString("ruid"), "already purchased");
                } else if (spend(s, req, g.optInt("price"), "stickers", null, "purchase required")) {
                    u.stickerGroups.add(id);
                    if (u.enabledGroups != null) {
                        u.enabledGroups.add(id);
                    }
                    toUser(u, obj("action", "sticker_group_purchased", "id", id));
                }
                break;
            }

            // coins
            case "droid_payment":
                // The store purchase can't be verified here: the billing stand-in answers unpaid.
                error(s, req.optString("ruid"), "payment not verified", "desc", "purchase not verified",
                        "token", req.optString("token"), "product_id", req.optString("productId"));
                break;
            case "get_purchases_list": {
                JSONArray list = new JSONArray();
                for (JSONObject p : u.purchases) {
                    if (p.optLong("time") > now() - 30 * DAY) {
                        list.put(p);
                    }
                }
                send(s, obj("action", "get_purchases_list", "ruid", req.optString("ruid"), "data", list));
                break;
            }
            case "get_undelivered":
                deliverStored(u);
                break;
            default:
                // without a ruid an error would end the client's chat, so only log those
                if (req.has("ruid")) {
                    error(s, req.optString("ruid"), "unknown action", "desc", "unknown action " + action);
                }
        }
    }

    // ------------------------------------------------------------------ session

    private void userConnect(WebSocket conn, JSONObject req) {
        Session old = byConn.remove(conn);
        if (old != null) {
            endChat(old, "user_disconnected");
            dropSession(old);
        }
        String prev = req.optString("prev_uid", null);
        Session prevSession = prev == null ? null : sessions.get(prev);
        if (prevSession != null && prevSession.conn == null) {
            // a chat the client gave up on while its connection was gone
            endChat(prevSession, "user_disconnected");
            dropSession(prevSession);
        }
        User u = resolveUser(req);
        Session s = bind(conn, newUid(), u, req);
        JSONObject reply = obj("action", "user_connected", "id", s.uid, "guid", u.guid,
                "time_difference", System.currentTimeMillis() - req.optLong("client_time", System.currentTimeMillis()),
                "safe_mode", false, "color", u.color, "avatar", u.avatar, "unname", u.name,
                "vip_max_expires", vipExpires(u), "topic_top", u.topicTop,
                "chat_users_block_pass_expires", u.blockPassExpires,
                "options", obj("banner1", 0, "banner_rate", 0, "banner2", 0, "banner_period", 0));
        authFields(reply, u, req);
        send(s, reply);
        if (reply.optInt("logined") == 1) {
            vipWarning(u);
            deliverStored(u);
        }
    }

    private void userReconnect(WebSocket conn, JSONObject req) {
        Session s = sessions.get(req.optString("uid"));
        User u = resolveUser(req);
        if (s != null && s.user == u && s.chat != null && s.chat.id.equals(req.optString("chat"))) {
            if (s.grace != null) {
                s.grace.cancel(false);
                s.grace = null;
            }
            if (s.conn != null && s.conn != conn) {
                byConn.remove(s.conn);
                s.conn.close();
            }
            s.conn = conn;
            byConn.put(conn, s);
            JSONObject reply = obj("action", "restore_success", "chat_users_block_pass_expires", u.blockPassExpires,
                    "vip_max_expires", vipExpires(u));
            authFields(reply, u, req);
            send(s, reply);
            return;
        }
        // The chat is gone; the client carries on with its old uid, so bind that uid here.
        if (s != null) {
            if (s.conn != null) {
                byConn.remove(s.conn);
            }
            endChat(s, "user_disconnected");
            dropSession(s);
        }
        String uid = req.optString("uid", "");
        Session fresh = bind(conn, uid.isEmpty() || sessions.containsKey(uid) ? newUid() : uid, u, req);
        JSONObject reply = obj("error", "chat not found");
        authFields(reply, u, req);
        send(fresh, reply);
    }

    /** logined, balance, prices and settings, or the ban of an account whose secret was given. */
    private void authFields(JSONObject reply, User u, JSONObject req) {
        String secret = req.optString("secret", null);
        boolean logined = secret != null && secret.equals(u.secret) && u.banReason == null;
        put(reply, "logined", logined ? 1 : 0);
        put(reply, "service_prices", copy(prices));
        if (secret != null && !logined) {
            boolean banned = secret.equals(u.secret);
            put(reply, "error_text", banned ? "Ваш аккаунт заблокирован" : "Сессия устарела, войдите снова");
            put(reply, "comment", banned ? u.banReason : null);
            put(reply, "err_desc", banned ? "user blocked" : "invalid secret");
            put(reply, "guid", u.guid);
            if (banned) {
                put(reply, "current_clear_ban_price", prices.optInt("clear_ban_price"));
                put(reply, "balance", u.balance);       // the ban dialog pays the unban from it
            }
            return;
        }
        if (u.registered()) {
            put(reply, "balance", u.balance);
        }
        put(reply, "service_settings", obj(
                "audio_send", obj("all", true, "payment", false, "vip", false),
                "audio_receive", obj("all", true, "payment", false, "vip", false),
                "scripts", obj("avatar_loader", "https://service.example/avatar_loader.php",
                        "image_loader", "https://service.example/raw_loader2.php",
                        "audio_loader", "https://service.example/raw_loader3.php")));
        put(reply, "service_times", obj("max_audio", 180));
    }

    /** The account a connect names: by guid, or a new anonymous one. */
    private User resolveUser(JSONObject req) {
        String guid = req.optString("guid", "");
        User u = guid.isEmpty() ? null : users.get(guid);
        String secret = req.optString("secret", null);
        if (u != null && u.registered() && !u.secret.equals(secret)) {
            u = null;           // an account's guid without its secret: a new anonymous user
            guid = "";
        }
        if (u == null) {
            u = new User(guid.isEmpty() || guid.contains("#") || guid.contains("\"") || guid.contains("\\")
                    ? UUID.randomUUID().toString() : guid);
            u.name = req.optString("unname", "");
            u.color = random.nextInt(18);
            users.put(u.guid, u);
        }
        return u;
    }

    private Session bind(WebSocket conn, String uid, User u, JSONObject req) {
        Session s = new Session(uid);
        s.conn = conn;
        s.user = u;
        s.region = req.optString("region", "");
        if (req.has("android_id")) {
            u.pushToken = req.optString("android_id");
        }
        u.lastOnline = now();
        sessions.put(uid, s);
        byConn.put(conn, s);
        return s;
    }

    private String newUid() {
        return "u" + (++sessionIds) + Long.toString(random.nextInt(1 << 30), 36);
    }

    private void dropSession(Session s) {
        stopSearch(s);
        if (s.grace != null) {
            s.grace.cancel(false);
        }
        sessions.remove(s.uid);
    }

    private void logout(Session s, JSONObject req) {
        stopSearch(s);
        endChat(s, "user_leaved");
        User anonymous = new User(UUID.randomUUID().toString());
        anonymous.name = "";
        users.put(anonymous.guid, anonymous);
        s.user = anonymous;
        send(s, obj("action", "logout", "ruid", req.optString("ruid")));
    }

    // ------------------------------------------------------------------ random and topic chats

    private void gotoNext(Session s, JSONObject req) {
        User u = s.user;
        String ruid = req.optString("ruid");
        String topic = req.optString("topic", "").trim();
        if (topic.isEmpty()) {
            req.remove("topic");
        }
        // the app opens a new topic with topic_connect_to_existing true (join one of that name if it
        // waits, else open it) and joins a topic tapped in the list with false: that one must still wait
        boolean join = req.has("topic_connect_to_existing") && !req.optBoolean("topic_connect_to_existing");
        if (u.banReason != null) {
            error(s, ruid, "banned", "desc", "banned", "comment", u.banReason, "time", 0);
            return;
        }
        if (req.optBoolean("only_reged") && !u.registered()) {
            error(s, ruid, "not registered", "desc", "not registered",
                    "error_text", "Чат только с зарегистрированными доступен после регистрации");
            return;
        }
        long nowMs = System.currentTimeMillis();
        s.starts.add(nowMs);
        while (s.starts.getFirst() < nowMs - 60000) {
            s.starts.removeFirst();
        }
        if (s.starts.size() > STARTS_BEFORE_CAPTCHA) {
            stopSearch(s);
            s.held = req;
            send(s, captchaRequired(s));
            return;
        }
        Session creator = null;
        if (!topic.isEmpty()) {
            creator = waitingTopic(topic);
            if (creator == s) {
                noRuidError(s, "cannot select your own topic");
                return;
            }
            if (join && creator == null) {
                noRuidError(s, "topic has already been taken");
                return;
            }
            if (creator != null && u.chatBlocked.contains(creator.user.guid)) {
                noRuidError(s, "you blocked the topic creator", "blocked_user_guid", creator.user.guid);
                return;
            }
            if (creator != null && creator.user.chatBlocked.contains(u.guid)) {
                noRuidError(s, "you are blocked by the topic creator");
                return;
            }
            if (s.chat != null && !req.optBoolean("close_old_chat") && join) {
                noRuidError(s, "you already have active chat");
                return;
            }
        }
        stopSearch(s);
        endChat(s, "user_leaved");
        s.search = req;
        if (creator != null) {
            connect(creator, s);
            return;
        }
        if (!topic.isEmpty()) {
            String design = req.optString("design", null);
            if (design != null && u.designs.getOrDefault(design, 0L) <= now()) {
                put(req, "design", null);      // not bought (or over): the topic shows plain
            }
            if (req.optBoolean("topic_top") && u.topicTop <= now()) {
                put(req, "topic_top", false);
            }
            searching.add(s);
            broadcast(with(topicJson(s), "action", "topic_added"));
            return;
        }
        for (Session other : searching) {
            if (!other.search.has("topic") && matches(s, other)) {
                connect(other, s);
                return;
            }
        }
        searching.add(s);
    }

    /** A new captcha for a session: four digits drawn as seven-segment figures, a base64 PNG. */
    private JSONObject captchaRequired(Session s) {
        s.captcha = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        lastCaptcha = s.captcha;
        // segments a b c d e f g of each digit
        String[] lit = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 70, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 200, 70);
        g.setColor(java.awt.Color.DARK_GRAY);
        for (int i = 0; i < 4; i++) {
            int x = 15 + i * 46 + random.nextInt(6), y = 8 + random.nextInt(6);
            String on = lit[s.captcha.charAt(i) - '0'];
            int[][] seg = {{x + 4, y, 22, 4}, {x + 26, y + 4, 4, 22}, {x + 26, y + 30, 4, 22}, {x + 4, y + 52, 22, 4},
                    {x, y + 30, 4, 22}, {x, y + 4, 4, 22}, {x + 4, y + 26, 22, 4}};
            for (int k = 0; k < 7; k++) {
                if (on.indexOf('a' + k) >= 0) {
                    g.fillRect(seg[k][0], seg[k][1], seg[k][2], seg[k][3]);
                }
            }
        }
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", png);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return obj("action", "captcha_required",
                "image", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    private boolean matches(Session a, Session b) {
        return a.user != b.user
                && a.search.optString("room", "regular").equals(b.search.optString("room", "regular"))
                && CIS.contains(a.region) == CIS.contains(b.region)
                && (!a.search.optBoolean("only_reged") || b.user.registered())
                && (!b.search.optBoolean("only_reged") || a.user.registered())
                && !a.user.chatBlocked.contains(b.user.guid) && !b.user.chatBlocked.contains(a.user.guid);
    }

    private Session waitingTopic(String topic) {
        for (Session w : searching) {
            if (w.search.optString("topic", "").trim().equalsIgnoreCase(topic)) {
                return w;
            }
        }
        return null;
    }

    private void connect(Session waiting, Session s) {
        JSONObject waitingSearch = waiting.search;
        JSONObject search = s.search;
        stopSearch(waiting);
        s.search = null;
        Chat chat = new Chat("c" + (++chatIds) + Long.toString(random.nextInt(1 << 30), 36), waiting, s);
        waiting.chat = chat;
        s.chat = chat;
        StandInServer.log("Chat %s: %s + %s", chat.id, waiting.uid, s.uid);
        chatConnected(waiting, s, search.optBoolean("expose_contact_info"));
        chatConnected(s, waiting, waitingSearch.optBoolean("expose_contact_info"));
    }

    private void chatConnected(Session to, Session opp, boolean oppExposes) {
        JSONObject frame = obj("action", "chat_connected", "chat", to.chat.id, "opp_guid", opp.user.guid,
                "is_lg", opp.user.registered(), "is_admin", false);
        if (oppExposes && opp.user.registered()) {
            put(frame, "contact_info", contactJson(to.user, opp.user));
        }
        send(to, frame);
    }

    /** Takes a session out of the queue (and its topic off the list). */
    private void stopSearch(Session s) {
        if (searching.remove(s) && s.search.has("topic")) {
            broadcast(obj("action", "topic_removed", "topic", s.search.optString("topic")));
        }
        s.search = null;
    }

    private void endChat(Session s, String reason) {
        Chat chat = s.chat;
        if (chat == null) {
            return;
        }
        Session other = chat.other(s);
        s.chat = null;
        other.chat = null;
        send(other, obj("action", "chat_removed", "reason", reason));
        if (other.conn == null) {
            dropSession(other);
        }
        StandInServer.log("Chat %s ended (%s)", chat.id, reason);
    }

    private boolean inChat(Session s, JSONObject req) {
        return s.chat != null && s.chat.id.equals(req.optString("chat")) && s.uid.equals(req.optString("uid", s.uid));
    }

    private void sendMessage(Session s, JSONObject req) {
        if (!inChat(s, req)) {
            error(s, req.optString("ruid", null), "chat not found", "desc", "chat not found");
            return;
        }
        Session other = s.chat.other(s);
        String text = req.optString("message", null);
        if (text == null) {
            error(s, req.optString("ruid", null), "message undefined", "desc", "empty message");
            return;
        }
        boolean encrypted = req.has("key");
        if (!encrypted && text.startsWith("Credits:")) {
            if (!giveCredits(s, other.user, text, req.optString("ruid", null))) {
                return;
            }
        }
        JSONObject frame = copy(req);
        frame.remove("uid");
        frame.remove("guid");
        put(frame, "from", s.uid);
        if (encrypted) {
            frame.remove("message");
            put(frame, "message_enc", text);
        }
        send(other, frame);
        send(s, frame);
    }

    /** A "Credits:<n>" gift: moves the coins, or refuses it when the sender has too few. */
    private boolean giveCredits(Session s, User to, String text, String ruid) {
        User u = s.user;
        int amount;
        try {
            amount = Integer.parseInt(text.substring("Credits:".length()).trim());
        } catch (NumberFormatException e) {
            error(s, ruid, "incorrect amount", "desc", "incorrect amount");
            return false;
        }
        if (!u.registered() || !to.registered()) {
            error(s, ruid, "not registered", "desc", "not registered");
            return false;
        }
        if (amount < prices.optInt("send_credits_min_value") || amount > u.balance) {
            error(s, ruid, "not enough balance", "desc", amount > u.balance ? "not enough balance" : "incorrect amount");
            return false;
        }
        u.balance -= amount;
        to.balance += amount;
        u.purchases.add(obj("time", now(), "service_type", "send_credits", "credits", amount,
                "send_credits_to_user", to.name, "platform", "droid"));
        toUser(u, obj("action", "balance_updated", "balance", u.balance));
        toUser(to, obj("action", "balance_updated", "balance", to.balance));
        return true;
    }

    private void friendship(Session s, String action, JSONObject req) {
        String ruid = req.optString("ruid");
        if (!inChat(s, req)) {
            error(s, ruid, "chat not found", "error_text", "Чат уже завершён");
            return;
        }
        Chat chat = s.chat;
        Session other = chat.other(s);
        User u = s.user;
        if (action.equals("friend_request")) {
            if (!u.registered() || !other.user.registered()) {
                error(s, ruid, "not registered", "error_text", !u.registered()
                        ? "Добавлять в контакты могут только зарегистрированные пользователи"
                        : "Собеседник не зарегистрирован");
                return;
            }
            if (u.contacts.containsKey(other.user.guid) && u.contacts.get(other.user.guid).status == 1) {
                error(s, ruid, "already friends", "error_text", "Собеседник уже в ваших контактах");
                return;
            }
            chat.friendRequestFrom = u.guid;
            send(s, obj("action", "friend_request", "status", 1, "ruid", ruid));
            send(other, obj("action", "friend_add_requested", "from", u.guid, "unname", u.name));
            return;
        }
        if (!other.user.guid.equals(chat.friendRequestFrom)) {
            error(s, ruid, "no friend request");
            return;
        }
        chat.friendRequestFrom = null;
        if (action.equals("friendship_confirmed")) {
            befriend(u, other.user);
            send(s, obj("action", "friendship_confirmed", "status", 1, "ruid", ruid));
            send(other, obj("action", "friend_added", "from", u.guid, "unname", u.name, "avatar", u.avatar, "color", u.color));
            toUser(u, obj("action", "contacts_changed"));
            toUser(other.user, obj("action", "contacts_changed"));
        } else {
            send(s, obj("action", "friendship_canceled", "status", 1, "ruid", ruid));
            send(other, obj("action", "friend_canceled", "from", u.guid, "unname", u.name));
        }
    }

    private void befriend(User a, User b) {
        a.contacts.computeIfAbsent(b.guid, g -> new Contact(g, b.name, 1)).status = 1;
        b.contacts.computeIfAbsent(a.guid, g -> new Contact(g, a.name, 1)).status = 1;
    }

    private void blockChats(Session s, boolean block, JSONObject req) {
        User u = s.user;
        String ruid = req.optString("ruid");
        String guid = req.optString(block ? "blocked_guid" : "unblocked_guid");
        if (!users.containsKey(guid) || guid.equals(u.guid)) {
            error(s, ruid, "user not found");
        } else if (block && u.chatBlocked.contains(guid)) {
            error(s, ruid, "user already banned", "desc", "user already banned");
        } else if (block && u.blockPassExpires <= now()) {
            error(s, ruid, "purchase required", "desc", "purchase required");
        } else {
            if (block) {
                u.chatBlocked.add(guid);
            } else {
                u.chatBlocked.remove(guid);
            }
            toUser(u, obj("action", block ? "chats_with_user_blocked" : "chats_with_user_unblocked",
                    block ? "blocked_guid" : "unblocked_guid", guid));
        }
    }

    private void buyBlockPass(Session s, JSONObject req) {
        String period = req.optString("period");
        int price = prices.optJSONObject("chat_users_block_pass_price").optInt(period, -1);
        if (price < 0) {
            error(s, req.optString("ruid"), "incorrect period", "desc", "incorrect period");
        } else if (spend(s, req, price, "chat_users_block_pass", null, null)) {
            User u = s.user;
            u.blockPassExpires = Math.max(u.blockPassExpires, now()) + periodSeconds(period);
            toUser(u, obj("action", "chat_users_block_pass_purchased", "expires", u.blockPassExpires));
        }
    }

    // ------------------------------------------------------------------ accounts

    private void setName(Session s, JSONObject req) {
        User u = s.user;
        String name = req.optString("unname").trim();
        String ruid = req.optString("ruid");
        if (name.length() < 3 || name.length() > 20) {
            error(s, ruid, "incorrect name", "error_text", "Имя должно быть от 3 до 20 символов");
            return;
        }
        for (User other : users.values()) {
            if (other != u && other.registered() && other.name.equalsIgnoreCase(name)) {
                error(s, ruid, "name is taken", "error_text", "Это имя уже занято");
                return;
            }
        }
        u.name = name;
        send(s, obj("action", "set_unname", "status", 1, "ruid", ruid));
        toOthers(s, obj("action", "name_updated", "name", name));
        toContacts(u, obj("action", "contact_name_updated", "guid", u.guid, "name", name));
    }

    private void register(Session s, JSONObject req) {
        String phone = digits(req.optString("phone"));
        String name = req.optString("name").trim();
        String pass = req.optString("pass");
        String problem = phone.length() < 10 || phone.length() > 16 ? "incorrect phone"
                : name.length() < 3 || name.length() > 20 ? "incorrect name"
                : pass.length() < 3 || pass.contains(";") ? "incorrect password"
                : accountByPhone(phone) != null ? "phone already registered" : null;
        if (problem != null) {
            error(s, "registration", problem, "desc", problem, "error_text",
                    problem.equals("incorrect phone") ? "Неверный номер телефона"
                            : problem.equals("incorrect name") ? "Имя должно быть от 3 до 20 символов"
                            : problem.equals("incorrect password") ? "Недопустимый пароль"
                            : "Этот номер уже зарегистрирован");
            return;
        }
        Pending p = new Pending(phone, false);
        p.name = name;
        p.passHash = hash(pass);
        p.guid = s.user.registered() ? null : s.user.guid;
        sendCode(p);
        send(s, obj("action", "registration_stage2", "auth_type", "sms", "ruid", "registration"));
    }

    private void sendCode(Pending p) {
        p.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        p.attemptsLeft = CODE_ATTEMPTS;
        pendingCodes.put(p.phone, p);
        owner.sendSms("+" + p.phone, "Код подтверждения: " + p.code);
    }

    private void resendCode(Session s, JSONObject req) {
        String phone = digits(req.optString("phone"));
        Pending p = pendingCodes.get(phone);
        if (p == null || !p.passHash.equals(hash(req.optString("pass")))) {
            send(s, obj("action", "code_resend_fail", "ruid", req.optString("ruid"), "desc", "no code requested",
                    "error_text", "Сначала запросите код"));
        } else if (p.resendsLeft == 0) {
            send(s, obj("action", "code_resend_fail", "ruid", req.optString("ruid"), "desc", "resend limit reached",
                    "error_text", "Попытки отправить код закончились"));
        } else {
            p.resendsLeft--;
            sendCode(p);
            send(s, obj("action", "code_resent", "ruid", req.optString("ruid"), "resends_left", p.resendsLeft, "auth_type", "sms"));
        }
    }

    private void confirmCode(Session s, JSONObject req) {
        String phone = digits(req.optString("phone"));
        String ruid = req.optString("ruid");
        Pending p = pendingCodes.get(phone);
        boolean login = ruid.endsWith("login");
        if (p == null || p.login != login || "restore".equals(p.name) || !p.code.equals(req.optString("code").trim())) {
            if (p != null && --p.attemptsLeft <= 0) {
                pendingCodes.remove(phone);
            }
            send(s, obj("action", "code_response", "status", 0, "ruid", ruid));
            return;
        }
        pendingCodes.remove(phone);
        User u;
        if (login) {
            u = users.get(p.guid);
        } else {
            u = p.guid != null && users.containsKey(p.guid) && !users.get(p.guid).registered()
                    ? users.get(p.guid) : new User(UUID.randomUUID().toString());
            users.put(u.guid, u);
            u.phone = phone;
            u.passHash = p.passHash;
            u.name = p.name;
            u.secret = newSecret();
            u.balance = 0;
            befriend(u, users.get(BOT_GUID));
            Message m = new Message();
            m.id = ++messageIds;
            m.from = BOT_GUID;
            m.to = u.guid;
            m.text = "Vip_promotion:VIP: ваш профиль первым в списке VIP и голосовые сообщения";
            m.time = now();
            m.delivered = true;     // not pushed: the bot's chat shows it from the history when opened
            m.read = true;
            messages.add(m);
        }
        accountChanged(s, u);
        send(s, obj("action", "code_response", "status", 1, "ruid", ruid, "guid", u.guid, "secret", u.secret,
                "unname", u.name, "balance", u.balance, "avatar", u.avatar, "color", u.color, "service_prices", copy(prices)));
        deliverStored(u);
    }

    private void login(Session s, JSONObject req) {
        String phone = digits(req.optString("phone"));
        User u = accountByPhone(phone);
        if (u == null) {
            error(s, "login", "user not found", "desc", "user not found", "error_text", "Пользователь с таким номером не найден");
            return;
        }
        if (u.loginBlockedUntil > now()) {
            error(s, "login", "attempts limit reached", "desc", "attempts limit reached",
                    "time_to_next_try", u.loginBlockedUntil - now());
            return;
        }
        if (!u.passHash.equals(hash(req.optString("pass")))) {
            if (++u.loginFailures >= LOGIN_ATTEMPTS) {
                u.loginFailures = 0;
                u.loginBlockedUntil = now() + 600;
            }
            error(s, "login", "wrong password", "desc", "wrong password", "error_text", "Неверный пароль");
            return;
        }
        u.loginFailures = 0;
        if (u.banReason != null) {
            error(s, "login", "user blocked", "desc", "user blocked", "error_text", "Ваш аккаунт заблокирован",
                    "comment", u.banReason, "guid", u.guid, "secret", u.secret,
                    "current_clear_ban_price", prices.optInt("clear_ban_price"));
            return;
        }
        if (!u.guid.equals(req.optString("guid"))) {
            // another device: confirm by a code
            Pending p = new Pending(phone, true);
            p.guid = u.guid;
            p.passHash = u.passHash;
            sendCode(p);
            send(s, obj("action", "login_stage2", "status", 1, "ruid", "login"));
            return;
        }
        accountChanged(s, u);
        send(s, obj("action", "logged_in", "status", 1, "ruid", "login", "guid", u.guid, "secret", u.secret,
                "unname", u.name, "balance", u.balance, "service_prices", copy(prices), "vip_max_expires", vipExpires(u),
                "topic_top", u.topicTop, "chat_users_block_pass_expires", u.blockPassExpires,
                "avatar", u.avatar, "color", u.color));
        deliverStored(u);
    }

    /** A session now acts for the account it logged in to (or registered). */
    private void accountChanged(Session s, User u) {
        User old = s.user;
        stopSearch(s);
        s.user = u;
        if (s.chat != null) {
            Session other = s.chat.other(s);
            if (!old.guid.equals(u.guid)) {
                send(other, obj("action", "user_guid_changed", "guid_from", old.guid, "guid_to", u.guid));
            }
            send(other, obj("action", "opponent_logged_in", "opp_guid", u.guid));
        }
        if (!u.contacts.isEmpty()) {
            send(s, obj("action", "contacts_changed"));
        }
    }

    private void clearBan(Session s, JSONObject req) {
        User u = users.get(req.optString("guid"));
        String ruid = req.optString("ruid");
        if (u == null || u.secret == null || !u.secret.equals(req.optString("secret"))) {
            error(s, ruid, "user not found", "desc", "user not found");
            return;
        }
        if (u.banReason == null) {
            error(s, ruid, "user not banned", "desc", "user not banned");
            return;
        }
        int price = prices.optInt("clear_ban_price");
        if (u.balance < price) {
            error(s, ruid, "not enough balance", "desc", "not enough balance");
            return;
        }
        u.balance -= price;
        u.banReason = null;
        u.purchases.add(obj("time", now(), "service_type", "clear_ban_user", "credits", price, "platform", "droid"));
        send(s, obj("action", "cleared_ban_user", "ruid", ruid));
    }

    /** The restore page: a code to the account's phone; null when sent, else what is wrong. */
    synchronized String restoreCode(String phone) {
        User u = accountByPhone(digits(phone));
        if (u == null) {
            return "Пользователь с таким номером не найден";
        }
        Pending p = new Pending(u.phone, true);
        p.guid = u.guid;
        p.passHash = u.passHash;
        p.name = "restore";
        sendCode(p);
        return null;
    }

    /** The restore page: a new password for the right code; null when set, else what is wrong. */
    synchronized String restorePassword(String phone, String code, String pass) {
        Pending p = pendingCodes.get(digits(phone));
        if (p == null || !"restore".equals(p.name)) {
            return "Сначала запросите код";
        }
        if (!p.code.equals(code.trim())) {
            if (--p.attemptsLeft <= 0) {
                pendingCodes.remove(p.phone);
            }
            return "Неверный код";
        }
        if (pass.length() < 3 || pass.contains(";")) {
            return "Недопустимый пароль";
        }
        pendingCodes.remove(p.phone);
        User u = users.get(p.guid);
        u.passHash = hash(pass);
        u.loginFailures = 0;
        u.loginBlockedUntil = 0;
        return null;
    }

    private User accountByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private void invite(Session s, JSONObject req) {
        String phone = digits(req.optString("phone"));
        String text = req.optString("name").trim();
        if (!s.user.registered()) {
            error(s, "invite", "not registered", "desc", "not registered");
        } else if (phone.length() < 10 || phone.length() > 16) {
            error(s, "invite", "incorrect phone", "desc", "incorrect phone");
        } else if (accountByPhone(phone) != null) {
            // a user of the app already: he becomes a contact at once
            User other = accountByPhone(phone);
            befriend(s.user, other);
            send(s, obj("action", "contact_added", "cnt_guid", other.guid, "name", other.name, "color", other.color,
                    "avatar", other.avatar));
            toUser(other, obj("action", "contacts_changed"));
        } else {
            String sms = (text.isEmpty() ? s.user.name + " приглашает вас в чат" : text) + " https://chat.example/";
            owner.sendSms("+" + phone, sms);
            invites.add(obj("from", s.user.guid, "phone", phone, "text", sms));
            send(s, obj("action", "invite_sent", "phone", req.optString("phone"), "name", text));
        }
    }

    // ------------------------------------------------------------------ contacts and their chats

    private void saveContact(Session s, JSONObject req) {
        if (!checkRegistered(s, req)) {
            return;
        }
        User u = s.user;
        String ruid = req.optString("ruid");
        User other = users.get(req.optString("friend"));
        if (other == u) {
            error(s, ruid, "cant add yourself", "desc", "cant add yourself", "error_text", "Нельзя добавить себя");
        } else if (other == null) {
            error(s, ruid, "user not found", "desc", "user not found", "error_text", "Пользователь не найден");
        } else {
            String name = req.optString("name", other.name).trim();
            Contact c = u.contacts.computeIfAbsent(other.guid, g -> new Contact(g, other.name, 1));
            c.name = name.isEmpty() ? other.name : name;
            send(s, obj("action", "contact_added", "ruid", ruid, "cnt_guid", other.guid, "name", c.name,
                    "color", other.color, "avatar", other.avatar));
            toOthers(s, obj("action", "added_contact", "guid", u.guid, "added_guid", other.guid, "added_name", c.name,
                    "timer_enabled", c.timer, "images_timer_enabled", c.imagesTimer, "color", other.color, "avatar", other.avatar));
        }
    }

    private void sendToGuid(Session s, JSONObject req) {
        User u = s.user;
        String ruid = req.optString("ruid");
        User to = users.get(req.optString("to"));
        String text = req.optString("message", null);
        if (to == null || text == null || to == u) {
            error(s, ruid, to == null ? "user not found" : "message undefined");
            return;
        }
        boolean encrypted = req.has("key");
        if (!encrypted && text.startsWith("Credits:") && !giveCredits(s, to, text, ruid)) {
            return;
        }
        Message m = new Message();
        m.id = ++messageIds;
        m.from = u.guid;
        m.to = to.guid;
        m.text = text;
        m.key = req.optString("key", null);
        m.hash = req.optString("hash", null);
        m.ratio = req.optString("ratio", null);
        m.time = now();
        Contact theirs = to.contacts.get(u.guid);
        Contact mine = u.contacts.get(to.guid);
        if (mine != null && mine.timer || theirs != null && theirs.timer) {
            m.expires = m.time + MESSAGE_LIFETIME;
        }
        if (m.image() && (mine != null && mine.imagesTimer || theirs != null && theirs.imagesTimer)) {
            m.imageExpires = m.time + PHOTO_LIFETIME;
        }
        boolean blocked = to.blocked.contains(u.guid);
        if (!blocked) {
            messages.add(m);
            if (online(to)) {
                m.delivered = true;
                toUser(to, obj("action", "delivery", "messages", new JSONArray().put(row(m, false))));
            }
        }
        String status = blocked ? "blocked" : m.delivered ? "delivered" : "sent";
        JSONObject sent = obj("action", "msg_sent", "status", status, "to", to.guid, "msg_id", m.id, "ruid", ruid,
                "can_encode", 0, "message", text, "ratio", m.ratio);
        send(s, sent);
        toOthers(s, sent);
    }

    /** Messages stored while the user was away, once a session of theirs can take them. */
    private void deliverStored(User u) {
        JSONArray rows = new JSONArray();
        for (Message m : messages) {
            if (m.to.equals(u.guid) && !m.delivered && alive(m)) {
                m.delivered = true;
                rows.put(row(m, false));
            }
        }
        if (rows.length() > 0) {
            toUser(u, obj("action", "delivery", "messages", rows));
        }
    }

    private void messagesRead(Session s, String author) {
        User reader = s.user;
        boolean any = false;
        for (Message m : messages) {
            if (m.to.equals(reader.guid) && m.from.equals(author) && !m.read) {
                m.read = true;
                m.delivered = true;
                any = true;
            }
        }
        User a = users.get(author);
        if (any && a != null) {
            // ChatCore: messages_read tells the author his messages were read (chatReadByContact);
            // msg_received tells the reader's other devices he read them (chatRead).
            toUser(a, obj("action", "messages_read", "to", reader.guid));
            toOthers(s, obj("action", "msg_received", "guid_opp", author));
        }
    }

    private void history(Session s, JSONObject req) {
        User u = s.user;
        String with = req.optString("to");
        int offset = Math.max(0, req.optInt("offset"));
        List<Message> chat = new ArrayList<>();
        for (Message m : messages) {
            if (alive(m) && (m.from.equals(u.guid) && m.to.equals(with) || m.from.equals(with) && m.to.equals(u.guid))) {
                chat.add(m);
            }
        }
        Collections.reverse(chat);          // newest first
        JSONArray rows = new JSONArray();
        for (int i = offset; i < chat.size() && i < offset + PAGE; i++) {
            rows.put(row(chat.get(i), true));
        }
        send(s, obj("action", "guid_msgs", "ruid", req.optString("ruid"), "offset", offset, "messages", rows));
    }

    private JSONObject row(Message m, boolean withTimers) {
        JSONObject r = obj("from", m.from, "to", m.to, "time", m.time, "id", m.id, "ratio", m.ratio);
        if (m.key != null) {
            put(r, "message_enc", m.text);
            put(r, "key", m.key);
            put(r, "hash", m.hash);
        } else {
            put(r, "message", m.imageExpires >= 0 && m.imageExpires <= now() ? "Image_msg:https://chatservice.example/deleted" : m.text);
        }
        if (withTimers) {
            put(r, "timer_set", m.expires >= 0 ? 1 : 0);
            put(r, "image_timer_set", m.imageExpires >= 0 ? 1 : 0);
            put(r, "expires", m.expires);
            put(r, "image_expires", m.imageExpires);
        }
        return r;
    }

    private boolean alive(Message m) {
        return m.expires < 0 || m.expires > now();
    }

    private Message message(long id) {
        for (Message m : messages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private void clearHistory(Session s, JSONObject req, boolean photosOnly) {
        User u = s.user;
        String friend = req.optString("friend");
        long before = now();
        for (Iterator<Message> it = messages.iterator(); it.hasNext(); ) {
            Message m = it.next();
            boolean between = m.from.equals(u.guid) && m.to.equals(friend) || m.from.equals(friend) && m.to.equals(u.guid);
            if (photosOnly ? between && m.from.equals(u.guid) && m.image() : between) {
                it.remove();
            }
        }
        String action = photosOnly ? "contact_images_deleted" : "contact_history_cleared";
        send(s, obj("action", action, "friend", friend, "ruid", req.optString("ruid"), "before", before));
        User other = users.get(friend);
        if (other != null) {
            toUser(other, obj("action", action, "friend", u.guid, "before", before));
        }
    }

    private void setLifetime(Session s, JSONObject req) {
        User u = s.user;
        String friend = req.optString("friend");
        Contact c = u.contacts.get(friend);
        User other = users.get(friend);
        if (c == null || other == null) {
            error(s, req.optString("ruid"), "contact not found");
            return;
        }
        boolean enabled = req.optBoolean("enabled");
        boolean images = req.optBoolean("images_enabled");
        c.timer = enabled;
        c.imagesTimer = images;
        Contact theirs = other.contacts.get(u.guid);
        if (theirs != null) {
            theirs.timer = enabled;
            theirs.imagesTimer = images;
        }
        // the client reads the contact of the change from "guid"
        toUser(u, obj("action", "set_contact_messages_lifetime", "ruid", req.optString("ruid"), "guid", friend,
                "enabled", enabled, "images_enabled", images));
        toUser(other, obj("action", "set_contact_messages_lifetime", "guid", u.guid, "enabled", enabled, "images_enabled", images));
    }

    private void offlineFriendRequest(Session s, JSONObject req) {
        User u = s.user;
        User to = users.get(req.optString("guid_to"));
        String problem = !u.registered() ? "Добавлять в контакты могут только зарегистрированные пользователи"
                : to == null || !to.registered() ? "Пользователь не найден"
                : to == u ? "Нельзя добавить себя"
                : to.blocked.contains(u.guid) ? "Пользователь ограничил общение с вами"
                : u.contacts.containsKey(to.guid) && u.contacts.get(to.guid).status == 1 ? "Пользователь уже в контактах" : null;
        if (problem != null) {
            send(s, obj("action", "offline_friendship_requested", "ruid", req.optString("ruid"), "status", 1,
                    "guid_to", req.optString("guid_to"), "error_text", problem));
            return;
        }
        Contact incoming = u.contacts.get(to.guid);
        if (incoming != null && incoming.status == 2) {
            // they asked first: this makes the friendship
            befriend(u, to);
            toUser(to, obj("action", "offline_friend_confirmed", "guid_from", u.guid, "name", u.name));
        } else {
            u.contacts.put(to.guid, new Contact(to.guid, to.name, 0));
            to.contacts.put(u.guid, new Contact(u.guid, u.name, 2));
            toUser(to, obj("action", "offline_friend", "guid_from", u.guid, "name", u.name, "color", u.color, "avatar", u.avatar));
        }
        send(s, obj("action", "offline_friendship_requested", "ruid", req.optString("ruid"), "status", 0,
                "guid_to", to.guid, "name", to.name, "color", to.color, "avatar", to.avatar));
    }

    private void offlineFriendResponse(Session s, boolean accept, JSONObject req) {
        User u = s.user;
        String from = req.optString("guid_from");
        Contact c = u.contacts.get(from);
        User requester = users.get(from);
        String action = accept ? "offline_friend_added" : "offline_friend_canceled";
        if (c == null || c.status != 2 || requester == null) {
            send(s, obj("action", action, "ruid", req.optString("ruid"), "guid_from", from, "status", 1,
                    "error_text", "Запрос не найден"));
            return;
        }
        if (accept) {
            befriend(u, requester);
        } else {
            u.contacts.remove(from);
            requester.contacts.remove(u.guid);
        }
        send(s, obj("action", action, "ruid", req.optString("ruid"), "guid_from", from, "status", 0));
        toUser(requester, obj("action", accept ? "offline_friend_confirmed" : "offline_friend_rejected",
                "guid_from", u.guid, "name", u.name));
        toUser(requester, obj("action", "contacts_changed"));
        toOthers(s, obj("action", "contacts_changed"));
    }

    private void searchUsers(Session s, JSONObject req) {
        String name = req.optString("name").trim().toLowerCase(Locale.ROOT);
        int offset = Math.max(0, req.optInt("offset"));
        JSONArray results = new JSONArray();
        int found = 0;
        for (User other : users.values()) {
            if (other != s.user && other.registered() && !name.isEmpty()
                    && other.name.toLowerCase(Locale.ROOT).contains(name) && found++ >= offset && results.length() < PAGE) {
                results.put(contactJson(s.user, other));
            }
        }
        send(s, obj("action", "search_results", "ruid", req.optString("ruid"), "offset", offset, "results", results));
    }

    /** A user as the Contact object the client parses, seen by viewer. */
    private JSONObject contactJson(User viewer, User u) {
        if (u == null) {
            return obj();
        }
        Contact c = viewer.contacts.get(u.guid);
        JSONObject j = obj("guid", u.guid, "name", c != null ? c.name : u.name, "color", u.color, "avatar", u.avatar,
                "online", online(u), "last_active", u.lastOnline, "adult", u.adult, "tagline", u.tagline);
        if (u.vipExpires > now() && !u.vipHidden) {
            put(j, "vip_expires", u.vipExpires);
            put(j, "expires", new JSONArray().put(u.vipExpires));
        }
        if (c != null) {
            put(j, "status", c.status == 1 ? "active" : c.status == 2 ? "incoming_request" : "outgoing_request");
            put(j, "timer_enabled", c.timer ? 1 : 0);
            put(j, "images_timer_enabled", c.imagesTimer ? 1 : 0);
            Message last = null;
            Long firstUnread = null;
            for (Message m : messages) {
                boolean between = m.from.equals(u.guid) && m.to.equals(viewer.guid) || m.from.equals(viewer.guid) && m.to.equals(u.guid);
                if (between && alive(m)) {
                    last = m;
                    if (firstUnread == null && m.to.equals(viewer.guid) && !m.read) {
                        firstUnread = m.id;
                    }
                }
            }
            if (last != null) {
                put(j, "last_msg", obj("msg_id", last.id, "message", last.key != null ? "" : last.text));
                if (last.expires < 0) {
                    put(j, "last_msg_without_timer", true);
                }
            }
            put(j, "first_unread", firstUnread);
        }
        return j;
    }

    // ------------------------------------------------------------------ topics

    private JSONObject topicJson(Session w) {
        JSONObject q = w.search;
        String room = q.optString("room", "regular");
        return obj("topic", q.optString("topic").trim(), "room", room, "adult", "adult".equals(room),
                "design", q.optString("design", null), "top", q.optBoolean("topic_top"));
    }

    /** The topic name rules the app explains to its user (TopicsFragment.onValidation). */
    static String[] validateTopic(String topic) {
        String t = topic.trim();
        String[] words = t.isEmpty() ? new String[0] : t.split("\\s+");
        String rule = t.isEmpty() ? "empty"
                : t.length() > 60 ? "too_long"
                : words.length > 5 ? "too_many_words"
                : !t.matches("[\\p{L}\\p{N}\\s.,!?:;()'\"-]+") ? "invalid_characters"
                : t.matches(".*([.,!?:;-])\\1.*") ? "too_much_punctuation"
                : t.matches(".*(.)\\1\\1\\1.*") ? "repeating_characters"
                : t.replaceAll("\\D", "").length() > 2 ? "too_many_digits" : null;
        for (int i = 0; rule == null && i < words.length; i++) {
            String w = words[i].replaceAll("[^\\p{L}\\p{N}]", "");
            String letters = w.replaceAll("[^\\p{L}]", "");
            rule = w.length() > 20 ? "individual_word_too_long"
                    : !letters.isEmpty() && w.matches(".*\\p{N}.*") ? "words_with_digits"
                    : w.matches(".*\\p{IsCyrillic}.*") && w.matches(".*\\p{IsLatin}.*") ? "mixed_scripts"
                    : letters.length() > 4 && letters.equals(letters.toUpperCase(Locale.ROOT)) ? "upper_case_words"
                    : letters.length() > 2 && letters.substring(1).matches(".*\\p{Lu}.*") && !letters.equals(letters.toUpperCase(Locale.ROOT)) ? "mixed_case"
                    : letters.length() == 1 && words.length > 1 && !letters.matches("(?i)[аявоиуксa]") ? "single_letter_words"
                    : letters.length() == 2 && !letters.matches("(?iu).*[аеёиоуыэюяaeiouy].*") ? "two_letter_words_no_vowel" : null;
        }
        if (rule != null) {
            return new String[]{"incorrect", rule};
        }
        String lower = t.toLowerCase(Locale.ROOT);
        if (lower.matches(".*(http|www\\.|\\.ru\\b|\\.com\\b|телеграм|telegram).*")) {
            return new String[]{"illegal", null};
        }
        if (lower.matches(".*(секс|вирт|18\\+|интим|sex|xxx).*")) {
            return new String[]{"adult", null};
        }
        return new String[]{"valid", null};
    }

    private void claimTopic(Session s, JSONObject req) {
        String topic = req.optString("topic").trim();
        Session creator = waitingTopic(topic);
        int claims = topicClaims.merge(topic.toLowerCase(Locale.ROOT), 1, Integer::sum);
        send(s, obj("action", "topic_claimed", "ruid", req.optString("ruid"), "topic", topic));
        if (creator != null && claims >= 3) {
            // enough complaints: the topic is taken off the list and its search cancelled
            stopSearch(creator);
            send(creator, obj("action", "chat_search_canceled"));
        }
    }

    private JSONArray designOptions(User u) {
        JSONArray list = new JSONArray();
        int index = 0;
        for (Map.Entry<String, int[]> d : designs.entrySet()) {
            list.put(obj("index", index++, "code", d.getKey(), "price_24_hours", d.getValue()[0],
                    "price_7_days", d.getValue()[1], "expires", u.designs.getOrDefault(d.getKey(), 0L)));
        }
        return list;
    }

    private void buyDesign(Session s, JSONObject req) {
        String code = req.optString("code");
        String period = req.optString("period");
        int[] price = designs.get(code);
        if (price == null || !period.equals("24_hours") && !period.equals("7_days")) {
            error(s, req.optString("ruid"), "incorrect design", "desc", "incorrect design");
            return;
        }
        int p = period.equals("24_hours") ? price[0] : price[1];
        if (spend(s, req, p, "topic_design_add", code, null)) {
            User u = s.user;
            u.designs.put(code, Math.max(u.designs.getOrDefault(code, 0L), now()) + (period.equals("24_hours") ? DAY : 7 * DAY));
            send(s, obj("action", "topic_design_add", "ruid", req.optString("ruid"), "code", code, "period", period));
            toOthers(s, obj("action", "topic_design_add", "code", code, "period", period));
        }
    }

    boolean isDesign(String code) {
        synchronized (this) {
            return designs.containsKey(code);
        }
    }

    synchronized int[] stickerSize(int group, int sticker) {
        JSONObject g = stickerGroups.get(group);
        int n = sticker - group * 100;
        return g != null && n >= 1 && n <= g.optInt("count") ? new int[]{128, 128} : null;
    }

    synchronized boolean isAnnouncementImage(String name) {
        for (JSONObject a : announcements) {
            if (name.equals(a.optString("image"))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ VIP

    private List<User> vipUsers() {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.vipExpires > now() && !u.vipHidden) {
                list.add(u);
            }
        }
        list.sort((a, b) -> Long.compare(b.vipTop, a.vipTop));
        return list;
    }

    private long vipExpires(User u) {
        return u.vipExpires > now() ? u.vipExpires : 0;
    }

    private void buyVip(Session s, boolean set, JSONObject req) {
        User u = s.user;
        String ruid = req.optString("ruid");
        String period = req.optString("period");
        boolean promo = req.optBoolean("promotion");
        String tagline = set ? req.optString("tagline").trim() : u.tagline;
        if (!u.registered()) {
            error(s, ruid, "not registered", "desc", "not registered");
            return;
        }
        if (set && (tagline.isEmpty() || tagline.length() > 80 || validateTopic(tagline)[0].equals("illegal"))) {
            error(s, ruid, "incorrect tagline", "desc", "user tagline is incorrect");
            return;
        }
        if (!set && u.vipExpires <= now()) {
            error(s, ruid, "not vip", "desc", "not vip");
            return;
        }
        int price = prices.optJSONObject(promo ? "vip_price_promotion" : "vip_price").optInt(period, -1);
        if (price < 0) {
            error(s, ruid, "incorrect period", "desc", "incorrect period");
            return;
        }
        boolean wasVip = u.vipExpires > now();
        if (!spend(s, req, price, period.equals("day") ? "set_vip" : "set_vip_" + period, null, null)) {
            return;
        }
        u.tagline = tagline;
        u.vipExpires = Math.max(u.vipExpires, now()) + periodSeconds(period);
        u.vipWarned = false;
        if (!wasVip) {
            u.vipTop = now();
            u.vipHidden = false;
        }
        toUser(u, obj("action", "vip_max_expires_updated", "vip_max_expires", u.vipExpires));
        if (set) {
            JSONObject entry = contactJson(u, u);
            put(entry, "action", "put_in_vip");
            broadcast(entry);
        } else {
            toUser(u, obj("action", "vip_extended", "ruid", ruid));
        }
    }

    private void editVip(Session s, JSONObject req) {
        User u = s.user;
        String tagline = req.optString("tagline").trim();
        if (u.vipExpires <= now()) {
            error(s, req.optString("ruid"), "not vip", "desc", "not vip");
            return;
        }
        if (tagline.isEmpty() || tagline.length() > 80) {
            error(s, req.optString("ruid"), "incorrect tagline", "desc", "user tagline is incorrect");
            return;
        }
        u.tagline = tagline;
        boolean hide = req.optBoolean("hide");
        if (hide != u.vipHidden) {
            u.vipHidden = hide;
            if (hide) {
                broadcast(obj("action", "delete_from_vip", "guid", u.guid));
            } else {
                broadcast(with(contactJson(u, u), "action", "put_in_vip"));
            }
        }
        broadcast(obj("action", "vip_updated", "guid", u.guid, "adult", u.adult, "tagline", u.tagline,
                "name", u.name, "avatar", u.avatar));
    }

    private void vipToTop(Session s, JSONObject req) {
        User u = s.user;
        int amount = req.optInt("amount");
        if (u.vipExpires <= now() || u.vipHidden) {
            error(s, "vip_to_top", "not vip", "desc", "not vip");
            return;
        }
        if (amount <= 0) {
            error(s, "vip_to_top", "incorrect amount", "desc", "incorrect amount");
            return;
        }
        // amount periods at the VIP price of the period; the answer tells the hours raised for
        String period = req.optString("period");
        int price = prices.optJSONObject("vip_price").optInt(period, -1);
        if (price < 0) {
            error(s, "vip_to_top", "incorrect period", "desc", "incorrect period");
            return;
        }
        if (spend(s, req, amount * price, "vip_updated_to_top", null, null)) {
            u.vipTop = Math.max(u.vipTop, now()) + amount * periodSeconds(period);
            for (Session o : sessions.values()) {
                if (o.conn != null) {
                    send(o, obj("action", "vip_updated_to_top", "amount", amount * periodSeconds(period) / 3600, "guid", u.guid,
                            "ruid", o == s ? req.optString("ruid") : null));
                }
            }
        }
    }

    /** VIP entries that ran out leave the list; those about to run out get a warning. */
    private synchronized void sweepVip() {
        long now = now();
        for (User u : users.values()) {
            if (u.vipExpires > 0 && u.vipExpires <= now) {
                u.vipExpires = 0;
                if (!u.vipHidden) {
                    broadcast(obj("action", "delete_from_vip", "guid", u.guid));
                }
                toUser(u, obj("action", "vip_max_expires_updated", "vip_max_expires", 0));
            } else if (online(u)) {
                vipWarning(u);
            }
        }
    }

    private void vipWarning(User u) {
        if (u.vipExpires > now() && u.vipExpires - now() < DAY && !u.vipWarned) {
            u.vipWarned = true;
            toUser(u, obj("action", "vip_warning", "desc", "VIP заканчивается менее чем через сутки"));
        }
    }

    // ------------------------------------------------------------------ coins

    /**
     * Takes a price from the balance and records the purchase, or answers that the balance is too
     * low (desc "not enough balance", or the given one).
     */
    private boolean spend(Session s, JSONObject req, int price, String serviceType, String designCode, String lowDesc) {
        User u = s.user;
        String ruid = req.optString("ruid");
        if (!u.registered()) {
            error(s, ruid, "not registered", "desc", "not registered");
            return false;
        }
        if (u.balance < price) {
            error(s, ruid, "not enough balance", "desc", lowDesc != null ? lowDesc : "not enough balance");
            return false;
        }
        u.balance -= price;
        u.purchases.add(obj("time", now(), "service_type", serviceType, "credits", price,
                "topic_design_code", designCode, "platform", "droid"));
        toUser(u, obj("action", "balance_updated", "balance", u.balance));
        return true;
    }

    synchronized void addCoins(String guid, int coins) {
        User u = users.get(guid);
        if (u == null || !u.registered()) {
            throw new IllegalArgumentException("No registered user " + guid);
        }
        u.balance += coins;
        toUser(u, obj("action", "balance_updated", "balance", u.balance));
    }

    synchronized String pushToken(String guid) {
        User u = users.get(guid);
        return u == null ? null : u.pushToken;
    }

    synchronized void dropConnections(String guid) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.user.guid.equals(guid) && s.conn != null) {
                s.conn.close();
            }
        }
    }

    synchronized void ban(String guid, String reason) {
        User u = users.get(guid);
        if (u == null) {
            throw new IllegalArgumentException("No user " + guid);
        }
        u.banReason = reason;
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.user == u && s.conn != null) {
                s.conn.close();         // it reconnects and learns of the ban
            }
        }
    }

    private static long periodSeconds(String period) {
        return period.equals("month") ? 30 * DAY : period.equals("week") ? 7 * DAY : DAY;
    }

    // ------------------------------------------------------------------ sending

    private void send(Session s, JSONObject o) {
        if (s != null && s.conn != null && s.conn.isOpen()) {
            try {
                s.conn.send(o.toString());
            } catch (WebsocketNotConnectedException e) {
                // closed meanwhile; onClose takes care of the session
            }
        }
    }

    private void toUser(User u, JSONObject o) {
        for (Session s : sessions.values()) {
            if (s.user == u) {
                send(s, o);
            }
        }
    }

    /** To the user's other sessions (devices). */
    private void toOthers(Session self, JSONObject o) {
        for (Session s : sessions.values()) {
            if (s.user == self.user && s != self) {
                send(s, o);
            }
        }
    }

    private void toContacts(User u, JSONObject o) {
        for (User other : users.values()) {
            if (other.contacts.containsKey(u.guid)) {
                toUser(other, o);
            }
        }
    }

    private void broadcast(JSONObject o) {
        for (Session s : sessions.values()) {
            send(s, o);
        }
    }

    private boolean online(User u) {
        if (u == null) {
            return false;
        }
        for (Session s : sessions.values()) {
            if (s.user == u && s.conn != null) {
                return true;
            }
        }
        return false;
    }

    private boolean checkRegistered(Session s, JSONObject req) {
        String secret = req.optString("secret", null);
        if (!s.user.registered() || secret != null && !secret.equals(s.user.secret)) {
            error(s, req.optString("ruid", null), "not authorized", "desc", "not authorized");
            return false;
        }
        return true;
    }

    private void error(Session s, String ruid, String error, Object... fields) {
        JSONObject e = obj(fields);
        put(e, "error", error);
        put(e, "ruid", ruid);
        send(s, e);
    }

    /** Errors the client only shows when they carry no ruid (topic searches). */
    private void noRuidError(Session s, String desc, Object... fields) {
        JSONObject e = obj(fields);
        put(e, "error", desc);
        put(e, "desc", desc);
        send(s, e);
    }

    // ------------------------------------------------------------------ helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hash(String pass) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JSONObject with(JSONObject o, String key, Object value) {
        put(o, key, value);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
