/*
 * A feedback form with email and text fields. On send it checks the email format and a 10 to 400
 * character text length. It then disables the controls and starts a thread that posts a multipart
 * form to /sm.php on the current server. The form holds the text, the email, the stored phone, and
 * the guid and nickname when they exist. The thread reports back through a Handler created in
 * onCreateDialog: success shows a toast and dismisses the dialog, and failure shows a toast and
 * re-enables the form for another try.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class FeedbackDialog extends DialogFragment implements View.OnClickListener {
    private static Logger log = Logger.getInstanse();

    private Button okBtn;
    private Button cancelBtn;
    private EditText email;
    private EditText text;
    private ProgressBar progressBar;

    private String oldName;
    private Thread sender;
    /**
     * Created on the main thread in onCreateDialog; the sender thread posts all view changes
     * through it.
     */
    private Handler handler;

    /**
     * Does nothing when the fragment is detached or no view is given.
     */
    private void hideKeyboard(View v) {
        FragmentActivity act = getActivity();
        if (act == null || v == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        final FragmentActivity act = getActivity();

        switch (id) {
            case R.id.cancel:
                hideKeyboard(email);
                // Allows dismissal even after the activity has saved its state.
                dismissAllowingStateLoss();
                break;

            case R.id.send:
                email.setError(null);
                text.setError(null);

                // The email is checked before the text, and each failure returns at once, so only
                // one field shows an error at a time.
                if (!isValidEmail(email.getText())) {
                    email.setError(act.getString(R.string.feedback_email));
                    return;
                }

                int textLength = text.getText().length();
                // Both bounds are inclusive: 9 characters are rejected, and 10 and 400 are
                // accepted.
                if (textLength < 10 || textLength > 400) {
                    text.setError(act.getString(R.string.feedback_limit));
                    return;
                }

                hideKeyboard(email);

                // Locks the form while the thread runs, so a second send cannot start until the
                // first one fails.
                okBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                text.setEnabled(false);
                email.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                sender = new Thread() {
                    @Override
                    public void run() {
                        try {
                            ChatService service = ChatService.getInstanse();
                            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getContext());

                            MultipartEntity entity = new MultipartEntity();
                            entity.addPart("email", email.getText().toString());
                            entity.addPart("text", text.getText().toString());
                            entity.addPart("platform", "android");
                            // Built from the last stored country code and phone; a missing value
                            // is replaced by its placeholder text.
                            entity.addPart("phone", "+" + sPref.getString("LAST_CODE", "[no-code]")
                                    + sPref.getString("LASTPHONE", "[no-phone]"));

                            String guid = service.getGuid();
                            // Optional fields are added only when ChatService has a value.
                            if (guid != null) { entity.addPart("guid", guid); }
                            String nick = service.getNickname();
                            if (nick != null) { entity.addPart("login", nick); }

                            // Any exception from the post, including one from the 5000 timeout
                            // passed here, goes to the catch block below.
                            String result = Utils.multipost("https://" + ChatService.getInstanse().getCurrentServer() + "/sm.php", entity, 5000);
                            log.e("Result %s", result);
                            // View changes go through handler because this code runs on the sender
                            // thread.
                            handler.post(() -> {
                                Toast.makeText(act, "Your feedback has been sent", Toast.LENGTH_SHORT).show();
                                dismissAllowingStateLoss();
                            });
                        } catch (Exception ex) {
                            log.e("Can't send feedback", ex);
                            // Reverses every step of the lock above, so the user can edit and send
                            // again.
                            handler.post(() -> {
                                Toast.makeText(act, "Can't send feedback", Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.INVISIBLE);
                                okBtn.setEnabled(true);
                                cancelBtn.setEnabled(true);
                                text.setEnabled(true);
                                email.setEnabled(true);
                            });
                        }
                    }
                };
                sender.start();
                break;
        }
    }

    /**
     * Null or empty input is rejected first; otherwise Android's Patterns.EMAIL_ADDRESS pattern
     * must match the whole input.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Handler created without arguments binds to the calling thread's looper, which is the
        // main thread here.
        handler = new Handler();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_feedback, null);
        this.okBtn = rootView.findViewById(R.id.send);
        this.cancelBtn = rootView.findViewById(R.id.cancel);
        this.email = rootView.findViewById(R.id.email);
        this.text = rootView.findViewById(R.id.text);
        this.progressBar = rootView.findViewById(R.id.progressBar);

        this.okBtn.setOnClickListener(this);
        this.cancelBtn.setOnClickListener(this);

        builder.setTitle(R.string.feedback);
        builder.setView(rootView);

        View tipsBlock = rootView.findViewById(R.id.tipsBlock);
        rootView.findViewById(R.id.tipsClose).setOnClickListener(v -> {
            tipsBlock.setVisibility(View.GONE);
        });

        final Context ctx = getActivity();
        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open and puts focus on the email field.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        email.requestFocus();


        log.d("RenameDialog was displayed");
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates its dialog before onCreateView, so getDialog() already returns it
        // here.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
