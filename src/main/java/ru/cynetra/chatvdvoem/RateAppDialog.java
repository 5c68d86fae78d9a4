/*
 * Asks the user to rate the app, with its screen driven by the state LiveData of a
 * RateAppDialogModel. The observer here sets visibility and enabled flags for each State, while
 * listeners on the rating bar and send button move the model forward. A rating of 4 or more goes
 * to the app's store page and closes; a lower rating switches to a feedback field whose text is
 * sent through the model. KEY_APP_RATED in default preferences is set on the high-rating path or
 * after feedback is sent, and KEY_APPRATE_DISMISS is written by the model when it is cleared.
 */
package ru.cynetra.chatvdvoem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

public class RateAppDialog extends DialogFragment {
    /**
     * Preference keys shared with RateAppDialogModel, which writes the dismiss time under the
     * first one.
     */
    public static final String KEY_APPRATE_DISMISS = "lastDismissTime";
    public static final String KEY_APP_RATED = "isRated";

    private Logger log = Logger.getInstanse();
    private RateAppDialogModel model;
    private SharedPreferences pref;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Scoped to this fragment, so the model and its current state outlive recreation of the
        // dialog; the observer below then re-applies that state to the new views.
        model = new ViewModelProvider(this).get(RateAppDialogModel.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        @SuppressLint("InflateParams")
        final View view = inflater.inflate(R.layout.rate_app_dlg, null);
        RatingBar raiting = view.findViewById(R.id.raiting);
        ImageView image = view.findViewById(R.id.image);
        Button close = view.findViewById(R.id.close);
        TextView title = view.findViewById(R.id.title);
        ProgressBar progress = view.findViewById(R.id.progress);
        EditText textEdit = view.findViewById(R.id.text);
        Button sendBtn = view.findViewById(R.id.send);

        // LiveData hands the current value to a new observer, so the views start in NOT_STARTED on
        // first display, or in whatever state the model had already reached.
        model.state.observe(this, state -> {
            switch (state) {
                case NOT_STARTED:
                    raiting.setVisibility(View.VISIBLE);
                    image.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    sendBtn.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    textEdit.setVisibility(View.INVISIBLE);
                    textEdit.setEnabled(true);
                    close.setEnabled(true);
                    sendBtn.setEnabled(true);
                    break;
                // Hides the rating controls, shows the feedback field and forces the soft keyboard
                // open so the user can type at once.
                case RATE:
                    raiting.setVisibility(View.INVISIBLE);
                    image.setVisibility(View.INVISIBLE);
                    title.setVisibility(View.INVISIBLE);
                    sendBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    textEdit.setVisibility(View.VISIBLE);
                    textEdit.setEnabled(true);
                    close.setEnabled(true);
                    sendBtn.setEnabled(true);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    textEdit.requestFocus();
                    break;
                // Input, close and send are disabled so the text can't change and the dialog can't
                // be closed while the request runs.
                case SENDING:
                    raiting.setVisibility(View.INVISIBLE);
                    image.setVisibility(View.INVISIBLE);
                    title.setVisibility(View.INVISIBLE);
                    sendBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    textEdit.setVisibility(View.VISIBLE);
                    textEdit.setEnabled(false);
                    close.setEnabled(false);
                    sendBtn.setEnabled(false);
                    break;
                // Restores the editable form so the user can retry; the model accepts sendRate
                // again from this state.
                case ERROR:
                    raiting.setVisibility(View.INVISIBLE);
                    image.setVisibility(View.INVISIBLE);
                    title.setVisibility(View.INVISIBLE);
                    sendBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    textEdit.setVisibility(View.VISIBLE);
                    textEdit.setEnabled(true);
                    close.setEnabled(true);
                    sendBtn.setEnabled(true);
                    Toast.makeText(getActivity(), "Не удалось отправить оценку \uD83D\uDE25", Toast.LENGTH_LONG).show();
                    break;
                // The rated flag is written here, so on the feedback path it is set only after a
                // successful send.
                case DONE:
                    pref.edit().putBoolean(KEY_APP_RATED, true).apply();
                    Toast.makeText(getActivity(), "✔ Благодарим за оценку", Toast.LENGTH_LONG).show();
                    hideKeyboard(textEdit);
                    dismiss();
                    break;
            }
        });

        close.setOnClickListener(v -> {
            hideKeyboard(textEdit);
            // dismissAllowingStateLoss closes the dialog even if the activity's state has already
            // been saved.
            dismissAllowingStateLoss();
        });
        sendBtn.setOnClickListener(v -> {
            // Feedback must be 10 to 400 characters long; for example 9 characters shows the limit
            // error and nothing is sent.
            if (textEdit.getText().length() < 10 || textEdit.getText().length() > 400) {
                textEdit.setError(getString(R.string.feedback_limit));
                return;
            }
            // The float rating is truncated to an int, so 3.5 stars is sent as "3".
            model.sendRate(textEdit.getText().toString(), Integer.toString((int) raiting.getRating()));
        });

        // Runs on each rating change; for example 4.0 or 4.5 goes to the store, while 3.5 opens
        // the feedback form.
        raiting.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (rating >= 4) {
                openAppGallery();
            } else {
                model.state.setValue(State.RATE);
            }
        });
        builder.setView(view);

        log.d("RateAppDialog was displayed");
        return builder.create();
    }

    /**
     * Tries the store app's market: URI first, then the store's web page in a browser, then a
     * toast if neither can be handled. The rated flag is set and the dialog closed in every one of
     * these cases.
     */
    private void openAppGallery() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id="
                + getActivity().getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {

            final Intent intent_gog = new Intent(Intent.ACTION_VIEW);
            intent_gog.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                    + getActivity().getPackageName()));

            try {
                startActivity(intent_gog);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.noBrowser, Toast.LENGTH_SHORT).show();
            }
        }

        pref.edit().putBoolean(KEY_APP_RATED, true).apply();
        dismissAllowingStateLoss();
    }

    /**
     * Returns quietly when the fragment is detached or no view is given, since both are needed to
     * reach the input method service and the window token.
     */
    private void hideKeyboard(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null || view == null) {
            return;
        }

        ((InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
