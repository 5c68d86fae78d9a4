/*
 * Lists three periods with their prices from servicePrices, and maps the tapped row to a Period by
 * its ordinal. buy picks the matching price, checks the balance and then the connection, and hands
 * over to send. title, noCoinsMessage and send are the hooks a subclass overrides to run the same
 * flow for another paid action.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ru.cynetra.chatvdvoem.core.ServicePrices;

/**
 * Extends the user's own VIP by a day, a week or a month at the VIP prices, checking the coin
 * balance first.
 */
public class VipExtendDialog extends DialogFragment {
    /**
     * The names are sent to the server as the period.
     */
    enum Period {
        /**
         * The declaration order must match the order of the items array, because
         * Period.values()[which] turns a row index into a constant.
         */
        day,
        week,
        month
    }

    /**
     * Set in onCreateDialog and read by buy, so buy depends on the dialog having been created.
     */
    private ServicePrices prices;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prices = ChatService.getInstanse().servicePrices;
        CharSequence[] items = {
                getString(R.string.vip_period_day, prices.VIP_DAY),
                getString(R.string.vip_period_week, prices.VIP_WEEK),
                getString(R.string.vip_period_month, prices.VIP_MONTH)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title());
        // which is the row index from 0 to 2. For example, tapping the second row buys week.
        builder.setItems(items, (dialog, which) -> buy(Period.values()[which]));
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    int title() {
        return R.string.extend_vip_title;
    }

    int noCoinsMessage() {
        return R.string.no_coins_vip;
    }

    void send(ChatService service, Period period) {
        service.extendVip(period.toString());
    }

    private void buy(Period period) {
        ChatService service = ChatService.getInstanse();
        int price;
        switch (period) {
            case day:
                price = prices.VIP_DAY;
                break;
            case week:
                price = prices.VIP_WEEK;
                break;
            // Any period other than day or week takes the month price, and this default also gives
            // price a value on every path.
            default:
                price = prices.VIP_MONTH;
        }
        // The same order as the topic purchase applies: not enough coins wins over being offline.
        if (service.getBalance().getValue() < price) {
            NoMoneyDialog dialog = new NoMoneyDialog();
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(noCoinsMessage()));
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), null);
        } else if (!service.isConnected()) {
            Toast.makeText(getActivity(), R.string.noServerConnection, Toast.LENGTH_SHORT).show();
        } else {
            send(service, period);
        }
    }
}
