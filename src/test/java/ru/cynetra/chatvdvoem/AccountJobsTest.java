package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class AccountJobsTest {

    private ChatActivity act;

    @org.junit.BeforeClass
    public static void server() {
        JobSupport.server();
    }

    private Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends View> T view(int id) {
        return shown().requireView().findViewById(id);
    }

    private void menu(int id) {
        act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
        JobSupport.waitUntil("screen", () -> true);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Job 30: register by phone with the code from the SMS outbox, a wrong code once. */
    @Test
    public void registerByPhone() {
        ActivityController<ChatActivity> c = JobSupport.start();
        act = c.get();
        menu(R.id.settingsMenu);
        JobSupport.waitUntil("settings", () -> shown() instanceof SettingsFragment);
        click(R.id.logout);
        JobSupport.waitUntil("registration", () -> shown() instanceof RegistrationFragment);
        String phone = "9001230001";
        String cc = ((CountryCodePicker) view(R.id.ccpReg)).getSelectedCountryCode();
        type(R.id.regPhoneNumber, phone);
        type(R.id.regName, "Anna");
        type(R.id.regPass, "secret1");
        click(R.id.btnReg);
        JobSupport.waitUntil("code entry", () -> view(R.id.enterCode).getVisibility() == View.VISIBLE);
        type(R.id.smsCode, "0000");
        click(R.id.smsCodeDone);
        JobSupport.waitUntil("invalid code", () -> view(R.id.codeErrorMsg).getVisibility() == View.VISIBLE);
        String code = JobSupport.server().lastCode(cc + phone);
        type(R.id.smsCode, code);
        click(R.id.smsCodeDone);
        JobSupport.waitUntil("logged in", () -> shown() instanceof SettingsFragment);
        assertEquals("Anna", ((TextView) view(R.id.nicknameLabel)).getText().toString());
    }
}
