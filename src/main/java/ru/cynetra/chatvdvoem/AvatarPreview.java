/*
 * Dialog fragment showing a user's avatar, loaded by Glide from the "url" argument, with the
 * "name" argument beneath it. An admin label is visible only when the "admin" flag is true.
 * onResume resizes the dialog window to a fixed width once it is shown.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

public class AvatarPreview extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // All three values come from the arguments, which must be set; a missing "admin" boolean
        // reads as false.
        final String url = getArguments().getString("url");
        final String name = getArguments().getString("name");
        final boolean admin = getArguments().getBoolean("admin");
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_avatar_preview, null, false);
        ImageView avatar = view.findViewById(R.id.avatar);
        TextView userName = view.findViewById(R.id.userName);
        TextView admins = view.findViewById(R.id.admin);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setView(view);

        userName.setText(name);
        if (admin) {
            admins.setVisibility(View.VISIBLE);
        } else {
            admins.setVisibility(View.GONE);
        }

        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(R.string.closeBtn, null);
        Glide.with(requireActivity())
                .load(url)
                .into(avatar);
        return builder.create();
    }


    @Override
    public void onResume() {
        super.onResume();
        // This runs in onResume because the dialog window exists by then. The width is fixed at
        // 320dp converted to pixels, and the height follows the content.
        ViewGroup.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = Utils.convertDpToPixel(320);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow()
                .setAttributes((WindowManager.LayoutParams) params);
    }
}
