/*
 * Runs the main chat screen: it builds the message list, input bar, sticker and coin panels,
 * voice-record controls and action-bar header, and it mirrors the ChatService singleton's state
 * onto them. onCreateView inflates and wires the views, restoring the saved state ordinal.
 * onResume registers the fragment with the service, and registerService then binds the service's
 * list adapter and counters and replays queued dialogs. setUIState switches the visible panels and
 * menu icons for each ChatActivityState, and most taps go through the single onClick dispatcher. A
 * background thread started in onStart expires the typing indicator, and two main-thread handlers
 * run delayed jobs such as the voice-record stop and the region warning.
 */
package ru.cynetra.chatvdvoem;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import es.dmoral.toasty.Toasty;

import java.util.Set;

import ru.cynetra.chatvdvoem.camera.NewCamera;
import ru.cynetra.chatvdvoem.core.Contact;
import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.core.StickerGroup;
import ru.cynetra.chatvdvoem.voice.RecorderState;

public class ChatFragment extends CommonChatFragment
		implements OnClickListener, PreviewClick, OnItemLongClickListener, OnItemClickListener,
		SendCoinsListener, AnnouncementsClickListener, OnLongClickListener, BanListener {

	public static final String KEY_ADULT_TOPICS = "adult_topic";

	/**
	 * A dropdown popup anchored to the toolbar's menu item that holds the switch for exposing
	 * contact info; onOptionsItemSelected builds a new instance each time the item is chosen.
	 */
	class ChatPopupMenu {
		private PopupWindow popupWindow;

		private View anchorView;

		ChatPopupMenu(View anchor) {
			ChatService service = ChatService.getInstanse();
			this.anchorView = anchor;
			View view = LayoutInflater.from(anchor.getContext())
				.inflate(R.layout.rnd_chat_menu_popup, null, false);
			popupWindow = new PopupWindow(view);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			// A focusable popup takes input focus, so it receives key events such as Back while it
			// is shown.
			popupWindow.setFocusable(true);
			// setElevation exists only from API 21, so older devices show the popup without a
			// shadow.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				popupWindow.setElevation(9f);
			}

			// Turning the switch on without permission reverts it and explains via a dialog; turning
			// it off always works. The change is persisted as CFG_INFO.
			SwitchCompat showUserInfoSwitch = view.findViewById(R.id.showUserInfo);
			// The switch starts from the service's current value, not from preferences, so it
			// matches whatever the service last applied.
			showUserInfoSwitch.setChecked(service.exposeContactInfo.getValue());
			showUserInfoSwitch.setOnCheckedChangeListener((onView, isChecked) -> {
				// The new value is derived by negating the stored value rather than from
				// isChecked, so the service value and the saved preference always flip together.
				boolean oldValue = service.exposeContactInfo.getValue();
				if (service.isExposeContactInfoAvailable() || oldValue) {
					service.exposeContactInfo.setValue(!oldValue);
					// commit() writes synchronously, so the preference is on disk before the
					// listener returns.
					pref.edit()
						.putBoolean("CFG_INFO", !oldValue)
						.commit();
				} else {
					showUserInfoSwitch.setChecked(false);
					ShowUserInfoDialog dialog = new ShowUserInfoDialog();
					dialog.show(getFragmentManager(), ShowUserInfoDialog.class.getSimpleName());
				}
			});
			popupWindow.setOnDismissListener(() -> {
			});
		}

		public void show() {
			// The x offset of -200 is in raw pixels and shifts the popup left of the anchor so it
			// stays on screen near the right edge.
			popupWindow.showAsDropDown(anchorView, -200, 0);
		}
	}

	private static Logger log = Logger.getInstanse();

	private View blockUser;

	private TextView blockContactText;

	private EditText coinsEditText;

	private ViewGroup chatInput;

	private ActionBar ab;

	private TextView abVip, abTitle, abSubtitle;

	private ImageView abAvatar;

	private View abView;

	private FragmentManager fm;

	private RecyclerView stickerGroupspPeview;

	private TextView waitingMsgTxt;

	private ClipboardManager clipboard;

	private MenuItem addFriendBtn;

	private ViewGroup root;

	private ChatService service;

	private SharedPreferences pref;

	private ChatListAdapter adapter;

	private ImageView stickersBtn;

	private RecyclerView coinsList;

	private ViewGroup gotoTopics, gotoTopicsFrame, newChatSameTopic, stickersFrame, waitingMsg;

	private ViewGroup sendCoinsContainer;

	private View sendCoins, customAmountBlock;

	private ViewGroup stickersContainer;

	private GridView stickersGrid;

	private MenuItem startStopChatBtn;

	private TextView topicsCounter, vipUsersCounter, roomName;

	private TextView balancePanel;

	private View balanceBlock;

	private View redDot;

	private TextView topicName;

	/**
	 * The single pending dialog job; showDlg and showConnectionFailMsg remove the previous one
	 * before posting a new one, so only the most recently requested dialog is shown.
	 */
	private Runnable chatStoppedRunnable;

	/**
	 * One instance is reused for every chat; setUIState dismisses it on CHAT_FINISHED if it is
	 * still attached.
	 */
	private ConfirmExitDialog confirmExitDialog = new ConfirmExitDialog();

	private Button openRegSettings;

	private View startChatBlock;

	private View claimTopic;

	private AnnouncementsAdapter announcementsAdapter;

	private ViewPager announcementsPager;

	private ViewGroup intlRegionWarning;

	private boolean isAdmin;

	private View stickerSettings;

	private Contact userInfo;

	private StickerGroupsPreviewAdapter groupPreview;

	private StickerService ss;

	private StickersAdapter stickAdapter;

	/**
	 * Set true at the end of onCreateView so that the first setAdapter call after the view exists
	 * scrolls the list to its last message once.
	 */
	private boolean scroll = false;

	private Handler mainHandler2 = new Handler();

	/**
	 * Counts 500 ms ticks since the last typing event; written by both the main thread and
	 * typingTimer, hence volatile.
	 */
	private volatile int typingCounter = 0;

	/**
	 * True while the typing indicator is shown; shared between onTyping on the main thread and the
	 * typingTimer thread.
	 */
	private volatile boolean typingInProgress = false;

	private ListView chatList;

	private ViewGroup noStickersMsg;

	/**
	 * Time of the last typing event sent to the service; used to send at most one event every 4
	 * seconds.
	 */
	private long lastTypingTime;

	/**
	 * A fresh thread is created in every onStart and interrupted in onStop and onDestroyView.
	 */
	private Thread typingTimer;

	private ChatStoppedDialog chatStoppedDlg = new ChatStoppedDialog();

	/**
	 * Current UI state; saved as its ordinal in onSaveInstanceState and restored from it in
	 * onCreateView.
	 */
	private ChatActivityState state = ChatActivityState.FIRST_START;

	/**
	 * Set when the camera screen is launched from this chat; kept across recreation via the saved
	 * state bundle.
	 */
	private boolean photoFlag = false;

	/**
	 * Request code matched in onRequestPermissionsResult to route a camera permission result to
	 * handleCamera.
	 */
	private final int MY_PERMISSIONS_REQUEST_CAMERA = 123;

	/**
	 * Prefix put in the action-bar subtitle when the current user is an admin.
	 */
	private final String adminString = "[ \ud83d\udc51Admin ] ";

	/**
	 * Re-checks whether to show the sticker grid or the empty message each time the shared sticker
	 * adapter's data changes; registered in onCreateView and unregistered in onDestroyView because
	 * the adapter outlives this view.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override public void onChanged() {
			super.onChanged();
			switchStickersVisibility();
		}
	};

	// Refreshes the recording time every second while a voice message is being recorded
	private Runnable timerUpdater = new Runnable() {
		@Override public void run() {
			if (adapter != null && adapter.recorderState.getValue() == RecorderState.RECORDING) {
				updateRecordingTime(adapter);
			}
			// The runnable reposts itself whatever the recorder state, so it ticks once a second
			// from onResume until onPause removes it.
			mainHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Posted with a one-second delay from onPause; it reads the adapter from the service rather
	 * than the field so it still works if this view was detached.
	 */
	private Runnable stopVoiceRecordRunnable = new Runnable() {
		@Override public void run() {
			ChatListAdapter adapter = ChatService.getInstanse().getAdapter();
			if (adapter != null && adapter.recorderState.getValue() == RecorderState.RECORDING) {
				log.d("App is in background, stop voice record");
				adapter.stopRecord();
			}
		}
	};

	/**
	 * Posted 5 seconds after the search for a partner starts; shows the warning only when the
	 * stored region, or the device region if none is stored, counts as international for
	 * Utils.isIntlRegion.
	 */
	private Runnable showRegionWarn = new Runnable() {
		@Override public void run() {
			if (Utils.isIntlRegion(pref.getString("REGION", Utils.getRegion()))) {
				intlRegionWarning.setVisibility(View.VISIBLE);
			}
		}
	};

	public ListView getListView() {
		return chatList;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Does nothing when the fragment is detached or the view is null, so callers need not check
	 * either.
	 */
	private void hideKeyboard(View v) {
		FragmentActivity act = getActivity();
		if (act != null && v != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(
				Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Consuming the long-press on the send button keeps it from also producing a click;
	 * long-presses elsewhere are not consumed.
	 */
	@Override public boolean onLongClick(View view) {
		return view.getId() == R.id.sendMsgBtn;
	}

	/**
	 * Single dispatcher for every view registered with this listener; each such view needs an id
	 * defined in resources, because getResourceEntryName throws for an unknown id.
	 */
	@Override public void onClick(View v) {
		ChatService instance = ChatService.getInstanse();
		int id = v.getId();
		String viewName = getResources().getResourceEntryName(id);
		ChatActivity act = (ChatActivity) getActivity();
		log.d("UI click: %s", viewName);
		switch (id) {
			// The chosen room is written to the service's room LiveData, and the observer set up
			// in onCreateView updates the room label.
			case R.id.roomBtn:
				PopupMenu popup = new PopupMenu(act, roomName);
				popup.inflate(R.menu.room_menu);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.room_regular:
								service.getRoom().setValue(Room.regular);
								return true;
							case R.id.room_adult:
								service.getRoom().setValue(Room.adult);
								return true;
							case R.id.room_dating:
								service.getRoom().setValue(Room.dating);
								return true;
							default:
								return false;
						}
					}
				});
				popup.show();
				break;

			case R.id.claimTopic:
				if (this.service.currentTopic != null) {
					this.service.claimTopic(this.service.currentTopic);
				}
				break;
			// The chat is stopped before the region list opens; the regions and regions_descr
			// arrays must be parallel, because the tapped index picks the code from one and the
			// label from the other.
			case R.id.openRegSettings:
				if (this.service != null) {
					this.service.stopChat();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
					builder2.setTitle(R.string.regionDlgTitle)
						.setItems(R.array.regions_descr,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String[] regions = getResources().getStringArray(R.array.regions);
									String[] regionNames = getResources().getStringArray(
										R.array.regions_descr);
									String code = regions[which];
									String region = regionNames[which];
									pref.edit().putString("REGION", code).commit();
									ChatService.getInstanse().setRegion(code);
								}
							});
					builder2.create().show();
				}
				break;
			// Nothing changes if the service refuses to reset; otherwise the screen resets to
			// FIRST_START and opens the topics list, pre-filled with the last topic name and
			// design.
			case R.id.gotoTopics:
				boolean success = ChatService.resetState();
				if (!success) {
					return;
				}
				setUIState(ChatActivityState.FIRST_START);
				act.skipFirst = true;
				Bundle bundle = new Bundle();
				bundle.putString("topic_name", ChatService.getInstanse().lastTopicName);
				bundle.putString("topic_design", ChatService.getInstanse().lastDesign);
				Fragment topicsFr = new TopicsFragment();
				topicsFr.setArguments(bundle);
				fm.beginTransaction()
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in,
						R.anim.fade_out)
					.addToBackStack("1")
					.replace(R.id.container, topicsFr)
					.commit();
				break;
			// Starts a new chat with the same topic, design and to-top flag as the previous one.
			case R.id.newChatSameTopic:
				service.startNewChat(false, instance.lastTopicName, false,
					instance.lastDesign,
					instance.lastTopicToTop, true, false);
				break;
			// Tapping the waiting banner cancels the search and shows the stopped dialog without
			// the rating prompt.
			case R.id.waitingMsg:
				if (this.service != null) {
					this.service.stopChat();
					showDlg(R.string.chatStoppedByUser, false);
				}
				break;
			case R.id.newChatBtnCenter:
				if (service != null) {
					service.startNewChat(false);
				}
				break;
			case R.id.noStickersMsg:
				if (act != null) {
					act.showStickerSettings();
				}
				break;
			case R.id.recordStop:
				adapter.stopRecord();
				break;
			case R.id.playPause:
				adapter.playPause(playPause, waveformSeekBar);
				break;
			case R.id.cancelVoiceBtn:
				adapter.cancelRecord();
				break;
			case R.id.sendVoiceBtn:
				adapter.uploadRecord();
				break;
			case R.id.cancelSendBtn:
				adapter.cancelRecord();
				break;
			case R.id.clickToRetry:
				adapter.uploadRecord();
				break;
			// Opening sticker settings clears the red dot for good by storing false under
			// sticker_red_dot.
			case R.id.stickerSettings:
				stickersContainer.setVisibility(View.GONE);
				redDot.setVisibility(View.GONE);
				pref.edit().putBoolean("sticker_red_dot", false).commit();
				act.showStickerSettings();
				break;
			case R.id.sendCoins:
				parseAndSendCoins();
				break;
			// Opening the coins panel always closes the sticker panel, so at most one panel is
			// open; closing it also hides the custom-amount field.
			case R.id.sendCoinsBtn:
				stickersContainer.setVisibility(View.GONE);
				if (sendCoinsContainer.getVisibility() == View.VISIBLE) {
					sendCoinsContainer.setVisibility(View.GONE);
					customAmountBlock.setVisibility(View.GONE);
				} else {
					hideKeyboard(msgText);
					sendCoinsContainer.setVisibility(View.VISIBLE);
				}
				break;
			// A tap in the input field closes both panels so the keyboard has room.
			case R.id.msgText:
				stickersContainer.setVisibility(View.GONE);
				sendCoinsContainer.setVisibility(View.GONE);
				break;
			// Three paths: if permission is granted the camera opens at once; if the system says
			// to show a rationale, a dialog offers the app settings screen; otherwise the system
			// request runs and onRequestPermissionsResult continues.
			case R.id.sendPhotoBtn:
				int perm = ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.CAMERA);
				if (perm != PackageManager.PERMISSION_GRANTED) {
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
						getActivity(),
						Manifest.permission.CAMERA);
					if (showRationale) {
						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						builder.setTitle(R.string.permRequestTitle);
						builder.setMessage(R.string.permReqMessage);
						builder.setPositiveButton(R.string.settings,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										Intent intent = new Intent();
										intent.setAction(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getContext()
											.getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									} catch (Exception e) {
										log.e("Can't open settings", e);
									}
									dialog.dismiss();
								}
							});
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.create().show();
					} else {
						requestPermissions(new String[] { Manifest.permission.CAMERA },
							MY_PERMISSIONS_REQUEST_CAMERA);
					}
					return;
				}
				handleCamera(act);
				break;
			case R.id.stickers:
				sendCoinsContainer.setVisibility(View.GONE);
				if (stickersContainer.getVisibility() == View.VISIBLE) {
					stickersContainer.setVisibility(View.GONE);
				} else {
					stickersContainer.setVisibility(View.VISIBLE);
					hideKeyboard(msgText);
				}
				break;
			// Leading prefixes are stripped, so "Voice_msg:hi" is sent as "hi"; replaceAll removes
			// every occurrence, so "Image_msg:a Image_msg:b" becomes "a b".
			case R.id.sendMsgBtn:
				String text = msgText.getText().toString().trim();
				if (text.startsWith("Voice_msg:")) {
					text = text.replaceAll("Voice_msg:", "");
				}
				if (text.startsWith("Image_msg:")) {
					text = text.replaceAll("Image_msg:", "");
				}
				// Empty text makes the button a microphone, so "Voice_msg:" alone strips to "" and
				// starts a voice recording, or asks for the audio permission first.
				if ("".equals(text)) {
					if (ContextCompat.checkSelfPermission(requireActivity(),
							Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MY_PERMISSIONS_REQUEST_VOICE);
					} else {
						startVoiceRecord(adapter);
					}
					return;
				}
				// The field is cleared only after the text has been handed to a connected service;
				// invalid text keeps its content and shows an error.
				if (Utils.isMessageValid(text)) {
					msgText.setError(null);
					if (service != null) {
						service.sendText(text);
						msgText.setText(null);
					}
				} else {
					msgText.setError(getString(R.string.emptyMsg));
				}
				break;
		}
	}

	/**
	 * Photos need a registered account: without a stored secret a dialog offers registration
	 * instead. Otherwise the camera screen is told it was opened from this chat, and
	 * registerService later sends the captured photo.
	 */
	private void handleCamera(final ChatActivity act) {
		if (service == null) {
			return;
		}
		if (service.getSecret() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.sendPhotoError)
				.setMessage(R.string.sendPhotoErrorMsg)
				.setPositiveButton(R.string.registation, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (act != null) {
							act.showRegScreen(false);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.sendPhotoCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			builder.create().show();
			return;
		}
		NewCamera.setSrc(true);
		Intent i = new Intent(getActivity(), NewCamera.class);
		startActivity(i);
		photoFlag = true;
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			// The camera case shows nothing on denial; the audio case
			// shows a no-permission alert.
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handleCamera((ChatActivity) getActivity());
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_VOICE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startVoiceRecord(adapter);
				} else {
					showNoPermissionsAlert();
				}
			}
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu would never run for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * The add-friend item shows only for a logged-in user during or just after a chat; before the
	 * menu exists the item is null and nothing happens.
	 */
	private void updateAddFriendBtnVisibility() {
		if (addFriendBtn != null) {
			boolean authed = ChatService.getInstanse().isUserLoggined.getValue();
			if (authed) {
				if (state == ChatActivityState.CHAT_IN_PROGRESS
					|| state == ChatActivityState.RECONNECTING
					|| state == ChatActivityState.CHAT_FINISHED
					|| state == ChatActivityState.STOPPING) {
					addFriendBtn.setVisible(true);
				} else {
					addFriendBtn.setVisible(false);
				}
			} else {
				addFriendBtn.setVisible(false);
			}
		}
	}

	@Override public boolean hasVip() {
		return checkVipOrShowDialog();
	}

	public void showBuyBlockDialog() {
		new BuyBlockDialog().show(fm, BuyBlockDialog.class.getSimpleName());
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		startStopChatBtn = menu.findItem(R.id.startChatMenu);
		addFriendBtn = menu.findItem(R.id.addFriendBtn);
		updateAddFriendBtnVisibility();
		// The menu XML gives the new-chat icon; active states switch it to stop, since the menu
		// can be created after the state is already set.
		if (state == ChatActivityState.CHAT_IN_PROGRESS
			|| state == ChatActivityState.WAITING_FOR_STRANGER
			|| state == ChatActivityState.RECONNECTING) {
			startStopChatBtn.setIcon(R.drawable.ic_menu_stop_chat);
			startStopChatBtn.setTitle(R.string.stopChat);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * A saved ordinal of -1 means no saved state; restoring by ordinal needs the enum order of
	 * ChatActivityState to stay the same between saving and restoring.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		long t1 = SystemClock.elapsedRealtime();
		if (savedInstanceState != null) {
			int st = savedInstanceState.getInt("state", -1);
			if (st != -1) {
				state = ChatActivityState.values()[st];
				photoFlag = savedInstanceState.getBoolean("photoFlag");
			}
		}
		final ChatActivity act = (ChatActivity) getActivity();
		// The cast requires the host activity to be a ChatActivity.
		act.setCurrentFragment(CurrentFragment.MAIN_FRAGMENT);
		Context context = act.getApplicationContext();
		ab = act.getSupportActionBar();

		// The custom header is inflated once here and installed by setUserInfo only while a
		// partner's info is known.
		abView = inflater.inflate(R.layout.ab_title_contact, null);
		abVip = abView.findViewById(R.id.vip);
		abVip.setVisibility(View.GONE);

		abTitle = abView.findViewById(R.id.name);
		abSubtitle = abView.findViewById(R.id.status);
		abAvatar = abView.findViewById(R.id.avatar);
		ab.setTitle(R.string.app_name);
		ab.setSubtitle(null);

		pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The home-screen shortcut broadcast is sent only once per install, because the shortcut
		// flag is stored right after.
		if (!pref.getBoolean("shortcut", false)) {
			Intent shortcutIntent = new Intent(context, ChatActivity.class);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
			context.sendBroadcast(addIntent);
			pref.edit().putBoolean("shortcut", true).commit();
		}
		View view = inflater.inflate(R.layout.new_chat_activity_content, null);

		// voice
		findVoiceViews(view);
		cancelSendBtn.setOnClickListener(this);
		clickToRetry.setOnClickListener(this);
		// The string resource holds markup, so it is rendered through HtmlCompat rather than set
		// as plain text.
		clickToRetry.setText(HtmlCompat.fromHtml(getString(R.string.voice_upload_error), HtmlCompat.FROM_HTML_MODE_LEGACY));
		playPause.setOnClickListener(this);
		sendVoiceBtn.setOnClickListener(this);
		cancelVoiceBtn.setOnClickListener(this);
		recordStop.setOnClickListener(this);

		clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		vipUsersCounter = view.findViewById(R.id.vipCounter);
		topicsCounter = view.findViewById(R.id.topicsCounter);
		fm = getFragmentManager();
		// Opens the topics list with no arguments, unlike the gotoTopics button, which passes the
		// last topic and design.
		view.findViewById(R.id.topicsBtn).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				act.skipFirst = true;
				fm.beginTransaction()
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in,
						R.anim.fade_out)
					.addToBackStack("1")
					.replace(R.id.container, new TopicsFragment())
					.commit();
			}
		});

		view.findViewById(R.id.vipBtn).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				act.skipFirst = true;
				fm.beginTransaction()
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in,
						R.anim.fade_out)
					.addToBackStack("1")
					.replace(R.id.container, new VipUsersFragment())
					.commit();
			}
		});

		blockContactText = view.findViewById(R.id.blockContactText);
		blockUser = view.findViewById(R.id.blockUser);
		// This local singleton reference is captured by the block listener below, so the button
		// acts on it even before registerService sets the field.
		ChatService service = ChatService.getInstanse();
		if (service.lastChatUserWasBlocked) {
			blockContactText.setText(R.string.unblock_stranger);
		} else {
			blockContactText.setText(R.string.block_stranger);
		}
		// The block state is flipped only when the user may ban; otherwise the purchase dialog
		// opens and nothing changes. The label always names the action the next tap would do.
		blockUser.setOnClickListener(view1 -> {
			if (service.canBanUsers()) {
				if (service.lastChatUserWasBlocked) {
					service.unBlockChatsWithUser(null);
					blockContactText.setText(R.string.block_stranger);
				} else {
					service.blockChatsWithUser(null);
					blockContactText.setText(R.string.unblock_stranger);
				}
				service.lastChatUserWasBlocked = !service.lastChatUserWasBlocked;
			} else {
				showBuyBlockDialog();
			}
		});

		intlRegionWarning = view.findViewById(R.id.intlRegionWarning);
		openRegSettings = view.findViewById(R.id.openRegSettings);
		customAmountBlock = view.findViewById(R.id.customAmountBlock);
		sendCoinsBtn = view.findViewById(R.id.sendCoinsBtn);
		sendCoins = view.findViewById(R.id.sendCoins);
		sendCoins.setOnClickListener(this);
		sendCoinsContainer = view.findViewById(R.id.send_coins_container);
		sendCoinsBtn.setOnClickListener(this);
		coinsList = view.findViewById(R.id.coinsList);
		coinsEditText = view.findViewById(R.id.coinsEditText);
		// The keyboard's Done key sends the custom amount just as the send button does.
		coinsEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					parseAndSendCoins();
					return true;
				}
				return false;
			}
		});

		sendPhotoBtn = view.findViewById(R.id.sendPhotoBtn);
		root = view.findViewById(R.id.root);
		announcementsPager = view.findViewById(R.id.announcementsPager);

		announcementsPager.setVisibility(View.GONE);
		redDot = view.findViewById(R.id.redDot);
		// The red dot shows until the user first opens sticker settings.
		if (pref.getBoolean("sticker_red_dot", true)) {
			redDot.setVisibility(View.VISIBLE);
		} else {
			redDot.setVisibility(View.GONE);
		}
		stickerSettings = view.findViewById(R.id.stickerSettings);
		stickerSettings.setOnClickListener(this);

		balancePanel = view.findViewById(R.id.balancePanel);
		balanceBlock = view.findViewById(R.id.balanceBlock);
		chatList = view.findViewById(R.id.chatList);
		msgText = view.findViewById(R.id.msgText);
		sendMsgBtn = view.findViewById(R.id.sendMsgBtn);
		waitingMsg = view.findViewById(R.id.waitingMsg);
		startChatBlock = view.findViewById(R.id.startChatBlock);
		chatInput = view.findViewById(R.id.chatInput);
		waitingMsgTxt = view.findViewById(R.id.waitingMsgTxt);
		view.findViewById(R.id.newChatBtnCenter).setOnClickListener(this);
		gotoTopicsFrame = view.findViewById(R.id.gotoTopicsFrame);
		gotoTopics = view.findViewById(R.id.gotoTopics);
		topicName = view.findViewById(R.id.topicName);
		claimTopic = view.findViewById(R.id.claimTopic);
		newChatSameTopic = view.findViewById(R.id.newChatSameTopic);

		stickersContainer = view.findViewById(R.id.stickers_container);
		stickersContainer.setVisibility(View.GONE);
		stickersGrid = view.findViewById(R.id.stickersGrid);
		stickersFrame = view.findViewById(R.id.stickersFrame);

		stickerGroupspPeview = view.findViewById(R.id.stickerGroupspPeview);
		LinearLayoutManager horizontalLayoutManagaer =
			new LinearLayoutManager(act, RecyclerView.HORIZONTAL, false);
		stickerGroupspPeview.setLayoutManager(horizontalLayoutManagaer);

		noStickersMsg = view.findViewById(R.id.noStickersMsg);
		noStickersMsg.setOnClickListener(this);

		openRegSettings.setOnClickListener(this);
		stickersGrid.setOnItemClickListener(this);
		stickersGrid.setOnItemLongClickListener(this);
		stickersBtn = view.findViewById(R.id.stickers);
		stickersBtn.setOnClickListener(this);

		gotoTopics.setOnClickListener(this);
		newChatSameTopic.setOnClickListener(this);
		waitingMsg.setOnClickListener(this);
		sendPhotoBtn.setOnClickListener(this);
		claimTopic.setOnClickListener(this);
		view.findViewById(R.id.roomBtn).setOnClickListener(this);
		roomName = view.findViewById(R.id.roomName);
		// Devices with no camera lose the photo button altogether.
		if (Camera.getNumberOfCameras() == 0) {
			sendPhotoBtn.setVisibility(View.GONE);
		}
		// TRANSCRIPT_MODE_NORMAL makes the list follow new items only when it is already scrolled
		// to the bottom.
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		chatList.setOnItemLongClickListener(this);
		// Starting the clock at view creation means no typing event can be sent during the first 4
		// seconds.
		lastTypingTime = System.currentTimeMillis();
		msgText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// For example, with lastTypingTime 10000 a keystroke at 13000 sends nothing, and one
			// at 14500 is 4500 ms later, so it sends an event and moves the clock to 14500.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mainHandler2.removeCallbacksAndMessages(null);
				if (s.length() == 0) {
					sendMsgBtn.setImageResource(R.drawable.ic_mic);
				} else {
					sendMsgBtn.setImageResource(R.drawable.send_message);
				}
				long time = System.currentTimeMillis();
				if (time - lastTypingTime > 4 * 1000) {
					lastTypingTime = time;
					// The service is taken from the activity at each keystroke rather than from
					// the field.
					ChatActivity act = (ChatActivity) getActivity();
					ChatService service = act.getService();
					if (service != null) {
						service.sendTyping();
					}
				}
			}
		});
		msgText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String text = msgText.getText().toString();
					// Blank text returns false so the action is not consumed; unlike a tap on the
					// send button, the keyboard key never starts a voice recording.
					if ("".equals(text.trim())) {
						return false;
					}
					// Sends as the send button does, with its prefix stripping and validation.
					onClick(sendMsgBtn);
					return true;
				}
				return false;
			}
		});
		msgText.setOnClickListener(this);

		// The focus listener is attached on the next main-loop pass; once set, gaining focus
		// closes both panels.
		mainHandler.post(() -> msgText.setOnFocusChangeListener((focusView, hasFocus) -> {
			if (hasFocus) {
				stickersContainer.setVisibility(View.GONE);
				sendCoinsContainer.setVisibility(View.GONE);
			}
		}));
		sendMsgBtn.setOnClickListener(this);
		sendMsgBtn.setOnLongClickListener(this);

		setBackground();
		setUIState(this.state);
		// Observing with the view lifecycle drops this observer when the view is destroyed.
		ChatService.getInstanse().getRoom()
			.observe(getViewLifecycleOwner(), room -> roomName.setText(room.strId));

		// The sticker adapters come from the shared StickerService; the group preview calls
		// onItemClick(int) back on this fragment.
		ss = StickerService.getInstance(context);
		stickAdapter = ss.getStickerAdapter();
		groupPreview = ss.getStickerGroupsPreviewAdapter();
		groupPreview.registerListener(this);

		stickAdapter.registerDataSetObserver(observer);
		stickersGrid.setAdapter(stickAdapter);
		stickerGroupspPeview.setAdapter(groupPreview);
		// This must follow setAdapter on the grid, because it reads the grid's adapter count.
		switchStickersVisibility();

		scroll = true;
		LinearLayoutManager coinsLayoutManager =
			new LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false);
		coinsList.setLayoutManager(coinsLayoutManager);
		coinsList.setAdapter(new SendCoinsAdapter(this));
		ChatService.getInstanse().getBalance().observe(getViewLifecycleOwner(), new Observer<Integer>() {
			public void onChanged(Integer amount) {
				// A balance of -1 hides the balance block and leaves "0" in the label.
				if (amount == -1) {
					balancePanel.setText("0");
					balanceBlock.setVisibility(View.GONE);
				} else {
					balanceBlock.setVisibility(View.VISIBLE);
					balancePanel.setText(amount.toString());
				}
			}
		});
		// Restores the header from the service's cached partner info, so a recreated view shows
		// the current partner at once.
		setUserInfo(ChatService.getInstanse().lastUserInfo,
			ChatService.getInstanse().lastIsAdmin);
		setupClaimTopicButtonVisibility(state);
		return view;
	}

	/**
	 * Empty or non-numeric input, or a number too big for an int, raises NumberFormatException and
	 * shows the "enter a number" error. With a minimum of 10, "5" shows the minimum error and "25"
	 * goes on to onSendCoins.
	 */
	private void parseAndSendCoins() {
		try {
			int val = Integer.parseInt(coinsEditText.getText().toString());
			int min = ChatService.getInstanse().servicePrices.SEND_CREDITS_MIN;
			if (val < min) {
				coinsEditText.setError("Минимум " + min + " монет");
				return;
			}
			onSendCoins(val);
			hideKeyboard(coinsEditText);
		} catch (Exception e) {
			coinsEditText.setError("Нужно ввести число");
		}
	}

	/**
	 * A count of -1 comes from the amount list and toggles the custom-amount field instead of
	 * sending. Any other count is checked against the balance: with a balance of 50, sending 25
	 * proceeds and sending 100 opens the no-money dialog.
	 */
	@Override public void onSendCoins(int count) {
		if (count == -1) {
			if (customAmountBlock.getVisibility() == View.GONE) {
				customAmountBlock.setVisibility(View.VISIBLE);
				coinsEditText.requestFocus();
				coinsEditText.selectAll();
				InputMethodManager inputMethodManager =
					(InputMethodManager) requireActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(coinsEditText, InputMethodManager.SHOW_IMPLICIT);
			} else {
				customAmountBlock.setVisibility(View.GONE);
			}
			return;
		}
		int balance = ChatService.getInstanse().getBalance().getValue();
		if (balance >= count) {
			sendCoinsContainer.setVisibility(View.GONE);
			// An authorized partner receives the coins as a text message such as "Credits:25";
			// otherwise a dialog explains it and the service records the attempt.
			if (ChatService.getInstanse().isOppAuthorized()) {
				service.sendText("Credits:" + count);
			} else {
				Utils.showOppIsNotAuthorizedDlg(requireActivity());
				service.sendCreditsMessageAttempt(count);
			}
		} else {
			NoMoneyDialog dialog = new NoMoneyDialog();
			Bundle args = new Bundle();
			args.putString("message", getString(R.string.no_coins_to_send));
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), null);
		}
	}

	/**
	 * The grid and the empty message are mutually exclusive: a count of zero shows only the
	 * message.
	 */
	private void switchStickersVisibility() {
		if (this.stickersGrid.getAdapter().getCount() == 0) {
			this.noStickersMsg.setVisibility(View.VISIBLE);
			this.stickersFrame.setVisibility(View.GONE);
		} else {
			this.noStickersMsg.setVisibility(View.GONE);
			this.stickersFrame.setVisibility(View.VISIBLE);
		}
	}

	private static final long ADV_DELAY = 2 * 1000;

	private static final long ADV_NO_DELAY = 100;

	/**
	 * Removes pending jobs so that no dialog or recorder stop runs after the fragment is
	 * destroyed.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		mainHandler.removeCallbacks(chatStoppedRunnable);
		mainHandler.removeCallbacks(stopVoiceRecordRunnable);
	}

	/**
	 * The service is told no fragment is registered, the typing thread is stopped and the sticker
	 * observer removed, because the sticker adapter outlives this view; the custom header is
	 * switched off for the next screen.
	 */
	@Override public void onDestroyView() {
		super.onDestroyView();
		hideRegionWarning();
		if (typingTimer != null) {
			typingTimer.interrupt();
		}
		ChatService.registerFragment((ChatFragment) null);
		if (stickAdapter != null) {
			stickAdapter.unregisterDataSetObserver(observer);
		}
		ab.setDisplayShowCustomEnabled(false);
	}

	/**
	 * On the sticker grid a long-press shows the sticker's name; on the chat list it copies that
	 * message's text, or shows a toast when the service has no text for that row. Both cases
	 * consume the event.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (service == null) {
			return false;
		}
		if (parent.getId() == R.id.stickersGrid) {
			Sticker sticker = (Sticker) ss.getStickerAdapter().getItem(position);
			Toast.makeText(getActivity(), sticker.getName(), Toast.LENGTH_SHORT)
				.show();
			return true;
		}
		if (parent.getId() == R.id.chatList) {
			String str = this.service.getTextAtPosition(position);
			if (str == null) {
				Toast.makeText(getActivity(), R.string.cantCopy, Toast.LENGTH_SHORT)
					.show();
			} else {
				clipboard.setText(str);
				Toast.makeText(getActivity(), R.string.textCopied, Toast.LENGTH_SHORT)
					.show();
			}
			return true;
		}
		return false;
	}

	/**
	 * A new adapter is built from the service's announcements on each call; the pager is shown
	 * only when there is at least one announcement and no chat has been started yet.
	 */
	public void onAnnouncementsReady() {
		announcementsAdapter =
			new AnnouncementsAdapter(this, ChatService.getInstanse().announcements);
		announcementsPager.setAdapter(announcementsAdapter);
		announcementsPager.setPageMargin(Utils.convertDpToPixel(16));
		log.d("Announcements are ready. Adapter size: %d ChatState: %s",
			announcementsAdapter.getCount(), ChatService.getInstanse().getState());
		if (announcementsAdapter.getCount() == 0) {
			announcementsPager.setVisibility(View.GONE);
		} else {
			ChatActivityState state = ChatService.getInstanse().getState();
			if (state == ChatActivityState.FIRST_START) {
				announcementsPager.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Any failure to open the link, such as no app able to handle it, shows an error toast instead
	 * of crashing.
	 */
	@Override public void onLinkClick(String uri) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			requireActivity().startActivity(i);
		} catch (Exception e) {
			Toasty.error(requireActivity(), R.string.wtf_error).show();
			log.e("Can't open link ", e);
		}
	}

	/**
	 * removeAnnouncement returns the announcement's id, which the service uses to mark it closed;
	 * the pager hides when the last one goes.
	 */
	@Override public void onCloseClick(int index) {
		int id = announcementsAdapter.removeAnnouncement(index);
		announcementsAdapter.notifyDataSetChanged();
		if (announcementsAdapter.getCount() == 0) {
			announcementsPager.setVisibility(View.GONE);
		}
		ChatService.getInstanse().makeAnnouncementClosed(id, true);
	}

	/**
	 * The hint shows at most three times: stored counters 0, 1 and 2 show it and count up, and at
	 * 3 it stops.
	 */
	public void onIncome(int coins) {
		int counter = pref.getInt("coins_hint_counter", 0);
		if (counter < 3) {
			Utils.showCoinsHint(requireActivity(), true, coins);
			pref.edit().putInt("coins_hint_counter", counter + 1).commit();
		}
	}

	/**
	 * The 200 ms delay lets the list take in the new row before it selects the last index, count -
	 * 1.
	 */
	public void onNewMessage() {
		this.chatList.postDelayed(new Runnable() {
			public void run() {
				ListAdapter adapter1 = chatList.getAdapter();
				if (adapter1 != null) {
					int count = adapter1.getCount();
					chatList.setSelection(count - 1);
				}
			}
		}, 200);
	}

	/**
	 * Without a service the menu does nothing and returns false, skipping the superclass handler.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (this.service == null) {
			return false;
		}
		int itemId = item.getItemId();
		String viewName = getResources().getResourceEntryName(itemId);
		log.d("UI click: %s", viewName);
		switch (itemId) {
			case R.id.debugBtn:
				ChatService.getInstanse().reconnect();
				break;
			case R.id.openMenu:
				View anchor = ((ChatActivity) requireActivity()).getToolbar().findViewById(R.id.openMenu);
				ChatPopupMenu popupMenu = new ChatPopupMenu(anchor);
				popupMenu.show();
				hideKeyboard(msgText);
				break;
			// Order matters: a pending incoming request is handled first, then an existing friend
			// gets a toast with the name, then an unauthorized partner gets an error; only when
			// none applies is an outgoing request row added and sent.
			case R.id.addFriendBtn:

				if (adapter.handleFriendshipRequest()) {
					break;
				}

				String alreadyAdded = this.service.isUserAddedToFriends();
				if (alreadyAdded != null) {
					String msg =
						getString(R.string.friendAlreadyAdded, alreadyAdded);
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					break;
				}

				if (!this.service.isOppAuthorized()) {
					Toasty.error(requireActivity(), "Ваш собеседник не авторизован").show();
					break;
				}

				adapter.addFriendshipReqOut("User");
				this.service.sendOfflineFriendRequest();
				break;

			// The start/stop item acts by state: it starts a chat from FIRST_START or
			// CHAT_FINISHED and stops it otherwise. A chat of at least 180000 ms asks for
			// confirmation, so a 2-minute chat stops at once and a 5-minute one asks first.
			case R.id.startChatMenu:
				switch (this.state) {
					case FIRST_START:
						this.service.startNewChat(null);
						break;
					case WAITING_FOR_STRANGER:
						this.service.stopChat();
						showDlg(R.string.chatStoppedByUser, false);
						break;
					case CHAT_IN_PROGRESS:
						long duration = this.service.getChatDuration();
						if (duration >= 3 * 60 * 1000) {
							this.confirmExitDialog.show(this.fm, "exit");
						} else {
							stopChat();
						}
						break;
					case RECONNECTING:
						this.service.stopChat();
						showDlg(R.string.chatStoppedByUser, false);
						break;
					case STOPPING:
						this.service.stopChat();
						showDlg(R.string.chatStoppedByUser, false);
						break;
					case CHAT_FINISHED:
						this.service.startNewChat(null);
						break;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops a voice recording only if the fragment stays paused for 1 second; cancelled in
	 * onResume and onDestroy. The recording timer stops at once.
	 */
	@Override public void onPause() {
		super.onPause();
		mainHandler.postDelayed(stopVoiceRecordRunnable, 1000);
		mainHandler.removeCallbacks(timerUpdater);
	}

	/**
	 * Field initializers run before any lifecycle method, so this handler exists by the time
	 * onPause uses it; the no-argument Handler binds to the looper of the thread that creates the
	 * fragment.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * Returning within a second of onPause removes the pending recorder stop, so a recording
	 * survives a brief pause. If the service singleton is not there yet, registration is retried
	 * after 600 ms and the service is told to start.
	 */
	@Override public void onResume() {
		super.onResume();
		mainHandler.removeCallbacks(stopVoiceRecordRunnable);
		mainHandler.postDelayed(timerUpdater, 1000);
		ChatService service = ChatService.getInstanse();
		if (service != null) {
			ChatService.registerFragment(this);
			service.initFragments(false);
			registerService(service);
		} else {
			Context context = getActivity().getApplicationContext();
			Runnable r = new Runnable() {
				public void run() {
					ChatService.registerFragment(ChatFragment.this);
					ChatService.getInstanse().onStartCommand();
				}
			};
			mainHandler.postDelayed(r, 600);
		}
		onAnnouncementsReady();
	}

	/**
	 * Only the state ordinal and the photo flag are saved; everything else is rebuilt from the
	 * service.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("state", state.ordinal());
		outState.putBoolean("photoFlag", photoFlag);
	}

	/**
	 * Polls every 500 ms while the fragment is started; once six ticks pass without a new typing
	 * event (about 3 seconds), clears the typing indicator on the UI thread. onStop and
	 * onDestroyView interrupt it, and an interrupt during sleep also ends the loop.
	 */
	@Override public void onStart() {
		super.onStart();
		typingTimer = new Thread() {
			public void run() {
				while (true) {
					if (isInterrupted()) {
						return;
					}
					if (typingInProgress) {
						typingCounter++;
						if (typingCounter == 6) {
							FragmentActivity act = getActivity();
							if (act != null) {
								act.runOnUiThread(new Runnable() {
									public void run() {
										onTyping(false);
									}
								});
							}
							// The flags are reset on this thread right after the UI job is posted,
							// so the next onTyping call starts a fresh indicator.
							typingInProgress = false;
							typingCounter = 0;
						}
					}
					try {
						sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		typingTimer.start();
	}

	/**
	 * The pager's adapter is cleared here and rebuilt by onAnnouncementsReady on the next
	 * onResume.
	 */
	@Override public void onStop() {
		super.onStop();
		typingTimer.interrupt();
		if (adapter != null) {
			adapter.setBanListener(null);
		}
		announcementsPager.setAdapter(null);
	}

	/**
	 * String resource shown while the partner is typing, taken from the first event of each typing
	 * burst.
	 */
	private int typingResId = 0;

	/**
	 * The first event shows the indicator, and later events only reset the tick counter; events
	 * every 2 seconds keep it visible, because the counter never reaches 6.
	 */
	public void onTyping(int resId) {
		if (!typingInProgress) {
			typingResId = resId;
			typingInProgress = true;
			onTyping(true);
		} else {
			typingCounter = 0;
		}
	}

	/**
	 * The indicator shows only while the main fragment is current, in the custom header when
	 * partner info is known or in the plain subtitle otherwise; clearing it restores the topic
	 * subtitle through setRoomName.
	 */
	private void onTyping(boolean isTyping) {
		ChatActivity act = (ChatActivity) getActivity();
		if (act != null) {
			if (isTyping && act.getCurrentFragment() == CurrentFragment.MAIN_FRAGMENT) {
				if (userInfo != null) {
					abSubtitle.setVisibility(View.VISIBLE);
					abSubtitle.setText(typingResId);
				} else {
					act.getSupportActionBar().setSubtitle(typingResId);
				}
			} else {
				setRoomName(act);
			}
		}
	}

	/**
	 * With an admin user, no partner info and topic "music" the subtitle becomes the admin prefix
	 * plus "Тема: music". The custom header never shows the admin prefix, and with no topic it is
	 * hidden.
	 */
	private void setRoomName(ChatActivity act) {
		String topicName = ChatService.getInstanse().currentTopic;
		String adminMsg = "";
		if (isAdmin) {
			adminMsg = adminString;
		}
		if ((topicName != null) && (!topicName.isEmpty())) {
			if (userInfo != null) {
				abSubtitle.setVisibility(View.VISIBLE);
				abSubtitle.setText("Тема: " + topicName);
			} else {
				act.getSupportActionBar().setSubtitle(adminMsg + "Тема: " + topicName);
			}
		} else if (userInfo != null) {
			abSubtitle.setText(null);
			abSubtitle.setVisibility(View.GONE);
		} else {
			act.getSupportActionBar().setSubtitle(adminMsg);
		}
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * The photo is cleared from NewCamera before processing, so it is sent only once. Rotation and
	 * encoding run on a separate thread, and the service gets the bytes first and the bitmap
	 * second.
	 */
	private void preparePhoto(final ChatService service) {
		final byte[] lastPhoto = NewCamera.getLastPhoto();
		final int orientataion = NewCamera.getLastPhotoOrientataion();
		log.w("preparePhoto %s", lastPhoto == null ? null : "NotNull");
		if (lastPhoto == null) {
			return;
		}
		NewCamera.clearPhoto();
		new Thread("Photo rotator thread") {
			public void run() {
				Pair<Bitmap, byte[]> pair = Utils.preparePhoto(lastPhoto, orientataion);
				if (service != null) {
					service.sendPhoto(pair.second, pair.first);
				}
			}
		}.start();
	}

	/**
	 * The service's list adapter is bound only if it differs from the current one, and the scroll
	 * to the last row is posted until after layout. Counters of zero become INVISIBLE rather than
	 * GONE, so the buttons keep their size.
	 */
	public void registerService(ChatService service) {
		this.service = service;
		if (this.chatList != null) {
			if (this.chatList.getAdapter() != service.getAdapter()) {
				this.chatList.setAdapter(service.getAdapter());
				this.chatList.post(new Runnable() {
					public void run() {
						if (chatList.getAdapter() != null) {
							chatList.setSelection(chatList.getCount() - 1);
						}
					}
				});
			}
			service.getTopicsCounter().observe(this, new Observer<Integer>() {
				public void onChanged(Integer count) {
					if (count == 0) {
						topicsCounter.setVisibility(View.INVISIBLE);
					} else {
						topicsCounter.setVisibility(View.VISIBLE);
						topicsCounter.setText(count.toString());
					}
				}
			});
			service.getVipUsersCounter().observe(this, new Observer<Integer>() {
				public void onChanged(Integer count) {
					if (count == 0) {
						vipUsersCounter.setVisibility(View.INVISIBLE);
					} else {
						vipUsersCounter.setVisibility(View.VISIBLE);
						vipUsersCounter.setText(count.toString());
					}
				}
			});
		}

		// Dialogs queued while no view was attached are replayed, then a photo taken from this
		// chat is sent.
		showPendingDialog();
		if (NewCamera.fromRandomChat()) {
			preparePhoto(service);
		} else {
			log.v("no photo for random chat");
		}
	}

	/**
	 * The adapter is stored even before the view exists. Preview views and the recorder-state
	 * observer are attached only when the bound adapter changes, and the list scrolls to the end
	 * when asked or on the first binding after view creation.
	 */
	public void setAdapter(ChatListAdapter adapter, boolean scroll) {
		this.adapter = adapter;
		if (chatList == null) {
			return;
		}
		if (chatList.getAdapter() != adapter) {
			chatList.setAdapter(adapter);
			adapter.setVoicePreviewViews(playPause, waveformSeekBar);
			adapter.recorderState.observe(getViewLifecycleOwner(), (recorderState) -> {
				onRecorderStateChanged(recorderState, adapter);
			});
		}
		if (adapter != null) {
			adapter.setPhotoClickListener((ChatActivity) getActivity());
			setupBlockUserVisibility(adapter);
			adapter.setBanListener(this);
		}
		if (scroll || this.scroll) {
			onNewMessage();
			this.scroll = false;
		}
	}

	/**
	 * In a random chat the block button needs more than one row, so a single row hides it; in a
	 * topic chat it always shows.
	 */
	private void setupBlockUserVisibility(final ChatListAdapter adapter) {
		boolean isTopicChat = ChatService.getInstanse().lastTopicName != null;
		if (adapter.getCount() > 1 || isTopicChat) {
			blockUser.setVisibility(View.VISIBLE);
		} else {
			blockUser.setVisibility(View.GONE);
		}
	}

	/**
	 * The stored value has three forms: "color#" followed by a decimal int colour, for example
	 * "color#-1"; an empty string, which removes the background; or a name resolved by
	 * ChatApp.getBackGroundBmp.
	 */
	private void setBackground() {
		String defaultBackground = Utils.getDefaulfBmp(this.getResources());
		String bgName = pref.getString("background", defaultBackground);
		if (bgName.startsWith("color#")) {
			String col = bgName.split("#")[1];
			root.setBackgroundColor(Integer.parseInt(col));
		} else if ("".equals(bgName)) {
			root.setBackgroundDrawable(null);
		} else {
			Context context1 = getActivity().getApplicationContext();
			BitmapDrawable d = ChatApp.getBackGroundBmp(bgName, context1);
			root.setBackgroundDrawable(d);
		}
	}

	/**
	 * The partner info and admin flag are stored even when another fragment is on top, so later
	 * header updates use them. Otherwise a null info restores the plain title with the admin
	 * prefix or the topic, and a non-null info installs the custom header. The partner name must
	 * be non-empty, since its first character seeds the letter avatar.
	 */
	public void setUserInfo(final Contact info, boolean isAdmin) {
		this.isAdmin = isAdmin;
		userInfo = info;
		// The service calls this while another screen is on top too; the action bar is that screen's.
		if (getFragmentManager() == null || getFragmentManager().findFragmentById(R.id.container) != this) {
			return;
		}
		if (info == null) {
			ab.setTitle(R.string.app_name);
			ab.setDisplayShowCustomEnabled(false);
			if (isAdmin) {
				ab.setSubtitle(adminString);
			} else {
				String topicName = ChatService.getInstanse().currentTopic;
				if (topicName == null) {
					ab.setSubtitle(null);
				} else {
					ab.setSubtitle("тема: " + topicName);
				}
			}
		} else {
			ab.setTitle(null);
			ab.setSubtitle(null);
			ab.setDisplayShowCustomEnabled(true);
			ab.setCustomView(abView);
			abTitle.setText(info.getName());
			CircleAvatar avatar = new CircleAvatar(info.getColor(), info.getName().substring(0, 1));
			abAvatar.setImageDrawable(avatar);
			// Only partners with an avatar URL get a tappable header that opens the preview; Glide
			// then replaces the letter avatar with a circle-cropped image.
			if (info.getAvatar() == null || info.getAvatar().isEmpty()) {
				abView.setOnClickListener(null);
			} else {
				abView.setOnClickListener(view -> {
					Bundle args = new Bundle();
					args.putString("url", info.getAvatar());
					args.putString("name", info.getName());
					args.putBoolean("admin", info.isAdmin);
					AvatarPreview ap = new AvatarPreview();
					ap.setArguments(args);
					ap.show(getFragmentManager(), null);
				});
				Glide.with(requireActivity())
					.load(info.getAvatar())
					.apply(RequestOptions.circleCropTransform())
					.into(abAvatar);
			}
			if (info.isAdmin) {
				abVip.setText("Admin");
				abVip.setVisibility(View.VISIBLE);
			} else {
				abVip.setVisibility(View.GONE);
			}
			setRoomName((ChatActivity) requireActivity());
		}
	}

	/**
	 * The claim button shows only after a chat has started and only while the service has a
	 * current topic.
	 */
	private void setupClaimTopicButtonVisibility(ChatActivityState state) {
		if (state == ChatActivityState.FIRST_START) {
			this.claimTopic.setVisibility(View.GONE);
		} else {
			String topicName = ChatService.getInstanse().currentTopic;
			if (topicName != null) {
				claimTopic.setVisibility(View.VISIBLE);
			} else {
				claimTopic.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The announcements pager follows the start block's visibility only when it has items;
	 * otherwise it stays hidden.
	 */
	private void setStartChatButtonVisibility(int visibility) {
		if (announcementsAdapter == null) {
			announcementsPager.setVisibility(View.GONE);
		} else if (announcementsAdapter.getCount() == 0) {
			announcementsPager.setVisibility(View.GONE);
		} else {
			announcementsPager.setVisibility(visibility);
		}
		startChatBlock.setVisibility(visibility);
	}

	/**
	 * When the activity is detached nothing changes, not even the stored state. Each case sets the
	 * menu icon, panels, input enablement and subtitle for that state; STOPPING changes only the
	 * claim button and add-friend item.
	 */
	public void setUIState(ChatActivityState state) {
		ChatActivity act = (ChatActivity) getActivity();
		if (act == null) {
			log.w("ChatActivity is null");
			return;
		}
		log.d("ChatFragment new UI state: %s", state);
		setupClaimTopicButtonVisibility(state);
		ActionBar ab = act.getSupportActionBar();
		this.state = state;
		updateAddFriendBtnVisibility();
		this.state = state;
		switch (state) {
			case FIRST_START:
				setUserInfo(null, false);
				if (startStopChatBtn != null) {
					startStopChatBtn.setIcon(R.drawable.ic_menu_new_chat);
					startStopChatBtn.setTitle(R.string.newChat);
				}
				gotoTopicsFrame.setVisibility(View.GONE);
				setStartChatButtonVisibility(View.VISIBLE);
				waitingMsg.setVisibility(View.GONE);
				Utils.setViewState(false, chatInput);
				hideRegionWarning();
				stickersContainer.setVisibility(View.GONE);
				sendCoinsContainer.setVisibility(View.GONE);
				msgText.setText(null);
				ab.setSubtitle(null);
				break;
			case WAITING_FOR_STRANGER:
				setUserInfo(null, false);
				if (startStopChatBtn != null) {
					startStopChatBtn.setIcon(R.drawable.ic_menu_stop_chat);
					startStopChatBtn.setTitle(R.string.stopChat);
				}
				waitingMsgTxt.setText(R.string.wainig_for_opponent);
				Utils.setViewState(false, chatInput);
				stickersContainer.setVisibility(View.GONE);
				sendCoinsContainer.setVisibility(View.GONE);
				setStartChatButtonVisibility(View.GONE);
				waitingMsg.setVisibility(View.VISIBLE);
				// The region warning appears only if the wait lasts 5 seconds; every other state
				// cancels it through hideRegionWarning.
				mainHandler.postDelayed(showRegionWarn, 5000);

				gotoTopicsFrame.setVisibility(View.GONE);
				ab.setSubtitle(null);
				break;
			case RECONNECTING:
			case CHAT_IN_PROGRESS: {
				boolean showTips = ChatService.getInstanse().showTipsNeeded();
				if (showTips) {
					mainHandler.post(new Runnable() {
						public void run() {
							if (sendCoinsBtn != null) {
								Utils.showCoinsBalloon(requireActivity(),
									getViewLifecycleOwner(), sendCoinsBtn, R.string.balloon_coins,
									R.drawable.ic_gift_box);
							}
						}
					});
				}
				fm.beginTransaction().commitAllowingStateLoss();
				FragmentTransaction tr = fm.beginTransaction();
				// commitAllowingStateLoss lets the rating dialog be removed even when this runs
				// after the activity saved its state.
				tr.remove(rateAppDialog);
				tr.commitAllowingStateLoss();
				if (startStopChatBtn != null) {
					startStopChatBtn.setIcon(R.drawable.ic_menu_stop_chat);
					startStopChatBtn.setTitle(R.string.stopChat);
				}
				gotoTopicsFrame.setVisibility(View.GONE);
				setStartChatButtonVisibility(View.GONE);
				waitingMsg.setVisibility(View.GONE);
				hideRegionWarning();
				Utils.setViewState(true, chatInput);
				setRoomName(act);
				break;
			}
			case CHAT_FINISHED: {
				setUserInfo(null, false);
				if (confirmExitDialog.isAdded()) {
					confirmExitDialog.dismiss();
				}
				if (startStopChatBtn != null) {
					startStopChatBtn.setIcon(R.drawable.ic_menu_new_chat);
					startStopChatBtn.setTitle(R.string.newChat);
				}
				setStartChatButtonVisibility(View.GONE);
				waitingMsg.setVisibility(View.GONE);
				gotoTopicsFrame.setVisibility(View.VISIBLE);
				// The block label is refreshed from the service because the last partner's block
				// state may have changed during the chat.
				if (ChatService.getInstanse().lastChatUserWasBlocked) {
					blockContactText.setText(R.string.unblock_stranger);
				} else {
					blockContactText.setText(R.string.block_stranger);
				}
				if (adapter != null) {
					setupBlockUserVisibility(adapter);
				}
				String lastTopicName = ChatService.getInstanse().lastTopicName;
				if (lastTopicName != null) {
					topicName.setText("тема: " + lastTopicName);
					topicName.setVisibility(View.VISIBLE);
				} else {
					topicName.setVisibility(View.GONE);
				}
				Utils.setViewState(false, chatInput);
				stickersContainer.setVisibility(View.GONE);
				sendCoinsContainer.setVisibility(View.GONE);
				msgText.setText(null);
				if (act.getCurrentFragment() == CurrentFragment.MAIN_FRAGMENT) {
					ab.setSubtitle(R.string.chatStoppedTitle);
				}
				break;
			}
			case STOPPING: {
				break;
			}
		}
	}

	/**
	 * Cancels the pending delayed warning as well as hiding any warning already shown.
	 */
	private void hideRegionWarning() {
		mainHandler.removeCallbacks(showRegionWarn);
		intlRegionWarning.setVisibility(View.GONE);
	}

	/**
	 * Shows the stranger-left dialog; isRated decides whether the rating prompt may follow.
	 */
	public void showChatStoppedMsg(boolean isGraceful, boolean isRated) {
		this.showDlg(R.string.chatStoppedByStranger, isRated);
	}

	/**
	 * Replaces any pending dialog job with the no-connection dialog after 100 ms.
	 */
	public void showConnectionFailMsg() {
		if (chatStoppedRunnable != null) {
			mainHandler.removeCallbacks(chatStoppedRunnable);
		}
		chatStoppedRunnable = new Runnable() {
			public void run() {
				ChatFragment.this.chatStoppedDlg.setDisconnectType(R.string.noConnection);
				ChatFragment.this.chatStoppedDlg.setTitle(R.string.noConnectionTitle);
				ChatFragment.this.chatStoppedDlg.show(ChatFragment.this.fm, "chatStoppedDlg");
			}
		};
		mainHandler.postDelayed(chatStoppedRunnable, 100);
	}

	private RateAppDialog rateAppDialog = new RateAppDialog();

	/**
	 * The rating prompt follows only if the app was never rated, RATE_INTERVAL has passed since
	 * the last dismissal and the chat has at least 30 rows. A missing dismissal time reads as 0,
	 * so it never blocks the prompt.
	 */
	private void showDlg(final int res, final boolean isRated) {
		if (chatStoppedRunnable != null) {
			mainHandler.removeCallbacks(chatStoppedRunnable);
		}
		chatStoppedRunnable = new Runnable() {
			public void run() {
				ChatFragment.this.chatStoppedDlg.setDisconnectType(res);
				ChatFragment.this.chatStoppedDlg.setTitle(R.string.chatStoppedTitle);
				ChatFragment.this.chatStoppedDlg.show(ChatFragment.this.fm, null);
				if (isRated) {
					log.d("attempt to display rateApp dialog");
					long now = SystemClock.elapsedRealtime();
					boolean rated = pref.getBoolean("isRated", false);
					long lastDismiss = pref.getLong("lastDismissTime", 0L);
					log.d("isRated: %b, lastDismiss: %d size: %d", rated, lastDismiss,
						adapter.getCount());
					if (!rated && ((System.currentTimeMillis() - lastDismiss) >= ChatService.RATE_INTERVAL) && adapter.getCount() >= 30) {
						rateAppDialog.show(fm, null);
					}
				}
			}
		};
		mainHandler.postDelayed(chatStoppedRunnable, 100);
	}

	public void showErrorMsg() {
		this.showDlg(R.string.chatStoppedByUser, false);
	}

	/**
	 * Each queued state is replayed, then the set is cleared so nothing shows twice. Every non-ban
	 * entry replaces the single pending dialog job, so when several are queued only the last one
	 * iterated is shown; the ban dialogs appear directly.
	 */
	public void showPendingDialog() {
		if (this.service == null) {
			return;
		}
		Set<DialogState> states = this.service.getDialogs();
		log.d("Restoring dialogs: %s ", states.toString());
		for (DialogState next : states) {
			switch (next) {
				case DISONNECT:
					showChatStoppedMsg(false, false);
					break;
				case DISONNECT_GRACEFUL:
					showChatStoppedMsg(true, true);
					break;
				case DISONNECT_BY_USER:
					showDlg(R.string.chatStoppedByUser, true);
					break;
				case ERROR_CONENCTION:
					showConnectionFailMsg();
					break;
				case ERROR:
					showErrorMsg();
					break;
				case USER_BANNED:
					Utils.displayBannedDialog(getActivity(),
						ChatService.getErrorMessage(),
						ChatApp.getContext().getString(R.string.userBannedTitle),
						ChatService.getErrorGuid(),
						ChatService.getInstanse().isUserLoggined.getValue(),
						ChatService.getInstanse().secretTmp);
					break;
				case RANDOM_CHAT_BANNED:
					Utils.displayBannedDialog(getActivity(),
						ChatService.getErrorMessage(),
						ChatApp.getContext().getString(R.string.rndBannedTitle),
						ChatService.getErrorGuid(),
						ChatService.getInstanse().isUserLoggined.getValue(),
						ChatService.getInstanse().secretTmp);
					break;
			}
		}
		states.clear();
	}

	/**
	 * A user-initiated stop always allows the rating prompt, unlike stops from the waiting banner
	 * or the menu in other states.
	 */
	public void stopChat() {
		this.service.stopChat();
		showDlg(R.string.chatStoppedByUser, true);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatService service = ChatService.getInstanse();
		Sticker sticker = (Sticker) ss.getStickerAdapter().getItem(position);
		StickerGroup group = ss.getStickerGroupById(sticker.getGroupId());
		// The buy dialog opens when the group's price is non-zero and either the price is negative
		// or the group is not purchased. A price of 0 sends the sticker; a price of 5 sends once
		// purchased and opens the dialog before.
		if (group.getPrice() != 0 && (group.getPrice() <= 0 || !group.isPurchased())) {
			BuyStickersDialog dialog = new BuyStickersDialog();
			dialog.show(getFragmentManager(), group);
		} else {
			stickersContainer.setVisibility(View.GONE);
			msgText.requestFocus();
			InputMethodManager imm =
				(InputMethodManager) msgText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Before sending, the panel closes and the keyboard is forced open on the input, so
			// the user can keep typing.
			imm.showSoftInput(msgText, InputMethodManager.SHOW_FORCED);
			service.sendSticker(sticker);
		}
	}

	/**
	 * Called by the group preview strip; smoothly scrolls the sticker grid to the given position.
	 */
	@Override public void onItemClick(int position) {
		Utils.smoothScrollToPosition(stickersGrid, position);
	}

	@Override public void onBanStateChanged(boolean isBanned) {
	}

	@Override public void onExtendVipClicked() {
	}

	@Override public void onVipPromoClicked() {
	}
}
