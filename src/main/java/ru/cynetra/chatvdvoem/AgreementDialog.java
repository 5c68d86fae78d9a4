/*
 * Shows a non-cancellable full-screen dialog with a web page of rules loaded from the "url"
 * argument. Accepting stores a true "agree" preference, while declining or pressing Back clears
 * ChatActivity.rulesShown and finishes the host activity.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class AgreementDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                R.style.Widget_MaterialComponents_MaterialCalendar_Fullscreen);
        builder.setTitle(R.string.rules);

        builder.setNegativeButton(R.string.decline, (dialog, which) -> {
            ChatActivity.rulesShown = false;
            requireActivity().finish();
        });

        WebView wv = new WebView(requireActivity());
        // Arguments must be set with a "url" entry, because a null getArguments() here throws.
        final String url = getArguments().getString("url");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(url);
        builder.setView(wv);
        // commit writes synchronously, so the flag is stored before the dialog closes.
        builder.setPositiveButton(R.string.accept, (dialog, which) -> sharedPreferences.edit()
                .putBoolean("agree", true)
                .commit());
        final AlertDialog create = builder.setCancelable(false)
                .create();
        create.setCanceledOnTouchOutside(false);
        create.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ChatActivity.rulesShown = false;
                requireActivity().finish();
            }
            // Returning true consumes every key, so no key reaches the dialog's default handling,
            // including its own Back dismissal.
            return true;
        });
        return create;
    }
}
