/*
 * Runs the settings screen. onCreateView loads switch states, nickname, region and login status
 * from the default SharedPreferences and registers this fragment as the listener for most
 * controls. onClick then dispatches by view id, and onCheckedChanged writes each switch back to
 * its preference key. ChatService calls back into registerService, setNickName, setNickNameError
 * and connectionStateChanged. The nickname and logout actions depend on registerService having
 * supplied the service first. The editInProgress flag is shared by the menu, the nickname views
 * and saved state, and it decides whether the label or the edit field is shown.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.Date;
import java.util.List;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private SwitchCompat showId;
	private SwitchCompat soundSwitch;
	private InputMethodManager imm;
	private SharedPreferences pref;
	private BillingClient billingClient;
	private EditText nicknameEdit;
	private TextView nicknameLabel;
	private FragmentManager fm;
	private TextView bugreport;
	private TextView region;
	private TextView stickers;
	private TextView backgound;
	private TextView appVersionTxt;
	private TextView logout;
	private View restorePurchases;
	private View purchasesList;
	private View restorePurchasesLine;
	private View restorePurchasesLine2;

	/**
	 * Bundle key under which onSaveInstanceState stores editInProgress so onCreateView can restore
	 * edit mode after recreation.
	 */
	private static String KEY_EDITING = "editing";

	private static Logger log = Logger.getInstanse();

	/**
	 * True while the nickname edit field replaces the label. It is set by tapping the label and
	 * cleared by setNickName, closeKeyboard and a disconnect.
	 */
	private boolean editInProgress = false;
	/**
	 * Counts taps on the version text and returns to 0 on every third tap and on each
	 * onCreateView.
	 */
	private int clickCounter;
	private SwitchCompat pushNotifications;
	private SwitchCompat vibroSwitch;
	/**
	 * Static, so one BackgroundFragment instance is created lazily and reused by every
	 * SettingsFragment instance.
	 */
	private static BackgroundFragment backgroundFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never invoked and the Done item
		// would not exist.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings_menu, menu);
		// Kept so setNicknameState can toggle Done later. It stays null until the menu is built,
		// which is why setNicknameState checks for null.
		doneMenu = menu.findItem(R.id.doneBtn);
		doneMenu.setVisible(editInProgress);
		FragmentActivity act = getActivity();
		if (act != null) {
			// Action views on menu items exist from Honeycomb on, so older devices keep the plain
			// menu item.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				View doneBtnView = act.getLayoutInflater().inflate(R.layout.done_btn, null);
				doneMenu.setActionView(doneBtnView);
				doneMenu.getActionView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A custom action view does not forward clicks to the menu item by itself
						SettingsFragment.this.onOptionsItemSelected(doneMenu);
					}
				});
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		clickCounter = 0;
		if (savedInstanceState != null) {
			// Restores edit mode before setNicknameState runs below, so a rotation mid-edit shows
			// the edit field again.
			editInProgress = savedInstanceState.getBoolean(KEY_EDITING, false);
		}
		// The cast requires the host activity to be a ChatActivity.
		ChatActivity act = (ChatActivity) getActivity();
		act.setCurrentFragment(CurrentFragment.SETTINGS);

		Context appCtx = act.getApplicationContext();
		imm = (InputMethodManager) appCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		pref = PreferenceManager.getDefaultSharedPreferences(appCtx);

		ActionBar actionBar = act.getSupportActionBar();
		actionBar.setTitle(R.string.settings);
		actionBar.setSubtitle(null);

		View rootView = inflater.inflate(R.layout.settings_activity, null);

		View rules = rootView.findViewById(R.id.rules);
		rules.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// If no app can open the link, the exception is ignored and the tap does
					// nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://talk-app.example/faq")));
				} catch (Exception ex) {
				}
			}
		});
		SwitchCompat checkForUpdates = (SwitchCompat) rootView.findViewById(R.id.checkForUpdates);
		checkForUpdates.setChecked(pref.getBoolean("CHECK_FOR_UPDATES", true));
		vibroSwitch = (SwitchCompat) rootView.findViewById(R.id.vibroSwitch);
		soundSwitch = (SwitchCompat) rootView.findViewById(R.id.groupEnabled);
		showId = (SwitchCompat) rootView.findViewById(R.id.showId);
		pushNotifications = (SwitchCompat) rootView.findViewById(R.id.pushNotifications);
		appVersionTxt = (TextView) rootView.findViewById(R.id.appVersionTxt);
		nicknameLabel = (TextView) rootView.findViewById(R.id.nicknameLabel);
		bugreport = (TextView) rootView.findViewById(R.id.report);
		region = (TextView) rootView.findViewById(R.id.region);
		stickers = (TextView) rootView.findViewById(R.id.stickers);
		backgound = (TextView) rootView.findViewById(R.id.backgound);
		nicknameEdit = (EditText) rootView.findViewById(R.id.nicknameEdit);
		logout = (TextView) rootView.findViewById(R.id.logout);
		restorePurchases = rootView.findViewById(R.id.restorePurchases);
		restorePurchasesLine = rootView.findViewById(R.id.restorePurchasesLine);
		restorePurchases.setOnClickListener(this);
		purchasesList = rootView.findViewById(R.id.purchasesList);
		restorePurchasesLine2 = rootView.findViewById(R.id.restorePurchasesLine2);
		purchasesList.setOnClickListener(this);

		// A missing SECRET preference is treated as logged out. The logout row then reads as login
		// and the purchase rows are hidden. The purchases list row is hidden in both branches.
		if (pref.getString("SECRET", null) == null) {
			logout.setText(R.string.loginStr);
			restorePurchases.setVisibility(View.GONE);
			restorePurchasesLine.setVisibility(View.GONE);
			purchasesList.setVisibility(View.GONE);
			restorePurchasesLine2.setVisibility(View.GONE);
		} else {
			logout.setText(R.string.logoutStr);
			restorePurchasesLine.setVisibility(View.VISIBLE);
			restorePurchases.setVisibility(View.VISIBLE);
			purchasesList.setVisibility(View.GONE);
			restorePurchasesLine2.setVisibility(View.GONE);
		}
		// Fills both the label and the edit field from the stored NICKNAME and picks which one is
		// visible from editInProgress.
		setNicknameState();

		fm = act.getSupportFragmentManager();
		// Defaults apply when a key was never stored: vibration off, sound on, message ids hidden,
		// notifications on.
		vibroSwitch.setChecked(pref.getBoolean("VIBRATION_ENABLED", false));
		soundSwitch.setChecked(pref.getBoolean("SOUND_ENABLED", true));
		showId.setChecked(pref.getBoolean("SHOW_MSG_ID", false));
		pushNotifications.setChecked(pref.getBoolean("MSG_NOTIFICATION", true));

		// Listeners are attached only after setChecked, so loading the stored values does not
		// trigger preference writes.
		checkForUpdates.setOnCheckedChangeListener(this);
		soundSwitch.setOnCheckedChangeListener(this);
		vibroSwitch.setOnCheckedChangeListener(this);
		showId.setOnCheckedChangeListener(this);
		pushNotifications.setOnCheckedChangeListener(this);

		nicknameLabel.setOnClickListener(this);
		backgound.setOnClickListener(this);
		logout.setOnClickListener(this);
		stickers.setOnClickListener(this);
		region.setOnClickListener(this);
		appVersionTxt.setOnClickListener(this);
		// Returning true consumes the long press, so it does not count as a tap. It only arms the
		// flag. Tap, tap, long press, tap opens DebugDialog on the third counted tap.
		appVersionTxt.setOnLongClickListener(v -> {
            versionLongClick = true;
            return true;
        });
		bugreport.setOnClickListener(this);
		nicknameEdit.setFilters(Utils.getUserNameInputFilters());

		nicknameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clears any error set by setNickNameError as soon as the user edits the text.
				nicknameEdit.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Sends the trimmed text. Edit mode stays on until setNickName, closeKeyboard
					// or a disconnect clears editInProgress.
					service.setNickName(nicknameEdit.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		String versionName;
		try {
			PackageInfo packageInfo = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The version label still renders, with "N/A" in place of the version name.
			versionName = "N/A";
		}
		appVersionTxt.setText(getString(R.string.appVersion, versionName));

		// Uses Utils.getRegion when no region is stored. Index 1 of the descriptions is shown for
		// international regions and index 0 otherwise.
		String region = pref.getString("REGION", Utils.getRegion());
		String[] regionDescriptions = getResources().getStringArray(R.array.regions_descr);
		String regionDescription = Utils.isIntlRegion(region) ? regionDescriptions[1] : regionDescriptions[0];
		this.region.setText(getString(R.string.region, regionDescription));
		return rootView;
	}

	/**
	 * Set by a long press on the version text and cleared when the third tap consumes it.
	 */
	private boolean versionLongClick = false;

	/**
	 * Clears the edit flag and hides the keyboard. It does not call setNicknameState, so which
	 * nickname view is visible does not change here.
	 */
	public void closeKeyboard() {
		editInProgress = false;
		hideKeyboard(nicknameEdit);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		log.d("UI click (SettingsFragment): %s", getResources().getResourceEntryName(id));
		final ChatActivity act = (ChatActivity) getActivity();
		boolean regOrLogin = false;
		switch (id) {
			case R.id.restorePurchases:
				// Restoring needs the chat connection because unacknowledged purchases are
				// forwarded through ChatService.
				if (!ChatService.getInstanse().isConnected()) {
					Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
					return;
				}
				// A new client is built on each tap. The purchase-update listener is empty because
				// restoring only queries purchases that already exist.
				billingClient = BillingClient.newBuilder(requireActivity()).enablePendingPurchases().setListener((billingResult, list) -> {

				}).build();

				// Connection is asynchronous, and all restore work runs in onBillingSetupFinished.
				billingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// The history query only logs each record and does not affect what is
							// restored.
							billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
									new PurchaseHistoryResponseListener() {
										@Override
										public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @NonNull List<PurchaseHistoryRecord> list) {
											for (PurchaseHistoryRecord p : list) {
												log.d("Entry (async): %s : %s", p.getSkus().get(0), new Date(p.getPurchaseTime()));
											}
										}
									});
							// Returns the purchases the billing library currently lists as owned,
							// synchronously, unlike the history query above.
							PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
							log.d("Restoring purchases ... size = %d ", purchases.getPurchasesList().size());
							boolean result = false;
							for (Purchase purchase : purchases.getPurchasesList()) {
								log.d(purchase.getOriginalJson());
								// Only the first SKU of each purchase is used.
								final String sku = purchase.getSkus().get(0);
								final String token = purchase.getPurchaseToken();
								// Unacknowledged purchases go to the server via buyCoins and count
								// as restored. Acknowledged ones are consumed so the item can be
								// bought again. With one of each, the result is one buyCoins call,
								// one consume and the restored toast.
								if (!purchase.isAcknowledged()) {
									ChatService.getInstanse().buyCoins(sku, token, null);
									result = true;
								} else {
									ConsumeParams consumeParams =
											ConsumeParams.newBuilder()
													.setPurchaseToken(token)
													.build();
									ConsumeResponseListener listener = (billingResult1, purchaseToken) -> {
										if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											log.i("Item %s has been consumed!", sku);
										} else {
											log.e("Can't consume %s. Code: %d DebugMessage: %s", sku, billingResult1.getResponseCode(), billingResult1.getDebugMessage());
										}
									};
									billingClient.consumeAsync(consumeParams, listener);
								}
							}
							// The restored toast appears only if at least one purchase was
							// unacknowledged. Consumed purchases alone give the no-purchases
							// toast.
							if (result) {
								Toast.makeText(requireActivity(), R.string.purchases_restored, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(requireActivity(), R.string.no_purchases, Toast.LENGTH_SHORT).show();
							}
						} else {
							log.e("onBillingSetupFinished %d", billingResult.getResponseCode());
							Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onBillingServiceDisconnected() {
						// A disconnect is only logged, and no reconnect is attempted.
						log.d("Can't restore purchases!");
					}
				});
				break;
			case R.id.purchasesList:
				// The back stack entry lets Back return to settings, and the custom animations
				// slide the screen in from the bottom.
				fm.beginTransaction().setCustomAnimations(R.anim.bottom_up, R.anim.bottom_down, R.anim.bottom_up, R.anim.bottom_down)
						.addToBackStack(PurchasesListFragment.class.getSimpleName())
						.replace(R.id.container, new PurchasesListFragment(), PurchasesListFragment.class.getSimpleName())
						.commit();
				break;
			case R.id.appVersionTxt:
				clickCounter++;
				// Every third tap acts. Two taps do nothing, and the third shows DebugDialog if a
				// long press armed it, otherwise the GUID dialog.
				if (clickCounter == 3) {
					clickCounter = 0;
					if (act != null) {
						if (versionLongClick) {
							versionLongClick = false;
							DebugDialog debugDialog = new DebugDialog();
							debugDialog.show(requireFragmentManager(), DebugDialog.class.getSimpleName());
						} else {
							final String guid = pref.getString("GUID", null);
							if (guid != null) {
								new AlertDialog.Builder(act)
										.setMessage(getString(R.string.yourGuid, guid))
										.setTitle(R.string.yourGuidTitle)
										.setPositiveButton(R.string.copyGuid, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Uses the android.text ClipboardManager setText
												// API, which copies plain text.
												ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(guid);
												Toast.makeText(act, R.string.guidCopied, Toast.LENGTH_SHORT).show();
											}
										})
										.setNegativeButton(R.string.copyGuidCancel, null)
										.show();
							} else {
								Toast.makeText(act, R.string.noGuid, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				break;
			case R.id.logout:
				// Logged out opens the registration screen. Logged in while a chat runs or
				// reconnects asks for confirmation first; otherwise it logs out immediately.
				if (service.getSecret() == null) {
					act.showRegScreen(regOrLogin);
				} else {
					ChatActivityState state = service.getState();
					if (!(state == ChatActivityState.CHAT_IN_PROGRESS || state == ChatActivityState.RECONNECTING)) {
						logout(act);
					} else {
						new AlertDialog.Builder(act)
								.setMessage(R.string.logoutConfirm)
								.setTitle(R.string.logoutConfirmTitle)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										logout(act);
									}
								})
								.setNegativeButton(R.string.no, null)
								.show();
					}
				}
				break;
			case R.id.report:
				new SendLogsDialog().show(getFragmentManager(), SendLogsDialog.class.getSimpleName());
				break;
			case R.id.nicknameLabel:
				// setNicknameState swaps the label for the edit field and shows Done. SHOW_FORCED
				// opens the keyboard even though focus came from code.
				editInProgress = true;
				setNicknameState();
				nicknameEdit.requestFocus();
				nicknameEdit.selectAll();
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				break;
			case R.id.stickers:
				act.showStickerSettings();
				break;
			case R.id.region:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.regionDlgTitle).setItems(R.array.regions_descr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both arrays are indexed by the same position, so regions and
								// regions_descr must stay in the same order and length.
								String region = getResources().getStringArray(R.array.regions)[which];
								String descr = getResources().getStringArray(R.array.regions_descr)[which];
								// commit writes synchronously, so the new region is stored before
								// the service is told about it.
								pref.edit().putString("REGION", region).commit();
								SettingsFragment.this.region.setText(getString(R.string.region, descr));
								ChatService.getInstanse().setRegion(region);
							}
						});
				builder.create().show();
				break;
			case R.id.backgound:
				// Reuses the static instance across taps and across SettingsFragment instances.
				if (backgroundFragment == null) {
					backgroundFragment = new BackgroundFragment();
				}
				fm.beginTransaction().setCustomAnimations(R.anim.bottom_up, R.anim.bottom_down, R.anim.bottom_up, R.anim.bottom_down).addToBackStack("1")
						.replace(R.id.container, backgroundFragment).commit();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the client created by a restore tap. If restore was never tapped, the client is
		// null and nothing happens.
		if (billingClient != null) billingClient.endConnection();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.doneBtn) {
			// Done commits the nickname the same way as the keyboard Done action.
			service.setNickName(nicknameEdit.getText().toString().trim());
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private MenuItem doneMenu;

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment with ChatService and calls its onStartCommand on every resume.
		ChatService.registerFragment(this);
		ChatService.getInstanse().onStartCommand();
		if (!editInProgress) {
			closeKeyboard();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_EDITING, editInProgress);
	}

	private ChatService service;

	/**
	 * Stores the service used by the nickname and logout actions. The nickname views are enabled
	 * only while it is connected, and a null service leaves them unchanged.
	 */
	public void registerService(ChatService srv) {
		this.service = srv;
		if (service != null) {
			if (!service.isConnected()) {
				nicknameEdit.setEnabled(false);
				nicknameLabel.setEnabled(false);
			} else {
				nicknameEdit.setEnabled(true);
				nicknameLabel.setEnabled(true);
			}
		}
	}

	/**
	 * Leaves edit mode and hides the keyboard. setNicknameState then refills both views from the
	 * stored NICKNAME.
	 */
	public void setNickName(String nikname) {
		nicknameEdit.setText(nikname);
		nicknameLabel.setText(nikname);
		editInProgress = false;
		setNicknameState();
		hideKeyboard(nicknameEdit);
	}

	public void setNickNameError(String error) {
		nicknameEdit.setError(error);
	}

	private void hideKeyboard(View edit) {
		FragmentActivity act = getActivity();
		if (act != null) {
			// Does nothing when the fragment is detached or the view is null.
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (edit != null) {
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
		}
	}

	public void connectionStateChanged(boolean isConnected) {
		// On disconnect any unsaved edit is dropped: both views revert to the stored nickname and
		// are disabled. Reconnecting only re-enables them.
		if (!isConnected) {
			nicknameEdit.setText(pref.getString("NICKNAME", null));
			nicknameLabel.setText(pref.getString("NICKNAME", null));
			editInProgress = false;
			setNicknameState();
			hideKeyboard(nicknameEdit);
			nicknameEdit.setEnabled(false);
			nicknameLabel.setEnabled(false);
		} else {
			nicknameEdit.setEnabled(true);
			nicknameLabel.setEnabled(true);
		}
	}

	/**
	 * Calls service.logout(false) and then applies the same logged-out layout that onCreateView
	 * uses when no SECRET is stored.
	 */
	void logout(ChatActivity act) {
		service.logout(false);
		Toast.makeText(act, R.string.logoutDone, Toast.LENGTH_SHORT).show();
		logout.setText(R.string.loginStr);
		restorePurchases.setVisibility(View.GONE);
		restorePurchasesLine.setVisibility(View.GONE);
		restorePurchasesLine2.setVisibility(View.GONE);
		purchasesList.setVisibility(View.GONE);
	}

	/**
	 * Reloads the text from preferences on every call, so text typed but not committed is
	 * replaced. Before the menu exists, onCreateOptionsMenu sets Done's visibility from
	 * editInProgress instead.
	 */
	private void setNicknameState() {
		String name = pref.getString("NICKNAME", null);
		nicknameLabel.setText(name);
		nicknameEdit.setText(name);
		if (editInProgress) {
			if (doneMenu != null) {
				doneMenu.setVisible(true);
			}
			nicknameLabel.setVisibility(View.GONE);
			nicknameEdit.setVisibility(View.VISIBLE);
		} else {
			nicknameLabel.setVisibility(View.VISIBLE);
			nicknameEdit.setVisibility(View.GONE);
			if (doneMenu != null) {
				doneMenu.setVisible(false);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		int id = btn.getId();
		// Each change writes one key and commits synchronously. An unknown id commits an empty
		// edit.
		SharedPreferences.Editor e = pref.edit();
		switch (id) {
			case R.id.vibroSwitch:
				e.putBoolean("VIBRATION_ENABLED", isChecked);
				break;
			case R.id.showId:
				e.putBoolean("SHOW_MSG_ID", isChecked);
				break;
			case R.id.groupEnabled:
				e.putBoolean("SOUND_ENABLED", isChecked);
				break;
			case R.id.pushNotifications:
				e.putBoolean("MSG_NOTIFICATION", isChecked);
				break;
			case R.id.checkForUpdates:
				e.putBoolean("CHECK_FOR_UPDATES", isChecked);
				break;
		}
		e.commit();
	}

}
