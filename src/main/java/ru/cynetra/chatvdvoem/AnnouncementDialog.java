/*
 * Dialog fragment that renders one Announcement, taken from the "announcement" argument, into the
 * dlg_announcement layout. Each optional part (image, title, link, promotion button) is shown or
 * hidden depending on whether its field is empty or set. Both the close button and the promotion
 * button report the announcement as closed to ChatService before dismissing. Without the argument
 * the layout is shown unfilled.
 */
package ru.cynetra.chatvdvoem;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

public class AnnouncementDialog extends DialogFragment {
    private Logger log = Logger.getInstanse();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.RoundedCornersDialog);
        LayoutInflater inflater = LayoutInflater.from(requireActivity());
        View view = inflater.inflate(R.layout.dlg_announcement,
                null, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            final Announcement announcement = arguments.getParcelable("announcement");
            if (announcement != null) {
                TextView becomeVip = view.findViewById(R.id.becomeVip);
                // Only promotion announcements show the button; otherwise it keeps whatever
                // visibility the layout defines.
                if (announcement.promotion) {
                    becomeVip.setVisibility(View.VISIBLE);
                    becomeVip.setOnClickListener(v -> {
                        VipBuyDialog dialog = new VipBuyDialog();
                        // The purchase dialog is shown first, then the announcement is marked
                        // closed and this dialog dismisses, leaving the purchase dialog as a
                        // separate fragment on screen.
                        dialog.show(getFragmentManager(), null);
                        ChatService.getInstanse().makeAnnouncementClosed(announcement.id, false);
                        dismiss();
                    });
                }

                view.findViewById(R.id.close)
                        .setOnClickListener(v -> {
                            ChatService.getInstanse().makeAnnouncementClosed(announcement.id, false);
                            dismiss();
                        });

                ImageView image = view.findViewById(R.id.image);
                // Glide loads the image asynchronously into the view, and an empty URL hides the
                // view instead of making a request.
                if (announcement.image.isEmpty()) {
                    image.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.VISIBLE);
                    Glide.with(requireActivity())
                            .load(announcement.image)
                            .into(image);
                }
                TextView title = view.findViewById(R.id.title);
                if (announcement.title.isEmpty()) {
                    title.setVisibility(View.GONE);
                } else {
                    title.setVisibility(View.VISIBLE);
                    title.setText(announcement.title);
                }
                TextView msg = view.findViewById(R.id.msg);
                msg.setText(announcement.text);

                TextView link = view.findViewById(R.id.link);
                if (announcement.link.isEmpty()) {
                    link.setVisibility(View.GONE);
                } else {
                    link.setVisibility(View.VISIBLE);
                    // Without a caption a fixed default label is shown; only a custom caption is
                    // underlined.
                    if (announcement.link_caption.isEmpty()) {
                        link.setText("Ссылка");
                    } else {
                        link.getPaint()
                                .setUnderlineText(true);
                        link.setText(announcement.link_caption);
                    }

                    link.setOnClickListener(v -> {
                        try {
                            // The link is opened with an ACTION_VIEW intent. Any failure, such as
                            // no app able to handle the URI, is logged and the click has no
                            // further effect.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(announcement.link));
                            requireActivity().startActivity(intent);
                        } catch (Exception e) {
                            log.e("Can't open link ", e);
                        }
                    });
                }
            }
        }
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Tapping outside does not dismiss the dialog. Only the close and promotion buttons record
        // it as closed.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
