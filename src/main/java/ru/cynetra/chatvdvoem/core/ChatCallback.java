package ru.cynetra.chatvdvoem.core;

import androidx.core.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.cynetra.chatvdvoem.Announcement;
import ru.cynetra.chatvdvoem.ChatIndex;

/**
 * Events delivered from the chat core to the UI layer. Implementers receive every event, so each
 * method needs a body even if it does nothing.
 */
public interface ChatCallback {
    
    void onCodeResent(int code, String phone);
    void onContactAdded(String guid, String name, Integer color, String avatar);
    void userNameRcvd(String guid, String name, int color);
    void onMyColorUpdated(Integer colorId, String nick, String avatar);
    void onContactRemoved(String guid);
    void onContactNameChanged(String guid, String newName);
    
    void onNickNameChanged(String guid, String nick);
    void onPurchasesListReceived(JSONObject result);
    void onAnnouncementsReceived(List<Announcement> list);

    void onCaptchaRequired(String captcha);
    /**
     * shouldReconnect and guidExpired let the implementer decide whether to reconnect and whether
     * a new guid must be obtained.
     */
    void onError(boolean shouldReconnect, boolean guidExpired);
    void onReconnect(boolean alreadyHasGuid);
    void onUserStatusReceived(Map<String, Boolean> map);
    void onHeartbeatUpdate(int interval);
    void onBalanceUpdated(int balance);
    
    /**
     * vipCnt is boxed and may be null when no count is reported.
     */
    void onContactListReceived(List<Contact> contacts, Integer vipCnt);
    void onContactInfoReceived(Contact info);
    
    void onFriendshipRequest(String guid, String reason);
    void onFriendshipResponse(String guid, boolean allow, String avatar, String name, int color);
    void onFriendshipResponseApproved(boolean approved);
    void onFriendshipRequestFailed(String guid);
    
    void onStartChatFailed(String guid);
    void onInviteSent(String code, String body);
    void onInviteError(String code);
    /**
     * success is a boxed Boolean, so implementers must handle null as well as true and false.
     */
    void onChatStarted(String guid, Boolean success, Contact contactInfo, boolean isMyPrivacyChecked);
    void onContactRenamed(String guid);
    void onLastOnlineTimeReceived(String guid, Long lastOnline);
    void onContactWriting(String guid);
    void onContactAvatarChanged(String guid, String url);
    void onNewMessage(String message, String from, double ratio, Long msgId);

    void onNewMessageFromGuid(List<ChatMessage> messages);
    void onKeyPairReceived(String keyId, String keyB, String sign);
    void onChatStopped(boolean fromMe, boolean fromContact);
    void onTyping();
    void onOwnAvatarChanged(String guid);

    void onUnbanError();
    void onInvalidVipTagline();
    void onSearchResult(List<Contact> list, String filter, int page);
    void onVipUsersReceived(List<Contact> list);

    void onVipWarning(String warning);
    void onVipRemoved(String guid);
    void onVipAdded(Contact contact);
    void onVipExtended();

    void onBlockedTopicCreatorError(String error);
    void onTopicsReceived(List<Topic> topics, List<Topic> pinnedTopics);
    /**
     * processingBack separates a move to top made while handling back navigation from a normal
     * one.
     */
    void onTopicToTop(long topic, boolean processingBack);
    void onTopicAdded(Topic topic);
    void onTopicRemoved(String topic);
    void onTopicValidated(String topic, String title, String error);

    void onShowError(String error);
    void onPurchaseRequiredError(String productId);
    void onVipUpdated(boolean adult, String guid, String avatar, String name, String tagline);
    void showSuccessMessage(int message);
    void userNickChanged(String nick);
    void onVipMaxExpiresUpdated(long timestamp);
    /**
     * This carries the whole authorization result in one call, including balances, VIP flag and
     * service settings.
     */
    void onUserAuthorized(boolean hasProfileId, boolean adultAllowed, int profileId, boolean firstApps, int balance, int vkBalance, boolean vip, JSONObject sthSecret,         long accountId, ServiceSettings settings);
    
    void onDroidPaymentComplete(boolean success, String productId, String purchaseToken);
    void onVipUpdatedToTop(int currHours, String tagline, boolean isSuccessful);
    void onVipUpdatedToTopError(String error);
    
    void onPublicKeyReceived(String guid, String serverKey, String signature);
    void onPublicKeyError(String guid);
    
    void setChatTimer(String guid, boolean hadHistory, boolean hadImages);
    
    void onHistoryReceived(List<ChatMessage> messagesHistory, int archived, String guid, String transport);
    
    void onUserUnbanned(final String guid);
    
    void banStateChanged(final String guid, final boolean banByContact);
    
    void banByMeStateChanged(final String guid, final boolean isByMe);
    
    void onRegistrationStarted(String code, boolean status, String captcha, String transportId);
    void onRegistrationLoginCompleted(String userGuid, boolean recovery, String secretKey, boolean isVipUser, String passKey, Integer vip, int nick, JSONObject userData, long timestamp);
    
    void onSendCreditsMessageAttempt(int creditsCount);
    
    void onLoginStarted(int operCode, int loginType, String msisdn, String message, String type, int operationId);
    
    void onAdvReceived(List<ChatAdv> advs);
    
    void onGuidChanged(String oldGuid, String newGuid);
    void undeliveredListUpdated(Set<String> list);
    void onMessageDelivered(ChatIndex index);
    /**
     * Overload with external-delivery data. Both variants must be implemented.
     */
    void onMessageDelivered(ChatIndex index, String extId, boolean fromExt, long have);
    void onDisplayBanMessageForRandomChat(String reportText, Long banExpires);
    void chatRead(String guid);
    void chatReadByContact(String guid);
    /**
     * This is one of the few methods that return a value, so the core waits on the implementer's
     * answer to decide whether to notify.
     */
    boolean isRecvNotificationNeeded(String guid);
    void onDisplayBanMessage(String extId, String toVerb, String spamVerb, JSONObject banExtendData);
    /**
     * Returns the stored public key for a guid, which the core reads back from the UI side.
     */
    String getPublicKey(String guid);
    boolean hasTimer(String guid);
    boolean hasImageTimer(String guid);
    void historyCleared(String guid, boolean hideType);
    void photosCleared(String guid, boolean hideType, long fromTime);
    void banlistReceived(Set<String> banned, Set<String> bannedByMe);
    void onUnreadUpdated(List<Pair<String, Integer>> mapUnread);
    void onNewGuid(String randomId);
    void usersBlockPassPurchased(long expires);
    void onContactListAction(ContactListAction contactListAction, String guid, String nick, String avatarUrl, Integer color, boolean remove, boolean ban);
    void onVoiceRecording(String voiceText);
    void onExpirationReceived(List<Pair<Long, Long>> maxUsersExpired, List<Pair<Long, Long>> topUsersExpired, String userId);
    void offlineFriendshipRequest(String guid, String userName, int requestId, String avatarUrl);
    void offlineFriendshipResponse(String guid, String userName, boolean allow);
    /**
     * Three offline-response overloads differ only by parameters; be careful to call the intended
     * one.
     */
    void offlineFriendshipResponse(boolean success, Contact contact, String errorMessage);
    void offlineFriendshipResponseResult(boolean success, boolean resultApprove, String userName, String avatarUrl);
    void showChatAlreadyStartedError();
    
    void onDesignOptionsBuy(String downloadId, String globalId, boolean makePurchase);
    void onDesignOptionsReceived(List<DesignOptions> defaultList);
    
    void onChatsWithUserBlocked(String guid);
    void onChatsWithUserUnBlocked(String guid);

	void onStickersReceived(List<Sticker> stickers, int stickerGroupId);
	void onStickerGroupsReceived(List<StickerGroup> answer);
	void onStickerGroupPurchased(int groupId);

	void onCodeResentFailed(String phone, String captcha);
	/**
	 * null when the account was deleted, otherwise the server's error text.
	 */
	void onAccountDeleted(String error);
}
