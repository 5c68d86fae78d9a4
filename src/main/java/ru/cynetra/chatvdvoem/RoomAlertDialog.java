package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the server's warning for a room (argument "msg") when the user enters it.
 */
public class RoomAlertDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the message is null and the dialog shows only the button.
        String msg = getArguments() != null ? getArguments().getString("msg") : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(msg);
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(R.string.room_alert_ok, null);
        return builder.create();
    }
}
