/*
 * Dialog that collects a text description and hands it to SendLogsDialogModel to send logs,
 * mirroring the model's state LiveData in the UI. Send starts the model and leaves the dialog
 * open; the observer disables input and shows progress while RUNNING, re-enables it on NOT_STARTED
 * or ERROR, and closes on CANCELED or DONE. Cancel hides the keyboard, cancels the model and
 * dismisses at once. The model comes from a ViewModelProvider scoped to this fragment, so its
 * state outlives configuration changes and the latest value is delivered again to the rebuilt
 * views.
 */
package ru.cynetra.chatvdvoem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import es.dmoral.toasty.Toasty;

public class SendLogsDialog extends DialogFragment {

	private SendLogsDialogModel model;

	private ProgressBar progressBar;
	private Button cancel;
	private Button send;
	private EditText text;

	/**
	 * Does nothing when the fragment is detached or view is null.
	 */
	private void hideKeyboard(View view) {
		Activity activity = getActivity();
		if (activity != null && view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		model = new ViewModelProvider(this).get(SendLogsDialogModel.class);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_logs, null);

		progressBar = view.findViewById(R.id.progressBar);
		cancel = view.findViewById(R.id.cancel);
		send = view.findViewById(R.id.send);
		text = view.findViewById(R.id.descr);

		builder.setView(view);
		builder.setTitle(R.string.bugreport_title);
		builder.setCancelable(true);
		AlertDialog dlg = builder.create();
		// The delayed callback re-checks activity and text because the fragment may be detached
		// before the 200 ms delay ends.
		dlg.setOnShowListener(di -> {
			view.postDelayed(() -> {
				Activity activity = getActivity();
				if (activity != null && text != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					text.requestFocus();
					imm.showSoftInput(text, 0);
				}
			}, 200);
		});
		// Outside taps don't dismiss the dialog, so a send in progress isn't closed by a stray
		// touch.
		dlg.setCanceledOnTouchOutside(false);

		cancel.setOnClickListener(view1 -> {
			hideKeyboard(text);
			model.cancel();
			dismiss();
		});

		send.setOnClickListener(view1 -> {
			hideKeyboard(text);
			model.sendLogs(text.getText().toString());
		});

		// Observed with the fragment as lifecycle owner, so updates stop once it is destroyed.
		model.state.observe(this, state -> {
			switch (state) {
				case RUNNING:
					progressBar.setVisibility(View.VISIBLE);
					text.setEnabled(false);
					cancel.setEnabled(false);
					send.setEnabled(false);
					break;
				case NOT_STARTED:
					progressBar.setVisibility(View.GONE);
					text.setEnabled(true);
					cancel.setEnabled(true);
					send.setEnabled(true);
					break;
				case CANCELED:
					dismiss();
					break;
				case DONE:
					dismiss();
					Toasty.success(requireActivity(), "Логи отправлены \uD83D\uDC4C").show();
					break;
				case ERROR:
					progressBar.setVisibility(View.GONE);
					text.setEnabled(true);
					cancel.setEnabled(true);
					send.setEnabled(true);
					Toasty.error(requireActivity(), "Произошла ошибка").show();
					break;
			}
		});

		return dlg;
	}
}
