package ru.cynetra.chatvdvoem;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * What a user does on the screens of ChatActivity, for the account and contact job tests.
 */
class Steps {
    /**
     * Seeded from the clock so that runs against a shared server start at different numbers; the
     * value stays below 100000 before any increments.
     */
    private static int phones = (int) (System.currentTimeMillis() % 100000);

    final org.robolectric.android.controller.ActivityController<ChatActivity> app;
    final ChatActivity act;

    Steps() {
        app = JobSupport.start();
        act = app.get();
    }

    /** A phone number no account has yet (national part, country code of the picker apart). */
    static String newPhone() {
        // Pre-increment, so a seed of 12345 gives "9000012346": ten digits, "900" and then seven
        // zero-padded digits.
        return "900" + String.format("%07d", ++phones);
    }

    Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    <T extends View> T view(int id) {
        // Looks only inside the fragment currently in the container, not the action bar (see bar).
        // requireView throws if that fragment has no view yet.
        return shown().requireView().findViewById(id);
    }

    void menu(int id) {
        shadowOf(act).clickMenuItem(id);
        // Every user action is followed by idle, so that posted work has run before the next step
        // checks anything.
        idle();
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    static void idle() {
        // The condition is true at once, so this returns after a single pass of
        // JobSupport.waitUntil.
        JobSupport.waitUntil("idle", () -> true);
    }

    <T extends Fragment> T waitFor(Class<T> screen) {
        // Also requires the fragment to be resumed; checking the type alone could return a screen
        // that is still starting.
        JobSupport.waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown()) && shown().isResumed());
        return screen.cast(shown());
    }

    void waitVisible(int id) {
        // view(id) is null while another screen is shown, so null counts as not visible yet; the
        // entry name only labels the wait.
        JobSupport.waitUntil("view " + act.getResources().getResourceEntryName(id),
                () -> view(id) != null && view(id).isShown());
    }

    /** The rows of a list as its adapter draws them, all of them, as a tall screen shows them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    java.util.List<View> rows(int listId) {
        // Rows are built fresh from the adapter rather than taken from the list's children, so
        // rows outside the visible area are included too. The views returned are detached copies.
        View v = view(listId);
        java.util.List<View> rows = new java.util.ArrayList<>();
        if (v instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) v;
            androidx.recyclerview.widget.RecyclerView.Adapter adapter = rv.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Each row gets its own new holder, bound at its position, as the adapter would
                // bind it on screen.
                androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                rows.add(laidOut(holder.itemView));
            }
            return rows;
        }
        android.widget.ListView list = (android.widget.ListView) v;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter create a new view for every position.
            rows.add(laidOut(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static View laidOut(View row) {
        // The width is fixed at 480 px and the height is unspecified, so each detached row takes
        // its natural height. Layout gives it real bounds.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        return row;
    }

    /** The row of a list that shows a text (in one of its text views), or null. */
    View row(int listId, String text) {
        for (View row : rows(listId)) {
            if (hasText(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** Taps a row of a list. */
    void tapRow(int listId, String text) {
        // Waits first, because the adapter may fill in later; the rows are then rebuilt so that
        // index i matches the adapter position.
        JobSupport.waitUntil("row " + text, () -> row(listId, text) != null);
        java.util.List<View> rows = rows(listId);
        for (int i = 0; i < rows.size(); i++) {
            if (hasText(rows.get(i), text)) {
                // ListView item taps go through the list's item-click listener with the position.
                // RecyclerView rows only have whatever click listener the adapter set on the row
                // itself.
                if (view(listId) instanceof android.widget.ListView) {
                    ((android.widget.ListView) view(listId)).performItemClick(rows.get(i), i, 0);
                } else {
                    rows.get(i).performClick();
                }
                idle();
                return;
            }
        }
    }

    static boolean hasText(View v, String text) {
        // This is a substring match, so "Ann" also finds "Anna". Only VISIBLE text views count,
        // but the children of a group are searched whatever the group's own visibility.
        if (v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE
                && ((android.widget.TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The button of the last row of a list that has it enabled, or null. */
    View rowButton(int listId, int buttonId) {
        // The loop does not stop at the first match, so the last matching row wins.
        View found = null;
        for (View row : rows(listId)) {
            View button = row.findViewById(buttonId);
            if (button != null && button.getVisibility() == View.VISIBLE && button.isEnabled()) {
                found = button;
            }
        }
        return found;
    }

    String countryCode() {
        return ((CountryCodePicker) view(R.id.ccpReg)).getSelectedCountryCode();
    }

    /** Registers this device's user from the settings screen; returns the full phone. */
    String register(String name, String pass) {
        menu(R.id.settingsMenu);
        waitFor(SettingsFragment.class);
        // Logging out first brings up the registration screen from any signed-in state.
        click(R.id.logout);
        waitFor(RegistrationFragment.class);
        String phone = newPhone();
        // The full number, country code plus national part, is the key under which the server
        // keeps the sent code.
        String full = countryCode() + phone;
        type(R.id.regPhoneNumber, phone);
        type(R.id.regName, name);
        type(R.id.regPass, pass);
        click(R.id.btnReg);
        waitVisible(R.id.smsCode);
        type(R.id.smsCode, JobSupport.server().lastCode(full));
        click(R.id.smsCodeDone);
        // Waits for the service to hold a secret before expecting the settings screen back.
        JobSupport.waitUntil("signed in", () -> ChatService.getInstanse().getSecret() != null);
        waitFor(SettingsFragment.class);
        return full;
    }

    /** The contact list, from the activity's menu. */
    ContactListFragment contacts() {
        menu(R.id.contactsMenu);
        return waitFor(ContactListFragment.class);
    }

    /** A request the peer sent while offline is accepted from the contact list. */
    ContactListFragment acceptRequestOf(Peer peer, String name) {
        peer.send("offline_friend_request", "guid_to", ChatService.getInstanse().getGuid(), "ruid", "offline_friend#1",
                "name", name, "guid", peer.guid);
        // The server's acknowledgement is awaited before opening the list, so the incoming request
        // row can already exist.
        peer.await("offline_friendship_requested");
        ContactListFragment list = contacts();
        tapRow(R.id.loglist, name);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        peer.await("offline_friend_confirmed");
        // The row stays in the list; it counts as a contact once it no longer shows the
        // incoming-request label.
        JobSupport.waitUntil("a contact now", () -> row(R.id.loglist, name) != null
                && !hasText(row(R.id.loglist, name), act.getString(R.string.request_incoming)));
        return list;
    }

    /** Opens the chat with a contact from the contact list. */
    ContactFragment openChat(String name) {
        tapRow(R.id.loglist, name);
        return waitFor(ContactFragment.class);
    }

    /** A registered user with a contact, whose chat is open. */
    static Steps withContact(String me, Peer peer, String name) {
        Steps s = new Steps();
        s.register(me, "pass1");
        s.acceptRequestOf(peer, name);
        s.openChat(name);
        return s;
    }

    /** The action bar's own view (a screen's custom title or search panel). */
    <T extends View> T bar(int id) {
        return act.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** The contact chat's popup menu (toolbar "more"). */
    View popup() {
        menu(R.id.openMenu);
        android.widget.PopupWindow w = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w.getContentView();
    }

    static androidx.appcompat.app.AlertDialog latestDialog() {
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Logs this device in to an account with a "1..." phone, confirming with the code sent to it. */
    void logIn(String phone, String pass) {
        menu(R.id.settingsMenu);
        waitFor(SettingsFragment.class);
        click(R.id.logout);
        waitFor(RegistrationFragment.class);
        click(R.id.alreadyRegistered);
        ((CountryCodePicker) view(R.id.ccpLog)).setCountryForPhoneCode(1);
        type(R.id.logPhoneNumber, phone.substring(1));
        type(R.id.logPass, pass);
        click(R.id.loginBtn);
        waitVisible(R.id.smsCode);
        type(R.id.smsCode, JobSupport.server().lastCode(phone));
        click(R.id.smsCodeDone);
        waitFor(SettingsFragment.class);
    }

    /** A second user with an account of its own. */
    static Peer registeredPeer(String name) {
        // Gives for example "79000012346". The "+" is added only inside the messages; lastCode is
        // looked up by the bare digits.
        return registeredPeer(name, "7" + newPhone());
    }

    /** A second user with an account of its own, on this full phone (digits) and password "pass1". */
    static Peer registeredPeer(String name, String phone) {
        Peer p = JobSupport.peer();
        p.send("user_register", "name", name, "phone", "+" + phone, "pass", "pass1", "ruid", "registration",
                "guid", p.guid, "client", "android");
        p.await("registration_stage2");
        p.send("user_confirm_code", "phone", "+" + phone, "code", JobSupport.server().lastCode(phone),
                "ruid", "confirm_code#reg");
        // The guid the peer started with is replaced by the one returned with the confirmed code.
        p.guid = p.await("code_response").optString("guid");
        return p;
    }
}
