/*
 * Robolectric tests of the contact features: requests made and answered in a random chat, by
 * search and by phone, messaging with delivery and read ticks, typing status, offline messages,
 * removal from the list, history on a new device, rename, remove, block, clear history,
 * disappearing-message timers, a guid change, saved chats, unread counts and the service bot. Each
 * test drives ChatActivity through Steps, and Peer clients act as the other accounts: they send
 * server events by name with key/value pairs and await the events the app causes. Some checks read
 * the local store through ChatDB.getInstance. The private helpers open a random chat, find a row's
 * position or accepted state, read a message's tick, and log in a second device.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cynetra.chatvdvoem.db.ContactListAdapter;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class ContactJobsTest {

    @BeforeClass
    public static void server() {
        // Obtains the shared server once before the class's tests; the result is not kept.
        JobSupport.server();
    }

    /**
     * Pops the whole back stack to reach the chat screen, and has the peer ask for a partner
     * before the tap so that the two are paired. It returns the chat id from the peer's
     * chat_connected event, which in-chat friend requests must name, and waits until the service
     * is in CHAT_IN_PROGRESS.
     */
    private static String randomChat(Steps s, Peer peer) {
        s.act.getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        s.waitFor(ChatFragment.class);
        peer.send("goto_next", "room", "regular", "ruid", "goto_next");
        s.click(R.id.newChatBtnCenter);
        String chat = peer.await("chat_connected").optString("chat");
        JobSupport.waitUntil("chat", () -> ChatService.getInstanse().getState() == ChatActivityState.CHAT_IN_PROGRESS);
        return chat;
    }

    /** The stranger of a random chat becomes a contact once he accepts the request. */
    @Test
    public void addStrangerAsContact() {
        Steps s = new Steps();
        s.register("Anna", "pass1");
        Peer peer = Steps.registeredPeer("Boris");
        randomChat(s, peer);
        s.menu(R.id.addFriendBtn);
        // The request the peer receives names the sender's guid, which the acceptance below sends
        // back.
        JSONObject req = peer.await("offline_friend");
        peer.send("offline_friend_added", "guid_from", req.optString("guid_from"), "ruid", "x", "name", "Boris");
        s.menu(R.id.contactsMenu);
        ContactListFragment list = s.waitFor(ContactListFragment.class);
        // An accepted state of 1 on Boris's row means the contact is confirmed.
        JobSupport.waitUntil("contact accepted", () -> accepted(list, "Boris") == 1);
    }

    /** The stranger asks in the chat; declined once, then accepted from the request's row. */
    @Test
    public void answerStrangersRequest() {
        Steps s = new Steps();
        s.register("Vera", "pass1");
        Peer peer = Steps.registeredPeer("Gleb");
        String chat = randomChat(s, peer);
        // The request names the chat returned by randomChat; each request gets its own ruid.
        peer.send("friend_request", "chat", chat, "ruid", "Friendship#1");
        JobSupport.waitUntil("request row", () -> s.rowButton(R.id.chatList, R.id.decline) != null);
        s.rowButton(R.id.chatList, R.id.decline).performClick();
        // Declining reaches the peer as friend_canceled.
        peer.await("friend_canceled");
        peer.send("friend_request", "chat", chat, "ruid", "Friendship#2");
        // The test waits for two rows with an enabled accept button before the accept below.
        JobSupport.waitUntil("second request row", () -> s.rows(R.id.chatList).stream()
                .filter(r -> r.findViewById(R.id.accept) != null && r.findViewById(R.id.accept).isEnabled()).count() == 2);
        s.rowButton(R.id.chatList, R.id.accept).performClick();
        peer.await("friend_added");
        // After acceptance, rowButton finds no accept button in any row.
        JobSupport.waitUntil("buttons disabled", () -> s.rowButton(R.id.chatList, R.id.accept) == null);
        s.menu(R.id.contactsMenu);
        ContactListFragment list = s.waitFor(ContactListFragment.class);
        JobSupport.waitUntil("contact", () -> accepted(list, "Gleb") == 1);
    }

    /** An incoming request in the contact list is accepted and the contact's chat opens. */
    @Test
    public void acceptIncomingRequest() {
        Steps s = new Steps();
        s.register("Dina", "pass1");
        Peer peer = Steps.registeredPeer("Egor");
        s.acceptRequestOf(peer, "Egor");
        ContactFragment chat = s.openChat("Egor");
        // The chat opened from the accepted row belongs to the peer's guid.
        assertEquals(peer.guid, chat.getGuid());
    }

    /** A text goes to the contact and gets its ticks; his answer and typing show. */
    @Test
    public void chatWithContact() {
        Steps s = new Steps();
        s.register("Zoya", "pass1");
        Peer peer = Steps.registeredPeer("Ilya");
        s.acceptRequestOf(peer, "Ilya");
        s.openChat("Ilya");
        s.type(R.id.msgText, "hello Ilya");
        s.click(R.id.sendMsgBtn);
        JSONObject in = peer.await("delivery");
        // The delivery event carries an array of messages; the first holds the sent text.
        assertEquals("hello Ilya", in.optJSONArray("messages").optJSONObject(0).optString("message"));
        // ic_checked marks the message as delivered once the server has it.
        JobSupport.waitUntil("delivered tick", () -> tick(s, "hello Ilya") == R.drawable.ic_checked);
        // The peer reports it has read the message, which turns the tick into ic_double_checked.
        peer.send("msg_received", "from", s.act.getService().getGuid());
        JobSupport.waitUntil("read tick", () -> tick(s, "hello Ilya") == R.drawable.ic_double_checked);
        peer.send("set_writing_to_guid", "to", s.act.getService().getGuid());
        // The typing status in the action bar's custom view is the typing string in lower case.
        JobSupport.waitUntil("typing", () -> ((android.widget.TextView) s.act.getSupportActionBar().getCustomView()
                .findViewById(R.id.status)).getText().toString().equals(s.act.getString(R.string.typing).toLowerCase()));
        peer.send("send_to_guid", "to", s.act.getService().getGuid(), "message", "hi Zoya", "ruid", "m1");
        JobSupport.waitUntil("answer shown", () -> s.row(R.id.chatList, "hi Zoya") != null);
    }

    /** A text sent while the contact is offline keeps the server's id, so the contact list shows it as the last one. */
    @Test
    public void messageToOfflineContact() {
        Peer peer = Steps.registeredPeer("Klara");
        // withContact sets up the device's account with the peer as a contact and opens the chat,
        // so typing can start at once.
        Steps s = Steps.withContact("Mark", peer, "Klara");
        s.type(R.id.msgText, "while you are here");
        s.click(R.id.sendMsgBtn);
        JobSupport.waitUntil("delivered tick", () -> tick(s, "while you are here") == R.drawable.ic_checked);
        // Closing the peer's client makes the contact offline for the next message.
        peer.close();
        s.type(R.id.msgText, "while you are away");
        s.click(R.id.sendMsgBtn);
        // The offline message must be stored as the last message of that contact.
        JobSupport.waitUntil("stored as the last", () -> "while you are away".equals(
                ru.cynetra.chatvdvoem.db.ChatDB.getInstance(s.act).getLastMessage(peer.guid)));
        s.contacts();
        JobSupport.waitUntil("last in the list", () -> s.row(R.id.loglist, "while you are away") != null);
    }

    /** Contacts removed from the list: unselecting the only row ends the selection; two contacts removed at once, the count told. */
    @Test
    public void contactListSelection() {
        Peer first = Steps.registeredPeer("Pavel");
        Peer second = Steps.registeredPeer("Raisa");
        Steps s = new Steps();
        s.register("Semyon", "pass1");
        s.acceptRequestOf(first, "Pavel");
        s.acceptRequestOf(second, "Raisa");
        ContactListFragment list = s.waitFor(ContactListFragment.class);
        android.widget.ListView rows = s.view(R.id.loglist);
        // A long click starts the selection on Pavel's row, and clicking the same row unselects
        // it; as the only selected row, that ends the selection.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(list, "Pavel"), 0);
        rows.performItemClick(null, position(list, "Pavel"), 0);
        Steps.idle();
        // A fresh selection: long click on Pavel, then a click on Raisa, then remove, so two
        // contacts go at once.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(list, "Pavel"), 0);
        rows.performItemClick(null, position(list, "Raisa"), 0);
        s.act.findViewById(R.id.removeSavedChat).performClick();
        Steps.idle();
        // getNumEnding picks one of the three format strings for the count 2, and that string is
        // then formatted with 2 to give the expected toast.
        assertEquals(String.format(Utils.getNumEnding(2, new String[]{s.act.getString(R.string.logsRemoved1),
                s.act.getString(R.string.logsRemoved2), s.act.getString(R.string.logsRemoved3)}), 2),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // -1 from accepted means no row with that name is left.
        assertEquals(-1, accepted(list, "Pavel"));
        assertEquals(-1, accepted(list, "Raisa"));
    }

    /**
     * Returns the adapter index of the first row with the name, or -1; it is looked up again at
     * each call.
     */
    private static int position(ContactListFragment list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getName(i))) {
                return i;
            }
        }
        return -1;
    }

    /** On a new device the contact chat fetches its older history from the server; the contact shows online. */
    @Test
    public void olderHistoryOnNewDevice() {
        String phone = "1" + Steps.newPhone();
        // The account is registered and befriended through Peer clients only, so its contact and
        // message live only on the server before this device logs in.
        Peer me = Steps.registeredPeer("Timur", phone);
        Peer friend = Steps.registeredPeer("Vlada");
        // The friendship is made offline: a request, the offline_friend notice, the acceptance,
        // then confirmation to the requester.
        friend.send("offline_friend_request", "guid_to", me.guid, "ruid", "offline_friend#1", "name", "Vlada");
        me.await("offline_friend");
        me.send("offline_friend_added", "guid_from", friend.guid, "ruid", "offline_friend_added#1", "name", "Timur");
        friend.await("offline_friend_confirmed");
        friend.send("send_to_guid", "to", me.guid, "message", "from yesterday", "ruid", "m1");
        me.await("delivery");
        // The account's own client is closed before this device logs in to it.
        me.close();
        Steps s = new Steps();
        s.logIn(phone, "pass1");
        s.contacts();
        s.openChat("Vlada");
        // The older message can only come from the server, since this device never saw it.
        JobSupport.waitUntil("history shown", () -> s.row(R.id.chatList, "from yesterday") != null);
        // The contact's client is still connected, so the action bar shows the online string.
        JobSupport.waitUntil("online", () -> s.act.getString(R.string.online).equals(
                ((android.widget.TextView) s.bar(R.id.status)).getText().toString()));
    }

    /** The accepted state of the contact list's row of a name, -1 when there is none. */
    private static int accepted(ContactListFragment list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getName(i))) {
                return list.getAdapter().getAccepted(i);
            }
        }
        return -1;
    }

    /**
     * Returns the drawable resource the status image of the row with this text was created from,
     * read through Robolectric's shadow, or 0 while there is no row yet, so the waits keep
     * polling.
     */
    private static int tick(Steps s, String text) {
        android.view.View row = s.row(R.id.chatList, text);
        if (row == null) {
            return 0;
        }
        android.widget.ImageView status = row.findViewById(R.id.msgStatus);
        return org.robolectric.Shadows.shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** A user found by name gets a friend request; an empty query is refused first. */
    @Test
    public void searchUserAndRequest() {
        Steps s = new Steps();
        s.register("Olga", "pass1");
        // The nanoTime % 100000 suffix keeps this user's name apart from other test accounts in
        // the search.
        String name = "Pyotr" + System.nanoTime() % 100000;
        Peer peer = Steps.registeredPeer(name);
        s.contacts();
        s.menu(R.id.addFriendBtn);
        s.waitFor(UserSearchFragment.class);
        android.widget.EditText query = s.bar(R.id.searchText);
        // An empty query is refused on the field with short_req.
        s.bar(R.id.searchBtn).performClick();
        assertEquals(s.act.getString(R.string.short_req), String.valueOf(query.getError()));
        query.setText(name);
        s.bar(R.id.searchBtn).performClick();
        // Tapping the result sends a friend request, which reaches the peer as offline_friend from
        // this account's guid.
        s.tapRow(R.id.searchResults, name);
        assertEquals(ChatService.getInstanse().getGuid(), peer.await("offline_friend").optString("guid_from"));
        // After the request the results shrink to the one added user, whose row shows its selected
        // mark.
        JobSupport.waitUntil("only the added one, checked", () -> s.rows(R.id.searchResults).size() == 1
                && s.rows(R.id.searchResults).get(0).findViewById(R.id.selected).getVisibility() == android.view.View.VISIBLE);
        s.act.getSupportFragmentManager().popBackStack();
        s.waitFor(ContactListFragment.class);
        // The new contact's row in the list shows the request_sent text.
        JobSupport.waitUntil("pending row", () -> s.row(R.id.loglist, name) != null
                && Steps.hasText(s.row(R.id.loglist, name), s.act.getString(R.string.request_sent)));
    }

    /** The search screen turned: the list it leaves lets go of the results' adapter, which lives on. */
    @Test
    public void searchScreenTurned() {
        Steps s = new Steps();
        s.register("Olga", "pass1");
        s.contacts();
        s.menu(R.id.addFriendBtn);
        androidx.recyclerview.widget.RecyclerView old = s.waitFor(UserSearchFragment.class).requireView().findViewById(R.id.searchResults);
        // Recreating the activity replaces the search screen; the old RecyclerView must have
        // released its adapter.
        s.app.recreate();
        JobSupport.waitUntil("search screen again", () -> s.app.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof UserSearchFragment);
        assertEquals(null, old.getAdapter());
    }

    /**
     * Logs this device in to a new account, whose other device is the returned client, and opens the
     * settings of a contact from its chat.
     */
    private static Peer secondDevice(Steps s, Peer contact, String name) {
        String phone = "1" + Steps.newPhone();
        // The Peer registers the account, and this device logs in to it, so the Peer acts as the
        // account's other device and receives its sync events.
        Peer device = Steps.registeredPeer("Ego", phone);
        s.logIn(phone, "pass1");
        s.acceptRequestOf(contact, name);
        s.openChat(name);
        // Tapping the action bar's custom view in a contact chat opens that contact's settings.
        s.act.getSupportActionBar().getCustomView().performClick();
        s.waitFor(ContactSettingsFragment.class);
        return device;
    }

    /** A contact renamed in its settings, here and on the account's other device; an empty name is refused first. */
    @Test
    public void renameContact() {
        Peer peer = Steps.registeredPeer("Roman");
        Steps s = new Steps();
        Peer device = secondDevice(s, peer, "Roman");
        s.click(R.id.renameUser);
        RenameDialog dlg = (RenameDialog) s.act.getSupportFragmentManager().findFragmentByTag("renameDlg");
        android.widget.EditText name = dlg.getDialog().findViewById(R.id.newName);
        // A name of one space is refused with renameError on the field.
        name.setText(" ");
        dlg.getDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(s.act.getString(R.string.renameError), String.valueOf(name.getError()));
        name.setText("Roma");
        dlg.getDialog().findViewById(R.id.okBtn).performClick();
        Steps.idle();
        assertEquals("Roma", ((android.widget.TextView) s.bar(R.id.name)).getText().toString());
        // The rename is sent to the account's other device as contact_renamed.
        assertEquals("Roma", device.await("contact_renamed").optString("name"));
        s.contacts();
        JobSupport.waitUntil("renamed row", () -> s.row(R.id.loglist, "Roma") != null);
        // The new name is stored for the contact's guid.
        JobSupport.waitUntil("stored", () -> "Roma".equals(ru.cynetra.chatvdvoem.db.ChatDB.getInstance(s.act).getName(peer.guid)));
    }

    /** A contact removed from its settings leaves the list, here and on the server; the next contact's chat works. */
    @Test
    public void removeContact() {
        Peer peer = Steps.registeredPeer("Stas");
        Peer next = Steps.registeredPeer("Taras");
        Steps s = new Steps();
        Peer device = secondDevice(s, peer, "Stas");
        s.click(R.id.removeUser);
        // The removal reaches the other device as removed_contact, naming the removed guid.
        assertEquals(peer.guid, device.await("removed_contact").optString("removed_guid"));
        s.contacts();
        JobSupport.waitUntil("row gone", () -> s.row(R.id.loglist, "Stas") == null);
        s.acceptRequestOf(next, "Taras");
        s.openChat("Taras");
        // The device Peer and this device share the account, so device.guid addresses this
        // device's account.
        next.send("send_to_guid", "to", device.guid, "message", "still here", "ruid", "m1");
        JobSupport.waitUntil("message shown", () -> s.row(R.id.chatList, "still here") != null);
    }

    /** A contact blocked here and on the server is offered an unblock before the next message goes. */
    @Test
    public void blockAndUnblockContact() {
        Peer peer = Steps.registeredPeer("Uliana");
        Steps s = Steps.withContact("Vadim", peer, "Uliana");
        // The contact chat's popup menu blocks the contact; the contact receives is_locked 1.
        s.popup().findViewById(R.id.blockContact).performClick();
        assertEquals(1, peer.await("block_status_updated").optInt("is_locked"));
        // The menu entry now offers to unblock, in the app's own Russian text.
        assertEquals("Разблокировать контакт", ((android.widget.TextView) s.popup().findViewById(R.id.blockContactText))
                .getText().toString());
        s.type(R.id.msgText, "sorry");
        s.click(R.id.sendMsgBtn);
        // Sending to a blocked contact shows a dialog naming the contact and offering to unblock
        // first.
        assertEquals(s.act.getString(R.string.unblockMessage, "Uliana"),
                ((android.widget.TextView) Steps.latestDialog().findViewById(android.R.id.message)).getText().toString());
        Steps.latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle();
        // After the positive answer the pending message is delivered.
        assertEquals("sorry", peer.await("delivery").optJSONArray("messages").optJSONObject(0).optString("message"));
    }

    /** Clearing the history empties the chat on both sides. */
    @Test
    public void clearContactHistory() {
        Peer peer = Steps.registeredPeer("Yana");
        Steps s = Steps.withContact("Fedor", peer, "Yana");
        peer.send("send_to_guid", "to", s.act.getService().getGuid(), "message", "to be cleared", "ruid", "m1");
        JobSupport.waitUntil("message shown", () -> s.row(R.id.chatList, "to be cleared") != null);
        s.popup().findViewById(R.id.clearChat).performClick();
        // The peer is told of the clearing by contact_history_cleared.
        peer.await("contact_history_cleared");
        JobSupport.waitUntil("chat empty", () -> s.row(R.id.chatList, "to be cleared") == null);
    }

    /**
     * Timers switched on by either side hold for both; a chat opened with a timed message in it
     * shows it; timed photos sent and received in the open chat count down and go.
     */
    @Test
    public void disappearingMessagesTimer() throws Exception {
        // Sets up one back camera for the photo sent later.
        MediaJobsTest.oneBackCamera();
        Peer peer = Steps.registeredPeer("Khariton");
        Steps s = new Steps();
        s.register("Lidia", "pass1");
        s.acceptRequestOf(peer, "Khariton");
        String me = ChatService.getInstanse().getGuid();
        // The peer turns on its timer for texts only (images_enabled false) and waits for the
        // server's echo of its own setting.
        peer.send("set_contact_messages_lifetime", "friend", me, "enabled", true, "images_enabled", false, "ruid", "t");
        peer.await("set_contact_messages_lifetime");
        JobSupport.waitUntil("his timer here", () -> ChatService.getInstanse().hasTimer(peer.guid));
        peer.send("send_to_guid", "to", me, "message", "gone tomorrow", "ruid", "m1");
        // The timed message shows in the contact list before the chat is opened.
        JobSupport.waitUntil("timed message stored", () -> s.row(R.id.loglist, "gone tomorrow") != null);
        s.openChat("Khariton");
        JobSupport.waitUntil("timed message shown", () -> s.row(R.id.chatList, "gone tomorrow") != null);

        s.act.getSupportActionBar().getCustomView().performClick();
        s.waitFor(ContactSettingsFragment.class);
        // The contact settings show the text timer set by the peer.
        assertTrue(((android.widget.CompoundButton) s.view(R.id.chatTimer)).isChecked());
        s.click(R.id.chatImageTimer);
        // Switching on the image timer here is sent to the peer with images_enabled true.
        assertTrue(peer.await("set_contact_messages_lifetime").optBoolean("images_enabled"));
        s.act.getSupportFragmentManager().popBackStack();
        s.waitFor(ContactFragment.class);
        View menu = s.popup();
        Steps.idle();
        // The popup menu's image-timer switch reflects the change; Steps.idle lets the menu update
        // first.
        assertTrue(((android.widget.CompoundButton) menu.findViewById(R.id.chatImageTimer)).isChecked());

        org.robolectric.Shadows.shadowOf(s.act.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        s.click(R.id.sendPhotoBtn);
        MediaJobsTest.takePicture(s.app);
        // The peer reuses the photo message it got to send the same photo back with a ratio.
        String photo = peer.await("delivery").optJSONArray("messages").optJSONObject(0).optString("message");
        JobSupport.waitUntil("my photo counts down", () -> shown(s, R.id.imgTimerOut));
        peer.send("send_to_guid", "to", me, "message", photo, "ratio", "1.33", "ruid", "m2");
        JobSupport.waitUntil("his photo counts down", () -> shown(s, R.id.imgTimerIn));
        // Both photos end replaced by their removed placeholders, with the images themselves
        // hidden.
        JobSupport.waitUntil("both photos gone", () -> shown(s, R.id.imageOutRemoved) && shown(s, R.id.imageInRemoved)
                && !shown(s, R.id.imageOut) && !shown(s, R.id.imageIn));
    }

    /** A contact's new guid keeps the timer of his timed message. */
    @Test
    public void changedGuidKeepsTheTimers() {
        Peer peer = Steps.registeredPeer("Zakhar");
        Steps s = Steps.withContact("Ivan", peer, "Zakhar");
        String me = ChatService.getInstanse().getGuid();
        peer.send("set_contact_messages_lifetime", "friend", me, "enabled", true, "images_enabled", false, "ruid", "t");
        JobSupport.waitUntil("his timer here", () -> ChatService.getInstanse().hasTimer(peer.guid));
        peer.send("send_to_guid", "to", me, "message", "gone tomorrow", "ruid", "m1");
        ru.cynetra.chatvdvoem.db.ChatDB db = ru.cynetra.chatvdvoem.db.ChatDB.getInstance(s.act);
        // getExpires(0) lists the pending expiries; one for the contact's guid shows that the
        // timer started.
        JobSupport.waitUntil("timer started", () -> db.getExpires(0).stream().anyMatch(p -> p.first.equals(peer.guid)));
        ChatService.getInstanse().onGuidChanged(peer.guid, "new-" + peer.guid);
        // Checked right after onGuidChanged with no wait: the expiry has moved to the new guid.
        assertTrue(db.getExpires(0).stream().anyMatch(p -> p.first.equals("new-" + peer.guid)));
    }

    /** Whether a row of the chat shows the view. */
    private static boolean shown(Steps s, int id) {
        return s.rows(R.id.chatList).stream().anyMatch(r -> r.findViewById(id) != null && r.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** The saved chats screen, read-only, with its own title and empty text. */
    @Test
    public void savedChats() {
        Steps s = new Steps();
        s.menu(R.id.savedChatsMenu);
        ContactListFragment list = s.waitFor(ContactListFragment.class);
        // The saved chats use ContactListFragment in read-only mode.
        assertTrue(list.isReadOnly());
        assertEquals(s.act.getString(R.string.savedChats), s.act.getSupportActionBar().getTitle().toString());
        assertEquals(s.act.getString(R.string.noSavedChatsDescr),
                ((android.widget.TextView) s.view(R.id.listDescr)).getText().toString());
    }

    /** A message pushed while the contact list shows counts as unread on the contact's row. */
    @Test
    public void backgroundUnreadAndName() {
        Peer peer = Steps.registeredPeer("Nadia");
        Steps s = new Steps();
        s.register("Oleg", "pass1");
        s.acceptRequestOf(peer, "Nadia");
        peer.send("send_to_guid", "to", s.act.getService().getGuid(), "message", "are you there", "ruid", "m1");
        // The pushed message shows as the row's text, and the unread counter of Nadia's row reads
        // "1".
        JobSupport.waitUntil("unread 1 and the text", () -> s.row(R.id.loglist, "are you there") != null
                && ((android.widget.TextView) s.row(R.id.loglist, "Nadia").findViewById(R.id.unread)).getText().toString().equals("1"));
        // The peer renames itself with set_unname, and the row shows the new name.
        peer.send("set_unname", "unname", "Nadya", "ruid", "nickName#1");
        JobSupport.waitUntil("new name of the contact", () -> s.row(R.id.loglist, "Nadya") != null);
    }

    /** A phone of a user becomes a contact; an unknown one is offered an SMS invite; a bad one is refused. */
    @Test
    public void addContactByPhone() {
        // A "7" country prefix; the full phone, prefix included, is typed in the add screen later.
        String phone = "7" + Steps.newPhone();
        Steps.registeredPeer("Mila", phone).close();
        Steps s = new Steps();
        s.register("Kirill", "pass1");
        s.menu(R.id.addContactMenu);
        // The menu starts AddContactActivity; its intent is taken and the activity is built from
        // it.
        android.content.Intent started = org.robolectric.Shadows.shadowOf(s.act).getNextStartedActivity();
        AddContactActivity add = org.robolectric.Robolectric.buildActivity(AddContactActivity.class, started).setup().get();
        android.widget.EditText number = add.findViewById(R.id.phone);
        // Five digits are refused by the screen itself with phone_is_bad.
        number.setText("12345");
        add.findViewById(R.id.addBtn).performClick();
        assertEquals(add.getString(R.string.phone_is_bad), String.valueOf(number.getError()));
        // A valid number of no user makes the app offer an invite in a dialog.
        number.setText("7" + Steps.newPhone());
        add.findViewById(R.id.addBtn).performClick();
        JobSupport.waitUntil("invite offered", () -> Steps.latestDialog() != null && Steps.latestDialog().isShowing());
        number.setText(phone);
        add.findViewById(R.id.addBtn).performClick();
        // A number of a registered user adds the contact and finishes the screen, with a toast
        // naming the phone.
        JobSupport.waitUntil("added and closed", add::isFinishing);
        assertEquals(add.getString(R.string.contactAddedByPhone, phone), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        s.contacts();
        JobSupport.waitUntil("contact row", () -> s.row(R.id.loglist, "Mila") != null);
    }

    /** The service bot's chat has no input; its VIP offer opens the VIP purchase. */
    @Test
    public void serviceBotChat() {
        Steps s = new Steps();
        s.register("Lev", "pass1");
        s.contacts();
        // The bot's chat is opened by the name the contact list shows for it.
        s.openChat("Чат-бот");
        // The bot's chat hides the whole input area.
        assertEquals(android.view.View.GONE, s.view(R.id.chatInput).getVisibility());
        JobSupport.waitUntil("VIP offer", () -> s.rowButton(R.id.chatList, R.id.extend_vip) != null);
        s.rowButton(R.id.chatList, R.id.extend_vip).performClick();
        Steps.idle();
        // Tapping the VIP offer adds a VipBuyDialog fragment.
        assertTrue(s.act.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VipBuyDialog));
    }
}
