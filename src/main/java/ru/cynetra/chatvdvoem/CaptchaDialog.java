/*
 * Shows a captcha image and sends the typed answer to ChatService. The image arrives as a base64
 * PNG data string in the "captcha_image" argument. The refresh icon asks ChatService for a new
 * captcha, and setNewImage swaps a new image into the open dialog. The dialog cannot be cancelled
 * by touching outside it or by the back key.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class CaptchaDialog extends DialogFragment {
    private EditText captchaText;
    private ImageView captcha;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold "captcha_image": a missing value leaves image null, and the
        // replace call below then throws.
        String image = getArguments().getString("captcha_image");
        LayoutInflater dialogInflater = LayoutInflater.from(getContext());
        final View view = dialogInflater.inflate(R.layout.dlg_captcha, null, false);
        captcha = view.findViewById(R.id.captcha);
        captchaText = view.findViewById(R.id.captchaText);
        Button sendBtn = view.findViewById(R.id.send);
        ImageView newImage = view.findViewById(R.id.newImage);
        Button closeButton = view.findViewById(R.id.close);

        // Closing stops the chat before dismissing, so leaving the captcha unsolved ends the chat.
        closeButton.setOnClickListener((v) -> {ChatService.getInstanse().stopChat(); getDialog().dismiss();});
        sendBtn.setOnClickListener((v) -> {
            send();
        });
        newImage.setOnClickListener((v) -> {
            ChatService.getInstanse().requestNewCaptcha();
        });
        captchaText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The listener returns true for every action, so the keyboard action is always
                // consumed here, but only Done calls send.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    send();
                }
                return true;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Ввод капчи");
        builder.setView(view);
        // Only the exact "data:image/png;base64," prefix is stripped, and a string without it is
        // decoded whole. If the bytes are not a decodable image, decodeByteArray returns null and
        // the view shows nothing.
        byte[] imageBytes = Base64.decode(image.replace("data:image/png;base64,", ""), Base64.DEFAULT);
        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        captcha.setImageBitmap(decodedImage);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener((d) -> {
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Swallow the back key so the dialog can only be closed through its own buttons
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return false;
        });
        return dialog;
    }

    private void send() {
        // An empty answer only puts an error on the field and keeps the dialog open.
        String text = captchaText.getText().toString();
        if (text.isEmpty()) {
            captchaText.setError(requireActivity().getString(R.string.emptyMsg));
        } else {
            ChatService.getInstanse().captchaSolved(text);
            getDialog().dismiss();
        }
    }

    public void setNewImage(String image) {
        // Storing the image in the arguments makes a recreated dialog show it rather than the
        // first one. captcha is assigned in onCreateDialog, so this must run after the dialog has
        // been created.
        getArguments().putString("captcha_image", image);
        byte[] imageBytes = Base64.decode(image.replace("data:image/png;base64,", ""), Base64.DEFAULT);
        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        captcha.setImageBitmap(decodedImage);
    }
}
