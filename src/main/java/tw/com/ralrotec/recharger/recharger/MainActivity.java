/*
 * Runs the main screen, where the user enters a 12-digit PIN and a destination number and hands an
 * SMS to a messaging app. The SMS recipient depends on the PIN's first digit, and each destination
 * handed off is saved in a history store. The destination can also be picked from two dialogs. One
 * is a contacts dialog that LoadContactsTask fills in the background through loadContacts, which
 * writes the shared arrays contactNames and contactPhones. The other is a history dialog backed by
 * historyStore. onCreate must set the store, the views and both dialogs before the click handlers
 * and text watcher can use them.
 */
package tw.com.ralrotec.recharger.recharger;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import tw.com.ralrotec.recharger.recharger.adapter.ContactAdapter;
import tw.com.ralrotec.recharger.recharger.adapter.CookieAdapter;
import tw.com.ralrotec.recharger.recharger.data.UserConfigStore;

public class MainActivity extends BaseActivity implements DialogInterface.OnCancelListener {

    private final static Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
    /**
     * Checked and requested as one set; request code 200 links the request to
     * onRequestPermissionsResult.
     */
    private static String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    // Views
    private Button videoButton;
    private EditText pinEdit;
    private EditText dstnEdit;
    private Button submitButton;
    private Dialog contactsDialog;
    private TextView contactsMsgView;
    private RecyclerView contactsList;
    private RecyclerView.Adapter contactsAdapter;
    private RecyclerView.LayoutManager contactsLayoutManager;
    private Dialog cookieDialog;
    private TextView cookieMsgView;
    private RecyclerView numberList;
    private RecyclerView.Adapter cookieAdapter;
    private RecyclerView.LayoutManager cookieLayoutManager;
    private ImageButton pinCloseButton;
    private ImageButton dstnCloseButton;

    // Contacts
    private LoadContactsTask contactsLoadTask;
    /**
     * Digits-only numbers appended by loadContacts while it builds contactNames; the contacts list
     * reads this by row position.
     */
    private ArrayList<String> contactPhones= new ArrayList<>();
    /**
     * Rows for the contacts list, each "name , number"; the array is sized by a first counting
     * pass over the cursor.
     */
    private String[] contactNames;

    // Cookie Numbers
    private ArrayList<String> cookieNumbers;
    /**
     * Persists destination numbers already handed off and supplies the history dialog.
     */
    private UserConfigStore historyStore;

    private AVLoadingIndicatorView loadingIndicator;
    private InputMethodManager inputMethodManager;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout.
     */
    private void bindViews()
    {
        videoButton = findViewById(R.id.btn_video);
        pinEdit = findViewById(R.id.edt_pin);
        dstnEdit = findViewById(R.id.edt_dstn);
        submitButton = findViewById(R.id.btn_submit);
        pinCloseButton = findViewById(R.id.pinCloseImageButton);
        dstnCloseButton = findViewById(R.id.dstnCloseImageButton);
    }

    /**
     * Returns true below Android M, where permissions are granted at install time. Otherwise it
     * stops at the first permission not granted, asks for the whole set and returns false so the
     * caller backs out.
     */
    private boolean checkPermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        boolean result = true;
        for (String p : PERMISSIONS) {
            result = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
            if (!result)
                break;
        }
        if (!result)
            ActivityCompat.requestPermissions(this,
                    PERMISSIONS, 200);
        return result;
    }

    /**
     * Builds a fresh contacts dialog. Registering this activity as its cancel listener lets
     * onCancel stop the load task and rebuild the dialog. loadingIndicator is taken from this
     * dialog, so it changes with every rebuild.
     */
    private void initContactsDialog()
    {
        contactsDialog = new Dialog(this);
        contactsDialog.setOnCancelListener(this);
        contactsDialog.setContentView(R.layout.custom_dialog_contacts);

        contactsList = contactsDialog.findViewById(R.id.lv_contacts);
        contactsMsgView = contactsDialog.findViewById(R.id.tv_msg);

        loadingIndicator = contactsDialog.findViewById(R.id.avi);
        initContactsList();
    }

    private void initContactsList()
    {
        contactsLayoutManager = new LinearLayoutManager(MainActivity.this);
        contactsList.setLayoutManager(contactsLayoutManager);
        contactsList.setHasFixedSize(true);
        contactsList.setItemAnimator(new DefaultItemAnimator());
        contactsList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    /**
     * Builds the history dialog with its empty-state message and number list.
     */
    private void initCookieDialog()
    {
        cookieDialog = new Dialog(this);
        cookieDialog.setContentView(R.layout.custom_dialog_cookie);
        cookieMsgView = cookieDialog.findViewById(R.id.tv_msg);
        numberList = cookieDialog.findViewById(R.id.lv_number);
        initCookieList();
    }

    private void initCookieList()
    {
        cookieLayoutManager = new LinearLayoutManager(MainActivity.this);
        numberList.setLayoutManager(cookieLayoutManager);
        numberList.setHasFixedSize(true);
        numberList.setItemAnimator(new DefaultItemAnimator());
        numberList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    /**
     * Re-checks the submit button after every edit of the PIN field.
     */
    private void addPinWatcher()
    {
        pinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
    }

    private void setClickListeners()
    {
        // Opens a fixed video link, first limited to one app package. If no activity matches, the
        // catch retries without the package so any app that handles the link can open it.
        videoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=7CBfrkM2d_U&feature=youtu.be"));
                    intent.setPackage("com.google.android.youtube");
                    intent.putExtra("force_fullscreen",true);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=7CBfrkM2d_U&feature=youtu.be"));
                    startActivity(intent);
                }
            }
        });

        pinCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinEdit.setText("");
            }
        });

        dstnCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dstnEdit.setText("");
            }
        });
    }

    /**
     * Keeps only digits; for example "(02) 1234-5678" becomes "0212345678".
     */
    public String extractDigits(String src)
    {
        return src.replaceAll("[^0-9]", "").trim();
    }

    public void showMessageDialog(Context context, int msgId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(msgId);
        // A null listener means the OK button only dismisses the dialog.
        builder.setNegativeButton(R.string.ok, null);
        builder.show();
    }

    public void saveToHistory(String number)
    {
        historyStore.addValue(number);
    }

    public void constraintParent(View view)
    {
        hideInputFromWindow(view);
    }

    public void hideInputFromWindow(View view)
    {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Enabled only when the raw PIN text is exactly 12 characters; non-digits count here, while
     * sendSMS strips them later.
     */
    public void updateSubmitState()
    {
        submitButton.setEnabled(pinEdit.getText().toString().length() == 12);
    }

    /**
     * Runs on the task's background thread. The first pass over the contacts cursor counts rows
     * with a name to size contactNames. The second pass fills each entry using a phone query per
     * contact and appends the matching digits-only number, or an empty string, to contactPhones.
     * Only the first phone row of each contact is used.
     */
    public void loadContacts()
    {
        //Loading available contacts list.
        final String[] projection = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(CONTACTS_URI, projection, null, null, null);
        // Cleared so a reload does not append to the previous run's numbers.
        contactPhones.clear();
        int s = 0;
        if(cursor != null && cursor.moveToFirst()) {
            do {
                Long contactId = cursor.getLong(0);
                String name = cursor.getString(1);
                if(contactId != null && name != null) {
                    s++;
                }

            } while(cursor.moveToNext());
        }
        contactNames = new String[s];
        // The second pass rewinds the same cursor; s now counts entries written.
        if(cursor != null && cursor.moveToFirst()) {
            s = 0;
            do {
                Long contactId = cursor.getLong(0);
                String name = cursor.getString(1);
                if(contactId != null && name != null) {
                    //Find out the contact phone
                    final String[] projection2 = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
                    String number = null;

                    contactNames[s] = name;
                    // Phone rows are matched by CONTACT_ID equal to this contact's _ID.
                    Cursor pCur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection2, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,  null, null);

                    if (pCur != null) {
                        if ((pCur.moveToFirst()) ) {
                            number = pCur.getString(0);
                            // For example, a contact "Home" with "0912-345-678" gives the row
                            // "Home , 0912-345-678" and the contactPhones entry "0912345678".
                            contactNames[s] += " , " + number;
                            contactPhones.add(extractDigits(number));
                        }
                        else
                        {
                            // A contact without a phone still gets a row, and its empty number
                            // keeps positions in step with contactPhones.
                            contactNames[s] += " , ";
                            contactPhones.add("");
                        }
                        pCur.close();
                    }
                    s++;
                }

            } while(cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
    }

    public ArrayList<String> loadCookieNumbers()
    {
        return historyStore.getAllValues();
    }

    /**
     * Same check as checkPermissions, but discards the result; onCreate uses it to ask at startup.
     */
    public void requestPermissionsIfNeeded()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        boolean result = true;
        for (String p : PERMISSIONS) {
            result = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
            if (!result)
                break;
        }
        if (!result)
            ActivityCompat.requestPermissions(this,
                    PERMISSIONS, 200);
    }
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling the contacts dialog stops the running load and swaps in a fresh dialog, so
        // the next showContacts starts with an empty list.
        if (dialog == contactsDialog)
        {
            contactsLoadTask.cancel(true);
            contactsLoadTask = null;
            contactsDialog = null;
            initContactsDialog();
        }
        else
        {
            // Any other dialog is treated as the history dialog and rebuilt.
            cookieDialog = null;
            initCookieDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestPermissionsIfNeeded();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        SmsManager.getDefault();
        historyStore = new UserConfigStore(this);
        bindViews();
        initCookieDialog();
        initContactsDialog();
        setClickListeners();

        addPinWatcher();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is inspected; when it is denied, a toast lists every
        // permission in the request.
        switch (requestCode) {
            case 200:
                boolean allowed = (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (!allowed) {
                    String msg = getString(R.string.please_grant_permission) + "\n";
                    for (String p : permissions)
                        msg += p + "\n";
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Works on digits-only copies of both fields and returns silently if either is empty. A PIN
     * starting with 5 or 7 goes to the first fixed recipient, and one starting with 6 or 8 goes to
     * the second. Any other first digit shows the invalid-PIN dialog.
     */
    public void sendSMS(View view)
    {
        String pinNumber = extractDigits(pinEdit.getText().toString());
        String dstnNumber = extractDigits(dstnEdit.getText().toString());
        if (isEmpty(pinNumber) || isEmpty(dstnNumber))
            return;
        //Validate PIN
        if (!pinNumber.startsWith("5") && !pinNumber.startsWith("6") && !pinNumber.startsWith("7") && !pinNumber.startsWith("8"))
        {
            showMessageDialog(view.getContext(), R.string.pin_is_invalid);
            return;
        }
        else
        {
            try
            {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                Uri uri;
                if (pinNumber.startsWith("5") || pinNumber.startsWith("7")) {
                    uri = Uri.parse("smsto:" + Uri.encode("0900000001"));
                    sendIntent.setData(uri);
                }
                else if (pinNumber.startsWith("6") || pinNumber.startsWith("8")) {
                    uri = Uri.parse("smsto:" +  Uri.encode("0900000002"));
                    sendIntent.setData(uri);
                }
                // The body is "PIN/destination"; for example, PIN 512345678901 and destination
                // 0912345678 give "512345678901/0912345678" for the first recipient.
                sendIntent.putExtra("sms_body", pinNumber + "/" + dstnNumber);
                // startActivity only hands the message to a messaging app. History is saved and
                // the fields are cleared once that hand-off succeeds, without knowing whether the
                // message was sent.
                startActivity(sendIntent);
                saveToHistory(dstnNumber);
                pinEdit.setText("");
                dstnEdit.setText("");
            }
            catch (Exception e)
            {
                // If the hand-off fails, for example because no app handles smsto, both fields
                // keep their text.
                Toast.makeText(this, "SMS faild, please try again..(" + e.getMessage() +")",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog is shown before loading so its spinner is visible. A new task is created on each
     * call because an AsyncTask instance can run only once.
     */
    public void showContacts(View view)
    {
        if (!checkPermissions())
            return;
        contactsDialog.show();
        contactsLoadTask = new LoadContactsTask(this);
        contactsLoadTask.execute();
    }

    public void showCookie(View view)
    {
        /*
        Loading Numbers
         */
        cookieNumbers = loadCookieNumbers();
        /*
            Deciding to show message or show list.
         */
        if (cookieNumbers.size() != 0){
            numberList.setVisibility(View.VISIBLE);
            cookieMsgView.setVisibility(View.INVISIBLE);
            cookieAdapter = new CookieAdapter(MainActivity.this, cookieNumbers, new ItemActionListener() {
                @Override
                public void onItemClick(int position) {
                    // The tapped number goes straight into the destination field.
                    dstnEdit.setText(cookieNumbers.get(position));
                    cookieDialog.dismiss();
                }

                @Override
                public void onItemRemove(int position) {
                    // Removes the number from the store and the list, then notifies the adapter.
                    // The range change rebinds the later rows so their positions shift; for
                    // example, removing position 1 of 4 leaves 3 items and rebinds positions 1 and
                    // 2.
                    historyStore.removeValue(cookieNumbers.get(position));
                    cookieNumbers.remove(position);
                    cookieAdapter.notifyItemRemoved(position);
                    if (position != cookieNumbers.size())
                        cookieAdapter.notifyItemRangeChanged(position,cookieNumbers.size() - position);
                    // Once the last number is gone, the list is swapped for the empty-state
                    // message.
                    if (cookieNumbers.size() == 0)
                    {
                        numberList.setVisibility(View.INVISIBLE);
                        cookieMsgView.setVisibility(View.VISIBLE);
                    }
                }
            });

            numberList.setAdapter(cookieAdapter);
        }
        else
        {
            numberList.setVisibility(View.INVISIBLE);
            cookieMsgView.setVisibility(View.VISIBLE);
        }
        cookieDialog.show();
    }

    /**
     * onPreExecute shows the spinner on the UI thread, doInBackground runs loadContacts off it,
     * and onPostExecute builds the list from contactNames and hides the spinner.
     */
    public class LoadContactsTask extends AsyncTask<Integer,Integer,Integer>
    {
        MainActivity owner;

        public LoadContactsTask(MainActivity owner)
        {
            super();
            this.owner = owner;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            loadContacts();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);
            // With no named contacts, the message view replaces the list.
            if (contactNames.length != 0) {
                contactsMsgView.setVisibility(View.INVISIBLE);
                contactsList.setVisibility(View.VISIBLE);
                contactsAdapter = new ContactAdapter(owner, contactNames, new ItemActionListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Fills the destination with the digits-only number for that row, then
                        // replaces the dialog so the next opening starts without the old adapter.
                        dstnEdit.setText(contactPhones.get(position));
                        contactsDialog.dismiss();
                        contactsDialog = null;
                        initContactsDialog();
                    }

                    @Override
                    public void onItemRemove(int position) {

                    }
                });
                contactsList.setAdapter(contactsAdapter);

            }
            else {
                contactsMsgView.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.INVISIBLE);
            }
            // Hides the indicator that belongs to the contacts dialog current at this point.
            loadingIndicator.hide();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingIndicator.show();
        }
    }
}
