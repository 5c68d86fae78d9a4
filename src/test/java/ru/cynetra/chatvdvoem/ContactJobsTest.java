package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        JobSupport.server();
    }

    private static String randomChat(Steps s, Peer peer) {
        s.act.getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        s.waitFor(ChatFragment.class);
        peer.send("goto_next", "room", "regular", "ruid", "goto_next");
        s.click(R.id.newChatBtnCenter);
        String chat = peer.await("chat_connected").optString("chat");
        JobSupport.waitUntil("chat", () -> ChatService.getInstanse().getState() == ChatActivityState.CHAT_IN_PROGRESS);
        return chat;
    }

    /** Job 10: the stranger of a random chat becomes a contact once he accepts the request. */
    @Test
    public void addStrangerAsContact() {
        Steps s = new Steps();
        s.register("Anna", "pass1");
        Peer peer = Steps.registeredPeer("Boris");
        randomChat(s, peer);
        s.menu(R.id.addFriendBtn);
        JSONObject req = peer.await("offline_friend");
        peer.send("offline_friend_added", "guid_from", req.optString("guid_from"), "ruid", "x", "name", "Boris");
        s.menu(R.id.contactsMenu);
        ContactListFragment list = s.waitFor(ContactListFragment.class);
        JobSupport.waitUntil("contact accepted", () -> list.getAdapter().getCount() == 1
                && list.getAdapter().getAccepted(0) == 1);
        assertEquals("Boris", list.getAdapter().getName(0));
    }

    /** Job 10: the stranger asks in the chat; declined once, then accepted from the request's row. */
    @Test
    public void answerStrangersRequest() {
        Steps s = new Steps();
        s.register("Vera", "pass1");
        Peer peer = Steps.registeredPeer("Gleb");
        String chat = randomChat(s, peer);
        peer.send("friend_request", "chat", chat, "ruid", "Friendship#1");
        JobSupport.waitUntil("request row", () -> s.rowButton(R.id.chatList, R.id.decline) != null);
        s.rowButton(R.id.chatList, R.id.decline).performClick();
        peer.await("friend_canceled");
        peer.send("friend_request", "chat", chat, "ruid", "Friendship#2");
        JobSupport.waitUntil("second request row", () -> s.rows(R.id.chatList).stream()
                .filter(r -> r.findViewById(R.id.accept) != null && r.findViewById(R.id.accept).isEnabled()).count() == 2);
        s.rowButton(R.id.chatList, R.id.accept).performClick();
        peer.await("friend_added");
        JobSupport.waitUntil("buttons disabled", () -> s.rowButton(R.id.chatList, R.id.accept) == null);
        s.menu(R.id.contactsMenu);
        ContactListFragment list = s.waitFor(ContactListFragment.class);
        JobSupport.waitUntil("contact", () -> list.getAdapter().getCount() == 1);
        assertEquals("Gleb", list.getAdapter().getName(0));
        assertEquals(1, list.getAdapter().getAccepted(0));
    }

    /** Job 22: an incoming request in the contact list is accepted and the contact's chat opens. */
    @Test
    public void acceptIncomingRequest() {
        Steps s = new Steps();
        s.register("Dina", "pass1");
        Peer peer = Steps.registeredPeer("Egor");
        s.acceptRequestOf(peer, "Egor");
        JobSupport.waitUntil("request text gone", () -> s.row(R.id.loglist, s.act.getString(R.string.request_incoming)) == null);
        ContactFragment chat = s.openChat("Egor");
        assertEquals(peer.guid, chat.getGuid());
    }

    /** Job 20: a text goes to the contact and gets its ticks; his answer and typing show. */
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
        assertEquals("hello Ilya", in.optJSONArray("messages").optJSONObject(0).optString("message"));
        JobSupport.waitUntil("delivered tick", () -> tick(s, "hello Ilya") == R.drawable.ic_checked);
        peer.send("msg_received", "from", s.act.getService().getGuid());
        JobSupport.waitUntil("read tick", () -> tick(s, "hello Ilya") == R.drawable.ic_double_checked);
        peer.send("set_writing_to_guid", "to", s.act.getService().getGuid());
        JobSupport.waitUntil("typing", () -> ((android.widget.TextView) s.act.getSupportActionBar().getCustomView()
                .findViewById(R.id.status)).getText().toString().equals(s.act.getString(R.string.typing).toLowerCase()));
        peer.send("send_to_guid", "to", s.act.getService().getGuid(), "message", "hi Zoya", "ruid", "m1");
        JobSupport.waitUntil("answer shown", () -> s.row(R.id.chatList, "hi Zoya") != null);
    }

    private static int tick(Steps s, String text) {
        android.view.View row = s.row(R.id.chatList, text);
        if (row == null) {
            return 0;
        }
        android.widget.ImageView status = row.findViewById(R.id.msgStatus);
        return org.robolectric.Shadows.shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
