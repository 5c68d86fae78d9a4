/*
 * Robolectric tests of the account flows: phone registration, login with an SMS code, logout,
 * nickname change, unban from the ban dialog and from the login form, the rules agreement, the
 * captcha before a chat, and the form's refusals. Each test drives a ChatActivity through a Steps
 * object that clicks, types and waits for fragments or views. The server object from
 * JobSupport.server() hands back the SMS codes and captchas the app was sent, and can add coins or
 * ban a guid. Peer clients stand in as other registered accounts or chat partners. Phones come
 * from Steps.newPhone, and nicknames that must differ get a System.nanoTime suffix.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class AccountJobsTest {

    @org.junit.BeforeClass
    public static void server() {
        // Runs once before the class's tests so the shared server is obtained up front; the result
        // is dropped, and each test calls server() again when it needs codes, coins or bans.
        JobSupport.server();
    }

    /** Register by phone with the code from the SMS outbox, a wrong code once. */
    @Test
    public void registerByPhone() {
        Steps s = new Steps();
        s.menu(R.id.settingsMenu);
        s.waitFor(SettingsFragment.class);
        // On a fresh start with no registered account, one click here opens the registration form;
        // in logOut a registered account needs two clicks, the first logging out.
        s.click(R.id.logout);
        s.waitFor(RegistrationFragment.class);
        String phone = Steps.newPhone();
        s.type(R.id.regPhoneNumber, phone);
        s.type(R.id.regName, "Anna");
        s.type(R.id.regPass, "secret1");
        s.click(R.id.btnReg);
        s.waitVisible(R.id.smsCode);
        // A code the test expects the server to refuse, so the inline error shows before the real
        // code is typed.
        s.type(R.id.smsCode, "0000");
        s.click(R.id.smsCodeDone);
        s.waitVisible(R.id.codeErrorMsg);
        assertEquals(s.act.getString(R.string.invalidCode), ((TextView) s.view(R.id.codeErrorMsg)).getText().toString());
        // The server keys codes by the full number, so the country code from the form's picker is
        // put before the local digits typed above.
        s.type(R.id.smsCode, JobSupport.server().lastCode(s.countryCode() + phone));
        s.click(R.id.smsCodeDone);
        s.waitFor(SettingsFragment.class);
        // The label is filled after the server answers, so the test waits for it instead of
        // asserting at once.
        JobSupport.waitUntil("nickname shown", () -> "Anna".equals(((TextView) s.view(R.id.nicknameLabel)).getText().toString()));
    }

    /** Log in on this device with a code; a short password is refused first; the restore page opens. */
    @Test
    public void logInWithCode() {
        // The leading "1" is the country code: the picker is set to 1 and phone.substring(1) fills
        // the field, so the app sends "1" plus the local digits, which equals phone, and
        // lastCode(phone) below needs no prefix.
        String phone = "1" + Steps.newPhone();
        // The account is created through a separate client, which is closed so that only the
        // server keeps it for this device's login.
        Steps.registeredPeer("Boris", phone).close();
        Steps s = new Steps();
        s.menu(R.id.settingsMenu);
        s.waitFor(SettingsFragment.class);
        s.click(R.id.logout);
        s.waitFor(RegistrationFragment.class);
        s.click(R.id.alreadyRegistered);
        s.waitVisible(R.id.loginBtn);
        ((CountryCodePicker) s.view(R.id.ccpLog)).setCountryForPhoneCode(1);
        s.type(R.id.logPhoneNumber, phone.substring(1));
        // "p1" is refused by the form itself; the error is asserted right after the click with no
        // wait, so the check runs without a server round trip.
        s.type(R.id.logPass, "p1");
        s.click(R.id.loginBtn);
        assertEquals(s.act.getString(R.string.pwd_is_bad), String.valueOf(((EditText) s.view(R.id.logPass)).getError()));
        s.click(R.id.gotorest);
        // getNextStartedActivity takes the intent the restore link started, here a plain
        // ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(s.act).getNextStartedActivity().getAction());
        s.type(R.id.logPass, "pass1");
        s.click(R.id.loginBtn);
        s.waitVisible(R.id.smsCode);
        s.type(R.id.smsCode, JobSupport.server().lastCode(phone));
        s.click(R.id.smsCodeDone);
        s.waitFor(SettingsFragment.class);
        JobSupport.waitUntil("signed in as Boris", () -> "Boris".equals(((TextView) s.view(R.id.nicknameLabel)).getText().toString()));
    }

    /** Log out from the settings; the button then leads to the login. */
    @Test
    public void logOut() {
        Steps s = new Steps();
        s.register("Dasha", "pass1");
        s.click(R.id.logout);
        // This first click only logs out: a toast tells it, the button turns into the login button
        // and the service drops its secret.
        assertEquals(s.act.getString(R.string.logoutDone), ShadowToast.getTextOfLatestToast());
        assertEquals(s.act.getString(R.string.loginStr), ((TextView) s.view(R.id.logout)).getText().toString());
        assertEquals(null, s.act.getService().getSecret());
        // The second click on the same button now opens the registration form.
        s.click(R.id.logout);
        s.waitFor(RegistrationFragment.class);
    }

    /** A new nickname from the settings; an empty one is refused by the server first. */
    @Test
    public void changeNickname() {
        Steps s = new Steps();
        s.register("Elena", "pass1");
        s.click(R.id.nicknameLabel);
        // An empty nickname passes the form and is refused by the server, so the error is awaited,
        // not asserted.
        s.type(R.id.nicknameEdit, "");
        s.menu(R.id.doneBtn);
        JobSupport.waitUntil("refused", () -> ((EditText) s.view(R.id.nicknameEdit)).getError() != null);
        // nanoTime % 10000 gives a suffix from 0 to 9999, e.g. "Lena4821"; the text is read back
        // from the field so the comparison uses exactly what was sent.
        s.type(R.id.nicknameEdit, "Lena" + System.nanoTime() % 10000);
        String nick = ((EditText) s.view(R.id.nicknameEdit)).getText().toString();
        s.menu(R.id.doneBtn);
        // isShown makes sure the editor has given way to the label again before its text is
        // compared.
        JobSupport.waitUntil("new nickname", () -> s.view(R.id.nicknameLabel).isShown()
                && nick.equals(((TextView) s.view(R.id.nicknameLabel)).getText().toString()));
    }

    /** A banned account pays the unban from the ban dialog and chats again. */
    @Test
    public void unbanFromDialog() {
        Steps s = new Steps();
        s.register("Fima", "pass1");
        String guid = s.act.getService().getGuid();
        // Coins are added before the ban so the account has a balance when the unban is paid from
        // the dialog.
        JobSupport.server().addCoins(guid, 1000);
        // Leaves the screen that registration ended on, so the ban arrives while the chat screen
        // shows.
        s.act.getSupportFragmentManager().popBackStack();
        s.waitFor(ChatFragment.class);
        JobSupport.server().ban(guid, "spam");
        // The ban is pushed by the server, so the test waits for a showing dialog that holds the
        // unban button.
        JobSupport.waitUntil("ban dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.unban) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.unban).performClick();
        // ChatService.getErrorGuid() going back to null is taken as the sign that the ban is
        // lifted.
        JobSupport.waitUntil("unbanned", () -> ChatService.getErrorGuid() == null);
        Peer peer = Steps.registeredPeer("Gosha");
        // The peer asks for a partner first, so the device's tap on start is paired with it and
        // the peer sees chat_connected.
        peer.send("goto_next", "room", "regular", "ruid", "goto_next");
        s.click(R.id.newChatBtnCenter);
        peer.await("chat_connected");
    }

    /**
     * On a device that had another account, a banned account pays the unban from the login form and
     * logs in with the phone typed; the form tells the ban, not an earlier wrong password.
     */
    @Test
    public void unbanFromLogin() {
        String phone = "1" + Steps.newPhone();
        Peer banned = Steps.registeredPeer("Inna", phone);
        JobSupport.server().addCoins(banned.guid, 1000);
        JobSupport.server().ban(banned.guid, "spam");
        Steps s = new Steps();
        // Registers and logs out another account first, so the device has held an earlier account
        // before the banned one logs in.
        s.register("Earlier", "pass1");
        s.click(R.id.logout);
        s.click(R.id.logout);
        s.waitFor(RegistrationFragment.class);
        s.click(R.id.alreadyRegistered);
        ((CountryCodePicker) s.view(R.id.ccpLog)).setCountryForPhoneCode(1);
        s.type(R.id.logPhoneNumber, phone.substring(1));
        // A wrong password first, so the later ban text is checked to replace this earlier error.
        s.type(R.id.logPass, "wrong1");
        s.click(R.id.loginBtn);
        s.waitVisible(R.id.logErrorMsg);
        s.type(R.id.logPass, "pass1");
        s.click(R.id.loginBtn);
        s.waitVisible(R.id.unban);
        // The message must start with the ban text, which shows that the wrong-password error was
        // replaced.
        assertTrue(((TextView) s.view(R.id.logErrorMsg)).getText().toString().startsWith("Ваш аккаунт заблокирован"));
        s.click(R.id.unban);
        // After the payment the unlock block hides and the login button returns, so the password
        // is typed and sent again.
        JobSupport.waitUntil("login form again", () -> !s.view(R.id.unlockBlock).isShown() && s.view(R.id.loginBtn).isShown());
        s.type(R.id.logPass, "pass1");
        s.click(R.id.loginBtn);
        s.waitVisible(R.id.smsCode);
        s.type(R.id.smsCode, JobSupport.server().lastCode(phone));
        s.click(R.id.smsCodeDone);
        // Signed in means the service now holds the banned account's guid and a secret.
        JobSupport.waitUntil("signed in", () -> banned.guid.equals(s.act.getService().getGuid()) && s.act.getService().getSecret() != null);
    }

    /** The rules agreement at the first start; declining closes the app, accepting is kept. */
    @Test
    public void rulesAgreement() {
        // rulesShown is static and lives across activities in the test JVM, so it is reset to let
        // the agreement dialog show.
        ChatActivity.rulesShown = false;
        Steps first = new Steps();
        // The agreement is a DialogFragment tagged with its class's simple name; its AlertDialog
        // is taken to press its buttons.
        android.app.AlertDialog rules = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) first.act.getSupportFragmentManager()
                .findFragmentByTag(AgreementDialog.class.getSimpleName())).getDialog();
        assertEquals(first.act.getString(R.string.rules), shadowOf(rules).getTitle().toString());
        rules.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Steps.idle();
        // Declining the rules finishes the activity.
        assertTrue(first.act.isFinishing());
        // A new activity shows the agreement again, since declining stored no acceptance.
        Steps again = new Steps();
        ((android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) again.act.getSupportFragmentManager()
                .findFragmentByTag(AgreementDialog.class.getSimpleName())).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle();
        // Accepting is kept in the default shared preferences under "agree".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(again.act).getBoolean("agree", false));
        // The flag is reset once more so that only the stored preference can keep the next
        // activity from showing the dialog.
        ChatActivity.rulesShown = false;
        Steps later = new Steps();
        assertEquals(null, later.act.getSupportFragmentManager().findFragmentByTag(AgreementDialog.class.getSimpleName()));
    }

    /** Too many chat starts in a minute ask for a captcha; an empty and a wrong answer first. */
    @Test
    public void captchaBeforeNextChat() {
        Steps s = new Steps();
        Peer peer = JobSupport.peer();
        // 20 rounds of two taps and the tap below make 41 chat starts in quick order, which the
        // test expects to trigger the captcha.
        for (int i = 0; i < 20; i++) {
            s.menu(R.id.startChatMenu);
            s.menu(R.id.startChatMenu);
        }
        s.menu(R.id.startChatMenu);
        JobSupport.waitUntil("captcha", () -> s.act.getSupportFragmentManager().findFragmentByTag("CaptchaDialog") != null);
        android.app.Dialog captcha = ((CaptchaDialog) s.act.getSupportFragmentManager().findFragmentByTag("CaptchaDialog")).getDialog();
        // The captcha image has been loaded into the view.
        assertTrue(((android.widget.ImageView) captcha.findViewById(R.id.captcha)).getDrawable() != null);
        EditText answer = captcha.findViewById(R.id.captchaText);
        // Sending with an empty answer is refused on the form with emptyMsg, asserted without
        // waiting.
        captcha.findViewById(R.id.send).performClick();
        assertEquals(s.act.getString(R.string.emptyMsg), String.valueOf(answer.getError()));
        String first = JobSupport.server().lastCaptcha();
        // Types an answer that differs from the server's: "1111" if the captcha is "0000", else
        // "0000".
        answer.setText(first.equals("0000") ? "1111" : "0000");
        captcha.findViewById(R.id.send).performClick();
        // A wrong answer makes the server issue a new captcha; the test waits for it to change and
        // for a showing captcha dialog, which shownCaptcha finds among all fragments.
        JobSupport.waitUntil("a new captcha", () -> !first.equals(JobSupport.server().lastCaptcha()) && shownCaptcha(s) != null);
        android.app.Dialog again = shownCaptcha(s);
        ((EditText) again.findViewById(R.id.captchaText)).setText(JobSupport.server().lastCaptcha());
        again.findViewById(R.id.send).performClick();
        peer.send("goto_next", "room", "regular", "ruid", "goto_next");
        peer.await("chat_connected");
        // Chatting is confirmed by the service's state, not only by the peer's event.
        JobSupport.waitUntil("chatting", () -> s.act.getService().getState() == ChatActivityState.CHAT_IN_PROGRESS);
    }

    /** The form's own rules stop a request; the server's refusals of a taken phone and a wrong password show. */
    @Test
    public void registrationAndLoginRefusals() {
        String phone = "1" + Steps.newPhone();
        Steps.registeredPeer("Hanna", phone).close();
        Steps s = new Steps();
        s.menu(R.id.settingsMenu);
        s.waitFor(SettingsFragment.class);
        s.click(R.id.logout);
        s.waitFor(RegistrationFragment.class);
        ((CountryCodePicker) s.view(R.id.ccpReg)).setCountryForPhoneCode(1);
        // A two-digit phone, a short nickname and a password holding ';' each break a form rule,
        // so all three fields show errors at once.
        s.type(R.id.regPhoneNumber, "12");
        s.type(R.id.regName, "Al");
        s.type(R.id.regPass, "a;b");
        s.click(R.id.btnReg);
        assertEquals(s.act.getString(R.string.nickname_is_bad), String.valueOf(((EditText) s.view(R.id.regName)).getError()));
        assertEquals(s.act.getString(R.string.pwd_is_bad2), String.valueOf(((EditText) s.view(R.id.regPass)).getError()));
        assertEquals(s.act.getString(R.string.phone_is_bad), String.valueOf(((EditText) s.view(R.id.regPhoneNumber)).getError()));
        // The registration form still shows, so no request left the form.
        assertTrue(s.view(R.id.registration).isShown());
        s.type(R.id.regPhoneNumber, phone.substring(1));
        s.type(R.id.regName, "Hanna2");
        s.type(R.id.regPass, "pass1");
        s.click(R.id.btnReg);
        s.waitVisible(R.id.regErrorMsg);
        // A valid form with the phone already taken gets the server's refusal text in regErrorMsg.
        assertEquals("Этот номер уже зарегистрирован", ((TextView) s.view(R.id.regErrorMsg)).getText().toString());
        s.click(R.id.alreadyRegistered);
        ((CountryCodePicker) s.view(R.id.ccpLog)).setCountryForPhoneCode(1);
        s.type(R.id.logPhoneNumber, phone.substring(1));
        s.type(R.id.logPass, "wrong1");
        s.click(R.id.loginBtn);
        s.waitVisible(R.id.logErrorMsg);
        // The login form with the right phone and a wrong password shows the server's
        // wrong-password text.
        assertEquals("Неверный пароль", ((TextView) s.view(R.id.logErrorMsg)).getText().toString());
    }

    /**
     * Goes through all fragments and returns the dialog of the first CaptchaDialog that exists and
     * is showing, or null if there is none.
     */
    private static android.app.Dialog shownCaptcha(Steps s) {
        for (androidx.fragment.app.Fragment f : s.act.getSupportFragmentManager().getFragments()) {
            if (f instanceof CaptchaDialog && ((CaptchaDialog) f).getDialog() != null && ((CaptchaDialog) f).getDialog().isShowing()) {
                return ((CaptchaDialog) f).getDialog();
            }
        }
        return null;
    }
}
