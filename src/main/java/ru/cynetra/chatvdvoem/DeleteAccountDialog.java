/*
 * Runs a two-step account deletion. The first press of delete switches to a code field and asks
 * ChatService to start deletion, and the entered code is then sent with deleteAccountConfirm. The
 * outcome comes back through onResult, called from outside. On success it dismisses the dialog and
 * logs out through a SettingsFragment; on error it re-enables the field and shows the message. The
 * static isStep2 lets a recreated dialog open at the code step. showRetry is posted on the app
 * handler 30 seconds after each request and removed in onDestroyView.
 */
package ru.cynetra.chatvdvoem;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

public class DeleteAccountDialog extends DialogFragment {
    private ViewGroup step1;
    private ViewGroup step2;
    private TextView delete;
    private TextView cancel;
    private TextView retry;
    private EditText code;
    /**
     * Static, so it is shared by every instance and outlives the dialog; this class only ever sets
     * it to true.
     */
    public static boolean isStep2;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending showRetry so it cannot touch the retry view after the view is destroyed.
        ChatApp.getContext().handler.removeCallbacks(showRetry);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.RoundedCornersDialog);
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dlg_delete_account, null, false);

        step1 = view.findViewById(R.id.step1);
        step2 = view.findViewById(R.id.step2);

        delete = view.findViewById(R.id.delete);
        cancel = view.findViewById(R.id.cancel);

        code = view.findViewById(R.id.code);
        retry = view.findViewById(R.id.retry);
        retry.setText(HtmlCompat.fromHtml(getString(R.string.retry_call), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Resends the deletion request, hides the link and schedules it to reappear after another
        // 30 seconds.
        retry.setOnClickListener(v -> {
            ChatService.getInstanse().deleteAccount();
            retry.setVisibility(View.GONE);
            ChatApp.getContext().handler.postDelayed(showRetry, 30000);
        });

        if (isStep2) {
            step1.setVisibility(View.GONE);
            step2.setVisibility(View.VISIBLE);
            delete.setText(R.string.delete);
        } else {
            step1.setVisibility(View.VISIBLE);
            step2.setVisibility(View.GONE);
            delete.setText(R.string.contin);
        }

        // The keyboard's Done action submits the code just as delete does at step 2. Returning
        // true consumes the action even when offline.
        code.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!ChatService.getInstanse().isConnected()) {
                    Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    return true;
                }

                deleteAccount();

                return true;
            }

            return false;
        });

        delete.setOnClickListener(v -> {
            if (!ChatService.getInstanse().isConnected()) {
                Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                return;
            }

            if (isStep2) {
                deleteAccount();
            } else {
                step1.setVisibility(View.GONE);
                step2.setVisibility(View.VISIBLE);
                delete.setText(R.string.delete);
                code.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(code, 0);

                isStep2 = true;

                // The retry link appears only after this delay, and the request is sent after it
                // is scheduled.
                ChatApp.getContext().handler.postDelayed(showRetry, 30_000);

                ChatService.getInstanse().deleteAccount();
            }
        });
        cancel.setOnClickListener(v -> {
            // The field is disabled before dismissal, in the same order as disableInputAndDismiss.
            code.setEnabled(false);
            getDialog().dismiss();
        });

        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Codes shorter than four characters are rejected locally: "123" shows an error, while "1234"
     * is sent. The field stays disabled until onResult re-enables it on error.
     */
    private void deleteAccount() {
        String enteredCode = code.getText().toString();
        if (enteredCode.length() < 4) {
            code.setError(getString(R.string.invalidCode));
            return;
        }

        code.setEnabled(false);
        ChatService.getInstanse().deleteAccountConfirm(enteredCode);
    }

    private Runnable showRetry = new Runnable() {
        @Override
        public void run() {
            retry.setVisibility(View.VISIBLE);
        }
    };


    public void disableInputAndDismiss() {
        code.setEnabled(false);
        getDialog().dismiss();
    }


    /**
     * A null error means success; any other value is shown on the code field. Only the first
     * SettingsFragment found is asked to log out.
     */
    public void onResult(String error) {
        if (error == null) {
            getDialog().dismiss();
            List<Fragment> fragments = getFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment) f).logout((ChatActivity) requireActivity());
                    break;
                }
            }
        } else {
            code.setEnabled(true);
            code.setError(error);
        }
    }
}
