/*
 * Dialog telling the user they lack coins, with an optional custom message and a button that opens
 * CoinsBuyDialog. Its arguments carry "message" and an optional "forceGuid", which is passed on to
 * the buy dialog.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class NoMoneyDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String userMsg = null;
        String forceGuid = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            userMsg = bundle.getString("message");
            forceGuid = bundle.getString("forceGuid", null);
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_no_money, null, false);

        TextView userMessage = (TextView) view.findViewById(R.id.userMessage);
        if (userMsg != null) {
            userMessage.setText(userMsg);
        }

        // A second local set once, because forceGuid is assigned twice and a lambda can capture
        // only effectively final locals.
        final String finalGuid = forceGuid;

        view.findViewById(R.id.buy24).setOnClickListener(v -> {
            // Buying needs a logged-in user unless a forceGuid was supplied. Without either, only
            // a toast is shown and this dialog stays open.
            if (!ChatService.getInstanse().isUserLoggined.getValue() && finalGuid == null) {
                Toast.makeText(getActivity(), R.string.login_before, Toast.LENGTH_SHORT).show();
            } else {
                CoinsBuyDialog dialog = new CoinsBuyDialog();
                if (finalGuid != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("forceGuid", finalGuid);
                    dialog.setArguments(bundle1);
                }
                dialog.show(getFragmentManager(), null);
                dismiss();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.no_coins);
        builder.setView(view);
        return builder.create();
    }
}
