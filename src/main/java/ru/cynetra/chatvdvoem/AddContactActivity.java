/*
 * Lets the user enter or pick a phone number and asks the chat service to add that person as a
 * contact. onClick checks the number and sends the request through the ChatService given to
 * registerService, and the view is disabled until onContactAdded, onContactNotAdded or onError
 * enables it again. onResume registers the activity with ChatService, which is how a service can
 * reach registerService and setUiState. setUiState switches between a no-connection panel and the
 * add-contact form. The static inviteUser offers an SMS invitation to a number that is not
 * registered yet and can be called from any Activity.
 */
package ru.cynetra.chatvdvoem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

//TODO corrent phone numbers handling
public class AddContactActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup root;
    private ViewGroup noConnection;
    private SharedPreferences pref;
    private ViewGroup addContact;
    private Button cancelBtn;
    private Button addBtn;
    private Button contacts;
    private static final int PICK_CONTACT = 1;
    private EditText phone;
    /**
     * Set only at the end of onCreate, so that setUiState called before the views are found stores
     * the state and touches no view.
     */
    private boolean viewCreated = false;
    private Toolbar toolbar;
    private TextView errorMsg;
    private ChatActivityState state = ChatActivityState.CHAT_IN_PROGRESS;
    /**
     * Stays null until registerService is called, and while it is null the add button does
     * nothing.
     */
    private ChatService service;
    private InputMethodManager imm;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request it is that we're responding to
        if (requestCode == PICK_CONTACT) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The URI names the row chosen in the picker started from onClick, and the query
                // below reads its number and display name.
                Uri contactUri = data.getData();
                // Query the number and display name of the picked contact
                String[] projection = {Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};

                // We don't need a selection or sort order (there's only one result for the given URI)
                Cursor cursor = getContentResolver()
                        .query(contactUri, projection, null, null, null);
                // Only the first row is read, since a URI for a single picked item gives one row.
                cursor.moveToFirst();
                // Retrieve the phone number from the NUMBER column, stripping formatting characters
                //TODO check if phone is WAY too big
                int column = cursor.getColumnIndex(Phone.NUMBER);
                // Strips plus signs, hyphens, spaces and parentheses, so "+7 (912) 345-67-89"
                // becomes "79123456789" before it goes into the field.
                String number = cursor.getString(column).replaceAll("\\+","").replaceAll("-","").replaceAll(" ","").replaceAll("\\)","").replaceAll("\\(","");
                int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(nameColumn);
                cursor.close();

                // Clears any earlier validation error so the picked number is not shown beside a
                // stale message.
                phone.setError(null);
                phone.setText(number);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cancelBtn:
                AddContactActivity.this.finish();
                break;
            case R.id.addBtn:
                boolean cancel = false;
                if(service != null) {
                    // Hides the error from an earlier failed request and clears the field error
                    // before a new check.
                    errorMsg.setVisibility(View.GONE);
                    phone.setError(null);
                    // Only a number that passes Utils.isPhoneNumberValid is sent, and an invalid
                    // one leaves the view enabled so the user can edit it.
                    if(!Utils.isPhoneNumberValid(phone.getText().toString())) {
                        phone.setError(getString(R.string.phone_is_bad));
                        cancel = true;
                    }
                    if(!cancel) {
                        service.addUserByPhone(phone.getText().toString());
                        // Disabled with false while the request is pending; each of the three
                        // result callbacks passes true to enable it again.
                        Utils.setViewState(false, root);
                    }
                }
                break;
            case R.id.contacts:
                // Create an intent to pick a phone number from the contacts
                Uri uri = Uri.parse("content://contacts");
                Intent intent = new Intent(Intent.ACTION_PICK, uri);
                // The phone MIME type makes the picker list phone entries, so the returned URI has
                // the NUMBER column that onActivityResult queries.
                intent.setType("vnd.android.cursor.dir/phone_v2");

    // Verify that the intent will resolve to an activity
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, PICK_CONTACT);
                }else{
                    Toast.makeText(this, R.string.noContactApp, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shows the added phone in a toast, enables the view again and closes the activity.
     */
    public void onContactAdded(final String login, final String phone) {
        Toast.makeText(this, getString(R.string.contactAddedByPhone, phone), Toast.LENGTH_SHORT).show();
        Utils.setViewState(true, root);
        AddContactActivity.this.finish();
    }

    // Offers to invite the user by SMS
    public static void inviteUser(final Activity act, final String login, final String phone, boolean finishAct) {
        final String msg = act.getString(R.string.notRegYet, phone);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton(R.string.invitebtn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The "address" and "sms_body" extras below fill in the recipient
                                // and message text in the SMS app.
                                intent.setType("vnd.android-dir/mms-sms");
                                intent.putExtra("address", phone);
                                intent.putExtra("sms_body", act.getString(R.string.invite, login));
                                if (intent.resolveActivity(act.getPackageManager()) != null) {
                                    act.startActivity(intent);
                                    if(finishAct) {
                                        act.finish();
                                    }
                                }else{
                                    Toast.makeText(act, R.string.noSmsApp, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
        alertDialogBuilder.setNegativeButton(R.string.loginCancelBtn,
                null);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert
        alertDialog.show();
    }

    /**
     * Enables the view again, then offers the invitation with finishAct true, so the activity
     * closes once the SMS app is opened.
     */
    public void onContactNotAdded(final String login, final String phone) {
        Utils.setViewState(true, root);
        inviteUser(this, login, phone, true);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addcontact_fragment);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        root = (ViewGroup)findViewById(R.id.root);
        noConnection = (ViewGroup)findViewById(R.id.noConnection);
        addContact = (ViewGroup)findViewById(R.id.addContact);
        cancelBtn = (Button)findViewById(R.id.cancelBtn);
        addBtn = (Button)findViewById(R.id.addBtn);
        contacts = (Button)findViewById(R.id.contacts);
        phone = (EditText)findViewById(R.id.phone);
        errorMsg = (TextView)findViewById(R.id.errorMsg);
        addBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        contacts.setOnClickListener(this);
        // Set only after every view is found and every listener is attached, which lets setUiState
        // use them from then on.
        viewCreated = true;

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The up arrow this shows is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Enables the view again and shows the message above the form, where the next add click hides
     * it.
     */
    public void onError(final String err) {
        Utils.setViewState(true, root);
        errorMsg.setText(err);
        errorMsg.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard of the focused view so it does not stay open after the activity
        // leaves the screen.
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        Context ctx = getApplicationContext();
        // The activity is registered before onStartCommand, so the service can reach it during
        // that call.
        ChatService.registerFragment(this);
        ChatService.getInstanse().onStartCommand();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void registerService(ChatService srv) {
        service = srv;
    }

    public void setUiState(ChatActivityState ast) {
        state = ast;
        // The state is stored first, so it is kept even when the views do not exist yet.
        if(!viewCreated) return;
        switch(state) {
            // WAITING_FOR_STRANGER hides the keyboard and the form and shows the no-connection
            // panel, and every other state shows the form.
            case WAITING_FOR_STRANGER:
                View view = this.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                noConnection.setVisibility(View.VISIBLE);
                addContact.setVisibility(View.GONE);
                break;
            default:
                noConnection.setVisibility(View.GONE);
                addContact.setVisibility(View.VISIBLE);
                break;
        }
    }
}
