package ru.cynetra.chatvdvoem.voice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ru.cynetra.chatvdvoem.ChatService;
import ru.cynetra.chatvdvoem.R;
import ru.cynetra.chatvdvoem.VipBuyDialog;

/**
 * Tells the user that voice messages need VIP (argument "msg" replaces the default text) and
 * offers to buy it.
 */
public class VipNeededDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = getArguments() != null ? getArguments().getString("msg") : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.vip_needed_title);
        builder.setMessage(msg != null ? msg : getString(R.string.vip_needed_descr));
        builder.setPositiveButton(R.string.become_vip, (dialog, which) -> {
            // Buying VIP needs a login, as on the VIP users screen.
            if (ChatService.getInstanse().isUserLoggined.getValue()) {
                // Shown only for a logged-in user. The alert itself closes after either button.
                new VipBuyDialog().show(getFragmentManager(), null);
            } else {
                // Not logged in: only a short hint is shown and nothing is bought.
                Toast.makeText(getActivity(), R.string.login_before, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
