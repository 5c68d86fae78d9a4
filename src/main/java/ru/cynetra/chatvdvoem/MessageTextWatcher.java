/*
 * Watches the text field of a ContactFragment, which attaches it on a post from onCreateView.
 * After every edit it copies the whole text into the fragment's adapter draft and shows the mic
 * icon only for empty text. At most one typing signal per 4 s goes to ChatService for the
 * fragment's guid.
 */
package ru.cynetra.chatvdvoem;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the unsent text, switches the mic/send icon and throttles typing notifications.
 */
class MessageTextWatcher implements TextWatcher {

    final ContactFragment fragment;
    long lastTypingTime;

    MessageTextWatcher(final ContactFragment fragment) {
        this.fragment = fragment;
        lastTypingTime = 0;
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.adapter.unsentMessage = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s.length() == 0)
        {
            fragment.sendMsgBtn.setImageResource(R.drawable.ic_mic);
        }
        else
        {
            fragment.sendMsgBtn.setImageResource(R.drawable.send_message);
        }

        // For example, with the last signal at 0 s, keystrokes at 1 s and 5 s send only at 5 s.
        // The initial 0 lets the first keystroke through.
        if(SystemClock.elapsedRealtime() - lastTypingTime < 4_000)
            return;
        ChatService.getInstanse().setSendTyping(fragment.guid);
        lastTypingTime = SystemClock.elapsedRealtime();
    }
}
