/*
 * Bridges a LiveData observer to RateAppDialog. The dialog and its seven widgets are captured once
 * at construction, and each emitted value is handed with all of them to the dialog's handleState,
 * so the dialog redraws from one place.
 */
package ru.cynetra.chatvdvoem;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class RateAppDialogStateObserver implements Observer {
    public final RateAppDialog dialog;
    public final RatingBar ratingBar;
    public final ImageView imageView;
    public final TextView textView;
    public final Button button;
    public final EditText editText;
    public final ProgressBar progressBar;
    public final Button secondButton;

    public RateAppDialogStateObserver(final RateAppDialog dialog, final RatingBar ratingBar, final ImageView imageView, final TextView textView, final Button button, final EditText editText, final ProgressBar progressBar, final Button secondButton) {
        this.dialog = dialog;
        this.ratingBar = ratingBar;
        this.imageView = imageView;
        this.textView = textView;
        this.button = button;
        this.editText = editText;
        this.progressBar = progressBar;
        this.secondButton = secondButton;
    }

    @Override
    public final void onChanged(final Object state) {
        // The raw Observer delivers an Object. A non-null value of another type throws
        // ClassCastException here, while null passes through the cast.
        this.dialog.handleState(this.ratingBar, this.imageView, this.textView, this.button, this.editText, this.progressBar, this.secondButton, (State) state);
    }
}
