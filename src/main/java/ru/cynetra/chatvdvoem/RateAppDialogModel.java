/*
 * Holds the rate dialog's state and sends the feedback. sendRate moves the state from RATE or
 * ERROR to SENDING, then a background thread builds a multipart form with the stars, text,
 * platform, phone and, when known, the chat guid and nickname, waits three seconds and posts it.
 * The thread reports DONE or ERROR with postValue, and the dialog observes the result.
 */
package ru.cynetra.chatvdvoem;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RateAppDialogModel extends ViewModel {
    /**
     * Starts as NOT_STARTED; setValue is used on the main thread and postValue from the sending
     * thread.
     */
    MutableLiveData<State> state;
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ChatApp.getContext());

    private Logger log = Logger.getInstanse();

    public RateAppDialogModel() {
        state = new MutableLiveData<>();
        state.setValue(State.NOT_STARTED);
    }

    public void sendRate(final String text, final String stars) {
        // Calls in any other state are ignored, so a second tap while SENDING or after DONE sends
        // nothing.
        if (state.getValue() != State.RATE && state.getValue() != State.ERROR) {
            return;
        }
        state.setValue(State.SENDING);
        new Thread() {
            public void run() {
                try {
                    ChatService chat = ChatService.getInstanse();
                    String result;
                    final MultipartEntity multiPart = new MultipartEntity();
                    multiPart.addPart("stars", stars);
                    multiPart.addPart("text", text);
                    multiPart.addPart("platform", "android");
                    // The phone is joined from the stored country code and number; a missing value
                    // is replaced by bracketed placeholder text.
                    multiPart.addPart(
                            "phone",
                            "+" + pref.getString("LAST_CODE", "[no-code]")
                                    + pref.getString("LASTPHONE", "[no-phone]"));

                    // guid and nickname are optional parts, added only when ChatService returns
                    // them.
                    String guid = chat.getGuid();
                    if (guid != null) {
                        multiPart.addPart("guid", guid);
                    }

                    String login = chat.getNickname();
                    if (login != null) {
                        multiPart.addPart("login", login);
                    }

                    Thread.sleep(3000);
                    result = Utils.multipost("https://chat-service.example/sm.php", multiPart, 5000);
                    log.e("Result %s", result);
                    // Inside Thread the simple name State would resolve to Thread.State
                    state.postValue(ru.cynetra.chatvdvoem.State.DONE);
                } catch (Exception e) {
                    // Any exception, including a failed post or an interrupted sleep, moves the
                    // state to ERROR so the form can be retried.
                    log.e("Can't send rating", e);
                    state.postValue(ru.cynetra.chatvdvoem.State.ERROR);
                }
            }
        }.start();
    }

    /**
     * A ViewModel is cleared when its owner is finished for good, not on configuration changes;
     * commit writes synchronously.
     */
    @Override
    protected void onCleared() {
        // Если диалог скрывается учитываем время скрытия
        pref.edit().putLong(RateAppDialog.KEY_APPRATE_DISMISS, System.currentTimeMillis()).commit();
    }
}
