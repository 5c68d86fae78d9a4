/*
 * Drives the chat input bar between typing mode and the voice-message stages of recording,
 * reviewing, sending and error. findVoiceViews must run on the inflated layout before anything
 * else, because every other method reads the view fields it fills. onRecorderStateChanged toggles
 * visibility for each RecorderState and, while recording, calls updateRecordingTime, which shows
 * elapsed time and stops the adapter's recording once the service's maxAudio limit is reached.
 * checkVipOrShowDialog and startVoiceRecord gate voice features on the service's audio settings
 * and open a VIP or paid-access dialog when access is lacking, while showNoPermissionsAlert leads
 * the user to this app's system settings page.
 */
package ru.cynetra.chatvdvoem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.masoudss.lib.WaveformSeekBar;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;

import ru.cynetra.chatvdvoem.core.AudioSettings;
import ru.cynetra.chatvdvoem.view.CheckableView;
import ru.cynetra.chatvdvoem.voice.RecorderState;
import ru.cynetra.chatvdvoem.voice.VipNeededDialog;

public class CommonChatFragment extends Fragment {
    private Logger log = Logger.getInstanse();

    protected static final int MY_PERMISSIONS_REQUEST_VOICE = 10;
    protected EditText msgText;
    protected TextView recordTime, clickToRetry;
    protected ImageView sendMsgBtn, recordStop, sendVoiceBtn, sendCoinsBtn, sendPhotoBtn;
    protected WaveformSeekBar waveformSeekBar;
    protected View msgTextBlock, voiceBlock, voiceRecordingBlock,
            voiceRecorded, voiceSending, voiceSendingError, cancelVoiceBtn, cancelSendBtn;
    protected CheckableView playPause;

    /**
     * Fills every view field from the given root; any id missing from that layout leaves its field
     * null, and later state changes would then fail on it.
     */
    protected void findVoiceViews(View v) {
        sendCoinsBtn = v.findViewById(R.id.sendCoinsBtn);
        msgText = v.findViewById(R.id.msgText);
        sendMsgBtn = v.findViewById(R.id.sendMsgBtn);
        sendPhotoBtn = v.findViewById(R.id.sendPhotoBtn);
        voiceBlock = v.findViewById(R.id.voiceBlock);
        voiceRecordingBlock = v.findViewById(R.id.voiceRecordingBlock);
        voiceRecorded = v.findViewById(R.id.voiceRecorded);
        voiceSending = v.findViewById(R.id.voiceSending);
        voiceSendingError = v.findViewById(R.id.voiceSendingError);
        msgTextBlock = v.findViewById(R.id.msgTextBlock);
        recordTime = v.findViewById(R.id.recordTime);
        recordStop = v.findViewById(R.id.recordStop);
        sendVoiceBtn = v.findViewById(R.id.sendVoiceBtn);
        waveformSeekBar = v.findViewById(R.id.waveformSeekBar);
        cancelVoiceBtn = v.findViewById(R.id.cancelVoiceBtn);
        playPause = v.findViewById(R.id.playPause);
        clickToRetry = v.findViewById(R.id.clickToRetry);
        cancelSendBtn = v.findViewById(R.id.cancelSendBtn);
    }

    protected void onRecorderStateChanged(RecorderState newState, ChatListAdapter adapter) {
        switch (newState) {
            // Returns to typing mode and resets the timer label; the send button icon follows the
            // text field, so an empty field shows the mic icon and a single typed character shows
            // the send icon.
            case NOT_STARTED:
                msgTextBlock.setVisibility(View.VISIBLE);
                voiceBlock.setVisibility(View.GONE);
                recordTime.setText("00:00");
                sendCoinsBtn.setVisibility(View.VISIBLE);
                sendPhotoBtn.setVisibility(View.VISIBLE);
                if (msgText.getText().length() == 0) {
                    sendMsgBtn.setImageResource(R.drawable.ic_mic);
                } else {
                    sendMsgBtn.setImageResource(R.drawable.send_message);
                }
                break;
            // The time label is refreshed once here; it only advances when updateRecordingTime is
            // called again.
            case RECORDING:
                msgTextBlock.setVisibility(View.GONE);
                voiceBlock.setVisibility(View.VISIBLE);
                voiceRecordingBlock.setVisibility(View.VISIBLE);
                voiceRecorded.setVisibility(View.GONE);
                voiceSending.setVisibility(View.GONE);
                voiceSendingError.setVisibility(View.GONE);
                sendCoinsBtn.setVisibility(View.GONE);
                sendPhotoBtn.setVisibility(View.GONE);
                sendMsgBtn.setImageResource(R.drawable.ic_stop);
                updateRecordingTime(adapter);
                break;
            case RECORDED:
                msgTextBlock.setVisibility(View.GONE);
                voiceBlock.setVisibility(View.VISIBLE);
                voiceRecordingBlock.setVisibility(View.GONE);
                voiceRecorded.setVisibility(View.VISIBLE);
                voiceSending.setVisibility(View.GONE);
                voiceSendingError.setVisibility(View.GONE);
                // The waveform is drawn from the peaks the adapter collected during recording.
                waveformSeekBar.setSample(adapter.voicePeaks);
                // Returning true consumes every touch, so the waveform only displays the clip and
                // cannot be dragged to seek.
                waveformSeekBar.setOnTouchListener((view, event) -> {
                    // Just ignore touch events
                    return true;
                });
                log.d("waveformSeekBar.isEnabled() " + waveformSeekBar.isEnabled());
                sendCoinsBtn.setVisibility(View.GONE);
                sendPhotoBtn.setVisibility(View.GONE);
                sendMsgBtn.setImageResource(R.drawable.send_message);
                break;
            // SENDING and ERROR leave the send button icon as the previous state set it; a state
            // without a case here changes no views at all.
            case SENDING:
                msgTextBlock.setVisibility(View.GONE);
                voiceBlock.setVisibility(View.VISIBLE);
                voiceRecordingBlock.setVisibility(View.GONE);
                voiceRecorded.setVisibility(View.GONE);
                voiceSending.setVisibility(View.VISIBLE);
                voiceSendingError.setVisibility(View.GONE);
                sendCoinsBtn.setVisibility(View.GONE);
                sendPhotoBtn.setVisibility(View.GONE);
                break;
            case ERROR:
                msgTextBlock.setVisibility(View.GONE);
                voiceBlock.setVisibility(View.VISIBLE);
                voiceRecordingBlock.setVisibility(View.GONE);
                voiceRecorded.setVisibility(View.GONE);
                voiceSending.setVisibility(View.GONE);
                voiceSendingError.setVisibility(View.VISIBLE);
                sendCoinsBtn.setVisibility(View.GONE);
                sendPhotoBtn.setVisibility(View.GONE);
                break;
        }
    }

    protected void updateRecordingTime(ChatListAdapter adapter) {
        // elapsedRealtime counts from boot and does not jump when the wall clock is changed, so
        // the difference from recorderStartTime stays correct; for example 75000 ms is shown as
        // "01:15".
        long millis = SystemClock.elapsedRealtime() - adapter.recorderStartTime;
        recordTime.setText(DurationFormatUtils.formatDuration(millis, "mm:ss"));
        // maxAudio is treated as seconds, so a limit of 60 stops the recording at the first update
        // where 60000 ms or more have passed.
        if (millis >= TimeUnit.SECONDS.toMillis(ChatService.getInstanse().serviceSettings.maxAudio)) {
            adapter.stopRecord();
        }
    }

    /**
     * Checks the receive settings in a fixed order: ALL, then VIP, then PAYMENT, and the first
     * flag that is set decides. It returns true only when access is granted; when a dialog is
     * shown, or when no flag is set at all, it returns false, and in the last case no dialog
     * appears.
     */
    protected boolean checkVipOrShowDialog() {
        AudioSettings settings = ChatService.getInstanse().serviceSettings.audioReceive;
        if (settings.ALL) {
            return true;
        }

        if (settings.VIP) {
            if (ChatService.getInstanse().isVipEnabled()) {
                return true;
            }
            VipNeededDialog dlg = new VipNeededDialog();
            Bundle bundle = new Bundle();
            // The VIP dialog here gets a "msg" argument, while the one opened from
            // startVoiceRecord is shown without arguments.
            bundle.putString("msg", getString(R.string.voice_message_descr2));
            dlg.setArguments(bundle);
            dlg.show(getFragmentManager(), VipNeededDialog.class.getSimpleName());
            return false;
        }

        if (settings.PAYMENT) {
            if (ChatService.getInstanse().isExposeContactInfoAvailable()) {
                return true;
            }
            ShowUserInfoDialog dlg = new ShowUserInfoDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.voice_messages));
            dlg.setArguments(bundle);
            dlg.show(getFragmentManager(), ShowUserInfoDialog.class.getSimpleName());
            return false;
        }

        return false;
    }

    /**
     * Uses the same ALL, VIP, PAYMENT order as checkVipOrShowDialog, but against the send
     * settings, and returns nothing. If no flag is set, recording does not start and no dialog is
     * shown.
     */
    protected void startVoiceRecord(ChatListAdapter adapter) {
        AudioSettings settings = ChatService.getInstanse().serviceSettings.audioSend;
        if (settings.ALL) {
            adapter.startRecord();
            return;
        }

        if (settings.VIP) {
            if (ChatService.getInstanse().isVipEnabled()) {
                adapter.startRecord();
            } else {
                new VipNeededDialog().show(getFragmentManager(), VipNeededDialog.class.getSimpleName());
            }
            return;
        }

        if (settings.PAYMENT) {
            if (ChatService.getInstanse().isExposeContactInfoAvailable()) {
                adapter.startRecord();
            } else {
                ShowUserInfoDialog dlg = new ShowUserInfoDialog();
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.voice_messages));
                dlg.setArguments(bundle);
                dlg.show(getFragmentManager(), ShowUserInfoDialog.class.getSimpleName());
            }
        }
    }

    protected void showNoPermissionsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
        // Setting Dialog Title
        alertDialog.setTitle(R.string.no_access)
                // Setting Dialog Message
                .setMessage(R.string.no_mic_permissions)
                // Setting Icon to Dialog
                .setIcon(R.drawable.ic_mic_off)
                // Setting Positive Button that opens the app settings
                .setPositiveButton(R.string.settings, (dialog, which) -> {
                    // Starting the settings activity can throw, so the error is only logged and
                    // the dialog is still dismissed below.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds a "package:" URI with this app's package name, so the settings
                        // screen opens on this app's own details page.
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        log.e("Can't open settings", e);
                    }
                    dialog.dismiss();
                })
                // Setting Negative Button
                .setNegativeButton(android.R.string.cancel, null);

        // Showing Alert Message
        alertDialog.show();
    }
}
