/*
 * A dialog for buying one topic design for 24 hours or 7 days. It shows both prices and a preview
 * drawn with the same colour and image rules as the design list. Each buy button compares the
 * balance from ChatService with that period's price. If the balance is lower it shows a
 * NoMoneyDialog; otherwise it asks ChatService to add the design for that period. setDesignOptions
 * must be called before the dialog is created, because onCreateDialog reads the design from the
 * field.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

import ru.cynetra.chatvdvoem.core.DesignOptions;
import ru.cynetra.chatvdvoem.core.Topic;

public class DesignTopicBuy extends DialogFragment {

    /**
     * Kept only in this field, not in the fragment arguments.
     */
    private DesignOptions designOptions;

    public void setDesignOptions(DesignOptions source) {
        designOptions = source;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated without a parent because the AlertDialog builder hosts it through
        // setView.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dlg_buy_design, null, false);
        TextView topicName = layout.findViewById(R.id.topicName);
        layout.findViewById(R.id.root);
        ImageView leftImage = layout.findViewById(R.id.leftImage);
        ImageView rightImage = layout.findViewById(R.id.rightImage);

        TextView price24 = layout.findViewById(R.id.price24);
        TextView price7 = layout.findViewById(R.id.price7);
        price24.setText(Integer.toString(designOptions.getPrice_24_hours()));
        price7.setText(Integer.toString(designOptions.getPrice_7_days()));

        // Only a balance strictly below the price is refused, so a balance of 50 buys a design
        // priced at 50.
        layout.findViewById(R.id.buy24).setOnClickListener(v -> {
            ChatService chatService = ChatService.getInstanse();
            int balance = chatService.getBalance().getValue();
            if (balance < designOptions.getPrice_24_hours()) {
                NoMoneyDialog noMoneyDialog = new NoMoneyDialog();
                Bundle args = new Bundle();
                args.putString("message", getString(R.string.no_coins_topic_design));
                noMoneyDialog.setArguments(args);
                noMoneyDialog.show(getFragmentManager(), null);
                return;
            }

            // Sends the period string "24_hours", the same string
            // DesignOptionsAdapter.designBought turns into one day; this handler does not dismiss
            // the dialog.
            chatService.topicDesignAdd(designOptions.getCode(), "24_hours");
        });
        // Same check and flow as the 24-hour button, using the 7-day price.
        layout.findViewById(R.id.buy7).setOnClickListener(v -> {
            ChatService chatService = ChatService.getInstanse();
            int balance = chatService.getBalance().getValue();
            if (balance < designOptions.getPrice_7_days()) {
                NoMoneyDialog noMoneyDialog = new NoMoneyDialog();
                Bundle args = new Bundle();
                args.putString("message", getString(R.string.no_coins_topic_design));
                noMoneyDialog.setArguments(args);
                noMoneyDialog.show(getFragmentManager(), null);
                return;
            }

            // "7_days" is the period designBought turns into seven days.
            chatService.topicDesignAdd(designOptions.getCode(), "7_days");
        });


        // Same choice as the list rows: "#" codes are parsed as colours, other codes are looked up
        // in Topic.designMap, and the fallback is gray with white text.
        Integer backgroundColor = Color.GRAY;
        Integer textColor = Color.WHITE;
        if (designOptions.getCode().startsWith("#")) {
            backgroundColor = Color.parseColor(designOptions.getCode());
        } else {
            Topic.TopicColors colors = Topic.designMap.get(designOptions.getCode());
            if (colors != null) {
                backgroundColor = colors.backgroundColor;
                textColor = colors.textColor;
            }
        }

        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor});
        drawable.setCornerRadius(Utils.convertDpToPixel(10, getContext()));
        topicName.setBackground(drawable);
        topicName.setTextColor(textColor);

        leftImage.setImageDrawable(null);
        rightImage.setImageDrawable(null);

        // Only designs whose code does not start with "#" have left and right images.
        if (!designOptions.getCode().startsWith("#")) {
            // Картинки дизайна загружаются с текущего сервера
            String server = ChatService.getInstanse().getCurrentServer();
            Glide.with(getContext())
                    .load("https://" + server + "/new/assets/images/topic-" + designOptions.getCode() + "-left.png")
                    .into(leftImage);
            Glide.with(getContext())
                    .load("https://" + server + "/new/assets/images/topic-" + designOptions.getCode() + "-right.png")
                    .into(rightImage);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.topic_design_dlg_title));
        builder.setView(layout);

        return builder.create();
    }
}
