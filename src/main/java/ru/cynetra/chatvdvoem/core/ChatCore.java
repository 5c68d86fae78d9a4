package ru.cynetra.chatvdvoem.core;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.util.Pair;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cynetra.chatvdvoem.Announcement;
import ru.cynetra.chatvdvoem.ChatIndex;
import ru.cynetra.chatvdvoem.ChatService;
import ru.cynetra.chatvdvoem.Logger;
import ru.cynetra.chatvdvoem.R;
import ru.cynetra.chatvdvoem.Room;
import ru.cynetra.chatvdvoem.RsaUtils;
import ru.cynetra.chatvdvoem.Utils;

/**
 * One instance holds a single session: the socket client, the timers that keep it alive and the
 * identity the server assigns; results reach the UI through ChatCallback calls posted to the main
 * thread.
 */
public class ChatCore {

	// Sticker image URL format.
	private static final String sticker_url;
	private static final String stickerInstallUrl;

	public static String BOT_GUID = "77777777-7777-7777-7777-777777777777";
	/**
	 * Stands in for the opponent's name when a friendship frame carries no "unname" field.
	 */
	private static final String DEFAULT_NAME = "Anonymous";
	// Reconnect interval in milliseconds.
	private static final int RECONNECT_INTERVAL = 1500;
	/**
	 * Pause in milliseconds between two heartbeat frames; the heartbeat handler re-posts itself
	 * with this delay, and the watchdog's 16000 ms limit is a little under three of these periods.
	 */
	private static final int HEARTBEAT_TIMEOUT = 6000;
	/**
	 * Replaced by recreateClient on each reconnect, so nothing should keep an old reference;
	 * inside onMessage the parameter of the same name shadows this field.
	 */
	private WebSocketClient client;
	private ChatCallback callback;
	/**
	 * Bound to the "heartbeat thread" looper, so each beat and the send it makes run on that
	 * thread and not on the caller's.
	 */
	private Handler heartbeat;
	/**
	 * Bound to the looper of its own "watchdogHandler" thread; the only work posted to it here is
	 * handshakeWatchdog.
	 */
	private Handler watchdogHandler;
	private SharedPreferences pref;
	/**
	 * Per-contact random passwords made by getKey for encrypting send_to_guid messages; as a
	 * WeakHashMap, an entry can vanish once its guid string is no longer held elsewhere, and the
	 * next getKey then makes a fresh one.
	 */
	private Map<String, String> keys;

	/**
	 * The account id sent with most requests; the server can replace it in user_connected,
	 * logged_in or code_response, and logout sets it to "".
	 */
	private String guid;
	private String adv;
	private String gcmToken;
	/**
	 * Session id taken from the "id" of user_connected; it is saved as CFG_LAST_UID, sent back as
	 * prev_uid, and compared with "from" to spot echoes of this client's own chat messages.
	 */
	private String uid;
	private String version;

	/**
	 * A null secret marks a user who is not logged in: contact, avatar and online-status methods
	 * send nothing while it is null, and setSecret(null) logs out.
	 */
	private String secret;
	private String nickName;
	private PublicKey publicKey;
	private PrivateKey privateKey;
	private String publicKeyHash;
	/**
	 * Copies of privateKey and publicKeyHash taken when a random chat connects; incoming chat
	 * messages are decrypted only when their hash equals publicKeyHashRnd.
	 */
	private PrivateKey privateKeyRnd;
	private String publicKeyHashRnd;
	/**
	 * Id of the current random chat, "N/A" until the first chat_connected; it goes into every
	 * chat-scoped frame such as end_chat and set_writing.
	 */
	private String chat;
	/**
	 * Prefix put before the ruid of each send_to_guid, so that a msg_sent reply can be told apart
	 * from copies of messages sent by the same account on another device.
	 */
	private String rndId;
	/**
	 * The arguments of the latest sendMessageToGuid call, kept so that an "encoding not supported"
	 * error can resend that one message unencrypted.
	 */
	private String lastMessage;
	private String lastDstGuid;
	private ChatIndex lastMsgId;
	private Double lastRatio;

	/**
	 * Read once by the static block for the first URI and again by every getNextServerUrl call, so
	 * changing it takes effect at the next reconnect.
	 */
	public static boolean USE_TEST_SERVER = false;
	/**
	 * Servers tried in turn, one per reconnect, starting again from the first after the last.
	 */
	private static String[] servers = { "wss://server-one.example:9100",
									    "wss://server-two.example:9100",
									    };

	private static String[] testServers = { "wss://test.server-one.example:9150",
											"wss://test.server-two.example:9150"};

	/**
	 * Result codes passed as the first argument of onLoginStarted, chosen from the "desc" of a
	 * login error or sent as success on login_stage2.
	 */
	public static final int LOGIN_CODE_SUCCESS = 0;
	public static final int LOGIN_CODE_FAILED_NO_NUMBER = 1;
	public static final int LOGIN_CODE_FAILED = 2;
	public static final int LOGIN_CODE_FAILED_SMS_LIMIT = 3;
	public static final int LOGIN_CODE_FAILED_USER_BLOCKED = 4;

	/**
	 * Topics this client has already reported; claimTopic answers from this set without a request,
	 * and the set grows on the main thread when topic_claimed arrives.
	 */
	private Set<String> claimedTopics = new HashSet<>();

	// Authorization watchdog timeout
	private static final int AUTH_TIMEOUT = 5000;
	/**
	 * Key of the command name in every JSON frame, sent and received.
	 */
	private static final String ACTION_KEY = "action";

	/**
	 * Posted 5 s after each socket open and removed once user_connected, restore_success or a
	 * "chat not found" error arrives; if it still runs, authorization took too long, so it drops
	 * the socket and queues a reconnect 1.5 s later.
	 */
	private Runnable handshakeWatchdog = new Runnable() {
		@Override
		public void run() {
			log.e("User authorization timeout! Reconnecting...");
			client.disconnect();
			autoReconnect.sendEmptyMessageDelayed(0, RECONNECT_INTERVAL);
		}
	};

	/**
	 * Filled from a credits_rates reply; both lists are replaced as a whole there, so a caller
	 * that got a list earlier keeps the older contents.
	 */
	private List<String> skuList = new LinkedList<>();
	private List<CreditRate> creditRates = new LinkedList<>();

	// Protocol definitions.
	private static final String SEND_HEARTBEAT = "{\"action\":\"heartbeat\",\"ruid\":\"%d\",\"guid\":\"%s\"}";
	private static final String SEND_STOP_CHAT_ATTEMPT = "{\"action\":\"end_chat_attempt\",\"uid\":\"%s\",\"ruid\":\"%s\"}";
	private static final String SEND_MESSAGES_RECEIVED = "{\"action\":\"msg_received\",\"guid\":\"%s\",\"from\":\"%s\"}";
	private static final String STOP_CHAT_PATTERN = "{\"action\":\"end_chat\",\"uid\":\"%s\",\"chat\":\"%s\",\"guid\":\"%s\",\"ruid\":\"%s\"}";
	private static final String SEND_TYPING_PATTERN = "{\"action\":\"set_writing\",\"uid\":\"%s\",\"chat\":\"%s\",\"guid\":\"%s\"}";
	/**
	 * The first placeholder takes "block_user" or "unblock_user"; sendBlock fills the last one
	 * with the fixed ruid "sendBlock", whose reply is dropped.
	 */
	private static final String SEND_BLOCK_USER = "{\"action\":\"%s\",\"to\":\"%s\",\"guid\":\"%s\", \"ruid\":\"%s\"}";
	private static final String GET_BANNED_GUIDS = "{\"action\":\"get_banned_guids\",\"guid\":\"%s\",\"ruid\":\"%s\"}";
	private static final String SEND_FRIEND_REQUEST = "{\"action\":\"friend_request\",\"uid\":\"%s\",\"guid\":\"%s\",\"chat\":\"%s\",\"ruid\":\"%s\"}";
	private static final String SEND_FRIEND_RESPONSE = "{\"action\":\"%s\",\"uid\":\"%s\",\"guid\":\"%s\",\"chat\":\"%s\",\"ruid\":\"%s\"}";
	private static final String GET_MESSAGES = "{\"action\":\"get_messages\",\"guid\":\"%s\"}";
	private static final String GET_UNDELIVERED = "{\"action\":\"get_undelivered\",\"guid\":\"%s\"}";
	
	/**
	 * Host of this URI is also the host of every sticker image URL.
	 */
	public static URI getServerUri() {
		return currentServerUri;
	}

	static{
		// Sets the first server URI before any instance exists, so getStickerUrl has a host;
		// srvIndex is not advanced here, so the first recreateClient picks the same first server
		// again.
		sticker_url="https://%s/stickers/%d/%d.png";
		stickerInstallUrl="https://server-one.example/stickers.php";
		currentServerUri=URI.create(ChatCore.USE_TEST_SERVER?testServers[0]:servers[0]);
	}
	/**
	 * Shared by all instances; points at the server getNextServerUrl returns next.
	 */
	private static int srvIndex = 0;

	/**
	 * Static count of ad requests; requestAdv logs the value before the increment and sends the
	 * value after it, so the first request logs #0 and sends ruid "1".
	 */
	private static int advRequestCntr=0;
	private static Logger log = Logger.getInstanse();
	private static URI currentServerUri;
	/**
	 * Set by the server's handshake frame and cleared by any disconnect; startChat sends goto_next
	 * only while it is true and the socket is connected.
	 */
	private boolean handshake;
	/**
	 * The state machine that decides how onMessage reads a frame not handled by action or ruid; it
	 * is written from the calling thread, the socket thread and main-thread runnables alike.
	 */
	private ChatState state;
	/**
	 * Created in the constructor without a looper argument, so it posts to the thread that built
	 * this object; every ChatCallback call is delivered through it.
	 */
	private Handler mainThreadHandler;
	/**
	 * Raised before each end_chat and sent as its ruid; the CHAT_STOPPING branch accepts only a
	 * chat_removed reply that carries the latest value.
	 */
	private int stopChatCntr;
	/**
	 * Bound to the constructing thread's looper; a queued message rebuilds the client on a new
	 * server, and onConnect clears pending messages so one successful connect stops further
	 * attempts.
	 */
	private Handler autoReconnect = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log.d("attempt to establish connection");
			recreateClient();
		}
	};
	/**
	 * Guid of the current random-chat opponent, set from chat_connected, opponent_logged_in or
	 * friend_added and renamed by user_guid_changed; block and unblock default to it.
	 */
	private String oppGuid;
	private boolean oppAuthorized;
	private boolean isAdvRequested;
	/**
	 * The opponent's public key from chat_connected; while it is non-null, sendMessage and
	 * sendImage encrypt, and incoming chat messages are expected to be encrypted.
	 */
	private PublicKey oppKey;
	private String oppPublicKeyHash;
	/**
	 * Elapsed-realtime stamp of the last hrt_response, written on the socket thread and read by
	 * the watchdog thread, hence volatile.
	 */
	private volatile long lastHeartBeatRx;
	/**
	 * Random 20-character password made for each encrypted random chat and passed with oppKey to
	 * every encryptString call in that chat.
	 */
	private String oppPassword;
	/**
	 * Numbered into each heartbeat frame as its ruid; it starts at 0 and is never reset by
	 * reconnects.
	 */
	private long heartbeatCntr = 0;
	/**
	 * Contact guids whose last msg_sent reply had can_encode 1; sendMessageToGuid encrypts only
	 * for guids in this set.
	 */
	private HashSet<String> useEncryption;
	/**
	 * Set by stopChat while an end_chat is in flight and cleared by any CHAT_STOPPING reply with a
	 * desc; if it is still set at the next user_connected, stopChat is called again.
	 */
	private boolean sendStopChatOnreconnect;
	/**
	 * Last "only registered" choice given to startChat; a null argument and the deferred start
	 * after authorization reuse it, and logout resets it to false.
	 */
	private boolean lastRandomChatType=false;
	/**
	 * Expiry of the topic-to-top service, from logged_in, user_connected or topic_to_top.
	 */
	private long topicTop=0;
	private long chat_users_block_pass_expires=0;

	public long getTopicTop() {
		return topicTop;
	}
	public long getUsersBlockExpired(){
		return chat_users_block_pass_expires;
	}

	/**
	 * Difference reported by the server in user_connected against the client_time sent in
	 * user_connect.
	 */
	private long timeDiff=0;

	private RsaUtils rsaUtils = RsaUtils.getInstance();

	// Constructor to create and start WebSocket client thread as needed.
	public ChatCore(PrivateKey privateKey, PublicKey publicKey, String publicKeyHash, ChatCallback callback, String guid,
                    String adv, String version, String gcmToken, String nickName, String secret, SharedPreferences pref) {

		// Every field the listener or the threads read is set before recreateClient and
		// watchdog.start below, since those start code that reads them.
		this.state = ChatState.WAITING_FOR_CONNECTION;
		this.chat = "N/A";
		this.rndId = "";
		this.startChatOnNextAuth = false;
		this.internalChatCntr = 0;
		this.handshake = false;
		this.mainThreadHandler = new Handler();
		this.stopChatCntr = 0;
		this.heartbeatCntr = 0;
		this.useEncryption = new HashSet<>();
		this.sendStopChatOnreconnect = false;
		this.keys = new WeakHashMap<>();
		// Eight random letters plus " : "; for example "QxrTbnaZ : " is put before each
		// send_to_guid ruid and stripped off again in msg_sent.
		this.rndId = RandomStringUtils.randomAlphabetic(8) + " : ";

		// The heartbeat runs on its own thread so that the 6 s re-posting and the client.send
		// calls stay off the main thread.
		HandlerThread t = new HandlerThread("heartbeat thread");
		t.start();
		this.pref = pref;

		heartbeat = new Handler(t.getLooper()) {
			// Counts beats so that every third one also asks for the contacts' online status: with
			// beats 6 s apart that is once per 18 s, first on the third beat.
			int userStatusCounter =0;
			@Override
			public void handleMessage(Message msg) {
				// Drops any pending beat first; several paths call sendEmptyMessage(0) on connect
				// or restore, and without this each would start its own 6 s chain.
				removeCallbacksAndMessages(null);
				Formatter formatter = new Formatter();
				// Arms the watchdog: it checks the heartbeat age only after a beat was sent, so a
				// link without beats is never timed out.
				watchdogCondition = true;				// signal to watchdog to continue
				// The counter is post-incremented, so the first frame carries ruid "0", the next
				// "1", and so on.
				final String message = formatter.format(SEND_HEARTBEAT, heartbeatCntr++, ChatCore.this.guid).toString();
				client.send(message);
				formatter.close();
				if(userStatusCounter==2) {
					userStatusCounter = 0;
					getContactsOnlineStatus();
				} else{
					userStatusCounter++;
				}
				// Re-arms the loop; it stops only when removeCallbacksAndMessages is called or the
				// looper quits in destroy.
				heartbeat.sendEmptyMessageDelayed(0, HEARTBEAT_TIMEOUT);
			}
		};

		HandlerThread authWatchdog = new HandlerThread("watchdogHandler");
		authWatchdog.start();
		// A separate looper for handshakeWatchdog, so its 5 s delay does not depend on a busy
		// heartbeat or main thread.
		watchdogHandler = new Handler(authWatchdog.getLooper());

		// Set before recreateClient because the WebSocketClient is built with the version string.
		this.version = version;

		// Builds the first client on the next server and opens the socket.
		recreateClient();
		this.callback = callback;
		this.guid = guid;
		this.adv = adv;
		this.gcmToken = gcmToken;
		this.nickName = nickName;
		this.secret = secret;
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.publicKeyHash = publicKeyHash;
		// Started only after recreateClient, since its loop dereferences client on every pass.
		watchdog.start();
		client.connect();
		// Restores the session id of the previous run, so the first user_connect can send it as
		// prev_uid.
		this.uid = pref.getString("CFG_LAST_UID",null);
		log.i("ChatCore started! State %s", state.toString());
	}

	/**
	 * Makes the next successful authorization send goto_next at once; set by startChat when it
	 * cannot send now, by setStartOnConnect and by a "user undefined" error, and cleared by
	 * stopChat.
	 */
	private boolean startChatOnNextAuth;
	/**
	 * Post-incremented into each goto_next ruid, so the first start sends "nextChat#0" and leaves
	 * the counter at 1.
	 */
	private int internalChatCntr;

	/**
	 * Polls once per second until interrupted; a timeout stops the heartbeat, queues a reconnect
	 * and moves the chat state on the main thread.
	 */
	Thread watchdog = new Thread("watchdog") {
	// Reconnects when no heartbeat response arrived in time
		@Override
		public void run() {
			while (!isInterrupted()) {
				// Clearing the flag means one armed beat gives one check; the next check waits for
				// the next beat.
				if (client.isConnected() && watchdogCondition) {
					watchdogCondition = false;
					long newTime = SystemClock.elapsedRealtime();
					long diff = newTime - lastHeartBeatRx;
					// 16000 ms without an hrt_response, for example last response at 100000 and
					// now 116500, gives diff 16500 and a reconnect.
					if (diff > 16000) {
						log.d("currentTime = %d, lastHeartBeat = %d, diff = %d", newTime, lastHeartBeatRx, diff);
						// Stops beats to the dead socket; the next authorization starts them
						// again.
						heartbeat.removeCallbacksAndMessages(null);
						autoReconnect.sendEmptyMessageDelayed(0, RECONNECT_INTERVAL);
						// State and callbacks are changed on the main thread, like the other
						// callback deliveries.
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								log.e("HEARTBEAT TIMEOUT!!");
								log.v("Chat state is %s", state.toString());
								client.disconnect();
								// A running chat becomes RECONNECTING, so the next handshake sends
								// user_reconnect; other states fall back to plain connection, and
								// RECONNECTING is left as it is.
								if (state == ChatState.CHAT_IN_PROGRESS) {
									state = ChatState.RECONNECTING;
									callback.onReconnect(true);
									callback.onHeartbeatUpdate(-1);
									log.w("Connection has been lost during a chat (detected by watchdog)");
								} else if (state != ChatState.RECONNECTING) {
									state = ChatState.WAITING_FOR_CONNECTION;
								}
							}
						});
					}
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					// Catching the exception clears the thread's interrupt flag; setting it again
					// lets the while condition see it and end the loop after destroy.
					interrupt();
				}
			}
		}
	};

	/**
	 * Set by each heartbeat and cleared by the watchdog after one check; volatile because the two
	 * run on different threads.
	 */
	volatile boolean watchdogCondition;

	/**
	 * Tears down the old client and starts a fresh one on the next server; called by the
	 * constructor, reconnect() and every queued autoReconnect message.
	 */
	private void recreateClient() {
		if(client!=null){
			client.disconnect();
			// The listener is detached before destroy so the old socket's final events cannot run
			// disconnectHandler and queue yet another reconnect.
			client.setListener(null);
			client.destroy();
		}

		// Each call moves to the next server, so repeated failures spread over all entries.
		currentServerUri=URI.create(getNextServerUrl());
		log.i("Current server set to %s", currentServerUri);
		client = new WebSocketClient(currentServerUri, listener, getDeviceName(), version);
		client.connect();
	}

	/**
	 * Round robin over the chosen list: with two servers, srvIndex 0 returns the first and moves
	 * to 1, 1 returns the second and moves to 2, and 2 wraps to 0 and returns the first again.
	 */
	private static String getNextServerUrl() {
		String[] targetServers=new String[]{};
		if(USE_TEST_SERVER){
			targetServers = testServers;
		}else{
			targetServers = servers;
		}
		// Also covers a list that became shorter after USE_TEST_SERVER changed.
		if (srvIndex >= targetServers.length) {
			srvIndex = 0;
		}
		return targetServers[srvIndex++];
	}

	// Returns URL of the sticker image on the current server.
	public static String getStickerUrl(int groupId, int stickerId) {
		return String.format(sticker_url, currentServerUri.getHost(), groupId, stickerId);
	}

	public static String getStickersInstallUrl() {
		return stickerInstallUrl;
	}

	/**
	 * Sent as an argument when the WebSocketClient is built; a model that already starts with the
	 * maker's name is not prefixed again, so maker "xyz" with model "Xyz 5" gives "Xyz 5 (Android
	 * <release>)".
	 */
	private String getDeviceName() {
		String manufacturer = capitalize(Build.MANUFACTURER);
		String model = capitalize(Build.MODEL);
		if (model.startsWith(manufacturer)) {
			return model + " (Android " + Build.VERSION.RELEASE + ")";
		}
		return manufacturer + " " + model + " (Android " + Build.VERSION.RELEASE + ")";
	}

	/**
	 * Returns "" for null or empty input and the same string when its first character is already
	 * upper case, so "xyz" becomes "Xyz".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		}
		return Character.toUpperCase(first) + s.substring(1);
	}

	/**
	 * The answer comes as topic_validated and goes to onTopicValidated with its result and an
	 * optional incorrect_value_code.
	 */
	public void validate_topic(String topic){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "validate_topic")
					.put("topic",topic)
					.put("ruid","platform")
			;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * The reply action topic_to_top carries the new expiry; its ruid "topic_to_top" marks the
	 * answer to this request rather than a pushed update.
	 */
	public void topic_to_top(){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "topic_to_top")
					.put("platform","droid")
					.put("ruid","topic_to_top")
			;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * An error whose ruid equals "vip_to_top" reaches onVipUpdatedToTopError with the server's
	 * desc.
	 */
	public void vipToTop(String period, int amount) {
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "vip_to_top")
					.put("platform","droid")
					.put("amount",amount)
					.put("period",period)
					.put("ruid", "vip_to_top");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Errors come back under a ruid starting with "edit_vip"; only "user tagline is incorrect"
	 * reaches the callback, the others are dropped.
	 */
	public void editVip(boolean adult, String tagline, boolean hide){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "edit_vip")
					.put("platform","droid")
					.put("tagline",tagline)
					.put("hide",hide)
					.put("ruid", "edit_vip");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * The ruid becomes "set_vip_promo" when autobuy is set and "set_vip" otherwise; the error
	 * handler matches both with startsWith("set_vip").
	 */
	public void setVip(boolean visible, String tagline, String period, boolean autobuy){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "set_vip")
					.put("platform","droid")
					.put("tagline",tagline)
					.put("period",period)
					.put("promotion",autobuy)
					.put("ruid", "set_vip"+(autobuy?"_promo":""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * The confirmation arrives as topic_design_add; a non-empty ruid there marks the reply to this
	 * call.
	 */
	public void topicDesignAdd(String design, String period){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "topic_design_add")
					.put("code",design)
					.put("platform","droid")
					.put("period",period)
					.put("ruid", "topic_design_add");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * The reply action announcements becomes a list of Announcement objects, empty when the array
	 * is missing.
	 */
	public void getAnnouncements(){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "get_announcements")
					.put("ruid", "get_announcements");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Answered by get_vip_users, whose users become Contact objects.
	 */
	public void getVipUsers(){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "get_vip_users")
					.put("guid",guid).put("ruid", "get_vip_users");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	public void acknowledge_vip_warning(){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "acknowledge_vip_warning")
					.put("ruid", "acknowledge_vip_warning");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Answered by topic_design_options, sorted before it is handed to the callback; logged_in and
	 * user_connected both call this.
	 */
	public void getTopicDesigns() {
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "topic_design_options")
					.put("ruid", "topic_design_options");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Only tells the server; user_connect and goto_next read the region from the REGION preference
	 * each time they are built.
	 */
	public void setRegion(String region){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "set_region")
					.put("region", region)
					.put("ruid", "set_region");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}


	/**
	 * Asks for topics as objects; the topics reply is split into top and ordinary topics.
	 */
	public void getTopics() {
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "get_topics")
					.put("as_objects", true)
					.put("guid", guid)
					.put("ruid", "get_topics");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	public boolean isOfflineFriendshipSuppoterd() {
		return true;
	}

	/**
	 * Adds contact.
	 *
	 * @param contGuid contact guid
	 * @param ruid     response guid
	 */
	public void addContact(String contGuid, String contName, Integer ruid) {
		// Requires a login, so nothing is sent while secret is null; the ruid carries the caller's
		// id as "save_contact#<ruid>".
		if (secret != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "save_contact")
						.put("guid", guid)
						.put("secret", secret)
						.put("name", contName)
						.put("friend", contGuid)
						.put("ruid", "save_contact#" + ruid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Posts to the main thread; disconnect also reports a heartbeat of -1 so the UI shows the link
	 * as down before onError.
	 */
	private void chatError(final boolean disconnect, final boolean restoreFailed, final boolean showDialog) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (disconnect) {
					callback.onHeartbeatUpdate(-1);
				}
				callback.onError(restoreFailed, showDialog);
			}
		});
	}

	/**
	 * Posts onChatStopped to the main thread with who ended the chat and whether it was a graceful
	 * leave.
	 */
	private void chatStopped(final boolean byOpponent, final boolean gracefulDisconnect) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onChatStopped(byOpponent, gracefulDisconnect);
			}
		});
	}

	/**
	 * The ruid records the flow as "confirm_code#login" or "confirm_code#reg", which code_response
	 * reads back to set its login flag; "+" is prefixed, so "123" goes out as "+123".
	 */
	public void confirmCode(String phone, String code, boolean isLogin, boolean notify) {
		String operation;
		operation = (isLogin) ? "login" : "reg";

		final JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "user_confirm_code")
					.put("phone", "+" + phone)
					.put("code", code)
					.put("ruid", "confirm_code#"+operation);
			// Only a login with notify set also sends the current guid as friended_guid.
			if(isLogin&&notify) json.put("friended_guid",guid);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}


	/**
	 * A null guid means the current random-chat opponent; the reply chats_with_user_unblocked goes
	 * to onChatsWithUserUnBlocked.
	 */
	public void unBlockChatsWithUser(String blockGuid) {
		if(blockGuid==null) blockGuid = this.oppGuid;
		final JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "unblock_chats_with_user")
					.put("unblocked_guid", blockGuid)
					.put("ruid", "unblock_chats_with_user#"+blockGuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}
	
	/**
	 * A null guid means the current random-chat opponent; the reply chats_with_user_blocked goes
	 * to onChatsWithUserBlocked.
	 */
	public void blockChatsWithUser(String blockGuid) {
		if(blockGuid==null) blockGuid = this.oppGuid;
		final JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "block_chats_with_user")
					.put("blocked_guid", blockGuid)
					.put("ruid", "block_chats_with_user#"+blockGuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Removes contact
	 *
	 * @param guid contact guid
	 */
	public void deleteContact(String guid) {
		// The contact's guid travels in the ruid "delete_contact#<guid>", which user_removed
		// strips again to report the removal when its status is "done".
		if (secret != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "delete_contact")
						.put("guid", this.guid)
						.put("secret", secret)
						.put("friend", guid)
						.put("ruid", "delete_contact#" + guid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	// Close function.
	public void destroy() {
		log.i("destroy command. State %s", state.toString());
		// Detached first, so the socket's end queues no reconnect.
		client.setListener(null);
		client.disconnect();
		autoReconnect.removeCallbacksAndMessages(null);
		// Quitting the loopers ends both HandlerThreads, so no heartbeat or handshakeWatchdog runs
		// after this.
		heartbeat.getLooper().quit();
		watchdogHandler.getLooper().quit();
		watchdog.interrupt();
		// The UI gets a heartbeat of -1 so it shows the link as down.
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onHeartbeatUpdate(-1);
			}
		});
	}

	/**
	 * Edit contact name.
	 *
	 * @param contGuid contact guid
	 * @param contName new name of user
	 */
	public void editContact(String contGuid, String contName) {
		// Success comes back as a frame whose ruid starts with "edit_contact#" and calls
		// onContactRenamed with the guid; an error with that ruid is dropped.
		if (secret != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "edit_contact_name")
						.put("guid", this.guid)
						.put("secret", secret)
						.put("friend", contGuid)
						.put("name", contName)
						.put("ruid", "edit_contact#" + contGuid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	// Request banlist.
	public void getBanlist() {
		// Sends the guid with an empty ruid; the banned_list reply yields two guid sets, users who
		// blocked this one and users this one blocked.
		log.d("request banlist for %s", this.guid);
		Formatter formatter = new Formatter();
		final String cmd = formatter.format(GET_BANNED_GUIDS, this.guid,"").toString();
		client.send(cmd);
		formatter.close();
	}

	/**
	 * Tells the random-chat opponent that a voice message is being recorded; nothing is sent
	 * outside CHAT_IN_PROGRESS.
	 */
	public void setRecording(){
		if (this.state == ChatState.CHAT_IN_PROGRESS) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "set_recording")
						.put("uid", uid)
						.put("chat", chat)
						.put("guid", guid)
						.put("ruid", "set_recording");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Recording notice to a contact instead of the random-chat opponent; it needs a login.
	 */
	public void setRecording(String to){
		if (this.secret != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "set_recording_to_guid")
						.put("guid", guid)
						.put("to", to)
						.put("ruid", "set_recording_to_guid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Sends typing event to contact.
	 *
	 * @param to destination guid.
	 */
	public void setSendTyping(String to) {
		// Typing notice to a contact; it needs a login, and the contact's side receives
		// user_private_writing.
		if (this.secret != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "set_writing_to_guid")
						.put("guid", this.guid)
						.put("to", to)
						.put("ruid", "set_writing_to_guid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	// Request chat ID.
	public String getChatID() {
		return this.chat;
	}

	/**
	 * Requesting contacts
	 * This implementation of interface requests data from server asynchronously.
	 *
	 * @param ruid response guid
	 */

	public void getContacts(Integer ruid) {
		// The caller's number travels as "get_contacts#<ruid>" and comes back through
		// contacts_list, where it is parsed with Integer.parseInt, so it must stay numeric.
		if (secret != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "get_contacts")
						.put("send_first_unread", true)
						.put("guid", guid)
						.put("secret", secret)
						.put("ruid", "get_contacts#" + ruid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Also asks for online status in the same go; get_count_unread_messages brings back one object
	 * per contact, each with its guid as the only key.
	 */
	public void getUnreadCount() {
		if (secret != null) {
			JSONObject json = new JSONObject();

			try {
				json.put(ACTION_KEY, "get_count_unread_messages")
						.put("guid", guid)
						.put("ruid", "get_unread_counter");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
			getContactsOnlineStatus();
		}
	}

	/**
	 * The reply stickers holds images for one group; the handler copies the group id into each
	 * image before building Sticker objects.
	 */
	public void getGroupStickers(int group_id){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "get_group_stickers")
					.put("id",group_id)
					.put("ruid", "get_group_stickers");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Uses the banned account's own guid and secret, passed in, instead of the session's; success
	 * comes back as cleared_ban_user with the caller's id after "clear_ban_user#".
	 */
	public void clear_ban_user(String userGuid, String clearBanRuid, String userSecret) {
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "clear_ban_user")
					.put("secret",userSecret)
					.put("guid", userGuid)
					.put("platform", "droid")
					.put("ruid", "clear_ban_user#" + clearBanRuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	// Request GUID.
	public String getGuid() {
		return this.guid;
	}

	/**
	 * Returns the same password for a guid as long as its map entry lives; a first call makes a
	 * random 20-character one.
	 */
	private String getKey(String dstGuid) {
		String key = keys.get(dstGuid);
		if (key == null) {
			key = Utils.getRandomID(20);
			keys.put(dstGuid, key);
		}
		return key;
	}

	// Request messages.
	private void getMessages() {
		Formatter formatter = new Formatter();
		final String message = formatter.format(GET_MESSAGES, guid).toString();
		client.send(message);
		formatter.close();
	}

	// Request purchases list.
	public void getPurchasesList() {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_purchases_list")
					.put("ruid", "get_purchases_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * The reply contact_info is turned into a Contact and sent to onContactInfoReceived.
	 */
	public void getUserInfo(String userGuid){
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_contact_info")
					.put("guid", guid)
					.put("find", userGuid)
					.put("ruid", "get_contact_info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	// Request user name.
	public void getNameByGuid(String userGuid, int cbId) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_unname")
					.put("guid", guid)
					.put("find", userGuid)
					.put("ruid", "get_unname#" + cbId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	// Request opponent GUID.
	public String getOpponentGuid() {
		return oppGuid;
	}

	// Request current chat state.
	public ChatState getState() {
		return state;
	}

	public long getTimeDiff() {
		return timeDiff;
	}

	/**
	 * The contact_history_cleared frame that follows has a non-empty ruid only for this request,
	 * which the handler reports as cleared by this user.
	 */
	public void clearHistory(String to) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "contact_clear_history")
					.put("secret", secret)
					.put("guid", guid)
					.put("friend", to)
					.put("ruid", "clear_history");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Same pattern as clearHistory: contact_images_deleted with a non-empty ruid marks photos this
	 * user deleted.
	 */
	public void clearPhotos(String to){
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "contact_delete_images")
					.put("friend", to)
					.put("ruid", "contact_delete_images");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Requesting user's history
	 * This implementation of interface requests data from server asynchronously.
	 *
	 * @param guid contact guid
	 * @param ruid response guid
	 */

	public void getMessages(Integer offset, String guid, String ruid) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_user_messages")
					.put("offset", offset)
					.put("guid", this.guid)
					.put("ruid", "get_user_messages#" + guid + "#" + ruid)
					.put("to", guid);
		} catch (JSONException e) {
			log.e("Can't send \"get_user_messages\" request", e);
		}
		client.send(json);
	}

	public void getStickerGroups(){
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_sticker_groups")
					.put("guid", guid)
					.put("include_paid", true)
					.put("ruid", "get_sticker_groups");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Its reply undelivered_list is received and dropped without processing.
	 */
	private void getUndelivered() {
		Formatter formatter = new Formatter();
		final String message = formatter.format(GET_UNDELIVERED, guid).toString();
		client.send(message);
		formatter.close();
	}

	/**
	 * The phone gets a "+" prefix; an error with ruid "invite" calls onInviteError with the
	 * server's desc, success arrives as invite_sent.
	 */
	public void inviteUser(String phone, String name) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "send_invite_message")
					.put("secret", secret)
					.put("guid", guid)
					.put("phone", "+" + phone)
					.put("name", name)
					.put("ruid", "invite");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	// Is client connected?
	public boolean isConnected() {
		return client.isConnected();
	}

	public boolean isOppAuthorized() {
		return oppAuthorized;
	}

	/**
	 * First step of login: success comes as login_stage2, errors under ruid "login" become one of
	 * the LOGIN_CODE_* values.
	 */
	public void loginUser(String phone, String password) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "user_login")
					.put("phone", "+" + phone)
					.put("pass", password)
					.put("ruid", "login")
					.put("guid",guid)
					.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * A running or starting chat is closed locally first, reported as not stopped by the opponent.
	 */
	public void logout() {
		lastRandomChatType = false;
		if (this.state == ChatState.CHAT_IN_PROGRESS || this.state == ChatState.CHAT_STARTING) {
			this.state = ChatState.WAITING_FOR_CONNECTION;
			chatStopped(false, false);
		}
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "user_logout")
					.put("secret", secret)
					.put("guid", guid)
					.put("ruid", "logout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Cleared only after the request is built, so it still carries the old guid and secret; a
		// later setGcmToken does nothing while guid is "".
		guid = "";
		uid = null;
		vipMaxExpires = 0;
		client.send(json);
	}

	/**
	 * Reports a key pair through onKeyPairReceived with fixed values; no frame is sent to the
	 * server.
	 */
	private void obtainKeys(String guidString) {
		log.d("Obtaining new keys from server");
		callback.onKeyPairReceived("","", "d41d8cd98f00b204e9800998ecf8427e");
	}

	/**
	 * Try to reestablish connection to server.
	 */
	public void reconnect() {
		recreateClient();
	}

	/**
	 * Success comes as registration_stage2 with an auth type; an error under ruid "registration"
	 * calls onRegistrationStarted with the error text.
	 */
	public void registerUser(String name, String phone, String password) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "user_register")
					.put("name", name)
					.put("phone", "+" + phone)
					.put("pass", password)
					.put("ruid", "registration")
					.put("guid", guid)
					.put("allowed_auth", allowed_auth)
					.put("client", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * With the keys gone, the next user_connected sets CHAT_STOPPED and calls obtainKeys.
	 */
	public void removeKeys() {
		privateKey = null;
		publicKeyHash = null;
		publicKey = null;
	}

	/**
	 * Sends only while the socket is up, so a call on a closed link is not queued.
	 */
	private void requestAdv() {
		if (client.isConnected()) {
			log.i("advertisement request #%d", advRequestCntr++);
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "get_adv").put("ruid", Integer.toString(advRequestCntr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Answered by user_key with the key and its hash; an error under "get_user_key#<guid>" calls
	 * onPublicKeyError with that guid.
	 */
	public void requestPublicKey(String guid) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_user_key")
					.put("guid", guid)
					.put("ruid", "get_user_key#" + guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Answered by code_resent with the number of resends left, or code_resend_fail with an error
	 * text and desc.
	 */
	public void resendCode(String phone, String password) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "code_resend")
					.put("phone", "+" + phone)
					.put("pass", password)
					.put("ruid", "resend_code")
					.put("allowed_auth", allowed_auth)
					.put("client", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * All contacts go in one save_contacts frame as an array of each Contact's JSON; nothing is
	 * sent without a login.
	 */
	public void saveContacts(List<Contact> newContacts) {
		if (secret != null) {
			JSONArray friends = new JSONArray();
			for (Contact next : newContacts) {
				friends.put(next.toJson());
			}
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "save_contacts")
						.put("guid", guid)
						.put("secret", secret)
						.put("friends", friends)
						.put("ruid", "save_contacts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Sends the authorization request after the server's handshake message.
	 */

	private void sendAuthRequest() {
		log.d("Authorization for %s", guid);
		JSONObject json = new JSONObject();
		try {
			// no_start_chat 1 makes authorization alone; a chat is asked for separately with
			// goto_next.
			json.put(ACTION_KEY, "user_connect")
					.put("region", pref.getString("REGION", Utils.getRegion()))
					.put("guid", guid)
					.put("app", "droid")
					.put("adv", adv)
					.put("no_start_chat", 1)
					.put("version", version)
					.put("android_id", gcmToken)
					.put("secret", secret)
					.put("unname", nickName)
					.put("client_time", System.currentTimeMillis());
			// The previous session id lets the server link this connection to the earlier one.
			if (uid != null) {
				json.put("prev_uid", uid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * The server echoes set_contact_messages_lifetime, whose handler calls setChatTimer with the
	 * flags it carries.
	 */
	public void setTimerState(String guid, boolean enable, boolean images) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "set_contact_messages_lifetime")
					.put("enabled", enable)
					.put("friend", guid)
					.put("ruid", "set_contact_messages_lifetime")
					.put("images_enabled", images)
					.put("guid", this.guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Sends nothing for an empty list; the contact guid rides in "getMessagesExpiration#<guid>" so
	 * the reply can be tied to one conversation.
	 */
	public void getMessagesExpiration(List<Long> messageIds, String guid){
		if(messageIds.isEmpty()) return;
		JSONArray messages = new JSONArray();
		for(Long messageId:messageIds){
			messages.put(messageId);
		}
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "check_messages_expiration")
					.put("messages",messages)
					.put("guid",this.guid)
					.put("ruid","getMessagesExpiration#"+guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * A reply with ruid starting "sendBlock" is dropped; the visible result arrives as
	 * user_blocked or user_unblocked.
	 */
	public void sendBlock(boolean block, String guid) {
		String command;
		log.i("sendBlock userBlocked=%b guid=%s state=%s", block, guid, this.state);
		command = (block) ? "block_user" : "unblock_user";
		Formatter formatter = new Formatter();
		final String message = formatter.format(SEND_BLOCK_USER,
				command,
				guid,
				this.guid,
				"sendBlock").toString();
		client.send(message);
		formatter.close();
	}

	/**
	 * Sent only during a random chat; the ruid "Friendship#<index>" lets the status reply mark
	 * that chat line as delivered and an error show onFriendshipRequestFailed.
	 */
	public void sendFriendshipRequest(ChatIndex cdx) {
		log.i("sendFriendshipRequest command. state: %s", this.state.toString());
		if (state == ChatState.CHAT_IN_PROGRESS) {
			Formatter formatter = new Formatter();
			final String message = formatter.format(SEND_FRIEND_REQUEST,
					uid,
					guid,
					chat,
					"Friendship#" + cdx.toString()).toString();
			client.send(message);
			formatter.close();
		}
	}

	/**
	 * The search text comes back in the ruid "search_users#<name>", so search_results can tell
	 * which query it answers.
	 */
	public void searchUsers(String name, int offset){
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "search_users")
					.put("name",name)
					.put("ruid", "search_users#" + name)
					.put("guid",guid)
					.put("offset",offset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Returns false when no chat is running, otherwise whether the socket was still connected
	 * right after sending.
	 */
	public boolean sendFriendshipResponse(boolean approved, ChatIndex cdx) {
		log.i("sendFriendshipResponse command. accept: %b state: %s", approved, this.state.toString());
		if (this.state == ChatState.CHAT_IN_PROGRESS) {
			Formatter formatter = new Formatter();
			final String message = formatter.format(SEND_FRIEND_RESPONSE,
					approved ? "friendship_confirmed" : "friendship_canceled",
					uid,
					guid,
					chat,
					(approved ? "friendship_confirmed" : "friendship_canceled") + "#" + cdx).toString();
			client.send(message);
			formatter.close();
			return client.isConnected();
		}
		return false;
	}

	/**
	 * A null onlyReged reuses lastRandomChatType; expose_contact_info is read from ChatService at
	 * send time.
	 */
	private void sendGotoNext(Boolean onlyReged, String topic, String room, String design, boolean topicTop, boolean connectToExisting, boolean closeOldChat){
		if (onlyReged == null) onlyReged = lastRandomChatType;
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "goto_next")
					.put("close_old_chat", closeOldChat)
					.put("topic_connect_to_existing",connectToExisting)
					.put("expose_contact_info", ChatService.getInstanse().exposeContactInfo.getValue())
					.put("topic_top",topicTop)
					.put("design",design)
					.put("room",room)
					.put("topic",topic)
					.put("region", pref.getString("REGION", Utils.getRegion()))
					.put("only_reged", onlyReged)
					.put("uid", uid)
					.put("guid", guid)
					.put("adv", adv)
					.put("ruid", "nextChat#" + (internalChatCntr++));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);

	}

	/**
	 * Send image
	 *
	 * @param url image file url
	 */
	public void sendImage(String url, ChatIndex cdx, double ratio) {
		if (state == ChatState.CHAT_IN_PROGRESS) {
			// Real line breaks become the two characters backslash and n.
			String msg = url.replace("\n", "\\n");
			// Locale.ENGLISH keeps a dot as the decimal mark on any device; 1.5 gives "1.500" and
			// 0.66666 gives "0.667".
			String ratioStr = String.format(Locale.ENGLISH, "%.3f", ratio);
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "send_message")
						.put("uid", uid)
						.put("chat", chat)
						.put("guid", guid)
						.put("ratio", ratioStr)
						.put("ruid", cdx.toString())
						.put("platform", "droid");
				// Without an opponent key the text goes in the clear; otherwise the key's hash
				// lets the other side check which key was used.
				if (oppKey == null) {
					json.put("message", "Image_msg:" + msg);
				} else {
					Pair<String, String> enc = rsaUtils.encryptString("Image_msg:" + msg, oppKey, oppPassword);
					json.put("hash", oppPublicKeyHash);
					json.put("key", enc.first);
					json.put("message", enc.second);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Send regular message to chat opponent.
	 *
	 * @param msg plain text message
	 * @param ruid message index
	 */
	public void sendMessage(String msg, ChatIndex ruid) {
		if (state == ChatState.CHAT_IN_PROGRESS) {
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "send_message")
						.put("platform", "droid")
						.put("uid", uid)
						.put("chat", chat)
						.put("guid", guid)
						.put("ruid", ruid.toString());
				if (oppKey == null) {
					json.put("message", msg);
				} else {
					Pair<String,String> enc = rsaUtils.encryptString(msg, oppKey, oppPassword);
					json.put("hash", oppPublicKeyHash);
					json.put("message", enc.second);
					json.put("key", enc.first);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
		}
	}

	/**
	 * Send regular message to user with guid.
	 *
	 * @param msg     plain text message
	 * @param ruid    message index
	 * @param ratio   width/height. null if plain message
	 * @param dstGuid destination guid
	 */
	public void sendMessageToGuid(String msg, ChatIndex ruid, String dstGuid, Double ratio) {
		try {
			// Saved before anything else so the "encoding not supported" handler can resend
			// exactly this call.
			lastMessage = msg;
			lastMsgId = ruid;
			lastDstGuid = dstGuid;
			lastRatio = ratio;

			JSONObject json = new JSONObject();
			json.put(ACTION_KEY, "send_to_guid")
					.put("platform", "droid")
					.put("to", dstGuid)
					.put("guid", guid)
					.put("ruid", rndId + ruid.toString());
			PublicKey dstPuk = null;
			String hash = null;
			if (useEncryption.contains(dstGuid)) {
				// The key comes from the callback as a string; its MD5 is sent as "hash" so the
				// receiver can pick the matching private key.
				String pukEnc = callback.getPublicKey(dstGuid);
				if (pukEnc != null) {
					hash = Utils.md5(pukEnc);
					dstPuk = rsaUtils.parsePublicKey(pukEnc);
				} else {
					// Removing the guid here makes the checks below send this message unencrypted.
					useEncryption.remove(dstGuid);		// disable encryption for user with empty key
					log.w("Public key for %s is null! Encryption disabled!", dstGuid);
				}
			}
			if (ratio == null) {
				// plain message
				if (useEncryption.contains(dstGuid)) {
					// getKey gives the same password for this contact on later messages while the
					// map entry lives.
					Pair<String, String> enc = rsaUtils.encryptString(msg, dstPuk, getKey(dstGuid));
					json.put("message", enc.second);
					json.put("hash", hash);
					json.put("key", enc.first);
				} else {
					json.put("message", msg);
				}
			} else {
				// image
				String ratioStr = String.format(Locale.ENGLISH, "%.3f", ratio);
				json.put("ratio", ratioStr);
				if (useEncryption.contains(dstGuid)) {
					Pair<String, String> enc = rsaUtils.encryptString("Image_msg:" + msg, dstPuk, getKey(dstGuid));
					json.put("message", enc.second);
					json.put("key", enc.first);
					json.put("hash", hash);
				} else {
					json.put("message", "Image_msg:" + msg);
				}
				log.i("sendImage to guid command. URL %s msgId: %s state: %s ratio: %f guid: %s", msg, ruid, state, ratio, dstGuid);
			}
			client.send(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read receipt for messages from one contact; the delivery handler calls it when the callback
	 * says a receipt is needed.
	 */
	public void sendMessgesReceived(String fromGUID) {
		Formatter formatter = new Formatter();
		final String message = formatter.format(SEND_MESSAGES_RECEIVED, guid, fromGUID).toString();
		client.send(message);
		formatter.close();
	}

	/**
	 * Friend request to a contact who need not be online; the answer comes as
	 * offline_friendship_requested with a status and the contact's details.
	 */
	public void sendOfflineFriendRequest(String dst) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "offline_friend_request")
					.put("guid_to", dst)
					.put("ruid", "offline_friend#" + dst)
					.put("name", nickName)
					.put("guid", guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * The action and ruid name the choice, so the reply is routed by "offline_friend_added#" or
	 * "offline_friend_canceled#".
	 */
	public void sendOfflineFriendResponse(String dstGuid, boolean accept) {
		JSONObject json = new JSONObject();
		String action = accept ? "offline_friend_added" : "offline_friend_canceled";
		try {
			json.put(ACTION_KEY, action)
					.put("guid_from", dstGuid)
					.put("ruid", action + "#" + dstGuid)
					.put("name", nickName)
					.put("guid", guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Pre-increment: the first stop in a session sends ruid "1", and the CHAT_STOPPING branch
	 * expects that value back.
	 */
	private void sendStop() {
		Formatter formatter = new Formatter();
		final String message =
				formatter.format(STOP_CHAT_PATTERN, uid, chat, guid, Integer.toString(++stopChatCntr)).toString();
		client.send(message);
		formatter.close();
	}

	/**
	 * Cancels a search still waiting for a partner; the counter sent is the one goto_next already
	 * raised, so after "nextChat#0" this sends "1".
	 */
	private void sendStopChatAttempt() {
		log.d("sendStopChatAttempt");
		Formatter formatter = new Formatter();
		String message = formatter.format(SEND_STOP_CHAT_ATTEMPT, uid, internalChatCntr).toString();
		client.send(message);
		formatter.close();
	}

	/**
	 * Sent only during a random chat; the other side receives user_writing.
	 */
	public void sendTyping() {
		log.i("sendTyping command. State %s", state.toString());
		if (state == ChatState.CHAT_IN_PROGRESS) {
			Formatter formatter = new Formatter();
			final String message = formatter.format(SEND_TYPING_PATTERN, uid, chat, guid).toString();
			client.send(message);
			formatter.close();
		}
	}

	/**
	 * Needs a non-empty guid, so after logout it does nothing; the field is updated only after the
	 * frame has gone out.
	 */
	public void setGcmToken(String gcmToken) {
		if (guid != null && !guid.equals("")) {
			log.i("gcmToken command. State %s", state.toString());
			JSONObject json = new JSONObject();
			try {
				json.put(ACTION_KEY, "add_android_id")
						.put("android_id", gcmToken)
						.put("ruid", "setGcmToken")
						.put("guid", guid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.send(json);
			this.gcmToken = gcmToken;
		}
	}

	/**
	 * Stored locally before any answer; the reply under "nickName#<name>" gives onNickNameChanged
	 * either an error text or null.
	 */
	public void setNickName(String nickname) {
		nickName = nickname;
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "set_unname")
					.put("unname", nickname)
					.put("ruid", "nickName#" + nickname)
					.put("guid", guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * A topic already reported gets the success message without another request.
	 */
	public void claimTopic(String topic) {
		if (this.claimedTopics.contains(topic)) {
			this.callback.showSuccessMessage(R.string.report_accepted);
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "claim_topic")
					.put("topic", topic)
					.put("ruid", "claim_topic");
			client.send(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set avatar on server.
	 *
	 * @param image avatar image data
	 */
	public void setAvatar(String image) {
		if (secret == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "set_avatar")
					.put("secret", secret)
					.put("guid", guid)
					.put("image", image)
					.put("ruid", "set_avatar");
			client.send(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get contacts online status regularly (by timer)
	 */
	public void getContactsOnlineStatus() {
		if (secret == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_contacts_online_status")
					.put("secret", secret)
					.put("guid", guid)
					.put("ruid", "get_contacts_online_status");
			client.send(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply user_online_time gives null for no time, -1 for "true" and otherwise the parsed
	 * number.
	 */
	public void getUserOnlineTime(String userGuid) {
		if (secret == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "get_user_online_time")
					.put("user_guid", userGuid)
					.put("ruid", "get_user_online_time");
			client.send(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null secret logs out first, while the old secret is still set, so the user_logout frame
	 * carries it.
	 */
	public void setSecret(String secret) {
		if (secret == null) {
			logout();
		}
		this.secret = secret;
	}

	/**
	 * Only takes effect if the chat is not started by startChat first; stopChat clears it again.
	 */
	public void setStartOnConnect(boolean startOnConnect) {
		startChatOnNextAuth = startOnConnect;
	}

	/**
	 * Set active sticker groups ids
	 * @param ids comma separated string ("2,9,23");
	 */
	public void setStickerGroupStatus(String ids){
		JSONObject json = new JSONObject();
		try {
			json
					.put(ACTION_KEY, "set_sticker_group_status")
					.put("guid",guid)
					.put("ids",ids)
					.put("ruid", "set_sticker_group_status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}


	/**
	 * The code delivery kinds offered in registration and resend requests.
	 */
	private JSONArray allowed_auth = new JSONArray().put("sms").put("phone");

	/**
	 * Starts a search only when the socket is up and the handshake is done; otherwise it sets
	 * startChatOnNextAuth so the next user_connected starts a chat in room "regular" with no
	 * topic.
	 */
	public void startChat(Boolean onlyReged, String topic, String room, String design, boolean topicTop, boolean connectToExisting, boolean closeOldChat) {
		if (onlyReged != null) this.lastRandomChatType = onlyReged;
		boolean connected = client.isConnected();
		log.i("StartChat command. State %s, isConnected %b handshake %b", state.toString(), connected, this.handshake);
		if (connected && handshake) {
			// A stopped, running or stopping chat can move to a new one; the new state is set
			// before sending so a fast reply is read as CHAT_STARTING.
			if (this.state == ChatState.CHAT_STOPPED || this.state == ChatState.CHAT_IN_PROGRESS ||
					this.state == ChatState.CHAT_STOPPING) {
				log.i("Go to next chat");
				this.state = ChatState.CHAT_STARTING;
				sendGotoNext(onlyReged,topic,room,design,topicTop,connectToExisting,closeOldChat);
			} else if (this.state != ChatState.CHAT_STOPPING) {
				// Any other state, such as CHAT_STARTING or WAITING_FOR_GUID, shows an error
				// dialog instead of sending.
				chatError(false, false, true);
			}
		} else {
			log.i("Can't start new chat. No connection. startChatOnNextAuth=true");
			startChatOnNextAuth = true;
		}
		// An ad is requested whether or not the chat could start.
		if (!isAdvRequested) requestAdv();
	}

	/**
	 * A running chat ends with end_chat and waits for the server; a chat still being set up is
	 * closed at once on the client side.
	 */
	public void stopChat() {
		log.i("StopChat command. State %s", state.toString());
		startChatOnNextAuth = false;
		if (this.state == ChatState.CHAT_IN_PROGRESS) {
			log.i("Chat in progress. gently stop.");
			// Set before the frame goes out: the answer may arrive on the socket thread at once.
			sendStopChatOnreconnect = true;
			this.state = ChatState.CHAT_STOPPING;
			sendStop();
		} else if (this.state == ChatState.CHAT_STARTING || this.state == ChatState.CHAT_STOPPING ||
				this.state == ChatState.WAITING_FOR_HANDSHAKE || this.state == ChatState.RECONNECTING) {
			log.i("Waiting for opponent. forced stop.");
			// Only a search still in progress tells the server; the other states just reset
			// locally.
			if(state==ChatState.CHAT_STARTING) sendStopChatAttempt();
			this.state = ChatState.CHAT_STOPPED;
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onChatStopped(false, false);
				}
			});
		}
	}




	/**
	 * A "purchase required" error under this ruid reports "purchase_sticker_group", the part
	 * before "#".
	 */
	public void purchaseStickerGroup(int id){
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "purchase_sticker_group")
					.put("id",id)
					.put("ruid", "purchase_sticker_group#"+id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Numbers payment requests so that each gets its own ruid "payment_<n>", starting at
	 * payment_0.
	 */
	int buyCoinsId=0;


	/**
	 * forceGuid is sent only when a guid is given; success arrives as droid_payment and an error
	 * under "payment_" reports failure with the token and product id.
	 */
	public void buyCoins(String sku, String purchaseData, String userGuid) {
		JSONObject json = new JSONObject();
		try {
			if(userGuid!=null) json.put("forceGuid", userGuid);
			json.put(ACTION_KEY, "droid_payment")
					.put("productId",sku)
					.put("token",purchaseData)
					.put("ruid", "payment_"+(buyCoinsId++));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Called on the main thread from the authorization and restore handlers; a missing field sets
	 * that room's message to null.
	 */
	private void parseRoomAlerts(JSONObject json){
		Room.regular.message = json.optString("room_regular_alert",null);
		Room.dating.message = json.optString("room_dating_alert",null);
		Room.adult.message = json.optString("room_adult_alert",null);
	}

	/**
	 * Sent after user_connected and restore_success; the reply credits_rates replaces skuList and
	 * creditRates.
	 */
	private void getCreditRates() {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "credits_rates");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	public List<String> getSkuList() {
		return skuList;
	}

	public List<CreditRate> getCreditRateList() {
		return creditRates;
	}

	/**
	 * Tells the server that coins were offered to an opponent who is not registered.
	 */
	public void sendCreditsMessageAttempt(int amount) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "send_credits_message_attempt").put("uid", uid).put("chat", chat).put("amount", amount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Asks for a confirmation code for deleting the account; the code is then sent with
	 * deleteAccountConfirm and the result comes to onAccountDeleted.
	 */
	public void deleteAccount() {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "delete_account").put("guid", guid).put("secret", secret).put("ruid", "delete_account");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Carries the code obtained through deleteAccount; an error under "delete_account…" passes its
	 * error_text, and account_deleted passes null.
	 */
	public void deleteAccountConfirm(String code) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "delete_account_confirm").put("guid", guid).put("secret", secret).put("code", code)
					.put("ruid", "delete_account_confirm");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}


	/**
	 * The server answers with captcha_required, whose image goes to onCaptchaRequired.
	 */
	public void requestNewCaptcha() {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "new_captcha_for_droid").put("ruid","new_captcha_for_droid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Carries the solved captcha token.
	 */
	public void captchaSolved(final String captchaCode) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "captcha_solved").put("token",captchaCode).put("ruid","ಠ_ಠ");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Success comes as chat_users_block_pass_purchased, which stores the new expiry before telling
	 * the callback.
	 */
	public void purchaseChatUsersBlockPass(String period){
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "purchase_chat_users_block_pass").put("platform","droid").put("period",period).put("ruid","purchase_chat_users_block_pass");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Success comes as vip_extended, which calls onVipExtended.
	 */
	public void extendVip(String period){
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_KEY, "extend_vip").put("period",period).put("ruid","extend_vip");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.send(json);
	}

	/**
	 * Set from user_connected and reset to 0 by logout.
	 */
	private long vipMaxExpires;

    // This callback is invoked when the WebSocket client
    // connects, disconnects or receives a message.
	private WebSocketClient.Listener listener = new WebSocketClient.Listener() {
		@Override
		public void onConnect() {
			log.i("Connection to %s established! ChatState: %s", client.getUri(), state.toString());
			// A connection made while RECONNECTING keeps that state so the handshake leads to
			// user_reconnect instead of a fresh login.
			if (state != ChatState.RECONNECTING) state = ChatState.WAITING_FOR_HANDSHAKE;
			// The link is up, so any reconnect still queued is dropped.
			autoReconnect.removeCallbacksAndMessages(null);
			// Starts the 5 s limit for handshake and authorization.
			watchdogHandler.postDelayed(handshakeWatchdog, AUTH_TIMEOUT);
		}

		// This method is called when the socket connection
		// is disconnected, either deliberately or otherwise.
		@Override
		public void onDisconnect(int code, final String reason) {
			log.i("onDisconnect: state: %s", state.toString());
			disconnectHandler();
		}

		@Override
		public void onError(final Exception error) {
			log.e("onError: %s state: %s", error.toString(), state.toString());
			disconnectHandler();
		}

		// Shared by disconnect and error events: it stops the heartbeat, queues a reconnect after
		// 1.5 s and decides whether the chat can be restored.
		private void disconnectHandler() {
			handshake = false;
			client.disconnect();
			heartbeat.removeCallbacksAndMessages(null);
			autoReconnect.sendEmptyMessageDelayed(0, RECONNECT_INTERVAL);
			switch (state) {
				// A running chat becomes RECONNECTING, so after the next handshake the client
				// tries to restore the same chat instead of starting over.
				case CHAT_IN_PROGRESS:
					state = ChatState.RECONNECTING;
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReconnect(true);
							callback.onHeartbeatUpdate(-1);
							log.w("Connection has been lost during a chat");
						}
					});
					break;
				// Any state other than a running chat or RECONNECTING drops back to waiting for a
				// connection and shows an error with the heartbeat at -1.
				case CHAT_STARTING:
				case WAITING_FOR_GUID:
				case WAITING_FOR_HANDSHAKE:
				case CHAT_STOPPING:
				case WAITING_FOR_CONNECTION:
				case CHAT_STOPPED:
					state = ChatState.WAITING_FOR_CONNECTION;
					chatError(true, false, true);
					break;
				// Stays RECONNECTING, so the next connection tries the restore again.
				case RECONNECTING:
					log.w("Connection to chat %s was not restored", chat);
					break;
			}
		}

		// Logs the frame with private data taken out by Utils.removePrivateData; nothing is logged
		// when that returns null.
		private void logJson(String msg) throws Exception {
			JSONObject msgJson = Utils.removePrivateData(msg);
			if (msgJson != null) {
				log.v("IN: %s state: %s", msgJson.toString(), state.toString());
			}
		}

		@Override
		public void onMessage(String message, WebSocketClient client) {
			final JSONObject json;
			try {
				logJson(message);
			} catch (Exception e) {
				log.e("Can't prepare log message", e);
				log.w(">>>> %s", message);
			}
			// Any exception while handling, such as a required field missing for getString or
			// getInt, ends in the catch at the bottom, which sets CHAT_STOPPED and reports an
			// error.
			try {
				json = new JSONObject(message);
				if (json.has("error")) {
					final String error = json.getString("error");
					final String ruid = json.optString("ruid",null);
					final String desc = json.optString("desc",null);

					// An error with a ruid answers one of this client's requests and is routed by
					// the ruid prefix; none of these branches changes the chat state except
					// "nextChat#".
					if (ruid != null) {

						if ("purchase required".equals(desc)) {
							try{
								// The request name is the part before the first "#":
								// "purchase_sticker_group#5" gives "purchase_sticker_group"; a
								// ruid without "#" throws and is only logged.
								final String parsedDesc = ruid.substring(0,ruid.indexOf("#"));
								mainThreadHandler.post(()->callback.onPurchaseRequiredError(parsedDesc));
							} catch(Exception ex){
								log.e("Can't parse reason",ex);
							}
							return;
						} else if ("user already banned".equals(desc)) {
							// Shows a fixed user-facing message.
							mainThreadHandler.post(() -> callback.onShowError("Пользователь уже заблокирован"));
							return;
						}else if ("cant add yourself".equals(desc)){
							mainThreadHandler.post(()->callback.onShowError(json.optString("error_text", "Unknown error")));
							return;
						}
						// A failed ban clearing for lack of money gets its own callback.
						if("not enough balance".equals(desc) && ruid.startsWith("clear_ban_user")){
							mainThreadHandler.post(() -> callback.onUnbanError());
							return;
						}
						// No return here: after the failed-payment report the chain below still
						// runs and ends at the final return.
						if(ruid.startsWith("payment_")){
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onDroidPaymentComplete(false, json.optString("token", null), json.optString("product_id", null));
								}
							});
						}
						if (ruid.equals("vip_to_top")){
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onVipUpdatedToTopError(desc);
								}
							});
						} else if (ruid.startsWith("set_vip") || ruid.startsWith("edit_vip")) {
							if ("user tagline is incorrect".equals(desc)) {
								mainThreadHandler.post(() -> callback.onInvalidVipTagline());
							}
							return;
						} else if (ruid.startsWith("friendship_confirmed#")) {
							final ChatIndex cdx = new ChatIndex(ruid.replace("friendship_confirmed#", ""));
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onMessageDelivered(cdx);
									callback.onFriendshipResponseApproved(false);
								}
							});
							return;
						} else if ("encoding not supported".equals(desc)) {
							useEncryption.remove(lastDstGuid);
							sendMessageToGuid(lastMessage, lastMsgId, lastDstGuid, lastRatio);
							return;
						} else if (ruid.startsWith("friendship_canceled#")) {
							final ChatIndex cdx = new ChatIndex(ruid.replace("friendship_canceled#", ""));
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onMessageDelivered(cdx);
								}
							});
							return;
						} else if (ruid.startsWith("Friendship#")) {
							// The failure is shown 600 ms later rather than at once, with the
							// server's error_text or null.
							mainThreadHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									String msg = json.optString("error_text", null);
									callback.onFriendshipRequestFailed(msg);
								}
							}, 600);
							return;
						} else if (ruid.startsWith("edit_contact#")) {
							return;
						} else if (ruid.startsWith("nickName")) {
							// getString here means an error frame without error_text ends in the
							// outer catch instead of the callback.
							final String errorText = json.getString("error_text");
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onNickNameChanged(errorText, ruid.replaceAll("nickName#", ""));
								}
							});
							return;
						} else if (ruid.startsWith("delete_contact#")) {
							return;
						} else if (ruid.startsWith("get_user_key")) {
							final String guidStr = ruid.replace("get_user_key#", "");
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onPublicKeyError(guidStr);
								}
							});
							return;
						} else if (ruid.startsWith("get_unname#")) {
							return;
						} else if (ruid.startsWith("registration")) {
							final String errorText = json.optString("error_text", null);
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onRegistrationStarted(errorText, false, desc, null);
								}
							});

							return;
						} else if (ruid.startsWith("confirm_code#")) {
							return;
						} else if (ruid.startsWith("delete_account")) {
							final String text = json.optString("error_text", error);
							mainThreadHandler.post(() -> callback.onAccountDeleted(text));
							return;
						} else if (ruid.equals("invite")) {
							final String text = json.getString("desc");
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onInviteError(text);
								}
							});
							return;
						} else if (ruid.startsWith("login")) {
							final String loginDesc = json.optString("desc", null);
							final int timeToNext = json.optInt("time_to_next_try");
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									if (loginDesc == null) {
										callback.onLoginStarted(LOGIN_CODE_FAILED,-1, null, null, null, 0);
									} else if (loginDesc.equals("user not found")) {
										final String error_text = json.optString("error_text");
										callback.onLoginStarted(LOGIN_CODE_FAILED_NO_NUMBER, -1, error_text, null, null,0 );
									} else if (loginDesc.equals("attempts limit reached")) {
										callback.onLoginStarted(LOGIN_CODE_FAILED_SMS_LIMIT, timeToNext, null, null,null,0 );
									} else if (loginDesc.equals("user blocked")) {
										String error_text = json.optString("error_text");
										String secret = json.optString("secret");
										final String comment = json.optString("comment", null);
										// A comment, when present, is added on a new line under
										// the error text.
										if (comment != null) {
											error_text += "\n" + comment;
										}
										callback.onLoginStarted(LOGIN_CODE_FAILED_USER_BLOCKED, -1, error_text, json.optString("guid"), secret, json.optInt("current_clear_ban_price"));
									} else {
										callback.onLoginStarted(LOGIN_CODE_FAILED, -1, json.optString("error_text",null), null, null, 0);
									}
								}
							});
							return;
						} else if (ruid.startsWith("nextChat#")) {
							state = ChatState.CHAT_STOPPED;
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									if ("not registered".equals(desc)) {
										callback.onStartChatFailed(json.optString("error_text", "Error :("));
									} else {
										String mess = json.optString("comment");
										Long time = json.optLong("time", 0);
										callback.onDisplayBanMessageForRandomChat(mess, time);
									}
								}
							});

							return;
						}
						// Errors with an unknown ruid are dropped here, so they never reach the
						// generic error tail below.
						return;
					} else {
						// Errors without a ruid concern the session or chat as a whole.
						if ("topic has already been taken".equals(desc)) {
							// The topic was taken by someone else, reported as stopped by the
							// opponent and graceful.
							state = ChatState.CHAT_STOPPED;
							chatStopped(true, true);
							return;
						} else if ("message undefined".equals(error)) {
							log.w("Server rejected user's message");
							return;
						} else if ("user undefined".equals(error)) {
							log.w("Unautorized user %s startChatOnNextAuth=true", uid);
							state = ChatState.WAITING_FOR_GUID;
							startChatOnNextAuth = true;
							sendAuthRequest();
							return;
						} else if ("chat not found".equals(error)) {
							watchdogHandler.removeCallbacks(handshakeWatchdog);
							int logined = json.optInt("logined",-42);
							// logined defaults to -42 when missing; only an explicit 0 with a
							// secret means a banned login, shown with its error text, and any
							// other value just reloads contacts.
							if (logined != 0 || secret == null) {
								getContacts(42);
							} else {
								String err_str = json.getString("error_text");
								final String comment = json.optString("comment", null);
								if (comment != null) {
									err_str += "\n" + comment;
								}
								final String errorText = err_str;
								mainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										// When the server sends a clear-ban price it is added to
										// the prices object as "clear_ban_price" before the
										// callback gets it.
										JSONObject prices = json.optJSONObject("service_prices");
										if(json.has("current_clear_ban_price")) {
											try {
												prices.put("clear_ban_price", json.optInt("current_clear_ban_price"));
											} catch (JSONException ignored) { }
										}
										callback.onDisplayBanMessage(errorText, json.optString("guid"), json.optString("err_desc"), prices);
									}
								});
							}
							log.e("Can't restore chat");
							// Starts the heartbeat loop on this path too, as user_connected and
							// restore_success do; the tail below still reports the restore as
							// failed.
							heartbeat.sendEmptyMessage(0);
						}
						// These desc checks each add a fixed message or callback, and then the
						// common tail still reports an error and stops the chat.
						if ("you already have existing topic in search".equals(desc)) {
							mainThreadHandler.post(() -> callback.onShowError("Вы уже создали тему и ожидаете подключения собеседника"));
						}
						if("cannot select your own topic".equals(desc)){
							mainThreadHandler.post(() -> callback.onShowError("Нельзя подключиться к своей теме"));
						}
						// The blocked user's guid is passed along so the UI can offer to unblock.
						if("you blocked the topic creator".equals(desc)){
							String blocked_guid = json.optString("blocked_user_guid");
							mainThreadHandler.post(() -> callback.onBlockedTopicCreatorError(blocked_guid));
						}
						if("you are blocked by the topic creator".equals(desc)){
							mainThreadHandler.post(() -> callback.onShowError("Создатель темы предпочел не начинать с Вами чат"));
						}
						if("you already have active chat".equals(desc)){
							mainThreadHandler.post(() -> callback.showChatAlreadyStartedError());
						}
						// Common end of every ruid-less error: error dialog with restoreFailed
						// set, then CHAT_STOPPED.
						chatError(false, true, true);
						state = ChatState.CHAT_STOPPED;
						log.e("Error message received from server");
						return;
					}
				}
				// ===================================================================================================
				// all actions processing after this line
				final String action = json.optString("action");

				if("send_credits_message_attempt".equals(action)){
					mainThreadHandler.post(() -> callback.onSendCreditsMessageAttempt(json.optInt("amount")));
					return;
				}

				if("account_deleted".equals(action)){
					mainThreadHandler.post(() -> callback.onAccountDeleted(null));
					return;
				}

				if("get_purchases_list".equals(action)){
					mainThreadHandler.post(()->callback.onPurchasesListReceived(json));
					return;
				}

				if ("chats_with_user_blocked".equals(action)) {
					final String blockedGuid = json.optString("blocked_guid");
					mainThreadHandler.post(() -> callback.onChatsWithUserBlocked(blockedGuid));
					return;
				}

				if ("chats_with_user_unblocked".equals(action)) {
					final String unblockedguid = json.optString("unblocked_guid");
					mainThreadHandler.post(() -> callback.onChatsWithUserUnBlocked(unblockedguid));
					return;
				}


				if("offline_friend_confirmed".equals(action)){
					final String guid_from = json.optString("guid_from");
					final String name_from = json.optString("name");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.offlineFriendshipResponse(guid_from,name_from,true);
						}
					});
					return;
				}

				if("sticker_status_saved".equals(action)){
					return;
				}

				// The server's guid field names the contact whose timer flags changed.
				if ("set_contact_messages_lifetime".equals(action)) {
					final String friend = json.optString("guid");
					final boolean enabled = json.optBoolean("enabled");
					final boolean images_enabled = json.optBoolean("images_enabled");
					mainThreadHandler.post(()->callback.setChatTimer(friend, enabled, images_enabled));
					return;
				}

				// Turns the contacts object into a guid-to-boolean map; each key is one contact.
				if ("contacts_online_status".equals(action)) {
					JSONObject contacts;
					final Map<String, Boolean> onlineStatus = new HashMap<>();
					contacts = json.optJSONObject("contacts");
					Iterator<String> iter = contacts.keys();
					while (iter.hasNext()) {
						final String key = iter.next();
						onlineStatus.put(key, contacts.optBoolean(key));
					}
					mainThreadHandler.post(() -> callback.onUserStatusReceived(onlineStatus));
					return;
				}

				if ("user_online_time".equals(action)) {
					// A null time means unknown, the string "true" becomes -1, and any other value
					// is parsed as a number, so "1700" gives 1700.
					final String guid = json.optString("guid");
					Long loginDate = null;
					if(!json.isNull("time")) {
						final String time = json.optString("time");
						if("true".equals(time)){
							loginDate = -1l;
						}else {
							loginDate = Long.parseLong(time);
						}
					}
					final Long finalLoginDate = loginDate;
					mainThreadHandler.post(()->callback.onLastOnlineTimeReceived(guid, finalLoginDate));
					return;
				}
				if("user_private_writing".equals(action)){
					final String from = json.optString("from");
					mainThreadHandler.post(()->callback.onContactWriting(from));
					return;
				}

				// Message and photo expirations come as objects keyed by message id; a null value
				// becomes a null expiry, and the ruid minus its prefix gives the contact guid.
				if ("check_messages_expiration".equals(action)) {
					final List<Pair<Long, Long>> expirations = new LinkedList<>();
					final List<Pair<Long, Long>> expirationsImages = new LinkedList<>();
					final String ruid = json.optString("ruid").replace("getMessagesExpiration#", "");
					JSONObject messages = json.optJSONObject("messages");
					Iterator<String> iterator = messages.keys();
					while (iterator.hasNext()){
						String messageId = iterator.next();
						long id = Long.parseLong(messageId);
						final Long time = !messages.isNull(messageId) ? messages.optLong(messageId) : null;
						expirations.add(new Pair<Long, Long>(id, time));
					}
					JSONObject images = json.optJSONObject("photos");
					iterator = images.keys();
					while (iterator.hasNext()){
						String messageId = iterator.next();
						long id = Long.parseLong(messageId);
						final Long time = !images.isNull(messageId) ? images.optLong(messageId) : null;
						expirationsImages.add(new Pair<Long, Long>(id, time));
					}

					mainThreadHandler.post(()->callback.onExpirationReceived(expirations, expirationsImages, ruid));
					return;
				}

				// One page of history with a contact; the ruid holds the contact guid and the
				// caller's id, split on "#".
				if ("guid_msgs".equals(action)) {
					final List<ChatMessage> history = new LinkedList<>();
					final int offset = json.getInt("offset");
					String ruidStr = json.getString("ruid").replaceAll("get_user_messages#", "");
					String[] guidAndRuid = ruidStr.split("#");
					final String guid_opp = guidAndRuid[0];
					final String ruid = guidAndRuid[1];
					JSONArray messages = json.getJSONArray("messages");
					// Walks the array from the end, so the history list comes out in the reverse
					// of the server's order.
					for (int i = messages.length() - 1; i >= 0; i--) {
						final JSONObject row = messages.getJSONObject(i);
						String msg = row.optString("message");
						final String from = row.optString("from");
						final String messageEnc = row.optString("message_enc");
						final String hash = row.optString("hash");
						final String key = row.optString("key");
						// The timer flags start from timer_set and image_timer_set, and a present
						// expiry turns its flag on too.
						boolean timer = row.optInt("timer_set") == 1;
						boolean image_timer = row.optInt("image_timer_set") == 1;
						Long expires = row.optLong("expires",-1l);
						Long image_expires = row.optLong("image_expires",-1l);
						// -1 marks a missing expiry; it becomes null so the message shows no
						// expiry time.
						if(expires!=-1l) {
							timer = true;
						}else{
							expires = null;
						}
						if(image_expires!=-1l){
							image_timer = true;
						}else{
							image_expires=null;
						}

						// Only messages encrypted for this account's current key, matched by hash,
						// are decrypted; others keep the plain "message" field.
						if (messageEnc!=null&&hash.equals(publicKeyHash)) {
							msg = rsaUtils.decryptString(messageEnc, privateKey, key);
						}
						String imageUrl = null;
						// Text starting with "Image_msg:" is an image: the rest becomes the URL
						// and the text becomes null.
						if (msg.matches("^Image_msg:.*$")) {
							imageUrl = msg.replace("Image_msg:", "");
							msg = null;
						}

						final String to = row.optString("to");
						long timeStamp = row.optLong("time");
						double ratio = row.optDouble("ratio");
						long msgId = row.optLong("id");
						// Server times are in seconds and are turned into milliseconds here, so
						// 1700000 becomes 1700000000.
						history.add(new ChatMessage(msg, from, to, timeStamp * 1000, ratio, imageUrl, msgId, expires, image_expires, timer, image_timer));
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onHistoryReceived(history, offset, guid_opp, ruid);
						}
					});
					return;
				}

				if("vip_extended".equals(action)){
					mainThreadHandler.post(()->callback.onVipExtended());
					return;
				}

				if ("vip_max_expires_updated".equals(action)) {
					mainThreadHandler.post(()->callback.onVipMaxExpiresUpdated(json.optLong("vip_max_expires")));
					return;
				}

				if ("contact_name_updated".equals(action)) {
					mainThreadHandler.post(()->callback.onContactNameChanged(json.optString("guid"), json.optString("name")));
					return;
				}
				if ("contact_avatar_updated".equals(action)) {
					mainThreadHandler.post(()->callback.onContactAvatarChanged(json.optString("guid"), json.optString("avatar")));
					return;
				}
				if("sticker_groups".equals(action)){
					List<StickerGroup> stickerGroups = new LinkedList<>();
					JSONArray groups = json.getJSONArray("groups");
					for(int i=0;i<groups.length();i++){
						JSONObject jsonObject = groups.getJSONObject(i);
						stickerGroups.add(new StickerGroup(jsonObject));
					}
					// Sorted by StickerGroup's own ordering before it reaches the callback.
					Collections.sort(stickerGroups);
					mainThreadHandler.post(()->callback.onStickerGroupsReceived(stickerGroups));
					return;
				}

				if("stickers".equals(action)){
					List<Sticker> stickersList=new LinkedList<>();
					final int groupId = json.optInt("group");
					JSONArray stickers = json.getJSONArray("images");
					for(int i=0;i<stickers.length();i++){
						JSONObject jsonObject = stickers.getJSONObject(i);
						// Each image gets the group id added before the Sticker is built from it.
						jsonObject.put("groupId", groupId);
						stickersList.add(new Sticker(jsonObject));
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onStickersReceived(stickersList,groupId);
						}
					});
					return;
				}

				if("offline_friend_rejected".equals(action)){
					final String guid_from = json.optString("guid_from");
					final String name_from = json.optString("name");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.offlineFriendshipResponse(guid_from,name_from,false);
						}
					});
					return;
				}

				if ("user_guid_changed".equals(action)) {
					final String guid_from = json.optString("guid_from");
					final String guid_to = json.optString("guid_to");
					// The current opponent's guid follows the rename so blocks and friend actions
					// still reach the same user.
					if (oppGuid != null && oppGuid.equals(guid_from)) {
						oppGuid = guid_to;
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onGuidChanged(guid_from, guid_to);
						}
					});
					return;
				}

				if("cleared_ban_user".equals(action)){
					mainThreadHandler.post(()->callback.onUserUnbanned(json.optString("ruid").replace("clear_ban_user#","")));
					return;
				}

				if ("offline_friendship_requested".equals(action)) {
					final int status = json.getInt("status");
					final String guid_to = json.getString("guid_to");
					final String errorText = json.optString("error_text");
					final String avatar = json.optString("avatar");
					final int color = json.optInt("color");
					final String name = json.optString("name");
					// A temporary contact with accepted 0 describes the pending request; status 0
					// means the request was placed.
					final Contact tmpContact = new Contact(name, guid_to);
					tmpContact.accepted = 0;
					tmpContact.setColor(color);
					tmpContact.setAvatar(avatar);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.offlineFriendshipResponse(status == 0, tmpContact, errorText);
						}
					});

					return;
				}

				// The random-chat opponent logged in during the chat; no callback is made, later
				// calls read the new values.
				if ("opponent_logged_in".equals(action)) {
					oppGuid = json.optString("opp_guid");
					oppAuthorized = true;
					return;
				}

				if ("offline_friend".equals(action)) {
					final String guid = json.getString("guid_from");
					final String name = json.optString("name");
					final int color = Contact.getColorByCode(json.optInt("color", 0));
					final String avatar = json.optString("avatar");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.offlineFriendshipRequest(guid, name, color, avatar);
						}
					});
					return;
				}
				if ("name_updated".equals(action)) {
					// Stored before the callback runs, so onUserAuthorized and later requests use
					// the new name.
					nickName = json.optString("name");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.userNickChanged(nickName);
						}
					});
					return;
				}

				if ("block_status_updated".equals(action)) {
					final String guid = json.getString("guid");
					final int isLocked = json.getInt("is_locked");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.banStateChanged(guid, isLocked == 1);
						}
					});
					return;
				}
				// Any change to the contact list triggers a full reload with id 123.
				if ("contacts_changed".equals(action)) {
					getContacts(123);
					return;
				}

				// Each entry is an object with one key, the contact guid, mapped to its unread
				// count; only the first key of each is read.
				if ("get_count_unread_messages".equals(action)) {
					final List<Pair<String, Integer>> list = new LinkedList<Pair<String, Integer>>();
					final JSONArray guids = json.optJSONArray("guids");
					for (int p = 0; p < guids.length(); p++) {
						JSONObject guidsArr = guids.getJSONObject(p);
						Iterator<String> iter = guidsArr.keys();
						final String key = iter.next();
						final int unread = guidsArr.optInt(key);
						list.add(new Pair<String, Integer>(key, unread));
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onUnreadUpdated(list);
						}
					});
					return;
				} else if ("contact_renamed".equals(action)) {
					final String renamed_guid = json.getString("renamed_guid");
					final String name = json.getString("name");
					// A rename for another account is logged and dropped.
					if (!guid.equals(json.getString("guid"))) {
						log.w("Unexpected guid in the contact_renamed message! %s", json.getString("guid"));
						return;
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onContactListAction(ContactListAction.MODIFIED, name, renamed_guid, null,null,false, false);
						}
					});
					return;
				} else if ("added_contact".equals(action)) {
					final String added_guid = json.getString("added_guid");
					final String added_name = json.getString("added_name");
					final boolean times_enabled = json.optBoolean("timer_enabled");
					final boolean image_timer_enabled = json.optBoolean("images_timer_enabled");
					final int color = Contact.getColorByCode(json.optInt("color", 0));
					final String avatar = json.optString("avatar");
					// As with renames, an addition for another account is logged and ignored.
					if (!guid.equals(json.getString("guid"))) {
						log.w("Unexpected guid in the added_contact message! %s", json.getString("guid"));
						return;
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onContactListAction(ContactListAction.ADDED, added_name, added_guid, avatar, color, times_enabled, image_timer_enabled);
						}
					});
					return;
				} else if ("removed_contact".equals(action)) {
					final String removed_guid = json.getString("removed_guid");
					if (!guid.equals(json.getString("guid"))) {
						log.w("Unexpected guid in the removed_contact message! %s", json.getString("guid"));
						return;
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onContactListAction(ContactListAction.REMOVED, null, removed_guid,null,null,false, false);
						}
					});
					return;
				} else if ("messages_read".equals(action)) {
					final String to = json.getString("to");
					mainThreadHandler.post(()->callback.chatReadByContact(to));
					return;
				} else if ("msg_received".equals(action)) {
					final String opp_guid = json.getString("guid_opp");
					mainThreadHandler.post(()->callback.chatRead(opp_guid));
					return;
				} else if ("hrt_response".equals(action)) {
					final int nw_status = json.optInt("online");
					lastHeartBeatRx = SystemClock.elapsedRealtime();
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onHeartbeatUpdate(nw_status);
						}
					});
					return;
				} else if ("user_key".equals(action)) {
					final String guid = json.getString("guid");
					final String key = json.getString("public");
					final String hash = json.getString("hash");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onPublicKeyReceived(guid, key, hash);
						}
					});
					return;
				} else if ("logout".equals(action)) {
					return;
				} else if ("search_results".equals(action)) {
					final String withName = json.optString("ruid").replace("search_users#","");
					final int offset = json.optInt("offset");
					final List<Contact> list = new LinkedList<>();
					final JSONArray r = json.optJSONArray("results");
					for(int i=0;i<r.length();i++){
						JSONObject result = r.optJSONObject(i);
						list.add(new Contact(result));
					}
					mainThreadHandler.post(()->callback.onSearchResult(list, withName, offset));
					return;
				} else if("contact_info".equals(action)){
					final Contact c = new Contact(json);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onContactInfoReceived(c);
						}
					});

					return;
				} else if ("user_unname".equals(action)) {
					final String name = json.optString("unname");
					final String guid = json.optString("guid");
					final String ruid = json.optString("ruid");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// The callback id is parsed back from "get_unname#<cbId>"; a
							// non-numeric value throws on the main thread.
							callback.userNameRcvd(guid, name, Integer.parseInt(ruid.replace("get_unname#", "")));
						}
					});
					return;
				} else if ("contact_added".equals(action)) {
					final String contGuid = json.getString("cnt_guid");
					final String name = json.getString("name");
					final int color = Contact.getColorByCode(json.getInt("color"));
					final String avatar = json.optString("avatar");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onContactAdded(contGuid, name, color, avatar);
						}
					});
					return;
				} else if ("invite_sent".equals(action)) {
					final String phone = json.getString("phone");
					final String name = json.getString("name");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onInviteSent(phone, name);
						}
					});
				}
				// New direct messages; each is decrypted when encrypted for this key, turned into
				// an image when it has the image prefix, and the list goes to onNewMessageFromGuid
				// in one call.
				if ("delivery".equals(action)) {
					final JSONArray messages = json.getJSONArray("messages");
					final List<ChatMessage> list = new ArrayList<ChatMessage>(json.length());

					for (int j = 0; j < messages.length(); j++) {
						final JSONObject row = messages.getJSONObject(j);
						String msg = row.optString("message");
						final String from = row.optString("from");
						final String messageEnc = row.optString("message_enc");
						final String hash = row.optString("hash");
						final String key = row.optString("key");
						if (messageEnc != null && hash.equals(publicKeyHash)) {
							msg = rsaUtils.decryptString(messageEnc, privateKey, key);
						}
						String imageUrl = null;
						if (msg.matches("^Image_msg:.*$")) {
							imageUrl = msg.replace("Image_msg:", "");
							msg = null;
						}
						final String to = row.optString("to");
						long timeStamp = row.optLong("time");
						double ratio = row.optDouble("ratio");
						long messageId = row.optLong("id");
						// Asking whether a receipt is needed runs on the main thread, and the
						// receipt is sent from there.
						mainThreadHandler.post(() -> {
							if(callback.isRecvNotificationNeeded(from)){
								sendMessgesReceived(from);
							}
						});
						// Timer flags come from the callback's stored settings for that contact;
						// the image timer is asked only for images.
						boolean times_enabled = callback.hasTimer(from);
						boolean images_times_enabled=false;

						if(imageUrl!=null){
							images_times_enabled = callback.hasImageTimer(from);
						}

						list.add(new ChatMessage(msg, from, to, timeStamp * 1000, ratio, imageUrl, messageId, null, null, times_enabled, images_times_enabled));
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onNewMessageFromGuid(list);
						}
					});
					return;
				}
				if ("contact_history_cleared".equals(action)) {
					final String from = json.optString("friend");
					// A non-empty ruid means the clearing was this user's own request.
					final boolean clearedByMe = !json.optString("ruid").isEmpty();
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.historyCleared(from, clearedByMe);
						}
					});
					return;
				}
				if("contact_images_deleted".equals(action)){
					final String from = json.optString("friend");
					final boolean clearedByMe = !json.optString("ruid").isEmpty();
					final long date = json.optLong("before");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.photosCleared(from, clearedByMe,date);
						}
					});
					return;
				}
				if ("undelivered_list".equals(action)) {
					return;
				}
				if ("user_blocked".equals(action)) {
					final String to = json.getString("to");
					// A block reported against this account's own guid is logged and dropped.
					if (to.equals(guid)) {
						log.e("Server bug?");
						return;
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.banByMeStateChanged(to, true);
						}
					});
					return;
				} else if ("user_unblocked".equals(action)) {
					final String to = json.getString("to");
					if (to.equals(guid)) {
						log.e("Server bug?");
						return;
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.banByMeStateChanged(to, false);
						}
					});
					return;
				} else if ("banned_list".equals(action)) {
					final JSONArray guidArr = json.getJSONArray("guids");
					Set<String> set = new HashSet<String>(guidArr.length());

					for (int i = 0; i < guidArr.length(); i++) {
						JSONObject jsonobject = guidArr.getJSONObject(i);
						set.add(jsonobject.optString("guid"));
					}

					final Set<String> userBanList = set;

					JSONArray guidByMe = json.getJSONArray("guids_block_by_me");
					Set<String> setByMe = new HashSet<String>(guidByMe.length());

					for (int i = 0; i < guidByMe.length(); i++) {
						JSONObject jsonobject = guidByMe.getJSONObject(i);
						setByMe.add(jsonobject.optString("guid"));
					}

					final Set<String> userBlock = setByMe;

					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.banlistReceived(userBanList, userBlock);
						}
					});
					return;
				} else if ("msg_sent".equals(action)) {
					final boolean msgDelivered = json.getString("status").equals("delivered");
					final String to = json.getString("to");
					final long msgId = json.getLong("msg_id");
					final String ruidStr = json.optString("ruid", "");
					String ruidReturned=null;
					// Without this instance's rndId prefix the ruid belongs to a send from another
					// device of the same account.
					if(ruidStr.startsWith(rndId)){
						ruidReturned = ruidStr.replace(rndId, "");
					}
					// The message is shown as new outgoing text, stamped with the current time and
					// with the server's msg_id as its id.
					if (ruidReturned == null) {
						// message was from another device
						final List<ChatMessage> list = new LinkedList<ChatMessage>();
						String msg = json.optString("message");
						String imageUrl = null;
						if (msg.matches("^Image_msg:.*$")) {
							imageUrl = msg.replace("Image_msg:", "");
							msg = null;
						}
						double ratio = json.optDouble("ratio");
						Long sentTStamp = json.optLong("msg_id");
						boolean timers = callback.hasTimer(to);
						boolean image_timers = false;
						if(imageUrl!=null){
							image_timers = callback.hasImageTimer(to);
						}
						list.add(new ChatMessage(msg, getGuid(), to,System.currentTimeMillis(), ratio,  imageUrl, sentTStamp, null, null, timers, image_timers));
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onNewMessageFromGuid(list);
							}
						});
						return;
					} else {
						ChatIndex msgIndex;
						try {
							// A remainder that is not a valid ChatIndex is logged and the frame
							// dropped.
							msgIndex = new ChatIndex(ruidReturned);
						} catch (Exception ex) {
							log.w("Bad ruid %s. Skipped!", ruidReturned);
							return;
						}
						// The server says whether this contact can take encrypted messages; later
						// sendMessageToGuid calls follow this set.
						int enc = json.optInt("can_encode",0);
						if (enc == 1) {
							useEncryption.add(to);
						} else {
							useEncryption.remove(to);
						}
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onMessageDelivered(msgIndex, to, msgDelivered, msgId);
							}
						});
						return;
					}
				} else if ("topic_removed".equals(action)) {
					final String topic = json.optString("topic");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTopicRemoved(topic);
						}
					});
					return;
				} else if ("topic_added".equals(action)) {
					final String topicName = json.optString("topic");
					Room room;
					// The adult flag wins; otherwise a missing room means dating, "regular" means
					// regular, and any other name means adult.
					if(json.optBoolean("adult",false)){
						room = Room.adult;
					} else if (json.optString("room", "dating").equals("dating")) {
						room = Room.dating;
					} else if (json.optString("room", "dating").equals("regular")) {
						room = Room.regular;
					} else{
						room = Room.adult;
					}

					final String design = json.optString("design");
					final boolean top = json.optBoolean("top",false);

					Topic topic = new Topic(topicName, room, design, top);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTopicAdded(topic);
						}
					});
					return;
				} else if ("droid_payment".equals(action)) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onDroidPaymentComplete(true, json.optString("token"), json.optString("product_id"));
						}
					});
					return;
				} else if ("chat_search_canceled".equals(action)) {
					mainThreadHandler.post(() -> callback.onChatStopped(true, true));
					return;
				} else if ("announcements".equals(action)) {
					final List<Announcement> list = new LinkedList<>();
					final JSONArray r = json.optJSONArray("announcements");
					if (r != null) {
						for (int i = 0; i < r.length(); i++) {
							JSONObject announcement = r.getJSONObject(i);
							list.add(new Announcement(announcement));
						}
					}
					mainThreadHandler.post(() -> callback.onAnnouncementsReceived(list));
				}
				if ("avatar_changed".equals(action)) {
					mainThreadHandler.post(() -> callback.onOwnAvatarChanged(json.optString("avatar")));
					return;
				}

				if ("credits_rates".equals(action)) {
					final List<String> list = new LinkedList<>();
					final List<CreditRate> rates = new LinkedList<>();
					final JSONArray r = json.optJSONArray("rates");
					for (int i = 0; i < r.length(); i++) {
						final JSONObject rate = r.getJSONObject(i);
						final String sku = rate.optString("product_id");
						list.add(sku);
						rates.add(new CreditRate(rate));
					}
					// Both lists are swapped in whole rather than changed in place.
					skuList = list;
					creditRates = rates;
					return;
				}

				if("chat_users_block_pass_purchased".equals(action)){
					chat_users_block_pass_expires = json.optLong("expires");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.usersBlockPassPurchased(chat_users_block_pass_expires);
						}
					});
					return;
				}

				if ("topics".equals(action)) {
					final List<Topic> list = new LinkedList<>();
					final List<Topic> topList = new LinkedList<>();
					final JSONArray r = json.optJSONArray("topics");
					for (int i = 0; i < r.length(); i++) {
						final JSONObject topicJson = r.optJSONObject(i);
						Topic topic = new Topic(topicJson);
						// Top topics go in a separate list so the UI can show them first.
						if (topic.isTop()) {
							topList.add(topic);
						} else {
							list.add(topic);
						}
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTopicsReceived(list, topList);
						}
					});
					return;
				}

				if ("get_vip_users".equals(action)) {
					final List<Contact> list = new LinkedList<>();
					final JSONArray r = json.optJSONArray("users");
					for (int i = 0; i < r.length(); i++) {
						final JSONObject user = r.optJSONObject(i);
						Contact contact = new Contact(user);
						list.add(contact);
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onVipUsersReceived(list);
						}
					});
					return;
				}

				if ("delete_from_vip".equals(action)) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onVipRemoved(json.optString("guid"));
						}
					});
					return;
				}

				if ("put_in_vip".equals(action)) {
					Contact vip = new Contact(json);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onVipAdded(vip);
						}
					});
					return;
				}

				if("vip_updated".equals(action)){
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onVipUpdated(json.optBoolean("adult"), json.optString("tagline",null), json.optString("guid"), json.optString("name",null),json.optString("avatar",null));
						}
					});
					return;
				}

				if ("vip_updated_to_top".equals(action)) {
					final int amount = json.optInt("amount");
					final String guid = json.optString("guid");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onVipUpdatedToTop(amount, guid, !json.optString("ruid").isEmpty());
						}
					});
					return;
				}

				if ("vip_warning".equals(action)) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onVipWarning(json.optString("desc", "N/A"));
						}
					});
					return;
				}

				if ("balance_updated".equals(action)) {
					int balance = json.optInt("balance", 0);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onBalanceUpdated(balance);
						}
					});
					return;
				}

				if ("topic_validated".equals(action)) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTopicValidated(json.optString("topic"), json.optString("result"), json.optString("incorrect_value_code", null));
						}
					});
					return;
				}
				if ("topic_design_options".equals(action)) {
					final LinkedList<DesignOptions> options;
					options = new LinkedList<>();
					final JSONArray r = json.optJSONArray("design_options");
					for (int i = 0; i < r.length(); i++) {
						final JSONObject option = r.getJSONObject(i);
						options.add(new DesignOptions(option));
					}
					Collections.sort(options);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onDesignOptionsReceived(options);
						}
					});
					return;
				}

				if ("topic_design_add".equals(action)) {
					final String code = json.optString("code");
					final String period = json.optString("period");
					final boolean local = !json.optString("ruid").isEmpty();
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onDesignOptionsBuy(code, period, local);
						}
					});
					return;
				}

				if("sticker_group_purchased".equals(action)){
					mainThreadHandler.post(()->{
						int id = json.optInt("id");
						callback.onStickerGroupPurchased(id);
					});
					return;
				}

				if ("captcha_required".equals(action)) {
					// The picture to solve: a base64 PNG, as CaptchaDialog shows it.
					final String image = json.optString("image", null);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onCaptchaRequired(image);
						}
					});
					return;
				}

				if ("topic_claimed".equals(action)) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the main thread, so claimedTopics is filled there.
							claimedTopics.add(json.optString("topic"));
							callback.showSuccessMessage(R.string.report_accepted);
						}
					});
					return;
				}

				if ("user_private_recording".equals(action)) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onVoiceRecording(json.optString("from"));
						}
					});
					return;
				}

				if("topic_to_top".equals(action)){
					// Stored on the socket thread before the callback, which is told whether this
					// was the answer to this client's own request.
					topicTop = json.optLong("expires");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTopicToTop(topicTop, json.optString("ruid").equals("topic_to_top"));
						}
					});
					return;
				}

				if ("contacts_list".equals(action)) {
					final List<Contact> list = new LinkedList<>();
					String ruidStr = json.optString("ruid", null);

					// A contacts_list without a ruid cannot be matched to a request and is only
					// logged.
					if (ruidStr != null) {
						final String ruid = ruidStr.replace("get_contacts#", "");

						JSONArray jsonarray = json.getJSONArray("contacts");
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject jsonobject = jsonarray.getJSONObject(i);
							list.add(new Contact(jsonobject));
						}
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onContactListReceived(list, Integer.parseInt(ruid));
							}
						});
					} else {
						log.w("Server bug! Ruid is null. Exiting....");
					}
					return;
				} else if ("user_removed".equals(action)) {
					final String status = json.optString("status");
					final String guid = json.getString("ruid").replace("delete_contact#", "");
					if ("done".equals(status)) {
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onContactRemoved(guid);
							}
						});
					}
					return;
				} else if ("user_add".equals(action)) {
					return;
				} else if ("logged_in".equals(action)) {
					final int status = json.getInt("status");
					final String nickname = json.optString("unname", null);
					final String guid = json.optString("guid");
					final int balance = json.optInt("balance", 0);
					final JSONObject service_prices = json.optJSONObject("service_prices");
					final long vipMaxExpires = json.optLong("vip_max_expires");

					secret = json.optString("secret");
					topicTop = json.optLong("topic_top");
					chat_users_block_pass_expires = json.optLong("chat_users_block_pass_expires");
					getTopicDesigns();
					// Status 1 leads to obtainKeys for the new guid.
					if (status == 1) {
						obtainKeys(guid);
					}
					if (!ChatCore.this.guid.equals(guid)) {
						ChatCore.this.guid = guid;
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onNewGuid(ChatCore.this.guid);
							}
						});
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							String avatar = json.optString("avatar", "");
							// This path always reports success and a login to the callback.
							callback.onRegistrationLoginCompleted(secret, true, nickname, true, avatar, json.optInt("color"),balance, service_prices, vipMaxExpires);
						}
					});
					return;

				} else if ("registration_stage2".equals(action)) {
					final String auth_type = json.optString("auth_type", "sms");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onRegistrationStarted(null, true, null,auth_type);
						}
					});
					return;
				} else if ("code_resent".equals(action)) {
					final int resendsLeft = json.getInt("resends_left");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onCodeResent(resendsLeft,json.optString("auth_type","sms"));
						}
					});
					return;
				} else if ("code_resend_fail".equals(action)) {
					final String error_text = json.optString("error_text");
					final String desc = json.optString("desc");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onCodeResentFailed(error_text, desc);
						}
					});
					return;
				} else if ("code_response".equals(action)) {
					final int status = json.getInt("status");
					final String nickname = json.optString("unname", null);
					final String guid = json.optString("guid");
					final JSONObject service_prices = json.optJSONObject("service_prices");
					secret = json.optString("secret");
					final int balance = json.optInt("balance", 0);
					final boolean login = json.optString("ruid").equals("confirm_code#login");
					if (status == 1) {
						obtainKeys(guid);
					}

					// The guid is taken over only on success, unlike logged_in.
					if (status == 1 && !ChatCore.this.guid.equals(guid)) {
						ChatCore.this.guid = guid;
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onNewGuid(ChatCore.this.guid);
							}
						});
					}
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							String avatar = json.optString("avatar", "");
							callback.onRegistrationLoginCompleted(secret, status == 1, nickname, login, avatar, json.optInt("color"), balance, service_prices, 0);
						}
					});
					return;
				} else if ("login_stage2".equals(action)) {
					// Reading status with getInt makes a frame without it end in the outer catch
					// instead of reporting success.
					json.getInt("status");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onLoginStarted(LOGIN_CODE_SUCCESS,-1, null, null, null, 0);
						}
					});
					return;
				}

				// -42 marks a frame without status; in CHAT_IN_PROGRESS it separates status
				// replies from chat messages.
				final int statusTmp = json.optInt("status", -42);
				final String tmpRuid = json.optString("ruid");

				// Replies matched by ruid prefix, whatever the chat state.
				if(tmpRuid.startsWith("sendBlock")){
					return;
				}else if (tmpRuid.startsWith("nickName")) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onNickNameChanged(null, tmpRuid.replaceAll("nickName#", ""));
						}
					});
					return;
				} else if (tmpRuid.startsWith("edit_contact#")) {
					final String guid = tmpRuid.replace("edit_contact#", "");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onContactRenamed(guid);
						}
					});
					return;
				} else if (tmpRuid.startsWith("offline_friend_added#")) {
					final String guid_from = json.getString("guid_from");
					final String error_text = json.optString("error_text");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.offlineFriendshipResponseResult(true, statusTmp == 0, guid_from, error_text);
						}
					});
					return;
				} else if (tmpRuid.startsWith("offline_friend_canceled#")) {
					final String guid_from = json.getString("guid_from");
					final String error_text = json.optString("error_text");
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.offlineFriendshipResponseResult(false, statusTmp == 0, guid_from, error_text);
						}
					});
					return;
				}
				// What remains depends on the connection and chat state; every branch returns, so
				// no case falls into the next.
				switch (state) {
					case CHAT_IN_PROGRESS:
						// During a chat: friendship frames, recording and typing notices, chat
						// end, status replies, and otherwise an incoming chat message.
						if ("friend_add_requested".equals(action)) {
							final String from = json.getString("from");
							final String username = json.optString("unname", DEFAULT_NAME);
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onFriendshipRequest(from, username);
								}
							});
							return;
						} else if ("friend_added".equals(action)) {
							final String from = json.getString("from");
							final String username = json.optString("unname", DEFAULT_NAME);
							final String avatar = json.optString("avatar", "");
							final int color = json.optInt("color", 0);
							// A new friend's guid becomes the opponent guid for later actions.
							oppGuid = from;
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onFriendshipResponse(from, true, username, avatar, color);
								}
							});
							return;
						} else if ("friend_canceled".equals(action)) {
							final String from = json.getString("from");
							final String username = json.optString("unname", DEFAULT_NAME);
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onFriendshipResponse(from, false, username, "", 0);
								}
							});
							return;
						} else if ("user_recording".equals(action)) {
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onVoiceRecording(null);
								}
							});
							return;
						} else if ("user_writing".equals(action)) {
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onTyping();
								}
							});
							return;
						} else if ("chat_removed".equals(action)) {
							String reason = json.optString("reason");
							state = ChatState.CHAT_STOPPED;
							// Only reason "user_leaved" counts as a graceful end; either way the
							// chat is reported stopped by the opponent.
							boolean graceful = "user_leaved".equals(reason);
							chatStopped(true, graceful);
							return;
						} else if (statusTmp != -42) {
							String replyRuid = json.optString("ruid", null);
							if (replyRuid != null) {
								if (replyRuid.startsWith("Friendship#")) {
									final ChatIndex msgId = new ChatIndex(replyRuid.replace("Friendship#", ""));
									mainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											callback.onMessageDelivered(msgId);
										}
									});

									return;
								} else if (replyRuid.startsWith("friendship_confirmed#")) {
									final ChatIndex msgId = new ChatIndex(replyRuid.replace("friendship_confirmed#", ""));
									mainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											callback.onMessageDelivered(msgId);
											callback.onFriendshipResponseApproved(statusTmp == 1);
										}
									});
									return;
								} else if (replyRuid.startsWith("friendship_canceled#")) {
									return;
								}
							}
							return;
						}
						else {
							String msg = json.optString("message", null);
							final String messageEnc = json.optString("message_enc", null);
							final double ratio = json.optDouble("ratio");

							if (msg == null && messageEnc == null) {
								return;
							}

							// With an opponent key the line must be encrypted for the key taken at
							// chat start; otherwise it is replaced by a fixed notice, and the
							// mismatch is logged unless it is this client's own echo.
							if (oppKey != null) {
								final String hash = json.optString("hash", null);
								if (hash.equals(publicKeyHashRnd)) {
									String key = json.optString("key", null);
									msg = rsaUtils.decryptString(messageEnc, privateKeyRnd, key);
								} else {
									if (!uid.equals(json.optString("from"))) {
										log.w("Expected hash: %s received hash %s", publicKeyHashRnd, hash);
									}
									msg = "Can't decrypt message!";
								}
							}
							final String from = json.optString("from");
							// The server echoes this client's own lines with the ruid that
							// sendMessage or sendImage used, and that echo marks the line
							// delivered instead of showing it again.
							if (uid.equals(from) && json.has("ruid")) {
								final String ruid = json.optString("ruid");
								mainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onMessageDelivered(new ChatIndex(ruid));
									}
								});
								return;
							}
							final String messageFinal = msg;
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									// An "Image_msg:" line is shown as an image with its ratio;
									// any other text is shown with ratio 0.0.
									if (messageFinal.matches("^Image_msg:.*$")) {
										String url = messageFinal.replace("Image_msg:", "");
										callback.onNewMessage(null, url, ratio, null);
									} else {
										callback.onNewMessage(messageFinal, null, 0.0, null);
									}
								}
							});
							return;
						}
					case CHAT_STARTING:
						// Any frame other than chat_connected is ignored while a chat is being set
						// up.
						if (action.equals("chat_connected")) {
							// The current own keys are copied for the whole chat, so later key
							// changes do not affect decrypting it.
							privateKeyRnd = privateKey;
							publicKeyHashRnd = publicKeyHash;
							// An opponent key turns on encryption for this chat with a fresh
							// 20-character password; no key leaves the chat unencrypted.
							if (json.has("opp_key")) {
								String puk = json.optString("opp_key");
								oppPublicKeyHash = Utils.md5(puk);
								oppKey = rsaUtils.parsePublicKey(puk);
								oppPassword = Utils.getRandomID(20);
							} else {
								oppKey = null;
								oppPublicKeyHash = null;
								oppPassword = null;
							}
							chat = json.optString("chat");
							state = ChatState.CHAT_IN_PROGRESS;
							oppGuid = json.optString("opp_guid");
							oppAuthorized = json.optBoolean("is_lg",false);
							JSONObject userInfo = json.optJSONObject("contact_info");
							// The admin flag is sent with the callback and also stored on the
							// contact info when there is one.
							boolean isAdmin = json.optBoolean("is_admin");
							final Contact finalUserInfo;
							if(userInfo!=null){
								finalUserInfo = new Contact(userInfo);
								finalUserInfo.isAdmin=isAdmin;
							} else{
								finalUserInfo = null;
							}

							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onChatStarted(oppGuid, oppAuthorized, finalUserInfo,isAdmin);
								}
							});
						}
						return;
					case CHAT_STOPPED:
						return;
					// Waiting for the end_chat answer; the state moves to CHAT_STOPPED only for
					// status 1, desc "chat_removed" and the current counter.
					case CHAT_STOPPING:
						int status = json.optInt("status", -42);
						String desc = json.optString("desc", null);
						int ruid = json.optInt("ruid", -42);

						// Any reply with a desc counts as an answer, so the stop is not repeated
						// after a reconnect.
						if (desc != null) {
							sendStopChatOnreconnect = false;
						}
						// After the first stop sent ruid "1", a reply {status 1, desc
						// chat_removed, ruid 1} ends the chat; a late reply for an earlier stop is
						// only logged.
						if (status == 1 && "chat_removed".equals(desc)
								&& ruid == stopChatCntr) {
							state = ChatState.CHAT_STOPPED;
							chatStopped(false, false);
						} else {
							log.w("Invalid status code or ruid");
						}
						return;
					// Authorization answer: identity, keys, heartbeat and the first data requests,
					// and then either a new search or CHAT_STOPPED.
					case WAITING_FOR_GUID:
						if (action.equals("user_connected")) {

							// Missing values default to 0.
							timeDiff = json.optLong("time_difference",0);
							getCreditRates();
							uid = json.optString("id");
							final boolean safeMode = json.optBoolean("safe_mode");
							final String newGuid = json.optString("guid");
							vipMaxExpires = json.optLong("vip_max_expires");
							// A guid chosen by the server replaces the local one and is reported.
							if (!newGuid.equals(guid)) {
								guid = newGuid;
								mainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onNewGuid(guid);
									}
								});
							}

							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									int colorCode = json.optInt("color");
									String avatar = json.optString("avatar", null);
									String name = json.optString("unname");
									callback.onMyColorUpdated(Contact.getColorByCode(colorCode), avatar, name);
								}
							});

							// Without a key pair the state is set to CHAT_STOPPED before
							// obtainKeys.
							if (privateKey == null || publicKey == null) {
								state = ChatState.CHAT_STOPPED;
								obtainKeys(newGuid);
							}
							// Authorization is done, so the 5 s handshake timeout must not fire.
							watchdogHandler.removeCallbacks(handshakeWatchdog);
							// Reset before the first beat so the watchdog measures from now and
							// not from an older link's last response.
							lastHeartBeatRx = SystemClock.elapsedRealtime();
							heartbeat.sendEmptyMessage(0);
							int logined = json.optInt("logined", -42);
							// logined defaults to -42 when missing; only an explicit 0 with a
							// secret leads to the ban message instead of loading contacts and
							// syncing the nickname.
							if (logined != 0 || secret == null) {
								getContacts(42);
								final String newNickName = json.optString("unname");
								if (!newNickName.equals(nickName)) {
									nickName = newNickName;
									mainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											callback.userNickChanged(nickName);
										}
									});
								}
							} else {
								String err_str = json.getString("error_text");
								final String comment = json.optString("comment", null);
								if (comment != null) {
									err_str += "\n" + comment;
								}
								final String errorText = err_str;
								mainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										JSONObject prices = json.optJSONObject("service_prices");
										if(json.has("current_clear_ban_price")) {
											try {
												prices.put("clear_ban_price", json.optInt("current_clear_ban_price"));
											} catch (JSONException ignored) { }
										}
										callback.onDisplayBanMessage(errorText, json.optString("guid"), json.optString("err_desc"), prices);
									}
								});
							}

							topicTop=json.optLong("topic_top");
							chat_users_block_pass_expires=json.optLong("chat_users_block_pass_expires");
							// First data requests of a session, sent in this order over the fresh
							// link.
							getBanlist();
							getTopics();
							getTopicDesigns();
							getVipUsers();
							getStickerGroups();
							getAnnouncements();
							// getJSONObject makes "options" required; a frame without it ends in
							// the outer catch.
							final JSONObject options = json.getJSONObject("options");
							final boolean banner1 = options.optInt("banner1",0)==1;
							final int treshold = options.optInt("banner_rate",0);
							final boolean banner2 = options.optInt("banner2",0)==1;
							final int timeout = options.optInt("banner_period",0);
							// A missing balance becomes 0 for logined 1 and -1 for anything else.
							int tmpBalance = json.optInt("balance",logined==1?0:-1);
							final int balance = tmpBalance;
							final long vip_max_expires = json.optLong("vip_max_expires");
							final ServiceSettings settings;
							// Service settings are built only when both service_settings and
							// service_times are present, otherwise null.
							if(json.has("service_settings")&&json.has("service_times")){
								settings = new ServiceSettings(json);
							}else{
								settings = null;
							}
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									parseRoomAlerts(json);
									callback.onUserAuthorized(false,
											banner1, treshold, banner2, timeout, balance, safeMode, json.optJSONObject("service_prices"), vip_max_expires, settings);
								}
							});
							// commit() writes the session id at once, so the next run sends it as
							// prev_uid.
							if (uid != null) {
								pref.edit().putString("CFG_LAST_UID", uid).commit();
							}
							// In this state stopChat sends nothing; its effect here is clearing
							// startChatOnNextAuth, so the branch below settles on CHAT_STOPPED.
							if (sendStopChatOnreconnect) {
								log.d("sendStopChatOnreconnect = true;");
								sendStopChatOnreconnect = false;
								stopChat();
							}
							// A deferred start uses the last "only registered" choice, room
							// "regular", no topic or design, and no top flag.
							if(startChatOnNextAuth){
								startChatOnNextAuth = false;
								state = ChatState.CHAT_STARTING;
								sendGotoNext(lastRandomChatType,null,"regular", null, false, false, false);
							}else{
								state = ChatState.CHAT_STOPPED;
							}
						}
						return;
					// The only frame expected here is the handshake, which leads to user_connect.
					case WAITING_FOR_HANDSHAKE:
						if (action.equals("handshake")) {
							handshake = true;
							state = ChatState.WAITING_FOR_GUID;
							sendAuthRequest();
						}
						return;
					// Restoring a chat after a lost link: on handshake it sends user_reconnect
					// with the old uid and chat, and restore_success puts the chat back in
					// CHAT_IN_PROGRESS.
					case RECONNECTING:
						if ("handshake".equals(action)) {
							final Formatter formatter = new Formatter();
							handshake = true;
							JSONObject reconnectJson = new JSONObject();
							try {
								reconnectJson.put(ACTION_KEY, "user_reconnect")
										.put("uid", uid)
										.put("chat", chat)
										.put("guid", guid)
										.put("version", version)
										.put("secret", secret)
										.put("app", "droid")
										.put("unname",nickName);

								if (uid != null) {
									reconnectJson.put("prev_uid", uid);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reset so the watchdog does not time out a link that just
							// reconnected.
							lastHeartBeatRx = SystemClock.elapsedRealtime();
							// This client is the onMessage parameter, the connection this frame
							// came in on.
							client.send(reconnectJson);
							formatter.close();
						}
						// The chat is live again: the heartbeat restarts, contacts reload or a ban
						// is shown, and the UI is told the link is back.
						if ("restore_success".equals(action)) {
							getCreditRates();
							watchdogHandler.removeCallbacks(handshakeWatchdog);
							state = ChatState.CHAT_IN_PROGRESS;

							heartbeat.sendEmptyMessage(0);

							int logined = json.optInt("logined", -42);
							int balance = json.optInt("balance", 0);

							if (logined != 0 || secret == null) {
								getContacts(42);
							} else {
								String err_str = json.getString("error_text");
								final String comment = json.optString("comment", null);
								if (comment != null) {
									err_str += "\n" + comment;
								}
								final String errorText = err_str;
								mainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onDisplayBanMessage(errorText, json.optString("guid"), json.optString("err_desc"), json.optJSONObject(""));
									}
								});
							}

							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onReconnect(false);
									log.d("Connection restored!");
								}
							});
							if (uid != null) {
								pref.edit().putString("CFG_LAST_UID", uid).commit();
							}

							chat_users_block_pass_expires=json.optLong("chat_users_block_pass_expires");
							final long vip_max_expires = json.optLong("vip_max_expires");
							final ServiceSettings settings;
							if(json.has("service_settings")&&json.has("service_times")){
								settings = new ServiceSettings(json);
							}else{
								settings = null;
							}

							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									parseRoomAlerts(json);
									// A restore reports itself as such and sends no banner
									// settings: the flags are false, the periods -1 and safe mode
									// is on.
									callback.onUserAuthorized(true,
											false, -1, false, -1, balance, true, json.optJSONObject("service_prices"), vip_max_expires, settings);
								}
							});

						}
						return;
					// States with no frames to handle here, such as WAITING_FOR_CONNECTION, are
					// logged as invalid.
					default:
						log.e("Invalid chatcore state! %s", state.toString());
						return;
				}
			} catch (final Exception e) {
				log.e("ChatCore exception occured!", e);
				state = ChatState.CHAT_STOPPED;
				chatError(false, true, true);
			}
		}
	};
}
