/*
 * Shows one contact's chat: the message list, a text, voice, photo, sticker and coin input area,
 * and an action-bar title with avatar, name, VIP badge and online status. Callers fill the static
 * bundle and flags through setBundle, setUserName and setContactRemoved before the view is
 * created, and onCreateView reads them once. onResume registers the fragment with ChatService and
 * starts a one-second refresh, setAdapter attaches the contact's ChatListAdapter, and setters such
 * as setNickname, setAvatar and setOnlineState update the title later. A main-thread Handler runs
 * the delayed work: list refresh, resetting the typing status, and stopping voice recording after
 * a pause. onStop unregisters from the service and drops the adapter.
 */
package ru.cynetra.chatvdvoem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cynetra.chatvdvoem.camera.NewCamera;
import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.core.StickerGroup;
import ru.cynetra.chatvdvoem.db.ChatDB;
import ru.cynetra.chatvdvoem.voice.RecorderState;

@SuppressLint("InflateParams")
public class ContactFragment extends CommonChatFragment implements
        OnItemLongClickListener, PreviewClick, View.OnClickListener, BanListener, OnItemClickListener, OnScrollListener, SendCoinsListener {
    static private Logger log = Logger.getInstanse();
    /**
     * Static arguments shared by every instance. setBundle sets them, onCreateView reads them, and
     * setGuid, setNickname, setAvatar and a pending rename write back into the same object. When
     * it is null, onCreateView pops the back stack and onResume and onStop return at once.
     */
    private static Bundle bundle;
    /**
     * One-shot flag: when set, the next onResume skips registering with the service and clears it.
     * setBundle also clears it.
     */
    private static boolean removed;
    /**
     * Pending rename from setUserName. onCreateView applies it once to userName and the bundle,
     * then clears it, and setBundle discards it.
     */
    private static String newName;
    /**
     * One-shot request to jump to the last message. setBundle and onCreateView set it, and the
     * next setAdapter call that gets a non-null adapter consumes it.
     */
    private static boolean scroll;
    /**
     * Request code matched in onRequestPermissionsResult to resume the photo flow with
     * handleCamera.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_2 = 9;
    /**
     * Chat adapter of the current contact. setAdapter sets it and onStop sets it to null.
     * MessageTextWatcher also writes the unsent draft into it.
     */
    ChatListAdapter adapter;
    private FragmentManager fm;
    private TextView status;
    private TextView nameTextView;
    private SharedPreferences pref;
    private TextView balancePanel;
    private View balanceBlock;
    private ListView chatList;
    private StickersAdapter stickAdapter;
    private ImageView stickersBtn;
    private ViewGroup stickersFrame;
    private GridView stickersGrid;
    private ViewGroup stickersContainer;
    private ViewGroup sendCoinsContainer;// send coins block
    private RecyclerView coinsList;
    private View customAmountBlock;
    private EditText coinsEditText;
    private View sendCoins;// big coins picture button
    /**
     * Last state passed to setUIState. onBanStateChanged uses it to decide whether the input is
     * enabled again after an unban.
     */
    private ChatActivityState state;
    private View redDot;
    private View stickerSettings;
    /**
     * Set by registerService and used for sending, blocking and clearing. preparePhoto's worker
     * thread reads it again at send time.
     */
    private ChatService service;
    private StickerService ss;
    private ViewGroup noStickersMsg;
    private String userName;
    /**
     * VIP expiry read from the bundle, or null when the key is absent. It is multiplied by 1000
     * before it is compared with getServerTime().
     */
    private Long vipExp;
    String guid;
    private ViewGroup userBlocked;
    private ClipboardManager clipboard;
    private ViewGroup chatInput;
    private StickerGroupsPreviewAdapter groupPreviewAdapter;
    private ActionBar ab;
    private View root;
    private int color;
    private ImageView avatar;
    private String avatarUrl;
    private RecyclerView stickerGroupspPeview;
    /**
     * Set for saved chats. It hides the input and the avatar, makes onResume refresh the
     * saved-chat list instead of the contact list, and skips read receipts.
     */
    private boolean readOnly;
    private ChatDB db;
    /**
     * The sticker adapter comes from StickerService rather than this view, so this observer is
     * registered in onCreateView and must be unregistered in onDestroyView.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            switchStickersVisibility();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment. All delayed work here
     * (timer, typing reset, stop-record, debug sends) is posted to it and removed from it.
     */
    private Handler mainHandler = new Handler();
    /**
     * Обновляет адаптер каждую секунду, а также время записи голосового сообщения
     */
    private Runnable timerUpdater = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (adapter.recorderState.getValue() == RecorderState.RECORDING) {
                    updateRecordingTime(adapter);
                }
            }
            // Reschedules itself each second. onPause removes it and onResume posts it again, so
            // the refresh runs only between those two calls.
            mainHandler.postDelayed(this, 1000);
        }
    };
    private int msgCounter = 0;

    /**
     * Hour and minute are captured once, when the fragment is constructed, so every debug message
     * carries the same stamp. Minutes are not zero-padded, for example "9:5".
     */
    private String timeStamp = "  [" + new Date().getHours() + ":" + new Date().getMinutes() + "]";
    /**
     * Sends numbered texts to the contact every 400 ms. Counters 0 through 499 are sent, that is
     * 500 messages, and when the counter reaches 500 posting stops and the counter resets to 0.
     */
    private Runnable sendDebug = new Runnable() {

        @Override
        public void run() {
            service.sendTextToGuid(msgCounter++ + timeStamp, guid);
            if (msgCounter != 500) {
                mainHandler.postDelayed(this, 400);
            } else {
                msgCounter = 0;
            }
        }

    };
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss (dd.MM.yyyy)");

    /**
     * Replaces the typing notice with the current online state. onUserWriting posts it 4 s later,
     * and onDestroyView removes it.
     */
    private Runnable writing = new Runnable() {
        @Override
        public void run() {
            status.setText(ChatService.getInstanse().getUserOnlineState(guid));
        }
    };
    private int messageTextResId = 0;
    /**
     * Looks the adapter up through ChatService by guid instead of using the field, because onStop
     * may already have set the field to null within the one-second delay from onPause.
     */
    private Runnable stopVoiceRecordRunnable = new Runnable() {
        @Override
        public void run() {
            ChatListAdapter adapter = ChatService.getAdapter(guid);
            if (adapter != null && adapter.recorderState.getValue() == RecorderState.RECORDING) {
                log.d("App is in background, stop voice record");
                adapter.stopRecord();
            }
        }
    };


    /**
     * Must be called before the view is created. The bundle object itself is kept, and setGuid,
     * setNickname and setAvatar later write into it.
     */
    public static void setBundle(Bundle bundle) {
        ContactFragment.bundle = bundle;
        // A newly opened chat always scrolls to the latest message, and any stale rename or removal
        // from a previous contact is discarded.
        scroll = true;
        newName = null;
        removed = false;
    }

    public static void setContactRemoved(boolean contactRemoved) {
        removed = contactRemoved;
    }

    /**
     * Read only in onCreateView. A rename set while the view exists appears once the view is
     * recreated.
     */
    public static void setUserName(String name) {
        newName = name;
    }

    /**
     * Needs stickersGrid to have its adapter already. It is called at the end of sticker setup in
     * onCreateView and by the observer on every sticker change.
     */
    private void switchStickersVisibility() {
        if (stickersGrid.getAdapter().getCount() == 0) {
            noStickersMsg.setVisibility(View.VISIBLE);
            stickersFrame.setVisibility(View.GONE);
        } else {
            noStickersMsg.setVisibility(View.GONE);
            stickersFrame.setVisibility(View.VISIBLE);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A new ChatPopupMenu is built on each tap, so its block or unblock label follows the ban
        // state at the moment it opens. The anchor is looked up in the activity's toolbar by the
        // menu item id.
        if (item.getItemId() == R.id.openMenu) {
            View menuButton = ((ChatActivity) requireActivity()).getToolbar().findViewById(R.id.openMenu);
            ChatPopupMenu pm = new ChatPopupMenu(menuButton);
            pm.show();
            hideKeyboard(msgText);
        }
        return super.onOptionsItemSelected(item);
    }

    public ListView getListView() {
        return chatList;
    }

    @Override
    public void onBanStateChanged(boolean isBanned) {
        // A ban always disables the input. After an unban, the input is enabled in
        // CHAT_IN_PROGRESS and disabled while waiting for a stranger, and any other state leaves
        // it as it was.
        userBlocked.setVisibility(isBanned ? View.VISIBLE : View.GONE);
        if (isBanned) {
            Utils.setViewState(false, chatInput);
            return;
        }
        switch (state) {
            case CHAT_IN_PROGRESS:
                Utils.setViewState(true, chatInput);
                break;
            case WAITING_FOR_STRANGER:
                Utils.setViewState(false, chatInput);
                break;
        }
    }

    @Override
    public void onExtendVipClicked() {
        // Users with VIP get the extend dialog, and everyone else gets the buy dialog.
        if (ChatService.getInstanse().isVipEnabled()) {
            new VipExtendDialog().show(fm, null);
        } else {
            new VipBuyDialog().show(fm, null);
        }
    }

    @Override
    public void onVipPromoClicked() {
        new VipBuyDialog().show(fm, null);
    }


    @Override
    public boolean hasVip() {
        return checkVipOrShowDialog();
    }

    /**
     * Does nothing when the fragment is detached or the view is null.
     */
    private void hideKeyboard(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the coin hint at most three times overall. The stored counter goes 0, 1, 2, and once
     * it reads 3 no more hints appear, whatever the amount.
     */
    public void onIncome(int amount) {
        int hintsShown = pref.getInt("coins_hint_counter", 0);
        if (hintsShown < 3) {
            Utils.showCoinsHint(requireActivity(), true, amount);
            pref.edit().putInt("coins_hint_counter", hintsShown + 1).commit();
        }
    }

    /**
     * Does nothing until onCreateView has found the status view. The writing runnable puts the
     * online state back 4 s after the post.
     */
    public void onUserWriting(int textResId) {
        if (status != null) {
            messageTextResId = textResId;
            status.setText(getString(textResId).toLowerCase());
            mainHandler.postDelayed(writing, 4000);
        }
    }

    @SuppressLint("ShowToast")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The resource entry name is looked up only for the log line.
        String resourceName = getResources().getResourceEntryName(id);
        log.d("UI click: %s", resourceName);
        ChatActivity activity = (ChatActivity) getActivity();
        switch (id) {

            // Tapping the text field closes both the stickers panel and the coins panel.
            case R.id.msgText:
                stickersContainer.setVisibility(View.GONE);
                sendCoinsContainer.setVisibility(View.GONE);
                break;
            case R.id.sendPhotoBtn:
                // Camera permission flow. If the permission is denied and Android asks for a
                // rationale, a dialog offers the app's settings page. Otherwise the permission is
                // requested directly, and onRequestPermissionsResult calls handleCamera if it is
                // granted.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity(), Manifest.permission.CAMERA)) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                getActivity());
                        builder.setTitle(R.string.permRequestTitle);
                        builder.setMessage(R.string.permReqMessage);
                        builder.setPositiveButton(R.string.settings,
                                new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package" URI with this app's name opens this app's detail
                                    // page in system settings.
                                    Uri uri = Uri.fromParts("package",
                                            getContext().getPackageName(),
                                            null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    log.e("Can't open settings", e);
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        android.app.AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA_2);
                    }
                } else {
                    handleCamera();
                }

                break;

            case R.id.sendMsgBtn:
                // When the text starts with the voice or image marker, every occurrence of that
                // marker is removed. For example "Voice_msg:hi" is sent as "hi", while a text that
                // is only the marker becomes empty and starts voice recording instead.
                String text = msgText.getText().toString().trim();
                if (text.startsWith("Voice_msg:")) {
                    text = text.replaceAll("Voice_msg:", "");
                }
                if (text.startsWith("Image_msg:")) {
                    text = text.replaceAll("Image_msg:", "");
                }
                if ("".equals(text)) {// Если есть текст - отсылаем его, нет - записываем аудио
                    // Without the record permission, a request is sent and recording starts later
                    // from onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                MY_PERMISSIONS_REQUEST_VOICE);
                        break;
                    }
                    startVoiceRecord(adapter);
                    break;
                }
                if (db.isBannedByMe(guid)) {// Нельзя постить на забаненого
                    // Confirming unblocks the contact on the server and in the local DB first,
                    // then sends the captured text and clears both the input and the adapter's
                    // saved draft.
                    final String finalMsg = text;
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.unblockMessage, userName))
                            .setTitle(R.string.unblockTitle)
                            .setNegativeButton(R.string.unblockCancelBtn, null)
                            .setPositiveButton(R.string.unblockOkBtn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    service.blockUser(false, guid);
                                    db.updateBannedByMe(guid, false);
                                    service.sendTextToGuid(finalMsg, guid);
                                    msgText.setText(null);
                                    adapter.unsentMessage = null;
                                }
                            })
                            .show();
                    break;
                }
                // Clearing unsentMessage stops setAdapter from putting the sent text back into the
                // input.
                service.sendTextToGuid(text, guid);
                msgText.setText(null);
                adapter.unsentMessage = null;
                break;
            // Voice preview controls. Send and retry both upload the recording, the two cancel
            // buttons discard it, and recordStop ends recording.
            case R.id.sendVoiceBtn:
                adapter.uploadRecord();
                break;
            case R.id.cancelVoiceBtn:
                adapter.cancelRecord();
                break;
            case R.id.recordStop:
                adapter.stopRecord();
                break;
            case R.id.cancelSendBtn:
                adapter.cancelRecord();
                break;
            case R.id.clickToRetry:
                adapter.uploadRecord();
                break;
            // The stickers and coins panels exclude each other. Opening one hides the other and
            // the keyboard, and tapping the same button again closes it.
            case R.id.stickers:
                sendCoinsContainer.setVisibility(View.GONE);
                if (stickersContainer.getVisibility() == View.VISIBLE) {
                    stickersContainer.setVisibility(View.GONE);
                } else {
                    hideKeyboard(msgText);
                    stickersContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.playPause:
                adapter.playPause(playPause, waveformSeekBar);
                break;
            case R.id.sendCoinsBtn:
                stickersContainer.setVisibility(View.GONE);
                // Closing the coins panel also collapses the custom-amount field, so it opens
                // clean next time.
                if (sendCoinsContainer.getVisibility() == View.VISIBLE) {
                    sendCoinsContainer.setVisibility(View.GONE);
                    customAmountBlock.setVisibility(View.GONE);
                } else {
                    hideKeyboard(msgText);
                    sendCoinsContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.sendCoins:
                parseAndSendCoins();
                break;
            // Opening sticker settings also turns off the red dot for good, by storing the
            // preference that onCreateView reads.
            case R.id.stickerSettings:
                stickersContainer.setVisibility(View.GONE);
                redDot.setVisibility(View.GONE);
                pref.edit().putBoolean("sticker_red_dot", false).commit();
                activity.showStickerSettings();
                break;
            case R.id.noStickersMsg:
                if(activity != null){
                    activity.showStickerSettings();
                }
                break;

        }
    }

    /**
     * Follows the same rule as text sending: a contact banned by the user must be unblocked, on
     * the server and in the DB, before the camera opens. registerService later picks up the
     * captured photo through preparePhoto.
     */
    private void handleCamera() {
        if (db.isBannedByMe(guid)) {// Нельзя постить на забаненого
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.unblockMessagePhoto, userName))
                    .setTitle(R.string.unblockTitle)
                    .setNegativeButton(R.string.unblockCancelBtn, null)
                    .setPositiveButton(R.string.unblockOkBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            service.blockUser(false, guid);
                            db.updateBannedByMe(guid, false);
                            NewCamera.setSrc(false);
                            Intent intent = new Intent(getActivity(), NewCamera.class);
                            startActivity(intent);
                        }
                    })
                    .show();
        } else {
            NewCamera.setSrc(false);
            Intent intent = new Intent(getActivity(), NewCamera.class);
            startActivity(intent);
        }
    }

    /**
     * An empty grantResults, for example from a cancelled request, counts as a denial. A voice
     * denial shows an alert, and a camera denial shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_VOICE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceRecord(adapter);
                    break;
                }
                showNoPermissionsAlert();
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA_2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleCamera();
                }
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.saved_chat_activity, null);
        findVoiceViews(v);
        fm = getFragmentManager();
        ChatActivity activity = (ChatActivity) getActivity();
        // Without a bundle there is no contact to show, so the fragment pops itself and returns
        // the bare view. The other lifecycle methods check the same field.
        if (bundle == null) {
            log.e("Contact fragment bundle is null! PopBackStack()");
            fm.popBackStack();
            return v;
        }
        db = ChatDB.getInstance(activity.getApplicationContext());
        activity.setCurrentFragment(CurrentFragment.CONTACT_CHAT);
        ab = activity.getSupportActionBar();
        Context appContext = activity.getApplicationContext();
        clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        chatList = (ListView) v.findViewById(R.id.chatList);
        root = v.findViewById(R.id.root);
        userBlocked = (ViewGroup) v.findViewById(R.id.userBlocked);
        chatInput = (ViewGroup) v.findViewById(R.id.chatInput);
        balancePanel = (TextView) v.findViewById(R.id.balancePanel);
        balanceBlock = v.findViewById(R.id.balanceBlock);

        // Стикеры
        stickersBtn = (ImageView) v.findViewById(R.id.stickers);
        stickersFrame = (ViewGroup) v.findViewById(R.id.stickersFrame);

        // Voice record views. set listeners
        customAmountBlock = v.findViewById(R.id.customAmountBlock);
        sendCoins = v.findViewById(R.id.sendCoins);
        cancelSendBtn.setOnClickListener(this);
        clickToRetry.setOnClickListener(this);
        clickToRetry.setText(HtmlCompat.fromHtml(getString(R.string.voice_upload_error), HtmlCompat.FROM_HTML_MODE_LEGACY));
        playPause.setOnClickListener(this);
        sendVoiceBtn.setOnClickListener(this);
        cancelVoiceBtn.setOnClickListener(this);
        recordStop.setOnClickListener(this);
        sendCoins.setOnClickListener(this);

        // Coins
        sendCoinsContainer = (ViewGroup) v.findViewById(R.id.send_coins_container);
        sendCoinsBtn.setOnClickListener(this);
        coinsList = (RecyclerView) v.findViewById(R.id.coinsList);
        coinsEditText = (EditText) v.findViewById(R.id.coinsEditText);
        coinsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    parseAndSendCoins();
                    return true;
                }
                return false;
            }
        });

        // Стикеры
        stickersBtn.setOnClickListener(this);
        stickerGroupspPeview = (RecyclerView) v.findViewById(R.id.stickerGroupspPeview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        stickerGroupspPeview.setLayoutManager(layoutManager);
        stickersContainer = (ViewGroup) v.findViewById(R.id.stickers_container);
        stickersContainer.setVisibility(View.GONE);
        stickersGrid = (GridView) v.findViewById(R.id.stickersGrid);
        noStickersMsg = (ViewGroup) v.findViewById(R.id.noStickersMsg);
        noStickersMsg.setOnClickListener(this);
        stickersGrid.setOnItemClickListener(this);
        stickersGrid.setOnItemLongClickListener(this);

        // Кнопки
        sendPhotoBtn.setOnClickListener(this);
        sendMsgBtn.setOnClickListener(this);
        userBlocked.setVisibility(View.GONE);


        // Added on a later main-thread message rather than during view creation. Its
        // afterTextChanged writes into fragment.adapter, so every text change after that point
        // needs an adapter set.
        mainHandler.post(() -> msgText.addTextChangedListener(new MessageTextWatcher(this)));

        msgText.setSelected(false);
        msgText.setOnClickListener(this);
        // Posted like the watcher. Once the field gains focus, both panels close.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                msgText.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            stickersContainer.setVisibility(View.GONE);
                            sendCoinsContainer.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The guid and the display name come from the static bundle, and every later call on this
        // contact uses that guid.
        guid = bundle.getString(ContactListFragment.KEY_GUID);
        userName = bundle.getString(ContactListFragment.KEY_USER_NAME);
        redDot = v.findViewById(R.id.redDot);
        // The red dot is shown by default and stays until sticker settings are opened once.
        if (pref.getBoolean("sticker_red_dot", true)) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }

        stickerSettings = v.findViewById(R.id.stickerSettings);
        stickerSettings.setOnClickListener(this);

        // Checking the key first keeps a missing expiry as null instead of getLong's default of 0,
        // which would hide the badge in a different way.
        if (bundle.containsKey(ContactListFragment.KEY_VIP_EXP)) {
            vipExp = bundle.getLong(ContactListFragment.KEY_VIP_EXP);
        } else {
            vipExp = null;
        }


        readOnly = bundle.getBoolean(ContactListFragment.KEY_READONLY, false);
        // Falls back to gray when no color was passed. The color is used only for the letter
        // avatar.
        color = bundle.getInt(ContactListFragment.KEY_COLOR, Color.GRAY);
        avatarUrl = bundle.getString(ContactListFragment.KEY_AVATAR, null);
        // A rename made while away is applied once and written back into the static bundle, so
        // later recreations show it too.
        if (newName != null) {
            userName = newName;
            newName = null;
            bundle.putString(ContactListFragment.KEY_USER_NAME, userName);
        }
        if (readOnly) {
            chatInput.setVisibility(View.GONE);
        } else {
            chatInput.setVisibility(View.VISIBLE);
        }
        chatList.setOnItemLongClickListener(this);

        // Scroll to new messages only when the list is already at the bottom
        chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        // Clears the default title and subtitle so that only the custom title view below is
        // visible.
        ab.setSubtitle(null);
        ab.setTitle(null);
        View abTitle = inflater.inflate(R.layout.ab_title_contact, null);

        TextView vip = (TextView) abTitle.findViewById(R.id.vip);
        if (vipExp == null) {
            vip.setVisibility(View.GONE);
        } else {
            // For example, vipExp 5 becomes 5000, and the badge shows while the server time is
            // below that.
            if (ChatService.getInstanse().getServerTime() < vipExp * 1000) {
                vip.setVisibility(View.VISIBLE);
            } else {
                vip.setVisibility(View.GONE);
            }
        }
        nameTextView = (TextView) abTitle.findViewById(R.id.name);
        avatar = (ImageView) abTitle.findViewById(R.id.avatar);
        status = (TextView) abTitle.findViewById(R.id.status);
        status.setText(ChatService.getInstanse().getUserOnlineState(guid));
        if (!readOnly) {
            // The letter avatar uses the first character of userName, so the name must not be
            // empty. Glide replaces the placeholder when an avatar URL is present.
            CircleAvatar d = new CircleAvatar(color, userName.substring(0, 1));
            avatar.setImageDrawable(d);
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(appContext)
                        .load(avatarUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .into(avatar);
            }
        } else {
            avatar.setVisibility(View.GONE);
        }
        nameTextView.setText(userName);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(abTitle);
        abTitle.setClickable(true);
        // Tapping the title opens ContactSettingsFragment with the current guid, name, read-only
        // flag and avatar. It replaces this fragment on the back stack, so Back returns here.
        abTitle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                ContactSettingsFragment csf = new ContactSettingsFragment();

                b.putString(ContactListFragment.KEY_GUID, guid);
                b.putString(ContactListFragment.KEY_USER_NAME, userName);
                b.putBoolean(ContactListFragment.KEY_READONLY, readOnly);
                b.putString(ContactListFragment.KEY_AVATAR, avatarUrl);
                b.putBoolean("fromChat", true);
                csf.setBundle(b);

                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_left,
                        R.anim.slide_out_right, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                ft.addToBackStack(
                        ContactSettingsFragment.class.getSimpleName()).replace(
                        R.id.container, csf);
                ft.commit();
            }
        });
        setBackground();
        // Стикеры
        ss = StickerService.getInstance(activity.getApplicationContext());
        stickAdapter = ss.getStickerAdapter();
        stickAdapter.registerDataSetObserver(observer);

        stickersGrid.setAdapter(stickAdapter);
        groupPreviewAdapter = ss.getStickerGroupsPreviewAdapter();
        groupPreviewAdapter.registerListener(this);
        stickerGroupspPeview.setAdapter(groupPreviewAdapter);
        switchStickersVisibility();

        // Set again here because a recreated view needs a fresh jump to the last message on the
        // next setAdapter call.
        scroll = true;

        //coins
        LinearLayoutManager coinsLayoutManager = new LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false);
        coinsList.setLayoutManager(coinsLayoutManager);
        coinsList.setAdapter(new SendCoinsAdapter(this));


        // Posted so that it runs after view creation. The isResumed check means the balloon is
        // skipped on this pass if the fragment is not resumed by then.
        if (ChatService.getInstanse().showTipsNeeded()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sendCoinsBtn != null && isResumed()) {
                        Utils.showCoinsBalloon(requireActivity(), getViewLifecycleOwner(), sendCoinsBtn, R.string.balloon_coins,
                                R.drawable.ic_gift_box);
                    }
                }
            });
        }

        // Observed with the view lifecycle, so the observer ends with this view. -1 means the
        // balance is unknown, and the block is hidden.
        ChatService.getInstanse().getBalance().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                if (count == -1) {
                    balancePanel.setText(String.valueOf(0));
                    balanceBlock.setVisibility(View.GONE);
                } else {
                    balanceBlock.setVisibility(View.VISIBLE);
                    balancePanel.setText(count.toString());
                }
            }
        });

        // В чате с ботом промо VIP не нужно, если VIP уже есть
        ChatService.getInstanse().getVipMaxExpires().observe(getViewLifecycleOwner(), d -> {
            // A non-zero maximum VIP expiry means VIP exists. setAdapter makes the same check, so
            // the promo is disabled whichever of the two arrives first.
            if (d != 0 && ChatCore.BOT_GUID.equals(guid) && adapter != null) {
                adapter.disableVipPromo();
            }
        });
        // The bot chat never shows an input, whatever readOnly says.
        if (ChatCore.BOT_GUID.equals(guid)) {
            chatInput.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Reads the custom amount. An amount below SEND_CREDITS_MIN sets an error: with a minimum of
     * 10, "5" gives "Минимум 10 монет". Empty or non-numeric text fails parseInt and is reported
     * as not a number.
     */
    private void parseAndSendCoins() {
        try {
            int min = ChatService.getInstanse().servicePrices.SEND_CREDITS_MIN;
            int count = Integer.parseInt(coinsEditText.getText().toString());
            if (count >= min) {
                onSendCoins(count);
                hideKeyboard(coinsEditText);
            } else {
                coinsEditText.setError("Минимум " + min + " монет");
            }
        } catch (Exception e) {
            coinsEditText.setError("Нужно ввести число");
        }
    }

    @Override
    public void onSendCoins(int coins) {
        if (coins == -1) {// произвольное значение
            if (customAmountBlock.getVisibility() == View.GONE) {
                customAmountBlock.setVisibility(View.VISIBLE);
                coinsEditText.requestFocus();
                coinsEditText.selectAll();
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(coinsEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                customAmountBlock.setVisibility(View.GONE);
            }
            return;
        }

        // Here we got value

        // Check balance first
        int balance = ChatService.getInstanse().getBalance().getValue();
        if (balance >= coins) {
            sendCoinsContainer.setVisibility(View.GONE);
            // Coins travel as an ordinary text message, for example "Credits:25".
            service.sendTextToGuid("Credits:" + coins, guid);
        } else {
            NoMoneyDialog dlg = new NoMoneyDialog();
            Bundle b = new Bundle();
            b.putString("message", getString(R.string.no_coins_to_send));
            dlg.setArguments(b);
            dlg.show(getFragmentManager(), null);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the callbacks that touch this view. The timer was already removed in onPause.
        mainHandler.removeCallbacks(writing);
        mainHandler.removeCallbacks(stopVoiceRecordRunnable);
        if (stickAdapter != null) {
            stickAdapter.unregisterDataSetObserver(observer);
        }
        if (bundle == null) {
            return;
        }
        // Turns the custom action-bar title off again so the next screen gets the default title.
        ab.setDisplayShowCustomEnabled(false);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (msgText != null) {
                inputManager.hideSoftInputFromWindow(msgText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v,
                                   int position, long id) {
        // A long press on a sticker shows its name as a toast, and a long press on a chat row
        // copies its text.
        if (parent.getId() == R.id.stickersGrid) {
            Sticker s = (Sticker) ss.getStickerAdapter().getItem(position);
            Toast.makeText(getActivity(), s.getName(),
                    Toast.LENGTH_SHORT).show();
            return true;
        } else if (parent.getId() == R.id.chatList) {
            // this.adapter is the chat adapter. A null text means the item has nothing to copy.
            String txt = this.adapter.getTextAtPosition(position);
            if (txt == null) {
                Toast.makeText(getActivity(), R.string.cantCopy,
                        Toast.LENGTH_SHORT).show();
            } else {
                clipboard.setText(txt);
                Toast.makeText(getActivity(), R.string.textCopied,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    /**
     * Waits 200 ms and reads the list's adapter when it runs, so it jumps to whatever last row
     * exists then. Nothing happens if no adapter is set.
     */
    public void onNewMessage() {
        chatList.postDelayed(new Runnable() {

            @Override
            public void run() {
                ListAdapter adapter = chatList.getAdapter();
                if (adapter != null) {
                    chatList.setSelection(adapter.getCount() - 1);
                }
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Delayed, so a short pause such as a configuration change or a dialog can be undone by
        // onResume or onDestroyView removing it before recording stops.
        mainHandler.postDelayed(stopVoiceRecordRunnable, 1000);
        mainHandler.removeCallbacks(timerUpdater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels the stop-record posted by a recent onPause, so a pause shorter than one second
        // keeps recording.
        mainHandler.removeCallbacks(stopVoiceRecordRunnable);
        if (bundle == null) {
            return;
        }
        ab.setSubtitle(null);

        Context appContext = getActivity().getApplicationContext();
        // Registers with the service unless setContactRemoved(true) asked to skip it once. If
        // there is no service instance yet, registration and a service start are tried after 650
        // ms.
        if (!removed) {
            ChatService chatService = ChatService.getInstanse();
            if (chatService != null) {
                chatService.registerFragment(this);
                chatService.initFragments(false);
                registerService(chatService);
            } else {
                Context app = getActivity().getApplicationContext();
                mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ChatService.registerFragment(ContactFragment.this);
                        ChatService.getInstanse().onStartCommand();
                    }
                }, 650);
            }
        } else {
            removed = false;
        }

        setBackground();
        // Marks every message from this contact as read, then refreshes the matching list 100 ms
        // later so its unread count updates.
        final ChatDB db = ChatDB.getInstance(appContext);
        db.setAllAsReaded(guid);
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (readOnly) {
                    db.getSavedChatListAdapter().notifyDataSetChanged();
                } else {
                    db.getContactListAdapter().notifyDataSetChanged();
                }
            }
        }, 100);
        // Read receipts and online time are requested only for live contacts, not saved read-only
        // chats, and only from a running service.
        if (!readOnly && ChatService.getInstanse() != null) {
            ChatService.getInstanse().sendAllMessagesRead(guid);
            ChatService.getInstanse().getUserOnlineTime(guid);
        }
        // The first refresh runs one second after resuming, and then every second until onPause.
        mainHandler.postDelayed(timerUpdater, 1000);
    }

    /**
     * Stops both recording and playback. Does nothing when no adapter is attached.
     */
    public void stopVoice() {
        if (adapter != null) {
            adapter.cancelRecord();
            adapter.stopVoicePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bundle == null) {
            return;
        }
        // Clears the service's fragment reference and detaches the ban listener. With the adapter
        // null, the handlers that check it do nothing until setAdapter runs again.
        ChatService.registerFragment((ContactFragment) null);
        if (adapter != null) {
            adapter.setBanListener(null);
        } else {
            log.w("> > > > ADAPTER IS NULL!");
        }
        adapter = null;
    }

    /**
     * Takes the last camera photo once: it is cleared straight after reading, so a second call
     * finds nothing. Rotation and compression run on a new thread, and the send uses the service
     * field read on that thread and is skipped if it is null.
     */
    private void preparePhoto() {
        final byte[] photoBytesArr = NewCamera.getLastPhoto();
        final int orientation = NewCamera.getLastPhotoOrientataion();
        log.w("preparePhoto %s", photoBytesArr == null ? null : "NotNull");
        if (photoBytesArr == null) {
            return;
        }
        NewCamera.clearPhoto();
        new Thread("Photo rotator thread") {
            @Override
            public void run() {
                Pair<Bitmap, byte[]> compressed = Utils.preparePhoto(photoBytesArr, orientation);
                ChatService service = ContactFragment.this.service;
                if (service != null) {
                    service.sendPhotoToGuid(compressed.second, compressed.first, guid);
                }
            }
        }.start();

    }

    public void registerService(ChatService service) {
        this.service = service;
        // Photos taken from the random chat are left for that screen, and any other pending photo
        // is sent to this contact.
        if (NewCamera.fromRandomChat()) {
            log.v("no photo for contact");
        } else {
            preparePhoto();
        }
    }

    /**
     * Swaps the list adapter only when it changed, so a repeated call keeps the scroll position.
     * Either the argument or the static one-shot flag causes a jump to the end, and the saved
     * draft is restored into the input.
     */
    public void setAdapter(ChatListAdapter adapter, boolean scroll) {
        this.adapter = adapter;
        if (chatList.getAdapter() != adapter) {
            chatList.setAdapter(adapter);
            chatList.setOnScrollListener(this);
        }
        if (adapter != null) {
            adapter.setVoicePreviewViews(playPause, waveformSeekBar);
            // Observed with the view lifecycle; the observer of an earlier call is removed first.
            adapter.recorderState.removeObservers(getViewLifecycleOwner());
            adapter.recorderState.observe(getViewLifecycleOwner(), state -> onRecorderStateChanged(state, adapter));
            // В чате с ботом промо VIP не нужно, если VIP уже есть
            if (ChatCore.BOT_GUID.equals(guid) && ChatService.getInstanse().getVipMaxExpires().getValue() > 0) {
                adapter.disableVipPromo();
            }
            // Shows the ban notice to match the adapter's state right away, before any later ban
            // callback arrives.
            userBlocked.setVisibility(adapter.isBanned() ? View.VISIBLE : View.GONE);
            adapter.setBanListener(this);
            adapter.setPhotoClickListener((ChatActivity) getActivity());
            if (scroll || ContactFragment.scroll) {
                ContactFragment.scroll = false;
                onNewMessage();
            }
            // Setting the text fires MessageTextWatcher, which writes the same text back into
            // unsentMessage and switches the mic or send icon.
            msgText.setText(adapter.unsentMessage);
        }
    }


    /**
     * The "background" preference holds "color#" followed by an ARGB int for a solid color, an
     * empty string for none, or a name resolved by ChatApp.getBackGroundBmp. For example,
     * "color#-1" splits to "-1" and paints the background white.
     */
    private void setBackground() {
        Resources res = getResources();
        String defaulfBmp = Utils.getDefaulfBmp(res);
        String bg = pref.getString("background", defaulfBmp);
        if (bg.startsWith("color#")) {
            int color = Integer.parseInt(bg.split("#")[1]);
            root.setBackgroundColor(color);
        } else {
            if ("".equals(bg)) {
                root.setBackgroundDrawable(null);
            } else {
                BitmapDrawable bgd = ChatApp.getBackGroundBmp(bg, getActivity()
                        .getApplicationContext());
                root.setBackgroundDrawable(bgd);
            }
        }
    }


    /**
     * Ignores calls made before onCreateView has found the status view.
     */
    public void setOnlineState(String state) {
        if (status != null) {
            status.setText(state);
        }
    }

    /**
     * Writes through to the static bundle so a recreated view uses the new guid.
     */
    public void setGuid(String guid) {
        this.guid = guid;
        if (bundle != null) {
            bundle.putString(ContactListFragment.KEY_GUID, guid);
        }
    }

    /**
     * Replaces the letter avatar only when there is no image URL, so a loaded photo stays. The
     * avatar and name views must already exist.
     */
    public void setNickname(String userName) {
        if (bundle != null) {
            bundle.putString(ContactListFragment.KEY_USER_NAME, userName);
        }
        this.userName = userName;
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            CircleAvatar d = new CircleAvatar(color, this.userName.substring(0, 1));
            avatar.setImageDrawable(d);
        }
        nameTextView.setText(userName);
    }

    /**
     * Always resets to the letter avatar first, so a null or empty URL removes a previous photo. A
     * non-empty URL is then loaded over it.
     */
    public void setAvatar(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        if (bundle != null) {
            bundle.putString(ContactListFragment.KEY_AVATAR, avatarUrl);
        }
        CircleAvatar d = new CircleAvatar(color, userName.substring(0, 1));
        avatar.setImageDrawable(d);
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            Glide.with(requireActivity())
                    .load(avatarUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .into(avatar);
        }
    }

    /**
     * A ban disables the input, and otherwise only CHAT_IN_PROGRESS enables it. Other states leave
     * it untouched here.
     */
    public void setUIState(ChatActivityState state) {
        log.d("ContactFragment new UI state: %s", state);
        this.state = state;
        if (adapter != null && adapter.isBanned()) {
            Utils.setViewState(false, chatInput);
            return;
        }
        switch (state) {
            case CHAT_IN_PROGRESS:
                Utils.setViewState(true, chatInput);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A sticker can be sent when its group is free or has been bought. Otherwise the purchase
        // dialog opens for that group and nothing is sent.
        ChatService service = ChatService.getInstanse();
        Sticker data = (Sticker) ss.getStickerAdapter().getItem(position);
        boolean buy = false;
        StickerGroup sg = ss.getStickerGroupById(data.getGroupId());
        if (sg.getPrice() == 0 || (sg.getPrice() > 0 && sg.isPurchased())) {
        } else {
            buy = true;
        }
        if (buy) {
            BuyStickersDialog bsd = new BuyStickersDialog();
            bsd.show(getFragmentManager(), sg);
        } else {
            stickersContainer.setVisibility(View.GONE);
            // After sending, the panel closes and focus returns to the text field with the
            // keyboard forced open.
            msgText.requestFocus();
            InputMethodManager imm = (InputMethodManager) msgText.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(msgText, InputMethodManager.SHOW_FORCED);
            service.sendSticker(data, guid);
        }
    }

    @Override
    public void onItemClick(int scrollPosition) {
        Utils.smoothScrollToPosition(stickersGrid, scrollPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (adapter == null) {
            return;
        }
        // When the top row is visible, older messages are added above it. Restoring the selection
        // at addedAmount with the old top offset keeps the same message in place: with 20 rows
        // loaded and the old first row at y=-12, row 20 is placed at -12.
        if (firstVisibleItem == 0) { //listview will ask for more data
            int addedAmount = adapter.loadMoreData();
            if (addedAmount == 0) {
                return;
            }
            View firstVisibleView = chatList.getChildAt(0);
            int y = 0;
            if (firstVisibleView != null) {
                y = firstVisibleView.getTop() - chatList.getPaddingTop();
            }
            adapter.notifyDataSetChanged();
            chatList.setSelectionFromTop(addedAmount, y);
        }
    }

    /**
     * Contact actions in a focusable popup. Each action uses the fragment's current guid, service
     * and db fields, then dismisses the popup.
     */
    class ChatPopupMenu {
        private View anchorView;
        private PopupWindow popupWindow;

        ChatPopupMenu(View anchor) {
            this.anchorView = anchor;
            LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
            View popupMenu = inflater.inflate(R.layout.chat_menu_popup, null, false);
            popupWindow = new PopupWindow(popupMenu);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(9f);
            }
            // Fixed when the popup is built. The item does the opposite of the current ban state,
            // in both the server call and the DB.
            final boolean block;
            TextView blockText = popupMenu.findViewById(R.id.blockContactText);
            SwitchCompat timer = (SwitchCompat) popupMenu.findViewById(R.id.chatTimer);
            SwitchCompat imageTimer = (SwitchCompat) popupMenu.findViewById(R.id.chatImageTimer);
            if (db.isBannedByMe(guid)) {
                blockText.setText("Разблокировать контакт");
                block = false;
            } else {
                blockText.setText("Заблокировать контакт");
                block = true;
            }
            popupMenu.findViewById(R.id.clearChat).setOnClickListener(v -> {
                service.clearContactHistory(guid);
                adapter.stopVoicePlayer();
                popupWindow.dismiss();
            });
            popupMenu.findViewById(R.id.clearPhoto).setOnClickListener(v -> {
                service.clearContactPhotos(guid);
                popupWindow.dismiss();
            });
            popupMenu.findViewById(R.id.deleteContact).setOnClickListener(v -> {
                // Deletes the contact on the server, removes it from the contact list and leaves
                // this screen, then stops playback and recording.
                service.removeContact(guid, 1);
                ChatDB.getInstance(requireActivity()).getContactListAdapter().removebyGuid(guid);
                fm.popBackStack();
                adapter.stopVoicePlayer();
                adapter.stopRecord();
                popupWindow.dismiss();
            });
            popupMenu.findViewById(R.id.blockContact).setOnClickListener(v -> {
                service.blockUser(block, guid);
                db.updateBannedByMe(guid, block);
                popupWindow.dismiss();
            });
            // Each switch mirrors whether this guid is in the service's set of chats with a
            // message timer or an image timer, and is updated on every change while the view
            // lives.
            ChatService.getInstanse().getTimerEnabledLivedata().observe(getViewLifecycleOwner(), guids -> {
                if (guids.contains(guid)) {
                    timer.setChecked(true);
                } else {
                    timer.setChecked(false);
                }
            });
            ChatService.getInstanse().getTimerImageEnabledLivedata().observe(getViewLifecycleOwner(), guids -> {
                if (guids.contains(guid)) {
                    imageTimer.setChecked(true);
                } else {
                    imageTimer.setChecked(false);
                }
            });
            // Each switch sends its new checked state and passes null in the other timer's slot.
            timer.setOnClickListener(v -> ChatService.getInstanse().setChatTimerState(guid, timer.isChecked(), null));
            imageTimer.setOnClickListener(v -> ChatService.getInstanse().setChatTimerState(guid, null, imageTimer.isChecked()));

            popupWindow.setOnDismissListener(() -> {

            });
        }

        public void show() {
            // Drops the popup below the toolbar button, shifted 200 px to the left.
            popupWindow.showAsDropDown(anchorView, -200, 0);
        }
    }
}
