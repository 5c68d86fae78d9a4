/*
 * Shows the list of VIP users and the current user's own VIP controls. onCreateView wires the
 * buttons and observes the VIP status from the ChatService singleton. From that status it caches
 * the tagline and adult flag that editVipInfo later passes to the edit dialog. The list comes
 * through registerService, which picks one of the service's two adapters from the cloaking flag
 * and the stored adult_topic preference. onCheckedChanged swaps between those adapters when the
 * menu switch flips.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ru.cynetra.chatvdvoem.core.Contact;
import ru.cynetra.chatvdvoem.db.ChatDB;

public class VipUsersFragment extends CommonChatFragment implements CompoundButton.OnCheckedChangeListener, VipUserClickListener {
	
	private Logger log = Logger.getInstanse();
	private SharedPreferences pref;
	/**
	 * This handler is bound to the looper of the thread that constructs the fragment. It is used
	 * only for the delayed long-click feedback.
	 */
	private Handler handler = new Handler();
	/**
	 * Only registerService sets this field. While it is null, onVipUserClick does nothing.
	 */
	private ChatService service;
	private RecyclerView recyclerViewVip;
	private SwitchCompat adultSwitch;
	/**
	 * The tagline and adult flag come from the last non-null VIP status. They keep their old
	 * values when the status turns null, and editVipInfo prefills the edit dialog from them.
	 */
	private String tagline;
	private boolean isAdult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The cast means the fragment must be hosted by ChatActivity. setCurrentFragment records
		// that the VIP users screen is shown.
		ChatActivity activity = (ChatActivity) getActivity();
		pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		activity.setCurrentFragment(CurrentFragment.VIP_USERS);
		View v = inflater.inflate(R.layout.frg_vipusers, container, false);
		TextView descr = (TextView) v.findViewById(R.id.extend_vip);
		descr.setText(HtmlCompat.fromHtml(getString(R.string.extend_vip_hint), HtmlCompat.FROM_HTML_MODE_LEGACY));
		
		ImageView icon = (ImageView) v.findViewById(R.id.becomeVipIcon);
		TextView name = (TextView) v.findViewById(R.id.becomeVipText);
		final View changeVipInfo = v.findViewById(R.id.changeVipInfo);
		changeVipInfo.setOnClickListener((view) -> editVipInfo());
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(getString(R.string.vip));
		actionBar.setSubtitle(null);
		
		recyclerViewVip = v.findViewById(R.id.vipUsers);

		// A null VIP status means the user is not VIP yet. Buying then needs a logged-in user, and
		// otherwise a toast asks to log in first. A user who already has a status gets the move-up
		// dialog instead.
		v.findViewById(R.id.becomeVip).setOnClickListener((becomeVip) -> {
			if(ChatService.getInstanse().getMyVipStatus().getValue() == null) {
				if(ChatService.getInstanse().isUserLoggined.getValue()) {
					new VipBuyDialog().show(getFragmentManager(), null);
				} else {
					Toast.makeText(getActivity(), R.string.login_before, Toast.LENGTH_SHORT).show();
				}
			} else {
				new VipUserUpDialog().show(getFragmentManager(), null);
			}
		});
		descr.setOnClickListener((d) -> {
			new VipExtendDialog().show(getFragmentManager(), null);
		});
		// This observer is tied to the view lifecycle, so it stops with the view. It switches the
		// same button between become-VIP and go-up. The edit and extend controls are shown only
		// while a status exists.
		ChatService.getInstanse().getMyVipStatus().observe(getViewLifecycleOwner(), (vipStatus) -> {
			
			if (vipStatus != null) {
				tagline = vipStatus.getTagLine();
				isAdult = vipStatus.isAdult();
				changeVipInfo.setVisibility(View.VISIBLE);
				icon.setImageResource(R.drawable.ic_up);
				name.setText(R.string.go_up);
				descr.setVisibility(View.VISIBLE);
			} else {
				changeVipInfo.setVisibility(View.GONE);
				icon.setImageResource(R.drawable.ic_vip);
				name.setText(R.string.become_vip);
				descr.setVisibility(View.GONE);
			}
		});
		
		// Without this call, onCreateOptionsMenu is not invoked, and the adult switch is never
		// built.
		setHasOptionsMenu(true);

		return v;
	}

	/**
	 * Reuses the buy dialog in edit mode. The dialog is prefilled from the cached adult flag and
	 * tagline.
	 */
	private void editVipInfo() {
		VipBuyDialog dlg = new VipBuyDialog();
		Bundle args = new Bundle();
		args.putBoolean("editMode", true);
		args.putBoolean("adult", isAdult);
		args.putString("tagline", tagline);
		dlg.setArguments(args);
		dlg.show(getFragmentManager(), null);	    		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so items added before this fragment do not stay next to its
		// own.
		menu.clear();
		inflater.inflate(R.menu.topics_menu, menu);
		final MenuItem item = menu.findItem(R.id.adult_switch);
		final View menuItemView = getLayoutInflater().inflate(R.layout.switch_menu_item, null, false);
		adultSwitch = menuItemView.findViewById(R.id.adultSwitch);
		// The switch starts from the stored adult_topic preference, which defaults to false.
		// registerService reads the same key.
		adultSwitch.setChecked(pref.getBoolean("adult_topic", false));
		final TextView switchDescr = menuItemView.findViewById(R.id.switchDescr);
		switchDescr.setText(getString(R.string.show_adult));
		// The fragment itself listens. onCheckedChanged tells this switch apart by its view id.
		adultSwitch.setOnCheckedChangeListener(this);
		item.setActionView(menuItemView);

		// In cloaking mode the adult switch is hidden. registerService likewise uses the non-adult
		// adapter whenever cloaking is on.
		if (ChatService.getInstanse().cloaking.getValue()) {
			item.setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.report) {
			Toast.makeText(requireActivity(), R.string.report_user, Toast.LENGTH_LONG).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		ChatService.registerFragment(this);
		ChatService.getInstanse().onStartCommand();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detach the adapters so the service no longer calls back into this view
		recyclerViewVip.setAdapter(null);
		// Both adapters are cleared because either one may hold this fragment as listener,
		// depending on the switch. The service is asked for directly, since registerService may
		// not have set it.
		ChatService.getInstanse().getVipUsersAdapter(true).setListener(null);
		ChatService.getInstanse().getVipUsersAdapter(false).setListener(null);
		// The cast selects the VipUsersFragment overload of registerFragment when passing null.
		ChatService.registerFragment((VipUsersFragment)null);
	}	
	
	/**
	 * Passing null only clears the field and leaves the list as it is. With a service, the adapter
	 * is chosen by cloaking (read from the singleton, not the parameter) and then adult_topic. For
	 * example, cloaking false with adult_topic true gives getVipUsersAdapter(true). The fragment
	 * becomes that adapter's listener, so clicks reach onVipUserClick.
	 */
	public void registerService(ChatService service) {
		this.service = service;
		if (service != null) {
			final VipUsersAdapter adapter;

			if (ChatService.getInstanse().cloaking.getValue()) {
				adapter = service.getVipUsersAdapter(false);
			} else {
				adapter = service.getVipUsersAdapter(pref.getBoolean("adult_topic", false));
			}
			
			adapter.setListener(this);
			recyclerViewVip.setAdapter(adapter);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    int id = buttonView.getId();
	    switch (id) {
		    case R.id.adultSwitch:
		    	// commit writes synchronously, so the new choice is stored before the adapters are
		    	// swapped.
		    	pref.edit().putBoolean("adult_topic", isChecked).commit();
		    	// The new adapter gets this fragment as its listener and the previous one loses
		    	// it. Only the list on screen delivers clicks.
		    	VipUsersAdapter adapter = service.getVipUsersAdapter(isChecked);
		    	VipUsersAdapter prevAdapter = service.getVipUsersAdapter(!isChecked);
		    	adapter.setListener(this);
		    	prevAdapter.setListener(null);
				recyclerViewVip.setAdapter(adapter);
		    	adapter.notifyDataSetChanged();
		        break;
	    }
	}

	@Override
	public void onVipUserClick(final Contact contact) {
		// Clicks that arrive before registerService has set the service are ignored.
		if (service != null) {
			if (service.getSecret() != null) { // ONLY IF CHAT USER AND LOGINED IN CHAT		
				// Clicking your own entry opens the VIP edit dialog rather than a chat.
				if (ChatService.getInstanse().getGuid().equals(contact.getGuid())) {
					editVipInfo();
				} else if (ChatDB.getInstance(getActivity()).getContactListAdapter().isContactExist(contact.getGuid())) {
					openChat(contact);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(null)
						.setMessage(getString(R.string.go_to_chat, contact.getName()))
						.setPositiveButton(R.string.yes, (dialog, which) -> {
							openChat(contact);
						}).setNegativeButton(R.string.no, (dialog, which) -> {
							dialog.dismiss();
						});
					alert.create().show();
				}
			} else { //IF APP USER. OFFERING HIM TO GO THROUGH REG
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(R.string.sendPhotoError).setMessage(R.string.register_to_chat)
				.setPositiveButton(R.string.registation, (dialog, which) -> {
					// The activity may already be gone when the button is pressed. In that case
					// only the dismissal happens. Otherwise this fragment is popped off the back
					// stack before the registration screen is shown.
					final ChatActivity activity = (ChatActivity) getActivity();
					if (activity != null) {
						getFragmentManager().popBackStack();
						activity.showRegScreen(false);
					}
					dialog.dismiss();
				}).setNegativeButton(R.string.sendPhotoCancel, (dialog, which) -> {
					dialog.dismiss();
				});
				alert.create().show();
			}
		}
	}
	
	@Override
	public void onVipUserLongClick(final Contact contact) {
		// The feedback runs 600 ms later, so the activity is fetched inside the runnable. It
		// vibrates for 200 ms, then shows report_accepted when connected and noServerConnection
		// otherwise.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final FragmentActivity activity = getActivity();
				if (activity != null) {
					((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
					if (ChatService.getInstanse().isConnected()) {
						Toast.makeText(activity, R.string.report_accepted, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity, R.string.noServerConnection, Toast.LENGTH_LONG).show();
					}
				}
			}
		}, 600L);

	}
	
	/**
	 * The contact's fields go to ContactFragment through its static setBundle, not through
	 * fragment arguments. The container is then replaced with ContactListFragment's contact
	 * fragment and the change is added to the back stack, so Back returns here.
	 */
	private void openChat(final Contact contact) {
		final Bundle args = new Bundle();
		args.putString(ContactListFragment.KEY_AVATAR, contact.getAvatar());
		args.putString(ContactListFragment.KEY_USER_NAME, contact.getName());
		args.putString(ContactListFragment.KEY_GUID, contact.getGuid());
		args.putBoolean(ContactListFragment.KEY_READONLY, false);
		args.putInt(ContactListFragment.KEY_COLOR, contact.getColor());
		// The VIP expiry key is added only when the contact has one. Readers must treat it as
		// possibly absent.
		final Long maxExpires = contact.getMaxExpires();
		if (maxExpires != null) {
			args.putLong(ContactListFragment.KEY_VIP_EXP, maxExpires);
		}
		ContactFragment.setBundle(args);
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right)
				.addToBackStack(ContactFragment.class.getSimpleName())
				.replace(R.id.container, ContactListFragment.getContactFragment())
				.commit();
	}

}
