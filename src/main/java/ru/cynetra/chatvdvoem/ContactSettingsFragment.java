/*
 * Shows settings for one contact or saved chat: a ban switch, two timer switches, rename and
 * remove. Its input is a Bundle passed through setBundle before the view is built, or restored
 * from saved state, holding guid, name, avatar and readOnly under ContactListFragment's keys.
 * Switch clicks go to ChatService and ChatDB, while the timer switches are set back from
 * ChatService LiveData lists tested for this guid. A rename comes back through onNameChanged,
 * which updates the bundle, the title view and ContactFragment.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import ru.cynetra.chatvdvoem.db.ChatDB;
import ru.cynetra.chatvdvoem.db.ContactListAdapter;

public class ContactSettingsFragment extends Fragment implements View.OnClickListener, DialogListener {

    public static final int RESULT_CONTACT_REMOVED = 10;
    public static final int RESULT_CONTACT_RENAMED = 20;
    public static final String KEY_CALLED_FROM_CHAT = "fromChat";

    private static Logger log = Logger.getInstanse();
    private ActionBar ab;
    private SwitchCompat banUser;
    private Bundle bundle;
    private ContactListAdapter clAdapter;
    private ChatDB db;
    private FragmentManager fm;
    private String guid, name, avatar;
    private boolean readOnly;
    private ChatService service;
    private SwitchCompat chatTimer, chatImageTimer;
    private TextView nameTextView;
    private RenameDialog dlg;


    public String getGuid() {
        return guid;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String buttonName = getResources().getResourceEntryName(id);
        log.d("UI click: %s", buttonName);
        switch (id) {
            case R.id.removeUser:
                // When the bundle marks the screen as opened from a chat, ContactFragment is
                // flagged that its contact was removed.
                if (bundle.getBoolean(KEY_CALLED_FROM_CHAT, false)) {
                    ContactFragment.setContactRemoved(true);
                }
                // Removal through the service happens only for contacts, always with 1 as the
                // accepted value; local removal from the adapter happens in both modes.
                if (!readOnly) {
                    service.removeContact(guid, 1);
                }
                clAdapter.removebyGuid(guid);
                // Pops immediately down to and including the entry named "2", then schedules one
                // more pop.
                fm.popBackStackImmediate("2", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStack();
                break;

            case R.id.renameUser:
                // A single RenameDialog is created lazily and reused for later renames on this
                // fragment.
                if (dlg == null) {
                    dlg = new RenameDialog();
                }
                dlg.show(fm, "renameDlg", guid, name, readOnly);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_contact_settings, null);

        // A bundle given through setBundle wins; the saved copy is used only after recreation,
        // when the field is still null.
        if (savedInstanceState != null && bundle == null) {
            bundle = savedInstanceState.getBundle("bundle");
        }

        ChatActivity activity = (ChatActivity) getActivity();
        Context context = activity.getApplicationContext();
        activity.setCurrentFragment(CurrentFragment.CONTACT_SETTINGS);
        ab = activity.getSupportActionBar();
        fm = activity.getSupportFragmentManager();
        db = ChatDB.getInstance(context);

        guid = bundle.getString(ContactListFragment.KEY_GUID);
        name = bundle.getString(ContactListFragment.KEY_USER_NAME);
        avatar = bundle.getString(ContactListFragment.KEY_AVATAR);
        readOnly = bundle.getBoolean(ContactListFragment.KEY_READONLY, false);

        banUser = rootView.findViewById(R.id.banUser);
        chatTimer = rootView.findViewById(R.id.chatTimer);
        chatImageTimer = rootView.findViewById(R.id.chatImageTimer);

        // The initial ban state comes from the local database, not from the service.
        banUser.setChecked(db.isBannedByMe(guid));

        banUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when the click arrives; the service and
                // the local database both get it.
                boolean ban = banUser.isChecked();
                service.blockUser(ban, guid);
                db.updateBannedByMe(guid, ban);
            }
        });

        // Each timer switch sends only its own value and null for the other, leaving the other
        // setting unchanged in the call.
        chatTimer.setOnClickListener(v -> ChatService.getInstanse().setChatTimerState(guid, chatTimer.isChecked(), null));
        chatImageTimer.setOnClickListener(v -> ChatService.getInstanse().setChatTimerState(guid, null, chatImageTimer.isChecked()));

        ab.setTitle(null);
        ab.setSubtitle(null);
        View title = inflater.inflate(R.layout.ab_title_contact, null);
        TextView vip = (TextView) title.findViewById(R.id.vip);
        vip.setVisibility(View.GONE);
        nameTextView = (TextView) title.findViewById(R.id.name);
        title.findViewById(R.id.avatar).setVisibility(View.GONE);
        TextView status = (TextView) title.findViewById(R.id.status);
        status.setText(R.string.userSettings);
        nameTextView.setText(name);
        // The custom title replaces the normal title; onDestroyView turns custom display off
        // again.
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(title);
        title.setClickable(true);

        rootView.findViewById(R.id.renameUser).setOnClickListener(this);
        rootView.findViewById(R.id.removeUser).setOnClickListener(this);

        ImageView avatarImgView = (ImageView) rootView.findViewById(R.id.avatar);
        if (avatar != null) {
            avatarImgView.setVisibility(View.VISIBLE);
            Glide.with(context).load(avatar).into(avatarImgView);
        } else {
            avatarImgView.setVisibility(View.GONE);
        }
        if (readOnly) {
            clAdapter = db.getSavedChatListAdapter();
        } else {
            clAdapter = db.getContactListAdapter();
        }
        ChatService.registerFragment(this);
        ChatService.getInstanse().onStartCommand();
        // Observers follow the view lifecycle, so they stop with the view; each switch is on
        // exactly when the service's list contains this guid.
        ChatService.getInstanse().getTimerEnabledLivedata().observe(getViewLifecycleOwner(), list -> {
            if (list.contains(guid)) {
                chatTimer.setChecked(true);
            } else {
                chatTimer.setChecked(false);
            }
        });
        ChatService.getInstanse().getTimerImageEnabledLivedata().observe(getViewLifecycleOwner(), list -> {
            if (list.contains(guid)) {
                chatImageTimer.setChecked(true);
            } else {
                chatImageTimer.setChecked(false);
            }
        });
        return rootView;
    }

    @Override
    public void onNameChanged(String newName) {
        name = newName;
        // Writing the new name into the bundle keeps it across onSaveInstanceState and recreation.
        bundle.putString(ContactListFragment.KEY_USER_NAME, name);
        nameTextView.setText(name);
        ContactFragment.setUserName(name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("bundle", bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
        }
    }

    public void registerService(ChatService service) {
        this.service = service;
    }

    public void setBanUser(boolean ban) {
        banUser.setChecked(ban);

    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;

    }

    /**
     * In read-only mode the ban switch is always disabled; otherwise CHAT_IN_PROGRESS enables it,
     * WAITING_FOR_STRANGER disables it, and any other state leaves it unchanged.
     */
    public void setUIState(ChatActivityState state) {
        if (readOnly) {
            banUser.setEnabled(false);
            return;
        }
        switch (state) {
            case CHAT_IN_PROGRESS:
                banUser.setEnabled(true);
                break;
            case WAITING_FOR_STRANGER:
                banUser.setEnabled(false);
                break;
        }
    }
}
