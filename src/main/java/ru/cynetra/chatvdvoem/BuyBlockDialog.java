/*
 * Sells a pass for blocking chat users for a day, a week or a month. onCreateDialog shows the
 * three prices from ChatService's servicePrices and wires each button to buyBlock. buyBlock either
 * opens NoMoneyDialog or asks ChatService to make the purchase.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;

import ru.cynetra.chatvdvoem.core.ServicePrices;

public class BuyBlockDialog extends DialogFragment {
    private ServicePrices prices;

    /**
     * The constants are lowercase because buyBlock sends their toString names, "day", "week" or
     * "month", as the purchase period.
     */
    private enum Period {
        day,
        week,
        month
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        prices = ChatService.getInstanse().servicePrices;
        LayoutInflater dialogInflater = LayoutInflater.from(getContext());
        final View view = dialogInflater.inflate(R.layout.dlg_buy_block, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.RoundedCornersDialog);

        final TextView buy24Price = view.findViewById(R.id.buy24Price);
        final TextView buyWeekPrice = view.findViewById(R.id.buyWeekPrice);
        final TextView buyMonthPrice = view.findViewById(R.id.buyMonthPrice);

        // Integer format for the default locale, so digit grouping in the prices follows the
        // device language.
        NumberFormat formatter = NumberFormat.getIntegerInstance();

        buyMonthPrice.setText(formatter.format(prices.BLOCK_USERS_MONTH));
        buyWeekPrice.setText(formatter.format(prices.BLOCK_USERS_WEEK));
        buy24Price.setText(formatter.format(prices.BLOCK_USERS_DAY));

        view.findViewById(R.id.buy24).setOnClickListener((v) -> buyBlock(Period.day));
        view.findViewById(R.id.buyWeek).setOnClickListener((v) -> buyBlock(Period.week));
        view.findViewById(R.id.buyMonth).setOnClickListener((v) -> buyBlock(Period.month));

        builder.setView(view);
        return builder.create();
    }

    private void buyBlock(Period period) {
        ChatService service = ChatService.getInstanse();
        int balance = (int) service.getBalance().getValue();
        int price;
        switch (period) {
            case day:
                price = prices.BLOCK_USERS_DAY;
                break;
            case week:
                price = prices.BLOCK_USERS_WEEK;
                break;
            case month:
                price = prices.BLOCK_USERS_MONTH;
                break;
            default:
                price = 0;
        }
        // The balance is read at click time, and an equal balance is enough: a price of 100 with a
        // balance of 100 goes on to the purchase.
        if (price > balance) {
            NoMoneyDialog dialog = new NoMoneyDialog();
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.no_coins_vip_to_top));
            dialog.setArguments(bundle);
            // This branch does not dismiss, so this dialog stays open under the no-money message.
            dialog.show(getFragmentManager(), null);
        } else {
            service.purchaseChatUsersBlockPass(period.toString());
            this.dismiss();
        }
    }
}
