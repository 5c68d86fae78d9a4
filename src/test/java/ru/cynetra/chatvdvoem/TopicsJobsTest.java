/*
 * Robolectric tests that drive ChatActivity through the topic features: joining another user's
 * topic, listing topics by room, creating a topic with a refused name and paid top placement,
 * buying a design, purchases without coins, and reporting. Each test gets a fresh activity from
 * JobSupport.start in the @Before method and hands the controller to JobSupport.stop in the @After
 * method. A Peer plays the other user by sending protocol messages such as goto_next and end_chat
 * and awaiting replies such as chat_connected and topic_added. Meanwhile the app's screens are
 * driven through JobScreens and checked against what the shared server reports.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Topics: browse and join, create with validation and top placement,
 * buy a design, report a topic.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TopicsJobsTest {
    /**
     * The controller is kept so that stop can hand it back after the test; act is the activity it
     * produced.
     */
    private ActivityController<ChatActivity> app;
    private ChatActivity act;

    /**
     * Runs before every test, so no test sees the screens or dialogs another one left behind.
     */
    @Before
    public void start() {
        app = JobSupport.start();
        act = app.get();
    }

    @After
    public void stop() {
        JobSupport.stop(app);
    }

    /** Another user's topic shows in the room's list; a tap joins its chat; after it the topic is offered again. */
    @Test
    public void joinAnotherUsersTopicFromTheList() throws Exception {
        Peer peer = JobSupport.peer();
        String topic = "Любимые книги " + words();
        // The peer offers the topic in the regular room, which is the room the topics list is
        // expected to show here, so the topic can appear in it.
        peer.send("goto_next", "topic", topic, "room", "regular");
        JobScreens.click(act, R.id.topicsBtn);
        TopicsFragment topics = JobScreens.screen(act, TopicsFragment.class);
        // The topic is found by its text in the topics list, and the view that shows it is the one
        // tapped to join.
        View chip = JobScreens.await(topics.getView().findViewById(R.id.topics), topic);
        chip.performClick();
        String chat = peer.await("chat_connected").getString("chat");
        // The subtitle is compared case-insensitively with "тема: " plus the topic, and the chat
        // input must also be enabled, so the test goes on only once the chat is actually open.
        JobSupport.waitUntil("topic chat under way", () -> ("тема: " + topic).equalsIgnoreCase(String.valueOf(act.getSupportActionBar().getSubtitle()))
                && JobScreens.shown(act) instanceof ChatFragment && act.findViewById(R.id.chatInput).isEnabled());

        // Ending the chat from the peer's side is what brings up the gotoTopics button that the
        // next steps tap.
        peer.send("end_chat", "chat", chat);
        JobSupport.waitUntil("chat finished", () -> act.findViewById(R.id.gotoTopics).isShown());
        JobScreens.click(act, R.id.gotoTopics);
        // Back on the topics screen, the new-topic field must hold the topic just left, which is
        // how it is offered again.
        EditText name = JobScreens.screen(act, TopicsFragment.class).getView().findViewById(R.id.newTopicName);
        assertEquals(topic, name.getText().toString());
    }

    /** Topics are listed by room: another room's topic shows once that room is chosen in the bar; it leaves when it no longer waits. */
    @Test
    public void topicsAreListedByRoom() throws Exception {
        Peer peer = JobSupport.peer();
        String topic = "Свидание вслепую " + words();
        // The topic is placed in the dating room, so it should only be listed once that room is
        // chosen.
        peer.send("goto_next", "topic", topic, "room", "dating");
        JobScreens.click(act, R.id.topicsBtn);
        RecyclerView list = JobScreens.screen(act, TopicsFragment.class).getView().findViewById(R.id.topics);
        chooseRoom(R.id.room_dating);
        JobScreens.await(list, topic);
        chooseRoom(R.id.room_regular);
        // The room name must read the regular room before the list is checked, so assertFalse does
        // not pass on a list that has not switched yet.
        JobSupport.waitUntil("regular room's topics", () -> act.getString(R.string.room_regular).equals(
                ((TextView) act.findViewById(R.id.roomName)).getText().toString()));
        assertFalse(JobScreens.shows(list, topic));

        chooseRoom(R.id.room_dating);
        JobScreens.await(list, topic);
        // end_chat_attempt from the peer withdraws its waiting topic, and the list must then drop
        // it.
        peer.send("end_chat_attempt");
        JobSupport.waitUntil("a topic no longer waiting leaves the list", () -> !JobScreens.shows(list, topic));
    }

    /**
     * Taps the room selector, the parent of roomName, then calls the latest popup's item listener
     * directly with the item found by the given id.
     */
    private void chooseRoom(int room) {
        JobSupport.waitUntil("room selector", () -> act.findViewById(R.id.roomName) != null);
        ((View) act.findViewById(R.id.roomName).getParent()).performClick();
        PopupMenu rooms = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(rooms).getOnMenuItemClickListener().onMenuItemClick(rooms.getMenu().findItem(room));
    }

    /** A name the rules refuse is marked on the field; the paid top placement pins the next topic. */
    @Test
    public void createTopicRefusedOnceThenPlacedOnTop() throws Exception {
        // The phone returned by register is the account that addCoins credits with 100 coins.
        String me = JobSupport.register();
        JobSupport.server().addCoins(me, 100);
        Peer peer = JobSupport.peer();
        JobScreens.click(act, R.id.topicsBtn);
        View screen = JobScreens.screen(act, TopicsFragment.class).getView();
        EditText name = screen.findViewById(R.id.newTopicName);
        // This name breaks the chat rules, so starting must mark the field with the refusal text
        // instead of opening a topic.
        name.setText("Пишите в telegram");
        screen.findViewById(R.id.startChat).performClick();
        JobSupport.waitUntil("refused name marked", () -> "❌ Тема нарушает правила чата".equals(String.valueOf(name.getError())));

        SwitchCompat top = screen.findViewById(R.id.topSwitch);
        // Tapping this view asks for top placement, and the switch stays off until the TopTopicBuy
        // dialog is confirmed.
        screen.findViewById(R.id.textView4).performClick();
        assertFalse("unpaid top snaps back", top.isChecked());
        AlertDialog buy = (AlertDialog) JobScreens.dialog(act, TopTopicBuy.class).getDialog();
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitUntil("top placement paid", top::isChecked);
        // From 100 coins a balance of 70 is expected, so the placement costs 30.
        JobSupport.waitUntil("price taken", () -> ChatService.getInstanse().getBalance().getValue() == 70);

        String topic = "Вечерние прогулки " + words();
        name.setText(topic);
        screen.findViewById(R.id.startChat).performClick();
        // The topic_added that carries this name must have top set to true.
        JSONObject added = topicAdded(peer, topic);
        assertTrue(added.getBoolean("top"));
        JobSupport.waitUntil("waiting for a partner", () -> act.findViewById(R.id.waitingMsg).isShown());
    }

    /** An expired design is bought for 24 hours, framed, and the next topic carries it. */
    @Test
    public void buyTopicDesignAndOpenTopicWithIt() throws Exception {
        String me = JobSupport.register();
        JobSupport.server().addCoins(me, 100);
        Peer peer = JobSupport.peer();
        JobScreens.click(act, R.id.topicsBtn);
        View screen = JobScreens.screen(act, TopicsFragment.class).getView();
        RecyclerView designs = screen.findViewById(R.id.recyclerViewTopicDesings);
        // The first design row is found by its your_topic text.
        View first = JobScreens.await(designs, act.getString(R.string.your_topic));
        first.performClick();
        DesignTopicBuy buy = JobScreens.dialog(act, DesignTopicBuy.class);
        // The 24-hour price must read 5, so after buying, 100 − 5 leaves the balance of 95 awaited
        // below.
        assertEquals("5", ((TextView) buy.getDialog().findViewById(R.id.price24)).getText().toString());
        buy.getDialog().findViewById(R.id.buy24).performClick();
        JobSupport.waitUntil("design bought", () -> !buy.isAdded() && ChatService.getInstanse().getBalance().getValue() == 95);
        // The found text's parent is the row, and a bought design shows on it as the design_frame
        // background.
        View row = (View) JobScreens.await(designs, act.getString(R.string.your_topic)).getParent();
        JobSupport.waitUntil("design framed", () -> row.getBackground() != null
                && shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.design_frame);

        // a reconnect loads the designs anew; the chosen one stays framed
        Object loaded = ChatService.getInstanse().getDesignOptionsAdapter().data;
        // Dropping the server connections forces a reconnect. The wait compares references, so it
        // ends only once the adapter holds a newly loaded data object.
        JobSupport.server().dropConnections(me);
        JobSupport.waitUntil("designs loaded again", () -> ChatService.getInstanse().getDesignOptionsAdapter().data != loaded);
        View again = (View) JobScreens.await(designs, act.getString(R.string.your_topic)).getParent();
        assertTrue("framed after the reconnect", again.getBackground() != null
                && shadowOf(again.getBackground()).getCreatedFromResId() == R.drawable.design_frame);

        String topic = "Рисуем вместе " + words();
        ((EditText) screen.findViewById(R.id.newTopicName)).setText(topic);
        screen.findViewById(R.id.startChat).performClick();
        // The design chosen above must travel with the new topic as this colour.
        assertEquals("#e57373", topicAdded(peer, topic).getString("design"));
    }

    /** Without coins the topics screen's purchases end in the no-money dialog; nothing is bought. */
    @Test
    public void topicPurchasesWithoutCoinsOpenNoMoneyDialog() throws Exception {
        // No account is registered here, so the user is anonymous and has no coins.
        JobScreens.click(act, R.id.topicsBtn);
        View screen = JobScreens.screen(act, TopicsFragment.class).getView();
        SwitchCompat top = screen.findViewById(R.id.topSwitch);
        // Asking for top placement and confirming it must end in NoMoneyDialog with the
        // top-placement message, and the switch must stay off.
        top.performClick();
        ((AlertDialog) JobScreens.dialog(act, TopTopicBuy.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobScreens.await(JobScreens.dialog(act, NoMoneyDialog.class).getDialog().getWindow().getDecorView(), act.getString(R.string.no_coins_topic_to_top));
        assertFalse(top.isChecked());
        JobScreens.dialog(act, NoMoneyDialog.class).dismiss();

        // The design purchase likewise must end in NoMoneyDialog, this time with the design
        // message.
        JobScreens.await(screen.findViewById(R.id.recyclerViewTopicDesings), act.getString(R.string.your_topic)).performClick();
        JobScreens.dialog(act, DesignTopicBuy.class).getDialog().findViewById(R.id.buy7).performClick();
        DialogFragment noMoney = JobScreens.dialog(act, NoMoneyDialog.class);
        JobScreens.await(noMoney.getDialog().getWindow().getDecorView(), act.getString(R.string.no_coins_topic_design));

        // an anonymous user is sent to log in before buying coins
        noMoney.getDialog().findViewById(R.id.buy24).performClick();
        // Buying coins from the no-money dialog as an anonymous user must show the login_before
        // toast.
        JobSupport.waitUntil("login first", () -> act.getString(R.string.login_before).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A long press on a topic in the list reports it; so does the report button in its chat. */
    @Test
    public void reportTopicFromListAndFromItsChat() throws Exception {
        Peer peer = JobSupport.peer();
        String topic = "Про котиков " + words();
        peer.send("goto_next", "topic", topic, "room", "regular");
        JobScreens.click(act, R.id.topicsBtn);
        View chip = JobScreens.await(JobScreens.screen(act, TopicsFragment.class).getView().findViewById(R.id.topics), topic);
        // A long press on the topic in the list sends the report, and the report_accepted toast
        // confirms it.
        chip.performLongClick();
        String accepted = act.getString(R.string.report_accepted);
        JobSupport.waitUntil("report accepted", () -> accepted.equals(ShadowToast.getTextOfLatestToast()));

        // in the chat of another topic, not reported before: only the server's answer is told
        ShadowToast.reset();
        // A second peer offers a new topic, so the report from its chat is not a repeat of the
        // first.
        Peer other = JobSupport.peer();
        String second = "Про собак " + words();
        other.send("goto_next", "topic", second, "room", "regular");
        // Tapping the second topic joins its chat, where the claimTopic button appears.
        JobScreens.await(JobScreens.screen(act, TopicsFragment.class).getView().findViewById(R.id.topics), second).performClick();
        other.await("chat_connected");
        View claim = act.findViewById(R.id.claimTopic);
        JobSupport.waitUntil("report button in the topic chat", claim::isShown);
        claim.performClick();
        JobSupport.waitUntil("report accepted again", () -> accepted.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Skips topic_added messages for other names, since the server is shared with other tests. The
     * loop ends only by returning a match or by an exception from await.
     */
    private static JSONObject topicAdded(Peer peer, String topic) throws Exception {
        while (true) {
            JSONObject added = peer.await("topic_added");
            if (topic.equals(added.optString("topic"))) {
                return added;
            }
        }
    }

    /** Topics live on in the shared server; a made-up word keeps each test's names apart. */
    private static String words() {
        // Ten syllables, one for each decimal digit.
        String[] syllables = {"ба", "ве", "ги", "до", "ку", "ли", "ма", "но", "пу", "ры"};
        StringBuilder b = new StringBuilder();
        // Takes the digits of the microsecond clock from the lowest up, one syllable per digit,
        // until there are ten characters, which is five syllables. For example, a clock ending in
        // 12345 gives 5, 4, 3, 2, 1, which is "ликудогиве".
        for (long n = System.nanoTime() / 1000; b.length() < 10; n /= 10) {
            b.append(syllables[(int) (n % 10)]);
        }
        return b.toString();
    }
}
