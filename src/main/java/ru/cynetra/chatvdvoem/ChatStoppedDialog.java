/*
 * Shows a dialog after a chat ends, with two restart buttons, three share buttons and an optional
 * clickable banner. show() sets the static notifyUser flag and re-adds this fragment through a
 * transaction that tolerates state loss. The next onResume reads that flag to play one
 * notification. setDisconnectType and setTitle supply string resource ids before showing, and
 * onSaveInstanceState keeps them across recreation. Every click in onClick either restarts a chat
 * through the activity's ChatService or opens a share URL, and then dismisses the dialog.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Formatter;

public class ChatStoppedDialog extends DialogFragment implements View.OnClickListener {
    private static Logger log = Logger.getInstanse();
    /**
     * Static, so all instances share it: show() sets it and onResume clears it after notifying
     * once.
     */
    private static boolean notifyUser = false;
    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MSG";

    /**
     * String resource id for the message view; it must hold a valid id by the time onCreateDialog
     * passes it to TextView.setText(int).
     */
    private int message;
    private int title;
    private View shareFb;
    private View shareTw;
    private View shareVk;
    private ImageView dialogBanner;

    /**
     * The three share intents differ only in the sn code (getVkIntent 0, getFbIntent 1,
     * getTwIntent 2); action is always 1.
     */
    public static Intent getFbIntent() {
        return intentBuilder(1, 1);
    }

    public static Intent getTwIntent() {
        return intentBuilder(2, 1);
    }

    public static Intent getVkIntent() {
        return intentBuilder(0, 1);
    }

    /**
     * Builds a VIEW intent for a share URL whose query carries sn, action, the current chat
     * counter and the device id. For example, sn=1 with a counter of 5 gives
     * "sn=1&action=1&chatnumber=5&uid=" followed by the id.
     */
    private static Intent intentBuilder(int sn, int action) {
        String id = ChatService.getDeviceID();
        Formatter formatter = new Formatter();
        int chatCounter = ChatService.getChatCounter();
        formatter.format("http://sharelink.example/share/s.php?sn=%d&action=%d&chatnumber=%d&uid=%s", sn, action, chatCounter, id);
        // The string is read before close(), because a closed Formatter throws
        // FormatterClosedException on toString.
        String url = formatter.toString();
        formatter.close();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }


    @Override
    public void onClick(View v) {
        // getActivity() is null when the fragment is detached, so each branch checks it. The cast
        // assumes the host is a ChatActivity.
        ChatActivity chatActivity = (ChatActivity) getActivity();
        Intent intent = null;
        switch (v.getId()) {
            case R.id.retry:
                if (chatActivity != null) {
                    ChatService chatService = chatActivity.getService();
                    if (chatService != null) {
                        chatService.startNewChat(false);
                    } else {
                        log.e("ChatService is null. Can't restart chat");
                    }
                } else {
                    log.e("Activity is null. Can't restart chat");
                }
                break;
            // Without a secret the registration screen is shown instead of a chat; with one, the
            // chat starts with startNewChat(true).
            case R.id.superRetry:
                if (chatActivity != null) {
                    ChatService chatService = chatActivity.getService();
                    if (chatService != null) {
                        if (chatService.getSecret() == null) {
                            chatActivity.showRegScreen(false);
                        } else {
                            chatService.startNewChat(true);
                        }
                    } else {
                        log.e("ChatService is null. Can't restart chat");
                    }
                } else {
                    log.e("Activity is null. Can't restart chat");
                }
                break;
            case R.id.shareFb:
                intent = getFbIntent();
                break;

            case R.id.shareTw:
                intent = getTwIntent();
                break;

            case R.id.shareVk:
                intent = getVkIntent();
                break;
        }
        // Only the share buttons set an intent; the restart buttons leave it null and go straight
        // to dismiss.
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.noBrowser, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs for every click, including failed restarts and failed share launches.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.chat_stopped, null);
        view.findViewById(R.id.retry).setOnClickListener(this);
        view.findViewById(R.id.superRetry).setOnClickListener(this);
        TextView dlgMsg = (TextView) view.findViewById(R.id.dlgMsg);
        TextView dialogTitle = (TextView) view.findViewById(R.id.dlgTitle);
        shareFb = view.findViewById(R.id.shareFb);
        shareVk = view.findViewById(R.id.shareVk);
        shareTw = view.findViewById(R.id.shareTw);
        dialogBanner = (ImageView) view.findViewById(R.id.dialogBanner);

        // The banner is shown only when getCurrentPair_1 returns a pair: first is the image, and
        // second is the URL opened on a banner tap.
        Pair<Bitmap, String> pair = ChatService.getCurrentPair_1();
        if (pair == null) {
            dialogBanner.setVisibility(View.GONE);
        } else {
            dialogBanner.setVisibility(View.VISIBLE);
            dialogBanner.setImageBitmap(pair.first);
            dialogBanner.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(pair.second));
                    FragmentActivity activity = getActivity();
                    if (activity != null) activity.startActivity(intent);
                }
            });
        }
        shareFb.setOnClickListener(this);
        shareVk.setOnClickListener(this);
        shareTw.setOnClickListener(this);
        // A recreated fragment is a new instance whose setters were never called, so the saved ids
        // replace the default zeros.
        if (savedInstanceState != null) {
            message = savedInstanceState.getInt(MESSAGE);
            title = savedInstanceState.getInt(TITLE);
        }
        dlgMsg.setText(message);
        dialogTitle.setText(title);
        builder.setView(view);
        log.d("ChatStoppedDialog was displayed");
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is already built here because DialogFragment creates the dialog before it
        // asks for the view.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        log.d("ChatStoppedDialog hidden!");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag makes the sound play once per show() call, not on every resume, such as coming
        // back from a share browser.
        if (notifyUser) {
            ChatService chatService = ChatService.getInstanse();
            if (chatService != null) {
                // 2 is the chat-stop sound
                chatService.notifyUser(2, true);
            } else {
                log.d("can't play SOUND_CHAT_STOP. ChatService == null ");
            }
            notifyUser = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves both ids under the keys that onCreateDialog reads back.
        outState.putInt(MESSAGE, message);
        outState.putInt(TITLE, title);
    }

    /**
     * The type value is stored directly as the message string resource id.
     */
    public void setDisconnectType(int type) {
        message = type;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        log.d("trying to show ChatStoppedDialog");
        // Set before the commit so that the added fragment's first onResume plays the sound.
        notifyUser = true;
        FragmentTransaction transaction = manager.beginTransaction();
        // Removing and then adding in one transaction lets the same instance be shown again under
        // the tag even if it is already added.
        transaction.remove(this);
        transaction.add(this, tag);
        try {
            // Allowing state loss keeps a commit after onSaveInstanceState from throwing
            // IllegalStateException. Other exceptions are logged and the dialog is simply not
            // shown.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            log.e("Can't show ChatStoppedDialog!", e);
        }
    }
}
