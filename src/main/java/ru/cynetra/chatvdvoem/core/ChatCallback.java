/*
 * Declares the events the chat core reports back to the app. They cover connection and errors,
 * authorization and registration, contacts and friendship, messages and delivery, VIP, topics,
 * bans, purchases, stickers and account deletion. None of the methods has a default body, so an
 * implementer must supply all of them. Most are void notifications. isRecvNotificationNeeded,
 * getPublicKey, hasTimer and hasImageTimer are queries instead, and the core gets their answers as
 * return values.
 */
package ru.cynetra.chatvdvoem.core;

import androidx.core.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.cynetra.chatvdvoem.Announcement;
import ru.cynetra.chatvdvoem.ChatIndex;

public interface ChatCallback {
    
    void onCodeResent(int resendsLeft, String authType);
    /**
     * color is a boxed Integer, so implementers may receive null here and in onMyColorUpdated.
     */
    void onContactAdded(String guid, String name, Integer color, String avatar);
    void userNameRcvd(String guid, String name, int requestId);
    void onMyColorUpdated(Integer colorId, String avatar, String name);
    void onContactRemoved(String guid);
    void onContactNameChanged(String guid, String newName);
    
    void onNickNameChanged(String error, String nick);
    void onPurchasesListReceived(JSONObject result);
    void onAnnouncementsReceived(List<Announcement> list);

    void onCaptchaRequired(String captcha);
    /**
     * restoreFailed and showDialog let the implementer choose the error to show and whether to
     * show one.
     */
    void onError(boolean restoreFailed, boolean showDialog);
    void onReconnect(boolean lost);
    void onUserStatusReceived(Map<String, Boolean> map);
    void onHeartbeatUpdate(int online);
    void onBalanceUpdated(int balance);
    
    /**
     * requestId is boxed; it is the number the contact list was requested with.
     */
    void onContactListReceived(List<Contact> contacts, Integer requestId);
    void onContactInfoReceived(Contact info);
    
    void onFriendshipRequest(String guid, String name);
    void onFriendshipResponse(String guid, boolean allow, String name, String avatar, int color);
    void onFriendshipResponseApproved(boolean approved);
    void onFriendshipRequestFailed(String error);
    
    void onStartChatFailed(String error);
    void onInviteSent(String phone, String name);
    void onInviteError(String error);
    /**
     * oppAuthorized is a boxed Boolean, so implementers must handle null as well as true and false.
     */
    void onChatStarted(String guid, Boolean oppAuthorized, Contact contactInfo, boolean isAdmin);
    void onContactRenamed(String guid);
    /**
     * lastOnline is a boxed Long and may be null.
     */
    void onLastOnlineTimeReceived(String guid, Long lastOnline);
    void onContactWriting(String guid);
    void onContactAvatarChanged(String guid, String url);
    /**
     * msgId is a boxed Long, so a message can arrive without an id.
     */
    void onNewMessage(String message, String imageUrl, double ratio, Long msgId);

    /**
     * Messages arrive as ChatMessage objects, whose toMap decides incoming or outgoing by
     * comparing the sender guid.
     */
    void onNewMessageFromGuid(List<ChatMessage> messages);
    void onKeyPairReceived(String privateKey, String publicKey, String hash);
    /**
     * byOpponent and graceful are independent flags, so a stop can be reported in any of four
     * combinations.
     */
    void onChatStopped(boolean byOpponent, boolean graceful);
    void onTyping();
    void onOwnAvatarChanged(String avatarUrl);

    void onUnbanError();
    void onInvalidVipTagline();
    void onSearchResult(List<Contact> list, String request, int offset);
    void onVipUsersReceived(List<Contact> list);

    void onVipWarning(String warning);
    void onVipRemoved(String guid);
    void onVipAdded(Contact contact);
    void onVipExtended();

    void onBlockedTopicCreatorError(String creatorGuid);
    void onTopicsReceived(List<Topic> topics, List<Topic> pinnedTopics);
    /**
     * ownPurchase is set when this answers my own topic_to_top request; expires is the
     * server's expiry of the move to top.
     */
    void onTopicToTop(long expires, boolean ownPurchase);
    void onTopicAdded(Topic topic);
    void onTopicRemoved(String topic);
    void onTopicValidated(String topic, String result, String rule);

    void onShowError(String error);
    void onPurchaseRequiredError(String productId);
    void onVipUpdated(boolean adult, String tagline, String guid, String name, String avatar);
    void showSuccessMessage(int message);
    void userNickChanged(String nick);
    void onVipMaxExpiresUpdated(long timestamp);
    /**
     * This carries the whole authorization result in one call, including balance, VIP expiry and
     * service settings.
     */
    void onUserAuthorized(boolean restored, boolean banner1, int bannerRate, boolean banner2, int bannerPeriod, int balance, boolean safeMode, JSONObject prices,         long vipExpires, ServiceSettings settings);
    
    void onDroidPaymentComplete(boolean success, String productId, String purchaseToken);
    void onVipUpdatedToTop(int amount, String guid, boolean ownRequest);
    void onVipUpdatedToTopError(String error);
    
    void onPublicKeyReceived(String guid, String key, String hash);
    void onPublicKeyError(String guid);
    
    void setChatTimer(String guid, boolean enabled, boolean images);
    
    /**
     * Delivers a batch of ChatMessage objects together with the offset, guid and ruid they belong
     * to.
     */
    void onHistoryReceived(List<ChatMessage> messagesHistory, int offset, String guid, String ruid);
    
    void onUserUnbanned(final String tag);
    
    void banStateChanged(final String guid, final boolean banByContact);
    
    void banByMeStateChanged(final String guid, final boolean isByMe);
    
    void onRegistrationStarted(String error, boolean success, String desc, String authType);
    /**
     * color is boxed and may be null. vipExpires is a primitive long and can never be null.
     */
    void onRegistrationLoginCompleted(String secret, boolean success, String nickname, boolean isLogin, String avatar, Integer color, int balance, JSONObject prices, long vipExpires);
    
    void onSendCreditsMessageAttempt(int creditsCount);
    
    void onLoginStarted(int code, int timeToNext, String errorText, String bannedGuid, String bannedSecret, int price);
    
    void onAdvReceived(List<ChatAdv> advs);
    
    void onGuidChanged(String oldGuid, String newGuid);
    void undeliveredListUpdated(Set<String> list);
    void onMessageDelivered(ChatIndex index);
    /**
     * Overload for a contact's message: recipient guid, delivered, server message id. Both
     * variants must be implemented.
     */
    void onMessageDelivered(ChatIndex index, String to, boolean delivered, long msgId);
    /**
     * banExpires is a boxed Long and may be null.
     */
    void onDisplayBanMessageForRandomChat(String reportText, Long banExpires);
    void chatRead(String guid);
    void chatReadByContact(String guid);
    /**
     * The boolean return value goes back to the core as the answer for that guid.
     */
    boolean isRecvNotificationNeeded(String guid);
    void onDisplayBanMessage(String text, String guid, String desc, JSONObject prices);
    /**
     * getPublicKey, hasTimer and hasImageTimer return their answers directly, so the implementer
     * must have the data at hand when called.
     */
    String getPublicKey(String guid);
    boolean hasTimer(String guid);
    boolean hasImageTimer(String guid);
    void historyCleared(String guid, boolean byMe);
    /**
     * before is a primitive long passed alongside guid and byMe.
     */
    void photosCleared(String guid, boolean byMe, long before);
    void banlistReceived(Set<String> banned, Set<String> bannedByMe);
    /**
     * Each Pair holds a String and a boxed Integer.
     */
    void onUnreadUpdated(List<Pair<String, Integer>> unread);
    void onNewGuid(String guid);
    void usersBlockPassPurchased(long expires);
    void onContactListAction(ContactListAction contactListAction, String name, String guid, String avatarUrl, Integer color, boolean timer, boolean imageTimer);
    void onVoiceRecording(String guid);
    /**
     * Two separate lists of Long pairs, one for messages and one for photos, all for the single
     * guid given.
     */
    void onExpirationReceived(List<Pair<Long, Long>> messageExpiries, List<Pair<Long, Long>> photoExpiries, String guid);
    void offlineFriendshipRequest(String guid, String userName, int color, String avatarUrl);
    /**
     * offlineFriendshipResponse is overloaded. This variant takes a guid, name and allow flag, and
     * the next takes success, a Contact and an error message.
     */
    void offlineFriendshipResponse(String guid, String userName, boolean allow);
    void offlineFriendshipResponse(boolean success, Contact contact, String errorMessage);
    void offlineFriendshipResponseResult(boolean accept, boolean ok, String guid, String error);
    void showChatAlreadyStartedError();
    
    void onDesignOptionsBuy(String downloadId, String globalId, boolean makePurchase);
    void onDesignOptionsReceived(List<DesignOptions> options);
    
    void onChatsWithUserBlocked(String guid);
    void onChatsWithUserUnBlocked(String guid);

	void onStickersReceived(List<Sticker> stickers, int stickerGroupId);
	void onStickerGroupsReceived(List<StickerGroup> groups);
	void onStickerGroupPurchased(int groupId);

	void onCodeResentFailed(String error, String desc);
	/**
	 * null when the account was deleted, otherwise the server's error text.
	 */
	void onAccountDeleted(String error);
}
