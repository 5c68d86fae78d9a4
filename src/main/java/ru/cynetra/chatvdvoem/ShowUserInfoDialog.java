package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

/**
 * Explains that showing one's contact info to strangers (and, with the "title" argument, another
 * paid feature such as voice messages) is open to users who have bought coins, and offers to buy
 * them.
 */
public class ShowUserInfoDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // "title" replaces the default title for another paid feature; the message stays the same.
        String title = getArguments() != null ? getArguments().getString("title") : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title != null ? title : getString(R.string.show_user_info_title));
        builder.setMessage(R.string.show_user_info_descr);
        // A logged-out user gets a toast instead of the purchase dialog.
        builder.setPositiveButton(R.string.buy_coins, (dialog, which) -> {
            // Buying needs a logged-in user, as in NoMoneyDialog.
            if (!ChatService.getInstanse().isUserLoggined.getValue()) {
                Toast.makeText(getActivity(), R.string.login_before, Toast.LENGTH_SHORT).show();
            } else {
                new CoinsBuyDialog().show(getFragmentManager(), null);
            }
        });
        // Cancel only dismisses.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
