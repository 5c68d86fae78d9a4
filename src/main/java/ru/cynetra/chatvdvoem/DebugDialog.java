/*
 * Debug dialog that edits the default shared preferences directly. The clear button removes two
 * stored keys and shows a success toast. The checkbox reads and writes the boolean "screenshots"
 * key. The close button dismisses the dialog. The inflated view is placed inside an AlertDialog
 * built with a fixed light alert theme.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import es.dmoral.toasty.Toasty;

public class DebugDialog extends DialogFragment {
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

		// Inflated without a parent because the builder's setView attaches it later.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_debug, null, false);


		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

		view.findViewById(R.id.clear).setOnClickListener(view1 -> {
			// commit writes synchronously, so both keys are gone before the toast shows.
			preferences.edit().remove("HIDDEN_ANNOUNCES").remove("HIDDEN_ANNOUNCES_CHAT").commit();
			Toasty.success(requireActivity(), "Готово").show();
		});

		CheckBox screenShots = view.findViewById(R.id.screenshots);
		// A missing key reads as false, so the box starts unchecked.
		screenShots.setChecked(preferences.getBoolean("screenshots", false));
		screenShots.setOnCheckedChangeListener((buttonView, isChecked) -> {
			preferences.edit().putBoolean("screenshots", isChecked).commit();
		});
		view.findViewById(R.id.close).setOnClickListener(view1 -> {
			this.dismiss();
		});


		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle("Отладка");
		builder.setView(view);
		return builder.create();
	}
}
