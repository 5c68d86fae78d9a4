package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.cynetra.chatvdvoem.camera.NewCamera;
import ru.cynetra.chatvdvoem.core.ChatAdv;
import ru.cynetra.chatvdvoem.core.ChatCallback;
import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.ChatMessage;
import ru.cynetra.chatvdvoem.core.Contact;
import ru.cynetra.chatvdvoem.core.ContactListAction;
import ru.cynetra.chatvdvoem.core.CreditRate;
import ru.cynetra.chatvdvoem.core.DesignOptions;
import ru.cynetra.chatvdvoem.core.ServicePrices;
import ru.cynetra.chatvdvoem.core.ServiceSettings;
import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.core.StickerGroup;
import ru.cynetra.chatvdvoem.core.Topic;
import ru.cynetra.chatvdvoem.db.ChatDB;
import ru.cynetra.chatvdvoem.voice.VoiceMessageService;

/**
 * The app's core: one instance made by ChatApp.onCreate for the whole process. It owns the
 * ChatCore connection, the database, the adapters and LiveData the screens show, and passes each
 * ChatCore event on to the screens registered through registerFragment. ChatCore posts its
 * callbacks to the main thread, except hasTimer, hasImageTimer and getPublicKey.
 */
public class ChatService implements ChatCallback, MsgTimerCallback {

    public static final long IMAGE_MESSAGE_LIFETIME = 10;
    public static final long RATE_INTERVAL = TimeUnit.DAYS.toMillis(3);
    private static final String HIDDEN_ANNOUNCES = "HIDDEN_ANNOUNCES";
    private static final String HIDDEN_ANNOUNCES_CHAT = "HIDDEN_ANNOUNCES_CHAT";
    private static final String CHAT_COUNTER = "CHAT_COUNTER";
    private static final String PUBLIC_KEY = "PUBLIC_KEY";
    private static final int CONTACTS_REQUEST = 42;

    private static Logger log = Logger.getInstanse();
    private static ChatService instanse;

    private static ChatFragment chatFragment;
    private static ContactFragment contactFragment;
    private static ContactListFragment contactListFragment;
    private static ContactSettingsFragment contactSettingsFragment;
    private static FullScreenPhotoPreview photoPreview;
    private static RegistrationFragment registrationFragment;
    private static SettingsFragment settingsFragment;
    private static TopicsFragment topicsFragment;
    private static VipUsersFragment vipUsersFragment;
    private static AddContactActivity addContactActivity;
    private static NewCamera cameraActivity;
    private static ChatActivity chatActivity;

    private static String errorGuid;
    private static String errorMessage;
    private static volatile Pair<Bitmap, String> currentPair;
    private static final Map<String, ChatListAdapter> contactAdapters = new HashMap<>();

    public final MutableLiveData<Boolean> exposeContactInfo = new MutableLiveData<>(false);
    public final LiveData<Boolean> isUserLoggined = new MutableLiveData<>(false);
    public final LiveData<Boolean> cloaking = new MutableLiveData<>(false);
    public VoiceMessageService voiceMessageService;
    public ServiceSettings serviceSettings;
    public ServicePrices servicePrices = ServicePrices.DEFAULT;
    public final List<Announcement> announcements = new ArrayList<>();
    public Contact lastUserInfo;
    public boolean lastIsAdmin;
    public boolean lastChatUserWasBlocked;
    public String currentTopic;
    public String lastTopicName;
    public String lastDesign;
    public boolean lastTopicToTop;
    public String secretTmp;

    private final ChatApp app;
    private final SharedPreferences pref;
    private final ChatDB db;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ChatCore chatCore;
    private final MsgTimer msgTimer;
    private final BillingClient billingClient;
    private ChatListAdapter adapter;
    private ChatActivityState state = ChatActivityState.FIRST_START;
    private final Set<DialogState> dialogs = new LinkedHashSet<>();
    private long chatStartTime;
    private boolean connected;

    private final MutableLiveData<Room> room = new MutableLiveData<>(Room.regular);
    private final MutableLiveData<Integer> balance = new MutableLiveData<>(-1);
    private final MutableLiveData<Long> vipMaxExpires = new MutableLiveData<>(0L);
    private final MutableLiveData<Contact> myVipStatus = new MutableLiveData<>(null);
    private final MutableLiveData<Integer> topicsCounter = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> vipUsersCounter = new MutableLiveData<>(0);
    private final MutableLiveData<Set<String>> timerEnabled = new MutableLiveData<>(Collections.emptySet());
    private final MutableLiveData<Set<String>> timerImageEnabled = new MutableLiveData<>(Collections.emptySet());
    // Read on the socket thread by hasTimer / hasImageTimer, so they are replaced, never changed.
    private volatile Set<String> timers = Collections.emptySet();
    private volatile Set<String> imageTimers = Collections.emptySet();

    private final Map<Room, TopicsAdapter> topicsAdapters = new EnumMap<>(Room.class);
    private final Map<Room, TopicsAdapter> topicsTopAdapters = new EnumMap<>(Room.class);
    private final Map<Room, List<Topic>> topics = new EnumMap<>(Room.class);
    private final Map<Room, List<Topic>> topTopics = new EnumMap<>(Room.class);
    private final VipUsersAdapter vipAdultAdapter = new VipUsersAdapter();
    private final VipUsersAdapter vipAdapter = new VipUsersAdapter();
    private final List<Contact> vipUsers = new ArrayList<>();
    private final DesignOptionsAdapter designOptionsAdapter = new DesignOptionsAdapter();
    private final Map<String, Boolean> onlineStates = new HashMap<>();
    private final Map<String, Long> lastOnline = new HashMap<>();
    private int nameRequestCounter;
    private String friendRequestName;
    private String addedPhone;
    private boolean bannerEnabled;
    private final Set<Long> loadingImages = new HashSet<>();

    public ChatService(ChatApp app) {
        instanse = this;
        this.app = app;
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        db = ChatDB.getInstance(app);
        StickerService.getInstance(app);
        serviceSettings = new ServiceSettings(pref);
        exposeContactInfo.setValue(pref.getBoolean("CFG_INFO", false));
        voiceMessageService = new VoiceMessageService();
        msgTimer = new MsgTimer(this, mainHandler);
        adapter = new ChatListAdapter(new ArrayList<>(), app);
        for (Room r : Room.values()) {
            topicsAdapters.put(r, new TopicsAdapter());
            topicsTopAdapters.put(r, new TopicsAdapter());
            topics.put(r, new ArrayList<>());
            topTopics.put(r, new ArrayList<>());
        }
        room.observeForever(r -> updateTopicAdapters());
        billingClient = BillingClient.newBuilder(app).enablePendingPurchases()
                .setListener((result, purchases) -> log.i("Billing purchases updated: %d", result.getResponseCode()))
                .build();

        String secret = pref.getString("SECRET", null);
        ((MutableLiveData<Boolean>) isUserLoggined).setValue(secret != null);
        RsaUtils rsaUtils = RsaUtils.getInstance();
        String privateKeyStr = pref.getString("PRIVATE_KEY", null);
        String publicKeyStr = pref.getString(PUBLIC_KEY, null);
        PrivateKey privateKey = privateKeyStr == null || privateKeyStr.isEmpty() ? null : rsaUtils.parsePrivateKey(privateKeyStr);
        PublicKey publicKey = publicKeyStr == null || publicKeyStr.isEmpty() ? null : rsaUtils.parsePublicKey(publicKeyStr);
        String version;
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        chatCore = new ChatCore(privateKey, publicKey, pref.getString("CFG_PUBLIC_KEY_HASH", null), this,
                pref.getString("GUID", null), pref.getString(ReferrerHandler.KEY_REF, null), version,
                pref.getString("gcm_token", null), pref.getString("NICKNAME", null), secret, pref);

        // Timers of messages stored earlier go on counting after a restart.
        long now = System.currentTimeMillis() / 1000;
        msgTimer.scheduleDeletion(db.getExpires(now));
        msgTimer.schedulePhotoDeletion(db.getExpiresPhotos(now));
        log.i("ChatService created");
    }

    public static ChatService getInstanse() {
        return instanse;
    }

    // ---------------------------------------------------------------- screens

    public static void registerFragment(ChatFragment f) {
        chatFragment = f;
    }

    public static void registerFragment(ContactFragment f) {
        contactFragment = f;
    }

    public static void registerFragment(ContactListFragment f) {
        contactListFragment = f;
    }

    public static void registerFragment(ContactSettingsFragment f) {
        contactSettingsFragment = f;
    }

    public static void registerFragment(FullScreenPhotoPreview f) {
        photoPreview = f;
    }

    public static void registerFragment(RegistrationFragment f) {
        registrationFragment = f;
    }

    public static void registerFragment(SettingsFragment f) {
        settingsFragment = f;
    }

    public static void registerFragment(TopicsFragment f) {
        topicsFragment = f;
    }

    public static void registerFragment(VipUsersFragment f) {
        vipUsersFragment = f;
    }

    public static void registerFragment(AddContactActivity a) {
        addContactActivity = a;
    }

    public static void registerCameraActivity(NewCamera camera) {
        cameraActivity = camera;
    }

    /**
     * ChatActivity registers itself while it is visible (null when it goes away).
     */
    public static void registerActivity(ChatActivity activity) {
        chatActivity = activity;
    }

    public ChatActivity getChatActivity() {
        return chatActivity;
    }

    public static ChatFragment getChatFragment() {
        return chatFragment;
    }

    public static ContactSettingsFragment getContactSettingsFragment() {
        return contactSettingsFragment;
    }

    /**
     * Hands the service to the screens just registered and shows them the current state.
     */
    public void onStartCommand() {
        if (chatFragment != null) {
            chatFragment.registerService(this);
        }
        if (contactFragment != null) {
            contactFragment.registerService(this);
        }
        initFragments(false);
        if (contactListFragment != null) {
            contactListFragment.registerService(this);
        }
        if (contactSettingsFragment != null) {
            contactSettingsFragment.registerService(this);
            contactSettingsFragment.setUIState(onlineState());
        }
        if (registrationFragment != null) {
            registrationFragment.registerService(this);
            if (!isConnected()) {
                registrationFragment.setUiState(RegistrationFragmentState.NO_CONNECTION);
            }
        }
        if (settingsFragment != null) {
            settingsFragment.registerService(this);
            settingsFragment.connectionStateChanged(isConnected());
        }
        if (topicsFragment != null) {
            topicsFragment.registerService(this);
        }
        if (vipUsersFragment != null) {
            vipUsersFragment.registerService(this);
        }
        if (addContactActivity != null) {
            addContactActivity.registerService(this);
            addContactActivity.setUiState(onlineState());
        }
    }

    /**
     * Gives the registered chat screens their adapters and state.
     */
    public void initFragments(boolean scroll) {
        if (chatFragment != null) {
            chatFragment.setAdapter(adapter, scroll);
            chatFragment.setUIState(state);
        }
        if (contactFragment != null && contactFragment.getGuid() != null) {
            String guid = contactFragment.getGuid();
            contactFragment.setAdapter(contactAdapter(guid), scroll);
            contactFragment.setUIState(onlineState());
        }
    }

    private ChatActivityState onlineState() {
        return isConnected() ? ChatActivityState.CHAT_IN_PROGRESS : ChatActivityState.WAITING_FOR_STRANGER;
    }

    private boolean isContactShown(String guid) {
        return contactFragment != null && guid != null && guid.equals(contactFragment.getGuid());
    }

    private FragmentManager fragmentManager() {
        ChatActivity activity = chatActivity;
        if (activity == null || activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) {
            return null;
        }
        return activity.getSupportFragmentManager();
    }

    private void toast(String text) {
        if (text != null && !text.isEmpty()) {
            Toast.makeText(app, text, Toast.LENGTH_LONG).show();
        }
    }

    private void toast(int resId) {
        Toast.makeText(app, resId, Toast.LENGTH_LONG).show();
    }

    private void setState(ChatActivityState newState) {
        state = newState;
        if (chatFragment != null) {
            chatFragment.setUIState(newState);
        }
    }

    // ---------------------------------------------------------------- session

    public boolean isConnected() {
        return chatCore.isConnected();
    }

    public void reconnect() {
        chatCore.reconnect();
    }

    public ChatActivityState getState() {
        return state;
    }

    public long getServerTime() {
        // The server's time_difference is its clock minus the client_time sent at login, in ms.
        return System.currentTimeMillis() + chatCore.getTimeDiff();
    }

    public String getCurrentServer() {
        return ChatCore.getServerUri().getHost();
    }

    public static String getDeviceID() {
        return Utils.md5(instanse.getGuid() != null ? instanse.getGuid() : instanse.pref.getString("gcm_token", ""));
    }

    public Set<DialogState> getDialogs() {
        return dialogs;
    }

    public void notifyUser(int sound, boolean vibrate) {
        if (pref.getBoolean("SOUND_ENABLED", true)) {
            Ringtone ringtone = RingtoneManager.getRingtone(app,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (vibrate && pref.getBoolean("VIBRATION_ENABLED", false)) {
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
    }

    /**
     * The coins tip is shown once, when there are coins to give.
     */
    public boolean showTipsNeeded() {
        boolean show = !pref.getBoolean("COINS_TIP_SHOWN", false) && balance.getValue() > 0;
        if (show) {
            pref.edit().putBoolean("COINS_TIP_SHOWN", true).apply();
        }
        return show;
    }

    public String getGuid() {
        return chatCore.getGuid();
    }

    public String getSecret() {
        return pref.getString("SECRET", null);
    }

    public String getNickname() {
        return pref.getString("NICKNAME", null);
    }

    public void updateGcmToken(String token) {
        chatCore.setGcmToken(token);
    }

    public void setNickName(String nick) {
        chatCore.setNickName(nick);
    }

    public void setRegion(String regionCode) {
        chatCore.setRegion(regionCode);
    }

    // ---------------------------------------------------------------- random chat

    public static int getChatCounter() {
        return instanse.pref.getInt(CHAT_COUNTER, 0);
    }

    public void startNewChat(Boolean onlyRegistered) {
        currentTopic = null;
        lastTopicName = null;
        lastDesign = null;
        lastTopicToTop = false;
        setState(ChatActivityState.WAITING_FOR_STRANGER);
        chatCore.startChat(onlyRegistered, null, room.getValue().name(), null, false, false, false);
    }

    public void startNewChat(boolean onlyReged, String topic, boolean unused, String design, boolean topicToTop,
                             boolean connectToExisting, boolean closeOldChat) {
        currentTopic = topic;
        lastTopicName = topic;
        lastDesign = design;
        lastTopicToTop = topicToTop;
        setState(ChatActivityState.WAITING_FOR_STRANGER);
        chatCore.startChat(onlyReged, topic, room.getValue().name(), design, topicToTop, connectToExisting, closeOldChat);
    }

    public void stopChat() {
        if (state == ChatActivityState.CHAT_IN_PROGRESS || state == ChatActivityState.RECONNECTING) {
            setState(ChatActivityState.STOPPING);
        } else {
            setState(ChatActivityState.FIRST_START);
        }
        chatCore.stopChat();
    }

    /**
     * Clears the finished random chat, so the screen can start over. Not allowed while a chat runs.
     */
    public static boolean resetState() {
        ChatService s = instanse;
        if (s == null || s.state == ChatActivityState.CHAT_IN_PROGRESS || s.state == ChatActivityState.STOPPING
                || s.state == ChatActivityState.RECONNECTING || s.state == ChatActivityState.WAITING_FOR_STRANGER) {
            return false;
        }
        s.adapter.clearData();
        s.lastUserInfo = null;
        s.lastIsAdmin = false;
        s.currentTopic = null;
        s.state = ChatActivityState.FIRST_START;
        return true;
    }

    public void sendText(String text) {
        ChatIndex index = adapter.addNewMessage(false, true, text, System.currentTimeMillis(), false, null, false, null);
        chatCore.sendMessage(text, index);
    }

    public void sendSticker(Sticker sticker) {
        String text = sticker.toMessage();
        ChatIndex index = adapter.addNewMessage(true, false, true, text, System.currentTimeMillis(), false, null, false, null);
        chatCore.sendMessage(text, index);
    }

    public void sendTyping() {
        chatCore.sendTyping();
    }

    public boolean isOppAuthorized() {
        return chatCore.isOppAuthorized();
    }

    public long getChatDuration() {
        return state == ChatActivityState.CHAT_IN_PROGRESS ? System.currentTimeMillis() - chatStartTime : 0;
    }

    public String getTextAtPosition(int position) {
        return adapter.getTextAtPosition(position);
    }

    public String isUserAddedToFriends() {
        String guid = chatCore.getOpponentGuid();
        if (guid != null && db.isUserAdded(guid)) {
            return db.getName(guid);
        }
        return null;
    }

    public void blockChatsWithUser(String guid) {
        chatCore.blockChatsWithUser(guid);
    }

    public void unBlockChatsWithUser(String guid) {
        chatCore.unBlockChatsWithUser(guid);
    }

    public boolean canBanUsers() {
        return chatCore.getUsersBlockExpired() * 1000 > getServerTime();
    }

    /**
     * For paying users: signed in, with VIP or coins.
     */
    public boolean isExposeContactInfoAvailable() {
        return isUserLoggined.getValue() && (isVipEnabled() || balance.getValue() > 0);
    }

    public MutableLiveData<Room> getRoom() {
        return room;
    }

    public void sendOfflineFriendRequest() {
        chatCore.sendOfflineFriendRequest(chatCore.getOpponentGuid());
    }

    public void sendOfflineFriendRequest(String guid) {
        chatCore.sendOfflineFriendRequest(guid);
    }

    public ChatListAdapter getAdapter() {
        return adapter;
    }

    public static ChatListAdapter getAdapter(String guid) {
        return contactAdapters.get(guid);
    }

    public void sendCreditsMessageAttempt(int count) {
        chatCore.sendCreditsMessageAttempt(count);
    }

    // ---------------------------------------------------------------- contacts

    /**
     * The contact chat's adapter, made on first use from the messages in the database.
     */
    private ChatListAdapter contactAdapter(String guid) {
        ChatListAdapter a = contactAdapters.get(guid);
        if (a == null) {
            a = new ChatListAdapter(guid, app);
            contactAdapters.put(guid, a);
            loadImages(a, guid);
            askExpiries(guid);
        }
        return a;
    }

    /** Asks the server when the chat's timed messages, whose expiry is not known yet, go. */
    private void askExpiries(String guid) {
        List<Long> notStarted = db.getNotStartedTimerMsgs(guid);
        if (!notStarted.isEmpty()) {
            chatCore.getMessagesExpiration(notStarted, guid);
        }
    }

    private void reload(ChatListAdapter a, String guid) {
        a.reinitAll();
        a.notifyDataSetChanged();
        loadImages(a, guid);
    }

    private void loadImages(ChatListAdapter a, String guid) {
        for (ChatIndex index : a.getUnloadedImages()) {
            if (index.getImagePath() != null && !index.getImagePath().startsWith("http")) {
                continue;
            }
            if (loadingImages.add(index.dbIndex)) {
                startImageLoading(index, index.getImagePath(), guid);
            }
        }
    }

    public void sendTextToGuid(String text, String guid) {
        ChatIndex index = contactAdapter(guid).addNewMessage(false, true, text, System.currentTimeMillis(), false, null, hasTimer(guid), null);
        chatCore.sendMessageToGuid(text, index, guid, null);
    }

    public void sendSticker(Sticker sticker, String guid) {
        String text = sticker.toMessage();
        ChatIndex index = contactAdapter(guid).addNewMessage(true, false, true, text, System.currentTimeMillis(), false, null, hasTimer(guid), null);
        chatCore.sendMessageToGuid(text, index, guid, null);
    }

    public void setSendTyping(String guid) {
        chatCore.setSendTyping(guid);
    }

    public void sendAllMessagesRead(String guid) {
        chatCore.sendMessgesReceived(guid);
    }

    public void getUserOnlineTime(String guid) {
        chatCore.getUserOnlineTime(guid);
    }

    public String getUserOnlineState(String guid) {
        if (Boolean.TRUE.equals(onlineStates.get(guid))) {
            return app.getString(R.string.online);
        }
        Long time = lastOnline.get(guid);
        if (time == null) {
            return "";
        }
        if (time == -1) {
            return app.getString(R.string.online);
        }
        return app.getString(R.string.wasOnline, DateUtils.getRelativeTimeSpanString(time * 1000,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }

    public void getMessages(int offset, String guid, String ruid) {
        chatCore.getMessages(offset, guid, ruid);
    }

    public void blockUser(boolean block, String guid) {
        chatCore.sendBlock(block, guid);
    }

    /**
     * accepted 2 is a request from someone else: removing it declines it.
     */
    public void removeContact(String guid, int accepted) {
        if (accepted == 2) {
            chatCore.sendOfflineFriendResponse(guid, false);
        } else {
            chatCore.deleteContact(guid);
        }
        contactAdapters.remove(guid);
    }

    public void renameContact(String guid, String name) {
        chatCore.editContact(guid, name);
    }

    public void clearContactHistory(String guid) {
        chatCore.clearHistory(guid);
    }

    public void clearContactPhotos(String guid) {
        chatCore.clearPhotos(guid);
    }

    public void acceptFriendship(String guid) {
        chatCore.sendOfflineFriendResponse(guid, true);
    }

    public void searchUsers(String request, int offset) {
        chatCore.searchUsers(request, offset);
    }

    public void addUserByPhone(String phone) {
        addedPhone = phone;
        chatCore.inviteUser(phone, getNickname());
    }

    public void updateContactName(String guid) {
        chatCore.getNameByGuid(guid, nameRequestCounter++);
    }

    // ---------------------------------------------------------------- registration

    public void sendRegRequest(String fullPhone, String name, String password) {
        chatCore.registerUser(name, fullPhone, password);
    }

    public void confirmCode(String fullPhone, String code, boolean isLogin, boolean notifyFriends) {
        chatCore.confirmCode(fullPhone, code, isLogin, notifyFriends);
    }

    public void resendSms(String fullPhone, String password) {
        chatCore.resendCode(fullPhone, password);
    }

    public void login(String fullPhone, String password) {
        chatCore.loginUser(fullPhone, password);
    }

    /**
     * Drops the account from this device: secret, nickname and the signed-in state.
     */
    public void logout(boolean keepNickname) {
        chatCore.logout();
        chatCore.setSecret(null);
        // The account's guid goes too: ChatCore has dropped it, and pushes for it are not ours.
        SharedPreferences.Editor e = pref.edit().remove("SECRET").remove("GUID");
        if (!keepNickname) {
            e.remove("NICKNAME");
        }
        e.apply();
        ((MutableLiveData<Boolean>) isUserLoggined).setValue(false);
        balance.setValue(-1);
        vipMaxExpires.setValue(0L);
        myVipStatus.setValue(null);
        contactAdapters.clear();
        state = ChatActivityState.FIRST_START;
    }

    public boolean isWaitingForCode() {
        RegistrationFragment f = registrationFragment;
        return f != null && f.isWaitingForCode();
    }

    public void setCode(String code) {
        RegistrationFragment f = registrationFragment;
        if (f != null) {
            f.setCode(code);
        }
    }

    public void clearBanUser(String guid, String ruidSuffix, String secret) {
        chatCore.clear_ban_user(guid, ruidSuffix, secret);
    }

    public static String getErrorGuid() {
        return errorGuid;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public void deleteAccount() {
        chatCore.deleteAccount();
    }

    public void deleteAccountConfirm(String code) {
        chatCore.deleteAccountConfirm(code);
    }

    // ---------------------------------------------------------------- topics

    public void validateTopic(String topic) {
        chatCore.validate_topic(topic);
    }

    public void claimTopic(String topic) {
        chatCore.claimTopic(topic);
    }

    public TopicsAdapter getTopicsAdapter(Room room) {
        return topicsAdapters.get(room);
    }

    public TopicsAdapter getTopicsTopAdapter(Room room) {
        return topicsTopAdapters.get(room);
    }

    public LiveData<Integer> getTopicsCounter() {
        return topicsCounter;
    }

    public long getTopicTop() {
        return chatCore.getTopicTop();
    }

    /**
     * Pays for my topics being shown on top; the answer comes to onTopicToTop.
     */
    public void topicToTop() {
        chatCore.topic_to_top();
    }

    public DesignOptionsAdapter getDesignOptionsAdapter() {
        return designOptionsAdapter;
    }

    public void topicDesignAdd(String designCode, String period) {
        chatCore.topicDesignAdd(designCode, period);
    }

    /**
     * The badge counts the topics of the room chosen.
     */
    private void updateTopicAdapters() {
        for (Room r : Room.values()) {
            topicsAdapters.get(r).setData(topics.get(r));
            topicsTopAdapters.get(r).setData(topTopics.get(r));
        }
        Room r = room.getValue();
        topicsCounter.setValue(topics.get(r).size() + topTopics.get(r).size());
    }

    // ---------------------------------------------------------------- VIP

    public boolean isVipEnabled() {
        return vipMaxExpires.getValue() * 1000 > getServerTime();
    }

    public LiveData<Contact> getMyVipStatus() {
        return myVipStatus;
    }

    public LiveData<Long> getVipMaxExpires() {
        return vipMaxExpires;
    }

    public VipUsersAdapter getVipUsersAdapter(boolean adult) {
        return adult ? vipAdultAdapter : vipAdapter;
    }

    public LiveData<Integer> getVipUsersCounter() {
        return vipUsersCounter;
    }

    public void editVip(boolean adult, String tagline) {
        chatCore.editVip(adult, tagline, false);
    }

    public void setVip(boolean adult, String tagline, String period, boolean promo) {
        chatCore.setVip(adult, tagline, period, promo);
    }

    public void extendVip(String period) {
        chatCore.extendVip(period);
    }

    public void vipToTop(String period, int amount) {
        chatCore.vipToTop(period, amount);
    }

    private void updateVipAdapters() {
        List<Contact> adult = new ArrayList<>();
        List<Contact> regular = new ArrayList<>();
        Contact mine = null;
        String myGuid = getGuid();
        for (Contact c : vipUsers) {
            if (c.isAdult()) {
                adult.add(c);
            } else {
                regular.add(c);
            }
            if (c.getGuid().equals(myGuid)) {
                mine = c;
            }
        }
        vipAdultAdapter.setData(adult);
        vipAdapter.setData(regular);
        vipUsersCounter.setValue(vipUsers.size());
        myVipStatus.setValue(mine);
    }

    private int vipIndex(String guid) {
        for (int i = 0; i < vipUsers.size(); i++) {
            if (vipUsers.get(i).getGuid().equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- stickers, money

    public void purchaseStickerGroup(int groupId) {
        chatCore.purchaseStickerGroup(groupId);
    }

    /**
     * Tells the server which sticker packs are switched on (ids as StickerService lists them).
     */
    public void setStickerGroupStatus(String ids) {
        chatCore.setStickerGroupStatus(ids);
    }

    public LiveData<Integer> getBalance() {
        return balance;
    }

    public void buyCoins(String sku, String purchaseToken, String forceGuid) {
        chatCore.buyCoins(sku, purchaseToken, forceGuid);
    }

    public List<String> getSkuIds() {
        return chatCore.getSkuList();
    }

    public List<CreditRate> getCreditRates() {
        return chatCore.getCreditRateList();
    }

    public void getPurchasesList() {
        chatCore.getPurchasesList();
    }

    public void purchaseChatUsersBlockPass(String period) {
        chatCore.purchaseChatUsersBlockPass(period);
    }

    /**
     * Purchases the store still holds unsettled are sent to the server to be credited. Where the
     * store is unavailable nothing is credited.
     */
    private void settlePurchases() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    log.w("Billing unavailable: %d", billingResult.getResponseCode());
                    return;
                }
                List<Purchase> list = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                if (list == null) {
                    return;
                }
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        buyCoins(purchase.getSkus().get(0), purchase.getPurchaseToken(), null);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log.w("Billing service disconnected");
            }
        });
    }

    private void consume(String token, String productId) {
        if (CoinsBuyDialog.billingClient != null && CoinsBuyDialog.billingClient.isReady()) {
            CoinsBuyDialog.consumeItem(token, productId);
        } else if (billingClient.isReady()) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                    (result, t) -> log.i("Consumed %s: %d", productId, result.getResponseCode()));
        }
    }

    // ---------------------------------------------------------------- photos, voice

    /**
     * Runs on a worker thread: uploads the picture, then sends its url from the main thread.
     */
    public void sendPhoto(byte[] jpeg, Bitmap bitmap) {
        String url = uploadImage(jpeg);
        mainHandler.post(() -> {
            double ratio = bitmap.getWidth() / (double) bitmap.getHeight();
            ChatIndex index = adapter.addNewImage(null, false, true, url, System.currentTimeMillis(), ratio, jpeg, bitmap,
                    false, null, false, null, false, null);
            if (url == null) {
                adapter.putLoadedImage(false, index, null, true);
                return;
            }
            chatCore.sendImage(url, index, ratio);
        });
    }

    /**
     * Same for a contact; the picture is also kept in a file, as the chat is stored.
     */
    public void sendPhotoToGuid(byte[] jpeg, Bitmap bitmap, String guid) {
        String url = uploadImage(jpeg);
        File file = imageFile(Long.toString(System.currentTimeMillis()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (Exception e) {
            log.e("Can't keep the photo", e);
        }
        mainHandler.post(() -> {
            double ratio = bitmap.getWidth() / (double) bitmap.getHeight();
            ChatIndex index = contactAdapter(guid).addNewImage(file.getAbsolutePath(), true, true, url, System.currentTimeMillis(),
                    ratio, jpeg, bitmap, false, null, hasTimer(guid), null, hasImageTimer(guid), null);
            if (url == null) {
                contactAdapter(guid).putLoadedImage(false, index, null, true);
                return;
            }
            chatCore.sendMessageToGuid(url, index, guid, ratio);
        });
    }

    private File imageFile(String name) {
        File dir = new File(app.getFilesDir(), "images");
        dir.mkdirs();
        return new File(dir, name + ".jpg");
    }

    private String uploadImage(byte[] jpeg) {
        try {
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("image", "image.jpg", new java.io.ByteArrayInputStream(jpeg));
            String url = Utils.multipost(serviceSettings.imageLoader, entity, 15000);
            return url == null ? null : url.trim();
        } catch (Exception e) {
            log.e("Image upload failed", e);
            return null;
        }
    }

    /**
     * Downloads a picture the list shows but does not hold yet, on the worker thread.
     */
    public void startImageLoading(ChatIndex index, String url, String guid) {
        app.getWorkerHandler().post(() -> {
            String localPath = null;
            boolean error = false;
            try {
                File file = imageFile(Utils.md5(url));
                try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                if (BitmapFactory.decodeFile(file.getAbsolutePath()) == null) {
                    error = true;
                }
                localPath = file.getAbsolutePath();
            } catch (Exception e) {
                log.e("Image download failed", e);
                error = true;
            }
            final String path = localPath;
            final boolean failed = error;
            mainHandler.post(() -> {
                loadingImages.remove(index.dbIndex);
                ChatListAdapter a = guid == null ? adapter : contactAdapters.get(guid);
                // A contact's picture is kept as a file of the stored chat.
                if (a != null && a.getUnloadedImages().contains(index)) {
                    a.putLoadedImage(guid != null, index, path, failed);
                    a.notifyDataSetChanged();
                } else if (index.dbIndex >= 0) {
                    db.putLoadedImage(guid != null, index.dbIndex, path, failed);
                }
            });
        });
    }

    public void sendVoice(File file, int durationMs, String url, int[] peaks) {
        ChatIndex index = adapter.addNewVoiceMessage(file, url, peaks, durationMs, System.currentTimeMillis(), false);
        chatCore.sendMessage("Voice_msg:" + url, index);
    }

    public void sendVoiceToGuid(File file, int durationMs, String url, int[] peaks, String guid) {
        ChatIndex index = contactAdapter(guid).addNewVoiceMessage(file, url, peaks, durationMs, System.currentTimeMillis(), hasTimer(guid));
        chatCore.sendMessageToGuid("Voice_msg:" + url, index, guid, null);
    }

    public void sendVoiceRecording() {
        chatCore.setRecording();
    }

    public void sendVoiceRecording(String guid) {
        chatCore.setRecording(guid);
    }

    // ---------------------------------------------------------------- announcements, captcha, ads

    public void makeAnnouncementClosed(int id, boolean inChatPager) {
        String key = inChatPager ? HIDDEN_ANNOUNCES_CHAT : HIDDEN_ANNOUNCES;
        Set<String> hidden = new HashSet<>(pref.getStringSet(key, Collections.emptySet()));
        hidden.add(Integer.toString(id));
        pref.edit().putStringSet(key, hidden).apply();
    }

    public void captchaSolved(String text) {
        chatCore.captchaSolved(text);
    }

    public void requestNewCaptcha() {
        chatCore.requestNewCaptcha();
    }

    public static Pair<Bitmap, String> getCurrentPair_1() {
        return currentPair;
    }

    // ---------------------------------------------------------------- message timers

    public void setChatTimerState(String guid, Boolean messagesTimer, Boolean imagesTimer) {
        boolean enable = messagesTimer != null ? messagesTimer : hasTimer(guid);
        boolean images = imagesTimer != null ? imagesTimer : hasImageTimer(guid);
        chatCore.setTimerState(guid, enable, images);
    }

    public LiveData<Set<String>> getTimerEnabledLivedata() {
        return timerEnabled;
    }

    public LiveData<Set<String>> getTimerImageEnabledLivedata() {
        return timerImageEnabled;
    }

    private void setTimers(String guid, boolean enabled, boolean images) {
        Set<String> t = new HashSet<>(timers);
        Set<String> it = new HashSet<>(imageTimers);
        if (enabled) t.add(guid); else t.remove(guid);
        if (images) it.add(guid); else it.remove(guid);
        timers = Collections.unmodifiableSet(t);
        imageTimers = Collections.unmodifiableSet(it);
        timerEnabled.setValue(timers);
        timerImageEnabled.setValue(imageTimers);
    }

    /**
     * Expiry times are server seconds.
     */
    @Override
    public void deleteMessages(String guid) {
        long now = getServerTime() / 1000;
        db.removeExpiredMessages(now, guid);
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            if (a.removeExpiredMessages(now)) {
                a.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void deletePhotos(String guid) {
        long now = getServerTime() / 1000;
        db.removeExpiredPhotos(now, guid);
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            a.removeExpiredPhotos(now);
            a.notifyDataSetChanged();
        }
    }

    // ================================================================ ChatCallback

    @Override
    public void onCodeResent(int resendsLeft, String authType) {
        if (registrationFragment != null) {
            registrationFragment.setAttempts(resendsLeft);
            registrationFragment.setUiState(RegistrationFragmentState.CODE_WAS_RESENT, authType);
        }
    }

    @Override
    public void onContactAdded(String guid, String name, Integer color, String avatar) {
        db.addUser(guid, null, name, true, avatar, color, System.currentTimeMillis());
        db.updateContactList();
        if (addContactActivity != null) {
            addContactActivity.onContactAdded(name, addedPhone);
        }
    }

    @Override
    public void userNameRcvd(String guid, String name, int requestId) {
        db.setName(guid, name);
        db.updateContactList();
        if (isContactShown(guid)) {
            contactFragment.setNickname(name);
        }
    }

    @Override
    public void onMyColorUpdated(Integer colorId, String avatar, String name) {
        pref.edit().putInt("MY_COLOR", colorId).putString("MY_AVATAR", avatar).apply();
        if (name != null && !name.equals(getNickname())) {
            userNickChanged(name);
        }
    }

    @Override
    public void onContactRemoved(String guid) {
        db.removeUser(guid, true, true);
        contactAdapters.remove(guid);
    }

    @Override
    public void onContactNameChanged(String guid, String newName) {
        db.setName(guid, newName);
        db.getContactListAdapter().renameByGuid(guid, newName, false);
        if (isContactShown(guid)) {
            contactFragment.setNickname(newName);
        }
    }

    @Override
    public void onNickNameChanged(String error, String nick) {
        if (error != null) {
            if (settingsFragment != null) {
                settingsFragment.setNickNameError(error);
            }
            return;
        }
        userNickChanged(nick);
    }

    @Override
    public void onPurchasesListReceived(JSONObject result) {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return;
        }
        Fragment f = fm.findFragmentByTag(PurchasesListFragment.class.getSimpleName());
        if (f instanceof PurchasesListFragment) {
            ((PurchasesListFragment) f).setResult(result);
        }
    }

    @Override
    public void onAnnouncementsReceived(List<Announcement> list) {
        Set<String> hiddenChat = pref.getStringSet(HIDDEN_ANNOUNCES_CHAT, Collections.emptySet());
        Set<String> hidden = pref.getStringSet(HIDDEN_ANNOUNCES, Collections.emptySet());
        announcements.clear();
        FragmentManager fm = fragmentManager();
        for (Announcement a : list) {
            String id = Integer.toString(a.id);
            if (a.popup) {
                if (!hidden.contains(id) && fm != null) {
                    AnnouncementDialog dialog = new AnnouncementDialog();
                    Bundle args = new Bundle();
                    args.putParcelable("announcement", a);
                    dialog.setArguments(args);
                    dialog.show(fm, null);
                }
            } else if (!hiddenChat.contains(id)) {
                announcements.add(a);
            }
        }
        if (chatFragment != null) {
            chatFragment.onAnnouncementsReady();
        }
    }

    /**
     * The captcha image comes as a base64 PNG; the dialog is opened, or refreshed if open.
     */
    @Override
    public void onCaptchaRequired(String captcha) {
        if (captcha == null) {
            log.w("Captcha required, but no image came with it");
            return;
        }
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return;
        }
        Fragment shown = fm.findFragmentByTag(CaptchaDialog.class.getSimpleName());
        // A dialog that sent its answer is closing, though still on the fragment manager.
        if (shown instanceof CaptchaDialog && ((CaptchaDialog) shown).getDialog() != null
                && ((CaptchaDialog) shown).getDialog().isShowing()) {
            ((CaptchaDialog) shown).setNewImage(captcha);
            return;
        }
        CaptchaDialog dialog = new CaptchaDialog();
        Bundle args = new Bundle();
        args.putString("captcha_image", captcha);
        dialog.setArguments(args);
        dialog.show(fm, CaptchaDialog.class.getSimpleName());
    }

    @Override
    public void onError(boolean restoreFailed, boolean showDialog) {
        log.w("Chat error: restoreFailed %b, showDialog %b", restoreFailed, showDialog);
        boolean wasChatting = state == ChatActivityState.CHAT_IN_PROGRESS || state == ChatActivityState.RECONNECTING
                || state == ChatActivityState.WAITING_FOR_STRANGER;
        setState(wasChatting ? ChatActivityState.CHAT_FINISHED : ChatActivityState.FIRST_START);
        if (showDialog && wasChatting) {
            dialogs.add(restoreFailed ? DialogState.ERROR : DialogState.ERROR_CONENCTION);
            if (chatFragment != null) {
                chatFragment.showPendingDialog();
            }
        }
    }

    @Override
    public void onReconnect(boolean lost) {
        setState(lost ? ChatActivityState.RECONNECTING : ChatActivityState.CHAT_IN_PROGRESS);
    }

    @Override
    public void onUserStatusReceived(Map<String, Boolean> map) {
        onlineStates.putAll(map);
        if (contactFragment != null && map.containsKey(contactFragment.getGuid())) {
            contactFragment.setOnlineState(getUserOnlineState(contactFragment.getGuid()));
        }
    }

    /**
     * -1 means the connection is lost; other values are the server's heartbeat answer.
     */
    @Override
    public void onHeartbeatUpdate(int online) {
        boolean nowConnected = online != -1;
        if (nowConnected == connected) {
            return;
        }
        connected = nowConnected;
        if (settingsFragment != null) {
            settingsFragment.connectionStateChanged(connected);
        }
        if (registrationFragment != null) {
            registrationFragment.setUiState(connected ? RegistrationFragmentState.RESTORE_LAST_STATE : RegistrationFragmentState.NO_CONNECTION);
        }
        if (addContactActivity != null) {
            addContactActivity.setUiState(onlineState());
        }
        if (contactFragment != null) {
            contactFragment.setUIState(onlineState());
        }
        if (contactSettingsFragment != null) {
            contactSettingsFragment.setUIState(onlineState());
        }
    }

    @Override
    public void onBalanceUpdated(int newBalance) {
        balance.setValue(newBalance);
    }

    @Override
    public void onContactListReceived(List<Contact> contacts, Integer requestId) {
        db.replaceAllContacts(contacts);
        Set<String> t = new HashSet<>();
        Set<String> it = new HashSet<>();
        for (Contact c : contacts) {
            if (c.isTimerEnabled()) t.add(c.getGuid());
            if (c.isImageTimerEnabled()) it.add(c.getGuid());
        }
        timers = Collections.unmodifiableSet(t);
        imageTimers = Collections.unmodifiableSet(it);
        timerEnabled.setValue(timers);
        timerImageEnabled.setValue(imageTimers);
        db.updateContactList();
    }

    @Override
    public void onContactInfoReceived(Contact info) {
        db.replaceContact(info);
        if (isContactShown(info.getGuid())) {
            contactFragment.setNickname(info.getName());
            contactFragment.setAvatar(info.getAvatar());
        }
    }

    /**
     * The random-chat opponent asks to become a contact; the answer goes back with the request's
     * row index.
     */
    @Override
    public void onFriendshipRequest(String guid, String name) {
        friendRequestName = name;
        final ChatIndex[] request = new ChatIndex[1];
        request[0] = adapter.addFriendshipReqIn(accept -> chatCore.sendFriendshipResponse(accept, request[0]), name);
        if (chatFragment != null) {
            chatFragment.onNewMessage();
        }
    }

    /**
     * ChatCore passes the name third and the avatar fourth.
     */
    @Override
    public void onFriendshipResponse(String guid, boolean allow, String name, String avatar, int color) {
        adapter.addFriendshipResponse(allow, name);
        if (allow) {
            adapter.setAuthorizationState(true, false);
            adapter.addUser(name, true, false, avatar, color);
            db.updateContactList();
        }
        if (chatFragment != null) {
            chatFragment.onNewMessage();
        }
    }

    @Override
    public void onFriendshipResponseApproved(boolean approved) {
        adapter.disableFriendshipReqIn();
        if (approved) {
            adapter.addUser(friendRequestName, true, false, lastUserInfo != null ? lastUserInfo.getAvatar() : null,
                    lastUserInfo != null ? lastUserInfo.getColor() : null);
            adapter.setAuthorizationState(true, true);
            db.updateContactList();
        }
    }

    @Override
    public void onFriendshipRequestFailed(String error) {
        toast(error != null ? error : app.getString(R.string.error));
    }

    @Override
    public void onStartChatFailed(String error) {
        setState(ChatActivityState.FIRST_START);
        toast(error);
    }

    @Override
    public void onInviteSent(String phone, String name) {
        if (addContactActivity != null) {
            addContactActivity.onContactNotAdded(name, phone);
        }
    }

    @Override
    public void onInviteError(String error) {
        if (addContactActivity != null) {
            addContactActivity.onError(error);
        }
    }

    @Override
    public void onChatStarted(String guid, Boolean oppAuthorized, Contact contactInfo, boolean isAdmin) {
        chatStartTime = System.currentTimeMillis();
        pref.edit().putInt(CHAT_COUNTER, getChatCounter() + 1).apply();
        lastUserInfo = contactInfo;
        lastIsAdmin = isAdmin;
        lastChatUserWasBlocked = false;
        adapter = new ChatListAdapter(new ArrayList<>(), app);
        adapter.setOppGuid(guid, true);
        adapter.addStartMessage();
        state = ChatActivityState.CHAT_IN_PROGRESS;
        if (chatFragment != null) {
            chatFragment.setAdapter(adapter, true);
            chatFragment.setUIState(state);
            chatFragment.setUserInfo(contactInfo, isAdmin);
        }
        notifyUser(1, true);
    }

    @Override
    public void onContactRenamed(String guid) {
        log.i("Contact %s renamed on the server", guid);
        db.updateContactList();
    }

    @Override
    public void onLastOnlineTimeReceived(String guid, Long time) {
        lastOnline.put(guid, time);
        onlineStates.put(guid, time != null && time == -1);
        if (isContactShown(guid)) {
            contactFragment.setOnlineState(getUserOnlineState(guid));
        }
    }

    @Override
    public void onContactWriting(String guid) {
        if (isContactShown(guid)) {
            contactFragment.onUserWriting(R.string.typing);
        }
    }

    @Override
    public void onContactAvatarChanged(String guid, String url) {
        db.setAvatar(guid, url);
        db.updateContactList();
        if (isContactShown(guid)) {
            contactFragment.setAvatar(url);
        }
    }

    /**
     * A text comes in message; a picture comes as its url in the second argument.
     */
    @Override
    public void onNewMessage(String message, String imageUrl, double ratio, Long msgId) {
        long now = System.currentTimeMillis();
        if (imageUrl != null) {
            // Added as not yet loaded, so the download below finds the row among the unloaded images.
            ChatIndex index = adapter.addNewImage(null, false, false, imageUrl, now, ratio, null, null, true, msgId,
                    false, null, false, null);
            startImageLoading(index, imageUrl, null);
        } else {
            boolean sticker = Sticker.parseRawString(message) != null;
            adapter.addNewMessage(sticker, true, false, message, now, false, msgId, false, null);
            Integer coins = Utils.getCoins(message);
            if (coins != null && chatFragment != null) {
                chatFragment.onIncome(coins);
            }
        }
        if (chatFragment != null) {
            chatFragment.onNewMessage();
        }
        if (chatActivity == null) {
            notifyUser(0, true);
        }
    }

    @Override
    public void onNewMessageFromGuid(List<ChatMessage> messages) {
        String myGuid = getGuid();
        Map<String, List<String>> missed = new HashMap<>();
        for (ChatMessage msg : messages) {
            boolean fromMe = msg.from.equals(myGuid);
            String guid = fromMe ? msg.to : msg.from;
            ChatListAdapter a = contactAdapters.get(guid);
            boolean shown = isContactShown(guid);
            if (msg.url != null) {
                db.addNewImage(guid, fromMe, msg.url, msg.time, null, msg.ratio, null, null, !fromMe && !shown, msg.msgId, this,
                        DeliveryState.DELIVERED, true, msg.hasTimer, msg.expires, msg.hasImageTimer, msg.imageExpires);
            } else {
                boolean sticker = Sticker.parseRawString(msg.message) != null;
                db.addNewMessage(sticker, DeliveryState.DELIVERED, fromMe, msg.message, msg.time, guid, !fromMe && !shown,
                        msg.msgId, this, msg.hasTimer, msg.expires);
                Integer coins = Utils.getCoins(msg.message);
                if (coins != null && shown && !fromMe) {
                    contactFragment.onIncome(coins);
                }
            }
            if (a != null) {
                reload(a, guid);
                askExpiries(guid);
            }
            if (msg.expires != null) {
                msgTimer.scheduleDeletion(guid, msg.expires);
            }
            if (msg.imageExpires != null) {
                msgTimer.schedulePhotoDeletion(guid, msg.imageExpires);
            }
            if (!fromMe && !shown) {
                List<String> texts = missed.get(guid);
                if (texts == null) {
                    texts = new ArrayList<>();
                    missed.put(guid, texts);
                }
                texts.add(msg.url != null ? app.getString(R.string.photoText) : msg.message);
            }
        }
        db.updateContactList();
        if (contactFragment != null) {
            contactFragment.onNewMessage();
        }
        if (!missed.isEmpty()) {
            if (chatActivity == null) {
                Utils.createNotifications(missed, app, db, null);
            } else {
                notifyUser(0, true);
            }
        }
    }

    @Override
    public void onKeyPairReceived(String privateKey, String publicKey, String hash) {
        pref.edit().putString("PRIVATE_KEY", privateKey).putString(PUBLIC_KEY, publicKey)
                .putString("CFG_PUBLIC_KEY_HASH", hash).apply();
    }

    @Override
    public void onChatStopped(boolean byOpponent, boolean graceful) {
        ChatActivityState old = state;
        if (cameraActivity != null && NewCamera.fromRandomChat()) {
            cameraActivity.finish();
        }
        if (old == ChatActivityState.FIRST_START || old == ChatActivityState.WAITING_FOR_STRANGER) {
            // A search that ended before any chat started.
            setState(ChatActivityState.FIRST_START);
            return;
        }
        setState(ChatActivityState.CHAT_FINISHED);
        if (!byOpponent) {
            return;
        }
        dialogs.add(graceful ? DialogState.DISONNECT_GRACEFUL : DialogState.DISONNECT);
        if (chatFragment != null) {
            chatFragment.showPendingDialog();
        }
    }

    @Override
    public void onTyping() {
        if (chatFragment != null) {
            chatFragment.onTyping(R.string.typing);
        }
    }

    @Override
    public void onOwnAvatarChanged(String avatarUrl) {
        pref.edit().putString("MY_AVATAR", avatarUrl).apply();
    }

    @Override
    public void onUnbanError() {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            toast(R.string.no_coins_unlock);
            return;
        }
        NoMoneyDialog dialog = new NoMoneyDialog();
        Bundle args = new Bundle();
        args.putString("message", app.getString(R.string.no_coins_unlock));
        dialog.setArguments(args);
        dialog.show(fm, null);
    }

    @Override
    public void onInvalidVipTagline() {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof VipBuyDialog) {
                ((VipBuyDialog) f).showTaglineError();
            }
        }
    }

    @Override
    public void onSearchResult(List<Contact> list, String request, int offset) {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return;
        }
        Fragment f = fm.findFragmentByTag(UserSearchFragment.class.getSimpleName());
        if (f instanceof UserSearchFragment && ((UserSearchFragment) f).model != null) {
            ((UserSearchFragment) f).model.onSearchResults(list, request, offset);
        }
    }

    @Override
    public void onVipUsersReceived(List<Contact> list) {
        vipUsers.clear();
        vipUsers.addAll(list);
        updateVipAdapters();
    }

    @Override
    public void onVipWarning(String warning) {
        toast(warning);
        chatCore.acknowledge_vip_warning();
    }

    @Override
    public void onVipRemoved(String guid) {
        int i = vipIndex(guid);
        if (i >= 0) {
            vipUsers.remove(i);
            updateVipAdapters();
        }
    }

    @Override
    public void onVipAdded(Contact contact) {
        int i = vipIndex(contact.getGuid());
        if (i >= 0) {
            vipUsers.set(i, contact);
        } else {
            vipUsers.add(0, contact);
        }
        updateVipAdapters();
    }

    @Override
    public void onVipExtended() {
        chatCore.getVipUsers();
    }

    /**
     * The topic's creator is blocked by me: offer to unblock him and join the topic.
     */
    @Override
    public void onBlockedTopicCreatorError(String creatorGuid) {
        setState(ChatActivityState.FIRST_START);
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return;
        }
        UnblockUserDialog dialog = new UnblockUserDialog();
        Bundle args = new Bundle();
        args.putString("guid", creatorGuid);
        args.putString("topic", lastTopicName);
        dialog.setArguments(args);
        dialog.show(fm, null);
    }

    @Override
    public void onTopicsReceived(List<Topic> normal, List<Topic> pinned) {
        for (Room r : Room.values()) {
            topics.get(r).clear();
            topTopics.get(r).clear();
        }
        for (Topic t : normal) {
            topics.get(t.getRoom()).add(t);
        }
        for (Topic t : pinned) {
            topTopics.get(t.getRoom()).add(t);
        }
        updateTopicAdapters();
    }

    @Override
    public void onTopicToTop(long expires, boolean ownPurchase) {
        if (ownPurchase && topicsFragment != null) {
            topicsFragment.enableTopicToTop();
        }
    }

    @Override
    public void onTopicAdded(Topic topic) {
        List<Topic> list = topic.isTop() ? topTopics.get(topic.getRoom()) : topics.get(topic.getRoom());
        if (!list.contains(topic)) {
            list.add(0, topic);
        }
        updateTopicAdapters();
    }

    @Override
    public void onTopicRemoved(String name) {
        for (Room r : Room.values()) {
            removeTopic(topics.get(r), name);
            removeTopic(topTopics.get(r), name);
        }
        updateTopicAdapters();
    }

    private static void removeTopic(List<Topic> list, String name) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getName().equals(name)) {
                list.remove(i);
            }
        }
    }

    @Override
    public void onTopicValidated(String topic, String result, String rule) {
        if (topicsFragment != null) {
            topicsFragment.onValidation(topic, result, rule);
        }
    }

    @Override
    public void onShowError(String error) {
        toast(error);
    }

    /**
     * The argument is the kind of request that needs money.
     */
    @Override
    public void onPurchaseRequiredError(String request) {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            toast(R.string.no_coins);
            return;
        }
        new NoMoneyDialog().show(fm, null);
    }

    @Override
    public void onVipUpdated(boolean adult, String tagline, String guid, String name, String avatar) {
        int i = vipIndex(guid);
        if (i >= 0) {
            Contact c = vipUsers.get(i);
            c.setAdult(adult);
            c.setTagLine(tagline);
            c.setName(name);
            c.setAvatar(avatar);
            updateVipAdapters();
        }
    }

    @Override
    public void showSuccessMessage(int message) {
        mainHandler.post(() -> toast(message));
    }

    @Override
    public void userNickChanged(String nick) {
        pref.edit().putString("NICKNAME", nick).apply();
        RegistrationFragment.setNickname(nick);
        if (settingsFragment != null) {
            settingsFragment.setNickName(nick);
        }
    }

    @Override
    public void onVipMaxExpiresUpdated(long timestamp) {
        vipMaxExpires.setValue(timestamp);
    }

    /**
     * Arguments as ChatCore passes them: restored session, three banner settings, balance, safe
     * mode, prices, VIP expiry and service settings.
     */
    @Override
    public void onUserAuthorized(boolean restored, boolean banner1, int bannerRate, boolean banner2, int bannerPeriod,
                                 int newBalance, boolean safeMode, JSONObject prices, long vipExpires, ServiceSettings settings) {
        if (prices != null) {
            servicePrices = new ServicePrices(prices);
        }
        if (settings != null) {
            serviceSettings = settings;
            settings.save(pref);
        }
        ((MutableLiveData<Boolean>) cloaking).setValue(safeMode);
        bannerEnabled = banner1;
        if (!banner1) {
            currentPair = null;
        }
        balance.setValue(newBalance);
        vipMaxExpires.setValue(vipExpires);
        String guid = getGuid();
        if (guid != null) {
            pref.edit().putString("GUID", guid).apply();
        }
        connected = true;
        if (chatFragment != null) {
            chatFragment.setUIState(state);
        }
        if (settingsFragment != null) {
            settingsFragment.connectionStateChanged(true);
        }
        if (registrationFragment != null) {
            registrationFragment.setUiState(RegistrationFragmentState.RESTORE_LAST_STATE);
        }
        settlePurchases();
    }

    /**
     * ChatCore passes: token, product id.
     */
    @Override
    public void onDroidPaymentComplete(boolean success, String token, String productId) {
        if (success) {
            consume(token, productId);
        } else {
            log.e("Payment for %s was not accepted", productId);
        }
    }

    @Override
    public void onVipUpdatedToTop(int amount, String guid, boolean ownRequest) {
        int i = vipIndex(guid);
        if (i > 0) {
            vipUsers.add(0, vipUsers.remove(i));
            updateVipAdapters();
        }
    }

    @Override
    public void onVipUpdatedToTopError(String error) {
        toast(error);
    }

    @Override
    public void onPublicKeyReceived(String guid, String key, String hash) {
        db.setPublicKey(guid, key);
    }

    @Override
    public void onPublicKeyError(String guid) {
        log.e("No public key for %s", guid);
        db.setPublicKey(guid, null);
    }

    @Override
    public void setChatTimer(String guid, boolean enabled, boolean images) {
        setTimers(guid, enabled, images);
    }

    @Override
    public void onHistoryReceived(List<ChatMessage> history, int offset, String guid, String ruid) {
        db.putHistory(history, getGuid(), this, guid, null);
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            if (ruid.endsWith("null")) {
                // Nothing was stored for this chat: show what came; nothing at all is the top
                // (and leaves the list, with the messages it is sending, as it is).
                if (history.isEmpty()) {
                    a.syncIds(true);
                } else {
                    reload(a, guid);
                }
            } else {
                // Older messages: go on paging from the database.
                a.syncIds(history.isEmpty());
                if (!history.isEmpty()) {
                    a.loadMoreData();
                    a.notifyDataSetChanged();
                    loadImages(a, guid);
                }
            }
        }
        if (isContactShown(guid)) {
            contactFragment.onNewMessage();
        }
    }

    /**
     * The argument is the tag the unban was asked with: "login" or "dialog".
     */
    @Override
    public void onUserUnbanned(String tag) {
        errorGuid = null;
        errorMessage = null;
        secretTmp = null;
        if ("login".equals(tag) && registrationFragment != null) {
            // The login form fills in the last phone: the one the banned login was typed with.
            pref.edit().putString("LASTPHONE", RegistrationFragment.getPhone())
                    .putString("LAST_CODE", RegistrationFragment.getCode()).apply();
            registrationFragment.setUiState(RegistrationFragmentState.LOGIN);
        }
    }

    @Override
    public void banStateChanged(String guid, boolean banByContact) {
        db.updateBanned(guid, banByContact);
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            a.updateBanned(banByContact);
        }
    }

    @Override
    public void banByMeStateChanged(String guid, boolean isByMe) {
        db.updateBannedByMe(guid, isByMe);
        if (contactSettingsFragment != null && guid.equals(contactSettingsFragment.getGuid())) {
            contactSettingsFragment.setBanUser(isByMe);
        }
    }

    @Override
    public void onRegistrationStarted(String error, boolean success, String desc, String authType) {
        if (registrationFragment == null) {
            return;
        }
        if (success) {
            registrationFragment.setUiState(RegistrationFragmentState.ENTER_CODE, authType);
        } else {
            // The server's description tells a bad name from a bad phone.
            RegistrationFragment.setRegError(error, desc != null && (desc.contains("name") || desc.contains("login")));
            registrationFragment.setUiState(RegistrationFragmentState.REGISTRATION_FAILED);
        }
    }

    /**
     * Arguments as ChatCore passes them: secret, success, nickname, login or registration,
     * avatar, color, balance, prices, VIP expiry.
     */
    @Override
    public void onRegistrationLoginCompleted(String secret, boolean success, String nickname, boolean isLogin,
                                             String avatar, Integer color, int newBalance, JSONObject prices, long vipExpires) {
        if (!success || secret == null || secret.isEmpty()) {
            if (registrationFragment != null) {
                registrationFragment.setUiState(RegistrationFragmentState.INVALID_CODE);
            }
            return;
        }
        pref.edit().putString("SECRET", secret)
                .putString("NICKNAME", nickname)
                .putString("LASTPHONE", RegistrationFragment.getPhone())
                .putString("LAST_CODE", RegistrationFragment.getCode())
                .putString("MY_AVATAR", avatar)
                .apply();
        chatCore.setSecret(secret);
        ((MutableLiveData<Boolean>) isUserLoggined).setValue(true);
        balance.setValue(newBalance);
        if (prices != null) {
            servicePrices = new ServicePrices(prices);
        }
        vipMaxExpires.setValue(vipExpires);
        RegistrationFragment.setNickname(nickname);
        chatCore.getContacts(CONTACTS_REQUEST);
        // The registration screen was put on the back stack over the screen that opened it.
        FragmentManager fm = fragmentManager();
        if (registrationFragment != null && fm != null) {
            fm.popBackStack();
        }
    }

    @Override
    public void onSendCreditsMessageAttempt(int amount) {
        ChatActivity activity = chatActivity;
        if (activity != null) {
            Utils.showCoinsHint(activity, false, amount);
        }
    }

    /**
     * Arguments as ChatCore passes them: result code, seconds to the next try, error text, banned
     * guid, banned secret, unban price.
     */
    @Override
    public void onLoginStarted(int code, int timeToNext, String errorText, String bannedGuid, String bannedSecret, int price) {
        if (code == ChatCore.LOGIN_CODE_FAILED_USER_BLOCKED) {
            errorGuid = bannedGuid;
            errorMessage = errorText;
            secretTmp = bannedSecret;
        }
        if (registrationFragment == null) {
            return;
        }
        switch (code) {
            case ChatCore.LOGIN_CODE_SUCCESS:
                registrationFragment.setUiState(RegistrationFragmentState.ENTER_CODE);
                break;
            case ChatCore.LOGIN_CODE_FAILED_USER_BLOCKED:
                registrationFragment.setLoginFailedReason(errorText);
                registrationFragment.setPrice(price);
                registrationFragment.setUiState(RegistrationFragmentState.LOGIN_ERROR_BANNED);
                break;
            default:
                registrationFragment.setLoginFailedReason(errorText);
                registrationFragment.setUiState(RegistrationFragmentState.LOGIN_ERROR);
        }
    }

    /**
     * The banner of block 1, shown when a chat ends, while the server has it switched on.
     */
    @Override
    public void onAdvReceived(List<ChatAdv> advs) {
        for (ChatAdv adv : advs) {
            if (adv.getBlock() != 1 || !bannerEnabled) {
                continue;
            }
            app.getWorkerHandler().post(() -> {
                try (InputStream in = new URL(adv.getImage()).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        currentPair = new Pair<>(bitmap, adv.getUrl());
                    }
                } catch (Exception e) {
                    log.e("Banner not loaded", e);
                }
            });
            return;
        }
    }

    @Override
    public void onGuidChanged(String oldGuid, String newGuid) {
        db.guidChanged(oldGuid, newGuid);
        ChatListAdapter a = contactAdapters.remove(oldGuid);
        if (a != null) {
            contactAdapters.put(newGuid, new ChatListAdapter(newGuid, app));
        }
        if (isContactShown(oldGuid)) {
            contactFragment.setGuid(newGuid);
            initFragments(false);
        }
    }

    @Override
    public void undeliveredListUpdated(Set<String> list) {
        for (String guid : list) {
            db.setUndelivered(guid, true);
        }
        db.updateContactList();
    }

    @Override
    public void onMessageDelivered(ChatIndex index) {
        adapter.setMsgReaded(index, true, -1);
    }

    /**
     * ChatCore passes: index, recipient guid, delivered, server message id.
     */
    @Override
    public void onMessageDelivered(ChatIndex index, String to, boolean delivered, long msgId) {
        if (index.dbIndex >= 0) {
            db.updateMessageId(index.dbIndex, msgId);
        }
        ChatListAdapter a = contactAdapters.get(to);
        if (a != null && delivered) {
            a.setMsgReaded(index, false, msgId);
        }
        if (a != null) {
            askExpiries(to);
        }
    }

    @Override
    public void onDisplayBanMessageForRandomChat(String reportText, Long banExpires) {
        errorMessage = reportText;
        errorGuid = getGuid();
        setState(ChatActivityState.FIRST_START);
        dialogs.add(DialogState.RANDOM_CHAT_BANNED);
        if (chatFragment != null) {
            chatFragment.showPendingDialog();
        }
    }

    @Override
    public void chatRead(String guid) {
        db.setAllAsReaded(guid);
        db.updateContactList();
    }

    @Override
    public void chatReadByContact(String guid) {
        db.markAllAsReaded(guid);
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            a.markAllAsReaded();
        }
    }

    @Override
    public boolean isRecvNotificationNeeded(String guid) {
        return isContactShown(guid) && contactFragment.isResumed();
    }

    /**
     * ChatCore passes: ban text, guid, error description, prices.
     */
    @Override
    public void onDisplayBanMessage(String text, String guid, String desc, JSONObject prices) {
        errorMessage = text;
        errorGuid = guid;
        // The ban dialog pays the unban with the account's own secret.
        secretTmp = getSecret();
        if (prices != null) {
            servicePrices = new ServicePrices(prices);
        }
        dialogs.add(DialogState.USER_BANNED);
        if (chatFragment != null) {
            chatFragment.showPendingDialog();
        }
    }

    @Override
    public String getPublicKey(String guid) {
        return db.getPublicKey(guid);
    }

    @Override
    public boolean hasTimer(String guid) {
        return timers.contains(guid);
    }

    @Override
    public boolean hasImageTimer(String guid) {
        return imageTimers.contains(guid);
    }

    @Override
    public void historyCleared(String guid, boolean byMe) {
        db.clearHistory(guid);
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            reload(a, guid);
        }
        db.updateContactList();
    }

    @Override
    public void photosCleared(String guid, boolean byMe, long before) {
        db.clearPhotos(guid, before);
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            a.deleteMyPhotos();
            a.notifyDataSetChanged();
        }
    }

    @Override
    public void banlistReceived(Set<String> banned, Set<String> bannedByMe) {
        db.updateBanned(banned, bannedByMe);
    }

    @Override
    public void onUnreadUpdated(List<Pair<String, Integer>> unread) {
        db.updateUnreadCounter(unread, contactFragment != null ? contactFragment.getGuid() : null);
        db.updateContactList();
        ShortcutBadger.applyCount(app, db.getAllUnread());
    }

    @Override
    public void onNewGuid(String guid) {
        pref.edit().putString("GUID", guid).apply();
    }

    @Override
    public void usersBlockPassPurchased(long expires) {
        log.i("Users block pass is valid till %d", expires);
        if (chatFragment != null) {
            chatFragment.setUIState(state);
        }
    }

    /**
     * ChatCore passes the name second and the guid third; the last two are the timer flags.
     */
    @Override
    public void onContactListAction(ContactListAction action, String name, String guid, String avatar, Integer color,
                                    boolean timer, boolean imageTimer) {
        switch (action) {
            case ADDED:
                db.addUser(guid, null, name, true, avatar, color, System.currentTimeMillis());
                setTimers(guid, timer, imageTimer);
                break;
            case MODIFIED:
                db.setName(guid, name);
                break;
            case REMOVED:
                db.removeUser(guid, true, true);
                contactAdapters.remove(guid);
                break;
        }
        db.updateContactList();
    }

    /**
     * null for the random chat, otherwise the contact's guid.
     */
    @Override
    public void onVoiceRecording(String guid) {
        if (guid == null) {
            if (chatFragment != null) {
                chatFragment.onTyping(R.string.recording);
            }
        } else if (isContactShown(guid)) {
            contactFragment.onUserWriting(R.string.recording);
        }
    }

    /** The pairs whose timer has started: the server answers null for the others. */
    private static List<Pair<Long, Long>> withExpiry(List<Pair<Long, Long>> pairs) {
        List<Pair<Long, Long>> started = new ArrayList<>();
        for (Pair<Long, Long> p : pairs) {
            if (p.second != null) {
                started.add(p);
            }
        }
        return started;
    }

    /**
     * ChatCore passes: message id -> expiry, photo id -> expiry, contact guid.
     */
    @Override
    public void onExpirationReceived(List<Pair<Long, Long>> messages, List<Pair<Long, Long>> photos, String guid) {
        db.setExpires(messages);
        db.setPhotoExpires(photos);
        long now = getServerTime() / 1000;
        ChatListAdapter a = contactAdapters.get(guid);
        if (a != null) {
            a.setExpires(withExpiry(messages), now);
            a.setPhotoExpires(withExpiry(photos), now);
            a.notifyDataSetChanged();
        }
        for (Pair<Long, Long> p : messages) {
            msgTimer.scheduleDeletion(guid, p.second);
        }
        for (Pair<Long, Long> p : photos) {
            msgTimer.schedulePhotoDeletion(guid, p.second);
        }
    }

    /**
     * ChatCore passes the sender's color as the third argument.
     */
    @Override
    public void offlineFriendshipRequest(String guid, String name, int color, String avatar) {
        db.addUser(guid, null, name, true, avatar, color, System.currentTimeMillis(), 2);
        db.updateContactList();
        notifyUser(0, true);
    }

    @Override
    public void offlineFriendshipResponse(String guid, String name, boolean allow) {
        if (allow) {
            db.addUser(guid, null, name, true, null, null, System.currentTimeMillis(), 1);
        } else {
            db.removeUser(guid, true, true);
        }
        db.updateContactList();
    }

    @Override
    public void offlineFriendshipResponse(boolean success, Contact contact, String errorMessage) {
        if (!success) {
            toast(errorMessage);
            return;
        }
        db.addUser(contact.getGuid(), null, contact.getName(), true, contact.getAvatar(), contact.getColor(),
                System.currentTimeMillis(), 0);
        db.updateContactList();
        FragmentManager fm = fragmentManager();
        Fragment f = fm == null ? null : fm.findFragmentByTag(UserSearchFragment.class.getSimpleName());
        if (f instanceof UserSearchFragment && ((UserSearchFragment) f).model != null) {
            ((UserSearchFragment) f).model.onContactAdded(contact);
        } else {
            toast(R.string.friendshipReqOut);
        }
    }

    /**
     * ChatCore passes: accept or decline, result, guid, error text.
     */
    @Override
    public void offlineFriendshipResponseResult(boolean accept, boolean ok, String guid, String error) {
        if (!ok) {
            toast(error);
            return;
        }
        if (accept) {
            db.authorizeUser(guid);
        } else {
            db.removeUser(guid, true, true);
        }
        db.updateContactList();
    }

    @Override
    public void showChatAlreadyStartedError() {
        log.w("Chat is already started");
        setState(ChatActivityState.CHAT_IN_PROGRESS);
    }

    /**
     * ChatCore passes: design code, period, whether it is my own purchase.
     */
    @Override
    public void onDesignOptionsBuy(String code, String period, boolean own) {
        designOptionsAdapter.designBought(code, period, own);
        if (own && topicsFragment != null) {
            topicsFragment.onDesignOptionsBuy(code);
        }
    }

    @Override
    public void onDesignOptionsReceived(List<DesignOptions> list) {
        designOptionsAdapter.setData(list);
        designOptionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChatsWithUserBlocked(String guid) {
        lastChatUserWasBlocked = true;
    }

    @Override
    public void onChatsWithUserUnBlocked(String guid) {
        lastChatUserWasBlocked = false;
    }

    @Override
    public void onStickersReceived(List<Sticker> stickers, int groupId) {
        db.replaceStickers(stickers, groupId);
        StickerService.getInstance(app).update();
    }

    @Override
    public void onStickerGroupsReceived(List<StickerGroup> groups) {
        db.putGroups(groups);
        for (StickerGroup g : groups) {
            if (db.getStikers(g.getId()).isEmpty()) {
                chatCore.getGroupStickers(g.getId());
            }
        }
        StickerService.getInstance(app).update();
    }

    @Override
    public void onStickerGroupPurchased(int groupId) {
        db.purchaseStickerGroup(groupId);
        chatCore.getGroupStickers(groupId);
        StickerService.getInstance(app).update();
    }

    @Override
    public void onAccountDeleted(String error) {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DeleteAccountDialog) {
                ((DeleteAccountDialog) f).onResult(error);
            }
        }
    }

    @Override
    public void onCodeResentFailed(String error, String desc) {
        if (registrationFragment != null) {
            registrationFragment.setTimeout(error);
            registrationFragment.setUiState(RegistrationFragmentState.CODER_RESEND_FAILED);
        }
    }
}
