/*
 * Drives ChatActivity's chat screen under Robolectric against the server, with Peer clients acting
 * as strangers. start() launches the app through JobSupport, and startSearch() taps the start
 * button. meet() then makes a peer search in the same region and room until it is paired with this
 * app's guid, keeping the chat id in chat. The tests act through views, menus and dialogs, and
 * check both the screen and the frames the peer receives. After each test the app's chat is
 * stopped and every peer is closed.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Random chat with a stranger, from the chat screen, with a second
 * client of the stand-in server as the stranger.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RandomChatJobsTest {

    /**
     * Every peer made through peer() is listed here so that leaveTheQueue can close it after the
     * test.
     */
    private final List<Peer> peers = new ArrayList<>();
    private ActivityController<ChatActivity> controller;
    private ChatActivity act;
    /**
     * Chat id from the last meet(); the peer's send_message, set_writing and end_chat frames must
     * name it.
     */
    private String chat;

    @After
    public void leaveTheQueue() {
        // A search or chat left open would pair the next test's stranger with this test's app.
        if (ChatService.getInstanse() != null) {
            ChatService.getInstanse().stopChat();
        }
        for (Peer peer : peers) {
            peer.close();
        }
    }

    private Peer peer() {
        Peer peer = JobSupport.peer();
        peers.add(peer);
        return peer;
    }

    private ChatService service() {
        return ChatService.getInstanse();
    }

    /**
     * Generic, so callers get the view type without a cast; a wrong type throws ClassCastException
     * at the assignment.
     */
    private <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    /**
     * Unlike click(), the result of performIdentifierAction is not asserted.
     */
    private void menu(int id) {
        act.getToolbar().getMenu().performIdentifierAction(id, 0);
    }

    private String text(int res) {
        return act.getString(res);
    }

    private ChatActivity start() {
        controller = JobSupport.start();
        act = controller.get();
        return act;
    }

    private static <T extends DialogFragment> T shownDialog(ChatActivity act, Class<T> type) {
        // Returns the first fragment of the given type whose dialog exists and is showing, so a
        // dismissed dialog still held by the manager is skipped. Returns null when there is none,
        // which the waitUntil conditions test for.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * The stranger searches in a room of the app's region until it meets this test's app (a search
     * another test left open would be met first), and gives the chat_connected it got.
     */
    private JSONObject meet(Peer stranger, String room, boolean expose) throws Exception {
        // Each round sends set_region and then goto_next with the room and expose flag. A
        // chat_connected whose opp_guid is not this app's guid is ended with end_chat and the
        // search is repeated; there is no limit on the number of rounds.
        while (true) {
            stranger.send("set_region", "region", Utils.getRegion());
            stranger.send("goto_next", "uid", stranger.uid, "room", room, "expose_contact_info", expose,
                    "ruid", "nextChat#1");
            JSONObject connected = stranger.await("chat_connected");
            if (connected.getString("opp_guid").equals(service().getGuid())) {
                chat = connected.getString("chat");
                return connected;
            }
            stranger.send("end_chat", "uid", stranger.uid, "chat", connected.getString("chat"), "ruid", "1");
        }
    }

    private void startSearch() {
        click(R.id.newChatBtnCenter);
        // A visible waitingMsg means the app's search has started, so a stranger searching after
        // this point can be paired with it.
        JobSupport.waitUntil("the search shown", () -> view(R.id.waitingMsg).getVisibility() == View.VISIBLE);
    }

    /** Starts a chat from the start button with a new stranger. */
    private Peer chatWithStranger() throws Exception {
        startSearch();
        Peer peer = peer();
        meet(peer, "regular", false);
        // The input is enabled once the app has taken chat_connected, so messages sent after this
        // reach the chat.
        JobSupport.waitUntil("the chat input enabled", () -> view(R.id.msgText).isEnabled());
        return peer;
    }

    private static String phone() {
        // "7900" plus a number from 1000000 to 9999998, eleven digits in all, drawn anew on each
        // call.
        return "7900" + (1000000 + new Random().nextInt(8999999));
    }

    /** Setup for the paid features: the app's user registers (the registration's calls) and is given coins. */
    private void registerWithCoins(int coins) {
        String phone = phone();
        // Registration uses the service's calls instead of the form: request, wait until the
        // server holds a code, confirm it, then wait for the secret.
        service().sendRegRequest(phone, "Tester", "secret1");
        JobSupport.waitUntil("the code sent", () -> JobSupport.server().lastCode(phone) != null);
        service().confirmCode(phone, JobSupport.server().lastCode(phone), false, false);
        JobSupport.waitUntil("registered", () -> service().getSecret() != null);
        // Zero coins skips the credit, so registerWithCoins(0) only registers.
        if (coins > 0) {
            JobSupport.server().addCoins(service().getGuid(), coins);
            // Waits until the balance value equals the credit, e.g. 25 after addCoins(guid, 25) on
            // a new account.
            JobSupport.waitUntil("coins credited", () -> service().getBalance().getValue() == coins);
        }
    }

    private ChatListAdapter rows() {
        return (ChatListAdapter) ((ListView) view(R.id.chatList)).getAdapter();
    }

    private View row(int position) {
        ListView list = view(R.id.chatList);
        // Builds a new row view from the adapter for that position, with no view to reuse.
        return rows().getView(position, null, list);
    }

    @Test
    public void appStartShowsStartScreenWithCountersAndBalance() throws Exception {
        start();
        assertTrue(service().isConnected());
        assertEquals(View.VISIBLE, view(R.id.startChatBlock).getVisibility());
        assertEquals(View.GONE, view(R.id.waitingMsg).getVisibility());
        assertFalse(view(R.id.msgText).isEnabled());
        // anonymous: no balance to show
        assertEquals(View.GONE, view(R.id.balanceBlock).getVisibility());

        // A peer opens a topic search under a random title so the topics counter becomes visible;
        // afterwards it sends end_chat_attempt.
        Peer topicStarter = peer();
        topicStarter.send("goto_next", "uid", topicStarter.uid, "room", "regular",
                "topic", "Jobs A " + new Random().nextInt(100000), "ruid", "nextChat#1");
        TextView topics = view(R.id.topicsCounter);
        JobSupport.waitUntil("the topic counted", () -> topics.getVisibility() == View.VISIBLE);
        assertTrue(Integer.parseInt(topics.getText().toString()) > 0);
        topicStarter.send("end_chat_attempt", "uid", topicStarter.uid, "ruid", "1");

        // Registering with 25 coins makes the balance block visible with "25" in the panel.
        registerWithCoins(25);
        TextView balance = view(R.id.balancePanel);
        JobSupport.waitUntil("the balance shown", () -> "25".equals(balance.getText().toString()));
        assertEquals(View.VISIBLE, view(R.id.balanceBlock).getVisibility());
    }

    @Test
    public void firstStartAsksTheLauncherForAShortcutOnce() {
        start();
        Intent shortcut = null;
        // Exactly one INSTALL_SHORTCUT broadcast must be among those sent; a second one fails the
        // assertNull inside the loop.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                assertNull("one shortcut request", shortcut);
                shortcut = i;
            }
        }
        assertNotNull(shortcut);
        assertEquals(text(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ChatActivity.class.getName(), target.getComponent().getClassName());
        // The shortcut flag is now set. The recorded broadcasts are then cleared and the activity
        // recreated, and no new request may appear.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("shortcut", false));

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        controller.recreate();
        act = controller.get();
        // The recreated chat fragment must be resumed before the broadcasts are scanned, so a
        // request sent during recreation would be seen.
        JobSupport.waitUntil("the chat screen again", () -> ChatService.getChatFragment() != null
                && ChatService.getChatFragment().isResumed());
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("asked again", "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()));
        }
    }

    @Test
    public void lostConnectionIsRestoredIntoTheSameChat() throws Exception {
        start();
        // the debug item reconnects at once, to the next server of the list
        // authorized: the announcement cards came
        ViewPager cards = view(R.id.announcementsPager);
        // Authorization is judged by the announcement pager having cards; the adapter object is
        // kept so its replacement can be detected.
        JobSupport.waitUntil("authorized", () -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
        String server = service().getCurrentServer();
        Object loaded = cards.getAdapter();
        menu(R.id.debugBtn);
        // Both a different current server and a new pager adapter are required, so the second
        // server has authorized too.
        JobSupport.waitUntil("authorized by the other server", () -> !server.equals(service().getCurrentServer())
                && cards.getAdapter() != loaded);

        Peer peer = chatWithStranger();
        // Dropping the app's connections on the server side makes the service go RECONNECTING,
        // with the input still enabled, and then back to CHAT_IN_PROGRESS.
        JobSupport.server().dropConnections(service().getGuid());
        JobSupport.waitUntil("reconnecting", () -> service().getState() == ChatActivityState.RECONNECTING);
        assertTrue("typing goes on", view(R.id.msgText).isEnabled());
        JobSupport.waitUntil("restored", () -> service().getState() == ChatActivityState.CHAT_IN_PROGRESS);

        ((TextView) view(R.id.msgText)).setText("still here");
        click(R.id.sendMsgBtn);
        // A message typed after the restore reaches the same peer, and the peer's reply under the
        // old chat id becomes the last row's txt.
        assertEquals("still here", peer.await("send_message").getString("message"));
        peer.send("send_message", "uid", peer.uid, "chat", chat, "message", "me too", "ruid", "0:1");
        JobSupport.waitUntil("the stranger's answer", () -> "me too".equals(
                ((Map<?, ?>) rows().getItem(rows().getCount() - 1)).get("txt")));
    }

    @Test
    public void connectionLostWhileSearchingShowsTheNoConnectionDialog() {
        start();
        startSearch();
        // A drop during a search ends in the no-connection dialog with the waiting line hidden.
        JobSupport.server().dropConnections(service().getGuid());
        JobSupport.waitUntil("the no-connection dialog", () -> shownDialog(act, ChatStoppedDialog.class) != null);
        Dialog dialog = shownDialog(act, ChatStoppedDialog.class).getDialog();
        assertEquals(text(R.string.noConnectionTitle), ((TextView) dialog.findViewById(R.id.dlgTitle)).getText().toString());
        assertEquals(text(R.string.noConnection), ((TextView) dialog.findViewById(R.id.dlgMsg)).getText().toString());
        assertEquals(View.GONE, view(R.id.waitingMsg).getVisibility());
    }

    @Test
    public void randomChatExchangesTextBothWaysWithMarksTypingAndCopy() throws Exception {
        start();
        Peer peer = chatWithStranger();
        assertEquals(View.GONE, view(R.id.startChatBlock).getVisibility());
        assertEquals(View.GONE, view(R.id.waitingMsg).getVisibility());

        // The keyboard's send key strips a message prefix as the send button does.
        ((TextView) view(R.id.msgText)).setText("Image_msg:hello");
        ((TextView) view(R.id.msgText)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        // The peer receives "hello" with the prefix removed.
        assertEquals("hello", peer.await("send_message").getString("message"));

        ((TextView) view(R.id.msgText)).setText("  Привет!  ");
        click(R.id.sendMsgBtn);
        // The input is cleared after the tap, and the peer receives the text with its surrounding
        // spaces trimmed.
        assertEquals("", ((TextView) view(R.id.msgText)).getText().toString());
        assertEquals("Привет!", peer.await("send_message").getString("message"));
        // out is the index of the sent row, the last in the adapter. Rows are maps whose deliv
        // entry must leave NOT_DELIVERED, after which the row shows the double-check drawable.
        int out = rows().getCount() - 1;
        JobSupport.waitUntil("the delivery mark", () ->
                ((Map<?, ?>) rows().getItem(out)).get("deliv") != DeliveryState.NOT_DELIVERED);
        View outRow = row(out);
        assertEquals("Привет!", ((TextView) outRow.findViewById(R.id.textMsgOut)).getText().toString());
        assertEquals(R.drawable.ic_double_checked,
                shadowOf(((ImageView) outRow.findViewById(R.id.msgStatus)).getDrawable()).getCreatedFromResId());

        // The app left and shown again: the typing poll of before ends, a new one runs.
        java.lang.reflect.Field poll = ChatFragment.class.getDeclaredField("typingTimer");
        poll.setAccessible(true);
        Thread before = (Thread) poll.get(ChatService.getChatFragment());
        controller.pause().stop().start().resume();
        before.join(2000);
        assertFalse(before.isAlive());
        // set_writing from the peer must turn the action bar's subtitle into the typing string.
        peer.send("set_writing", "uid", peer.uid, "chat", chat);
        JobSupport.waitUntil("the typing line", () ->
                text(R.string.typing).equals(String.valueOf(act.getSupportActionBar().getSubtitle())));

        peer.send("send_message", "uid", peer.uid, "chat", chat, "message", "Hi there",
                "ruid", "0:1");
        // out + 2 rows: the sent row at out and the stranger's message at out + 1.
        JobSupport.waitUntil("the stranger's message", () -> rows().getCount() == out + 2);
        assertEquals("Hi there", ((TextView) row(out + 1).findViewById(R.id.textMsgIn)).getText().toString());

        ListView list = view(R.id.chatList);
        // The long-click listener is called by hand with the row view, position and id; on a
        // message row it copies the text and shows the textCopied toast.
        list.getOnItemLongClickListener().onItemLongClick(list, row(out + 1), out + 1, out + 1);
        assertEquals(text(R.string.textCopied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(ChatActivity.CLIPBOARD_SERVICE);
        assertEquals("Hi there", clipboard.getText().toString());
        // the start row holds no text to copy
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        assertEquals(text(R.string.cantCopy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stoppingAChatShowsTheStoppedDialogWhoseRetrySearchesAgain() throws Exception {
        start();
        Peer peer = chatWithStranger();
        // The start-chat menu item during a chat ends it. The peer gets chat_removed with reason
        // user_leaved, and the app shows the stopped dialog, the finished screen and a disabled
        // input.
        menu(R.id.startChatMenu);
        assertEquals("user_leaved", peer.await("chat_removed").getString("reason"));
        JobSupport.waitUntil("the stopped dialog", () -> shownDialog(act, ChatStoppedDialog.class) != null);
        Dialog dialog = shownDialog(act, ChatStoppedDialog.class).getDialog();
        assertEquals(text(R.string.chatStoppedTitle), ((TextView) dialog.findViewById(R.id.dlgTitle)).getText().toString());
        assertEquals(text(R.string.chatStoppedByUser), ((TextView) dialog.findViewById(R.id.dlgMsg)).getText().toString());
        JobSupport.waitUntil("the finished screen", () -> view(R.id.gotoTopicsFrame).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.chatStoppedTitle), String.valueOf(act.getSupportActionBar().getSubtitle()));
        assertFalse(view(R.id.msgText).isEnabled());

        // Retry closes the dialog and starts a new search showing the waiting text.
        assertTrue(dialog.findViewById(R.id.retry).performClick());
        JobSupport.waitUntil("the new search", () -> view(R.id.waitingMsg).getVisibility() == View.VISIBLE);
        assertFalse(dialog.isShowing());
        assertEquals(text(R.string.wainig_for_opponent), ((TextView) view(R.id.waitingMsgTxt)).getText().toString());
        // tapping the waiting line ends the search; the dialog's share link tells of the chats had
        click(R.id.waitingMsg);
        JobSupport.waitUntil("the start screen", () -> view(R.id.startChatBlock).getVisibility() == View.VISIBLE);
        JobSupport.waitUntil("the stopped dialog", () -> shownDialog(act, ChatStoppedDialog.class) != null);
        assertTrue(shownDialog(act, ChatStoppedDialog.class).getDialog().findViewById(R.id.shareVk).performClick());
        // The share intent's data ends with chatnumber=1 for this test's one chat and uid set to
        // the md5 of this app's guid.
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("http://sharelink.example/share/s.php?sn=0&action=1&chatnumber=1&uid="
                + Utils.md5(service().getGuid()), share.getDataString());
    }

    @Test
    public void strangerLeavingShowsStoppedByStranger() throws Exception {
        start();
        Peer peer = chatWithStranger();
        // end_chat from the peer leaves the service in CHAT_FINISHED and shows the
        // stopped-by-stranger text.
        peer.send("end_chat", "uid", peer.uid, "chat", chat, "ruid", "1");
        JobSupport.waitUntil("the stopped dialog", () -> shownDialog(act, ChatStoppedDialog.class) != null);
        Dialog dialog = shownDialog(act, ChatStoppedDialog.class).getDialog();
        assertEquals(text(R.string.chatStoppedByStranger),
                ((TextView) dialog.findViewById(R.id.dlgMsg)).getText().toString());
        assertEquals(ChatActivityState.CHAT_FINISHED, service().getState());
        assertFalse(view(R.id.msgText).isEnabled());
        // the search among registered users first needs an account
        assertTrue(dialog.findViewById(R.id.superRetry).performClick());
        JobSupport.waitUntil("the registration form", () -> view(R.id.regPhoneNumber) != null
                && view(R.id.regPhoneNumber).isShown());
        // Opening registration from superRetry starts no search; the state stays CHAT_FINISHED.
        assertEquals(ChatActivityState.CHAT_FINISHED, service().getState());
    }

    @Test
    public void chosenRoomIsWhereTheStrangerIsFound() throws Exception {
        start();
        click(R.id.roomBtn);
        PopupMenu rooms = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the dating item. The room label
        // changes, and the peer must search in room "dating" to be paired.
        shadowOf(rooms).getOnMenuItemClickListener().onMenuItemClick(rooms.getMenu().findItem(R.id.room_dating));
        JobSupport.waitUntil("the room shown", () ->
                text(R.string.room_dating).equals(((TextView) view(R.id.roomName)).getText().toString()));

        startSearch();
        Peer peer = peer();
        meet(peer, "dating", false);
        JobSupport.waitUntil("the chat started", () -> view(R.id.msgText).isEnabled());
    }

    private CompoundButton openProfileSwitch() {
        menu(R.id.openMenu);
        CompoundButton last = null;
        // The menu opens in its own window, so the roots of all windows are searched; the last
        // shown showUserInfo switch found is returned.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = root.findViewById(R.id.showUserInfo);
            if (found != null && found.isShown()) {
                last = (CompoundButton) found;
            }
        }
        assertNotNull("the profile switch shown", last);
        return last;
    }

    @Test
    public void showingMyProfileNeedsCoinsAndThenReachesTheStranger() throws Exception {
        start();
        CompoundButton show = openProfileSwitch();
        show.performClick();
        // anonymous: the switch snaps back and the paid feature is explained
        assertFalse(show.isChecked());
        // The explanation dialog is dismissed before registering, so it can't be mistaken for a
        // later one.
        JobSupport.waitUntil("the explanation", () -> shownDialog(act, ShowUserInfoDialog.class) != null);
        shownDialog(act, ShowUserInfoDialog.class).dismiss();

        registerWithCoins(10);
        show = openProfileSwitch();
        show.performClick();
        // With 10 coins the switch stays on and CFG_INFO is saved as true.
        assertTrue(show.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("CFG_INFO", false));

        startSearch();
        Peer peer = peer();
        // The peer's chat_connected carries contact_info with this app's guid and the name
        // "Tester" given in registerWithCoins.
        JSONObject info = meet(peer, "regular", false).getJSONObject("contact_info");
        assertEquals(service().getGuid(), info.getString("guid"));
        assertEquals("Tester", info.getString("name"));

        // With the coins spent, the switch still turns showing the profile off.
        JobSupport.server().addCoins(service().getGuid(), -10);
        JobSupport.waitUntil("the coins spent", () -> service().getBalance().getValue() == 0);
        // Turning the switch off works with a zero balance: exposeContactInfo and CFG_INFO both
        // end false.
        openProfileSwitch().performClick();
        assertFalse(service().exposeContactInfo.getValue());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("CFG_INFO", true));
    }

    @Test
    public void strangersExposedAvatarOpensInPreview() throws Exception {
        start();
        Peer peer = peer();
        String phone = phone();
        // The peer registers with raw frames, as Peer.register does, but doesn't take the guid
        // from code_response; the test requires status 1.
        peer.send("user_register", "name", "Stranger", "phone", "+" + phone, "pass", "secret1", "ruid",
                "registration");
        peer.await("registration_stage2");
        peer.send("user_confirm_code", "phone", "+" + phone, "code", JobSupport.server().lastCode(phone),
                "ruid", "confirm_code#reg");
        assertEquals(1, peer.await("code_response").getInt("status"));
        // The avatar url from uploadAvatar is set before the search, and meeting with expose true
        // gives the app the stranger's contact details.
        peer.send("set_avatar", "image", uploadAvatar(), "ruid", "set_avatar");
        peer.await("avatar_changed");

        startSearch();
        meet(peer, "regular", true);
        JobSupport.waitUntil("the stranger's name in the bar", () -> act.getSupportActionBar().getCustomView() != null
                && act.getSupportActionBar().getCustomView().isShown());
        View bar = act.getSupportActionBar().getCustomView();
        assertEquals("Stranger", ((TextView) bar.findViewById(R.id.name)).getText().toString());

        // Tapping the custom bar opens AvatarPreview with the name, the admin mark hidden and the
        // picture loaded as a BitmapDrawable.
        assertTrue(bar.performClick());
        JobSupport.waitUntil("the avatar preview", () -> shownDialog(act, AvatarPreview.class) != null);
        Dialog preview = shownDialog(act, AvatarPreview.class).getDialog();
        assertEquals("Stranger", ((TextView) preview.findViewById(R.id.userName)).getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.admin).getVisibility());
        ImageView avatar = preview.findViewById(R.id.avatar);
        JobSupport.waitUntil("the avatar drawn", () -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** The stranger's picture, put on the upload host as a client does; returns its url. */
    private static String uploadAvatar() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40 by 40 RGB image, all black since a new BufferedImage holds zeros, encoded as PNG in
        // memory.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://service.example/avatar_loader.php").openConnection();
        c.setDoOutput(true);
        // A hand-written multipart body with boundary "edge": one file part named file, then the
        // closing boundary. The trimmed response body is taken as the url.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write("--edge\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\n\r\n".getBytes());
            out.write(png.toByteArray());
            out.write("\r\n--edge--\r\n".getBytes());
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes()).trim();
        }
    }

    @Test
    public void blockingTheLastStrangerNeedsThePassBoughtWithCoins() throws Exception {
        start();
        // registerWithCoins(0) registers without any credit, so the first purchase must fail.
        registerWithCoins(0);
        Peer peer = chatWithStranger();
        peer.send("send_message", "uid", peer.uid, "chat", chat, "message", "bye", "ruid", "0:1");
        // Two rows: the start row plus the peer's message.
        JobSupport.waitUntil("the message", () -> rows().getCount() == 2);
        peer.send("end_chat", "uid", peer.uid, "chat", chat, "ruid", "1");
        JobSupport.waitUntil("the block button", () -> view(R.id.blockUser).isShown());
        TextView blockText = view(R.id.blockContactText);
        assertEquals(text(R.string.block_stranger), blockText.getText().toString());

        // no pass: the purchase dialog; no coins: the no-money dialog
        click(R.id.blockUser);
        JobSupport.waitUntil("the pass offer", () -> shownDialog(act, BuyBlockDialog.class) != null);
        Dialog offer = shownDialog(act, BuyBlockDialog.class).getDialog();
        assertEquals("20", ((TextView) offer.findViewById(R.id.buy24Price)).getText().toString());
        assertTrue(offer.findViewById(R.id.buy24).performClick());
        JobSupport.waitUntil("the no-money dialog", () -> shownDialog(act, NoMoneyDialog.class) != null);
        shownDialog(act, NoMoneyDialog.class).dismiss();
        assertEquals(View.VISIBLE, offer.findViewById(R.id.buy24).getVisibility());

        // After exactly 20 coins are credited the purchase goes through: canBanUsers turns true,
        // the offer closes and the balance returns to 0.
        JobSupport.server().addCoins(service().getGuid(), 20);
        JobSupport.waitUntil("coins credited", () -> service().getBalance().getValue() == 20);
        assertTrue(offer.findViewById(R.id.buy24).performClick());
        JobSupport.waitUntil("the pass bought", () -> service().canBanUsers());
        assertFalse(offer.isShowing());
        JobSupport.waitUntil("the coins spent", () -> service().getBalance().getValue() == 0);

        // With the pass, each tap switches the button text between unblock and block.
        click(R.id.blockUser);
        assertEquals(text(R.string.unblock_stranger), blockText.getText().toString());
        click(R.id.blockUser);
        assertEquals(text(R.string.block_stranger), blockText.getText().toString());
    }
}
