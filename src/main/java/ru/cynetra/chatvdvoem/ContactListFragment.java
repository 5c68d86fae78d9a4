/*
 * Shows either the user's contacts or their saved chats, chosen by the readOnly flag, which is set
 * through setReadOnly or restored from saved state before the view is built. onCreateView wires
 * the views and calls reloadList, which takes an adapter from ChatDB and picks one of three
 * visibility states; a DataSetObserver attached between onStart and onStop keeps that state in
 * step with later adapter changes. A long press starts an action mode for multi-selection, whose
 * menu removes rows or opens ContactSettingsFragment. A plain tap toggles selection, sends an
 * unregistered user to registration, shows a request dialog, or opens the shared ContactFragment.
 * The service field is set only by registerService, and ChatService.registerFragment gets this on
 * resume and null on pause.
 */
package ru.cynetra.chatvdvoem;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.cynetra.chatvdvoem.db.ChatDB;
import ru.cynetra.chatvdvoem.db.ContactListAdapter;

public class ContactListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ActionMode.Callback {

    private static Logger log = Logger.getInstanse();
    private static String KEY_BAR_VISIBILITY = "bar";
    public static String KEY_USER_NAME = "name";
    public static String KEY_GUID = "guid";
    public static String KEY_READONLY = "readOnly";
    public static String KEY_COLOR = "color";
    public static String KEY_AVATAR = "avatar";

    /**
     * One static ContactFragment shared by every instance of this class; onItemClick hands it its
     * arguments through the static ContactFragment.setBundle rather than a per-instance bundle,
     * then shows this same object.
     */
    private static ContactFragment contactFragment = new ContactFragment();

    public static ContactFragment getContactFragment() {
        return contactFragment;
    }

    public static String KEY_VIP_EXP = "vip_exp";
    private Handler handler = new Handler();

    /**
     * Ends the selection action mode if one is open; onDestroyActionMode then clears the selection
     * and the am reference.
     */
    public void finishActionMode() {
        if (am != null)
            am.finish();
    }

    /**
     * setState maps each value to exactly one visible view: the list, the empty-state panel or the
     * progress bar.
     */
    private enum ListState {LOADING, NO_DIALOGS, DIALOGS}

    private ActionMode am;
    private TextView listDescr;
    private ListView loglist;
    private ViewGroup noDialogs;
    private ProgressBar progressBar;

    private ChatDB db;
    private ContactListAdapter clAdapter;
    private ActionBar ab;
    /**
     * True only between onCreateActionMode and onDestroyActionMode; while true, a tap toggles a
     * row instead of opening it.
     */
    private boolean selection;
    /**
     * Three plural forms of the removal toast, filled in onCreateView and picked by count in
     * showChatRemovedMsg.
     */
    private String[] removedStrArr;
    /**
     * True selects saved chats from getSavedChatListAdapter, false selects contacts; it also
     * suppresses the options menu and skips removal through the service.
     */
    private boolean readOnly;
    private ChatService service;

    public ContactListAdapter getAdapter() {
        return clAdapter;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Reads clAdapter at call time, so it follows whichever adapter reloadList assigned; for
     * example, after removeSelected empties the list the empty panel replaces the list.
     */
    private DataSetObserver obserever = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (clAdapter.getCount() > 0) {
                setState(ListState.DIALOGS);
            } else {
                setState(ListState.NO_DIALOGS);
            }
        }
    };

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        int id = item.getItemId();
        String buttonName = getResources().getResourceEntryName(id);
        log.d("UI click: %s", buttonName);
        // Taken before any removal, so the toast reports how many rows were selected even after
        // removeSelected shrinks the adapter.
        int selectedItemCount = clAdapter.getSelectedItemCount();

        if (selectedItemCount == 0) {
            Toast.makeText(getActivity(), R.string.noSelectedChats, Toast.LENGTH_SHORT).show();
            mode.finish();
            return false;
        }

        switch (id) {
            case R.id.removeSavedChat:
                // Saved chats are removed only locally; contacts are first removed through the
                // service, one call per selected row with its accepted value, and then locally.
                if (readOnly) {
                    showChatRemovedMsg(selectedItemCount);
                    clAdapter.removeSelected();
                } else {
                    // Guid and accepted are read while the positions still match, which is why
                    // removeSelected runs only after this loop.
                    for (Integer position : clAdapter.getSelectedItems()) {
                        String guid = clAdapter.getGuid(position);
                        int accepted = clAdapter.getAccepted(position);
                        service.removeContact(guid, accepted);
                    }
                    showChatRemovedMsg(selectedItemCount);
                    clAdapter.removeSelected();
                }
                mode.finish();
                break;
            case R.id.renameSavedChat:
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction tr = fragmentManager.beginTransaction();
                Bundle b;
                // Every selected row adds a replace of the container with its own settings
                // fragment to one transaction under back-stack name "1"; with a single selection
                // this opens one settings screen.
                for (int i = 0; i < clAdapter.getCount(); ++i) {
                    if (clAdapter.isItemSelected(i)) {
                        b = new Bundle();
                        ContactSettingsFragment f = new ContactSettingsFragment();
                        b.putString(KEY_GUID, clAdapter.getGuid(i));
                        b.putString(KEY_USER_NAME, clAdapter.getName(i));
                        b.putBoolean(KEY_READONLY, readOnly);
                        f.setBundle(b);
                        tr.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right);
                        tr.addToBackStack("1").replace(R.id.container, f);
                    }
                }
                tr.commit();
                mode.finish();
                break;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.chat_list_menu, menu);
        selection = true;
        // Without a secret, the rename action is removed, leaving only removal in the selection
        // menu.
        if (ChatService.getInstanse().getSecret() == null) {
            menu.removeItem(R.id.renameSavedChat);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In saved-chat mode no options menu is inflated, so the debug and add-friend buttons
        // exist only for the contact list.
        if (!readOnly) {
            inflater.inflate(R.menu.contactlist_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The saved value overrides the field after recreation, when setReadOnly has not been
        // called on the new instance.
        if (savedInstanceState != null) {
            readOnly = savedInstanceState.getBoolean(KEY_READONLY);
        }
        View rootView = inflater.inflate(R.layout.saved_chatlist_activity, null);
        loglist = (ListView) rootView.findViewById(R.id.loglist);
        noDialogs = (ViewGroup) rootView.findViewById(R.id.noDialogs);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        listDescr = (TextView) rootView.findViewById(R.id.listDescr);
        db = ChatDB.getInstance(getActivity().getApplicationContext());

        ChatActivity activity = (ChatActivity) getActivity();
        ab = activity.getSupportActionBar();
        ab.setSubtitle(null);
        if (readOnly) {
            listDescr.setText(R.string.noSavedChatsDescr);
            ab.setTitle(R.string.savedChats);
            activity.setCurrentFragment(CurrentFragment.SAVED_CHAT_LIST);
        } else {
            listDescr.setText(R.string.noSavedContactsDescr);
            ab.setTitle(R.string.contacts);
            activity.setCurrentFragment(CurrentFragment.CONTACT_LIST);
        }


        loglist.setOnItemClickListener(this);
        loglist.setOnItemLongClickListener(this);
        // LOADING is set first, but reloadList at the end of this method replaces it synchronously
        // with DIALOGS or NO_DIALOGS.
        setState(ListState.LOADING);

        // Reopens the action mode if it was open when state was saved; onSaveInstanceState writes
        // this flag as am != null.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_BAR_VISIBILITY, false))
            am = ((ChatActivity) getActivity()).startSupportActionMode(this);

        String removedMsg1, removedMsg2, removedMsg3;

        if (readOnly) {
            removedMsg1 = getString(R.string.chatRemoved1);
            removedMsg2 = getString(R.string.chatRemoved2);
            removedMsg3 = getString(R.string.chatRemoved3);
        } else {
            removedMsg1 = getString(R.string.logsRemoved1);
            removedMsg2 = getString(R.string.logsRemoved2);
            removedMsg3 = getString(R.string.logsRemoved3);
        }
        removedStrArr = new String[]{removedMsg1, removedMsg2, removedMsg3};

        // Must run after the views are found and readOnly is known, because reloadList uses
        // loglist, setState's views and readOnly.
        reloadList();
        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets the flag, the reference and every selected row, then notifies the adapter so the
        // rows redraw unselected.
        selection = false;
        am = null;
        clAdapter.unselectAll();
        clAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // For example, with one row selected, tapping it again deselects it, the count drops to 0
        // and the action mode is finished.
        if (selection) {
            Boolean selected = clAdapter.isItemSelected(position);
            clAdapter.setSelection(position, !selected);
            clAdapter.notifyDataSetChanged();
            if (clAdapter.getSelectedItemCount() == 0) {
                am.finish();
            }
            return;
        }

        // if not registered and not readonly, jump to registration
        if (service.getSecret() == null && !readOnly) {
            ((ChatActivity) getActivity()).showRegScreen(true);
            return;
        }

        // Outcomes by accepted value: 0 shows an informational dialog and stops, 2 offers a dialog
        // whose positive button calls acceptFriendship for this guid, and any other value opens
        // the chat screen.
        int accepted = clAdapter.getAccepted(position);
        if (accepted == 0) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle("Заявка отправлена")
                    .setMessage("Вы сможете писать этому собеседнику сразу же как только он добавит Вас в список контактов")
                    .setPositiveButton("ok", null).show();
            return;
        }
        String guid = clAdapter.getGuid(position);
        if (accepted == 2) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle("Входящая заявка")
                    .setMessage("\u0425\u043E\u0442\u0438\u0442\u0435 \u0434\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044F \"" + clAdapter.getName(position) + "\" \u0432 \u0412\u0430\u0448 \u0441\u043F\u0438\u0441\u043E\u043A \u043A\u043E\u043D\u0442\u0430\u043A\u0442\u043E\u0432?")
                    .setPositiveButton("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C", (dialog, which) -> {
                        ChatService.getInstanse().acceptFriendship(guid);
                    }).setNegativeButton("\u041E\u0442\u043C\u0435\u043D\u0430", (dialog, which) -> {

                    }).show();
            return;
        }
        String from = clAdapter.getName(position);
        int color = clAdapter.getColor(position);
        String avatar = clAdapter.getAvatar(position);
        // Looked up by guid rather than position, and stored only when non-null, so the receiving
        // fragment sees no KEY_VIP_EXP entry when there is no value.
        Long vipExp = clAdapter.getVipExp(guid);

        Bundle b = new Bundle();
        b.putString(KEY_AVATAR, avatar);
        b.putString(KEY_USER_NAME, from);
        b.putString(KEY_GUID, guid);
        b.putBoolean(KEY_READONLY, readOnly);
        b.putInt(KEY_COLOR, color);
        if (vipExp != null) {
            b.putLong(KEY_VIP_EXP, vipExp.longValue());
        }
        ContactFragment.setBundle(b);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction tr = fragmentManager.beginTransaction();
        tr.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right);
        // Puts the shared ContactFragment in the container and pushes the change under that
        // class's simple name.
        tr.addToBackStack(ContactFragment.class.getSimpleName()).replace(R.id.container, contactFragment).commit();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selection) {
            return false;
        }
        // Outside selection mode, a long press starts the action mode and pre-selects the pressed
        // row; returning true consumes the long press.
        am = ((ChatActivity) this.getActivity()).startSupportActionMode(this);
        clAdapter.setSelection(position, true);
        clAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.debugBtn:
                Toast.makeText(getActivity(), "Hello world", Toast.LENGTH_SHORT).show();
                break;
            case R.id.addFriendBtn:
                // Adding a friend needs registration; otherwise the search fragment is added on
                // top of the container (add, not replace), so this fragment stays beneath it.
                if (service.getSecret() == null) {

                    ((ChatActivity) getActivity()).showRegScreen(true);

                } else {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction tr = fragmentManager.beginTransaction();
                    tr.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    tr.add(R.id.container, new UserSearchFragment(), UserSearchFragment.class.getSimpleName())
                            .addToBackStack(UserSearchFragment.class.getSimpleName()).commit();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatService.registerFragment((ContactListFragment) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ab.setSubtitle(null);
        clAdapter.notifyDataSetChanged();
        this.getActivity().getApplicationContext();
        // Each resume registers this fragment with the service and triggers onStartCommand;
        // onPause clears the registration.
        ChatService.registerFragment(this);
        ChatService.getInstanse().onStartCommand();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags are read back in onCreateView: one to reopen the action mode, one to restore
        // the list mode.
        outState.putBoolean(KEY_BAR_VISIBILITY, am != null);
        outState.putBoolean(KEY_READONLY, readOnly);
    }

    @Override
    public void onStart() {
        super.onStart();
        // clAdapter is already set here because onCreateView runs before onStart.
        clAdapter.registerDataSetObserver(obserever);
    }

    @Override
    public void onStop() {
        super.onStop();
        clAdapter.unregisterDataSetObserver(obserever);
    }

    public void registerService(ChatService service) {
        this.service = service;
    }

    /**
     * Fetches a fresh adapter from ChatDB on each call and attaches it to the list view before
     * choosing the visible state.
     */
    private void reloadList() {
        if (readOnly) {
            clAdapter = db.getSavedChatListAdapter();
        } else {
            clAdapter = db.getContactListAdapter();
        }
        loglist.setAdapter(clAdapter);
        if (clAdapter.getCount() > 0) {
            setState(ListState.DIALOGS);
        } else {
            setState(ListState.NO_DIALOGS);
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void setState(final ListState state) {
        switch (state) {
            case DIALOGS:
                loglist.setVisibility(View.VISIBLE);
                noDialogs.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                loglist.setVisibility(View.GONE);
                noDialogs.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case NO_DIALOGS:
                loglist.setVisibility(View.GONE);
                noDialogs.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    private void showChatRemovedMsg(int msgCount) {
        // For example, msgCount 3 selects one of the three removal forms through
        // Utils.getNumEnding, and that form is formatted with the number 3.
        String savedMsg = String.format(Utils.getNumEnding(msgCount, removedStrArr), msgCount);
        Toast.makeText(getActivity(), savedMsg, Toast.LENGTH_SHORT).show();
    }
}
