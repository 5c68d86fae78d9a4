/*
 * Stores a chat client's contacts, message history, sticker groups and stickers, ban lists and
 * per-chat sync positions in one SQLite database. It also mirrors the user and ban tables in
 * in-memory maps and sets, so lookups such as getName, isBannedBy or getUnreadCounter need no
 * query. A single helper is obtained through getInstance; its constructor opens the database,
 * which creates or upgrades the schema, and then fills those maps. Writers generally change a
 * table row and the matching map together, so code that edits one should edit the other. Message
 * writers post last-message labels to the contact list adapter on the main thread, and several
 * methods hand the adapters fresh cursors after changing users.
 */
package ru.cynetra.chatvdvoem.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Triple;

import ru.cynetra.chatvdvoem.ChatIndex;
import ru.cynetra.chatvdvoem.ChatListAdapter;
import ru.cynetra.chatvdvoem.ChatService;
import ru.cynetra.chatvdvoem.DeliveryState;
import ru.cynetra.chatvdvoem.ImageState;
import ru.cynetra.chatvdvoem.Logger;
import ru.cynetra.chatvdvoem.MessageType;
import ru.cynetra.chatvdvoem.R;
import ru.cynetra.chatvdvoem.StickerGroupState;
import ru.cynetra.chatvdvoem.StickerService;
import ru.cynetra.chatvdvoem.Utils;
import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.ChatMessage;
import ru.cynetra.chatvdvoem.core.Contact;
import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.core.StickerGroup;
import ru.cynetra.chatvdvoem.voice.DataConverter;

/**
 * Extends SQLiteOpenHelper, so onCreate and onUpgrade run on the first getWritableDatabase call,
 * which happens inside the constructor. Every method afterwards gets that same open database
 * object back, so nested helper calls join any transaction their caller has started.
 */
public class ChatDB extends SQLiteOpenHelper {

    /**
     * Compile-time switch; when true, getLastSyncMsgId and getNotStartedTimerMsgs log how many
     * milliseconds of elapsed realtime their query took.
     */
    final public static boolean DEBUG_PERFORMANCE = false;

    private static Logger log = Logger.getInstanse();
    public final static String DB_FILENAME = "mydatabase";

    /**
     * The shared helper, created by the first getInstance call and held in this static field from
     * then on.
     */
    private static ChatDB instance;
    /**
     * Built lazily by getContactListAdapter and null until then, which is why each refresh below
     * checks it before calling setCursor or setLastMessage.
     */
    private ContactListAdapter contactListAdapter;
    /**
     * Adapter for saved chats, the users rows with contact 0 and exist 1; also built lazily, by
     * getSavedChatListAdapter.
     */
    private ContactListAdapter savedChatListAdapter;
    private Context context;
    /**
     * Bound to the main looper, so adapter updates posted from addNewImage and addNewMessage run
     * on the main thread whichever thread performed the insert.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps guid to name for rows whose contact column is 1. initUserSet fills it, and
     * addIfNotExists, authorizeUser, setName, guidChanged and removeUser keep it in step with the
     * table.
     */
    private HashMap<String, String> users = new HashMap<>();
    /**
     * Maps guid to name for rows with contact 2, the incoming requests written by
     * addUnauthorizedUser with income true.
     */
    private HashMap<String, String> in_users = new HashMap<>();
    /**
     * Maps guid to name for rows with contact 3, the outgoing requests written by
     * addUnauthorizedUser with income false.
     */
    private HashMap<String, String> out_users = new HashMap<>();
    /**
     * Mirrors the undelivered column as a boolean. setUndelivered writes the table only for guids
     * present here, so a guid must be loaded or added before its flag can change.
     */
    private Map<String, Boolean> undelivered = new HashMap<>();
    /**
     * Mirrors the unread column; the same map object is passed to the contact list adapter's
     * constructor.
     */
    private Map<String, Integer> unreadMessages = new HashMap<>();
    /**
     * Maps guid to last message time and is also passed as the same object to the contact list
     * adapter. addIfNotExists skips a time of 0, and addUser stores the time of the last message
     * it inserted.
     */
    private Map<String, Long> lastMessageTime = new HashMap<>();
    /**
     * Guids that banned this user; loaded by initBanlists and replaced as a whole by the set-based
     * updateBanned.
     */
    private Set<String> bannedBy = new HashSet<>();
    /**
     * Guids this user banned; same lifecycle as bannedBy, but backed by the bannedByMe table.
     */
    private Set<String> bannedByMe = new HashSet<>();

    /**
     * Index into colors of the value handed out last. getNextColor advances it before reading, and
     * initUserSet moves it to the position of the last loaded row's color.
     */
    private int lastColor = 0;
    /**
     * Values cycled by getNextColor for new request rows. Some values appear twice, and
     * initUserSet resumes from the first index that holds a match.
     */
    private int[] colors = {-887654, -881592, -11232035, -8992691, -1743531, -11232035, -7436818, -1743531, -10502443};

    // stickers
    public static String
            // sticker
            TABLE_STIKERS = "stickers",
            FIELD_STIKERS_GROUP_ID = "group_id",
            FIELD_STIKERS_ID = "sticker_id",
            FIELD_STIKERS_NAME = "name",
            FIELD_STIKERS_PATH = "img_path",
            FIELD_STIKERS_PATH_PREVIEW = "img_path_preview",
            FIELD_STIKERS_HEIGHT = "height",
            FIELD_STIKERS_WIDTH = "width",

    // sticker GROUP
    TABLE_STIKER_GROUPS = "sticker_groups",
            FIELD_STIKER_GROUP_ID = "group_id",
            FIELD_STIKER_GROUP_VERSION = "version",
            FIELD_STIKER_GROUP_NAME = "name",
            FIELD_STIKER_GROUP_COUNT = "count",
            FIELD_STIKER_GROUP_PATH = "img_path",
            FIELD_STIKER_GROUP_PATH_PREVIEW = "img_path_preview",
            FIELD_STIKER_GROUP_ENABLED = "enabled",
            FIELD_STIKER_GROUP_STATE = "state",
            FIELD_STIKER_GROUP_PRICE = "price",
            FIELD_STIKER_GROUP_LOGO_ID = "logo_id",
            FIELD_STIKER_GROUP_PURCHASED = "purchased",
            FIELD_STIKER_GROUP_DESCRIPTION = "descr";

    // BLACKLIST
    public static String TABLE_BANNED_BY = "bannedBy",
            FIELD_BANNED_BY_GUID = "guid",

    TABLE_BANNED_BY_ME = "bannedByMe",
            FIELD_BANNED_BY_ME_GUID = "guid",

    // CONTACTS
    TABLE_USERS = "users",
            FIELD_USERS_GUID = "guid",
            FIELD_USERS_NAME = "name",
            FIELD_USERS_UNDELIVERED = "undelivered",
            FIELD_USERS_UNREAD = "unread",
            FIELD_USERS_IS_CONTACT = "contact",
            FIELD_USERS_LAST_MSG_TIME = "lastMsgTime",
            FIELD_USERS_FIRST_UNREAD = "firstUnread",
            FIELD_USERS_COLOR = "color",
            FIELD_USERS_AVATAR = "avatar",
            FIELD_USERS_EXIST = "exist",
            FIELD_USERS_VIP_EXP = "vip_exp",
            FIELD_USERS_PUBLICKEY = "publicKey",
            FIELD_USERS_ACCEPTED = "accepted",

    // CHAT MESSAGES
    TABLE_CHAT = "chats",
            FIELD_CHAT_ID = "id",
            FIELD_CHAT_GUID = "guid",
            FIELD_CHAT_MESSAGE = "msg",
            FIELD_CHAT_MSG_TYPE = "type",
            FIELD_CHAT_IMG_RATIO = "ratio",
            FIELD_CHAT_IMG_LOCALPATH = "local_path",
            FIELD_CHAT_IS_DELIVERED = "delivered",
            FIELD_CHAT_TIME = "time",
            FIELD_CHAT_TIMER = "timer",
            FIELD_CHAT_IMG_STATE = "img_state",
            FIELD_CHAT_IS_UNREADED = "unreaded",
            FIELD_CHAT_MSG_ID = "msg_id",
            FIELD_CHAT_IMG_HEIGHT = "height",
            FIELD_CHAT_IMG_WIDTH = "width",
            FIELD_CHAT_HAS_TIMER = "has_timer",
            FIELD_CHAT_EXPIRES = "expires",
            FIELD_CHAT_HAS_PHOTO_TIMER = "has_photo_timer",
            FIELD_CHAT_PHOTO_EXPIRES = "expires_photo",
            FIELD_CHAT_VOICE_PEAKS = "voice_peaks",
            FIELD_CHAT_VOICE_DURATION = "voice_duration",

    // SYNC
    TABLE_SYNC = "sticker_sync",
            FIELD_SYNC_GUID = "guid",
            FIELD_SYNC_MSG_ID = "msg_id";

    private ChatDB(Context context) {
        // Passes schema version 14; when the file carries an older version number,
        // SQLiteOpenHelper runs onUpgrade with the stored version and this one.
        super(context, DB_FILENAME, null, 14);
        initUserSet();
        initBanlists();
    }

    /**
     * Creates the helper on the first call only. Each later call keeps the same instance but
     * replaces its context with the one passed, and that context is what getString lookups and
     * lazily built adapters use afterwards.
     */
    public static ChatDB getInstance(Context context) {
        if (instance == null)
            instance = new ChatDB(context);

        instance.context = context;
        return instance;
    }

    /**
     * Reads every sync row into a guid-to-message-id map; an empty table yields an empty map.
     */
    public Map<String, Long> getAllLastSyncMsgId() {
        Map<String, Long> res = new HashMap<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_SYNC, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                final long msg_id = cursor.getLong(cursor.getColumnIndex(FIELD_SYNC_MSG_ID));
                String guid = cursor.getString(cursor.getColumnIndex(FIELD_SYNC_GUID));
                res.put(guid, msg_id);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }

    /**
     * Returns the stored server message id for one chat, or -1 when the chat has no sync row. The
     * guid is the table's primary key, so the loop sees at most one row.
     */
    public long getLastSyncMsgId(String guid) {
        long startTime = SystemClock.elapsedRealtime();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_SYNC,
                new String[]{FIELD_SYNC_MSG_ID},
                FIELD_SYNC_GUID + "=?",
                new String[]{guid},
                null,
                null,
                null);
        // -1 lies below any id of 0 or more, so the first synced batch of a chat records its last
        // id in putHistory.
        long res = -1;
        if (cursor.moveToFirst()) {

            do {
                res = cursor.getLong(cursor.getColumnIndex(FIELD_SYNC_MSG_ID));
            } while (cursor.moveToNext());
        }
        if (DEBUG_PERFORMANCE)
            log.d("getLast sync performance %d", SystemClock.elapsedRealtime() - startTime);
        cursor.close();
        return res;
    }

    /**
     * Rewrites every unread counter from a server list inside one transaction. All rows are zeroed
     * first, so guids missing from items end at 0; then each listed guid gets its count, except
     * the open chat, which is forced to 0. The map is cleared and refilled alongside the table.
     * Guids absent from items get no map entry at all. On an exception the table changes roll
     * back, while the map keeps whatever was put before the failure.
     */
    public void updateUnreadCounter(List<Pair<String, Integer>> items, String openChatGuid){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            unreadMessages.clear();
            ContentValues cv = new ContentValues();
            cv.put(FIELD_USERS_UNREAD, 0);
            db.update(TABLE_USERS, cv, null, null);

            for(Pair<String, Integer> item: items) {
                // Example: items (a,3) and (b,5) with openChatGuid b store a=3 and b=0, both in
                // the map and in the table.
                int unread = item.first.equals(openChatGuid)?0:item.second;
                unreadMessages.put(item.first, unread);
                cv.put(FIELD_USERS_UNREAD, unread);
                db.update(TABLE_USERS, cv, FIELD_USERS_GUID + " =?", new String[]{item.first});
            }

            db.setTransactionSuccessful();
        }catch (Exception err){
            log.e("Can't save counters", err);
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts the sync position: a replace on the guid primary key drops any existing row for the
     * chat and inserts the new pair, so the last call wins even with a smaller id. putHistory
     * checks that the id moves forward before calling this.
     */
    public void setLastSyncMsgId(String guid, long msg_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(FIELD_SYNC_GUID, guid);
        cv.put(FIELD_SYNC_MSG_ID, msg_id);

        db.replace(TABLE_SYNC, null, cv);
    }

    /**
     * Convenience form that stores accepted as 1.
     */
    private boolean addIfNotExists(String guid, String name, boolean isContact, long lastMsgTime, Integer color, String avatar) {
        return addIfNotExists(guid, name, isContact, lastMsgTime, color, avatar, 1);
    }

    /**
     * Makes sure a users row exists for guid, and returns true only when it inserted a new row
     * with a generated name, which tells callers to fetch the real name. New rows start with zero
     * unread, not undelivered, exist 1, and the given time, color and avatar. For existing rows
     * only exist, accepted, the contact flag and, when given, the name are updated. When isContact
     * is true, the resulting name is also placed in the users map.
     */
    private boolean addIfNotExists(String guid, String name, boolean isContact, long lastMsgTime, Integer color, String avatar, int accepted) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Check user exist
        Cursor c = db.query(TABLE_USERS, null,
                FIELD_USERS_GUID + "=?",
                new String[]{guid},
                null,
                null,
                null);

        boolean contactIsNew = false;
        // If no - insert
        if (c.getCount() == 0) {
            contactIsNew = true;

            ContentValues cv = new ContentValues();

            // Insert
            cv.put(FIELD_USERS_GUID, guid);
            String userName;
            // Example: a null name inserts "User-" plus Utils.getRandomID() and returns true; the
            // name Bob inserts Bob and returns false.
            if (name == null){
                userName = "User-" + Utils.getRandomID();
                contactIsNew = true;
            }else {
                userName = name;
                contactIsNew = false;
            }
            cv.put(FIELD_USERS_ACCEPTED,accepted);
            cv.put(FIELD_USERS_NAME, userName);
            cv.put(FIELD_USERS_UNDELIVERED, 0);
            cv.put(FIELD_USERS_UNREAD, 0);
            // Color is written only for contacts; for other rows the column stays NULL.
            if (isContact)
                cv.put(FIELD_USERS_COLOR, color);
            if (avatar != null)
                cv.put(FIELD_USERS_AVATAR, avatar);
            cv.put(FIELD_USERS_LAST_MSG_TIME, lastMsgTime);
            cv.put(FIELD_USERS_IS_CONTACT, isContact ? 1 : 0);
            cv.put(FIELD_USERS_EXIST, 1);

            // The query above found no row for this guid, so this normally inserts a fresh one
            // rather than replacing anything.
            db.insertWithOnConflict(TABLE_USERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // Seeds the in-memory mirrors so that setUndelivered and incUnreadCounter find entries
            // for the new guid.
            undelivered.put(guid, false);
            unreadMessages.put(guid, 0);
            // A time of 0 is left out, so the map holds no entry rather than a zero time for this
            // guid.
            if (lastMsgTime != 0)
                lastMessageTime.put(guid, lastMsgTime);

            // Reassigned so the users map receives the generated name instead of null.
            name = userName;
        } else {
            // The existing row keeps its unread count, undelivered flag, last message time, color
            // and avatar; the color and avatar arguments are not applied on this path.
            ContentValues cv = new ContentValues();

            cv.put(FIELD_USERS_EXIST, 1);
            cv.put(FIELD_USERS_ACCEPTED, accepted);
            cv.put(FIELD_USERS_IS_CONTACT, isContact ? 1 : 0);
            if (name != null)
                cv.put(FIELD_USERS_NAME, name);

            db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});

            // The cursor was read before the update, so this yields the stored name. It is used
            // only when no new name was passed, in which case the update left the name unchanged.
            c.moveToFirst();
            if (name == null)
                name = c.getString(c.getColumnIndex(FIELD_USERS_NAME));
        }

        // Update map storage
        if (isContact)
            users.put(guid, name);

        c.close();
        return contactIsNew;
    }

    /**
     * Stores one page of server history for a chat inside a single transaction. Each message whose
     * server id is not yet stored goes through addNewImage when it has a url and through
     * addNewMessage otherwise, always as READED and never counted as unread; their own
     * transactions nest inside this one. The method then advances the chat's sync position and,
     * when firstUnreadMsgId is given, works out again which outgoing messages the other side has
     * read.
     */
    public void putHistory(List<ChatMessage> messages,
                           String selfGuid,
                           ChatService chatService,
                           String contactGuid,
                           Long firstUnreadMsgId) {
        // Returns early on an empty page, before a transaction is opened; the last element is read
        // below, so the list must not be empty past this point.
        if (messages.size() == 0){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        for (ChatMessage msg : messages) {

            // The duplicate check matches the server id in any chat, not only this contact's. A
            // message that is already stored is skipped and keeps its local delivery and timer
            // state.
            if(isMsgExist(msg.msgId)){
                continue;
            }

            // Direction comes from comparing the sender with selfGuid. The chat row is then keyed
            // by the other party: msg.to for own messages and msg.from for received ones.
            boolean isFromMe = selfGuid.equals(msg.from);

            if (msg.url != null) {
                addNewImage(
                        isFromMe ? msg.to : msg.from,
                        isFromMe,
                        msg.url,
                        msg.time,
                        null,
                        msg.ratio,
                        null,
                        null,
                        false,
                        msg.msgId,
                        chatService,
                        DeliveryState.READED,
                        true,
                        msg.hasTimer,
                        msg.expires,
                        msg.hasImageTimer,
                        msg.imageExpires
                );

            } else {
                // A text is stored as a sticker when Sticker.parseRawString accepts it; voice, bot
                // and coin prefixes are still classified inside addNewMessage.
                addNewMessage(
                        Sticker.parseRawString(msg.message) != null,
                        DeliveryState.READED,
                        isFromMe,
                        msg.message,
                        msg.time,
                        isFromMe ? msg.to : msg.from,
                        false,
                        msg.msgId,
                        msg.hasTimer,
                        msg.expires
                );

            }
        }

        // Uses the list's last element as the batch's newest id, and the sync position only moves
        // forward. Example: a stored 120 with last id 150 stores 150; a stored 200 stays 200.
        ChatMessage lastMsg = messages.get(messages.size() - 1);
        if (getLastSyncMsgId(contactGuid) < lastMsg.msgId) {
            log.i("Set lastSyncMsgId to %d", lastMsg.msgId);
            setLastSyncMsgId(contactGuid, lastMsg.msgId);
        }

        // With firstUnreadMsgId F, outgoing text, saved pictures, stickers and voice messages that
        // are READED with id at or above F become DELIVERED, and DELIVERED ones below F become
        // READED. The first update touches only ids at or above F and the second only ids below F,
        // so no row changes twice. Example: F=100 turns a READED id 105 into DELIVERED and a
        // DELIVERED id 90 into READED.
        if (firstUnreadMsgId != null){
            String outMsgType = Integer.toString(MessageType.OUT_MSG.getCode());
            String savedImgType = Integer.toString(MessageType.OUT_PICTURE_SAVED.getCode());
            String outStickerType = Integer.toString(MessageType.OUT_STICKER.getCode());
            String outVoiceType = Integer.toString(MessageType.OUT_VOICE.getCode());

            ContentValues cv = new ContentValues();
            cv.put(FIELD_CHAT_IS_DELIVERED, DeliveryState.DELIVERED.getCode());
            String where = FIELD_CHAT_GUID + "=? AND " +
                    FIELD_CHAT_IS_DELIVERED + "=? AND (" +
                    FIELD_CHAT_MSG_TYPE + "=? OR " +
                    FIELD_CHAT_MSG_TYPE + "=? OR " +
                    FIELD_CHAT_MSG_TYPE + "=? OR " +
                    FIELD_CHAT_MSG_TYPE + "=?) AND " +
                    FIELD_CHAT_MSG_ID + " >= ?";
            String[] args = {
                    contactGuid,
                    Integer.toString(DeliveryState.READED.getCode()) ,
                    outMsgType,
                    savedImgType,
                    outStickerType,
                    outVoiceType,
                    firstUnreadMsgId.toString()
            };
            db.update(TABLE_CHAT, cv, where, args);

            // Reusing cv works because put replaces the single value it holds.
            cv.put(FIELD_CHAT_IS_DELIVERED, DeliveryState.READED.getCode());
            where = FIELD_CHAT_GUID + "=? AND " +
                    FIELD_CHAT_IS_DELIVERED + "=? AND (" +
                    FIELD_CHAT_MSG_TYPE + "=? OR " +
                    FIELD_CHAT_MSG_TYPE + " =? OR " +
                    FIELD_CHAT_MSG_TYPE + "=? OR " +
                    FIELD_CHAT_MSG_TYPE + "=?) AND " +
                    FIELD_CHAT_MSG_ID + " < ?";

            args = new String[]{
                    contactGuid,
                    Integer.toString(DeliveryState.DELIVERED.getCode()) ,
                    outMsgType,
                    savedImgType,
                    outStickerType,
                    outVoiceType,
                    firstUnreadMsgId.toString()};
            db.update(TABLE_CHAT, cv, where, args);

            // Clears the chat's undelivered flag; setUndelivered does nothing for a guid absent
            // from its map.
            setUndelivered(contactGuid, false);
        }

        // Commits the inserts, the sync position and the delivery changes together.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Shortcut for a locally created picture. The argument order differs, with localPath first and
     * then guid. No ChatService is passed, so an unknown incoming sender keeps a generated name
     * with no name lookup, and the row starts NOT_DELIVERED.
     */
    public long addNewImage(String localPath,
                            String guid,
                            boolean fromMe,
                            String url,
                            long time,
                            Double ratio,
                            byte[] source,
                            Bitmap bitmap,
                            boolean selfSigned,
                            Long message_id,
                            boolean saveIt,
                            boolean hasTimer,
                            Long expires,
                            boolean hasPhotoTimer,
                            Long photoExpires) {
        return addNewImage(guid, fromMe, url, time, localPath, ratio, source, bitmap, selfSigned, message_id, null, DeliveryState.NOT_DELIVERED, saveIt, hasTimer, expires, hasPhotoTimer, photoExpires);
    }

    /**
     * Stores one picture message and returns its local row id, which is -1 when SQLite rejects the
     * insert. It posts the photo label to the contact list and registers an unknown sender as a
     * contact. It then inserts the chat row and updates the user's last message time in one
     * transaction, bumping the unread counter for selfSigned messages.
     */
    public long addNewImage(String from,
                            boolean fromMe,
                            final String url,
                            final long time,
                            String localPath,
                            Double ratio,
                            byte[] source,
                            Bitmap bitmap,
                            boolean selfSigned,
                            Long message_id,
                            ChatService chatService,
                            DeliveryState deliveryState,
                            boolean saveIt,
                            boolean hasTimer,
                            Long expires,
                            boolean hasPhotoTimer,
                            Long photoExpires
    ) {

        // Posted before the insert and run later on the main thread, so the list label can change
        // even if the insert that follows fails.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contactListAdapter != null) {
                    contactListAdapter.setLastMessage(fromMe, from, context.getString(R.string.photoStr), time);
                }
            }
        });

        // Register an unknown sender as contact
        if (!fromMe && addIfNotExists(from, null, true, time, null, null) && chatService != null) {
            // addIfNotExists returns true only when it had to invent a name; ChatService is then
            // asked to fetch the real one, and a null chatService skips that step.
            chatService.updateContactName(from);
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHAT_GUID, from);
        // The message column holds the picture url; putLoadedImage may later overwrite it with a
        // downloaded value.
        cv.put(FIELD_CHAT_MESSAGE, url);
        cv.put(FIELD_CHAT_TIME, time);
        cv.put(FIELD_CHAT_HAS_TIMER, hasTimer ? 1 : 0);
        // Expiry columns stay NULL when not given. getNotStartedTimerMsgs and setExpires treat a
        // set timer flag with a NULL expiry as a timer that has not started.
        if (expires != null)
            cv.put(FIELD_CHAT_EXPIRES, expires);
        if (photoExpires != null)
            cv.put(FIELD_CHAT_PHOTO_EXPIRES, photoExpires);
        cv.put(FIELD_CHAT_HAS_PHOTO_TIMER, hasPhotoTimer ? 1 : 0);
        cv.put(FIELD_CHAT_IS_DELIVERED, deliveryState.getCode());

        if (message_id != null)
            cv.put(FIELD_CHAT_MSG_ID, message_id);

        // Check sender
        if (fromMe) {
            // From me
            cv.put(FIELD_CHAT_MSG_TYPE, saveIt ? MessageType.OUT_PICTURE_SAVED.getCode() : MessageType.OUT_PICTURE.getCode());
            // Own pictures keep their local path, and saveIt has just chosen between the saved and
            // plain picture types.
            cv.put(FIELD_CHAT_IMG_LOCALPATH, localPath);
            // A local file that is not yet marked DELIVERED counts as already downloaded.
            // Otherwise the row is LOADING_IN_PROGRESS, which makes loadData list it in
            // unloadedImages for download.
            if (localPath != null && deliveryState != DeliveryState.DELIVERED) {
                cv.put(FIELD_CHAT_IMG_STATE, ImageState.DOWNLOADED.getCode());
            } else {
                cv.put(FIELD_CHAT_IMG_STATE, ImageState.LOADING_IN_PROGRESS.getCode());
            }
        } else {
            // From contact
            cv.put(FIELD_CHAT_MSG_TYPE, saveIt ? MessageType.IN_PICTURE_SAVED.getCode() : MessageType.IN_PICTURE.getCode());
            cv.put(FIELD_CHAT_IMG_STATE, ImageState.LOADING_IN_PROGRESS.getCode());
            // Incoming selfSigned pictures are flagged unreaded, so getPushNotifications and
            // setAllAsReaded find them.
            if (selfSigned) {
                cv.put(FIELD_CHAT_IS_UNREADED, 1);
            }
        }

        // Ratio may be null; getUndeliveredMessages reads a NULL ratio as 0.0 and turns it back
        // into null.
        cv.put(FIELD_CHAT_IMG_RATIO, ratio);
        // Starts at 0; putLoadedImage stores the wall-clock time when the image finishes or fails.
        cv.put(FIELD_CHAT_TIMER, 0);


        // The insert and the users update commit together. When the caller already holds a
        // transaction, as putHistory does, this one nests inside it.
        db.beginTransaction();

        // Insert message to DB
        long id = db.insert(TABLE_CHAT, null, cv);

        // Update last message time
        cv = new ContentValues();
        cv.put(FIELD_USERS_LAST_MSG_TIME, time);
        // Changes a row only when the guid exists in users; an outgoing picture to a guid with no
        // users row updates nothing.
        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{from});


        if (selfSigned) {
            // Counts the picture as unread, both in the map and in the table.
            incUnreadCounter(from);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return id;
    }


    /**
     * Same as the full form, but with no ChatService, so a new incoming sender keeps the generated
     * name.
     */
    public long addNewMessage(boolean sticker, DeliveryState deliveryState, boolean fromMe, String txt, long time, String from, boolean selfSigned, Long message_id, boolean hasTimer, Long expires) {
        return addNewMessage(sticker, deliveryState, fromMe, txt, time, from, selfSigned, message_id, null, hasTimer, expires);
    }

    /***
     * Add new message to open chat
     * @return id in db
     */
    public long addNewMessage(
            final boolean isSticker,
            DeliveryState deliveryState,
            boolean fromMe,
            String txt,
            final long time,
            final String from,
            boolean selfSigned,
            Long message_id,
            ChatService chatService, boolean hasTimer, Long expires
    ) {
        // Register an unknown sender as contact
        if (!fromMe && addIfNotExists(from, null, true, time, null, null) && chatService != null) {
            // Only incoming messages register their sender; an own message to an unknown guid
            // creates no users row.
            chatService.updateContactName(from);
        }

        // Picks the stored type from direction and text. A leading "Voice_msg:" marks a voice
        // message, and "Vip_promotion:" or "Extend_vip:" from ChatCore.BOT_GUID mark bot service
        // messages. After those come the sticker flag, then Utils.getCoins for gifts, and plain
        // text last. Prefixes are stripped before storing, and the stripped text is also what the
        // list shows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHAT_GUID, from);
        cv.put(FIELD_CHAT_MESSAGE, txt);
        // Put even when null, which leaves the expiry NULL until setExpires starts the timer.
        cv.put(FIELD_CHAT_EXPIRES, expires);
        cv.put(FIELD_CHAT_HAS_TIMER, hasTimer ? 1 : 0);

        if (message_id != null)
            cv.put(FIELD_CHAT_MSG_ID, message_id);

        // Both flags are carried into the posted list update, where they choose the gift or audio
        // label.
        boolean isGift = false;
        boolean voice = false;
        // Check sender
        if (fromMe) {

            // The voice prefix is tested before the sticker flag, so "Voice_msg:abc" is stored as
            // voice with text abc even when isSticker is true.
            if (txt.startsWith("Voice_msg:")) {
                txt = txt.replaceFirst("Voice_msg:", "");
                cv.put(FIELD_CHAT_MSG_TYPE, MessageType.OUT_VOICE.getCode());
                cv.put(FIELD_CHAT_MESSAGE, txt);
                voice = true;
            } else {
                if (isSticker) {
                    cv.put(FIELD_CHAT_MSG_TYPE, MessageType.OUT_STICKER.getCode());
                } else {
                    // Regular message
                    if (Utils.getCoins(txt) != null) {
                        // Service message
                        isGift = true;
                        // A non-null result from Utils.getCoins marks a coin gift; a sticker text
                        // never reaches this test.
                        cv.put(FIELD_CHAT_MSG_TYPE, MessageType.OUT_COINS.getCode());
                    } else {
                        // Usual message
                        cv.put(FIELD_CHAT_MSG_TYPE, MessageType.OUT_MSG.getCode());
                    }
                }
            }
        } else {
            // From contact
            if (txt.startsWith("Voice_msg:")) {
                txt = txt.replaceFirst("Voice_msg:", "");
                cv.put(FIELD_CHAT_MSG_TYPE, MessageType.IN_VOICE.getCode());
                cv.put(FIELD_CHAT_MESSAGE, txt);
                voice = true;
            } else if (txt.startsWith("Vip_promotion:") && from.equals(ChatCore.BOT_GUID)) {
                // Service message (BOT)
                txt = txt.replaceFirst("Vip_promotion:", "");
                // The promotion prefix counts only from the bot guid. The same text from anyone
                // else falls through to the regular branch and keeps its prefix.
                cv.put(FIELD_CHAT_MSG_TYPE, MessageType.IN_VIP_PROMO.getCode());
                cv.put(FIELD_CHAT_MESSAGE, txt);
            } else if (txt.startsWith("Extend_vip:") && from.equals(ChatCore.BOT_GUID)){
                //Service message
                txt = txt.replaceFirst("Extend_vip:", "");
                cv.put(FIELD_CHAT_MSG_TYPE, MessageType.IN_EXTEND_VIP.getCode());
                cv.put(FIELD_CHAT_MESSAGE, txt);
            }
            else {
                // Regular message
                if (isSticker) {
                    cv.put(FIELD_CHAT_MSG_TYPE, MessageType.IN_STICKER.getCode());
                } else if (Utils.getCoins(txt) != null) {
                    // Service message (GIFT)
                    isGift = true;
                    cv.put(FIELD_CHAT_MSG_TYPE, MessageType.IN_COINS.getCode());
                } else {
                    cv.put(FIELD_CHAT_MSG_TYPE, MessageType.IN_MSG.getCode());
                }
            }

            // The unreaded flag is set only for incoming messages, while the counter bump further
            // down runs for any selfSigned message.
            if (selfSigned) {
                cv.put(FIELD_CHAT_IS_UNREADED, 1);
            }

        }

        // txt is reassigned above and the flags change inside branches, so effectively final
        // copies are needed before the anonymous Runnable can capture them.
        final String finalTxt = txt;
        final boolean finalIsGift = isGift;
        final boolean finalVoice = voice;
        // Posted before the insert, like in addNewImage, so the list label does not depend on the
        // write succeeding.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLastMessage(finalIsGift, fromMe, from, time, finalTxt, isSticker, finalVoice);
            }
        });

        cv.put(FIELD_CHAT_TIME, time);
        cv.put(FIELD_CHAT_IS_DELIVERED, deliveryState.getCode());

        // The insert, the last-message time and the unread bump commit together, and they nest
        // inside a caller's transaction such as putHistory.
        db.beginTransaction();

        // Write to db
        long id = db.insert(TABLE_CHAT, null, cv);

        // Update last message time
        cv = new ContentValues();
        cv.put(FIELD_USERS_LAST_MSG_TIME, time);
        // Updates nothing when the guid has no users row, which happens for own messages to
        // unknown guids.
        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{from});

        if (selfSigned) {
            incUnreadCounter(from);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return id;
    }

    /**
     * Attaches waveform data to a voice message: DataConverter packs the peaks into a blob, which
     * is stored with the local file path and the duration. isId true matches messageId against the
     * local row id, and false against the server message id. The log records how many rows
     * matched, 0 when none did.
     */
    public void setVoicePeaks(long messageId, int[] peaks, String localPath, int duration, boolean isId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        byte[] data = DataConverter.convert(peaks);
        cv.put(FIELD_CHAT_VOICE_PEAKS, data);
        cv.put(FIELD_CHAT_IMG_LOCALPATH, localPath);
        cv.put(FIELD_CHAT_VOICE_DURATION, duration);
        int res = db.update(TABLE_CHAT, cv, (isId?FIELD_CHAT_ID:FIELD_CHAT_MSG_ID) + " = ?", new String[] {Long.toString(messageId)});
        log.d("Peaks & file path saved to db. Result: %d", res);
    }

    /**
     * Sets the chat's last-message line in the list. A gift label wins over everything, then the
     * sticker label, then the audio label, then the text itself. Does nothing until
     * getContactListAdapter has created the adapter.
     */
    public void showLastMessage(final boolean isGift, final boolean fromMe, final String from, final long time, final String finalTxt, final boolean isSticker, final boolean voice) {
        if(contactListAdapter != null) {
            if (isGift)
                contactListAdapter.setLastMessage(fromMe, from, context.getString(R.string.gift), time);
            else {
                String msg = finalTxt;
                if(isSticker)
                    msg = context.getString(R.string.stickerStr);
                else if(voice)
                    msg = context.getString(R.string.audio);
                contactListAdapter.setLastMessage(fromMe, from, msg, time);
            }

        }
    }

    /**
     * Records a contact request as a users row with contact 2 for incoming or 3 for outgoing;
     * incoming rows also get accepted 2. The guard consults only the two request maps, and the
     * conflict-replace insert then overwrites any row with the same guid. A missing name becomes
     * "User-" plus a random id, a missing color takes the next value from the cycle, and
     * afterwards the contact list is reloaded.
     */
    public void addUnauthorizedUser(String guid, String name, boolean income, String avatar, Integer color) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (!in_users.keySet().contains(guid) && !out_users.keySet().contains(guid)) {

            db.beginTransaction();

            ContentValues cv = new ContentValues();

            // Insert
            cv.put(FIELD_USERS_GUID, guid);
            if (name == null) {
                name = "User-" + Utils.getRandomID();
            }
            cv.put(FIELD_USERS_NAME, name);
            cv.put(FIELD_USERS_UNDELIVERED, 0);
            if (income) {
                cv.put(FIELD_USERS_UNREAD, 0);
            } else {
                cv.put(FIELD_USERS_UNREAD, 0);
            }

            // A passed color wins; otherwise getNextColor advances the shared cycle, so each
            // request without a color gets the following value.
            if (color != null) {
                cv.put(FIELD_USERS_COLOR, color);
            } else {
                cv.put(FIELD_USERS_COLOR, getNextColor());
            }

            // Outgoing requests leave accepted unset, so it stays NULL in the new row.
            if (income) {
                cv.put(FIELD_USERS_IS_CONTACT, 2);
                cv.put(FIELD_USERS_ACCEPTED, 2);
            }else {
                cv.put(FIELD_USERS_IS_CONTACT, 3);
            }

            cv.put(FIELD_USERS_AVATAR, avatar);
            cv.put(FIELD_USERS_EXIST, 1);

            db.insertWithOnConflict(TABLE_USERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
            db.endTransaction();

            // Seeds the undelivered mirror. The unread map gets no entry here, so getUnreadCounter
            // must not be called for this guid until something adds one.
            undelivered.put(guid, false);

            // Update map storage
            if (income)
                this.in_users.put(guid, name);
            else
                this.out_users.put(guid, name);

            // Hands the adapter a fresh cursor and last-message map so the new request appears.
            if(contactListAdapter != null) {
                contactListAdapter.setCursor(getUsersCursor(), getLastMessages());
            }

        }
    }

    /**
     * Convenience form that stores accepted as 1.
     */
    public void addUser(String guid, List<Map<String, Object>> msg, String name, boolean isContact, String avatar, Integer color, Long lastMessageTime) {
        addUser(guid, msg, name, isContact, avatar, color, lastMessageTime, 1);
    }

    /**
     * Creates or updates the user's row through addIfNotExists, then inserts the given message
     * maps into the chat table in one transaction and refreshes the matching list. Each map must
     * carry "type" and "time"; "txt", "deliv" and, for plain pictures, "imgState" are also read.
     * The user row change commits on its own, before this transaction begins.
     */
    public void addUser(String guid, List<Map<String, Object>> msg, String name, boolean isContact, String avatar, Integer color, Long lastMessageTime, int accepted) {
        SQLiteDatabase db = this.getWritableDatabase();

        // A null time becomes 0, which addIfNotExists leaves out of the lastMessageTime map.
        if(lastMessageTime == null)
            lastMessageTime = 0l;
        addIfNotExists(guid, name, isContact, lastMessageTime, color, avatar, accepted);

        db.beginTransaction();

        if (msg != null) {
            long time = 0;
            for (Map<String,Object> message : msg) {
                MessageType msgType = (MessageType) message.get("type");
                // START_MSG entries are not stored.
                if(msgType == MessageType.START_MSG)
                    continue;

                ContentValues cv = new ContentValues();

                // The users guid constant is used for a chat row; both constants hold "guid", so
                // the value lands in the chat table's guid column.
                cv.put(FIELD_USERS_GUID, guid);
                cv.put(FIELD_CHAT_MESSAGE, (String) message.get("txt"));
                time = (Long) message.get("time");
                cv.put(FIELD_CHAT_TIME, time);
                int deliver = 0;
                // "deliv" may be a DeliveryState, whose code is stored, or a Boolean, where true
                // means READED and false means DELIVERED; any other value, or none, stores code 0.
                Object delv_flag = message.get("deliv");
                if(delv_flag instanceof DeliveryState){
                    deliver = ((DeliveryState)delv_flag).getCode();
                }else if(delv_flag instanceof Boolean){
                    deliver = delv_flag.equals(Boolean.TRUE) ? DeliveryState.READED.getCode() : DeliveryState.DELIVERED.getCode();
                }
                cv.put(FIELD_CHAT_IS_DELIVERED, deliver);
                cv.put(FIELD_CHAT_MSG_TYPE, msgType.getCode());

                // Add picture to db if needed;
                if (msgType == MessageType.IN_PICTURE || msgType == MessageType.OUT_PICTURE) {
                    // Only plain pictures carry an image state. For them "imgState" must be
                    // present, or getCode is called on null.
                    cv.put(FIELD_CHAT_IMG_STATE, ((ImageState) message.get("imgState")).getCode());
                }

                // Incoming authorization requests are always stored DELIVERED, whatever "deliv"
                // said.
                if(msgType == MessageType.AUTH_REQUEST_IN)
                    cv.put(FIELD_CHAT_IS_DELIVERED, DeliveryState.DELIVERED.getCode());

                db.insert(TABLE_CHAT, null, cv);

            }

            // Uses the time of the last inserted message, or 0 when msg was empty or held only
            // START_MSG entries. That value replaces both the row's lastMsgTime and the map entry.
            ContentValues cv = new ContentValues();
            cv.put(FIELD_USERS_LAST_MSG_TIME, time);
            db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});

            lastMessageTime = time;
            this.lastMessageTime.put(guid, lastMessageTime);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        // Contacts refresh the contact list; other rows refresh the saved-chat list.
        if (isContact) {
            if(contactListAdapter != null)
                contactListAdapter.setCursor(getUsersCursor(), getLastMessages());
        } else {
            if(savedChatListAdapter != null)
                savedChatListAdapter.setCursor(getSavedChatsCursor(), null);
        }
    }

    // Unauthorized -> Authorized contact
    public void authorizeUser(String guid) {
        // Moves a guid from a request map into users, then marks the row as an accepted contact in
        // the table. A guid found in both request maps ends up with the outgoing name, because
        // that one is copied second. A guid in none of the three maps changes nothing, not even
        // the table.
        boolean needUpdateDb = false;
        if (in_users.containsKey(guid)) {
            users.put(guid, in_users.get(guid));
            in_users.remove(guid);
            needUpdateDb = true;
        }
        if (out_users.containsKey(guid)) {
            users.put(guid, out_users.get(guid));
            out_users.remove(guid);
            needUpdateDb = true;
        }

        // A request stored by addUser with accepted 2 is in users, not in the request maps.
        if (needUpdateDb || users.containsKey(guid)) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(FIELD_USERS_IS_CONTACT, 1);
            cv.put(FIELD_USERS_ACCEPTED, 1);
            db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});
        }
    }

    /**
     * Sticker rows get their own autoincrement id, so sticker_id is not unique and putSticker can
     * store the same sticker twice. Groups are keyed by group_id, which lets putGroup's
     * conflict-replace overwrite a group. purchased defaults to 0, so rows written without it read
     * as not purchased.
     */
    private void createStickersTables(SQLiteDatabase db) {
        db.execSQL("create table " +
                TABLE_STIKERS + " ( " +
                "id integer primary key autoincrement, " +
                FIELD_STIKERS_ID + " integer, " +
                FIELD_STIKERS_GROUP_ID + " integer, " +
                FIELD_STIKERS_WIDTH + " integer, " +
                FIELD_STIKERS_HEIGHT + " integer, " +
                FIELD_STIKERS_NAME + " text, " +
                FIELD_STIKERS_PATH_PREVIEW + " text, " +
                FIELD_STIKERS_PATH + " text" + "" +
                ");");

        db.execSQL("create table " +
                TABLE_STIKER_GROUPS + " (" +
                FIELD_STIKER_GROUP_ID + " integer primary key autoincrement, " +
                FIELD_STIKER_GROUP_VERSION + " integer, " +
                FIELD_STIKER_GROUP_STATE + " integer, " +
                FIELD_STIKER_GROUP_NAME + " text, " +
                FIELD_STIKER_GROUP_PRICE + " integer, " +
                FIELD_STIKER_GROUP_LOGO_ID + " integer, " +
                FIELD_STIKER_GROUP_ENABLED + " integer, " +
                FIELD_STIKER_GROUP_COUNT + " integer, " +
                FIELD_STIKER_GROUP_PURCHASED + " integer NOT NULL DEFAULT 0, " +
                FIELD_STIKER_GROUP_DESCRIPTION + " text, " +
                FIELD_STIKER_GROUP_PATH_PREVIEW + " text, " +
                FIELD_STIKER_GROUP_PATH + " text" + "" +
                ");");
    }

    /**
     * Logs every in-memory mirror except lastMessageTime at verbose level.
     */
    public void dump() {
        log.v("< < < ChatDB > > >");
        log.v("users: %s", users);
        log.v("in_users %s", in_users);
        log.v("out_users %s", out_users);
        log.v("undelivered %s", undelivered);
        log.v("unreadMessages %s", unreadMessages);
        log.v("bannedBy %s", bannedBy);
        log.v("bannedByMe %s", bannedByMe);
        log.v("> > > > > > > > > > >");
    }

    /**
     * Sums the unread map, without reading the table; guids with no entry count as zero.
     */
    public int getAllUnread(){
        int result = 0;

        for (Integer curr : unreadMessages.values()) {
            result += curr;
        }

        return result;
    }

    /**
     * Returns the accepted contacts' guids as the HashMap's live key view. Later changes to users
     * show through it, and removing from the set removes the contact from the map.
     */
    public Set<String> getAllUsers() {
        return getAllUsers(false);
    }


    /**
     * Deletes saved-chat rows (contact 0), then adds or updates each contact as an accepted
     * contact stamped with the current time, and reloads the name maps from the table. Everything
     * runs in one transaction. An exception is swallowed and rolls back the delete and the
     * inserts, while addIfNotExists may already have changed the users map.
     */
    public void putAllUsers(List<Contact> contactList){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        // Replace contacts
        long result = db.delete(TABLE_USERS, FIELD_USERS_IS_CONTACT + " ==0 ", new String[]{});
        log.d("Removed %d contacts", result);
        try {
            for(Contact contact : contactList) {
                addIfNotExists(contact.getGuid(),
                        contact.getName(), // name
                        true,   //isContact
                        System.currentTimeMillis(),
                        contact.getColor(),
                        contact.getAvatar()
                );
            }
            db.setTransactionSuccessful();
            // Runs before endTransaction but on the same connection, so initUserSet reads the rows
            // written above.
            initUserSet(); // Refresh userlist
        }catch (Exception err){

        }
        finally {
            db.endTransaction();
        }
    }


    /**
     * Conflict-replace on the guid key removes the old row and inserts contact.toCV(), so columns
     * that toCV leaves out do not keep their old values. The name goes into the users map
     * unconditionally.
     */
    public void replaceContact(Contact contact) {
        SQLiteDatabase db = getWritableDatabase();
        long newId = db.replace(TABLE_USERS, null, contact.toCV());
        users.put(contact.getGuid(), contact.getName());
    }

    /**
     * Rebuilds accepted contacts from a server list. The users map is emptied first, rows with
     * contact 1 are deleted, and each contact is inserted with conflict-replace and mapped by
     * guid. On an exception the table rolls back, but the map keeps only the contacts put before
     * the failure; request maps and saved chats are not touched.
     */
    public void replaceAllContacts(List<Contact> contactList) {
        SQLiteDatabase db = getWritableDatabase();
        users.clear();
        try {

            db.beginTransaction();

            // Replace contacts
            long result = db.delete(TABLE_USERS, FIELD_USERS_IS_CONTACT + "=1", null);

            for (Contact contact : contactList) {
                db.insertWithOnConflict(TABLE_USERS, null, contact.toCV(), SQLiteDatabase.CONFLICT_REPLACE);
                users.put(contact.getGuid(), contact.getName());
            }
            db.setTransactionSuccessful();


        } catch (Exception err) {
            log.e("Can't save contacts", err);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With onlyDirty true, returns a new set holding all pending request guids, incoming and
     * outgoing; otherwise returns the live key view of accepted contacts.
     */
    public Set<String> getAllUsers(boolean onlyDirty) {
        if (onlyDirty) {
            Set<String> result = new HashSet<>(in_users.keySet());
            result.addAll(out_users.keySet());
            return result;
        } else {
            return users.keySet();
        }
    }

    /**
     * Builds the contact list adapter once, giving it the current users cursor, the last-message
     * texts, and the same unread and last-time map objects held here.
     */
    public ContactListAdapter getContactListAdapter() {
        if (contactListAdapter == null) {
            contactListAdapter = new ContactListAdapter(getUsersCursor(), context, unreadMessages, lastMessageTime, false, getLastMessages());
        }
        return contactListAdapter;
    }

    /**
     * Looks a name up in accepted contacts, then in incoming requests, then in outgoing requests,
     * without touching the database; returns null when the guid is in none of them.
     */
    public String getName(String guid) {

        String result;

        result = users.get(guid);

        if (result != null)
            return result;


        result = in_users.get(guid);

        if (result != null)
            return result;


        result = out_users.get(guid);

        if (result != null)
            return result;

        return null;
    }


    /**
     * With fromAddedList false, queries the table for an accepted contact row (contact 1),
     * ignoring the exist flag; with true, answers from the users map only. Both paths return null
     * when nothing matches.
     */
    public String getName(String guid, boolean fromAddedList) {

        String result;

        if (!fromAddedList) {

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(TABLE_USERS, null,
                    FIELD_USERS_IS_CONTACT + "=? AND " + FIELD_USERS_GUID + "=?",
                    new String[]{"1", guid},
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()){
                result = cursor.getString(cursor.getColumnIndex(FIELD_USERS_NAME));
                cursor.close();
                return result;
            }

            cursor.close();
            return null;

        } else {

            result = users.get(guid);

            if (result != null)
                return result;

            return null;
        }
    }


    /**
     * Advances first and wraps at the end. From index 0 the first call returns colors[1], and from
     * index 8 of 9 it wraps to colors[0].
     */
    @SuppressWarnings("ConstantConditions")
    private int getNextColor() {

        lastColor++;

        if (lastColor == colors.length)
            lastColor = 0;

        return colors[lastColor];
    }

    /**
     * Returns the stored public key of an accepted contact, or null when the guid has no contact-1
     * row or no key.
     */
    public String getPublicKey(String guid) {

        SQLiteDatabase db = getWritableDatabase();
        String result = null;

        Cursor cursor = db.query(TABLE_USERS, null,
                FIELD_USERS_IS_CONTACT + "=? AND " + FIELD_USERS_GUID + "=?",
                new String[]{"1", guid},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(FIELD_USERS_PUBLICKEY));
        }
        cursor.close();

        return result;
    }


    /**
     * Groups the texts of messages flagged unreaded by chat guid, in cursor order, for
     * notifications. Plain incoming pictures and incoming stickers are replaced by localized
     * labels; every other type, including saved pictures and voice, contributes its stored text.
     */
    public Map<String, List<String>> getPushNotifications() {

        Map<String, List<String>> res = new HashMap<>();

        String pic = context.getString(R.string.photoText);
        String sticker = context.getString(R.string.stickerText);

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_CHAT, null,
                FIELD_CHAT_IS_UNREADED + "= ?",
                new String[]{"1"},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {
                String guid = cursor.getString(cursor.getColumnIndex(FIELD_CHAT_GUID));
                String message = cursor.getString(cursor.getColumnIndex(FIELD_CHAT_MESSAGE));
                MessageType type = MessageType.getByCode(cursor.getInt(cursor.getColumnIndex(FIELD_CHAT_MSG_TYPE)));
                if(type == MessageType.IN_PICTURE){
                    message = pic;
                }
                if(type == MessageType.IN_STICKER){
                    message = sticker;
                }


                // The list for a guid is created on its first message and appended to after that.
                List<String> messages = res.get(guid);
                if(messages == null){
                    messages = new LinkedList<>();
                    messages.add(message);
                    res.put(guid, messages);
                }else{
                    messages.add(message);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return res;
    }

    /**
     * The saved-chat adapter is built with a null unread map and fresh, empty time and
     * last-message maps.
     */
    public ContactListAdapter getSavedChatListAdapter(){
        if (savedChatListAdapter == null) {
            savedChatListAdapter = new ContactListAdapter(getSavedChatsCursor(), context, null, new HashMap<String, Long>(), true, new HashMap<String, String>());
        }
        return savedChatListAdapter;
    }
    /**
     * Saved chats are rows with contact 0 that have not been removed; the caller owns the cursor
     * and must close it.
     */
    public Cursor getSavedChatsCursor(){
        SQLiteDatabase db = getWritableDatabase();
        return  db.query(TABLE_USERS, null,
                FIELD_USERS_IS_CONTACT + "=? AND " + FIELD_USERS_EXIST + "=?",
                new String[]{"0", "1"},
                null,
                null,
                null);
    }

    /**
     * group_id is the primary key, so the loop sees at most one row; returns null when the group
     * is unknown.
     */
    public StickerGroup getStikerGroup(int group_id) {
        StickerGroup result = null;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_STIKER_GROUPS,
                null,
                FIELD_STIKER_GROUP_ID + "=?", new String[]{Integer.toString(group_id)},
                null,
                null,
                null);

        if (cursor.moveToFirst()){
            do{
                result = parseGroupDbData(cursor);
            }while(cursor.moveToNext());
        }

        cursor.close();

        return result;
    }
    /**
     * A null group deletes every group. Stickers are not touched in either case and need
     * removeStickers.
     */
    public void removeStikerGroup(StickerGroup group){
        SQLiteDatabase db = this.getWritableDatabase();
        if(group != null) {
            db.delete(TABLE_STIKER_GROUPS, FIELD_STIKER_GROUP_ID + " =? ", new String[]{Integer.toString(group.getId())});
        }else{
            //  delete all sticker groups
            db.delete(TABLE_STIKER_GROUPS, null, null);
        }
    }

    /**
     * Marks a group purchased; an unknown id updates no row.
     */
    public void purchaseStickerGroup(int group_id){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_STIKER_GROUP_PURCHASED, 1);
        db.update(TABLE_STIKER_GROUPS, cv, FIELD_STIKER_GROUP_ID+" =? ", new String[]{Integer.toString(group_id)});
    }

    /**
     * Stores enabled as 1 or 0, the values parseGroupDbData compares with 1.
     */
    public void enableStickerGroup(int group_id, boolean enable) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_STIKER_GROUP_ENABLED, enable?1:0);
        db.update(TABLE_STIKER_GROUPS, cv, FIELD_STIKER_GROUP_ID+" =? ", new String[]{Integer.toString(group_id)});
    }

    /**
     * Returns all groups ordered by ascending group id, or an empty list when there are none.
     */
    public List<StickerGroup> getStikerGroups() {
        List<StickerGroup> groups = new LinkedList<>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_STIKER_GROUPS,
                null,
                null, null,
                null,
                null,
                FIELD_STIKER_GROUP_ID);

        if (cursor.moveToFirst())
            do
                groups.add(parseGroupDbData(cursor));
            while (cursor.moveToNext());

        cursor.close();

        return groups;
    }

    /**
     * Stores the state's code, which parseGroupDbData turns back into a state through
     * StickerGroupState.getByCode.
     */
    public void setStickerGroupState(int id, StickerGroupState state) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_STIKER_GROUP_STATE, state.getCode());
        db.update(TABLE_STIKER_GROUPS, cv, FIELD_STIKER_GROUP_ID+" =? ", new String[]{Integer.toString(id)});
    }

    /**
     * Builds a group from the current cursor row. The cursor must include every group column,
     * since getColumnIndexOrThrow throws IllegalArgumentException for a missing one. enabled and
     * purchased are true only for a stored 1.
     */
    private StickerGroup parseGroupDbData(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_NAME));
        int img_count = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_COUNT));
        int version = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_VERSION));
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_ID));
        boolean enabled = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_ENABLED)) == 1;
        String path = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_PATH));
        String previewImageLocalPath = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_PATH_PREVIEW));
        StickerGroupState state = StickerGroupState.getByCode(cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_STATE)));
        int price = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_PRICE));
        int logoId = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_LOGO_ID));
        boolean purchased = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_PURCHASED)) == 1;
        String descr = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_STIKER_GROUP_DESCRIPTION));
        StickerGroup gr = new StickerGroup(name, img_count, version, id, enabled, path, state, price, logoId, purchased, descr);
        gr.setLocalPathPreview(previewImageLocalPath);
        return gr;
    }

    /**
     * Builds a sticker from the current row, with the same all-columns requirement; the
     * constructor takes the group id first and the preview path last.
     */
    private Sticker parseStickerDbData(Cursor c) {
        int stiker_id = c.getInt(c.getColumnIndexOrThrow(FIELD_STIKERS_ID));
        String name = c.getString(c.getColumnIndexOrThrow(FIELD_STIKERS_NAME));
        String path = c.getString(c.getColumnIndexOrThrow(FIELD_STIKERS_PATH));
        String path_preview = c.getString(c.getColumnIndexOrThrow(FIELD_STIKERS_PATH_PREVIEW));
        int group_id = c.getInt(c.getColumnIndexOrThrow(FIELD_STIKERS_GROUP_ID));
        int height = c.getInt(c.getColumnIndexOrThrow(FIELD_STIKERS_HEIGHT));
        int width = c.getInt(c.getColumnIndexOrThrow(FIELD_STIKERS_WIDTH));

        return new Sticker(group_id, stiker_id, path, name, width, height, path_preview);
    }

    /**
     * Returns null when no sticker matches.
     */
    public Sticker getStiker(int group_id, int stiker_id) {

        // Returns the first row matching both ids, or null. The argument order, sticker id then
        // group id, follows the order of the placeholders.
        Sticker result = null;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_STIKERS,
                null,
                FIELD_STIKERS_ID + "=? AND " + FIELD_STIKERS_GROUP_ID + "=?",
                new String[]{Integer.toString(stiker_id), Integer.toString(group_id)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            result = parseStickerDbData(cursor);
        }
        cursor.close();

        return result;
    }

    /**
     * A null group id returns every sticker in the table; otherwise only that group's stickers are
     * returned, and the query gives no ORDER BY.
     */
    public List<Sticker> getStikers(Integer group_id) {

        List<Sticker> stikers = new LinkedList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor;

        if (group_id == null)
            cursor = db.query(TABLE_STIKERS,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        else
            cursor = db.query(TABLE_STIKERS,
                    null,
                    FIELD_STIKERS_GROUP_ID + "=?",
                    new String[]{Integer.toString(group_id)},
                    null,
                    null,
                    null);


        if (cursor.moveToFirst()) {
            do {
                stikers.add(parseStickerDbData(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();


        return stikers;
    }

    /**
     * Writes a whole group row with conflict-replace on group_id, so putting a known group
     * overwrites all its columns, including purchased and enabled, with the object's values.
     */
    public void putGroup(StickerGroup stiker_group) {

        ContentValues cv = new ContentValues();
        cv.put(FIELD_STIKER_GROUP_ID, stiker_group.getId());
        cv.put(FIELD_STIKER_GROUP_VERSION, stiker_group.getVersion());
        cv.put(FIELD_STIKER_GROUP_NAME, stiker_group.getName());
        cv.put(FIELD_STIKER_GROUP_COUNT, stiker_group.getCount());
        cv.put(FIELD_STIKER_GROUP_PATH, stiker_group.getPath());
        cv.put(FIELD_STIKER_GROUP_ENABLED, stiker_group.isEnabled() ? 1 : 0);
        cv.put(FIELD_STIKER_GROUP_STATE, stiker_group.getState().getCode());
        cv.put(FIELD_STIKER_GROUP_PATH_PREVIEW, stiker_group.getPathPreview());
        cv.put(FIELD_STIKER_GROUP_PRICE, stiker_group.getPrice());
        cv.put(FIELD_STIKER_GROUP_LOGO_ID, stiker_group.getLogoId());
        cv.put(FIELD_STIKER_GROUP_PURCHASED, stiker_group.isPurchased() ? 1 : 0);
        cv.put(FIELD_STIKER_GROUP_DESCRIPTION, stiker_group.getDescription());

        SQLiteDatabase db = this.getWritableDatabase();
        db.insertWithOnConflict(TABLE_STIKER_GROUPS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Saves many groups atomically. putGroup uses the same open database, so its inserts join this
     * transaction, and an exception rolls all of them back and is only logged.
     */
    public void putGroups(List<StickerGroup> stiker_groups) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {

            db.beginTransaction();
            for (StickerGroup stiker_group : stiker_groups) {
                putGroup(stiker_group);
            }
            db.setTransactionSuccessful();

        } catch (Exception err) {
            log.e("Can't save stickergroups ", err);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null group id deletes every sticker; otherwise only that group's rows are deleted.
     */
    public void removeStickers(Integer group_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (group_id == null) {

            //  delete all stickers
            db.delete(TABLE_STIKERS, null, null);

        } else {

            //  delete all stickers for specified group id
            db.delete(TABLE_STIKERS, FIELD_STIKERS_GROUP_ID + "=?", new String[]{Integer.toString(group_id)});

        }


    }

    /**
     * Plain insert with no duplicate check; replaceStickers deletes a group's rows before calling
     * this.
     */
    public void putSticker(Sticker sticker) {

        ContentValues cv_sticker = new ContentValues();
        cv_sticker.put(FIELD_STIKERS_ID, sticker.getId());
        cv_sticker.put(FIELD_STIKERS_NAME, sticker.getName());
        cv_sticker.put(FIELD_STIKERS_PATH, sticker.getLocalFilePath());
        cv_sticker.put(FIELD_STIKERS_GROUP_ID, sticker.getGroupId());
        cv_sticker.put(FIELD_STIKERS_HEIGHT, sticker.getHeight());
        cv_sticker.put(FIELD_STIKERS_WIDTH, sticker.getWidth());

        // save cv to db
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_STIKERS, null, cv_sticker);
    }

    /**
     * Deletes the group's stickers and inserts the new list in one transaction, so the delete and
     * the inserts commit together. Each sticker is stored under its own getGroupId, not under
     * group_id.
     */
    public void replaceStickers(List<Sticker> stickers, int group_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        // delete current stickers
        removeStickers(group_id);

        // Save stickers
        for (Sticker sticker : stickers) {
            putSticker(sticker);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Looks only in the request maps, incoming first; returns null for accepted contacts and for
     * unknown guids.
     */
    public String getUnauthorizedUserName(String guid) {

        String res;

        res = in_users.get(guid);

        if (res != null)
            return res;

        res = out_users.get(guid);

        if (res != null)
            return res;

        return null;
    }

    /**
     * Outgoing text and non-saved pictures still NOT_DELIVERED, for resending.
     */
    public List<Map<String, Object>> getUndeliveredMessages() {
        // Each result map holds "ratio", "txt", "chatIndex" (the local row id) and "guid";
        // stickers, voice, coins and saved pictures do not match the selection.
        List<Map<String, Object>> res = new LinkedList<>();

        SQLiteDatabase db = getWritableDatabase();

        String undelivered = Integer.toString(DeliveryState.NOT_DELIVERED.getCode());

        String outMsgType = Integer.toString(MessageType.OUT_MSG.getCode());
        String outPictureType = Integer.toString(MessageType.OUT_PICTURE.getCode());

        String where =
                "(" + FIELD_CHAT_MSG_TYPE + "=? OR " + FIELD_CHAT_MSG_TYPE + " =? ) AND " + FIELD_CHAT_IS_DELIVERED + "=?";

        String[] args = new String[]{outMsgType, outPictureType, undelivered};

        Cursor cursor = db.query(TABLE_CHAT, null, where, args, null, null, null);

        if (cursor.moveToFirst()) {
            do {

                Double img_ratio = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_RATIO));
                String message = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CHAT_MESSAGE));
                String guid = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CHAT_GUID));
                long chatIndex = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CHAT_ID));


                Map<String, Object> msg = new HashMap<>();

                // A NULL ratio, as on text rows, reads as 0.0 and is turned back into null; a
                // stored ratio of exactly 0.0 also becomes null.
                msg.put("ratio", img_ratio == 0.0 ? null : img_ratio);
                msg.put("txt", message);
                msg.put("chatIndex", chatIndex);
                msg.put("guid", guid);

                res.add(msg);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return res;
    }

    /**
     * Unboxes the map entry, so the guid must have one; an absent guid makes this throw
     * NullPointerException. Entries come from initUserSet, addIfNotExists, updateUnreadCounter and
     * incUnreadCounter.
     */
    public int getUnreadCounter(String guid) {
        return unreadMessages.get(guid);
    }

    public Cursor getUsersCursor() {
        return getUsersCursor(true);
    }

    /**
     * With all true, returns every non-removed row whose contact value is not 0, which covers
     * contacts and both kinds of request; with false, only accepted contacts. The caller owns the
     * returned cursor.
     */
    public Cursor getUsersCursor(boolean all) {

        SQLiteDatabase db = getWritableDatabase();

        if (all) {
            return db.query(TABLE_USERS, null,
                        "(" + FIELD_USERS_IS_CONTACT + "!=?  ) AND " + FIELD_USERS_EXIST + "=?",
                    new String[]{"0", "1"},
                    null,
                    null,
                    null);
        }

        return db.query(TABLE_USERS, null,
                FIELD_USERS_IS_CONTACT + "=? AND " + FIELD_USERS_EXIST + "=?",
                new String[]{"1", "1"},
                null,
                null,
                null);
    }

    /**
     * Moves everything stored under currentGuid to newGuid in one transaction: the users row
     * unless it is a saved chat, all chat rows, and both ban tables. The name maps, counters, time
     * map and ban sets are updated to match. Rows are copied into ContentValues, the old ones
     * deleted, and the copies inserted, because guid is a primary key in users and in the ban
     * tables.
     */
    public void guidChanged(final String currentGuid, final String newGuid) {

        log.d("change guid %s -> %s", currentGuid, newGuid);

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        {


            // Copy user data to new row
            Cursor cursor = db.query(TABLE_USERS, null,
                    "(" + FIELD_USERS_GUID + " =? AND " + FIELD_USERS_IS_CONTACT + " !=0 )",
                    new String[]{currentGuid},
                    null,
                    null,
                    null);

            // Only a row with a non-zero contact value is moved. Saved-chat rows stay under the
            // old guid, while their messages are still moved below.
            if (cursor.moveToFirst()) {

                List<ContentValues> cvs = new LinkedList<>();

                do {

                    ContentValues cv = new ContentValues();
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERS_NAME));
                    int undelivered_flag = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_UNDELIVERED));
                    int unread_counter = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_UNREAD));
                    int color = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_COLOR));
                    int isContact = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_IS_CONTACT));
                    int exists = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_EXIST));
                    long lastMsgTime = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_USERS_LAST_MSG_TIME));


                    cv.put(FIELD_USERS_GUID, newGuid);
                    cv.put(FIELD_USERS_NAME, name);
                    cv.put(FIELD_USERS_UNDELIVERED, undelivered_flag);
                    cv.put(FIELD_USERS_UNREAD, unread_counter);
                    cv.put(FIELD_USERS_COLOR, color);
                    cv.put(FIELD_USERS_IS_CONTACT, isContact);
                    cv.put(FIELD_USERS_EXIST, exists);
                    cv.put(FIELD_USERS_LAST_MSG_TIME, lastMsgTime);
                    // These optional columns are copied only when the cursor has them; the columns
                    // above are copied unconditionally.
                    DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, FIELD_USERS_AVATAR);
                    DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, FIELD_USERS_PUBLICKEY);
                    DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, FIELD_USERS_ACCEPTED);
                    DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, FIELD_USERS_VIP_EXP);
                    DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, FIELD_USERS_FIRST_UNREAD);

                    cvs.add(cv);

                    // Copy to local storage

                    switch (isContact) {
                        // Each contact value moves the name to its map: 1 to users, 2 to in_users,
                        // 3 to out_users. Any other value leaves the name maps unchanged.
                        case 1: // Contact
                            users.remove(currentGuid);
                            users.put(newGuid, name);
                            break;
                        case 2: // Income
                            in_users.remove(currentGuid);
                            in_users.put(newGuid, name);
                            break;
                        case 3: // Outcome
                            out_users.remove(currentGuid);
                            out_users.put(newGuid, name);
                            break;
                    }

                    // The flag is true only for a stored 1. The undelivered, unread and time
                    // entries all move to the new key.
                    undelivered.put(newGuid, undelivered_flag == 1);
                    undelivered.remove(currentGuid);

                    unreadMessages.put(newGuid, unread_counter);
                    unreadMessages.remove(currentGuid);

                    lastMessageTime.put(newGuid, lastMsgTime);
                    lastMessageTime.remove(currentGuid);

                } while (cursor.moveToNext());

                // Delete OLD
                db.delete(TABLE_USERS, "(" + FIELD_USERS_GUID + " =? AND " + FIELD_USERS_IS_CONTACT + " !=0 )", new String[]{currentGuid});
                // Fix new DATA
                db.delete(TABLE_USERS, "(" + FIELD_USERS_GUID + " =? )", new String[]{newGuid});


                // Any existing row for newGuid, such as a saved chat, was deleted just above,
                // because guid is the primary key and these inserts would otherwise conflict and
                // be dropped.
                for (ContentValues cv : cvs)
                    db.insert(TABLE_USERS, null, cv);
            }
            cursor.close();
        }
        {
            //////////////////////////////////////////////////////
            // Copy all messages to new row
            //////////////////////////////////////////////////////
            Cursor cursor = db.query(TABLE_CHAT, null,
                    "(" + FIELD_CHAT_GUID + " =? )",
                    new String[]{currentGuid},
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {

                List<ContentValues> cvs = new LinkedList<>();

                do {

                    ContentValues cv = new ContentValues();
                    String msg = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CHAT_MESSAGE));
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_MSG_TYPE));
                    int delivered = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_IS_DELIVERED));
                    long time = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CHAT_TIME));
                    int img_state = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_STATE));
                    double img_ratio = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_RATIO));
                    long timer = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CHAT_TIMER));
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_ID));
                    int unreaded = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_IS_UNREADED));
                    int msg_id = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_MSG_ID));

                    // The local row id is copied too, so row ids returned by loadData and passed
                    // to putLoadedImage or setMsgDelivered still point at the same message.
                    cv.put(FIELD_CHAT_GUID, newGuid);
                    cv.put(FIELD_CHAT_MESSAGE, msg);
                    cv.put(FIELD_CHAT_IS_DELIVERED, delivered);
                    cv.put(FIELD_CHAT_TIME, time);
                    cv.put(FIELD_CHAT_IMG_STATE, img_state);
                    cv.put(FIELD_CHAT_IMG_RATIO, img_ratio);
                    cv.put(FIELD_CHAT_TIMER, timer);
                    cv.put(FIELD_CHAT_ID, id);
                    cv.put(FIELD_CHAT_IS_UNREADED, unreaded);
                    cv.put(FIELD_CHAT_MSG_ID, msg_id);
                    cv.put(FIELD_CHAT_MSG_TYPE, type);
                    DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, FIELD_CHAT_IMG_LOCALPATH);
                    DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, FIELD_CHAT_HAS_TIMER);
                    DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, FIELD_CHAT_EXPIRES);
                    DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, FIELD_CHAT_HAS_PHOTO_TIMER);
                    DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, FIELD_CHAT_PHOTO_EXPIRES);
                    DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, FIELD_CHAT_VOICE_DURATION);
                    // The voice blob is copied as read, so a NULL blob is put as null.
                    cv.put(FIELD_CHAT_VOICE_PEAKS, cursor.getBlob(cursor.getColumnIndexOrThrow(FIELD_CHAT_VOICE_PEAKS)));

                    cvs.add(cv);

                } while (cursor.moveToNext());

                // Delete OLD

                db.delete(TABLE_CHAT, "(" + FIELD_CHAT_GUID + " =? )", new String[]{currentGuid});


                // The old rows were deleted before these inserts, because the copied ids would
                // otherwise collide with their primary keys.
                for (ContentValues cv : cvs)
                    db.insert(TABLE_CHAT, null, cv);
            }
            cursor.close();

        }
        {
            //////////////////////////////////////////////////////
            // BANNED_BY table
            //////////////////////////////////////////////////////
            Cursor oldCursor = db.query(TABLE_BANNED_BY, null,
                    "(" + FIELD_BANNED_BY_GUID + " =? )",
                    new String[]{currentGuid},
                    null,
                    null,
                    null);

            // Copy key
            if (oldCursor.moveToFirst()) {

                // The guid is this table's primary key, so the loop runs at most once. If newGuid
                // already has a row, the insert conflicts and is dropped, but the set is still
                // updated.
                do {
                    ContentValues newCv = new ContentValues();
                    newCv.put(FIELD_BANNED_BY_GUID, newGuid);
                    db.insert(TABLE_BANNED_BY, null, newCv);
                    bannedBy.remove(currentGuid);
                    bannedBy.add(newGuid);
                } while (oldCursor.moveToNext());

                // Inserts before deleting, which is possible here because the guids differ.
                db.delete(TABLE_BANNED_BY, "(" + FIELD_BANNED_BY_GUID + " =? )", new String[]{currentGuid});
            }
            oldCursor.close();
        }
        {
            //////////////////////////////////////////////////////
            // BANNED_BY_ME table
            //////////////////////////////////////////////////////
            Cursor banCursor = db.query(TABLE_BANNED_BY_ME, null,
                    "(" + FIELD_BANNED_BY_ME_GUID + " =? )",
                    new String[]{currentGuid},
                    null,
                    null,
                    null);

            // Copy key
            if (banCursor.moveToFirst()) {

                // Same move for the bans this user placed, with the same single-row loop and
                // conflict behavior.
                do {
                    ContentValues newCv = new ContentValues();
                    newCv.put(FIELD_BANNED_BY_ME_GUID, newGuid);
                    db.insert(TABLE_BANNED_BY_ME, null, newCv);
                    bannedByMe.remove(currentGuid);
                    bannedByMe.add(newGuid);
                } while (banCursor.moveToNext());

                db.delete(TABLE_BANNED_BY_ME, "(" + FIELD_BANNED_BY_ME_GUID + " =? )", new String[]{currentGuid});
            }

            banCursor.close();
        }

        // All four parts commit together.
        db.setTransactionSuccessful();

        db.endTransaction();


    }

    /**
     * Adds one to the chat's counter in the map and writes the result to the table. Example: no
     * entry gives 1, and an entry of 4 gives 5. A guid with no users row still gets a map entry,
     * while the update changes no row.
     */
    public void incUnreadCounter(String guid) {
        Integer val = unreadMessages.get(guid);
        val = val == null ? 0 : val;
        val++;

        unreadMessages.put(guid, val);

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_USERS_UNREAD, val);

        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});

    }

    /**
     * Describes a chat's newest message, chosen by the highest server id, as a Triple of label,
     * time and a flag. Rows with a NULL msg_id sort last in descending order, so a message without
     * a server id is picked only when no row has one. SQLite's LIKE compares ASCII letters without
     * regard to case. Returns null for a chat with no messages.
     */
    public Triple<String, Long, Boolean> getLastMessageAndTime(String guid) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from "+TABLE_CHAT+" where "+FIELD_CHAT_GUID+" like ? order by "+FIELD_CHAT_MSG_ID+" desc limit 1";
        String res = null;
        Long time = 0L;
        Triple<String, Long, Boolean> result = null;
        Boolean pic = false;
        Cursor cursor = db.rawQuery(query, new String[]{guid});
        if (cursor.moveToFirst()) {
            do {
                String message = cursor.getString(cursor.getColumnIndex(FIELD_CHAT_MESSAGE));
                MessageType type = MessageType.getByCode(cursor.getInt(cursor.getColumnIndex(FIELD_CHAT_MSG_TYPE)));
                time = cursor.getLong(cursor.getColumnIndex(FIELD_CHAT_TIME));
                // Picture, sticker, gift and audio types get localized labels, and other types
                // their text. The flag is true for outgoing pictures, stickers, gifts and voice,
                // but stays false for outgoing plain text; outgoing plain pictures keep a null
                // label.
                switch (type){
                    case IN_PICTURE:
                    case IN_PICTURE_SAVED:
                        res = context.getString(R.string.photoStr);
                        break;
                    case OUT_PICTURE:
                    case OUT_PICTURE_SAVED:
                        pic = true;
                        break;
                    case IN_STICKER:
                        res = context.getString(R.string.stickerStr);
                        break;
                    case OUT_STICKER:
                        pic = true;
                        res = context.getString(R.string.stickerStr);
                        break;
                    case IN_COINS:
                        res = context.getString(R.string.gift);
                        break;
                    case OUT_COINS:
                        pic = true;
                        res = context.getString(R.string.gift);
                        break;
                    case OUT_VOICE:
                        pic = true;
                        res = context.getString(R.string.audio);
                        break;
                    case IN_VOICE:
                        res = context.getString(R.string.audio);
                        break;
                    default:
                        res = message;
                        break;
                }
                result = new Triple<>(res, time, pic);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Makes the same newest-row choice as getLastMessageAndTime but returns only the label.
     * Pictures, stickers and gifts in either direction get localized labels, and everything else,
     * voice included, returns its stored text. Returns null when the chat is empty.
     */
    public String getLastMessage(String guid) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from "+TABLE_CHAT+" where "+FIELD_CHAT_GUID+" like ? order by "+FIELD_CHAT_MSG_ID+" desc limit 1";
        String res = null;

        Cursor cursor = db.rawQuery(query, new String[]{guid});
        if (cursor.moveToFirst()) {
            do {
                res = cursor.getString(cursor.getColumnIndex(FIELD_CHAT_MESSAGE));
                MessageType type = MessageType.getByCode(cursor.getInt(cursor.getColumnIndex(FIELD_CHAT_MSG_TYPE)));
                switch (type){
                    case IN_PICTURE:
                    case OUT_PICTURE:
                    case IN_PICTURE_SAVED:
                    case OUT_PICTURE_SAVED:
                        res = context.getString(R.string.photoStr);
                        break;
                    case IN_STICKER:
                    case OUT_STICKER:
                        res = context.getString(R.string.stickerStr);
                        break;
                    case IN_COINS:
                    case OUT_COINS:
                        res = context.getString(R.string.gift);
                        break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }

    /**
     * Builds a map from guid to last-message label for every row the contact list shows, running
     * one getLastMessage query per guid; chats without messages are left out of the map.
     */
    public Map<String, String> getLastMessages(){
        Map<String, String> map = new HashMap<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = getUsersCursor();
        // Keeps cursor order and drops any repeated guid, so each chat is queried once.
        Set<String> guids = new LinkedHashSet<>();

        if (cursor.moveToFirst()) {
            do {
                guids.add(cursor.getString(cursor.getColumnIndex(FIELD_USERS_GUID)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for(String guid: guids){
            String lastMessage = getLastMessage(guid);
            if(lastMessage != null){
                map.put(guid, lastMessage);
            }
        }
        return map;
    }

    /**
     * Fills both ban sets from their tables. It is called from the constructor, and after that
     * updateBanned, updateBannedByMe and guidChanged keep the sets in step.
     */
    private void initBanlists() {

        SQLiteDatabase db = getWritableDatabase();
        String guid;
        Cursor ban_me = db.query(TABLE_BANNED_BY_ME, null, null, null, null, null, null);
        // Fill users banned by me
        if (ban_me.moveToFirst()) {
            do {
                guid = ban_me.getString(ban_me.getColumnIndexOrThrow(FIELD_BANNED_BY_ME_GUID));

                bannedByMe.add(guid);

            } while (ban_me.moveToNext());
        }
        ban_me.close();

        Cursor banlist = db.query(TABLE_BANNED_BY, null, null, null, null, null, null);
        // Fill users who banned me
        if (banlist.moveToFirst()) {
            do {
                guid = banlist.getString(banlist.getColumnIndexOrThrow(FIELD_BANNED_BY_GUID));

                bannedBy.add(guid);

            } while (banlist.moveToNext());
        }
        banlist.close();

    }

    /**
     * Rebuilds the three name maps from every non-removed row with a non-zero contact value, and
     * sets each loaded guid's undelivered flag, unread count and last time. Those three maps are
     * not cleared first, so entries for guids that are no longer loaded remain.
     */
    private void initUserSet() {

        users.clear();
        in_users.clear();
        out_users.clear();
        //////////////////////////////////////////////////////
        // USERS TABLE
        //////////////////////////////////////////////////////
        SQLiteDatabase db = getWritableDatabase();
        // Holds the color of the last row read once the loop ends, which decides where
        // getNextColor continues.
        int color = 0;
        Cursor cursor = db.query(TABLE_USERS, null,
                "(" + FIELD_USERS_IS_CONTACT + "!=? ) AND " + FIELD_USERS_EXIST + "=?",
                new String[]{"0", "1"},
                null,
                null,
                null);

        String guid;
        // Fill users
        if (cursor.moveToFirst()) {
            do {
                guid = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERS_GUID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERS_NAME));
                boolean undelivered_flag = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_UNDELIVERED)) == 1;
                int unread_counter = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_UNREAD));
                color = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_COLOR));
                int isContact = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USERS_IS_CONTACT));
                long lastMsgTime = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_USERS_LAST_MSG_TIME));

                switch (isContact) {
                    case 1:
                        // Contact
                        users.put(guid, name);
                        break;
                    case 2:
                        // In user
                        in_users.put(guid, name);
                        break;
                    case 3:
                        // Out user
                        out_users.put(guid, name);
                        break;
                }

                undelivered.put(guid, undelivered_flag);
                unreadMessages.put(guid, unread_counter);
                lastMessageTime.put(guid, lastMsgTime);

            } while (cursor.moveToNext());

            // Finds the first index holding that color, so a repeated value resumes the cycle from
            // its earlier position. No match, or an empty table, leaves lastColor unchanged.
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == color) {
                    lastColor = i;
                    break;
                }
            }
        }
        cursor.close();
    }

    /**
     * Answered from the in-memory set, without a query.
     */
    public boolean isBannedBy(String ownerGuid) {
        return bannedBy.contains(ownerGuid);
    }

    public boolean isBannedByMe(String contactGuid) {
        return bannedByMe.contains(contactGuid);
    }

    /**
     * True when any chat row, in any conversation, carries this server id.
     */
    public boolean isMsgExist(long msgId) {

        Cursor cursor = getWritableDatabase()
                .query(
                        TABLE_CHAT,
                        new String[]{FIELD_CHAT_MSG_ID},
                        FIELD_CHAT_MSG_ID + "=?",
                        new String[]{Long.toString(msgId)},
                        null,
                        null,
                        null);

        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * isIn selects the incoming request map; otherwise the outgoing one is checked.
     */
    public boolean isUnauthorizedUser(String guid, boolean isIn) {
        if (isIn) {
            return in_users.containsKey(guid);
        } else {
            return out_users.containsKey(guid);
        }

    }

    /**
     * Checks accepted contacts only; pending requests return false.
     */
    public boolean isUserAdded(String guid) {
        return users.keySet().contains(guid);
    }

    /**
     * Loads one page of a chat's messages into dataSet as maps. It returns the smallest server id
     * on the page, to pass back as last for the next older page, or null when nothing was found.
     * With last null it reads the newest page; otherwise it reads the page just below last and
     * prepends it to dataSet. Pictures still loading are also added to unloadedImages.
     */
    public Long loadData(List<Map<String, Object>> dataSet, String guid, Map<ChatIndex, Map<String, Object>> unloadedImages, Long last) {
        List<Long> result = new LinkedList<>();
        StickerService.getInstance(context);
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        Long firstMsgId = null;
        String query;
        // Newest page in ascending order, using LIMIT n OFFSET count minus n. Example: 50 rows
        // with n 20 give offset 30, which returns rows 31 to 50. With 5 rows the offset is -15,
        // which SQLite treats as 0, so all 5 come back.
        if (last == null) {
            query = "SELECT * FROM " + TABLE_CHAT + " WHERE " + FIELD_CHAT_GUID + "=? "+
                    " ORDER BY " + FIELD_CHAT_MSG_ID +
                    " LIMIT ? OFFSET " +
                    "(SELECT COUNT(*) FROM " + TABLE_CHAT + " WHERE " + FIELD_CHAT_GUID + "=?)-? ;";
            String lim = Integer.toString(ChatListAdapter.MESSAGES_PER_SCREEN);
            String[] args = new String[]{guid, lim, guid, lim};
            cursor = database.rawQuery(query, args);
        } else {
            // Older page: rows below last are ordered ascending, the last n are taken with the
            // same offset arithmetic, and the outer query reverses them. Example: ids 1 to 99
            // below last 100 with n 20 give offset 79, which returns ids 80 to 99, read as 99 down
            // to 80.
            query = "SELECT * " +
                    "FROM (" +
                        "SELECT * " +
                        "FROM (" +
                            "SELECT * " +
                            "FROM " + TABLE_CHAT + " " +
                            "WHERE " + FIELD_CHAT_GUID + "=? AND " + FIELD_CHAT_MSG_ID + " < ? " +
                            "ORDER BY " + FIELD_CHAT_MSG_ID +
                        ") " +
                        "LIMIT ? OFFSET (" +
                            "SELECT COUNT(*) " +
                            "FROM " + TABLE_CHAT + " " +
                            "WHERE " + FIELD_CHAT_GUID + "=? AND " + FIELD_CHAT_MSG_ID + " < ?" +
                    ")-?) " +
                    "ORDER BY " + FIELD_CHAT_MSG_ID + " DESC ;";
            String lim = Integer.toString(ChatListAdapter.MESSAGES_PER_SCREEN);
            String lstMsgId = Long.toString(last);
            cursor = database.rawQuery(query, new String[]{guid, lstMsgId, lim, guid, lstMsgId, lim});
        }

        if (cursor.moveToFirst()) {
            int j = 0;
            do {
                Map<String, Object> message = new HashMap<>();
                long curr_msg_id = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CHAT_MSG_ID));
                // With last null, the first row read is the oldest on the page. Otherwise rows
                // come newest first, so the last one read is the oldest, which is why the value
                // keeps being overwritten.
                if (last == null) {
                    if (firstMsgId == null)
                        firstMsgId = curr_msg_id;
                }else {
                    firstMsgId = curr_msg_id;
                }

                result.add(curr_msg_id);

                message.put("id", curr_msg_id);

                // The local row id, stored as a Long under "index", is what putLoadedImage and
                // setMsgDelivered take as their index.
                message.put("index", (long) (cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_ID))));

                String txt = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CHAT_MESSAGE));
                message.put("txt", txt);

                int type = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_MSG_TYPE));
                boolean hasTimer = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_HAS_TIMER)) == 1;
                boolean hasImgTimer = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_HAS_PHOTO_TIMER)) == 1;
                message.put("hasTimer", hasTimer);
                message.put("hasPhotoTimer", hasImgTimer);
                // Expiry keys are added only for non-NULL columns, so readers must handle a
                // missing key.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow(FIELD_CHAT_EXPIRES))) {
                    message.put("expires", cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CHAT_EXPIRES)));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow(FIELD_CHAT_PHOTO_EXPIRES))) {
                    message.put("photoexpires", cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CHAT_PHOTO_EXPIRES)));
                }
                MessageType msgType = MessageType.getByCode(type);
                message.put("type", msgType);

                // Add delivered flag
                int deliver = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_IS_DELIVERED));
                message.put("deliv", DeliveryState.getByCode(deliver));

                // Add timestamp
                long time = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CHAT_TIME));
                message.put("time", time);

                // Add image data if current message is a picture
                if (msgType == MessageType.IN_PICTURE || msgType == MessageType.OUT_PICTURE) {
                    // Plain pictures get their state and ratio. One that is still loading is
                    // registered under a ChatIndex made of its row id and its position j in read
                    // order, with the url as image path, and points at the same message map.
                    ImageState imgState = ImageState.getByCode(cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_STATE)));
                    message.put("imgState", imgState);

                    double ratio = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_RATIO));
                    message.put("ratio", ratio);

                    if (imgState == ImageState.LOADING_IN_PROGRESS) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_ID));

                        ChatIndex chatIndex = new ChatIndex(id, j);
                        chatIndex.setImagePath(txt);

                        unloadedImages.put(chatIndex, message);
                    }
                }
                // Saved pictures do the same and also expose their local file path.
                if (msgType == MessageType.IN_PICTURE_SAVED || msgType == MessageType.OUT_PICTURE_SAVED) {
                    ImageState imgState = ImageState.getByCode(cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_STATE)));
                    message.put("imgState", imgState);
                    double ratio = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_RATIO));
                    message.put("ratio", ratio);
                    message.put("localPath", cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_LOCALPATH)));

                    if (imgState == ImageState.LOADING_IN_PROGRESS) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_ID));
                        ChatIndex chatIndex = new ChatIndex(id, j);
                        chatIndex.setImagePath(txt);
                        unloadedImages.put(chatIndex, message);
                    }
                }
                // Stickers are always marked downloaded.
                if (msgType == MessageType.OUT_STICKER || msgType == MessageType.IN_STICKER) {
                    message.put("imgState", ImageState.DOWNLOADED);
                }

                if(msgType == MessageType.IN_VOICE || msgType == MessageType.OUT_VOICE){
                    byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow(FIELD_CHAT_VOICE_PEAKS));
                    // Peaks, duration and local path are added only once setVoicePeaks has stored
                    // a blob for the message.
                    if(data != null) {
                        message.put("peaks", DataConverter.convert(data));
                        message.put("duration", cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CHAT_VOICE_DURATION)));
                        message.put("localPath", cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CHAT_IMG_LOCALPATH)));
                    }

                }

                // Older pages are read newest first, so inserting each at index 0 leaves the page
                // in ascending order ahead of the messages already there. Example: reading 99,
                // then 98, down to 80 puts 80 to 99 at the front.
                if(last != null){
                    dataSet.add(0, message);
                }else {
                    dataSet.add(message);
                }

                // j counts rows in read order, so on older pages 0 is the newest row, not the
                // first position in dataSet.
                j++;

            } while (cursor.moveToNext());

        }

        cursor.close();
        log.d("Loaded from db: %s", result);
        return firstMsgId;
    }

    /**
     * Deletes one chat's messages whose expiry is strictly before currentTime; NULL expiries never
     * match. The all-chats overload uses less-or-equal, so a message expiring exactly at
     * currentTime survives this one.
     */
    public void removeExpiredMessages(long currentTime, String guid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = FIELD_CHAT_EXPIRES + " < ? AND " + FIELD_CHAT_GUID + " =?";
        int count = db.delete(TABLE_CHAT, whereClause, new String[]{Long.toString(currentTime), guid});
        log.i("Removed %d messages by timer (has guid)", count);
    }

    /**
     * Replaces the text of one chat's messages whose photo expiry is at or before currentTime with
     * DELETED_IMG_URL. Rows that already hold that marker are excluded, so the logged count covers
     * only newly cleared photos.
     */
    public void removeExpiredPhotos(long currentTime, String guid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = FIELD_CHAT_GUID + " =? AND " + FIELD_CHAT_PHOTO_EXPIRES + " <= ?  AND " + FIELD_CHAT_MESSAGE + " != '" + ChatListAdapter.DELETED_IMG_URL + "'";
        String[] whereArgs = {guid, Long.toString(currentTime)};
        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHAT_MESSAGE, ChatListAdapter.DELETED_IMG_URL);
        int count = db.update(TABLE_CHAT, cv, whereClause, whereArgs);
        log.i("Removed %d photos by timer", count);
    }

    /**
     * Deletes messages in every chat whose expiry is at or before currentTime and reports whether
     * any row was removed; on_init only changes the log text.
     */
    public boolean removeExpiredMessages(long currentTime, boolean on_init) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = FIELD_CHAT_EXPIRES + " <= ?";
        int count = db.delete(TABLE_CHAT, whereClause, new String[]{Long.toString(currentTime)});
        log.i("%s Removed %d messages by timer", (on_init ? "(on_init)" : ""), count);
        return count > 0;
    }

    /**
     * All-chats form of removeExpiredPhotos, with the same exclusion of rows that already hold the
     * marker.
     */
    public void removeExpiredPhotos(long currentTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = FIELD_CHAT_PHOTO_EXPIRES + " <= ?  AND " + FIELD_CHAT_MESSAGE + " != '" + ChatListAdapter.DELETED_IMG_URL + "'";
        String[] whereArgs = {Long.toString(currentTime)};
        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHAT_MESSAGE, ChatListAdapter.DELETED_IMG_URL);
        int count = db.update(TABLE_CHAT, cv, whereClause, whereArgs);
        log.i("(on_init) Removed %d photos by timer", count);
    }

    /**
     * Lists the server ids of one chat's messages whose text or photo timer flag is set while the
     * matching expiry is still NULL, that is, timers not yet started.
     */
    public List<Long> getNotStartedTimerMsgs(String guid) {
        long startTime = SystemClock.elapsedRealtime();
        List<Long> result = new LinkedList<>();
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = FIELD_CHAT_GUID + "=? AND ( ("+FIELD_CHAT_HAS_TIMER + " = 1 AND " + FIELD_CHAT_EXPIRES + " is NULL) OR ( " + FIELD_CHAT_HAS_PHOTO_TIMER + " = 1 AND " + FIELD_CHAT_PHOTO_EXPIRES + " is NULL) )";
        String[] whereArgs = {guid};
        Cursor cursor = db.query(TABLE_CHAT, new String[]{FIELD_CHAT_MSG_ID}, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                long msgId = cursor.getLong(cursor.getColumnIndex(FIELD_CHAT_MSG_ID));
                result.add(msgId);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (DEBUG_PERFORMANCE) {
            log.v("getNotStarted Timers performance: %d", (SystemClock.elapsedRealtime() - startTime));
        }
        return result;
    }

    /**
     * Same selection across all chats, grouped by guid; each guid's list is created on its first
     * row.
     */
    public Map<String, List<Long>> getAllNotStartedTimers() {
        long startTime = SystemClock.elapsedRealtime();
        Map<String, List<Long>> result = new HashMap<>();
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "("+FIELD_CHAT_HAS_TIMER + " = 1 AND " + FIELD_CHAT_EXPIRES + " is NULL) OR ( " + FIELD_CHAT_HAS_PHOTO_TIMER + " = 1 AND " + FIELD_CHAT_PHOTO_EXPIRES + " is NULL)";
        Cursor cursor = db.query(TABLE_CHAT, new String[]{FIELD_CHAT_GUID, FIELD_CHAT_MSG_ID}, whereClause, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Long msgId = cursor.getLong(cursor.getColumnIndex(FIELD_CHAT_MSG_ID));
                String guid = cursor.getString(cursor.getColumnIndex(FIELD_CHAT_GUID));
                List<Long> msgs = result.get(guid);
                if(msgs == null){
                    msgs = new LinkedList<Long>();
                    result.put(guid, msgs);
                }
                msgs.add(msgId);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Returns a guid and expiry pair for every message that expires after currentTime. A chat
     * appears once per such message, and NULL expiries never match.
     */
    public List<Pair<String, Long>> getExpires(long currentTime) {
        List<Pair<String, Long>> result = new LinkedList<>();
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = FIELD_CHAT_EXPIRES + " > ? ";
        String[] whereArgs = {Long.toString(currentTime)};
        Cursor cursor = db.query(TABLE_CHAT, new String[]{FIELD_CHAT_EXPIRES, FIELD_CHAT_GUID}, whereClause, whereArgs, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Long msgExp = cursor.getLong(cursor.getColumnIndex(FIELD_CHAT_EXPIRES));
                String guid = cursor.getString(cursor.getColumnIndex(FIELD_CHAT_GUID));
                result.add(new Pair<String, Long>(guid, msgExp));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Same for photo expiries, leaving out both saved-picture types.
     */
    public List<Pair<String, Long>> getExpiresPhotos(long currentTime) {
        List<Pair<String, Long>> result = new LinkedList<>();
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = FIELD_CHAT_PHOTO_EXPIRES + " > ? AND  " + FIELD_CHAT_MSG_TYPE + " != " + MessageType.IN_PICTURE_SAVED.getCode() + " AND " + FIELD_CHAT_MSG_TYPE + " != " + MessageType.OUT_PICTURE_SAVED.getCode();
        String[] whereArgs = {Long.toString(currentTime)};
        Cursor cursor = db.query(TABLE_CHAT, new String[]{FIELD_CHAT_PHOTO_EXPIRES, FIELD_CHAT_GUID}, whereClause, whereArgs, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Long msgExp = cursor.getLong(cursor.getColumnIndex(FIELD_CHAT_PHOTO_EXPIRES));
                String guid = cursor.getString(cursor.getColumnIndex(FIELD_CHAT_GUID));
                result.add(new Pair<String, Long>(guid, msgExp));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Sets or clears the photo expiry of messages by server id. cv is reused, but each pass puts
     * the one column again, so no earlier value reaches the next update. A null expiry writes
     * NULL, which getNotStartedTimerMsgs then reports again when the timer flag is set.
     */
    public void setPhotoExpires(List<Pair<Long,Long>> list){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        for (Pair<Long, Long> item: list){
            Long msgId = item.first;
            Long expires = item.second;
            if (expires == null){
                cv.putNull(FIELD_CHAT_PHOTO_EXPIRES);
            }else{
                cv.put(FIELD_CHAT_PHOTO_EXPIRES, expires);
            }
            String whereClause = FIELD_CHAT_MSG_ID+" =?";
            String[] whereArgs = {Long.toString(msgId)};
            db.update(TABLE_CHAT, cv, whereClause, whereArgs);
        }
    }

    /**
     * Same as setPhotoExpires, for the message expiry column.
     */
    public void setExpires(List<Pair<Long,Long>> list){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        for (Pair<Long, Long> item: list){
            Long msgId = item.first;
            Long expires = item.second;
            if (expires == null){
                cv.putNull(FIELD_CHAT_EXPIRES);
            }else{
                cv.put(FIELD_CHAT_EXPIRES, expires);
            }
            String whereClause = FIELD_CHAT_MSG_ID+" =?";
            String[] whereArgs = {Long.toString(msgId)};
            db.update(TABLE_CHAT, cv, whereClause, whereArgs);
        }
    }

    /**
     * Starts the pending timers of one chat in one direction. A photo expiry goes to saved
     * pictures of that direction, and a message expiry to text, stickers and voice of that
     * direction; in both cases only where the timer flag is 1 and no expiry is set yet. Returns a
     * Pair saying whether any message row and whether any picture row changed; a null value gives
     * false for its part.
     */
    public Pair<Boolean, Boolean> setExpires(Long photoExpires, Long expires, String guid, boolean fromMe) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        boolean resultMsg = true;
        boolean resultPic = true;
        String[] whereArgs = {guid};
        if (photoExpires != null) {
            cv.put(FIELD_CHAT_PHOTO_EXPIRES, photoExpires);
            String whereClause;
            if (fromMe) {
                whereClause =
                        FIELD_CHAT_GUID+"=? AND " +
                                FIELD_CHAT_HAS_PHOTO_TIMER + " = 1 AND " +
                                FIELD_CHAT_PHOTO_EXPIRES + " is NULL AND ( " + FIELD_CHAT_MSG_TYPE + " = " +
                                MessageType.OUT_PICTURE_SAVED.getCode() +
                                " )";
                int res = db.update(TABLE_CHAT, cv, whereClause, whereArgs);
                log.d("Set timer for out pictures: %d", res);
                resultPic = res > 0;
            } else {
                whereClause =
                        FIELD_CHAT_GUID+"=? AND " +
                                FIELD_CHAT_HAS_PHOTO_TIMER + " = 1 AND " +
                                FIELD_CHAT_PHOTO_EXPIRES + " is NULL AND ( " + FIELD_CHAT_MSG_TYPE + " = " +
                                MessageType.IN_PICTURE_SAVED.getCode() +
                                " )";
                int res = db.update(TABLE_CHAT, cv, whereClause, whereArgs);
                log.d("Set timer for in pictures: %d", res);
                resultPic = res > 0;
            }
        }else{
            resultPic = false;
        }
        // Cleared so the photo expiry is not written again by the message update.
        cv.clear();
        if (expires != null) {
            cv.put(FIELD_CHAT_EXPIRES, expires);
            String whereClause;
            if(fromMe){
                whereClause =
                        FIELD_CHAT_GUID+"=? AND " +
                                FIELD_CHAT_HAS_TIMER + " = 1 AND " +
                                FIELD_CHAT_EXPIRES + " is NULL AND ( " + FIELD_CHAT_MSG_TYPE + " = " +
                                MessageType.OUT_STICKER.getCode() + " OR " +
                                FIELD_CHAT_MSG_TYPE + " = " +  MessageType.OUT_MSG.getCode() + " OR " +
                                FIELD_CHAT_MSG_TYPE + " = " +  MessageType.OUT_VOICE.getCode() +
                                " )";
                int res = db.update(TABLE_CHAT, cv, whereClause, whereArgs);
                log.d("Set timer for out messages: %d", res);
                resultMsg = res > 0;
            }else{
                whereClause =
                        FIELD_CHAT_GUID+"=? AND " +
                                FIELD_CHAT_HAS_TIMER + " = 1 AND " +
                                FIELD_CHAT_EXPIRES + " is NULL AND ( " + FIELD_CHAT_MSG_TYPE + " = " +
                                MessageType.IN_STICKER.getCode() + " OR " +
                                FIELD_CHAT_MSG_TYPE + " = " +  MessageType.IN_MSG.getCode() + " OR " +
                                FIELD_CHAT_MSG_TYPE + " = " +  MessageType.IN_VOICE.getCode() +
                                " )";
                int res = db.update(TABLE_CHAT, cv, whereClause, whereArgs);
                log.d("Set timer for in messages: %d", res);
                resultMsg = res > 0;
            }
        }else{
            resultMsg = false;
        }

        return new Pair<Boolean, Boolean>(resultMsg, resultPic);
    }

    /**
     * Marks a chat's outgoing text, saved pictures, stickers and voice messages as read when they
     * are DELIVERED, then clears the chat's undelivered flag. Rows in other states, such as
     * NOT_DELIVERED, are left as they are.
     */
    public void markAllAsReaded(String guid) {

        long startTime = SystemClock.elapsedRealtime();

        String unDeliv = Integer.toString(DeliveryState.DELIVERED.getCode());
        String outMsgType = Integer.toString(MessageType.OUT_MSG.getCode());
        String savedImgType = Integer.toString(MessageType.OUT_PICTURE_SAVED.getCode());
        String outStickerType = Integer.toString(MessageType.OUT_STICKER.getCode());
        String outVoiceType = Integer.toString(MessageType.OUT_VOICE.getCode());

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        int readState = DeliveryState.READED.getCode();
        int deliveredState = DeliveryState.DELIVERED.getCode();
        cv.put(FIELD_CHAT_IS_DELIVERED, readState);
        String where =
                FIELD_CHAT_GUID + "=? AND " +
                        FIELD_CHAT_IS_DELIVERED + "=? AND (" +
                        FIELD_CHAT_MSG_TYPE + "=? OR " +
                        FIELD_CHAT_MSG_TYPE + "=? OR " +
                        FIELD_CHAT_MSG_TYPE + "=? OR " +
                        FIELD_CHAT_MSG_TYPE + "=?)";
        String[] args = {
                guid,
                Integer.toString(deliveredState),
                outMsgType,
                savedImgType,
                outStickerType,
                outVoiceType
        };
        db.update(TABLE_CHAT, cv, where, args);
        setUndelivered(guid, false);
    }

    /**
     * Creates the full current schema for a new database file. In the users table, vip_exp and
     * accepted have no declared type, and only undelivered takes the trailing integer. The three
     * chat indexes back the lookups by guid, by server id and by expiry used throughout.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createStickersTables(db);

        // USERS TABLE
        db.execSQL("create table " +
                TABLE_USERS + " (" +
                FIELD_USERS_GUID + " text primary key, " +
                FIELD_USERS_UNREAD + " integer, " +
                FIELD_USERS_NAME + " text, " +
                FIELD_USERS_IS_CONTACT + " integer, " +
                FIELD_USERS_COLOR + " integer, " +
                FIELD_USERS_AVATAR + " text, " +
                FIELD_USERS_EXIST + " integer, " +
                FIELD_USERS_LAST_MSG_TIME + " integer, " +
                FIELD_USERS_PUBLICKEY + " text, " +
                FIELD_USERS_FIRST_UNREAD + " integer, " +
                FIELD_USERS_VIP_EXP +
                ", " +FIELD_USERS_ACCEPTED +
                ", " +FIELD_USERS_UNDELIVERED +
                " integer);");

        // MESSAGES TABLE
        db.execSQL("create table " +
                TABLE_CHAT + " (" +
                FIELD_CHAT_ID + " integer primary key autoincrement, " +
                FIELD_CHAT_GUID + " text," +
                FIELD_CHAT_MESSAGE + " text," +
                FIELD_CHAT_IMG_RATIO + " real," +
                FIELD_CHAT_MSG_TYPE + " integer," +
                FIELD_CHAT_TIME + " integer," +
                FIELD_CHAT_TIMER + " integer," +
                FIELD_CHAT_IMG_LOCALPATH + " text," +
                FIELD_CHAT_MSG_ID + " integer," +
                FIELD_CHAT_IS_DELIVERED + " integer," +
                FIELD_CHAT_EXPIRES + " integer, " +
                FIELD_CHAT_HAS_TIMER + " integer, " +
                FIELD_CHAT_PHOTO_EXPIRES + " integer, " +
                FIELD_CHAT_HAS_PHOTO_TIMER + " integer, " +
                FIELD_CHAT_VOICE_PEAKS + " blob, " +
                FIELD_CHAT_VOICE_DURATION + " integer, " +
                FIELD_CHAT_IMG_STATE + " integer," +
                FIELD_CHAT_IS_UNREADED + " integer);");


        // BLACKLIST
        db.execSQL("create table " + TABLE_BANNED_BY + " (" +
                FIELD_BANNED_BY_GUID + " text primary key);");

        // Bans By me
        db.execSQL("create table " + TABLE_BANNED_BY_ME + " (" +
                FIELD_BANNED_BY_ME_GUID + " text primary key);");

        // SYNC
        db.execSQL("create table " + TABLE_SYNC + " (" +
                FIELD_SYNC_GUID + " text primary key, " +
                FIELD_SYNC_MSG_ID + " integer );");

        db.execSQL("CREATE INDEX chat_guid_indx ON "+TABLE_CHAT+" ("+FIELD_CHAT_GUID+");");
        db.execSQL("CREATE INDEX chat_msgid_indx ON "+TABLE_CHAT+" ("+FIELD_CHAT_MSG_ID+");");
        db.execSQL("CREATE INDEX chat_exp_indx ON "+TABLE_CHAT+" ("+FIELD_CHAT_EXPIRES+");");
    }

    /**
     * Applies schema steps in sequence: each block handles one version and increments it, so a
     * database at 8 runs the blocks for 8 through 13 in order. Several steps discard data: the
     * step from 6 empties the chat table, and the step from 9 empties the sticker tables and all
     * history.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // <<< CUSTOM UPDATE FUNCTIONALITY >>>
        int version = oldVersion;
        if (version == 6) {

            db.execSQL("create table " + TABLE_SYNC + " (" +
                    FIELD_SYNC_GUID + " text primary key, " +
                    FIELD_SYNC_MSG_ID + " integer );");

            // Clear old database
            db.execSQL("delete from "+TABLE_CHAT);

            version++;
        }

        if (version == 7) {
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + FIELD_CHAT_EXPIRES + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + FIELD_CHAT_HAS_TIMER + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + FIELD_USERS_FIRST_UNREAD + " integer;");

            db.execSQL("CREATE INDEX chat_guid_indx ON "+TABLE_CHAT+" ("+FIELD_CHAT_GUID+");");
            db.execSQL("CREATE INDEX chat_msgid_indx ON "+TABLE_CHAT+" ("+FIELD_CHAT_MSG_ID+");");
            db.execSQL("CREATE INDEX chat_exp_indx ON "+TABLE_CHAT+" ("+FIELD_CHAT_EXPIRES+");");

            version++;
        }

        if (version == 8) {
            // Add price and logo columns
            db.execSQL("ALTER TABLE " + TABLE_STIKER_GROUPS + " ADD COLUMN " + FIELD_STIKER_GROUP_PRICE + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_STIKER_GROUPS + " ADD COLUMN " + FIELD_STIKER_GROUP_LOGO_ID + " integer;");
            version++;
        }
        if (version == 9) {
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + FIELD_CHAT_PHOTO_EXPIRES + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + FIELD_CHAT_HAS_PHOTO_TIMER + " integer;");
            db.execSQL("delete from " + TABLE_STIKER_GROUPS);
            db.execSQL("delete from " + TABLE_STIKERS);
            // Uses the db passed in, because calling getWritableDatabase during onUpgrade makes
            // SQLiteOpenHelper throw IllegalStateException. This also deletes users, sync rows and
            // ban lists, and clears the unread map.
            clearHistory(db);
            version++;
        }
        if (version == 10) {
            db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + FIELD_USERS_VIP_EXP + " integer;");
            version++;
        }
        if (version == 11) {
            db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + FIELD_USERS_ACCEPTED + " integer;");
            version++;
        }
        if (version == 12) {
            db.execSQL("ALTER TABLE " + TABLE_STIKER_GROUPS + " ADD COLUMN " + FIELD_STIKER_GROUP_PURCHASED + " integer NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_STIKER_GROUPS + " ADD COLUMN " + FIELD_STIKER_GROUP_DESCRIPTION + " text;");
            version++;
        }
        // The final step needs no increment, because no later block follows.
        if(version == 13){
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + FIELD_CHAT_VOICE_PEAKS + " blob;");
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + FIELD_CHAT_VOICE_DURATION + " integer;");
        }

        log.i("Database upgraded from %d to %d", oldVersion, newVersion);

    }

    /**
     * Wipes chats, sync rows, users and both ban tables. Of the in-memory mirrors only the unread
     * map is cleared, so names and ban sets keep their entries.
     */
    public void clearHistory(){
        SQLiteDatabase db = getWritableDatabase();
        clearHistory(db);
    }

    public void clearHistory(SQLiteDatabase db) {

        // Reset counters
        unreadMessages.clear();
        db.execSQL("delete from " + TABLE_CHAT);
        db.execSQL("delete from " + TABLE_SYNC);
        db.execSQL("delete from " + TABLE_USERS);
        db.execSQL("delete from " + TABLE_BANNED_BY);
        db.execSQL("delete from " + TABLE_BANNED_BY_ME);

    }

    /**
     * Dumps every row of the named table through DatabaseUtils.dumpCursor, which prints to
     * System.out.
     */
    public void printTable(String table){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        DatabaseUtils.dumpCursor(cursor);
        cursor.close();
    }

    /**
     * Records a finished image download by local row id: the state becomes ERROR or DOWNLOADED,
     * and the timer column gets the current wall-clock time. is_new stores value as the local file
     * path; otherwise value replaces the message text, which held the url.
     */
    public void putLoadedImage(boolean is_new, long index, String value, boolean error) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();

        int stateCode = (error ? ImageState.ERROR : ImageState.DOWNLOADED).getCode();
        cv.put(FIELD_CHAT_IMG_STATE, stateCode);
        cv.put(FIELD_CHAT_TIMER, System.currentTimeMillis());
        if (is_new) {
            cv.put(FIELD_CHAT_IMG_LOCALPATH, value);
        } else {
            cv.put(FIELD_CHAT_MESSAGE, value);
        }

        db.update(TABLE_CHAT, cv, "id = ?", new String[]{Long.toString(index)});
    }

    /**
     * index is the local row id and msgId is the server id being assigned.
     */
    public void updateMessageId(long index, long msgId) {
        // isMsgExist, setExpires and the other server-id lookups find this row only after the id
        // is set here.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHAT_MSG_ID, msgId);
        db.update(TABLE_CHAT, cv, FIELD_CHAT_ID+"=?", new String[]{Long.toString(index)});
    }

    /**
     * Collects every non-NULL local file path of one chat, which covers picture files and voice
     * files stored by setVoicePeaks.
     */
    public List<String> getAllLocalFilePaths(String guid) {
        List<String> result = new LinkedList<>();

        SQLiteDatabase db = getWritableDatabase();

        String[] cols = {FIELD_CHAT_IMG_LOCALPATH};
        String[] args = {guid};
        Cursor cursor = db.query(TABLE_CHAT,
                cols,
                FIELD_CHAT_GUID+" =? AND "+FIELD_CHAT_IMG_LOCALPATH+" IS NOT NULL",
                args,
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {

                result.add(cursor.getString(cursor.getColumnIndex(FIELD_CHAT_IMG_LOCALPATH)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }


    /**
     * Deletes one chat's local files first, while their paths can still be read, then its messages
     * and sync row, after which getLastSyncMsgId returns -1 for the chat. A file that cannot be
     * deleted is only logged.
     */
    public void clearHistory(String guid) {
        long startTime = SystemClock.elapsedRealtime();

        log.d("Full clear history %s", guid);
        // Get all local pictures
        List<String> localPictures = getAllLocalFilePaths(guid);

        // Remove pictures
        for (String localFilePath : localPictures) {
            File file = new File(localFilePath);
            boolean deleted = file.delete();
            log.d("File %s deleted %b", localFilePath, deleted);
        }

        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CHAT, FIELD_CHAT_GUID + "=?", new String[]{guid});
        db.delete(TABLE_SYNC, FIELD_SYNC_GUID + "=?", new String[]{guid});
    }

    /**
     * Replaces the text of saved outgoing pictures up to and including msg_id with
     * DELETED_IMG_URL, keeping the rows. msg_id must be non-null, because it is converted with
     * toString.
     */
    public void clearPhotos(String guid, Long msg_id) {
        long startTime = SystemClock.elapsedRealtime();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHAT_MESSAGE, ChatListAdapter.DELETED_IMG_URL);
        int count = db.update(TABLE_CHAT, cv,
                FIELD_CHAT_GUID + "=? AND " + FIELD_CHAT_MSG_ID + " <= ? AND " + FIELD_CHAT_MSG_TYPE + " =?",
                new String[]{guid, msg_id.toString(), Integer.toString(MessageType.OUT_PICTURE_SAVED.getCode())});
        log.d("Clear photos %s. Result = %d", guid, count);
    }

    /**
     * Deletes the messages and sync rows of several chats, with one IN list for each table. Every
     * guid is quoted by DatabaseUtils.sqlEscapeString, so a list of a and b becomes 'a', 'b'. An
     * empty list returns before any SQL runs, and local files are not deleted here.
     */
    public void clearHistory(List<String> addressList) {
        if (addressList.isEmpty()) {
            return;
        }
        long startTime = SystemClock.elapsedRealtime();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < addressList.size(); i++) {
            String guid = addressList.get(i);
            boolean isEnd = i == addressList.size() - 1;
            sb.append(DatabaseUtils.sqlEscapeString(guid));
            if (!isEnd) {
                sb.append(", ");
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + TABLE_CHAT + " where " + FIELD_CHAT_GUID + " in ( " + sb + " );");
        db.execSQL("delete from " + TABLE_SYNC + " where " + FIELD_SYNC_GUID + " in ( " + sb + " );");
    }

    /**
     * Deletes one chat's messages whose server id is strictly below msg_id; rows with a NULL id
     * and the sync row are kept.
     */
    public void clearHistory(String guid, Long msg_id) {
        long startTime = SystemClock.elapsedRealtime();
        log.d("Clear history %s before: %d", guid, msg_id);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CHAT, FIELD_CHAT_GUID + "=? AND " + FIELD_CHAT_MSG_ID + " <?", new String[]{guid, Long.toString(msg_id)});
    }

    /**
     * Soft-removes a user. The row stays with exist 0, so the list cursors and initUserSet skip it
     * and addIfNotExists can revive it, while its messages and sync row are deleted. The guid
     * leaves every mirror except lastMessageTime, and the matching list is refreshed only when
     * needRefreshCursor is true.
     */
    public void removeUser(String guid, boolean needRefreshCursor, boolean isContact) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_USERS_EXIST, 0);
        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});
        db.delete(TABLE_CHAT, FIELD_CHAT_GUID + "=?", new String[]{guid});
        db.delete(TABLE_SYNC, FIELD_SYNC_GUID + "=?", new String[]{guid});

        users.remove(guid);
        undelivered.remove(guid);
        unreadMessages.remove(guid);
        in_users.remove(guid);
        out_users.remove(guid);

        if (needRefreshCursor) {
            if (isContact) {
                if (contactListAdapter != null) {
                    contactListAdapter.setCursor(getUsersCursor(), getLastMessages());
                }
            } else {
                if (savedChatListAdapter != null) {
                    savedChatListAdapter.setCursor(getSavedChatsCursor(), null);
                }
            }
        }

    }

    /**
     * Removes each guid in turn, refreshing the list after every one.
     */
    public void removeUsers(Set<String> usersGuids, boolean isContact) {
        for (String guid : usersGuids) {
            removeUser(guid, true, isContact);
        }
    }

    /**
     * Zeroes the chat's unread counter in both the map and the table, and clears the unreaded
     * flags that getPushNotifications selects.
     */
    public void setAllAsReaded(String guid) {
        unreadMessages.put(guid, 0);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_USERS_UNREAD, 0);
        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});

        cv = new ContentValues();
        cv.put(FIELD_CHAT_IS_UNREADED, 0);
        String where = FIELD_CHAT_GUID + "=? AND (" + FIELD_CHAT_IS_UNREADED + "=?)";
        db.update(TABLE_CHAT, cv, where, new String[]{guid, "1"});
    }

    /**
     * Updates one message by local row id, storing its server id and READED or DELIVERED. A
     * message that is delivered but not read sets the chat's undelivered flag, which
     * markAllAsReaded and putHistory clear later.
     */
    public void setMsgDelivered(long currentIndex, boolean readed, String guid, long msg_id) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();

        int delivery = (readed ? DeliveryState.READED : DeliveryState.DELIVERED).getCode();
        cv.put(FIELD_CHAT_IS_DELIVERED, delivery);
        cv.put(FIELD_CHAT_MSG_ID, msg_id);

        db.update(TABLE_CHAT, cv, "id = ?", new String[]{Long.toString(currentIndex)});

        if (!readed) {
            setUndelivered(guid, true);
        }
    }

    /**
     * Writes the name to the row and to the users map, even when the guid is a request or a saved
     * chat.
     */
    public void setName(String guid, String name) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_USERS_NAME, name);

        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});
        users.put(guid, name);
    }

    public void setAvatar(String guid, String avatar) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_USERS_AVATAR, avatar);

        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});
    }

    /**
     * Writes the key to any guid's row, but getPublicKey returns it only for accepted contacts.
     */
    public void setPublicKey(String guid, String key) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_USERS_PUBLICKEY, key);

        db.update(TABLE_USERS, cv, FIELD_USERS_GUID + "=?", new String[]{guid});
    }

    /**
     * Writes only on a change, and only for guids already in the map. Example: an entry of false
     * with flag true updates both the map and the table; a guid with no entry changes neither.
     */
    public void setUndelivered(String guid, boolean flag) {

        Boolean old_value = undelivered.get(guid);

        if (old_value != null) {

            if (!(old_value == flag)) {

                undelivered.put(guid, flag);

                // Update undelivered flag

                SQLiteDatabase db = getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put(FIELD_USERS_UNDELIVERED, flag ? 1 : 0);

                db.update(TABLE_USERS, cv, FIELD_USERS_GUID + " = ?", new String[]{guid});
            }
        }

    }

    /**
     * Replaces both ban tables with the given sets in one transaction. The in-memory sets are
     * replaced by copies in the finally block, so they take the new values even when the database
     * write failed and was rolled back.
     */
    public void updateBanned(Set<String> banlist, Set<String> banByMe) {

        SQLiteDatabase db = getWritableDatabase();

        try {

            db.beginTransaction();

            db.execSQL("delete from " + TABLE_BANNED_BY);
            db.execSQL("delete from " + TABLE_BANNED_BY_ME);


            for (String ownerGuid : banlist) {
                ContentValues cv = new ContentValues();
                cv.put(FIELD_BANNED_BY_GUID, ownerGuid);
                db.insert(TABLE_BANNED_BY, null, cv);
            }

            for (String guid : banByMe) {
                ContentValues cv = new ContentValues();
                cv.put(FIELD_BANNED_BY_ME_GUID, guid);
                db.insert(TABLE_BANNED_BY_ME, null, cv);
            }

            db.setTransactionSuccessful();

        } catch (Exception err) {
            log.e("Can't update banlist!", err);
        } finally {
            db.endTransaction();
            this.bannedBy = new HashSet<>(banlist);
            bannedByMe = new HashSet<>(banByMe);
        }

    }

    /**
     * Adds or removes one guid that banned this user. Adding skips guids already in the set;
     * removing deletes whether or not a row exists.
     */
    public void updateBanned(String guid, boolean isBannedByed) {

        log.v("I'm %s by %s", isBannedByed ? "banned" : "unbanned", guid);

        SQLiteDatabase db = getWritableDatabase();

        if (isBannedByed) {
            if (!isBannedBy(guid)) {
                ContentValues cv = new ContentValues();
                cv.put(FIELD_BANNED_BY_GUID, guid);
                db.insert(TABLE_BANNED_BY, null, cv);

                bannedBy.add(guid);
            }

        } else {
            bannedBy.remove(guid);

            db.delete(TABLE_BANNED_BY, FIELD_BANNED_BY_GUID + "=?", new String[]{guid});
        }

    }

    /**
     * Same as updateBanned, for the bans this user placed.
     */
    public void updateBannedByMe(String guid, boolean banned) {

        log.v("Guid %s is %s", guid, banned ? "banned by me" : "unbanned by me");

        SQLiteDatabase db = getWritableDatabase();

        if (banned) {
            if (!isBannedByMe(guid)) {

                ContentValues cv = new ContentValues();
                cv.put(FIELD_BANNED_BY_ME_GUID, guid);
                db.insert(TABLE_BANNED_BY_ME, null, cv);
                bannedByMe.add(guid);
            }

        } else {
            bannedByMe.remove(guid);
            db.delete(TABLE_BANNED_BY_ME, FIELD_BANNED_BY_ME_GUID + "=?", new String[]{guid});
        }
    }

    /**
     * Creates the contact list adapter if needed, gives it a fresh cursor and last-message map,
     * then notifies it of the change.
     */
    public void updateContactList() {
        getContactListAdapter().setCursor(getUsersCursor(), getLastMessages());
        getContactListAdapter().notifyDataSetChanged();
    }
}
