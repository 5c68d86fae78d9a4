/*
 * Backs a chat screen's ListView with an ordered list of string-keyed maps, one per message, each
 * carrying keys such as "type", "txt", "time", "deliv", "id" and "index". The add methods append a
 * map, write it to ChatDB when the chat exists there, and register a ChatIndex so later delivery
 * and image callbacks can find that same map. getView inflates a row per MessageType and binds it
 * from the map. Incoming photos are decoded on a small pool and posted back through a Handler. One
 * MediaPlayer plays voice messages, and a MediaRecorder samples amplitudes into a waveform.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.Glide;
import com.masoudss.lib.WaveformSeekBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Triple;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.db.ChatDB;
import ru.cynetra.chatvdvoem.view.CheckableView;
import ru.cynetra.chatvdvoem.voice.RecorderState;

/**
 * getCount, getItem and the add, read-state and image methods are synchronized on the adapter, but
 * getView, the expiry methods and the voice methods are not synchronized and read or change the
 * list directly.
 */
public class ChatListAdapter extends BaseAdapter {
    public static int MESSAGES_PER_SCREEN = 30;
    private static Logger log = Logger.getInstanse();
    /**
     * Marker value written into a message's "txt" when its photo is gone; getView compares "txt"
     * against it to force DELETED_BY_TIMER, and loadMoreData skips image paths that start with it.
     */
    public static String DELETED_IMG_URL = "https://chatservice.example/deleted";
    private boolean vipPromoDisabled = false;
    /**
     * Three pool threads decode incoming photos. The Runnable for each task is also kept in
     * threads under its list position until its result is bound.
     */
    ExecutorService executer = Executors.newFixedThreadPool(3);
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter. Decode
     * results, recording samples and upload results are all posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Row model: a list position here is the ListView position. The constructor that takes a list
     * keeps the caller's list itself, so changes show up on both sides.
     */
    private List<Map<String, Object>> data = new LinkedList<>();
    /**
     * Used from getView to print each row's "time" as hour and minute, for example 14:05.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
    /**
     * Positions in data of incoming friendship-request rows. disableFriendshipReqIn marks each of
     * them DELIVERED, which greys out their buttons. They are list indexes, not ids, and are
     * cleared together with data.
     */
    private List<Integer> frRequests = new LinkedList<>();
    /**
     * List position mapped to a pending photo decode. An entry means a decode for that row is
     * queued or running, so getView does not submit a second one.
     */
    private HashMap<Integer, Runnable> threads = new HashMap<Integer, Runnable>();
    /**
     * Decoded incoming photos keyed by list position. Soft references let the garbage collector
     * drop them under memory pressure, and a cleared reference only makes getView decode the file
     * again.
     */
    private ConcurrentHashMap<Integer, SoftReference<Bitmap>> cache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();
    private boolean unauthorized_out;
    private boolean unauthorized_in;
    private AuthorizationListener authListener;
    private BanListener banListener;
    private boolean isBanned;
    /**
     * Set by syncIds. Once true, and with no local cursor left, loadMoreData returns 0 without
     * asking the server again.
     */
    private boolean isHistoryTopReached = false;
    public String unsentMessage = null;
    /**
     * Set with setValue on the main thread and with postValue from the upload worker thread in
     * uploadRecord.
     */
    public MutableLiveData<RecorderState> recorderState = new MutableLiveData<>();
    /**
     * Per-message flag. It is null until the first auto-scroll attempt for that row and false
     * afterwards, so each row scrolls the list at most once.
     */
    private static final String KEY_SCROLL_POSSIBLE = "canScroll";
    /**
     * Measured size of a bound incoming photo. The height is reapplied to the row's spacer on
     * later binds, so the row keeps its size before the bitmap is set again.
     */
    private static final String KEY_IMG_WIDTH = "img_width";
    private static final String KEY_IMG_HEIGHT = "img_height";
    /**
     * blur first shrinks the photo by BITMAP_SCALE and then blurs it with this radius. For
     * example, a 1000x800 photo becomes 400x320 before blurring.
     */
    private static final float BLUR_RADIUS = 7.5f;
    private static final float BITMAP_SCALE = 0.4f;
    /**
     * SystemClock.elapsedRealtime at record start; stopRecord subtracts it to get voiceDuration in
     * milliseconds.
     */
    public long recorderStartTime;
    private ru.cynetra.chatvdvoem.db.ChatDB db;
    private String oppGuid;
    private Context context;
    private StickerService ss;
    private SharedPreferences pref;
    /**
     * ChatIndex mapped to the same map object that sits in data, so delivery and download
     * callbacks can find a row after positions move. setMsgReaded and the ChatIndex form of
     * putLoadedImage remove the entries they use.
     */
    private Map<ChatIndex, Map<String, Object>> indexes = new HashMap<ChatIndex, Map<String, Object>>();
    /**
     * Cursor returned by db.loadData and passed back to fetch the next older page; null means the
     * local database has nothing older.
     */
    private Long lastMsgId;
    /**
     * The last non-null cursor, kept so that syncIds can restore it after history has been fetched
     * from the server.
     */
    private Long lastNonZeroMsgId;
    /**
     * voicePeaksArray collects amplitudes while recording, and stopRecord turns it into the
     * voicePeaks array that is sent with the upload.
     */
    public int[] voicePeaks = null;
    public ArrayList<Integer> voicePeaksArray = null;
    private MediaRecorder mediaRecorder;
    private File recorderFile;
    private PhotoClickListener photoClickListener;

    /**
     * Returns the live list, not a copy.
     */
    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * Drops rows, pending indexes and friendship positions, then reloads from the database using
     * the stored guid and context.
     */
    public void reinitAll() {
        data.clear();
        indexes.clear();
        frRequests.clear();
        init(oppGuid, context);
    }

    /**
     * Replaces "txt" on outgoing saved photos with the deleted marker, which makes getView show
     * them as removed. No notify is sent, so the change appears at the next redraw or notify.
     */
    public void deleteMyPhotos() {
        for (Map<String, Object> one : data) {
            MessageType msgType = (MessageType) one.get("type");
            if (msgType == MessageType.OUT_PICTURE_SAVED) {
                one.put("txt", DELETED_IMG_URL);
            }
        }
    }

    /**
     * Gates every database write: while false, the add methods keep index -1 and skip ChatDB, and
     * setMsgReaded and markAllAsReaded only change memory.
     */
    private boolean existsInDB;
    /**
     * Set to true only by init. getView then treats IN_PICTURE and OUT_PICTURE rows as DOWNLOADED
     * whatever their stored state is.
     */
    private boolean createdFromDb;

    /**
     * Loads an existing conversation for the guid from ChatDB; the recorder starts in NOT_STARTED.
     */
    public ChatListAdapter(String recepientGuid, Context context) {
        recorderState.setValue(RecorderState.NOT_STARTED);
        init(recepientGuid, context);
    }

    /**
     * The placeholder for an outgoing request is added before db.loadData fills the list. The guid
     * and context parameters are used before they are copied into the fields, so reinitAll can
     * pass the fields back in.
     */
    private void init(String recepientGuid, Context context) {
        createdFromDb = true;
        ss = StickerService.getInstance(context);
        db = ChatDB.getInstance(context);
        unauthorized_out = db.isUnauthorizedUser(recepientGuid, false);

        if (unauthorized_out) {
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("type", MessageType.AUTH_REQUEST_OUT);
            message.put("time", System.currentTimeMillis());
            message.put("deliv", DeliveryState.NOT_DELIVERED);
            message.put("txt", "");
            data.add(message);
        }

        // A null cursor asks for the newest page; the returned cursor is what loadMoreData uses
        // next.
        lastMsgId = db.loadData(data, recepientGuid, indexes, null);

        isBanned = db.isBannedBy(recepientGuid);

        this.context = context;
        this.oppGuid = recepientGuid;
        existsInDB = true;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Identity check against the adapter ChatService holds. It selects between random-chat sends
     * and guid-addressed sends, and it turns on local ids for incoming voice messages.
     */
    private boolean isRandomChatAdapter() {
        return this == ChatService.getInstanse().getAdapter();
    }

    public void setPhotoClickListener(PhotoClickListener photoClickListener) {
        this.photoClickListener = photoClickListener;
    }

    /**
     * Wraps an existing list of messages. existsInDB starts false, so nothing is written to the
     * database until addUser or setAuthorizationState(true, true) runs. createdFromDb stays false,
     * and oppGuid stays null until setOppGuid.
     */
    public ChatListAdapter(List<Map<String, Object>> messages, Context context) {
        data = messages;
        recorderState.setValue(RecorderState.NOT_STARTED);
        existsInDB = false;
        this.context = context;
        db = ChatDB.getInstance(context);
        ss = StickerService.getInstance(context);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds a preview (text, time, isMine) from the last row, or returns null for an empty list.
     * Media types map to a localized label. Every type not listed, including plain OUT_MSG text,
     * falls to the default branch: the raw "txt" with isMine false.
     */
    public Triple<String, Long, Boolean> getLastMsg() {
        if (data.size() == 0) {
            return null;
        }

        boolean isMine = false;
        String lastMsg;
        Map<String, Object> lastMessage = data.get(data.size() - 1);
        Long time = (Long) lastMessage.get("time");
        MessageType type = (MessageType) lastMessage.get("type");
        switch (type) {
            case IN_PICTURE:
            case IN_PICTURE_SAVED:
                isMine = false;
                lastMsg = context.getString(R.string.photoStr);
                break;
            case IN_STICKER:
                isMine = false;
                lastMsg = context.getString(R.string.stickerStr);
                break;
            case OUT_STICKER:
                isMine = true;
                lastMsg = context.getString(R.string.stickerStr);
                break;
            case OUT_PICTURE:
            case OUT_PICTURE_SAVED:
                isMine = true;
                lastMsg = context.getString(R.string.photoStr);
                break;
            case IN_COINS:
                isMine = false;
                lastMsg = context.getString(R.string.gift);
                break;
            case OUT_COINS:
                isMine = true;
                lastMsg = context.getString(R.string.gift);
                break;
            case OUT_VOICE:
                isMine = true;
                lastMsg = context.getString(R.string.audio);
                break;
            case IN_VOICE:
                isMine = false;
                lastMsg = context.getString(R.string.audio);
                break;
            default:
                isMine = false;
                lastMsg = (String) lastMessage.get("txt");
        }
        return new Triple<String, Long, Boolean>(lastMsg, time, isMine);
    }

    /**
     * Walks from the bottom past rows without a server id, such as request rows, and returns the
     * first id it finds, or null when no row has one.
     */
    public Long getBottomMsgId() {
        for (int i = data.size() - 1; i >= 0; i--) {
            Map<String, Object> msg = data.get(i);
            if (msg.get("id") != null) {
                return (Long) msg.get("id");
            }
        }
        return null;
    }

    /**
     * The start row carries no txt, id or index. getView hides it once its "deliv" becomes
     * DELIVERED.
     */
    public synchronized void addStartMessage() {
        Map<String, Object> hash = new HashMap<String, Object>();
        hash.put("type", MessageType.START_MSG);
        hash.put("time", System.currentTimeMillis());
        hash.put("deliv", DeliveryState.NOT_DELIVERED);
        data.add(hash);

        this.notifyDataSetChanged();
    }

    /**
     * Response rows are not stored in the database or in indexes, so the returned ChatIndex has
     * dbIndex -1 and only the list position.
     */
    public synchronized ChatIndex addFriendshipResponse(boolean accepted, String username) {
        Map<String, Object> hash = new HashMap<String, Object>();
        if (accepted) {
            hash.put("type", MessageType.AUTH_REQUEST_ACCEPTED);
        } else {
            hash.put("type", MessageType.AUTH_REQUEST_DECLINED);
        }

        hash.put("time", System.currentTimeMillis());
        hash.put("deliv", DeliveryState.NOT_DELIVERED);
        hash.put("txt", username);
        data.add(hash);

        this.notifyDataSetChanged();
        return new ChatIndex(-1L, data.size() - 1);
    }

    /**
     * Same shape as a response row: kept in memory only, with dbIndex -1.
     */
    public synchronized ChatIndex addFriendshipReqOut(String opp_name) {
        Map<String, Object> hash = new HashMap<String, Object>();
        hash.put("type", MessageType.AUTH_REQUEST_OUT);
        hash.put("time", System.currentTimeMillis());
        hash.put("deliv", DeliveryState.NOT_DELIVERED);
        hash.put("txt", opp_name);
        data.add(hash);

        this.notifyDataSetChanged();
        return new ChatIndex(-1L, data.size() - 1);
    }

    /**
     * Keeps the listener for the Accept and Decline buttons and for handleFriendshipRequest, which
     * replaces any earlier listener, and records the row's position so that disableFriendshipReqIn
     * can reach it.
     */
    public synchronized ChatIndex addFriendshipReqIn(AuthorizationListener listener, String opp_name) {
        authListener = listener;

        Map<String, Object> hash = new HashMap<String, Object>();
        hash.put("type", MessageType.AUTH_REQUEST_IN);
        hash.put("time", System.currentTimeMillis());
        hash.put("deliv", DeliveryState.NOT_DELIVERED);
        hash.put("txt", opp_name);
        data.add(hash);
        this.notifyDataSetChanged();
        int listIndex = data.size() - 1;
        frRequests.add(listIndex);
        return new ChatIndex(-1L, listIndex);
    }

    /**
     * getView disables the buttons for DELIVERED or READED, so this turns off every request row
     * that has been added.
     */
    public synchronized void disableFriendshipReqIn() {
        for (int i : frRequests) {
            data.get(i).put("deliv", DeliveryState.DELIVERED);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Outgoing photos that come with a bitmap recompute ratio from it; for example, 800x600 gives
     * 1.333. Outgoing photos without one are marked DELIVERED straight away. Saved variants also
     * keep localPath. Every photo row starts in LOADING_IN_PROGRESS until putLoadedImage changes
     * its state.
     */
    public synchronized ChatIndex addNewImage(String localPath, boolean savePic, boolean isOutbox, String txt, long time, Double ratio, byte[] bmpArr, Bitmap bmp, boolean isUnread, Long msgId, boolean hasTimer, Long timer, boolean hasPhotoTimer, Long photoExpires) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("txt", txt);
        item.put("time", time);
        item.put("deliv", DeliveryState.NOT_DELIVERED);
        if (isOutbox) {
            if (bmp != null) {
                ratio = bmp.getWidth() / (double) bmp.getHeight();
                item.put("bmp", bmp);
                item.put("bmpArr", bmpArr);
            } else {
                item.put("deliv", DeliveryState.DELIVERED);
            }

            if (savePic) {
                item.put("type", MessageType.OUT_PICTURE_SAVED);
                item.put("localPath", localPath);
            } else {
                item.put("type", MessageType.OUT_PICTURE);
            }
        } else {
            if (savePic) {
                item.put("type", MessageType.IN_PICTURE_SAVED);
                item.put("localPath", localPath);
            } else {
                item.put("type", MessageType.IN_PICTURE);
            }
        }
        item.put("id", msgId);
        item.put("imgState", ImageState.LOADING_IN_PROGRESS);
        item.put("ratio", ratio);
        item.put("hasTimer", hasTimer);
        item.put("expires", timer);
        item.put("hasPhotoTimer", hasPhotoTimer);
        item.put("photoexpires", photoExpires);

        long index = -1;
        // db.addNewImage returns the row index, which is stored both in the map and in the
        // ChatIndex; the index stays -1 when the chat is not in the database.
        if (existsInDB) {
            index = db.addNewImage(localPath, oppGuid, isOutbox, txt, time, ratio, bmpArr, bmp, isUnread, msgId, savePic, hasTimer, timer, hasPhotoTimer, photoExpires);

            // If ChatService holds a different adapter for the same guid, the same map object is
            // appended to its list too. Later changes made through either adapter are therefore
            // seen by both, but the other adapter's indexes is not updated.
            ChatListAdapter another = ChatService.getAdapter(oppGuid);
            if (another != null) {
                if (another != this) {
                    another.data.add(item);
                    another.notifyDataSetChanged();
                }
            }
        }
        item.put("index", index);
        data.add(item);
        ChatIndex chatIndex = new ChatIndex(index, data.size() - 1);
        // For unread incoming photos, the path goes onto the ChatIndex so that getUnloadedImages
        // and loadMoreData can report it for download.
        if (isUnread && !isOutbox) {
            chatIndex.setImagePath(txt);
        }
        indexes.put(chatIndex, item);
        this.notifyDataSetChanged();
        return chatIndex;
    }

    /**
     * Outgoing voice only. The database row text gets the "Voice_msg:" prefix that addNewMessage
     * looks for, and peaks, path and duration are stored separately. No "id" is set, and getView's
     * play button needs a non-null id.
     */
    public synchronized ChatIndex addNewVoiceMessage(File file, String txt, int[] peaks, int duration, long time, boolean hasTimer) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("txt", txt);
        item.put("time", time);
        item.put("hasTimer", hasTimer);
        item.put("duration", duration);
        item.put("peaks", peaks);
        item.put("localPath", file.getAbsolutePath());
        item.put("type", MessageType.OUT_VOICE);
        item.put("deliv", DeliveryState.NOT_DELIVERED);

        long dbIndex = -1;
        if (existsInDB) {
            dbIndex = db.addNewMessage(false, DeliveryState.NOT_DELIVERED, true, "Voice_msg:" + txt, time, oppGuid, false, null, hasTimer, null);
            db.setVoicePeaks(dbIndex, peaks, file.getAbsolutePath(), duration, true);

            ChatListAdapter another = ChatService.getAdapter(oppGuid);
            if (another != null) {
                if (another != this) {
                    another.data.add(item);
                    another.notifyDataSetChanged();
                }
            }
        }
        item.put("index", dbIndex);
        data.add(item);
        ChatIndex chatIndex = new ChatIndex(dbIndex, data.size() - 1);
        indexes.put(chatIndex, item);
        this.notifyDataSetChanged();
        return chatIndex;
    }

    /**
     * Classifies the text into a MessageType. Outgoing text is a sticker, coins when
     * Utils.getCoins parses it, or plain text. Incoming prefixes are checked in order: voice, then
     * the two VIP prefixes, which apply only from the bot guid, then sticker, coins and plain
     * text. For example, incoming "Voice_msg:abc" becomes IN_VOICE with txt "abc".
     */
    public synchronized ChatIndex addNewMessage(boolean isSticker, boolean isDelivered, boolean isOutbox, String txt, long time, boolean isUnread, Long msg_id, boolean hasTimer, Long timer) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("txt", txt);
        item.put("time", time);
        item.put("expires", timer);
        item.put("hasTimer", hasTimer);
        item.put("id", msg_id);
        if (isOutbox) {
            if (isSticker) {
                item.put("type", MessageType.OUT_STICKER);
            } else {
                if (Utils.getCoins(txt) != null) {
                    item.put("type", MessageType.OUT_COINS);
                } else {
                    item.put("type", MessageType.OUT_MSG);
                }
            }
        } else {
            if (txt.startsWith("Voice_msg:")) {
                // In the random chat, incoming voice rows get a local sequential id from
                // voiceMsgIdCounter (0, 1, 2...) in place of msg_id. The play button refuses to
                // start without an id.
                if (isRandomChatAdapter()) {
                    item.put("id", voiceMsgIdCounter++);
                }
                item.put("type", isOutbox ? MessageType.OUT_VOICE : MessageType.IN_VOICE);
                // Only the map's txt loses the voice prefix; the database still receives the full
                // text. The VIP branches below reassign txt itself, so the stripped text is what
                // gets stored for them.
                item.put("txt", txt.replaceFirst("Voice_msg:", ""));
            } else if (txt.startsWith("Vip_promotion:") && ChatCore.BOT_GUID.equals(oppGuid)) {
                txt = txt.replaceFirst("Vip_promotion:", "");
                item.put("type", MessageType.IN_VIP_PROMO);
                item.put("txt", txt);
            } else if (txt.startsWith("Extend_vip:") && ChatCore.BOT_GUID.equals(oppGuid)) {
                txt = txt.replaceFirst("Extend_vip:", "");
                item.put("type", MessageType.IN_EXTEND_VIP);
                item.put("txt", txt);
            } else if (isSticker) {
                item.put("imgState", ImageState.DOWNLOADED);
                item.put("type", MessageType.IN_STICKER);
            } else {
                if (Utils.getCoins(txt) != null) {
                    item.put("type", MessageType.IN_COINS);
                } else {
                    item.put("type", MessageType.IN_MSG);
                }
            }
        }
        // Saved both in the map and in the database row.
        DeliveryState deliv = isDelivered ? DeliveryState.DELIVERED : DeliveryState.NOT_DELIVERED;
        item.put("deliv", deliv);

        long index = -1;
        // Same database write and mirroring into the other adapter as in addNewImage.
        if (existsInDB) {
            index = db.addNewMessage(isSticker, deliv, isOutbox, txt, time, oppGuid, isUnread, msg_id, hasTimer, timer);

            ChatListAdapter another = ChatService.getAdapter(oppGuid);
            if (another != null) {
                if (another != this) {
                    another.data.add(item);
                    another.notifyDataSetChanged();
                }
            }
        }
        item.put("index", index);
        data.add(item);
        ChatIndex chatIndex = new ChatIndex(index, data.size() - 1);
        indexes.put(chatIndex, item);
        this.notifyDataSetChanged();

        return chatIndex;
    }

    /**
     * Non-sticker shorthand for the method above.
     */
    public synchronized ChatIndex addNewMessage(boolean isDelivered, boolean isOutbox, String txt, long time, boolean isUnread, Long msg_id, boolean hasTimer, Long timer) {
        return addNewMessage(false, isDelivered, isOutbox, txt, time, isUnread, msg_id, hasTimer, timer);
    }

    /**
     * The cached bitmaps are dropped too, because they are keyed by positions that no longer
     * exist.
     */
    public synchronized void clearData() {
        frRequests.clear();
        data.clear();
        this.notifyDataSetChanged();
        cache.clear();
    }

    @Override
    public synchronized int getCount() {
        return data.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        log.v("Size: %d, Index: %d", data.size(), position);
        return data.get(position);
    }

    synchronized Map<String, Object> getDataItem(int position) {
        log.v("Size: %d, Index: %d", data.size(), position);
        return data.get(position);
    }

    public String getGuid() {
        return oppGuid;
    }

    /**
     * The id is the position, so it changes when rows are inserted above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns how many rows the database added. For example, with 30 rows before and 60 after, it
     * returns 30 and queues a download for each new ChatIndex that has a live image path. When the
     * database is exhausted it asks the server instead and returns 0 at once.
     */
    public synchronized int loadMoreData() {
        int dataSize = data.size();
        if (lastMsgId != null) {
            // Keeps the cursor before it can be replaced with null, so that syncIds can bring it
            // back.
            lastNonZeroMsgId = lastMsgId;
            Map<ChatIndex, Map<String, Object>> newIndexes = new HashMap<ChatIndex, Map<String, Object>>();
            lastMsgId = db.loadData(data, oppGuid, newIndexes, lastMsgId);
            indexes.putAll(newIndexes);
            for (Map.Entry<ChatIndex, Map<String, Object>> entry : newIndexes.entrySet()) {
                ChatIndex index = entry.getKey();
                String localPath = index.getImagePath();
                if (localPath == null || localPath.startsWith(DELETED_IMG_URL)) {
                    continue;
                }
                ChatService.getInstanse().startImageLoading(index, localPath, oppGuid);
            }
            int newDataSize = data.size();
            int elemAdded = newDataSize - dataSize;
            log.d("Loaded %d messages from DB", elemAdded);
            return elemAdded;
        } else {
            // logFlag makes the top-reached message log only once.
            if ((isHistoryTopReached)) {
                if (logFlag) {
                    log.d("All entries already loaded for guid %s", oppGuid);
                    logFlag = false;
                }
                return 0;
            } else {
                log.d("Fetching history from server for guid %s", oppGuid);
                // Offset is the current row count; the tag is built from the last non-null cursor.
                ChatService.getInstanse().getMessages(data.size(), oppGuid, "no_db_data_" + lastNonZeroMsgId);
                return 0;
            }

        }
    }

    /**
     * Restores the database cursor so the next loadMoreData reads from the database again, and
     * records whether the server reported that no older history exists.
     */
    public synchronized void syncIds(boolean isNull) {
        log.d("New history messages received!");
        lastMsgId = lastNonZeroMsgId;
        isHistoryTopReached = isNull;
    }

    /**
     * Returns null past the end of the list and for every type other than plain text, coins
     * included.
     */
    public synchronized String getTextAtPosition(int position) {
        if (position >= data.size()) {
            return null;
        }
        Map<String, Object> one = data.get(position);
        MessageType t = (MessageType) one.get("type");
        if (t == MessageType.OUT_MSG || t == MessageType.IN_MSG) {
            return (String) one.get("txt");
        }
        return null;
    }

    /**
     * Collects unsent OUT_MSG, OUT_PICTURE and OUT_STICKER rows with ratio, txt and a ChatIndex
     * built from the stored "index" and the current position. The cast unboxes "index", so each
     * such row must carry it.
     */
    public List<Map<String, Object>> getUndeliveredMessages() {
        List<Map<String, Object>> dataMessagesList = new LinkedList<>();
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> msg = data.get(i);
            DeliveryState state = (DeliveryState) msg.get("deliv");
            if (state == DeliveryState.NOT_DELIVERED) {
                MessageType mType = (MessageType) msg.get("type");
                if (mType == MessageType.OUT_MSG || mType == MessageType.OUT_PICTURE || mType == MessageType.OUT_STICKER) {
                    long index = (long) msg.get("index");
                    ChatIndex chatIndex = new ChatIndex(index, i);
                    Map<String, Object> map = new HashMap<>();
                    map.put("ratio", msg.get("ratio"));
                    map.put("txt", msg.get("txt"));
                    map.put("chatIndex", chatIndex);
                    dataMessagesList.add(map);
                }
            }
        }
        return dataMessagesList;
    }

    /**
     * ChatIndex keys that still carry an image path, meaning photos not yet loaded.
     */
    public Set<ChatIndex> getUnloadedImages() {
        Set<ChatIndex> set = new HashSet<>();
        for (ChatIndex index : indexes.keySet()) {
            if (index.getImagePath() != null) {
                set.add(index);
            }
        }
        return set;
    }

    /**
     * The row's tag is the enum name, which getView reads back to decide whether a recycled view
     * fits. Every type getView renders needs its own case here.
     */
    private View createView(ViewGroup parent, MessageType type, LayoutInflater inflater) {
        View rowView = null;
        switch (type) {
            case IN_MSG:
                rowView = inflater.inflate(R.layout.item_in_msg, parent, false);
                break;
            case OUT_MSG:
                rowView = inflater.inflate(R.layout.item_out_msg, parent, false);
                break;
            case AUTH_REQUEST_IN:
                rowView = inflater.inflate(R.layout.item_auth_req_in, parent, false);
                break;
            case AUTH_REQUEST_OUT:
                rowView = inflater.inflate(R.layout.item_auth_req_out, parent, false);
                break;
            case AUTH_REQUEST_ACCEPTED:
                rowView = inflater.inflate(R.layout.item_auth_req_acc, parent, false);
                break;
            case AUTH_REQUEST_DECLINED:
                rowView = inflater.inflate(R.layout.item_auth_req_decl, parent, false);
                break;
            case START_MSG:
                rowView = inflater.inflate(R.layout.item_start_msg, parent, false);
                break;
            case IN_PICTURE:
            case IN_PICTURE_SAVED:
                rowView = inflater.inflate(R.layout.item_in_picture, parent, false);
                break;
            case OUT_PICTURE:
            case OUT_PICTURE_SAVED:
                rowView = inflater.inflate(R.layout.item_out_picture, parent, false);
                break;
            case IN_STICKER:
                rowView = inflater.inflate(R.layout.item_in_sticker, parent, false);
                break;
            case OUT_STICKER:
                rowView = inflater.inflate(R.layout.item_out_sticker, parent, false);
                break;
            case IN_COINS:
                rowView = inflater.inflate(R.layout.item_in_coins, parent, false);
                break;
            case OUT_COINS:
                rowView = inflater.inflate(R.layout.item_out_coins, parent, false);
                break;
            case OUT_VOICE:
                rowView = inflater.inflate(R.layout.item_out_voice, parent, false);
                break;
            case IN_VOICE:
                rowView = inflater.inflate(R.layout.item_in_voice, parent, false);
                break;
            case IN_EXTEND_VIP:
                rowView = inflater.inflate(R.layout.item_in_extend_vip, parent, false);
                break;
            case IN_VIP_PROMO:
                rowView = inflater.inflate(R.layout.item_in_vip_promo, parent, false);
                break;
        }
        rowView.setTag(type.toString());
        return rowView;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;
        // This local "data" is the row's map and shadows the field; ChatListAdapter.this.data is
        // the list.
        final Map<String, Object> data = this.data.get(position);
        MessageType messageType = (MessageType) data.get("type");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (convertView == null) {
            rowView = createView(parent, messageType, inflater);
        } else {
            if (messageType != MessageType.valueOf((String) rowView.getTag())) {
                rowView = createView(parent, messageType, inflater);
            }
        }

        // Clears any click listener left on a recycled row; coin rows set it again below.
        rowView.setOnClickListener(null);

        Boolean canScroll = (Boolean) data.get(KEY_SCROLL_POSSIBLE);
        final String txt = (String) data.get("txt");
        // Unboxed without a check, so every row needs "time".
        Date time = new Date((long) data.get("time"));
        final DeliveryState state = (DeliveryState) data.get("deliv");
        final String localPath = (String) data.get("localPath");

        // "timer" is the moment in milliseconds when putLoadedImage stored a photo; it starts the
        // ten-second view window. It is a different key from "expires".
        final Long timer = (Long) data.get("timer");

        ImageState imstate = (ImageState) data.get("imgState");

        // The deleted marker forces DELETED_BY_TIMER whatever the stored state is; the saved-photo
        // branches handle that state.
        if (DELETED_IMG_URL.equals(txt)) {
            imstate = ImageState.DELETED_BY_TIMER;
        }

        final Bitmap bitmap = (Bitmap) data.get("bmp");

        final TextView textMsgIn = (TextView) rowView.findViewById(R.id.textMsgIn);
        final TextView msgTimeIn = (TextView) rowView.findViewById(R.id.msgTimeIn);
        final TextView textMsgOut = (TextView) rowView.findViewById(R.id.textMsgOut);
        final TextView msgTimeOut = (TextView) rowView.findViewById(R.id.msgTimeOut);
        final ImageView msgStatus = (ImageView) rowView.findViewById(R.id.msgStatus);
        TextView msgId = (TextView) rowView.findViewById(R.id.msgId);
        View emptyView = rowView.findViewById(R.id.emptyView);
        ImageView imageIn = (ImageView) rowView.findViewById(R.id.imageIn);
        TextView imgTimeIn = (TextView) rowView.findViewById(R.id.imgTimeIn);
        TextView regMessage = (TextView) rowView.findViewById(R.id.regMessage);
        TextView imgTimerIn = (TextView) rowView.findViewById(R.id.imgTimerIn);
        ProgressBar progressInImage = (ProgressBar) rowView.findViewById(R.id.progressInImage);
        TextView imageInRemoved = (TextView) rowView.findViewById(R.id.imageInRemoved);
        ImageView imageOut = (ImageView) rowView.findViewById(R.id.imageOut);
        TextView imgTimeOut = (TextView) rowView.findViewById(R.id.imgTimeOut);
        TextView imgTimerOut = (TextView) rowView.findViewById(R.id.imgTimerOut);
        ProgressBar progressOutImage = (ProgressBar) rowView.findViewById(R.id.progressOutImage);
        TextView imageOutRemoved = (TextView) rowView.findViewById(R.id.imageOutRemoved);
        ImageView imgStatus = (ImageView) rowView.findViewById(R.id.imgStatus);
        ViewGroup startMsg = rowView.findViewById(R.id.startMsg);
        TextView friendshipReqInText = (TextView) rowView.findViewById(R.id.friendshipReqInText);
        TextView friendshipAcceptedText = (TextView) rowView.findViewById(R.id.friendshipAcceptedText);
        TextView authReqOutText = (TextView) rowView.findViewById(R.id.authReqOutText);
        Button acceptButton = (Button) rowView.findViewById(R.id.accept);
        Button declineButton = (Button) rowView.findViewById(R.id.decline);
        final Long messageId = (Long) data.get("id");
        // A debug preference that shows the message id under rows whose layout has that view.
        if(msgId != null){
            if(pref.getBoolean("SHOW_MSG_ID", false)){
                msgId.setText("id:" + messageId);
                msgId.setVisibility(View.VISIBLE);
            }else {
                msgId.setVisibility(View.GONE);
            }
        }

        ChatService instanse = ChatService.getInstanse();
        switch (messageType) {
            case IN_MSG:
            case IN_COINS:
                // Lets links inside the message text respond to taps.
                textMsgIn.setMovementMethod(LinkMovementMethod.getInstance());
                if (messageType == MessageType.IN_COINS) {
                    Integer coins = Utils.getCoins(txt);
                    if (coins != null) {
                        rowView.setOnClickListener(v -> Utils.showCoinsHint(v.getContext(), true, coins));
                        textMsgIn.setText(coins.toString());
                    }
                } else {
                    textMsgIn.setText(txt);
                }
                msgTimeIn.setText(formatter.format(time));
                break;
            case OUT_MSG:
            case OUT_COINS:
                textMsgOut.setMovementMethod(LinkMovementMethod.getInstance());
                if (messageType == MessageType.OUT_COINS) {
                    Integer coins = Utils.getCoins(txt);
                    if (coins != null) {
                        textMsgOut.setText(coins.toString());
                    }
                } else {
                    textMsgOut.setText(txt);
                }
                msgTimeOut.setText(formatter.format(time));
                switch (state) {
                    case DELIVERED:
                        msgStatus.setImageResource(R.drawable.ic_checked);
                        break;
                    case NOT_DELIVERED:
                        msgStatus.setImageResource(R.drawable.msg_clock);
                        break;
                    case READED:
                        msgStatus.setImageResource(R.drawable.ic_double_checked);
                        break;
                }
                // First bind of an outgoing text row. After 200 ms, if this row is last or is the
                // last visible one, the list jumps to the end. For example, with 10 rows, position
                // 9 gives lastIndex 9 and the list scrolls. The flag is then false, so later binds
                // skip this.
                if (canScroll == null) {
                    parent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int lastIndex = ChatListAdapter.this.data.size() - 1;
                            data.put(KEY_SCROLL_POSSIBLE, false);
                            ListView list = (ListView) parent;
                            int lastVisible = list.getLastVisiblePosition();
                            if (lastIndex == position || lastVisible == position) {
                                log.v("[OUT_MSG] Scroll to last position %d lastVisiblePosition %d", lastIndex, lastVisible);
                                list.setSelection(lastIndex);
                            }
                        }
                    }, 200);
                }
                break;
            case AUTH_REQUEST_IN:
                friendshipReqInText.setText(context.getString(R.string.friendshipReqIn, txt));
                if (state == DeliveryState.DELIVERED || state == DeliveryState.READED) {
                    acceptButton.setEnabled(false);
                    declineButton.setEnabled(false);
                } else if (state == DeliveryState.NOT_DELIVERED) {
                    acceptButton.setEnabled(true);
                    declineButton.setEnabled(true);
                }
                // The listener is used once and then cleared, so a second tap on either button
                // does nothing.
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (authListener != null) {
                            authListener.onUserDecided(true);
                            authListener = null;
                        }
                    }
                });
                declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (authListener != null) {
                            authListener.onUserDecided(false);
                            authListener = null;
                        }
                    }
                });
                break;
            case AUTH_REQUEST_OUT:
                authReqOutText.setText(R.string.friendshipReqOut);
                break;
            case AUTH_REQUEST_ACCEPTED:
                friendshipAcceptedText.setText(context.getString(R.string.friendshipAccepted, txt));
                break;
            case AUTH_REQUEST_DECLINED:
                break;
            case START_MSG:
                if (state == DeliveryState.DELIVERED) {
                    startMsg.setVisibility(View.GONE);
                } else {
                    startMsg.setVisibility(View.VISIBLE);
                }
                break;
            case IN_PICTURE:
                // Guests see a blurred preview when cloaking is on
                final boolean cloaking = ChatService.getInstanse().cloaking.getValue() && (!ChatService.getInstanse().isUserLoggined.getValue());
                imgTimeIn.setText(formatter.format(time));
                ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();

                // Rows loaded from the database are shown as DOWNLOADED, so they reach the
                // ten-second check below.
                if (createdFromDb) {
                    imstate = ImageState.DOWNLOADED;
                }
                regMessage.setVisibility(View.GONE);
                switch (imstate) {
                    case ERROR:
                        imgTimerIn.setVisibility(View.GONE);
                        progressInImage.setVisibility(View.GONE);
                        imageIn.setVisibility(View.GONE);
                        imageInRemoved.setVisibility(View.VISIBLE);
                        imageInRemoved.setText(R.string.photoError);
                        layoutParams = emptyView.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        emptyView.setLayoutParams(layoutParams);
                        break;
                    case DOWNLOADED:
                        if (cloaking) {
                            regMessage.setVisibility(View.VISIBLE);
                        }
                        imgTimerIn.setVisibility(View.VISIBLE);
                        // Elapsed time since download, measured against a ten-second window. With
                        // timer four seconds ago, elapsed is 4000 and the photo shows. With
                        // createdFromDb or a null timer, elapsed is measured from zero, so it
                        // equals the epoch time in milliseconds, which is far above 10000, and the
                        // row shows as removed.
                        long millis = System.currentTimeMillis();
                        long timerDuration = 0;
                        if (createdFromDb || timer == null) {
                            timerDuration = millis - timerDuration;
                        } else {
                            timerDuration = millis - timer;
                        }
                        if (timerDuration > 10000) {
                            imageIn.setVisibility(View.GONE);
                            imageInRemoved.setVisibility(View.VISIBLE);
                            imageIn.setImageDrawable(null);
                            imageIn.setTag(null);
                            imgTimerIn.setVisibility(View.INVISIBLE);
                            imageInRemoved.setText(R.string.photoRemoved);
                            regMessage.setVisibility(View.GONE);
                            // Returns early: the decode entry is dropped and the countdown text
                            // below is skipped.
                            threads.remove(position);
                            progressInImage.setVisibility(View.GONE);
                            layoutParams = emptyView.getLayoutParams();
                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            emptyView.setLayoutParams(layoutParams);
                            return rowView;
                        } else {
                            imageIn.setVisibility(View.VISIBLE);
                            imageInRemoved.setVisibility(View.INVISIBLE);
                        }

                        imgTimerIn.setVisibility(View.VISIBLE);
                        Runnable thisThread = threads.get(position);
                        Object imageTag = imageIn.getTag();
                        // Reapplies the height saved after the first draw, so the row is the right
                        // size before the bitmap is set.
                        if (data.containsKey(KEY_IMG_HEIGHT)) {
                            layoutParams = emptyView.getLayoutParams();
                            Integer height = (Integer) data.get(KEY_IMG_HEIGHT);
                            layoutParams.height = height;
                            emptyView.setLayoutParams(layoutParams);
                        }
                        log.d("tag = %d position = %d thread = %s", imageTag, position, thisThread);
                        // Nothing is reloaded when the view is already tagged with this position
                        // or a decode for the position is pending.
                        if (imageTag != null && (imageTag.equals(position) || thisThread != null)) {
                            log.v("Image %d is ok! ", position);
                        } else {
                            // Cache path: binds at once and tags the view with the position, so
                            // the next bind takes the branch above.
                            SoftReference<Bitmap> reference = cache.get(position);
                            Bitmap bmp = null;
                            if ((reference != null)) {
                                bmp = reference.get();
                            }
                            if (bmp != null) {
                                log.d("Image %d loaded from cache", position);
                                imageIn.setImageBitmap(bmp);
                                Bitmap finalBmp1 = bmp;
                                // With cloaking on, the tap is ignored, so the blurred preview
                                // cannot be opened full size.
                                imageIn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (photoClickListener != null) {
                                            if (cloaking) {
                                                return;
                                            }
                                            photoClickListener.onPhotoClick(finalBmp1, timer, 10000);
                                        }
                                    }
                                });
                                imageIn.setTag(position);
                                progressInImage.setVisibility(View.GONE);
                            } else {
                                final String msgString = txt;
                                // Runs on the pool: decodes the file named by "txt", blurs it when
                                // cloaking is on, caches it, then posts the view updates to the
                                // Handler thread.
                                Runnable operation = new Runnable() {
                                    @Override
                                    public void run() {

                                        log.d("Try to load file %s", msgString);
                                        Bitmap tmpbmp;
                                        if (cloaking) {
                                            tmpbmp = blur(context, BitmapFactory.decodeFile(msgString));
                                        } else {
                                            tmpbmp = BitmapFactory.decodeFile(msgString);
                                        }
                                        // The cache is a concurrent map written from pool threads.
                                        // When cloaking is on, the blurred version is stored, so
                                        // later hits stay blurred too.
                                        cache.put(position, new SoftReference<>(tmpbmp));
                                        final Bitmap finalBmp = tmpbmp;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                imageIn.setImageBitmap(finalBmp);
                                                imageIn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (photoClickListener != null) {
                                                            if (cloaking) {
                                                                return;
                                                            }
                                                            photoClickListener.onPhotoClick(finalBmp, timer, 10000);
                                                        }
                                                    }
                                                });
                                                imageIn.setTag(position);

                                                // The decode for this position is done, so later
                                                // binds can fall back to the cache.
                                                threads.remove(position);
                                                // Runs once after layout: the listener removes
                                                // itself first, then saves the measured size unless
                                                // either side is 0.
                                                imageIn.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                    @Override
                                                    public boolean onPreDraw() {

                                                        imageIn.getViewTreeObserver().removeOnPreDrawListener(this);

                                                        int height = imageIn.getMeasuredHeight();
                                                        int width = imageIn.getMeasuredWidth();
                                                        if (height != 0 && width != 0) {
                                                            data.put(KEY_IMG_HEIGHT, height);
                                                            data.put(KEY_IMG_WIDTH, width);
                                                            log.w("#SAVE SIZE# Height: " + height + " Width: " + width + " position " + position);
                                                        }
                                                        return true;
                                                    }
                                                });
                                                progressInImage.setVisibility(View.GONE);
                                                // Same one-time scroll as for outgoing text, posted
                                                // without delay once the photo is bound.
                                                if (canScroll == null) {
                                                    parent.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            int lastIndex = ChatListAdapter.this.data.size() - 1;
                                                            data.put(KEY_SCROLL_POSSIBLE, false);
                                                            ListView list = (ListView) parent;
                                                            int lastVisible = list.getLastVisiblePosition();
                                                            if (lastIndex == position || lastVisible == position) {
                                                                log.v("Scroll to last position %d lastVisiblePosition %d", lastIndex, lastVisible);
                                                                list.setSelection(lastIndex);
                                                            }
                                                            log.d("Sizes saved! width: %d height: %d", finalBmp.getWidth(), finalBmp.getHeight());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                };
                                threads.put(position, operation);
                                executer.submit(operation);
                            }
                        }

                        // Whole seconds left in the window. For example, 4300 ms elapsed gives 4,
                        // and the label shows 6.
                        int timerValue = (int) (timerDuration / 1000);
                        int result = 10 - timerValue;
                        imgTimerIn.setText(Integer.toString(result));
                        break;
                    case LOADING_IN_PROGRESS:
                        imageInRemoved.setVisibility(View.GONE);
                        progressInImage.setVisibility(View.VISIBLE);
                        imageIn.setVisibility(View.INVISIBLE);
                        imgTimerIn.setVisibility(View.GONE);
                        layoutParams = emptyView.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        emptyView.setLayoutParams(layoutParams);
                        break;
                }
                break;
            // Uses the bitmap kept under "bmp", which only outgoing photos added with a bitmap
            // carry.
            case OUT_PICTURE:
                imgTimeOut.setText(formatter.format(time));
                switch (state) {
                    case DELIVERED:
                        imgStatus.setImageResource(R.drawable.ic_checked_white);
                        break;
                    case NOT_DELIVERED:
                        imgStatus.setImageResource(R.drawable.msg_clock_white);
                        break;
                    case READED:
                        imgStatus.setImageResource(R.drawable.ic_double_checked_white);
                        break;
                }
                if (createdFromDb) {
                    imstate = ImageState.DOWNLOADED;
                }
                switch (imstate) {
                    case ERROR:
                        imgTimerOut.setVisibility(View.GONE);
                        progressOutImage.setVisibility(View.GONE);
                        imageOut.setVisibility(View.GONE);
                        imageOutRemoved.setVisibility(View.VISIBLE);
                        imageOutRemoved.setText(R.string.photoError);
                        break;
                    case DOWNLOADED:
                        progressOutImage.setVisibility(View.GONE);
                        imgTimerOut.setVisibility(View.VISIBLE);
                        long millis2 = System.currentTimeMillis();
                        long duration2 = 0;
                        if (createdFromDb || timer == null) {
                            duration2 = millis2 - duration2;
                        } else {
                            duration2 = millis2 - timer;
                        }
                        // Same ten-second rule as for incoming photos, but without an early return
                        // or a cache.
                        if (duration2 > 10000) {
                            imageOut.setVisibility(View.GONE);
                            imageOutRemoved.setVisibility(View.VISIBLE);
                            imageOut.setImageDrawable(null);
                            imgTimerOut.setVisibility(View.INVISIBLE);
                            imageOutRemoved.setText(R.string.photoRemoved);
                        } else {
                            imageOut.setVisibility(View.VISIBLE);
                            imageOutRemoved.setVisibility(View.INVISIBLE);
                            imgTimerOut.setVisibility(View.VISIBLE);
                            imageOut.setImageBitmap(bitmap);
                            imageOut.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (photoClickListener != null) {
                                        photoClickListener.onPhotoClick(bitmap, timer, 10000);
                                    }
                                }
                            });
                            int timerValue2 = (int) (duration2 / 1000);
                            int result2 = 10 - timerValue2;
                            imgTimerOut.setText(Integer.toString(result2));
                        }
                        break;
                    case LOADING_IN_PROGRESS:
                        imageOutRemoved.setVisibility(View.GONE);
                        progressOutImage.setVisibility(View.VISIBLE);
                        imageOut.setImageBitmap(bitmap);
                        imageOut.setVisibility(View.VISIBLE);
                        imgTimerOut.setVisibility(View.GONE);
                        break;
                }
                break;
            // "photoexpires" is in seconds, because it is compared with currentTimeMillis divided
            // by 1000. For example, an expiry 30 s ahead shows 30; at 0 or below the label stays
            // hidden.
            case OUT_PICTURE_SAVED:
                switch (state) {
                    case DELIVERED:
                        imgStatus.setImageResource(R.drawable.ic_checked_white);
                        break;
                    case NOT_DELIVERED:
                        imgStatus.setImageResource(R.drawable.msg_clock_white);
                        break;
                    case READED:
                        imgStatus.setImageResource(R.drawable.ic_double_checked_white);
                        break;
                }
                imgTimeOut.setText(formatter.format(time));
                imgTimerOut.setVisibility(View.GONE);
                Long photoexpires = (Long) data.get("photoexpires");
                if (photoexpires != null) {
                    long millis_ms = System.currentTimeMillis();
                    long millis = millis_ms / 1000;
                    long ttl = photoexpires - millis;
                    if (ttl > 0) {
                        imgTimerOut.setText(Long.toString(ttl));
                        imgTimerOut.setVisibility(View.VISIBLE);
                    }
                }
                switch (imstate) {
                    case ERROR:
                        progressOutImage.setVisibility(View.GONE);
                        imageOut.setVisibility(View.GONE);
                        imageOutRemoved.setVisibility(View.VISIBLE);
                        imageOutRemoved.setText(R.string.photoError);
                        break;
                    case LOADING_IN_PROGRESS:
                        imageOutRemoved.setVisibility(View.GONE);
                        progressOutImage.setVisibility(View.VISIBLE);
                        imageOut.setVisibility(View.INVISIBLE);
                        break;
                    case DELETED_BY_TIMER:
                        progressOutImage.setVisibility(View.GONE);
                        imageOut.setVisibility(View.GONE);
                        imageOutRemoved.setVisibility(View.VISIBLE);
                        imageOutRemoved.setText(R.string.photoRemoved);
                        break;
                    case DOWNLOADED:
                        progressOutImage.setVisibility(View.GONE);
                        imageOut.setVisibility(View.VISIBLE);
                        // Prefers the stored local path and falls back to "txt".
                        String absolutePath = txt;
                        if (localPath != null) {
                            absolutePath = localPath;
                        }
                        // Decoded on the calling thread at every bind; there is no cache for saved
                        // photos.
                        final Bitmap imgBitmap = BitmapFactory.decodeFile(absolutePath);
                        imageOut.setImageBitmap(imgBitmap);
                        imageOut.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (photoClickListener != null) {
                                    Long photoexpires = (Long) data.get("photoexpires");
                                    // Passes the expiry in milliseconds moved back by one
                                    // lifetime, together with the lifetime as the window, or -1
                                    // when no expiry is set. For example, an expiry of 1000 s with
                                    // a lifetime of 10 gives 990000.
                                    Long viewTime = photoexpires == null ? -1 : photoexpires * 1000 - ChatService.IMAGE_MESSAGE_LIFETIME * 1000;
                                    photoClickListener.onPhotoClick(imgBitmap, viewTime, (int) (ChatService.IMAGE_MESSAGE_LIFETIME * 1000));
                                }
                            }
                        });
                }
                break;
            // Same layout and expiry label as outgoing saved photos, but the file always comes
            // from localPath.
            case IN_PICTURE_SAVED:
                imgTimeIn.setText(formatter.format(time));
                imgTimerIn.setVisibility(View.GONE);
                photoexpires = (Long) data.get("photoexpires");
                if (photoexpires != null) {
                    long millis_ms = System.currentTimeMillis();
                    long millis = millis_ms / 1000;
                    long ttl = photoexpires - millis;
                    if (ttl > 0) {
                        imgTimerIn.setText(Long.toString(ttl));
                        imgTimerIn.setVisibility(View.VISIBLE);
                    }
                }
                switch (imstate) {
                    case ERROR:
                        progressInImage.setVisibility(View.GONE);
                        imageIn.setVisibility(View.GONE);
                        imageInRemoved.setVisibility(View.VISIBLE);
                        imageInRemoved.setText(R.string.photoError);
                        break;
                    case LOADING_IN_PROGRESS:
                        imageInRemoved.setVisibility(View.GONE);
                        progressInImage.setVisibility(View.VISIBLE);
                        imageIn.setVisibility(View.INVISIBLE);
                        break;
                    case DELETED_BY_TIMER:
                        progressInImage.setVisibility(View.GONE);
                        imageIn.setVisibility(View.GONE);
                        imageInRemoved.setVisibility(View.VISIBLE);
                        imageInRemoved.setText(R.string.photoRemoved);
                        break;
                    case DOWNLOADED:
                        progressInImage.setVisibility(View.GONE);
                        imageIn.setVisibility(View.VISIBLE);
                        final Bitmap imgBitmap = BitmapFactory.decodeFile(localPath);
                        imageIn.setImageBitmap(imgBitmap);
                        imageIn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (photoClickListener != null) {
                                    Long photoexpires = (Long) data.get("photoexpires");
                                    Long viewTime = photoexpires == null ? -1 : photoexpires * 1000 - ChatService.IMAGE_MESSAGE_LIFETIME * 1000;
                                    photoClickListener.onPhotoClick(imgBitmap, viewTime, (int) (ChatService.IMAGE_MESSAGE_LIFETIME * 1000));
                                }
                            }
                        });
                }
                break;
            case IN_STICKER:
                imgTimeIn.setText(formatter.format(time));
                // The raw text is parsed into a group id and a sticker id, ChatCore builds the URL
                // from them, and Glide loads it into the image.
                Sticker sticker = Sticker.parseRawString(txt);
                String uri = ChatCore.getStickerUrl(sticker.getGroupId(), sticker.getId());
                Glide.with(rowView).load(uri).into(imageIn);
                progressInImage.setVisibility(View.GONE);
                break;
            case OUT_STICKER:
                imgTimeOut.setText(formatter.format(time));
                progressOutImage.setVisibility(View.GONE);
                switch (state) {
                    case DELIVERED:
                        imgStatus.setImageResource(R.drawable.ic_checked_white);
                        break;
                    case NOT_DELIVERED:
                        imgStatus.setImageResource(R.drawable.msg_clock_white);
                        break;
                    case READED:
                        imgStatus.setImageResource(R.drawable.ic_double_checked_white);
                        break;
                }
                sticker = Sticker.parseRawString(txt);
                uri = ChatCore.getStickerUrl(sticker.getGroupId(), sticker.getId());
                Glide.with(rowView).load(uri).into(imageOut);
                progressOutImage.setVisibility(View.GONE);
                break;
            case OUT_VOICE:
            case IN_VOICE:
                WaveformSeekBar waveformSeekBar = rowView.findViewById(R.id.waveformSeekBar);
                // dummyTouch swallows every touch, so the waveform only shows progress and cannot
                // be dragged.
                waveformSeekBar.setOnTouchListener(dummyTouch);
                CheckableView playPause = rowView.findViewById(R.id.playPause);
                TextView timeView = rowView.findViewById(R.id.duration);
                View loadingBlock = rowView.findViewById(R.id.loadingBlock);
                loadingBlock.setVisibility(View.GONE);

                View errorBlock = rowView.findViewById(R.id.errorBlock);
                errorBlock.setVisibility(View.GONE);

                View waveBlock = rowView.findViewById(R.id.waveBlock);
                waveBlock.setVisibility(View.GONE);
                // A local file means the audio is on disk. The stored duration is in milliseconds;
                // for example, 75000 prints as 01:15.
                if (localPath != null) {
                    waveBlock.setVisibility(View.VISIBLE);
                    timeView.setText(DurationFormatUtils.formatDuration((int) data.get("duration"), "mm:ss"));
                    waveformSeekBar.setSample((int[]) data.get("peaks"));
                    // When this row's message is the one loaded in the player, its views become
                    // the current ones again after recycling, so that stopVoicePlayer resets the
                    // right ones.
                    if (voiceMsgId != null && voiceMsgId.equals(messageId)) {
                        currentVoiceSeekBar = waveformSeekBar;
                        currentVoicePlayButton = playPause;
                        if (isVoicePlaying) {
                            playPause.setChecked(true);
                        }
                    }
                    playPause.setOnClickListener((view) -> {
                        if (messageId == null) {
                            log.e("Can't start playing voice message. msgId is null!");
                        } else {
                            startStopVoicePlaying(localPath, messageId, waveformSeekBar, playPause);
                        }
                    });
                } else {
                    // A null state means no download has been tried, so a download starts from
                    // this bind. Any other state shows the error block, whose retry starts a new
                    // download and clears the state.
                    if (imstate == null) {
                        loadingBlock.setVisibility(View.VISIBLE);
                        instanse.voiceMessageService.downloadVoice(this, data);
                    } else {
                        errorBlock.setVisibility(View.VISIBLE);
                        errorBlock.setOnClickListener((view) -> {
                            log.i("Try to reload voice message");
                            instanse.voiceMessageService.downloadVoice(this, data);
                            errorBlock.setVisibility(View.GONE);
                            loadingBlock.setVisibility(View.VISIBLE);
                            data.remove("imgState");
                        });
                    }
                }
                // msgTimeOut is set without a null check, so both voice layouts must define it;
                // msgStatus is checked, so a layout may leave it out.
                msgTimeOut.setText(formatter.format(time));
                if (msgStatus != null) {
                    switch (state) {
                        case DELIVERED:
                            msgStatus.setImageResource(R.drawable.ic_checked);
                            break;
                        case NOT_DELIVERED:
                            msgStatus.setImageResource(R.drawable.msg_clock);
                            break;
                        case READED:
                            msgStatus.setImageResource(R.drawable.ic_double_checked);
                            break;
                    }
                }
                break;
            case IN_EXTEND_VIP:
                msgTimeIn.setText(formatter.format(time));
                textMsgIn.setText(txt);
                // Delegates to banListener; without a listener the tap does nothing.
                rowView.findViewById(R.id.extend_vip).setOnClickListener((view -> {
                    if (banListener != null) {
                        banListener.onExtendVipClicked();
                    }
                }));
                break;
            case IN_VIP_PROMO:
                msgTimeIn.setText(formatter.format(time));
                textMsgIn.setText(txt);
                TextView extend_vip = rowView.findViewById(R.id.extend_vip);
                // After disableVipPromo, every promo row binds with a disabled button and no
                // listener.
                if (vipPromoDisabled) {
                    extend_vip.setEnabled(false);
                    extend_vip.setOnClickListener(null);
                } else {
                    extend_vip.setEnabled(true);
                    extend_vip.setOnClickListener((view -> {
                        if (banListener != null) {
                            banListener.onExtendVipClicked();
                        }
                    }));
                }
                break;
        }
        return rowView;
    }

    /**
     * Below API 17 the input is returned unchanged. Otherwise the photo is shrunk to 40 percent
     * without filtering and blurred with ScriptIntrinsicBlur, whose radius must lie in (0, 25].
     * The smaller blurred copy is returned; for example, 1000x750 becomes 400x300.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return image;
        }

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * BITMAP_SCALE), Math.round(image.getHeight() * BITMAP_SCALE), false);
        // An output bitmap of the same size and config, which receives the blur result.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        Allocation input = Allocation.createFromBitmap(renderScript, inputBitmap);
        Allocation output = Allocation.createFromBitmap(renderScript, outputBitmap);

        script.setRadius(BLUR_RADIUS);
        script.setInput(input);
        script.forEach(output);

        output.copyTo(outputBitmap);
        // Destroying the context releases the script and allocations made in it.
        renderScript.destroy();

        return outputBitmap;
    }

    /**
     * Outgoing rows become READED and incoming rows DELIVERED, and the database row is updated
     * only when the chat exists there.
     */
    public synchronized void setMsgReaded(Map<String, Object> item, boolean isOutbox, long id, long index) {
        item.put("deliv", isOutbox ? DeliveryState.READED : DeliveryState.DELIVERED);
        if (existsInDB) {
            db.setMsgDelivered(index, isOutbox, oppGuid, id);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Moves every DELIVERED row to READED, whatever its direction. The list is not notified.
     */
    public synchronized void markAllAsReaded() {
        for (Map<String, Object> x : data) {
            if ((DeliveryState) x.get("deliv") == DeliveryState.DELIVERED) {
                x.put("deliv", DeliveryState.READED);
            }
        }
        if (existsInDB) {
            db.markAllAsReaded(oppGuid);
        }
    }

    /**
     * An id of -1 finds the row by its list position; any other id looks the ChatIndex up in
     * indexes. The id is then stored on the row, the row is marked, and the index entry is
     * dropped.
     */
    public synchronized void setMsgReaded(ChatIndex index, boolean isOutbox, long id) {
        Map<String, Object> m;
        if (id == -1) {
            m = data.get(index.listIndex);
        } else {
            m = indexes.get(index);
        }
        if (m == null) {
            log.e("Can't find entry !");
        } else {
            m.put("id", id);
            setMsgReaded(m, isOutbox, id, index.dbIndex);
            indexes.remove(index);
        }

    }

    /**
     * On success, "timer" is stamped with the current time, which starts getView's ten-second
     * window, and the path goes to localPath for saved photos or to "txt" otherwise, which is what
     * IN_PICTURE decodes. On failure the state becomes ERROR. The database call runs either way,
     * and the list is not notified.
     */
    public synchronized void putLoadedImage(Map<String, Object> item, boolean saveImg, String imgUrl, boolean isError, long index) {
        if (!isError) {
            item.put("timer", System.currentTimeMillis());
            item.put("imgState", ImageState.DOWNLOADED);
            if (saveImg) {
                item.put("localPath", imgUrl);
            } else {
                item.put("txt", imgUrl);
            }
        } else {
            item.put("imgState", ImageState.ERROR);
        }
        db.putLoadedImage(saveImg, index, imgUrl, isError);
    }

    /**
     * Looks the row up by ChatIndex and then drops that entry.
     */
    public synchronized void putLoadedImage(boolean saveImg, ChatIndex index, String imgUrl, boolean isError) {
        Map<String, Object> item = indexes.get(index);
        putLoadedImage(item, saveImg, imgUrl, isError, index.dbIndex);
        indexes.remove(index);
    }

    /**
     * A single player serves every voice row and the recording preview.
     */
    private MediaPlayer player;

    private boolean isVoicePlaying = false;
    /**
     * When playback ends, everything is reset, including the button and seek bar.
     */
    private MediaPlayer.OnCompletionListener listener = (player) -> stopVoicePlayer();

    private CheckableView currentVoicePlayButton;
    private WaveformSeekBar currentVoiceSeekBar;
    /**
     * Id of the message loaded in the player; the recording preview uses -1.
     */
    private Long voiceMsgId;
    private long voiceMsgIdCounter = 0;

    /**
     * Rebinds the preview controls when the preview is the item loaded in the player, and keeps
     * the button checked while it plays.
     */
    public void setVoicePreviewViews(CheckableView playPause, WaveformSeekBar waveformSeekBar) {
        if (voiceMsgId != null && voiceMsgId == -1) {
            currentVoicePlayButton = playPause;
            currentVoiceSeekBar = waveformSeekBar;
            if (isVoicePlaying) {
                playPause.setChecked(true);
            }
        }
    }

    /**
     * Each step checks for null, so a call with nothing loaded only resets the fields. Errors from
     * stop or release are logged, and the finally block drops the player anyway.
     */
    public void stopVoicePlayer() {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception ex) {
                log.e("Can't stop voice player ", ex);
            } finally {
                player = null;
            }
        }
        if (currentVoiceSeekBar != null) {
            currentVoiceSeekBar.setProgress(0);
            currentVoiceSeekBar = null;
        }
        if (currentVoicePlayButton != null) {
            currentVoicePlayButton.setChecked(false);
            currentVoicePlayButton = null;
        }
        voiceMsgId = null;
        isVoicePlaying = false;
    }

    /**
     * Plays only when banListener reports VIP. If playing the same id, it pauses. If playing
     * another id, it swaps views and starts the new file on a fresh player. If paused on the same
     * id, it resumes. If paused on another id, it swaps and starts. With no player, it starts one.
     * Failure to start resets everything through stopVoicePlayer.
     */
    private void startStopVoicePlaying(String filePath, long msgId, WaveformSeekBar waveformSeekBar, CheckableView playPause) {
        if (banListener != null && banListener.hasVip()) {
            if (isVoicePlaying) {
                if (Objects.equals(voiceMsgId, msgId)) {
                    playPause.setChecked(false);
                    player.pause();
                    isVoicePlaying = false;
                    log.d("Voice message %d paused", msgId);
                } else {
                    log.d("Voice message %d is playing now. Stop and play %d", voiceMsgId, msgId);
                    // Views are swapped only when current ones exist, so the new row's button is
                    // checked only after it has been bound.
                    if (currentVoiceSeekBar != null) {
                        currentVoiceSeekBar.setProgress(0);
                        currentVoiceSeekBar = waveformSeekBar;
                    }
                    if (currentVoicePlayButton != null) {
                        currentVoicePlayButton.setChecked(false);
                        currentVoicePlayButton = playPause;
                        currentVoicePlayButton.setChecked(true);
                    }
                    try {
                        player.stop();
                        player.release();
                        player = new MediaPlayer();
                        player.setDataSource(filePath);
                        // prepare is synchronous and blocks until the local file is ready to play.
                        player.prepare();
                        player.setOnCompletionListener(listener);
                        player.start();
                        voiceMsgId = msgId;
                    } catch (IOException e) {
                        log.e("Can't play voice message", e);
                        stopVoicePlayer();
                    }
                }
            } else {
                if (player != null) {
                    if (Objects.equals(voiceMsgId, msgId)) {
                        log.d("Resume paused message %d", msgId);
                        player.start();
                        isVoicePlaying = true;
                        currentVoicePlayButton.setChecked(true);
                    } else {
                        log.d("Voice message %d is paused now. Stop and play %d", voiceMsgId, msgId);
                        if (currentVoiceSeekBar != null) {
                            currentVoiceSeekBar.setProgress(0);
                            currentVoiceSeekBar = waveformSeekBar;
                        }
                        if (currentVoicePlayButton != null) {
                            currentVoicePlayButton.setChecked(false);
                            currentVoicePlayButton = playPause;
                            currentVoicePlayButton.setChecked(true);
                        }
                        try {
                            player.stop();
                            player.release();
                            player = new MediaPlayer();
                            player.setDataSource(filePath);
                            player.prepare();
                            player.setOnCompletionListener(listener);
                            player.start();
                            isVoicePlaying = true;
                            voiceMsgId = msgId;
                        } catch (IOException e) {
                            log.e("Can't play voice message", e);
                            stopVoicePlayer();
                        }
                    }
                } else {
                    try {
                        log.d("Let's play first voice message %d", msgId);
                        player = new MediaPlayer();
                        player.setDataSource(filePath);
                        player.prepare();
                        player.setOnCompletionListener(listener);
                        player.start();
                        currentVoiceSeekBar = waveformSeekBar;
                        currentVoicePlayButton = playPause;
                        currentVoicePlayButton.setChecked(true);
                        voiceMsgId = msgId;
                        isVoicePlaying = true;
                    } catch (Exception e) {
                        log.e("Can't play voice message", e);
                        stopVoicePlayer();
                    }
                }
            }
        } else {
            log.w("Can't play voice (no vip)");
        }
    }

    /**
     * Gives expiry values to rows flagged for a timer that do not have one yet, only on the side
     * matching fromMe. Outgoing types take the value when fromMe is true, incoming types
     * otherwise. An existing "photoexpires" or "expires" is never overwritten here.
     */
    public void setExpires(Long timer, Long photoTimer, boolean fromMe) {
        for (Map<String, Object> one : data) {
            Long msgId = (Long) one.get("id");
            DeliveryState dState = (DeliveryState) one.get("deliv");
            MessageType type = (MessageType) one.get("type");

            if (photoTimer != null && type == MessageType.OUT_PICTURE_SAVED || type == MessageType.IN_PICTURE_SAVED) {
                Boolean hasPhotoTimer = (Boolean) one.get("hasPhotoTimer");
                if (hasPhotoTimer == null) {
                    hasPhotoTimer = false;
                }
                Long photoexpires = (Long) one.get("photoexpires");

                if (hasPhotoTimer && photoexpires == null) {
                    if (fromMe) {
                        if (type == MessageType.OUT_PICTURE_SAVED) {
                            log.w("Set expires for %s (OUT_PICTURE_SAVED)", msgId);
                            one.put("photoexpires", photoTimer);
                        }

                    } else {
                        if (type == MessageType.IN_PICTURE_SAVED) {
                            log.w("Set expires for %s (IN_PICTURE_SAVED)", msgId);
                            one.put("photoexpires", photoTimer);
                        }
                    }
                }
            }

            Boolean hasTimer = (Boolean) one.get("hasTimer");
            if (hasTimer == null) {
                hasTimer = false;
            }

            Long expires = (Long) one.get("expires");
            // A text timer applies only when the row is flagged, a value is given and no expiry is
            // set yet.
            if (hasTimer && timer != null && expires == null) {
                if (fromMe) {
                    if (type == MessageType.OUT_MSG || type == MessageType.OUT_STICKER || type == MessageType.OUT_PICTURE_SAVED || type == MessageType.OUT_VOICE) {
                        log.w("Set expires for %s (ALL_OUT_MSG)", msgId);
                        one.put("expires", timer);
                    }
                } else {
                    if (type == MessageType.IN_MSG || type == MessageType.IN_STICKER || type == MessageType.IN_PICTURE_SAVED || type == MessageType.IN_VOICE) {
                        log.w("Set expires for %s (ALL_IN_MSG)", msgId);
                        one.put("expires", timer);
                    }

                }
            }
        }
    }

    /**
     * For each (id, expiry) pair, rows with that id are removed when serverTime is already past
     * the expiry; otherwise the expiry is stored. The whole list is scanned once per pair.
     */
    public void setExpires(List<Pair<Long, Long>> expireData, long serverTime) {
        for (Pair<Long, Long> pair : expireData) {
            Iterator<Map<String, Object>> listIterator = data.iterator();
            while (listIterator.hasNext()) {
                Map<String, Object> one = listIterator.next();
                Long msgId = (Long) one.get("id");
                if (pair.first.equals(msgId)) {
                    if (serverTime > pair.second) {
                        listIterator.remove();
                    } else {
                        one.put("expires", pair.second);
                    }
                }
            }
        }
    }

    /**
     * Same matching as setExpires, but it stores "photoexpires"; a photo whose expiry has passed
     * removes the whole row.
     */
    public void setPhotoExpires(List<Pair<Long, Long>> expireData, long serverTime) {
        for (Pair<Long, Long> pair : expireData) {
            Iterator<Map<String, Object>> listIterator = data.iterator();
            while (listIterator.hasNext()) {
                Map<String, Object> one = listIterator.next();
                Long msgId = (Long) one.get("id");
                if (pair.first.equals(msgId)) {
                    if (serverTime > pair.second) {
                        listIterator.remove();
                    } else {
                        one.put("photoexpires", pair.second);
                    }
                }
            }
        }
    }

    /**
     * Removes flagged rows whose "expires" is at or before millis, and returns whether any row was
     * removed. The list is not notified here.
     */
    public boolean removeExpiredMessages(long millis) {
        Iterator<Map<String, Object>> listIterator = data.iterator();
        boolean deleted = false;
        while (listIterator.hasNext()) {
            Map<String, Object> one = listIterator.next();
            Boolean hasTimer = (Boolean) one.get("hasTimer");
            if (hasTimer == null) {
                hasTimer = false;
            }
            if (hasTimer) {
                Long expires = (Long) one.get("expires");
                if (expires != null && expires <= millis) {
                    Long msgId = (Long) one.get("id");
                    MessageType type = (MessageType) one.get("type");
                    log.w("Msg %s has been removed. MsgType: %s", msgId, type);
                    listIterator.remove();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Expired saved photos keep their row, but "txt" becomes the deleted marker. The marker check
     * keeps a row from being logged twice.
     */
    public void removeExpiredPhotos(long millis) {
        for (Map<String, Object> one : data) {
            Boolean hasPhotoTimer = (Boolean) one.get("hasPhotoTimer");
            if (hasPhotoTimer == null) {
                hasPhotoTimer = false;
            }
            if (hasPhotoTimer) {
                Long photoExpire = (Long) one.get("photoexpires");
                MessageType type = (MessageType) one.get("type");
                if (photoExpire != null && photoExpire <= millis && (type == MessageType.IN_PICTURE_SAVED || type == MessageType.OUT_PICTURE_SAVED)) {
                    String txt = (String) one.get("txt");
                    if (!DELETED_IMG_URL.equals(txt)) {
                        Long msgId = (Long) one.get("id");
                        log.w("Image %s has been removed. MsgType: %s", msgId, type);
                        one.put("txt", DELETED_IMG_URL);
                    }
                }
            }
        }
    }


    public boolean isUnauthorizedUser(boolean isInbox) {
        return isInbox ? unauthorized_in : unauthorized_out;
    }

    /**
     * Authorizing the inbound side also marks the chat as stored, so later adds write to the
     * database.
     */
    public void setAuthorizationState(boolean authorized, boolean isInbox) {
        if (isInbox) {
            unauthorized_in = !authorized;
            if (authorized) {
                existsInDB = true;
            }
        } else {
            unauthorized_out = !authorized;
        }
    }

    /**
     * Accepts a pending incoming request without the button, and returns false when none is
     * pending. The listener is used once.
     */
    public boolean handleFriendshipRequest() {
        if (authListener != null) {
            authListener.onUserDecided(true);
            authListener = null;
            return true;
        }
        return false;
    }

    /**
     * After removal, existsInDB is false, so later adds stay in memory.
     */
    public void removeUser(boolean justMarkBanned) {
        if (existsInDB) {
            db.removeUser(oppGuid, true, !justMarkBanned);
            existsInDB = false;
        }
    }

    /**
     * Runs only while the chat is not stored. An authorized user goes through db.addUser, and
     * others through db.addUnauthorizedUser.
     */
    public void addUser(String username, boolean isAuthorized, boolean isBanned, String randomID, Integer imgHash) {
        if (!existsInDB) {
            if (isAuthorized) {
                db.addUser(oppGuid, null, username, true, randomID, imgHash, System.currentTimeMillis());
            } else {
                db.addUnauthorizedUser(oppGuid, username, isBanned, randomID, imgHash);
            }
            existsInDB = true;
        }
    }

    public boolean isBanned() {
        return isBanned;
    }

    /**
     * With justSet false, switching to a different guid clears existsInDB, so database writes stop
     * until addUser runs.
     */
    public void setOppGuid(String oppGuid, boolean justSet) {
        if (!justSet) {
            if (!oppGuid.equals(this.oppGuid)) {
                existsInDB = false;
            }
        }
        this.oppGuid = oppGuid;
    }

    public void setBanListener(BanListener listener) {
        banListener = listener;
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        authListener = listener;
    }

    /**
     * Changes memory and the listener only; updateBanned below also persists the value.
     */
    public void updateBannedValue(boolean val) {
        this.isBanned = val;
        if (banListener != null) {
            banListener.onBanStateChanged(val);
        }
    }

    public synchronized void updateBanned(boolean val) {
        this.isBanned = val;
        db.updateBanned(oppGuid, val);
        if (banListener != null) {
            banListener.onBanStateChanged(val);
        }
    }

    /**
     * Voice recording
     */
    public void startRecord() {
        // Creates a fresh sample list, a random 40-character file name under files/voice_messages,
        // and an AAC recorder in an MPEG-4 container at 22050 Hz. It then starts recording and the
        // two periodic runnables, and moves to RECORDING.
        voicePeaksArray = new ArrayList<>(100);
        recorderStartTime = SystemClock.elapsedRealtime();
        mediaRecorder = new MediaRecorder();
        File folder = new File(context.getFilesDir(), "voice_messages");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        recorderFile = new File(folder, RandomStringUtils.randomAlphanumeric(40) + ".mp4");
        mediaRecorder.setOutputFile(recorderFile.getAbsolutePath());
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(352800);
        mediaRecorder.setAudioSamplingRate(22050);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaRecorder.start();
        // Posting starts the peak sampler, every 100 ms, and the "recording" notice, every 3000
        // ms, on the Handler thread.
        handler.post(peakGetter);
        handler.post(voiceRecordingNotifier);
        recorderState.setValue(RecorderState.RECORDING);
    }

    public int voiceDuration;

    /**
     * The runnables are removed first, so the sampler no longer reads the recorder. The duration
     * is in milliseconds. If stop throws, as MediaRecorder does when nothing valid was recorded,
     * the take is discarded through cancelRecord. Otherwise the samples are copied into an array,
     * about 32 for 3.2 s, with 100 zeros when none were kept.
     */
    public void stopRecord() {
        handler.removeCallbacks(peakGetter);
        handler.removeCallbacks(voiceRecordingNotifier);
        voiceDuration = (int) (SystemClock.elapsedRealtime() - recorderStartTime);
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
        } catch (Exception ex) {
            log.e("Can't stop record", ex);
            cancelRecord();
            return;
        }
        mediaRecorder = null;

        int size = voicePeaksArray.size();
        voicePeaks = new int[size];
        for (int i = 0; i < voicePeaksArray.size(); i++) {
            voicePeaks[i] = voicePeaksArray.get(i);
        }
        if (size == 0) {
            voicePeaks = new int[100];
        }
        voicePeaksArray = null;
        recorderState.setValue(RecorderState.RECORDED);
    }

    /**
     * Delay in milliseconds between amplitude samples; a one-second recording gives at most about
     * ten.
     */
    private final int peakInterval = 100;
    private final int maxSkip = 2;
    private int skipCounter = 0;

    // Skips up to maxSkip leading silent samples before recording peaks
    private final Runnable peakGetter = new Runnable() {
        @Override
        public void run() {
            // Reschedules before sampling, so sampling continues until stopRecord or cancelRecord
            // removes it.
            handler.postDelayed(this, peakInterval);
            int amplitude = mediaRecorder.getMaxAmplitude();
            // Any sound sets the counter to maxSkip, after which every sample is kept, silent ones
            // included. With the counter at 0 and amplitudes 0, 0, 0, 5, the first two are dropped
            // and 0, 5 are kept.
            if (amplitude > 0) {
                skipCounter = maxSkip;
            }
            if (skipCounter < maxSkip) {
                skipCounter++;
                return;
            }
            voicePeaksArray.add(amplitude);
        }
    };

    /**
     * Sends a "recording" notice at once and then every three seconds, to the random chat or to
     * oppGuid.
     */
    private Runnable voiceRecordingNotifier = new Runnable() {
        @Override
        public void run() {
            ChatService instanse = ChatService.getInstanse();
            if (isRandomChatAdapter()) {
                instanse.sendVoiceRecording();
            } else {
                instanse.sendVoiceRecording(oppGuid);
            }
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Stops the preview player and both runnables. A recorder stop that throws still ends in
     * release. The file is deleted and the state returns to NOT_STARTED.
     */
    public void cancelRecord() {
        handler.removeCallbacks(peakGetter);
        handler.removeCallbacks(voiceRecordingNotifier);
        stopVoicePlayer();
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Exception ignore) {
                mediaRecorder.release();
            }
            mediaRecorder = null;
        }
        if (recorderFile != null) {
            recorderFile.delete();
            recorderFile = null;
        }
        recorderStartTime = 0;
        voicePeaks = null;
        recorderState.setValue(RecorderState.NOT_STARTED);
    }

    /**
     * Plays the recorded file as the preview under id -1, which setVoicePreviewViews matches. It
     * needs recorderFile, so startRecord must have run.
     */
    public void playPause(CheckableView playRecord, WaveformSeekBar seekBar) {
        startStopVoicePlaying(recorderFile.getAbsolutePath(), -1, seekBar, playRecord);
    }

    /**
     * The SENDING state blocks a second upload. The upload runs on the app's worker handler. On
     * success the send and the state reset go back to this adapter's Handler, using voiceDuration
     * and voicePeaks from stopRecord. Any failure posts ERROR with postValue, because it happens
     * off the main thread.
     */
    public void uploadRecord() {
        stopVoicePlayer();
        if (recorderState.getValue() == RecorderState.SENDING) {
            log.w("Uploading is already in progress");
            return;
        }
        recorderState.setValue(RecorderState.SENDING);
        ChatApp.getContext().getWorkerHandler().post(() -> {
            try {
                String url = ChatService.getInstanse().voiceMessageService.uploadVoice(recorderFile);
                final File file = recorderFile;
                handler.post(() -> {
                    if (isRandomChatAdapter()) {
                        ChatService.getInstanse().sendVoice(file, voiceDuration, url, voicePeaks);
                    } else {
                        ChatService.getInstanse().sendVoiceToGuid(file, voiceDuration, url, voicePeaks, oppGuid);
                    }
                    recorderState.setValue(RecorderState.NOT_STARTED);
                });
            } catch (Exception ignore) {
                recorderState.postValue(RecorderState.ERROR);
            }
        });
    }

    /**
     * Takes effect as rows are bound next; the list is not notified.
     */
    public void disableVipPromo() {
        vipPromoDisabled = true;
    }

    private View.OnTouchListener dummyTouch = (view, event) -> true;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss (dd.MM.yyyy)");
    /**
     * Lets loadMoreData log the history top message only once per adapter.
     */
    private boolean logFlag = true;
}
