package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Coins, VIP and purchases: gift coins, the store, the VIP list,
 * buying and keeping VIP and the block pass. The spending history and the web payment
 * page are not reached: nothing shows the one's settings row, nothing opens the other.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoinsVipJobsTest {
    private ActivityController<ChatActivity> app;
    private ChatActivity act;

    @Before
    public void start() {
        app = JobSupport.start();
        act = app.get();
    }

    @After
    public void stop() {
        JobSupport.stop(app);
    }

    /** A pack of coins goes to the chat partner; both balances change. */
    @Test
    public void giftCoinsToChatPartner() throws Exception {
        // register() returns the app's guid. It is credited 100 coins, so after the 20-coin gift
        // the panel reads 100 - 20 = 80.
        JobSupport.server().addCoins(JobSupport.register(), 100);
        Peer peer = JobSupport.peer();
        peer.register();
        chatWith(peer);
        JobScreens.click(act, R.id.sendCoinsBtn);
        JobScreens.row(act.findViewById(R.id.coinsList), "20 монет").performClick();
        JobScreens.await(act.findViewById(R.id.balancePanel), "80");
        // The partner receives the gift as a chat message "Credits:<amount>". It had nothing
        // credited here, so its new balance equals the gift.
        assertEquals("Credits:20", peer.await("send_message").getString("message"));
        assertEquals(20, peer.await("balance_updated").getInt("balance"));
    }

    /** Receiving: an attempt while unregistered offers to sign in; a gift once registered is shown and credited. */
    @Test
    public void receiveGiftAttemptThenGift() throws Exception {
        Peer peer = JobSupport.peer();
        peer.register();
        // The partner has coins, but the app is still unregistered, so its gift can only arrive as
        // an attempt.
        JobSupport.server().addCoins(peer.guid, 50);
        String chat = chatWith(peer).getString("chat");
        peer.send("send_credits_message_attempt", "chat", chat, "amount", 30);
        Dialog attempt = awaitDialog("ВАМ ПЫТАЛИСЬ ОТПРАВИТЬ ПОДАРОК");
        attempt.findViewById(R.id.signIn).performClick();
        JobSupport.waitUntil("sign-in screen", () -> JobScreens.shown(act) instanceof RegistrationFragment);
        // Leaves the sign-in screen, then registers through JobSupport rather than through the
        // form.
        act.onBackPressed();

        JobSupport.register();
        // Once the app is registered, a "Credits:30" message counts as a gift: 0 + 30 shows as 30.
        peer.send("send_message", "chat", chat, "message", "Credits:30");
        awaitDialog("Вам подарок!");
        JobScreens.await(act.findViewById(R.id.balancePanel), "30");
    }

    /**
     * Only the latest dialog is checked, so an older dialog with the same text does not satisfy
     * the wait. The dialog is returned so the caller can press its buttons.
     */
    private static Dialog awaitDialog(String text) {
        JobSupport.waitUntil("dialog " + text, () -> ShadowDialog.getLatestDialog() != null
                && JobScreens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    /** A custom amount must be a number, at least the minimum and within the balance. */
    @Test
    public void customGiftAmountIsChecked() throws Exception {
        // A 50-coin balance puts "5" below the 10-coin minimum and "60" over the balance. Each
        // input meets a different check.
        JobSupport.server().addCoins(JobSupport.register(), 50);
        Peer peer = JobSupport.peer();
        peer.register();
        chatWith(peer);
        JobScreens.click(act, R.id.sendCoinsBtn);
        JobScreens.row(act.findViewById(R.id.coinsList), "Другая сумма").performClick();
        EditText amount = act.findViewById(R.id.coinsEditText);
        amount.setText("десять");
        JobScreens.click(act, R.id.sendCoins);
        assertEquals("Нужно ввести число", String.valueOf(amount.getError()));
        amount.setText("5");
        JobScreens.click(act, R.id.sendCoins);
        assertEquals("Минимум 10 монет", String.valueOf(amount.getError()));
        amount.setText("60");
        JobScreens.click(act, R.id.sendCoins);
        JobScreens.await(JobScreens.dialog(act, NoMoneyDialog.class).getDialog().getWindow().getDecorView(), act.getString(R.string.no_coins_to_send));
        // None of the refused amounts took coins.
        assertEquals(50, (int) ChatService.getInstanse().getBalance().getValue());
    }

    /** A partner who is not registered gets no coins: the sender is told, the partner offered to register. */
    @Test
    public void giftToUnregisteredPartnerIsOnlyAnAttempt() throws Exception {
        JobSupport.server().addCoins(JobSupport.register(), 100);
        Peer peer = JobSupport.peer();
        chatWith(peer);
        JobScreens.click(act, R.id.sendCoinsBtn);
        JobScreens.row(act.findViewById(R.id.coinsList), "50 монет").performClick();
        JobScreens.await(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ваш собеседник не зарегистрирован");
        assertEquals(50, peer.await("send_credits_message_attempt").getInt("amount"));
        // Only an attempt was sent, so the balance stays at 100.
        assertEquals(100, (int) ChatService.getInstanse().getBalance().getValue());
    }

    /** The store here answers unpaid, and the app says so; restoring finds the store unreachable too. */
    @Test
    public void storePurchaseAnswersUnpaidAndRestoreSaysSo() throws Exception {
        // Registered with no coins credited, so a VIP purchase leads through NoMoneyDialog to the
        // store.
        JobSupport.register();
        JobScreens.click(act, R.id.vipBtn);
        JobScreens.click(act, R.id.becomeVip);
        JobScreens.dialog(act, VipBuyDialog.class).getDialog().findViewById(R.id.buy24).performClick();
        JobScreens.dialog(act, NoMoneyDialog.class).getDialog().findViewById(R.id.buy24).performClick();
        CoinsBuyDialog store = JobScreens.dialog(act, CoinsBuyDialog.class);
        View noConnection = store.getDialog().findViewById(R.id.no_connection);
        // The store answers unpaid here, so the dialog shows its no-connection view and hides the
        // coin list. The balance stays 0.
        JobSupport.waitUntil("store unavailable shown", () -> noConnection.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, store.getDialog().findViewById(R.id.coins).getVisibility());
        assertEquals(0, (int) ChatService.getInstanse().getBalance().getValue());
        store.dismiss();

        shadowOf(act).clickMenuItem(R.id.settingsMenu);
        JobScreens.screen(act, SettingsFragment.class);
        JobScreens.click(act, R.id.restorePurchases);
        // The restore result comes back as a toast, possibly after a delay, so this waits for it.
        JobSupport.waitUntil("restore answered", () -> act.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Another user's VIP entry is listed; a tap offers a chat with him and opens it. */
    @Test
    public void vipListOpensChatWithVipUser() throws Exception {
        JobSupport.register();
        Peer peer = JobSupport.peer();
        peer.register();
        JobSupport.server().addCoins(peer.guid, 50);
        // The partner needs the 50 coins credited above to afford a day of VIP.
        peer.send("set_vip", "tagline", "Люблю джаз", "period", "day", "ruid", "set_vip");
        // Waiting for put_in_vip makes sure the entry exists before the VIP screen loads its list.
        peer.await("put_in_vip");
        JobScreens.click(act, R.id.vipBtn);
        RecyclerView vips = act.findViewById(R.id.vipUsers);
        JobScreens.row(vips, "Люблю джаз").performClick();
        // A tap on a VIP row offers the chat in an AlertDialog, and its positive button accepts.
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitUntil("chat with the VIP user", () -> JobScreens.shown(act) instanceof ContactFragment);
    }

    /** An anonymous user can't buy VIP nor write to a VIP user: he is sent to register. */
    @Test
    public void vipScreenSendsAnonymousUserToRegister() throws Exception {
        Peer peer = JobSupport.peer();
        peer.register();
        JobSupport.server().addCoins(peer.guid, 50);
        // No wait for put_in_vip here. The row is found later by JobScreens.row.
        peer.send("set_vip", "tagline", "Пишите мне", "period", "day", "ruid", "set_vip");
        JobScreens.click(act, R.id.vipBtn);
        JobScreens.click(act, R.id.becomeVip);
        assertEquals(act.getString(R.string.login_before), ShadowToast.getTextOfLatestToast());
        JobScreens.row(act.findViewById(R.id.vipUsers), "Пишите мне").performClick();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        JobScreens.await(offer.getWindow().getDecorView(), act.getString(R.string.register_to_chat));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitUntil("registration screen", () -> JobScreens.shown(act) instanceof RegistrationFragment);
    }

    /** VIP bought after one refused tagline, then raised to the top, extended and edited. */
    @Test
    public void buyVipRaiseExtendAndEdit() throws Exception {
        // 200 coins minus a day of VIP at 40 leaves 160, the figure checked after the purchase.
        JobSupport.server().addCoins(JobSupport.register(), 200);
        JobScreens.click(act, R.id.vipBtn);
        JobScreens.click(act, R.id.becomeVip);
        VipBuyDialog buy = JobScreens.dialog(act, VipBuyDialog.class);
        EditText about = buy.getDialog().findViewById(R.id.aboutMe);
        assertEquals("40", ((TextView) buy.getDialog().findViewById(R.id.price24)).getText().toString());
        assertEquals("-20%", ((TextView) buy.getDialog().findViewById(R.id.vipDayDiscount)).getText().toString());
        buy.getDialog().findViewById(R.id.buy24).performClick();
        // The empty tagline is refused on the field without taking coins. The balance later reads
        // 200 - 40, not 200 - 80.
        JobSupport.waitUntil("empty tagline refused", () -> act.getString(R.string.badTagline).equals(String.valueOf(about.getError())));
        about.setText("Люблю кино");
        buy.getDialog().findViewById(R.id.buy24).performClick();
        TextView become = act.findViewById(R.id.becomeVipText);
        // The become-VIP button changes its text to go_up once the app is VIP.
        JobSupport.waitUntil("VIP bought", () -> act.getString(R.string.go_up).equals(become.getText().toString()));
        assertEquals(160, (int) ChatService.getInstanse().getBalance().getValue());
        buy.dismiss();
        RecyclerView vips = act.findViewById(R.id.vipUsers);
        JobScreens.await(vips, "Люблю кино");

        Peer peer = JobSupport.peer();
        peer.register();
        JobSupport.server().addCoins(peer.guid, 50);
        peer.send("set_vip", "tagline", "Новичок здесь", "period", "day", "ruid", "set_vip");
        // A newer VIP entry takes the top row, so the raise below can be seen moving ours back up.
        JobSupport.waitUntil("newer VIP on top", () -> "Новичок здесь".equals(JobScreens.firstRowText(vips, R.id.tagLine)));
        JobScreens.click(act, R.id.becomeVip);
        android.widget.ListView periods = ((AlertDialog) JobScreens.dialog(act, VipUserUpDialog.class).getDialog()).getListView();
        // The price is taken as the last number in the first period's label. For example, "day 30"
        // splits into ["", "30"], giving 30. This holds only while the price is the label's last
        // number.
        String[] day = periods.getAdapter().getItem(0).toString().split("\\D+");
        periods.performItemClick(null, 0, 0);
        JobSupport.waitUntil("raised to the top", () -> "Люблю кино".equals(JobScreens.firstRowText(vips, R.id.tagLine)));
        // The charge must equal the price the dialog offered, taken from 160.
        JobSupport.waitUntil("charged the price offered", () -> ChatService.getInstanse().getBalance().getValue()
                == 160 - Integer.parseInt(day[day.length - 1]));

        long expires = ChatService.getInstanse().getVipMaxExpires().getValue();
        JobScreens.click(act, R.id.extend_vip);
        ((AlertDialog) JobScreens.dialog(act, VipExtendDialog.class).getDialog()).getListView().performItemClick(null, 0, 0);
        // Expiry is counted in seconds, so one day adds 86400.
        JobSupport.waitUntil("extended by a day", () -> ChatService.getInstanse().getVipMaxExpires().getValue() == expires + 86400);

        JobScreens.click(act, R.id.changeVipInfo);
        VipBuyDialog edit = JobScreens.dialog(act, VipBuyDialog.class);
        EditText tagline = edit.getDialog().findViewById(R.id.aboutMe);
        // The edit dialog opens pre-filled with the current tagline.
        assertEquals("Люблю кино", tagline.getText().toString());
        tagline.setText("Люблю театр");
        edit.getDialog().findViewById(R.id.saveVipInfo).performClick();
        edit.dismiss();
        JobScreens.await(vips, "Люблю театр");
    }

    /** Without a pass the block button sells one; with it the stranger is blocked and not met again. */
    @Test
    public void buyBlockPassThenBlockStranger() throws Exception {
        // 50 coins and a pass priced at 20 leave 30.
        JobSupport.server().addCoins(JobSupport.register(), 50);
        Peer peer = JobSupport.peer();
        // This partner is not registered; blocking needs only the app's pass.
        JSONObject connected = chatWith(peer);
        peer.send("send_message", "chat", connected.getString("chat"), "message", "Привет");
        JobScreens.await(act.findViewById(R.id.chatList), "Привет");
        peer.send("end_chat", "chat", connected.getString("chat"));
        View block = act.findViewById(R.id.blockUser);
        // The block button shows only after the partner ends the chat.
        JobSupport.waitUntil("chat finished", block::isShown);
        // Without a pass, the first tap opens BuyBlockDialog instead of blocking.
        block.performClick();
        BuyBlockDialog pass = JobScreens.dialog(act, BuyBlockDialog.class);
        assertEquals("20", ((TextView) pass.getDialog().findViewById(R.id.buy24Price)).getText().toString());
        pass.getDialog().findViewById(R.id.buy24).performClick();
        JobSupport.waitUntil("pass bought", () -> ChatService.getInstanse().canBanUsers());
        assertEquals(30, (int) ChatService.getInstanse().getBalance().getValue());
        // With the pass bought, the same button blocks, and its text turns to unblock_stranger.
        block.performClick();
        TextView text = act.findViewById(R.id.blockContactText);
        assertEquals(act.getString(R.string.unblock_stranger), text.getText().toString());
        JobSupport.waitUntil("blocked on the server", () -> ChatService.getInstanse().lastChatUserWasBlocked);

        // he asks for a chat first, yet the app's next search is met by a new stranger
        peer.send("goto_next", "room", "regular");
        // The heartbeat's answer comes after goto_next has been handled, so the blocked partner is
        // already waiting before the app searches.
        peer.send("heartbeat");
        peer.await("hrt_response");
        // The app meets a fresh partner. chatWith keeps going until the app is in a chat with a
        // partner whose opp_guid is the app's guid.
        chatWith(JobSupport.peer());
        // Closes the blocked client so it does not stay queued on the shared server.
        peer.close();
    }

    /** A random chat of the app with the peer; returns the peer's chat_connected. */
    private JSONObject chatWith(Peer peer) throws Exception {
        JobScreens.click(act, R.id.newChatBtnCenter);
        // The app must be searching before the partner asks, or the partner could be paired
        // elsewhere first.
        JobSupport.waitUntil("searching", () -> ChatService.getInstanse().getState() == ChatActivityState.WAITING_FOR_STRANGER);
        JSONObject connected;
        do {    // an app another test left searching on the shared server may be met first: leave it
            peer.send("goto_next", "room", "regular");
            connected = peer.await("chat_connected");
            // A pairing is kept only when the partner's opp_guid is this app's guid. Any other
            // pairing is ended and the search is retried.
            if (!ChatService.getInstanse().getGuid().equals(connected.optString("opp_guid"))) {
                peer.send("end_chat", "chat", connected.getString("chat"));
                connected = null;
            }
        } while (connected == null);
        // The app's state changes after the server pairs them, so this waits for it too.
        JobSupport.waitUntil("chat started", () -> ChatService.getInstanse().getState() == ChatActivityState.CHAT_IN_PROGRESS);
        return connected;
    }
}
