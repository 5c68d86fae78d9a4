/*
 * Confirms the purchase of a sticker pack. buildArgs packs a StickerGroup's name, description,
 * price, logo URL and id into a Bundle, and show(fm, group) attaches it as the arguments.
 * onCreateDialog reads them back to fill the layout, load the logo with Glide and handle the buy
 * button.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import es.dmoral.toasty.Toasty;

import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.StickerGroup;

public class BuyStickersDialog extends DialogFragment {

    /**
     * Only plain values go into the arguments, so the dialog can be rebuilt from them when the
     * fragment is recreated. The logo URL is resolved here through ChatCore.getStickerUrl.
     */
    public static Bundle buildArgs(StickerGroup group) {
        Bundle args = new Bundle();
        args.putString("packName", group.getName());
        args.putString("packDescr", group.getDescription());
        args.putInt("price", group.getPrice());
        args.putString("stickerLogo", ChatCore.getStickerUrl(group.getId(), group.getLogoId()));
        args.putInt("groupId", group.getId());
        return args;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are read without a null check, so the dialog must be shown through
        // show(fm, group) or be given buildArgs output first.
        Bundle args = getArguments();
        final String packName = args.getString("packName");
        final String packDescr = args.getString("packDescr");
        final int price = args.getInt("price");
        final String stickerLogo = args.getString("stickerLogo");
        final int groupId = args.getInt("groupId");

        LayoutInflater dialogInflater = LayoutInflater.from(getContext());
        final View view = dialogInflater.inflate(R.layout.dlg_buy_stickers, null, false);

        TextView priceTextView = view.findViewById(R.id.price);
        TextView nameTextView = view.findViewById(R.id.packName);
        TextView descrTextView = view.findViewById(R.id.packDescr);
        ImageView logoImageView = view.findViewById(R.id.stickerLogo);
        ImageView closeImageView = view.findViewById(R.id.close);
        ViewGroup buyBtn = view.findViewById(R.id.buy);

        priceTextView.setText(Integer.toString(price));
        nameTextView.setText(packName);
        descrTextView.setText(packDescr);
        Glide.with(view)
                .load(stickerLogo)
                .into(logoImageView);

        closeImageView.setOnClickListener((v) -> dismiss());
        buyBtn.setOnClickListener((v) -> {
            // A user who is not logged in gets a warning toast and the dialog stays open.
            // Otherwise it is dismissed, whether the purchase is requested or NoMoneyDialog is
            // shown.
            if (!ChatService.getInstanse().isUserLoggined.getValue()) {
                Toasty.warning(requireActivity(), R.string.login_before).show();
            } else {
                int balance = (int) ChatService.getInstanse().getBalance().getValue();
                // The price compared is the one captured in the arguments, and an equal balance is
                // enough: price 30 with balance 30 starts the purchase.
                if (balance >= price)
                    ChatService.getInstanse().purchaseStickerGroup(groupId);
                else {
                    NoMoneyDialog dialog = new NoMoneyDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.no_coins_stickerpack));
                    dialog.setArguments(bundle);
                    dialog.show(getFragmentManager(), null);
                }
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.RoundedCornersDialog);
        builder.setView(view);
        return builder.create();
    }

    public void show(FragmentManager fm, StickerGroup group) {
        setArguments(buildArgs(group));
        // The class's simple name serves as the fragment tag.
        show(fm, getClass().getSimpleName());
    }
}
