/*
 * Asks the user to confirm leaving the chat, using the confirm_exit_dlg layout. The OK button
 * stops the chat through the chat fragment that ChatService holds, then closes the dialog. Cancel
 * only closes it, as does a touch outside the dialog. show is overridden to remove the dialog and
 * add it again in one transaction, so repeated calls do not stack copies; failures are logged.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ConfirmExitDialog extends DialogFragment implements View.OnClickListener {
    private Button okBtn, cancelBtn;

    private static Logger log = Logger.getInstanse();

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.okBtn) {
            ChatService.getChatFragment().stopChat();
            // Dismissing while allowing state loss avoids an exception when the activity has
            // already saved its state.
            dismissAllowingStateLoss();
        } else if (id == R.id.cancelBtn) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.confirm_exit_dlg, null);

        okBtn = view.findViewById(R.id.okBtn);
        cancelBtn = view.findViewById(R.id.cancelBtn);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        builder.setView(view);

        log.d("ConfirmExitDialog was displayed");

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates the dialog through onCreateDialog before onCreateView, so
        // getDialog is already set here.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        log.d("ConfirmExitDialog hidden!");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        log.d("trying to show ConfirmExitDialog");
        // Remove this dialog first if it is already added, then add it again
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this);
        transaction.add(this, tag);
        try {
            // Allowing state loss lets the dialog be shown even after the activity has saved its
            // state; any exception is logged instead of being thrown to the caller.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            log.e("Can't show ConfirmExitDialog!", e);
        }
    }
}
