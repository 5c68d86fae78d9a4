/*
 * Shows a dialog that, once confirmed, unblocks a user and then starts a new chat on a topic. The
 * guid and topic both come from the fragment arguments, so the dialog must be created with a
 * Bundle that holds them. The unblock and the new chat run only when the chat service reports that
 * it can ban users. The cancel button does nothing beyond closing the dialog.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class UnblockUserDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() must be non-null here, or this line throws NullPointerException.
        String guid = getArguments().getString("guid");
        String topic = getArguments().getString("topic");
        ChatService chatService = ChatService.getInstanse();

        return new AlertDialog.Builder(requireActivity(), R.style.RoundedCornersDialog)
                .setTitle("Пользователь заблокирован")
                .setMessage("Пользователь создавший эту тему был ранее заблокиорован Вами. " +
                        "Если вы хотите подключиться к ему, его сначала нужно разблокировать")
                .setPositiveButton(R.string.unban, (di, i) -> {
                    if (chatService.canBanUsers()) {
                        chatService.unBlockChatsWithUser(guid);
                        // Runs in the same click, right after the unblock call, so the chat is
                        // requested only once the user has been unblocked.
                        chatService.startNewChat(false, topic, false, null, false, false, false);
                    }
                })
                .setNegativeButton(R.string.unblockCancelBtn, (di, i) -> {
                })
                .create();
    }
}
