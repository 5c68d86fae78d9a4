/*
 * Runs the sign-up, login and code-confirmation screens as sections of one inflated view, and
 * setUiState shows or hides those sections for each RegistrationFragmentState. Button clicks check
 * the input, copy phone, password, nickname and country code into static fields, disable the
 * active section and pass the request to ChatService. The service then reports back through the
 * setters and setUiState. registerService must supply the service before any button that calls it
 * is clicked, and setUiState changes views only after onCreateView has bound them. The current
 * state and the last regular state are saved as enum ordinals and read back when the view is
 * recreated.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Set;

import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.db.ChatDB;

public class RegistrationFragment extends Fragment implements View.OnClickListener {
	private EditText regPhoneNumber, regName, regPass, logPhoneNumber, logPass, smsCode;
	private Button btnReg, btnCancel, loginBtn, loginCancelBtn, smsCodeDone, smsCodeResend;
	private TextView regErrorMsg, alreadyRegistered, logErrorMsg, gotoRegistration, gotoRestore, smsCodeDescr, codeErrorMsg, unblockPrice;
	private ViewGroup registration, login, enterCode, noConnection, root;
	private CountryCodePicker ccpReg, ccpLog;
	private ChatService service;
	/**
	 * These are static, so the values outlive a recreated fragment and the static getters can read
	 * them without an instance.
	 */
	private static String fullPhone, code, phone, username, password, timeout, loginError, regError;
	private static int price, attempts;
	private View unban, unlockBlock;
	private static boolean gotoContacts, isLogin, invalidLogin;
	private static String RESTORE_URL;
	private boolean viewCreated = false;
	/**
	 * Keys for the two state ordinals in the saved-instance Bundle.
	 */
	public static String CURRENT_STATE, STATE_BEFORE_DISCONNECT;
	/**
	 * Only stateBeforeDisconnect has a starting value; state gets its value from the saved Bundle
	 * or from setUiState.
	 */
	private RegistrationFragmentState state, stateBeforeDisconnect = RegistrationFragmentState.REGISTRATION;
	private ActionBar ab;
	private InputMethodManager imm;

	static {
		// Picks the page that the gotorest link opens, depending on ChatCore.USE_TEST_SERVER.
		RESTORE_URL = ChatCore.USE_TEST_SERVER ? "http://test.app.example/ch2stat/test_srv/restore/" : "https://app.example/restore?droid";
		CURRENT_STATE = "reg_state";
		STATE_BEFORE_DISCONNECT = "reg_state_disc";
	}

	public static String getCode() {
		return code;
	}

	public static String getFullPhone() {
		return fullPhone;
	}

	public static String getNickname() {
		return username;
	}

	public static String getPhone() {
		return phone;
	}

	public static boolean getGotoContacts() {
		return gotoContacts;
	}

	public static void setNickname(String myName) {
		username = myName;
	}

	public static void setRegError(String regError_, boolean invalidLogin_) {
		regError = regError_;
		invalidLogin = invalidLogin_;
	}

	public static void setGotoContacts(boolean got) {
		gotoContacts = got;
	}

	public RegistrationFragmentState getUIstate() {
		return state;
	}

	/**
	 * Does nothing when the fragment is detached or no view has focus.
	 */
	private void hideKeyboard(View currentFocus) {
		FragmentActivity lifecycleActivity = getActivity();
		if (lifecycleActivity != null && currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) lifecycleActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Every input is read on each click, whichever view was clicked, so all pickers and fields
		// must already be bound by onCreateView.
		String logCCPcode = ccpLog.getSelectedCountryCode();
		String regCCPcode = ccpReg.getSelectedCountryCode();

		String regPass_ = regPass.getText().toString().trim();
		String regPn = regPhoneNumber.getText().toString().trim();
		// The full phone is the picker's code joined to the trimmed local number, for example "44"
		// and "123" give "44123".
		String regFullPhone = regCCPcode + regPn;
		String logPass_ = logPass.getText().toString().trim();
		String logPn = logPhoneNumber.getText().toString().trim();
		String logFullPhone = logCCPcode + logPn;

		switch (id) {
			case R.id.loginCancelBtn:
			// Both cancel buttons pop the back stack and leave this screen without sending
			// anything.
			case R.id.btnCancel: {
				getFragmentManager().popBackStack();
				break;
			}

			case R.id.smsCodeDone: {
				smsCode.setError(null);
				codeErrorMsg.setVisibility(View.GONE);
				String code_ = smsCode.getText().toString();
				// A code shorter than four characters is rejected here and nothing is sent.
				if (code_.length() < 4) {
					smsCode.setError(getString(R.string.code_is_bad));
					return;
				} else {
					// The section stays disabled until the service's answer reaches setUiState,
					// which enables root again.
					Utils.setViewState(false, enterCode);
					ChatDB db = ChatDB.getInstance(getActivity());
					Set<String> blackListUsers = db.getAllUsers(true);
					Set<String> ignoredUsers = db.getAllUsers(false);
					// Joins the sets from getAllUsers(true) and getAllUsers(false); confirmCode
					// receives only whether the joined set has any entries.
					blackListUsers.addAll(ignoredUsers);
					service.confirmCode(fullPhone, code_, isLogin, blackListUsers.size() > 0);
				}
				break;
			}
			case R.id.smsCodeResend: {
				codeErrorMsg.setVisibility(View.GONE);
				Utils.setViewState(false, enterCode);
				// Resending uses fullPhone and password as stored by the last registration or
				// login click.
				service.resendSms(fullPhone, password);
				break;
			}

			case R.id.alreadyRegistered: {
				setUiState(RegistrationFragmentState.LOGIN);
				break;
			}
			case R.id.btnReg: {
				regErrorMsg.setVisibility(View.GONE);
				regName.setError(null);
				regPass.setError(null);
				regPhoneNumber.setError(null);
				regName.setError(null);
				boolean invalid = false;

				String name = regName.getText().toString().trim();

				// Errors build up instead of returning early, so every bad field shows its message
				// at once.
				if (name.length() < 3) {
					regName.setError(getString(R.string.nickname_is_bad));
					invalid = true;
				}

				if (regPass_.length() < 3) {
					regPass.setError(getString(R.string.pwd_is_bad));
					invalid = true;
				}

				if (regPass_.contains(";")) {
					regPass.setError(getString(R.string.pwd_is_bad2));
					invalid = true;
				}

				// An invalid phone blocks the request without setting invalid; with a valid phone,
				// the request goes out only if the nickname and password checks passed.
				if (!Utils.isPhoneNumberValid(regFullPhone)) {
					regPhoneNumber.setError(getString(R.string.phone_is_bad));
				} else {
					if (invalid != true) {
						// Fields are cleared and the statics filled before sending, because
						// confirmCode, resendSms and the static getters read these values later;
						// isLogin false marks the confirmation as a registration.
						regName.setText(null);
						regPass.setText(null);
						regPhoneNumber.setText(null);
						Utils.setViewState(false, registration);
						isLogin = false;
						fullPhone = regFullPhone;
						password = regPass_;
						username = name;
						code = regCCPcode;
						phone = regPn;
						service.sendRegRequest(regFullPhone, name, regPass_);
					}
				}
				break;
			}
			case R.id.loginBtn: {
				logErrorMsg.setVisibility(View.GONE);
				logPhoneNumber.setError(null);
				logPass.setError(null);
				unlockBlock.setVisibility(View.GONE);
				boolean invalid = false;

				// Login checks only the password length and the phone; the semicolon rule applies
				// to registration alone.
				if (logPass_.length() < 3) {
					logPass.setError(getString(R.string.pwd_is_bad));
					invalid = true;
				}

				if (!Utils.isPhoneNumberValid(logFullPhone)) {
					logPhoneNumber.setError(getString(R.string.phone_is_bad));
					invalid = true;
				}

				if (invalid != true) {
					// Only the password is cleared, so the phone stays in the field.
					logPass.setText(null);
					Utils.setViewState(false, login);
					isLogin = true;
					fullPhone = logFullPhone;
					password = logPass_;
					code = logCCPcode;
					phone = logPn;
					service.login(logFullPhone, logPass_);
				}

				break;
			}

			case R.id.unban:
				// Uses the static ChatService instance rather than the service field, passing the
				// stored error guid and the service's secretTmp.
				ChatService.getInstanse().clearBanUser(ChatService.getErrorGuid(), "login",
						ChatService.getInstanse().secretTmp);
				break;

			case R.id.gotoRegistration:
				setUiState(RegistrationFragmentState.REGISTRATION);
				break;

			case R.id.gotorest: {
				FragmentActivity lifecycleActivity = getActivity();
				if(lifecycleActivity != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RESTORE_URL));
					// Any exception from startActivity, such as having no app for ACTION_VIEW,
					// becomes a toast instead of a crash.
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(lifecycleActivity, R.string.noBrowser, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	/**
	 * Read by the LOGIN state to prefill the last phone and country code.
	 */
	private SharedPreferences pref;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Compares the localized app name with a fixed string; when they match, both pickers show
		// Russian country names.
		final boolean isRus = "ЧатВдвоём".equals(getString(R.string.app_name));
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 for a missing key, which maps to NO_CONNECTION, and
			// reordering the enum constants changes what saved ordinals mean.
			final int ordinal = savedInstanceState.getInt(CURRENT_STATE);
			state = RegistrationFragmentState.values()[ordinal];
			final int ordinal2 = savedInstanceState.getInt(STATE_BEFORE_DISCONNECT);
			stateBeforeDisconnect = RegistrationFragmentState.values()[ordinal2];
		}
		// The cast requires the host activity to be ChatActivity, otherwise it throws
		// ClassCastException.
		ChatActivity lifecycleActivity = (ChatActivity) getActivity();
		pref = PreferenceManager.getDefaultSharedPreferences(lifecycleActivity.getApplicationContext());
		lifecycleActivity.setCurrentFragment(CurrentFragment.REG_FRAGMENT);

		View view = inflater.inflate(R.layout.registration_fragment, null);
		TextView textView = (TextView) view.findViewById(R.id.price);
		// Shows the CLEAR_BAN price from ChatService's servicePrices table.
		textView.setText(Integer.toString(ChatService.getInstanse().servicePrices.CLEAR_BAN));

		root = (ViewGroup) view.findViewById(R.id.root);

		registration = (ViewGroup) view.findViewById(R.id.registration);
		regPhoneNumber = (EditText) registration.findViewById(R.id.regPhoneNumber);
		regName = (EditText) registration.findViewById(R.id.regName);
		regPass = (EditText) registration.findViewById(R.id.regPass);
		btnReg = (Button) registration.findViewById(R.id.btnReg);
		btnCancel = (Button) registration.findViewById(R.id.btnCancel);
		regErrorMsg = (TextView) registration.findViewById(R.id.regErrorMsg);
		alreadyRegistered = (TextView) registration.findViewById(R.id.alreadyRegistered);
		ccpReg = (CountryCodePicker) registration.findViewById(R.id.ccpReg);
		if(isRus){
			ccpReg.customLanguage = CountryCodePicker.Language.RUSSIAN;
		}
		
		btnReg.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		alreadyRegistered.setOnClickListener(this);
		regName.setFilters(Utils.getUserNameInputFilters());

		login = (ViewGroup) view.findViewById(R.id.login);
		loginBtn = (Button) login.findViewById(R.id.loginBtn);
		loginCancelBtn = (Button) login.findViewById(R.id.loginCancelBtn);
		logPhoneNumber = (EditText) login.findViewById(R.id.logPhoneNumber);
		logPass = (EditText) login.findViewById(R.id.logPass);
		logErrorMsg = (TextView) login.findViewById(R.id.logErrorMsg);
		gotoRegistration = (TextView) login.findViewById(R.id.gotoRegistration);
		gotoRestore = (TextView) login.findViewById(R.id.gotorest);
		ccpLog = (CountryCodePicker) login.findViewById(R.id.ccpLog);
		if(isRus){
			ccpLog.customLanguage = CountryCodePicker.Language.RUSSIAN;
		}
		unlockBlock = login.findViewById(R.id.unlockBlock);
		unblockPrice = (TextView) unlockBlock.findViewById(R.id.price);
		unban = login.findViewById(R.id.unban);

		loginBtn.setOnClickListener(this);
		loginCancelBtn.setOnClickListener(this);
		gotoRegistration.setOnClickListener(this);

		gotoRestore.setOnClickListener(this);
		unban.setOnClickListener(this);

		noConnection = (ViewGroup) view.findViewById(R.id.noConnection);

		enterCode = (ViewGroup) view.findViewById(R.id.enterCode);
		smsCodeDone = (Button) enterCode.findViewById(R.id.smsCodeDone);
		smsCodeResend = (Button) enterCode.findViewById(R.id.smsCodeResend);
		smsCodeDescr = (TextView) enterCode.findViewById(R.id.smsCodeDescr);
		smsCode = (EditText) enterCode.findViewById(R.id.smsCode);
		// The keyboard's Done action runs the same path as the Done button; other actions return
		// false so default handling goes on.
		smsCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(smsCodeDone);
					return true;
				}
				return false;
			}
		});
		smsCodeResend.setOnClickListener(this);
		smsCodeDone.setOnClickListener(this);

		codeErrorMsg = (TextView) enterCode.findViewById(R.id.codeErrorMsg);

		imm = (InputMethodManager) lifecycleActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// setUiState only touches the views once this is set.
		viewCreated = true;

		ab = lifecycleActivity.getSupportActionBar();
		// Applies the restored or already assigned state now that the views exist.
		setUiState(state);
		return view;
	}

	@Override
	public void onPause() {
		// Closes the soft keyboard before the fragment leaves the screen.
		hideKeyboard(getActivity().getCurrentFocus());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context appContext = getActivity().getApplicationContext();
		// Registers this fragment with ChatService and calls onStartCommand on the singleton each
		// time the fragment resumes.
		ChatService.registerFragment(this);
		ChatService.getInstanse().onStartCommand();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Passes null to registerFragment when the view is destroyed, pairing with the
		// registration in onResume.
		ChatService.registerFragment((RegistrationFragment) null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as ordinals, matching the reads in onCreateView.
		outState.putInt(CURRENT_STATE, state.ordinal());
		outState.putInt(STATE_BEFORE_DISCONNECT, stateBeforeDisconnect.ordinal());
	}

	/**
	 * onClick sends requests through this reference.
	 */
	public void registerService(ChatService chatService) {
		service = chatService;
	}

	/**
	 * After this call, the next RESTORE_LAST_STATE returns to the registration section.
	 */
	public void resetLastState() {
		stateBeforeDisconnect = RegistrationFragmentState.REGISTRATION;
	}

	/**
	 * attempts is read by CODE_WAS_RESENT, so it must be set before that state is applied.
	 */
	public void setAttempts(int attempts1) {
		attempts = attempts1;
	}

	/**
	 * Shown by LOGIN_ERROR and LOGIN_ERROR_BANNED.
	 */
	public void setLoginFailedReason(String reason) {
		loginError = reason;
	}

	/**
	 * Read by LOGIN_ERROR_BANNED, where -1 hides the unlock block.
	 */
	public void setPrice(int price1) {
		price = price1;
	}

	/**
	 * True only for ENTER_CODE and CODE_WAS_RESENT, not for INVALID_CODE or CODER_RESEND_FAILED,
	 * even though those states also show the code section.
	 */
	public boolean isWaitingForCode() {
		return (state == RegistrationFragmentState.ENTER_CODE || state == RegistrationFragmentState.CODE_WAS_RESENT);
	}

	/**
	 * Puts the code into the edit box and submits it.
	 */
	public void setCode(final String code) {
		// Views are changed only inside the Runnable on the UI thread, and the click there runs
		// the same length check and confirmCode call as a manual tap.
		FragmentActivity lifecycleActivity = getActivity();
		lifecycleActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				smsCode.setText(code);
				smsCodeDone.callOnClick();
			}
		});
	}

	/**
	 * A non-null timeout replaces the generic text in CODER_RESEND_FAILED.
	 */
	public void setTimeout(String timeout1) {
		timeout = timeout1;
	}

	/**
	 * With a null authType, ENTER_CODE and CODE_WAS_RESENT use their non-"sms" strings.
	 */
	public void setUiState(RegistrationFragmentState state) {
		setUiState(state, null);
	}

	public void setUiState(RegistrationFragmentState state, String authType) {
		// The state is recorded even before the views exist, so onCreateView can apply it later.
		this.state = state;
		FragmentActivity lifecycleActivity = getActivity();
		// Keeps the last regular state, so stateBeforeDisconnect is never NO_CONNECTION or
		// RESTORE_LAST_STATE.
		if (state != RegistrationFragmentState.NO_CONNECTION && state != RegistrationFragmentState.RESTORE_LAST_STATE) {
			// Remember the last regular state for RESTORE_LAST_STATE.
			stateBeforeDisconnect = state;
		}
		// Before the view is created, or after the activity detaches, only the fields change.
		if (viewCreated && lifecycleActivity != null) {
			// Enables again whatever section onClick disabled while it waited for a reply.
			Utils.setViewState(true, root);
			switch (state) {
				case REGISTRATION: {
					ab.setSubtitle(null);
					ab.setTitle(R.string.registation);
					registration.setVisibility(View.VISIBLE);
					login.setVisibility(View.GONE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.GONE);
					regErrorMsg.setVisibility(View.GONE);
					break;
				}
				case REGISTRATION_FAILED: {
					ab.setSubtitle(null);
					ab.setTitle(R.string.registation);
					regErrorMsg.setVisibility(View.VISIBLE);
					registration.setVisibility(View.VISIBLE);
					login.setVisibility(View.GONE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.GONE);
					// With no regError a generic message is shown; otherwise the error goes on the
					// nickname field when invalidLogin is set, else on the phone field, and also
					// in the banner.
					if (regError == null) {
						regErrorMsg.setText(R.string.regFailed);
						regPhoneNumber.setError(null);
					} else {
						if (invalidLogin) {
							regName.setError(regError);
						} else {
							regPhoneNumber.setError(regError);
						}
						regErrorMsg.setText(regError);
					}
					break;
				}
				case LOGIN: {
					ab.setSubtitle(null);
					ab.setTitle(R.string.login);
					unlockBlock.setVisibility(View.GONE);
					logErrorMsg.setVisibility(View.GONE);
					registration.setVisibility(View.GONE);
					login.setVisibility(View.VISIBLE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.GONE);
					String phone_ = pref.getString("LASTPHONE", null);
					String lastCode_ = pref.getString("LAST_CODE", null);
					// Prefills only when both preferences exist; LAST_CODE must hold digits for
					// Integer.parseInt.
					if (lastCode_ != null && phone_ != null) {
						logPhoneNumber.setText(phone_);
						ccpLog.setCountryForPhoneCode(Integer.parseInt(lastCode_));
					}
					break;
				}
				case LOGIN_ERROR: {
					ab.setSubtitle(null);
					ab.setTitle(R.string.login);
					logErrorMsg.setVisibility(View.VISIBLE);
					logErrorMsg.setText(loginError);
					registration.setVisibility(View.GONE);
					login.setVisibility(View.VISIBLE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.GONE);
					break;
				}
				case LOGIN_ERROR_BANNED: {
					loginBtn.setVisibility(View.VISIBLE);
					// A price of -1 hides the unlock offer, yet the text is still set to "-1".
					if (price == -1) {
						unlockBlock.setVisibility(View.GONE);
					} else {
						unlockBlock.setVisibility(View.VISIBLE);
					}
					unblockPrice.setText(Integer.toString(price));
					ab.setSubtitle(null);
					ab.setTitle(R.string.login);
					logErrorMsg.setVisibility(View.VISIBLE);
					logErrorMsg.setText(loginError);
					registration.setVisibility(View.GONE);
					login.setVisibility(View.VISIBLE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.GONE);
					break;
				}
				case NO_CONNECTION: {
					ab.setSubtitle(null);
					ab.setTitle(R.string.app_name);
					registration.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					noConnection.setVisibility(View.VISIBLE);
					enterCode.setVisibility(View.GONE);
					break;
				}
				case ENTER_CODE: {
					ab.setSubtitle(null);
					ab.setTitle(R.string.sms);
					smsCode.setText(null);
					registration.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.VISIBLE);
					codeErrorMsg.setVisibility(View.GONE);
					// "sms" selects regCodeTips and any other value, null included, selects
					// regCodeTipsPhone; both are formatted with fullPhone.
					if ("sms".equals(authType)) {
						smsCodeDescr.setText(getString(R.string.regCodeTips, fullPhone));
					} else {
						smsCodeDescr.setText(getString(R.string.regCodeTipsPhone, fullPhone));
					}
					smsCode.requestFocus();
					// Moves focus to the code field and asks for the keyboard so the code can be
					// typed right away.
					imm.showSoftInput(smsCode, InputMethodManager.SHOW_IMPLICIT);
					break;
				}
				case RESTORE_LAST_STATE:
					// Recursion goes one level deep, because stateBeforeDisconnect never holds
					// RESTORE_LAST_STATE.
					setUiState(stateBeforeDisconnect);
					break;
				// Unlike ENTER_CODE, this keeps the typed code and leaves the action bar title as
				// it is.
				case INVALID_CODE: {
					ab.setSubtitle(null);
					ab.setTitle(R.string.sms);
					registration.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.VISIBLE);
					codeErrorMsg.setVisibility(View.VISIBLE);
					codeErrorMsg.setText(R.string.invalidCode);
					break;
				}
				// This and CODE_WAS_RESENT do not change the action bar, so the previous title
				// stays.
				case CODER_RESEND_FAILED: {
					registration.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.VISIBLE);
					codeErrorMsg.setVisibility(View.VISIBLE);
					if (timeout == null) {
						codeErrorMsg.setText(getString(R.string.resendFailed));
					} else {
						codeErrorMsg.setText(timeout);
					}
					break;
				}
				case CODE_WAS_RESENT: {
					registration.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					noConnection.setVisibility(View.GONE);
					enterCode.setVisibility(View.VISIBLE);
					codeErrorMsg.setVisibility(View.GONE);
					// Zero attempts selects the "last" wording; otherwise all three forms are
					// formatted with the count, and Utils.getNumEnding picks one for that number.
					if (attempts == 0) {
						if ("sms".equals(authType)) {
							smsCodeDescr.setText(getString(R.string.regCodeResentLast, fullPhone));
						} else {
							smsCodeDescr.setText(getString(R.string.regCodeResentLastPhone, fullPhone));
						}
					} else {
						String[] forms = new String[] {getString(R.string.attempt1, attempts), getString(R.string.attempt2, attempts),
								getString(R.string.attempt3, attempts)};
						String attemptsLabel = Utils.getNumEnding(attempts, forms);
						if ("sms".equals(authType)) {
							smsCodeDescr.setText(getString(R.string.regCodeResent, fullPhone, attemptsLabel));
						} else {
							smsCodeDescr.setText(getString(R.string.regCodeResentPhone, fullPhone, attemptsLabel));
						}
					}
					break;
				}
			}
		}
	}
}
