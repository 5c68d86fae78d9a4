package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.cynetra.chatvdvoem.db.ChatDB;
import ru.cynetra.chatvdvoem.db.ContactListAdapter;

public class RenameDialog extends DialogFragment implements View.OnClickListener {
	private EditText						newName;
	private Button							okBtn, cancelBtn;
	private String							oldName, guid;
	private boolean							readOnly;

	private final static Logger				log	= Logger.getInstanse();

	private void hideKeyboard(View view) {
		FragmentActivity activity = getActivity();
		if (activity != null && view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private boolean isNameValid(String name) {
		if (name.length() == 0) {
			return false;
		}
		char[] illegalChars = { '\u0000', '\"', '*', '/', ':', '<', '\\', '`', '|', '\t', '\n', '\f', '\r', '>', '?' };
		for (char c : name.toCharArray()) {
			for (char illeg : illegalChars) {
				if (c == illeg) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		final FragmentActivity activity = this.getActivity();
		switch (id) {
		case R.id.cancelBtn:
			this.hideKeyboard(this.newName);
			this.dismissAllowingStateLoss();
			break;
		case R.id.okBtn:
			this.newName.setError(null);
			String newContactName = this.newName.getText().toString().trim();
			if (this.isNameValid(newContactName)) {
				ContactListAdapter cla;
				if (this.readOnly) {
					cla = ChatDB.getInstance(activity).getSavedChatListAdapter();
				} else {
					ChatService service = ChatService.getInstanse();
					cla = ChatDB.getInstance(activity).getContactListAdapter();
					service.renameContact(this.guid, newContactName);
				}
				cla.renameByGuid(this.guid, newContactName, this.readOnly);
				this.hideKeyboard(this.newName);
				ChatService.getContactSettingsFragment().onNameChanged(newContactName);
				this.dismissAllowingStateLoss();
			} else {
				newName.setError(this.getString(R.string.renameError));
			}
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			guid = savedInstanceState.getString("guid");
			readOnly = savedInstanceState.getBoolean("readOnly");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View inflatedView = getActivity().getLayoutInflater().inflate(R.layout.rename_dlg, null);

		this.okBtn = inflatedView.findViewById(R.id.okBtn);
		this.cancelBtn = inflatedView.findViewById(R.id.cancelBtn);
		this.newName = inflatedView.findViewById(R.id.newName);

		this.okBtn.setOnClickListener(this);
		this.cancelBtn.setOnClickListener(this);
		builder.setView(inflatedView);
		this.newName.setText(this.oldName);
		this.newName.selectAll();
		this.newName.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		this.newName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				RenameDialog.this.newName.setError(null);
			}
		});
		this.newName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					RenameDialog.this.onClick(okBtn);
					return true;
				}
				return false;
			}
		});
		// rejects surrogate pairs (emoji) and other symbol characters
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					int type = Character.getType(source.charAt(i));
					if (type == Character.SURROGATE
							|| type == Character.OTHER_SYMBOL) {
						return "";
					}
				}
				return null;
			}
		};
		this.newName.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(40) });

		log.d("RenameDialog was displayed");
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		log.d("RenameDialog hidden!");
	}

	@Override
	public void onPause() {
		this.hideKeyboard(this.getActivity().getCurrentFocus());
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("guid", this.guid);
		outState.putBoolean("readOnly", this.readOnly);
	}

	public void show(FragmentManager manager, String tag, String guid, String oldName, boolean readOnly) {
		log.d("trying to show RenameDialog");
		this.guid = guid;
		this.oldName = oldName;
		this.readOnly = readOnly;
		FragmentTransaction ft = manager.beginTransaction();
		ft.remove(this);
		ft.add(this, tag);
		try {
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			log.e("Can't show RenameDialog!", e);
		}
	}
}
