/*
 * Shows a confirmation with a price read once from the service's servicePrices. On Buy, one of
 * three outcomes happens in a fixed order: NoMoneyDialog with a "message" argument when the
 * balance is below the price, a toast when the service is not connected, or service.topicToTop
 * otherwise.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

/**
 * Buys top placement for the user's topics at the TOPIC_TO_TOP price, checking the coin balance
 * first; the server's answer turns the topics screen's top switch on.
 */
public class TopTopicBuy extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured when the dialog is created, so the click handler compares the balance against
        // the same price the message showed.
        final int price = ChatService.getInstanse().servicePrices.TOPIC_TO_TOP;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.topic_to_top_title);
        builder.setMessage(getString(R.string.topic_to_top_descr, price));
        builder.setPositiveButton(R.string.buy, (dialog, which) -> {
            ChatService service = ChatService.getInstanse();
            // The balance is checked before the connection, so a user short of coins gets the
            // no-money dialog even while offline.
            if (service.getBalance().getValue() < price) {
                NoMoneyDialog noMoneyDialog = new NoMoneyDialog();
                Bundle args = new Bundle();
                args.putString("message", getString(R.string.no_coins_topic_to_top));
                noMoneyDialog.setArguments(args);
                noMoneyDialog.show(getFragmentManager(), null);
            } else if (!service.isConnected()) {
                Toast.makeText(getActivity(), R.string.noServerConnection, Toast.LENGTH_SHORT).show();
            } else {
                service.topicToTop();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
