/*
 * Searches groups, people and address book entries as the user types into a filter box, and lets
 * the user open messages, dial, or add or edit a person from the matches. Three AsyncTask loaders
 * fill the activity's source lists on the UI thread. Each keystroke sends a FilterRequest to a
 * background HandlerThread, where filterData matches the keyword against those lists while holding
 * the activity's monitor. The result rides back on the same request object to a main-thread
 * Handler, which passes it to ContactListAdapter and reports the typed number through
 * NotifyManager. Intent extras choose which lists are loaded and whether groups are searched.
 */
package com.minotia.main.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.NotifyManager;
import com.minotia.common.OptionMenu;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.call.GroupFilterBottomView;
import com.cyvolio.model.AvatarInfo;
import com.cyvolio.model.ContactRecord;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the menu button click itself and also serves as the item listener for the OptionMenu it
 * builds.
 */
public class FilterActivity extends BaseActivity implements View.OnClickListener, OptionMenu.OnMenuItemClickListener {
    private Context context;
    private TextView titleView;
    private ImageButton filterButton;
    private GroupFilterBottomView groupFilterBottomView = null;
    private GroupDataProvider groupDataProvider = null;
    private AddrBookHelper addressBookProvider = null;
    private ClearEditText filterEdit;
    private TextView noFriendsView;
    /**
     * Full person list from ContactsDao, kept sorted by personComparator. It is written by
     * loadPersons on the UI thread and read by filterData on the worker thread, both while holding
     * this activity's monitor.
     */
    private List<AvatarInfo> persons = new ArrayList<>();
    private ContactsDao personDataProvider;
    /**
     * Singleton whose getFullPinyin and getInitials results are matched against the keyword in
     * filterData.
     */
    private ContactIndex pinyinHelper;
    /**
     * Full address book list, written by loadAddressBook and read by filterData under the same
     * monitor as persons.
     */
    private ArrayList<ContactRecord> addressBookEntries = new ArrayList<ContactRecord>();
    /**
     * Full group list, written by loadGroups and read by filterData only when neither contactMode
     * nor dispatcherMode is set.
     */
    private ArrayList<GroupContact> groups = new ArrayList<GroupContact>();
    private ListView listView;
    private FilterActivity.ContactListAdapter adapter = null;
    private SwipeRefreshLayout refreshLayout;
    private ContactComparator personComparator;
    /**
     * Overwritten in onCreate by the "call" extra, which defaults to false. When it ends up true,
     * initTitleView runs.
     */
    private boolean callMode = true;
    /**
     * Number from the "keycode_number" extra. The first group or address book load that brings
     * back data writes it into the filter box and then clears it.
     */
    private String pendingNumber = null;
    public static String MENU_CODE = "*983*#2865#";
    private boolean contactMode;
    private boolean dispatcherMode;
    /**
     * Bound to the "filter" HandlerThread's looper. It runs filterData for messages with what 0.
     */
    private  Handler workHandler;
    /**
     * Applies filter results to the adapter and to NotifyManager.
     */
    private  Handler uiHandler;
    /**
     * Matches from one filter pass. groups stays null in contact or dispatcher mode, and after a
     * failed pass only persons is non-null.
     */
    public static class FilterResult {
        public ArrayList<GroupContact> groups;
        public ArrayList<AvatarInfo> persons;
        public ArrayList<ContactRecord> addressBookEntries;
    }

    /**
     * Goes to the worker with keyword set and comes back to uiHandler with result filled in. The
     * UI therefore always receives the keyword a result was built for.
     */
    public static class FilterRequest {
        public String keyword;
        public FilterResult result;
    }

    @Override
    public boolean haveNumber() {
        return true;
    }

    /**
     * Acts only when the layout has a title view. It sets the call title and switches the filter
     * box to phone input, replacing the raw number input type set earlier in onCreate.
     */
    private void initTitleView() {
        titleView = (TextView) findViewById(R.id.title);

        if (titleView != null) {
            titleView.setText(R.string.common_call);
            filterEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    /**
     * Coalesces keystrokes: requests the worker has not started yet are removed before the new one
     * is sent. After fast typing, only the latest keyword is filtered; a pass that is already
     * running still finishes and posts its result.
     */
    private void requestFilter(String keyword) {
        Message message = workHandler.obtainMessage(0);
        FilterRequest request = new FilterRequest();
        request.keyword = keyword;
        message.obj = request;
        // The new message is not queued yet, so removing what 0 here drops only older requests.
        workHandler.removeMessages(0);
        workHandler.sendMessage(message);
    }



    /**
     * Reads every person off the UI thread. It then appends them to persons and re-sorts the whole
     * list inside the activity monitor, so a filterData pass never walks a half-built list. A null
     * result leaves persons unchanged.
     */
    private void loadPersons() {
        new AsyncTask<Void, Void, List<AvatarInfo>>() {

            @Override
            protected List<AvatarInfo> doInBackground(Void... params) {
                return personDataProvider.getAllPersons();
            }


            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(List<AvatarInfo> result) {
                if (result != null) {

                    synchronized (FilterActivity.this) {
                        persons.addAll(result);
                        Log.d("FilterActivity", " initPersonData(): result  = " + result.size());
                        Collections.sort(persons, personComparator);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns true at the first character that is not a digit, '+', '*' or '#'. For "+86*1#" every
     * character passes and the result is false; for "12a" the 'a' makes it true. An empty string
     * yields false, so onKeyUp checks for emptiness separately.
     */
    private boolean containsNonDialChars(String number) {
        boolean ret = false;

        char[] text = number.toCharArray();
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            if (c >= '0' && c <= '9') {

            } else if (c == '+') {

            } else if (c == '*') {

            } else if (c == '#') {

            } else {
                ret = true;
                break;
            }
        }

        return ret;
    }


    /**
     * Replaces groups with the full group list. The list is cleared even when the load returns
     * null. Clearing and adding are separate locked steps, so a filter pass that runs between them
     * sees no groups.
     */
    private void loadGroups() {
        new AsyncTask<Void, Void, ArrayList<GroupContact>>() {

            @Override
            protected ArrayList<GroupContact> doInBackground(Void... params) {
                return groupDataProvider.getAllGroups();
            }

            @Override
            protected void onPostExecute(ArrayList<GroupContact> result) {
                synchronized (FilterActivity.this) {
                    groups.clear();
                }
                if (result != null) {
                    Log.d("FilterActivity", " initData(): result  = " + result.size());
                    synchronized (FilterActivity.this) {
                        groups.addAll(result);
                    }
                    // Setting the text fires the TextWatcher, which requests a filter pass over
                    // whatever lists are loaded so far. Clearing pendingNumber stops the address
                    // book loader from setting it again.
                    if (!TextUtils.isEmpty(pendingNumber)) {
                        filterEdit.setText(pendingNumber);
                        filterEdit.setSelection(pendingNumber.length());
                        pendingNumber = null;
                    }
                } else {
                    Log.d("FilterActivity", "result is NULL , NO GROUP DATA");
                }
            }
        }.execute();
    }

    /**
     * Replaces addressBookEntries with the full address book and, when entries arrive, applies
     * pendingNumber the same way loadGroups does.
     */
    private void loadAddressBook() {
        Log.d("FilterActivity", "initAddrBookData");
        new AsyncTask<Void, Void, ArrayList<ContactRecord>>() {


            @Override
            protected ArrayList<ContactRecord> doInBackground(Void... params) {
                return addressBookProvider.getAllAddrBooks();
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(ArrayList<ContactRecord> result) {
                synchronized (FilterActivity.this) {
                    addressBookEntries.clear();
                }
                // An empty list is treated like null: the entries stay cleared and pendingNumber
                // is left for the group loader.
                if (result != null && result.size() != 0) {
                    synchronized (FilterActivity.this) {
                        addressBookEntries.addAll(result);
                    }
                    Log.d("FilterActivity", " initAddrBookData(): result  = " + result.size());
                    Log.d("FilterActivity", "mNumber:" + pendingNumber);
                    if (!TextUtils.isEmpty(pendingNumber)) {
                        filterEdit.setText(pendingNumber);
                        filterEdit.setSelection(pendingNumber.length());
                        pendingNumber = null;
                    }
                } else {
                    Log.d("FilterActivity", "result is NULL , NO Dispatcher Data");
                }
            }
        }.execute();
    }

    /**
     * The text must consist only of ASCII digits, because "[0-9]+" has to match the whole string.
     * For example, "+12" fails and shows the phone-type toast. Text that passes opens
     * PersonEditOrAddActivity with flag_edit true and that number.
     */
    private void editExistingPerson() {
        Pattern pattern = Pattern.compile("[0-9]+");
        String curStr = filterEdit.getText().toString();
        Matcher isNum = pattern.matcher(curStr);
        if (!isNum.matches()) {
            CommonUtils.showToast(context, R.string.person_num_type_phone);
            return;
        }
        if (TextUtils.isEmpty(curStr)) {
            CommonUtils.showToast(context, R.string.person_num_is_empty);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, PersonEditOrAddActivity.class);
        intent.putExtra("flag_edit", true);
        intent.putExtra("edit_number", curStr);
        context.startActivity(intent);
    }

    /**
     * Opens PersonEditOrAddActivity in add mode with the typed text plus the id and name that
     * CommonUtils looks up for it with type 2. The text is not checked here.
     */
    private void addNewPerson() {
        Intent intent = new Intent();
        String number = filterEdit.getText().toString();
        long id = CommonUtils.getNumberId(number, 2);
        Log.d("FilterActivity", "id: " + id);
        intent.setClass(context, PersonEditOrAddActivity.class);
        intent.putExtra("flag_edit", false);
        intent.putExtra("edit_number", number);
        intent.putExtra("edit_name", CommonUtils.getContactName(number, 2));
        intent.putExtra("flag_id", id);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only menu_filter is handled, and only variant A wires this listener to it in onCreate.
        switch (v.getId()) {
            case R.id.menu_filter:
                showOptionMenu();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters in this method. Mode flags and pendingNumber are read first, and both
        // handlers exist before any text can change. The helpers that the loaders and filterData
        // use are assigned before the TextWatcher is added and the loaders start.
        super.onCreate(savedInstanceState);
        context = this;
        contactMode = getIntent().getBooleanExtra("contact", false);
        callMode = getIntent().getBooleanExtra("call", false);
        dispatcherMode = getIntent().getBooleanExtra("dispatcher", false);
        Log.d("FilterActivity", "onCreate()--IsDispatcher:" + dispatcherMode);
        pendingNumber = getIntent().getStringExtra("keycode_number");
        // Filtering runs on its own background-priority thread so matching does not block the UI;
        // onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("filter", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        workHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
                super.handleMessage(msg);
				switch (msg.what) {
                case 0:
                    FilterRequest request = (FilterRequest)msg.obj;
                    try {
                        // filterData takes the activity monitor, so it waits while a loader is
                        // writing a source list.
                        request.result = filterData(request.keyword);
                    }
                    catch (Exception ex) {
                        // A failing filter still posts a reply so the keyword-driven steps on the
                        // UI thread run. The reply carries an empty person list and null group and
                        // entry lists.
                        request.result = new FilterResult();
                        request.result.persons = new ArrayList<AvatarInfo>();
                    }
                    finally {
                        // hand the result over to the UI thread
                        uiHandler.removeCallbacksAndMessages(null);
                        Message m = uiHandler.obtainMessage();
                        m.obj = request;
                        m.sendToTarget();
                    }
                    break;
                default:
                    break;
                }
			}
		};
       // Created on the main thread without a looper argument, so it handles messages on the main
       // looper, where touching the adapter and views is allowed.
       uiHandler = new Handler() {
           @Override
           public void handleMessage(Message msg) {
               super.handleMessage(msg);
               FilterRequest request = (FilterRequest)msg.obj;
               // request.result.persons is never null here, including after a failed pass, which
               // updateData needs. groups and addressBookEntries may be null.
               adapter.updateData(request.result.groups, request.result.persons, request.result.addressBookEntries, request.keyword);
               // An empty box loads the default number. Otherwise the typed text is announced as
               // the current number with type 0.
               if (TextUtils.isEmpty(request.keyword)) {
                   CallNumberHelper.getInstance().loadDefaultNumber();
               }
               else {
                   NotifyManager.getInstance().notifyNumberChanged(request.keyword, 0);
               }
           }
       };
        // Variant A uses the x3 layouts and shows the menu button. Restricted devices reuse the x3
        // list layout with their own title. All other devices use the standard layouts.
        if (DeviceInfo.getInstance().isVariantA()) {
            setContentView(R.layout.filter_fragment_x3);
            setTitle(R.layout.filter_title_x3);
            filterButton = (ImageButton) findViewById(R.id.menu_filter);
            filterButton.setOnClickListener(this);
            filterButton.setVisibility(View.VISIBLE);
        } else if(DeviceInfo.getInstance().isRestrictedDevice()){
            setContentView(R.layout.filter_fragment_x3);
            setTitle(R.layout.filter_title_i6);
        }else {
            setContentView(R.layout.filter_fragment);
            setTitle(R.layout.filter_title);
        }

        noFriendsView = (TextView) findViewById(R.id.title_layout_no_friends);
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        if (DeviceInfo.getInstance().isVariantA()) {
            filterEdit.setVisibility(View.VISIBLE);
        }
        filterEdit.clearComposingText();
        filterEdit.requestFocus();
        // setRawInputType changes only the content type, which asks for a numeric keyboard. It
        // leaves the text's display transformation as it is.
        filterEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        if (dispatcherMode) {
            noFriendsView.setText(R.string.no_dispatchers);
        }

        listView = (ListView) findViewById(R.id.list);

        // On supported phones, the list gets a fixed 130-pixel bottom margin. The LayoutParams
        // copy keeps the list's current width and height.
        if (DeviceInfo.getInstance().isSupportedPhone()) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listView.getLayoutParams());
            layoutParams.setMargins(0, 0, 0, 130); //left, top, right, bottom
            listView.setLayoutParams(layoutParams);
        }
        adapter = new FilterActivity.ContactListAdapter();
        listView.setAdapter(adapter);
        // Selection changes are forwarded only while the list holds focus, so keypad navigation
        // updates the current number. Groups report their number with type 1; people (via getUrl)
        // and address book entries report type 0.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listView.hasFocus()) {
                    Object o = adapter.getItem(position);
                    Log.d("FilterActivity", "onItemClick " + o + " position " + position);
                    String content = null;
                    int numberType = 0;
                    if (o instanceof GroupContact) {
                        GroupContact contact = (GroupContact) o;
                        content = contact.getNumber();
                        numberType = 1;
                    } else if (o instanceof AvatarInfo) {
                        AvatarInfo person = (AvatarInfo) o;
                        content = person.getUrl();
                    } else if (o instanceof ContactRecord) {
                        ContactRecord entry = (ContactRecord) o;
                        content = entry.getNumber();
                    }

                    NotifyManager.getInstance().notifyNumberChanged(content, numberType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // When the list gains focus, the row already selected is announced the same way. With no
        // selection, the position is INVALID_POSITION (-1), getItem returns null, and
        // notifyNumberChanged receives null with type 0.
        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int position = listView.getSelectedItemPosition();
                    Object o = adapter.getItem(position);
                    String content = null;
                    int numberType = 0;
                    if (o instanceof GroupContact) {
                        GroupContact contact = (GroupContact) o;
                        content = contact.getNumber();
                        numberType = 1;
                    } else if (o instanceof AvatarInfo) {
                        AvatarInfo person = (AvatarInfo) o;
                        content = person.getUrl();
                    } else if (o instanceof ContactRecord) {
                        ContactRecord entry = (ContactRecord) o;
                        content = entry.getNumber();
                    }
                    NotifyManager.getInstance().notifyNumberChanged(content, numberType);
                }
            }
        });
        // A tap opens the messages screen for the row. A group gets number_type 3 when its number
        // equals CommonUtils.getCurrentGroupName(), otherwise 1, and user_type 2. People get 2 and
        // 0; address book entries get 2 and 1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = adapter.getItem(position);
                Log.d("FilterActivity", "onItemClick " + o + " position " + position);
                String content = null;
                int numberType = 2;
                int userType = -1;
                if (o instanceof GroupContact) {
                    GroupContact contact = (GroupContact) o;
                    content = contact.getNumber();
                    if (content.equals(CommonUtils.getCurrentGroupName())) {
                        numberType = 3;
                    } else {
                        numberType = 1;
                    }
                    userType = 2;
                } else if (o instanceof AvatarInfo) {
                    AvatarInfo person = (AvatarInfo) o;
                    content = person.getUrl();
                    numberType = 2;
                    userType = 0;
                } else if (o instanceof ContactRecord) {
                    ContactRecord entry = (ContactRecord) o;
                    content = entry.getNumber();
                    numberType = 2;
                    userType = 1;
                }

                openMessages(content, numberType, userType);

            }
        });


        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setEnabled(false);

        groupDataProvider = GroupDataProvider.getInstance();
        addressBookProvider = AddrBookHelper.getInstance();

        // pinyinHelper, personComparator and personDataProvider must be set before the loaders
        // start and before the first filter pass, because both use them.
        pinyinHelper = ContactIndex.getInstance();
        personComparator = new ContactComparator();
        personDataProvider = new ContactsDao(context);
        // Every change to the text queues a filter pass, including setText from the loaders'
        // pendingNumber step.
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                requestFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Contact mode loads only people and dispatcher mode only the address book; otherwise all
        // three loaders start. filterData still walks the lists that were not loaded, which stay
        // empty.
        if (contactMode) {
            Log.d("FilterActivity", "Contact");
            loadPersons();
        } else if (dispatcherMode) {
            Log.d("FilterActivity", "Dispatcher");
            loadAddressBook();
        } else {
            Log.d("FilterActivity", "All data");
            loadPersons();
            loadAddressBook();
            loadGroups();
        }

        // initTitleView depends on filterEdit, which is assigned above.
        if (callMode) {
            initTitleView();
        }

        // The bottom group filter is hidden here and again in onResume.
        groupFilterBottomView = (GroupFilterBottomView) findViewById(R.id.group_filter_bottom_layout);
        if (groupFilterBottomView != null) {
            groupFilterBottomView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh FilterResult from the source lists while holding the activity monitor, the
     * same lock the loaders use when writing them. An item matches when any one of these holds:
     * its lowercased name contains the keyword; the full pinyin of the name contains it; the
     * name's initials start with it; or the initials of its number contain it. For keyword "Ab", a
     * person named "Tabby" matches because "tabby" contains "ab". An empty keyword matches
     * nothing, so each list that is built comes back empty.
     */
    protected synchronized FilterResult filterData(String constraint) {
        FilterResult fr = new FilterResult();
        Log.d("FilterActivity", "performFiltering constraint:" + constraint);
        // A null constraint throws here. The worker handler catches the exception and posts an
        // empty result.
        String keyword = constraint.toLowerCase();

        fr.persons = new ArrayList<AvatarInfo>();
        fr.addressBookEntries = new ArrayList<ContactRecord>();

        if (!TextUtils.isEmpty(keyword)) {
            // 联系人
            for (AvatarInfo person : persons) {
                // For people, getPath supplies the name and getUrl the number, as in the list
                // rows.
                final String name = person.getPath().toLowerCase();
                final String number = person.getUrl();

                if (name.indexOf(keyword) != -1 || pinyinHelper.getFullPinyin(name).contains(keyword) || pinyinHelper.getInitials(name).startsWith(keyword) || pinyinHelper.getInitials(number).contains(keyword)) {
                    fr.persons.add(person);
                }
            }
        }

        // 排序
        Collections.sort(fr.persons, personComparator);

        //调度员
        if (!TextUtils.isEmpty(keyword)) {
            // 地址簿
            for (ContactRecord entry : addressBookEntries) {
                final String name = entry.getName().toLowerCase();
                final String number = entry.getNumber();

                if (name.contains(keyword) || pinyinHelper.getFullPinyin(name).contains(keyword) || pinyinHelper.getInitials(name).startsWith(keyword) || pinyinHelper.getInitials(number).contains(keyword)) {
                    fr.addressBookEntries.add(entry);
                }
            }
        }
        // Groups are searched only when neither mode flag is set. In either mode, fr.groups stays
        // null, and updateData accepts that.
        if (contactMode || dispatcherMode) {
            if (contactMode) {
            } else if (dispatcherMode) {
            }
        } else {
            // 群组
            fr.groups = new ArrayList<GroupContact>();
            if (!TextUtils.isEmpty(keyword)) {
                for (GroupContact group : groups) {
                    final String name = group.getName().toLowerCase();
                    final String number = group.getNumber();

                    if (name.contains(keyword) || pinyinHelper.getFullPinyin(name).contains(keyword) || pinyinHelper.getInitials(name).startsWith(keyword) || pinyinHelper.getInitials(number).contains(keyword)) {
                        fr.groups.add(group);
                    }
                }
            }
        }
        Log.d("FilterActivity", "performFiltering groupList:" + fr.groups);
        Log.d("FilterActivity", "performFiltering personList:" + fr.persons);
        Log.d("FilterActivity", "performFiltering addrBookList:" + fr.addressBookEntries);
        return fr;
    }


    @Override
    public void onBackButtonClick(View view) {
        MinotiaApp.getInstance().hideInput(this);
        finish();
    }


    /**
     * Reapplies per-screen state on every resume. It pads the list above the call bottom view when
     * that view is visible, re-runs the filter for any text in the box, and hides the group filter
     * view. On devices that are not supported phones, it also turns alarm speaking on; onPause
     * turns it off again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MinotiaApp.mCallBottomView != null && MinotiaApp.mCallBottomView.getVisibility() == View.VISIBLE) {
            Log.d("FilterActivity", "--onResume mCallBottomView is visible");
            int mesauredBottomViewHeight = getResources().getDimensionPixelSize(R.dimen.padding_size_100);
            Log.d("FilterActivity", "--mesauredBottomViewHeight:" + mesauredBottomViewHeight);
            listView.setPadding(0, 0, 0, mesauredBottomViewHeight);
        }

        Log.d("FilterActivity", "mClearEditText.getText().toString() =" + filterEdit.getText().toString());
        // An empty box is not re-filtered, so the list keeps the last result it showed.
        if (filterEdit.getText().toString() != null && !filterEdit.getText().toString().equals("")) {
            requestFilter(filterEdit.getText().toString());
        }
        if (groupFilterBottomView != null) {
            groupFilterBottomView.setVisibility(View.GONE);
        }

        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            CallController2.getInstance().setAlarmSpeaking(true);
        }
    }

    /**
     * Called from onPause only on devices where isE68OrQ91 is true.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft input is hidden only while the input method is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the keyboard from staying up while the activity is paused on these devices.
        if (DeviceInfo.getInstance().isE68OrQ91()) {
            hideSoftInput();
        }
        // Pairs with the setAlarmSpeaking(true) call in onResume.
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            CallController2.getInstance().setAlarmSpeaking(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the filter thread and drops any requests still queued, without
        // running them.
        workHandler.getLooper().quit();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                if (!CallController2.getInstance().isDuplexInComingCall()) {
                    String number = null;
                    int pos = listView.getSelectedItemPosition();
                    Log.d("FilterActivity", " make a call " + number + " pos " + pos);
                    if (pos != ListView.INVALID_POSITION && listView.hasFocus()) {

                        Object o = adapter.getItem(pos);
                        if (o instanceof AvatarInfo) {
                            AvatarInfo person = (AvatarInfo) o;
                            person.getUrl();
                        }
                        // only address book entries are dialled from the list
                        if (!(o instanceof ContactRecord)) {
                            return true;
                        }
                        ContactRecord entry = (ContactRecord) o;
                        number = entry.getNumber();

                    } else {
                        number = filterEdit.getEditableText().toString();
                    }


                    // Emptiness is tested first because containsNonDialChars returns false for an
                    // empty string.
                    if (TextUtils.isEmpty(number) || containsNonDialChars(number)) {
                        if (TextUtils.isEmpty(number)) {
                            Toast.makeText(this, R.string.person_num_is_empty, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, R.string.person_num_is_invaild, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        CallController2.getInstance().placeCall(number, 3, 0);
                    }
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onKeyUp(keyCode, event);

        }
        return handled;
    }
    /**
     * Starts the messages list through its action string with the number, number_type and
     * user_type extras, hiding the keyboard first. List taps and the person row's left child both
     * end up here.
     */
    protected void openMessages(String number, int number_type,int user_type ) {
        MinotiaApp.getInstance().hideInput(FilterActivity.this);
        Intent intent = new Intent();
        intent.setAction("com.minotia.messages.list");
        intent.putExtra("number_type", number_type);
        intent.putExtra("number", number);
        intent.putExtra("user_type", user_type);

        startActivity(intent);
    }

    @Override
    public void initOptionMenu() {
        // The entries come from the menu_filter_activity array. Their order must match
        // onMenuItemClick, where position 0 runs addNewPerson and position 1 runs
        // editExistingPerson.
        mOptionMenu = new OptionMenu(this, getResources().getStringArray(R.array.menu_filter_activity), this);
        super.initOptionMenu();
    }

    @Override
    public void onMenuItemClick(int position) {
        switch (position) {
            case 0:
                addNewPerson();
                break;
            case 1:
                editExistingPerson();
                break;
        }
    }

    /**
     * Trims the menu to fit the typed number before showing it. An empty box hides both items. A
     * number that CommonUtils finds an id for (any value but -1) hides item 1, and an unknown
     * number hides item 0. If no menu has been built, nothing is shown.
     */
    @Override
    public void showOptionMenu() {
        if (mOptionMenu == null) {
            return;
        }

        String number = filterEdit.getText().toString();
        if (TextUtils.isEmpty(number)) {
            mOptionMenu.hideItem(0);
            mOptionMenu.hideItem(1);
        } else {

            long id = CommonUtils.getNumberId(number, 2);
            Log.d("FilterActivity", " showOptionMenu number " + number + " id " + id);
            if (id != -1) {
                mOptionMenu.hideItem(1);
            } else {
                mOptionMenu.hideItem(0);
            }
        }
        super.showOptionMenu();
    }

    /**
     * Presents groups, people and address book entries as one list, in that order. Its three lists
     * are separate from the activity's source lists and are replaced only by updateData on the
     * main thread, so the worker never touches them. Position p maps to groups[p], then persons[p
     * - groups], then entries[p - groups - persons].
     */
    private class ContactListAdapter extends BaseAdapter {
        private ArrayList<GroupContact> groups = new ArrayList<GroupContact>();
        private ArrayList<AvatarInfo> persons = new ArrayList<AvatarInfo>();
        private ArrayList<ContactRecord> addressBookEntries = new ArrayList<>();
        /**
         * Keyword of the result currently shown; each row highlights it in the name and number.
         */
        private String searchKeyword;

        public ContactListAdapter() {
        }

        /**
         * Reuses convertView only when its tag is a GroupViewHolder, because the ListView can hand
         * back a recycled row from another section. The header shows only at position 0, the first
         * group.
         */
        private View bindGroupView(int position, View convertView, ViewGroup parent) {
            final GroupViewHolder holder;
            if (convertView != null && convertView.getTag() instanceof GroupViewHolder) {
                holder = (GroupViewHolder) convertView.getTag();
                if (holder.headerView != null) {
                    holder.headerView.setVisibility(View.GONE);
                }
            } else {
                holder = new GroupViewHolder();
                convertView = inflateGroupView(parent, holder);
            }


            if (position == 0) {
                if (holder.headerView != null) {
                    holder.headerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.headerView != null) {
                    holder.headerView.setVisibility(View.GONE);
                }
            }

            holder.bindData((GroupContact) getItem(position));

            return convertView;
        }

        /**
         * Inflates a group row and stores its views in the holder, which becomes the row's tag so
         * later binds can recognize it.
         */
        private View inflateGroupView(ViewGroup parent, GroupViewHolder holder) {
            View convertView;
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_group_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.group_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.group_num);
            holder.headerView = convertView.findViewById(R.id.group_textview);
            convertView.setTag(holder);
            return convertView;
        }

        // 调度员
        private View inflateDispatcherView(ViewGroup parent, DispatcherViewHolder holder) {
            View convertView;
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_dispatcher_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.dispatcher_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.dispatcher_num);
            holder.headerView = convertView.findViewById(R.id.dispatcher_textview);
            holder.dividerView = convertView.findViewById(R.id.dispatcher_divider_view);
            convertView.setTag(holder);
            return convertView;
        }

        /**
         * Variant A uses the x3 row layout. The set-group and delete children are hidden whenever
         * the layout has them.
         */
        private View inflatePersonView(ViewGroup parent, PersonViewHolder holder) {
            View convertView;
            if (DeviceInfo.getInstance().isVariantA()) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_person_item_x3, parent, false);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_person_item, parent, false);
            }
            holder.nameView = (TextView) convertView.findViewById(R.id.person_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.person_num);
            holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
            holder.contentView = convertView.findViewById(R.id.person_textview);
            holder.dividerView = convertView.findViewById(R.id.divider_view);
            holder.leftChildView = convertView.findViewById(R.id.child_left);

            View rightChildView = convertView.findViewById(R.id.child_right_set_group);
            if (rightChildView != null) {
                rightChildView.setVisibility(View.GONE);
            }

            rightChildView = convertView.findViewById(R.id.child_right_delete);
            if (rightChildView != null) {
                rightChildView.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
            return convertView;
        }

        /**
         * The first person row, at position groups.size(), shows the section header and divider.
         * Other person rows hide them, which matters when a recycled row had them visible.
         */
        private View bindPersonView(int position, View convertView, ViewGroup parent) {
            final PersonViewHolder holder;
            if (convertView != null && convertView.getTag() instanceof PersonViewHolder) {
                holder = (PersonViewHolder) convertView.getTag();
            } else {
                holder = new PersonViewHolder();
                convertView = inflatePersonView(parent, holder);
            }


            if (position == groups.size()) {
                if (holder.contentView != null) {
                    holder.contentView.setVisibility(View.VISIBLE);
                }
                if (holder.dividerView != null) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.contentView != null) {
                    holder.contentView.setVisibility(View.GONE);
                }
                if (holder.dividerView != null) {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }


            AvatarInfo person = (AvatarInfo) getItem(position);
            final String name = person.getPath();
            final String number = person.getUrl();
            if (holder != null && holder.leftChildView != null) {
                // Opens messages for this person with the same types a row tap uses (number_type
                // 2, user_type 0). The listener is set again on every bind, so a recycled row does
                // not keep another person's number.
                holder.leftChildView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMessages(number, 2, 0);
                    }
                });
            }

            holder.numberView.setVisibility(View.VISIBLE);
            // With a null keyword the row shows plain text; otherwise CommonUtils.highlightMatch
            // marks the keyword in both name and number.
            if (searchKeyword != null) {
                holder.nameView.setText(CommonUtils.highlightMatch(name, searchKeyword));
                holder.numberView.setText(CommonUtils.highlightMatch(number, searchKeyword));
            } else {
                holder.nameView.setText(name);
                holder.numberView.setText(number);
            }
            if (holder.catalogView != null) {
                holder.catalogView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Header and divider appear only on the first address book row, at position groups.size()
         * + persons.size(). With 2 groups and 3 people, that is position 5.
         */
        private View bindDispatcherView(int position, View convertView, ViewGroup parent) {
            Log.d("FilterActivity", "bindDispatcherView");
            final DispatcherViewHolder holder;
            if (convertView != null && convertView.getTag() instanceof DispatcherViewHolder) {
                Log.d("FilterActivity", "convertView != null");
                holder = (DispatcherViewHolder) convertView.getTag();
                if (holder.headerView != null) {
                    holder.headerView.setVisibility(View.GONE);
                }
            } else {
                Log.d("FilterActivity", "convertView == null");
                holder = new DispatcherViewHolder();
                convertView = inflateDispatcherView(parent, holder);

            }

            if (position == groups.size() + persons.size()) {
                if (holder.headerView != null) {
                    holder.headerView.setVisibility(View.VISIBLE);
                }
                if (holder.dividerView != null) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.headerView != null) {
                    holder.headerView.setVisibility(View.GONE);
                }
                if (holder.dividerView != null) {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }
            holder.bindData((ContactRecord) getItem(position));
            return convertView;
        }

        /**
         * Replaces all three adapter lists with a new result and refreshes the view. personList
         * must be non-null. groupList and entryList may be null, which leaves their sections
         * empty. The empty-state view is shown for an empty keyword. It is hidden when the keyword
         * is non-empty and any list has a match. A non-empty keyword with no matches leaves its
         * visibility unchanged.
         */
        public void updateData(ArrayList<GroupContact> groupList, ArrayList<AvatarInfo> personList, ArrayList<ContactRecord> entryList,String keyword) {
            groups.clear();
            persons.clear();
            addressBookEntries.clear();
            if (groupList != null) {
                groups.addAll(groupList);
            }


            if (entryList != null) {
                addressBookEntries.addAll(entryList);
            }

            if (TextUtils.isEmpty(keyword)) {
                noFriendsView.setVisibility(View.VISIBLE);
            }
            if (groupList == null) {
                if (personList.size() == 0 || TextUtils.isEmpty(keyword)) {
                } else {
                    noFriendsView.setVisibility(View.GONE);
                }
            } else {
                // With keyword "12", no people and one group, the condition is false, so the view
                // is hidden.
                if (personList.size() == 0 && (groupList.size() == 0 || TextUtils.isEmpty(keyword))) {
                } else {
                    noFriendsView.setVisibility(View.GONE);
                }
            }
            if (entryList != null) {
                if (!(entryList.size() == 0 || TextUtils.isEmpty(keyword))) {
                    Log.d("FilterActivity", "mNoFriends is gone");
                    noFriendsView.setVisibility(View.GONE);
                }
            }

            // notifyDataSetChanged makes the ListView query getCount and getView again with the
            // new lists.
            persons.addAll(personList);
            searchKeyword = keyword;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (groups == null ? 0 : groups.size())
                    + (persons == null ? 0 : persons.size())
                    + (addressBookEntries != null ? addressBookEntries.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            Object result = null;
            if (position != -1) {
                Log.d("FilterActivity", " getItem()--position:" + position);
                if (groups != null && persons != null && addressBookEntries != null) {
                    int index = position - groups.size();
                    Log.d("FilterActivity", " getItem()--index:" + index);
                    if (index >= 0) {
                        index -= persons.size();
                        Log.d("FilterActivity", " getItem()--index1:" + index);
                        if (index >= 0) {
                            result = addressBookEntries.get(index);
                        } else {
                            result = persons.get(position - groups.size());
                        }
                    } else {
                        result = groups.get(position);
                    }
                } else {
                    Log.d("FilterActivity", " getItem()--data is null");
                }
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            if (groups != null && position < groups.size()) {
                Log.d("FilterActivity", "getView--bindGroupView");
                result = bindGroupView(position, convertView, parent);
            } else if (persons != null && position < groups.size() + persons.size()) {
                Log.d("FilterActivity", "getView--bindPersonView");
                result = bindPersonView(position, convertView, parent);
            } else {
                Log.d("FilterActivity", "getView--bindDispatcherView");
                result = bindDispatcherView(position, convertView, parent);
            }
            return result;
        }

        /**
         * Holds a group row's views. bindData falls back to the number when the name is null or
         * empty, and a null group leaves the row unchanged.
         */
        private class GroupViewHolder {
            public View headerView;
            public TextView nameView;
            public TextView numberView;
            public void bindData(GroupContact group) {
                if (group != null) {
                    String name;
                    if (group.getName() == null || group.getName().isEmpty()) {
                        name = group.getNumber();
                    } else {
                        name = group.getName();
                    }

                    String number = group.getNumber();

                    numberView.setVisibility(View.VISIBLE);
                    if (searchKeyword != null) {
                        nameView.setText(CommonUtils.highlightMatch(name, searchKeyword));
                        numberView.setText(CommonUtils.highlightMatch(number, searchKeyword));
                    } else {
                        nameView.setText(name);
                        numberView.setText(number);
                    }
                }
            }
        }

        /**
         * Filled by inflatePersonView. bindPersonView null-checks contentView, dividerView,
         * catalogView and leftChildView, so layouts may omit those; nameView and numberView are
         * used without a check.
         */
        private class PersonViewHolder {
            View contentView;
            TextView nameView;
            TextView numberView;
            TextView catalogView;
            View dividerView;
            View leftChildView;
        }
        /**
         * Holds an address book row's views.
         */
        private class DispatcherViewHolder {
            public TextView nameView;
            public View headerView;
            public View dividerView;
            public TextView numberView;

            /**
             * Shows the number in place of the name when the name is null or empty, and highlights
             * searchKeyword when it is set. A null entry leaves the row unchanged.
             */
            public void bindData(ContactRecord entry) {
                if (entry != null) {
                    Log.d("FilterActivity", "bindData()");
                    String name;
                    if (entry.getName() == null || entry.getName().isEmpty()) {
                        name = entry.getNumber();
                    } else {
                        name = entry.getName();
                    }

                    String number = entry.getNumber();
                    Log.d("FilterActivity", "name:" + name + "number:" + number);
                    numberView.setVisibility(View.VISIBLE);
                    if (searchKeyword != null) {
                        nameView.setText(CommonUtils.highlightMatch(name, searchKeyword));
                        numberView.setText(CommonUtils.highlightMatch(number, searchKeyword));
                    } else {
                        nameView.setText(name);
                        numberView.setText(number);
                    }
                }
            }
        }
    }
}
