/*
 * Exercises the chat screen's settings, announcement card, version-tap dialogs, log sending,
 * rating prompt and rules link end to end under Robolectric. Each test calls start() first to
 * build a fresh ChatActivity, then drives views, menus and dialogs through small helpers that wait
 * on asynchronous fragment changes. Tests that need a partner open a search, then play the
 * stranger through a Peer that sends protocol messages. Results are checked through
 * SharedPreferences, recorded intents, the clipboard and the latest toast. After each test, a
 * search still waiting for a stranger is stopped.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, announcements, logs, rating and the rules page, from the
 * chat screen and its Settings screen. The feedback form has no opener in the code.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsJobsTest {

    private ActivityController<ChatActivity> controller;
    private ChatActivity act;

    @After
    public void leaveTheQueue() {
        ChatService service = ChatService.getInstanse();
        // The service may not exist if the test never started a chat, and only a search still
        // queued is stopped, so the next test does not begin while an earlier search is open.
        if (service != null && service.getState() == ChatActivityState.WAITING_FOR_STRANGER) {
            service.stopChat();
        }
    }

    private void start() {
        // Sets both fields that every helper reads, so start() must run before any other helper.
        controller = JobSupport.start();
        act = controller.get();
    }

    private SharedPreferences pref() {
        // Settings are read from the default preference file, the same one the switches and the
        // region dialog write to.
        return PreferenceManager.getDefaultSharedPreferences(act);
    }

    private <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    private void click(int id) {
        // Asserting the click result makes a view with no click listener fail right here instead
        // of at a later wait.
        assertTrue(view(id).performClick());
    }

    private Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void openSettings() {
        // Triggering the toolbar menu item runs the same path as a user tap. The wait checks for
        // the region row too, because the fragment can be attached before its view is inflated.
        act.getToolbar().getMenu().performIdentifierAction(R.id.settingsMenu, 0);
        JobSupport.waitUntil("Settings shown", () -> shown() instanceof SettingsFragment && view(R.id.region) != null);
    }

    private void back() {
        // Back must return to ChatFragment with its root view inflated, which later steps rely on
        // to read the background or click buttons.
        act.onBackPressed();
        JobSupport.waitUntil("back on the chat screen", () -> shown() instanceof ChatFragment && view(R.id.root) != null);
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        // Returns the first fragment of the type whose dialog exists and is showing. Null
        // therefore means the dialog was never shown, was dismissed, or has not yet appeared.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static String text(android.app.Dialog d, int id) {
        // Reads a dialog's text view by id, for example the alert title or message of an
        // AlertDialog.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The stranger: a second client of the stand-in, paired with the app's new chat. */
    private Object[] chatWithStranger() throws Exception {
        // Opening the search comes first, so the stranger's request finds the app already waiting.
        click(R.id.newChatBtnCenter);
        JobSupport.waitUntil("the search shown", () -> view(R.id.waitingMsg).getVisibility() == View.VISIBLE);
        Peer peer = JobSupport.peer();
        // The stranger uses the app's stored region, or the Utils default when none is stored, so
        // both sides search in the same region and can be paired.
        peer.send("set_region", "region", pref().getString("REGION", Utils.getRegion()));
        peer.send("goto_next", "uid", peer.uid, "guid", peer.guid, "room", "regular", "ruid", "nextChat#1");
        // The chat id from chat_connected is needed by every later send_message.
        String chat = peer.await("chat_connected").getString("chat");
        JobSupport.waitUntil("the chat input enabled", () -> view(R.id.msgText).isEnabled());
        // Returns the peer at index 0 and the chat id at index 1.
        return new Object[] {peer, chat};
    }

    private ListView chatList() {
        return view(R.id.chatList);
    }

    @Test
    public void regionChosenInSettingsIsShownAndUsedForTheNextSearch() throws Exception {
        start();
        openSettings();
        click(R.id.region);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.regionDlgTitle), text(list, androidx.appcompat.R.id.alertTitle));
        String[] descr = act.getResources().getStringArray(R.array.regions_descr);
        // Picks entry 0 or 1 depending on whether the current region is international, so the
        // expected label and code are computed from the same index.
        int other = Utils.isIntlRegion(pref().getString("REGION", Utils.getRegion())) ? 0 : 1;
        list.getListView().performItemClick(null, other, other);
        String code = act.getResources().getStringArray(R.array.regions)[other];
        // The row label is the region string formatted with the chosen entry's description, and
        // the stored value is the matching code from the regions array.
        assertEquals(act.getString(R.string.region, descr[other]), ((TextView) view(R.id.region)).getText().toString());
        assertEquals(code, pref().getString("REGION", null));

        // A stranger searching in that region is paired with the app's next search.
        back();
        Object[] peerAndChat = chatWithStranger();
        assertNotNull(peerAndChat[1]);
    }

    @Test
    public void chosenBackgroundColourPaintsTheChatScreen() {
        start();
        openSettings();
        click(R.id.backgound);
        JobSupport.waitUntil("background cells", () -> shown() instanceof BackgroundFragment
                && act.findViewById(R.id.imagesList) != null
                && ((ViewGroup) view(R.id.imagesList)).getChildCount() > 0);
        // The int 0xff252525 is negative in Java, so the tag reads "color#-14342875"; the
        // concatenation must match the way the background list builds its tags.
        String colour = "color#" + 0xff252525;
        JobSupport.waitUntil("the colour cell", () -> view(R.id.imagesList).findViewWithTag(colour) != null);
        // The last row, its cells past the entries hidden, reused for the first shows all three.
        ListView list = view(R.id.imagesList);
        // With no row to recycle, position 1 builds the last row fresh.
        View row = list.getAdapter().getView(1, null, list);
        JobSupport.waitUntil("the empty cells hidden", () -> row.findViewById(R.id.gr1).getVisibility() == View.GONE);
        // Passing the same row as convertView makes the adapter reuse it for position 0.
        list.getAdapter().getView(0, row, list);
        JobSupport.waitUntil("the row reused", () -> row.findViewWithTag(colour) != null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.gr1).getVisibility());
        ImageView cell = view(R.id.imagesList).findViewWithTag(colour);
        assertTrue(cell.performClick());
        JobSupport.waitUntil("back on Settings", () -> shown() instanceof SettingsFragment);
        // Choosing a cell stores its tag and returns to Settings.
        assertEquals(colour, pref().getString("background", null));

        back();
        // The chat root's background is expected to be a ColorDrawable painted with the stored
        // colour.
        ColorDrawable bg = (ColorDrawable) view(R.id.root).getBackground();
        assertEquals(0xff252525, bg.getColor());
    }

    @Test
    public void switchesPersistAndShowMessageIdsInTheChat() throws Exception {
        start();
        openSettings();
        SwitchCompat showId = view(R.id.showId);
        SwitchCompat sound = view(R.id.groupEnabled);
        // These are the switches' unset states: message ids off and sound on.
        assertFalse(showId.isChecked());
        assertTrue(sound.isChecked());
        showId.performClick();
        sound.performClick();
        ((SwitchCompat) view(R.id.vibroSwitch)).performClick();
        ((SwitchCompat) view(R.id.pushNotifications)).performClick();
        ((SwitchCompat) view(R.id.checkForUpdates)).performClick();
        // Each default argument is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertTrue(pref().getBoolean("SHOW_MSG_ID", false));
        assertFalse(pref().getBoolean("SOUND_ENABLED", true));
        assertTrue(pref().getBoolean("VIBRATION_ENABLED", false));
        assertFalse(pref().getBoolean("MSG_NOTIFICATION", true));
        assertFalse(pref().getBoolean("CHECK_FOR_UPDATES", true));

        // The screen made again shows the stored states.
        back();
        openSettings();
        // Rebuilding Settings after going back shows that the switches read the stored values
        // rather than keeping view state.
        assertTrue(((SwitchCompat) view(R.id.showId)).isChecked());
        assertFalse(((SwitchCompat) view(R.id.groupEnabled)).isChecked());
        assertTrue(((SwitchCompat) view(R.id.vibroSwitch)).isChecked());

        // A received message shows its id.
        back();
        Object[] peerAndChat = chatWithStranger();
        Peer peer = (Peer) peerAndChat[0];
        // Any ruid will do here; the test only needs the message to arrive in the chat list.
        peer.send("send_message", "uid", peer.uid, "chat", peerAndChat[1], "guid", peer.guid, "message", "with id", "ruid", "0:1");
        // The wait needs at least two rows, and the last row is taken as the received message.
        JobSupport.waitUntil("the message shown", () -> chatList().getAdapter().getCount() >= 2);
        int last = chatList().getAdapter().getCount() - 1;
        View row = chatList().getAdapter().getView(last, null, chatList());
        TextView id = row.findViewById(R.id.msgId);
        assertEquals(View.VISIBLE, id.getVisibility());
        // With SHOW_MSG_ID on, the id view is visible and its text starts with "id:".
        assertTrue(id.getText().toString().startsWith("id:"));
    }

    @Test
    public void announcementCardOpensItsLinkAndStaysClosedOnceClosed() {
        start();
        ViewPager pager = view(R.id.announcementsPager);
        JobSupport.waitUntil("the announcement card", () -> pager.getVisibility() == View.VISIBLE
                && pager.findViewById(R.id.title) != null);
        assertEquals("Welcome", ((TextView) pager.findViewById(R.id.title)).getText().toString());
        TextView link = pager.findViewById(R.id.link);
        assertEquals("Rules", link.getText().toString());
        link.performClick();
        // Robolectric records the started intent instead of launching a browser, so the link is
        // checked through the intent's action and data.
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://chat.example/faq", browser.getDataString());

        pager.findViewById(R.id.close).performClick();
        // Closing hides the pager at once.
        assertEquals(View.GONE, pager.getVisibility());

        // Closed for good: the screen made again leaves it out.
        assertTrue(pref().getStringSet("HIDDEN_ANNOUNCES_CHAT", null).contains("1"));
        // Recreating the activity rebuilds the screen from preferences, so the card stays hidden
        // only if its id "1" is stored in the hidden set.
        controller.recreate();
        act = controller.get();
        JobSupport.waitUntil("the chat screen again", () -> view(R.id.announcementsPager) != null);
        assertEquals(View.GONE, view(R.id.announcementsPager).getVisibility());
    }

    @Test
    public void thirdTapOnVersionShowsGuidToCopyAndLongPressFirstOpensDebugDialog() {
        start();
        openSettings();
        TextView version = view(R.id.appVersionTxt);
        version.performClick();
        version.performClick();
        version.performClick();
        // The third tap on the version row opens the dialog showing the service's guid.
        AlertDialog guidDlg = (AlertDialog) ShadowDialog.getLatestDialog();
        String guid = ChatService.getInstanse().getGuid();
        assertEquals(act.getString(R.string.yourGuidTitle), text(guidDlg, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(guidDlg, android.R.id.message).contains(guid));
        // The positive button copies the guid. The copy is polled for before the clipboard and the
        // toast are compared.
        guidDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        JobSupport.waitUntil("the guid copied", () -> clipboard.getText() != null);
        assertEquals(guid, clipboard.getText().toString());
        assertEquals(act.getString(R.string.guidCopied), toast());

        // Storing a hidden announcement first lets the test see that the debug dialog's clear
        // action really empties preferences.
        pref().edit().putStringSet("HIDDEN_ANNOUNCES_CHAT", java.util.Collections.singleton("1")).commit();
        // A long press before the three taps opens the debug dialog instead of the guid dialog.
        version.performLongClick();
        version.performClick();
        version.performClick();
        version.performClick();
        JobSupport.waitUntil("the debug dialog", () -> dialog(DebugDialog.class) != null);
        dialog(DebugDialog.class).getDialog().findViewById(R.id.clear).performClick();
        assertEquals("Готово", toast());
        // Null means the key was removed, not merely emptied.
        assertNull(pref().getStringSet("HIDDEN_ANNOUNCES_CHAT", null));
    }

    @Test
    public void sendLogsUploadsTheBundleAndCloses() {
        start();
        // Writes a log line so the bundle has content to send.
        Logger.getInstanse().i("a line for the bug report");
        openSettings();
        click(R.id.report);
        JobSupport.waitUntil("the logs dialog", () -> dialog(SendLogsDialog.class) != null);
        SendLogsDialog dlg = dialog(SendLogsDialog.class);
        ((EditText) dlg.getDialog().findViewById(R.id.descr)).setText("photos do not load");
        dlg.getDialog().findViewById(R.id.send).performClick();
        // Sending finishes asynchronously; the confirmation toast marks completion, and the dialog
        // is gone afterwards.
        JobSupport.waitUntil("logs sent", () -> "Логи отправлены \uD83D\uDC4C".equals(toast()));
        assertNull(dialog(SendLogsDialog.class));
    }

    /** A chat of 30 rows, stopped by the user: the rate dialog follows the chat-stopped dialog. */
    private RateAppDialog stopLongChat() throws Exception {
        Object[] peerAndChat = chatWithStranger();
        Peer peer = (Peer) peerAndChat[0];
        // Every message gets its own ruid "0:i", for i from 0 to 29, giving 30 rows to reach the
        // length that brings up the rating prompt.
        for (int i = 0; i < 30; i++) {
            peer.send("send_message", "uid", peer.uid, "chat", peerAndChat[1], "guid", peer.guid, "message", "line " + i,
                    "ruid", "0:" + i);
        }
        JobSupport.waitUntil("30 rows", () -> chatList().getAdapter().getCount() >= 30);
        // The start-chat menu item stops the running chat, which shows the chat-stopped dialog
        // and, after a long chat, the rate dialog on top of it.
        act.getToolbar().getMenu().performIdentifierAction(R.id.startChatMenu, 0);
        JobSupport.waitUntil("the rate dialog", () -> dialog(RateAppDialog.class) != null);
        assertNotNull(dialog(ChatStoppedDialog.class));
        return dialog(RateAppDialog.class);
    }

    @Test
    public void highRatingAfterALongChatOpensTheStorePage() throws Exception {
        start();
        RateAppDialog dlg = stopLongChat();
        ((RatingBar) dlg.getDialog().findViewById(R.id.raiting)).setRating(5);
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is built from the app's own package name.
        assertEquals("market://details?id=" + act.getPackageName(), store.getDataString());
        assertTrue(pref().getBoolean(RateAppDialog.KEY_APP_RATED, false));
        JobSupport.waitUntil("the rate dialog closed", () -> dialog(RateAppDialog.class) == null);
    }

    @Test
    public void lowRatingAsksForFeedbackOfTenCharsAndSendsIt() throws Exception {
        start();
        // A short chat does not ask for a rating.
        Object[] peerAndChat = chatWithStranger();
        // This chat has no messages, so stopping it shows only the chat-stopped dialog.
        act.getToolbar().getMenu().performIdentifierAction(R.id.startChatMenu, 0);
        JobSupport.waitUntil("the chat-stopped dialog", () -> dialog(ChatStoppedDialog.class) != null);
        assertNull(dialog(RateAppDialog.class));
        dialog(ChatStoppedDialog.class).dismiss();
        // After dismissing the dialog, going to topics and pressing back returns to the chat
        // screen for the long chat.
        click(R.id.gotoTopics);
        back();

        RateAppDialog dlg = stopLongChat();
        ((RatingBar) dlg.getDialog().findViewById(R.id.raiting)).setRating(2);
        EditText text = dlg.getDialog().findViewById(R.id.text);
        assertEquals(View.VISIBLE, text.getVisibility());
        text.setText("bad");
        dlg.getDialog().findViewById(R.id.send).performClick();
        // "bad" has 3 characters, under the ten-character limit, so the send is refused with an
        // error on the field and the app is not marked as rated.
        assertEquals(act.getString(R.string.feedback_limit), text.getError().toString());
        assertFalse(pref().getBoolean(RateAppDialog.KEY_APP_RATED, false));

        // This text has 24 characters, enough to pass the limit, so the rating is sent, stored as
        // rated and the dialog closes.
        text.setText("Strangers leave too soon");
        dlg.getDialog().findViewById(R.id.send).performClick();
        JobSupport.waitUntil("the rating sent", () -> "✔ Благодарим за оценку".equals(toast()));
        assertTrue(pref().getBoolean(RateAppDialog.KEY_APP_RATED, false));
        assertNull(dialog(RateAppDialog.class));
    }

    @Test
    public void rulesRowOpensTheFaqPage() {
        start();
        openSettings();
        click(R.id.rules);
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The rules row opens a different address from the one behind the announcement link.
        assertEquals("https://talk-app.example/faq", browser.getDataString());
    }
}
