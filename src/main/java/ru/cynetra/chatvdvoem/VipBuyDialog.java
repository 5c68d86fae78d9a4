/*
 * Dialog for buying VIP status for a day, a week or a month, or, in edit mode, for changing the
 * VIP adult flag and tagline. Prices and promo discounts are read from ChatService.servicePrices
 * each time they are needed. A purchase checks the balance first, then the connection, then asks
 * ChatService to set VIP. The arguments may carry editMode, tagline and adult; in edit mode the
 * buy blocks are hidden and a save button is shown. When cloaking is on, the adult block is hidden
 * and the switch is forced off.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import es.dmoral.toasty.Toasty;

import ru.cynetra.chatvdvoem.core.ServicePrices;

public class VipBuyDialog extends DialogFragment {

    private enum Period {
        day,
        week,
        month;

        /**
         * The promo price wins when it is set; otherwise the regular price is used.
         */
        int getPrice() {
            ServicePrices serviceObj = ChatService.getInstanse().servicePrices;

            switch (this) {
                case day:
                    return serviceObj.PROMO_VIP_DAY != null ? serviceObj.PROMO_VIP_DAY : serviceObj.VIP_DAY;
                case week:
                    return serviceObj.PROMO_VIP_WEEK != null ? serviceObj.PROMO_VIP_WEEK : serviceObj.VIP_WEEK;
                case month:
                    return serviceObj.PROMO_VIP_MONTH != null ? serviceObj.PROMO_VIP_MONTH : serviceObj.VIP_MONTH;
            }

            // Unreachable for the three values; it satisfies the compiler's return requirement.
            return 0;
        }
    }

    private SwitchCompat adultSwitch;
    private EditText tagLine;
    private boolean editMode = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View view = LayoutInflater.from(getContext()).inflate(
            R.layout.dlg_buy_vip,
            null,
            false
        );

        // Unboxed from the LiveData value, so a null value throws here.
        boolean cloacking = ChatService.getInstanse().cloaking.getValue();
        if (cloacking)
            view.findViewById(R.id.adultBlock).setVisibility(View.GONE);

        adultSwitch = view.findViewById(R.id.adult_switch);
        tagLine = view.findViewById(R.id.aboutMe);

        View buy24 = view.findViewById(R.id.buy24);
        View buy7 = view.findViewById(R.id.buyWeek);
        View buy30 = view.findViewById(R.id.buyMonth);
        View saveBtn = view.findViewById(R.id.saveVipInfo);

        ServicePrices serviceObj = ChatService.getInstanse().servicePrices;

        TextView day  = view.findViewById(R.id.vipDayDiscount);
        TextView week = view.findViewById(R.id.vipWeekDiscount);
        TextView month = view.findViewById(R.id.vipMonthDiscount);


        // Only the month promo decides whether all three discount labels appear, and the week and
        // day promos are then read as well. Example: a regular price of 300 and a promo of 210
        // give 300 / 100 = 3.0 and 210 / 3.0 = 70, shown as -30%.
        if (serviceObj.PROMO_VIP_MONTH == null) {
            day.setVisibility(View.GONE);
            week.setVisibility(View.GONE);
            month.setVisibility(View.GONE);
        } else {
            // Discount in percent of the regular price
            month.setText(
                "-" + (100 - (int) (serviceObj.PROMO_VIP_MONTH / ((float) serviceObj.VIP_MONTH / 100))) + "%"
            );

            week.setText(
                "-" + (100 - (int) (serviceObj.PROMO_VIP_WEEK / ((float) serviceObj.VIP_WEEK / 100))) + "%"
            );

            day.setText(
                "-" + (100 - (int) (serviceObj.PROMO_VIP_DAY / ((float) serviceObj.VIP_DAY / 100))) + "%"
            );
        }

        TextView d1 = view.findViewById(R.id.price24);
        TextView d7 = view.findViewById(R.id.priceWeek);
        TextView d30 = view.findViewById(R.id.priceMonth);

        d1.setText(Integer.toString(Period.day.getPrice()));
        d7.setText(Integer.toString(Period.week.getPrice()));
        d30.setText(Integer.toString(Period.month.getPrice()));

        // Without arguments, the dialog stays in buy mode with the layout's default tagline and
        // switch.
        Bundle extra = getArguments();
        if (extra != null) {
            editMode = extra.getBoolean("editMode", false);
            tagLine.setText(extra.getString("tagline", null));

            if (cloacking)
                adultSwitch.setChecked(false);
            else
                adultSwitch.setChecked(extra.getBoolean("adult", false));
        }

        // Pressing done saves only in edit mode; in buy mode it just hides the keyboard.
        tagLine.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(tagLine);
                if (editMode) {
                    if (ChatService.getInstanse().isConnected()) {
                        ChatService.getInstanse().editVip(
                            adultSwitch.isChecked(),
                            tagLine.getText().toString()
                        );
                    }
                    else
                        Toasty.error(
                            requireActivity(),
                            R.string.noServerConnection
                        ).show();
                }
                return true;
            }

            return false;
        });


        buy24.setOnClickListener(v -> setVip(Period.day));

        buy7.setOnClickListener(v -> setVip(Period.week));

        buy30.setOnClickListener(v -> setVip(Period.month));

        saveBtn.setOnClickListener(v -> {
            ChatService.getInstanse().editVip(
                adultSwitch.isChecked(),
                tagLine.getText().toString()
            );
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(
            getContext(),
            R.style.Theme_AppCompat_Light_Dialog_Alert
        );

        View dayBlock = view.findViewById(R.id.buy24Block);
        View weekBlock = view.findViewById(R.id.buyWeekBlock);
        View monthBlock = view.findViewById(R.id.buyMonthBlock);
        View container = view.findViewById(R.id.scrollContent);

        // editMode has already been read from the arguments above, so it decides the title, which
        // blocks are visible and the padding.
        if (editMode) {
            builder.setTitle(getString(R.string.change_vip_info_title));
            dayBlock.setVisibility(View.GONE);
            weekBlock.setVisibility(View.GONE);
            monthBlock.setVisibility(View.GONE);
            saveBtn.setVisibility(View.VISIBLE);
            container.setPadding(0, 0, 0, Utils.convertDpToPixel(5));
        } else {
            builder.setTitle(getString(R.string.become_vip));
            dayBlock.setVisibility(View.VISIBLE);
            weekBlock.setVisibility(View.VISIBLE);
            monthBlock.setVisibility(View.VISIBLE);
            saveBtn.setVisibility(View.GONE);
            container.setPadding(0, 0, 0, Utils.convertDpToPixel(24));
        }

        builder.setView(view);

        return builder.create();
    }

    private void setVip(Period periodToSet) {
        // Example: a balance of 150 against a week price of 200 opens NoMoneyDialog. At 200 or
        // more, the request is sent if the app is connected.
        int balance = (int) ChatService.getInstanse().getBalance().getValue();
        if (balance < periodToSet.getPrice()) {
            DialogFragment nmd = new NoMoneyDialog();
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.no_coins_vip));
            nmd.setArguments(args);
            nmd.show(getFragmentManager(), null);
        } else {
            if (!ChatService.getInstanse().isConnected()) {
                Toasty.error(
                    requireActivity(),
                    R.string.noServerConnection
                ).show();
                return;
            }

            // The period is sent as its enum name (day, week or month). The last flag reports
            // whether the month promo is active.
            ChatService.getInstanse().setVip(
                adultSwitch.isChecked(),
                tagLine.getText().toString(),
                periodToSet.toString(),
                ChatService.getInstanse().servicePrices.PROMO_VIP_MONTH != null
            );
        }
    }

    public void showTaglineError() {
        // tagLine is assigned only in onCreateDialog, so this must be called after the dialog has
        // been created.
        tagLine.setError(getString(R.string.badTagline));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The tagline field may still hold focus, so the keyboard is closed along with the dialog.
        hideKeyboard(tagLine);
    }

    private void hideKeyboard(View v) {
        FragmentActivity lifecycleActivity = getActivity();
        if (lifecycleActivity != null && v != null) {
            InputMethodManager imm = (InputMethodManager)lifecycleActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            );

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
