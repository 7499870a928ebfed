/*
 * Shows a searchable list of dispatcher contacts and lets the user call or message one of them. A
 * background task loads the list once from the address book helper. Each edit of the input box
 * posts the keyword to a dedicated filter thread, which matches it against that list and posts the
 * result back to the main thread. There the adapter shows the rows and the current number is
 * broadcast. Older pending requests and results are dropped, so only the newest keyword's result
 * reaches the list; the call key dials the focused row or the typed text, and tapping a row opens
 * messages.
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
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.call.GroupFilterBottomView;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.model.ContactRecord;
import com.cyvolio.model.DeviceInfo;

import java.util.ArrayList;

public class DispatcherFilterActivity extends BaseActivity implements
        View.OnClickListener {
    public static String dialCode = "*983*#2865#";
    private Context context;
    private ListView listView;
    private TextView titleView;
    private TextView emptyView;
    private ImageButton filterButton;
    private GroupFilterBottomView groupFilterView = null;
    private ClearEditText inputEdit;
    /**
     * Handler on the background "filter" thread created in onCreate; it runs filterDispatchers for
     * what == 0 messages.
     */
    private Handler workerHandler;
    /**
     * Handler on the main thread that receives filter results and pushes them into the adapter.
     */
    private Handler resultHandler;
    private ContactIndex contactMatcher;
    private ContactComparator contactHelper;
    private SwipeRefreshLayout refreshLayout;
    private AddrBookHelper dispatcherProvider = null;
    private DispatcherFilterActivity.DispatcherAdapter adapter = null;
    /**
     * Read from the "call" extra, defaulting to false; when true, showTitle switches the title and
     * keyboard to phone mode.
     */
    private boolean callMode = true;
    /**
     * Number passed in through the "keycode_number" extra; it is typed into the box once the
     * dispatcher list has loaded, then cleared so it is applied only once.
     */
    private String keycodeNumber = null;
    /**
     * Replaced on the main thread by applyDispatchers and read on the filter thread. Because it is
     * reassigned with a fresh copy rather than changed in place, the filter loop never sees a list
     * being modified.
     */
    private volatile ArrayList<ContactRecord> dispatchers = new ArrayList<>();

    /**
     * Only when the layout has a title view does it set the call title and switch the input box to
     * phone input.
     */
    private void showTitle() {
        titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(R.string.common_call);
            inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    /**
     * The obtained message is not queued yet, so removeMessages drops only older pending keywords.
     * With fast typing, "1", "12" and "123" collapse into one filter run for "123" if the thread
     * is still busy.
     */
    private void sendFilterMessage(String keyword) {
        Message msg = workerHandler.obtainMessage(0);
        FilterActivity.FilterRequest data = new FilterActivity.FilterRequest();
        data.keyword = keyword;
        msg.obj = data;
        workerHandler.removeMessages(0);
        workerHandler.sendMessage(msg);
    }

    /**
     * The address book is read in doInBackground off the main thread, and applyDispatchers runs in
     * onPostExecute back on the main thread, where touching inputEdit is allowed.
     */
    private void loadDispatchers() {
        new AsyncTask<Void, Void, ArrayList<ContactRecord>>() {
            @Override
            protected void onPreExecute() {

            }

            protected ArrayList<ContactRecord> loadDispatcherList(Void... unused) {
                return dispatcherProvider.getAllAddrBooks();
            }

            protected void applyDispatchers(ArrayList<ContactRecord> result) {
                // A null result becomes an empty list, so the filter loop can iterate without a
                // null check.
                dispatchers = result != null ? new ArrayList<>(result) : new ArrayList<ContactRecord>();
                if (result != null && result.size() != 0) {
                    if (!TextUtils.isEmpty(keycodeNumber)) {
                        // Setting the text fires the TextWatcher, which posts a filter request.
                        // Doing it only after the list is loaded means the first filter already
                        // has data to match.
                        inputEdit.setText(keycodeNumber);
                        inputEdit.setSelection(keycodeNumber.length());
                        keycodeNumber = null;
                    }
                } else {
                    Log.d("DispatcherFilter", "result is NULL , NO Dispatcher Data");
                }
            }

            @Override
            protected ArrayList<ContactRecord> doInBackground(Void... params) {
                return loadDispatcherList(params);
            }

            @Override
            protected void onPostExecute(ArrayList<ContactRecord> result) {
                applyDispatchers(result);
            }
        }.execute();
    }

    /**
     * Allowed dial characters are the digits 0 to 9 plus '+', '*' and '#'; the first other
     * character stops the scan. For example, "+8612*#" gives false and "12-3" gives true at '-'.
     * An empty string gives false.
     */
    private boolean containsNonDialChar(String number) {
        boolean isConatins = false;
        char[] chars = number.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char chr = chars[i];
            if (chr < '0' || chr > '9') {
                if (chr != '+' && chr != '*' && chr != '#') {
                    isConatins = true;
                    break;
                }
            }
        }
        return isConatins;
    }

    /**
     * Always reports that a number is present, whatever the input or list contains.
     */
    @Override
    public boolean haveNumber() {
        return true;
    }

    /**
     * Runs on the filter thread. An empty keyword returns empty lists, which makes the adapter
     * show the empty view; persons is never filled here.
     */
    protected FilterActivity.FilterResult filterDispatchers(String constraint) {
        FilterActivity.FilterResult result = new FilterActivity.FilterResult();
        Log.d("DispatcherFilter", "performFiltering constraint:" + constraint);

        // Only the keyword is lowercased here; names are lowercased per record below, so "Li"
        // matches "Alice" through the plain substring test.
        String filterText = constraint.toLowerCase();
        result.persons = new ArrayList<>();
        result.addressBookEntries = new ArrayList<>();
        if (!TextUtils.isEmpty(filterText)) {

            for (ContactRecord item : dispatchers) {

                String name = item.getName().toLowerCase();
                String number = item.getNumber();
                boolean matched = false;
                // Tests run cheapest first and stop at the first hit: the raw name, then the
                // matcher's full key of the name, then a prefix of its short key of the name, then
                // its short key of the number. The number is never compared raw.
                if (name.contains(filterText)) {
                    matched = true;
                } else if (contactMatcher.toFullKey(name).contains(filterText) ) {
                    matched = true;
                } else if (contactMatcher.toShortKey(name).startsWith(filterText)) {
                    matched = true;
                } else if (contactMatcher.toShortKey(number).contains(filterText)) {
                    matched = true;
                }

                if (matched) {

                    result.addressBookEntries.add(item);
                }

            }

        }

        return result;
    }

    /**
     * Used from onPause on the devices it checks.
     */
    public void hideInputMethod() {
        boolean isOpen;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        isOpen = imm.isActive();
        // The keyboard is hidden from the edit box's window only when an input method is
        // active.
        if (isOpen) {
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
    }

    /**
     * Hides the input first so the keyboard does not stay over the next screen. The number may be
     * null when the clicked item is not a ContactRecord.
     */
    protected void openMessages(String number, int type) {
        MinotiaApp.getInstance().hideInput(this);
        Intent intent = new Intent();
        intent.setAction("com.minotia.messages.list");
        intent.putExtra("number_type", type);
        intent.putExtra("number", number);
        intent.putExtra("user_type", 1);
        startActivity(intent);
    }

    @Override
    public void onBackButtonClick(View view) {
        MinotiaApp.getInstance().hideInput(this);
        finish();
    }

    /**
     * The menu_filter button is wired up only in the variant A layout branch of onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_filter:
                showOptionMenu();
                break;
        }
    }

    /**
     * Holds the rows from the latest filter result together with the keyword used to highlight
     * them.
     */
    private class DispatcherAdapter extends BaseAdapter {

        private ArrayList<ContactRecord> items = new ArrayList<>();
        private String filterText;

        private View inflateItem(ViewGroup parent, DispatcherFilterActivity.DispatcherAdapter.ViewHolder holder) {

            View contentView = LayoutInflater.from(context).inflate(
                    R.layout.fragment_dispatcher_item, parent, false);

            holder.nameView = (TextView) contentView.findViewById(R.id.dispatcher_name);
            holder.numberView = (TextView) contentView.findViewById(R.id.dispatcher_num);
            holder.labelView = contentView.findViewById(R.id.dispatcher_textview);
            contentView.setTag(holder);
            return contentView;
        }

        /**
         * Recycled rows reuse their ViewHolder from the tag; anything else is inflated fresh. The
         * label view is then shown only for position 0, so it acts as a header above the first
         * row.
         */
        private View bindView(int position, View convertView,
                              ViewGroup parent) {
            ViewHolder holder;

            Log.d("DispatcherFilter","bindDispatcherView");
            if (convertView != null
                    && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
                if (holder.labelView != null) {
                    holder.labelView.setVisibility(8);
                }
            } else {
                holder = new ViewHolder();
                convertView = inflateItem(parent, holder);
            }

            if (position == 0) {

                if (holder.labelView != null) {
                    holder.labelView.setVisibility(View.VISIBLE);
                }

            } else {

                if (holder.labelView != null) {
                    holder.labelView.setVisibility(View.GONE);
                }

            }

            holder.bind((ContactRecord) getItem(position));
            return convertView;

        }

        /**
         * A null list becomes empty so getCount and getItem stay safe. The empty view appears when
         * there are no rows or no keyword, so an empty box shows the no-dispatchers text instead
         * of the whole list.
         */
        public void setItems(ArrayList<ContactRecord> items, String filterText) {
            this.items = items;
            if (this.items == null) {
                this.items = new ArrayList<>();
            }

            if (this.items.isEmpty() || TextUtils.isEmpty(filterText)) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            this.filterText = filterText;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {

            // INVALID_POSITION, as returned by getSelectedItemPosition when nothing is selected,
            // gives null instead of an index error.
            return position == ListView.INVALID_POSITION || items == null ? null
                    : items.get(position);

        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return bindView(position, convertView, parent);
        }

        private class ViewHolder {

            public TextView nameView;
            public TextView numberView;
            public View labelView;

            /**
             * A record with no name shows its number in the name line. Both lines highlight the
             * keyword when one is set, so a number match is visible even when the name did not
             * match.
             */
            public void bind(ContactRecord data) {
                if (data == null) {
                    return;
                }

                String name;
                String number;
                if (data.getName() == null || data.getName().isEmpty()) {
                    name = data.getNumber();
                } else {
                    name = data.getName();
                }

                number = data.getNumber();
                {

                    numberView.setVisibility(View.VISIBLE);
                }

                if (filterText != null) {
                    nameView.setText(CommonUtils.highlightMatch(name, filterText));
                    numberView.setText(CommonUtils.highlightMatch(number, filterText));
                } else {
                    nameView.setText(name);
                    numberView.setText(number);
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        // Intent extras are read before the layout is built; keycodeNumber waits until
        // loadDispatchers finishes.
        callMode = getIntent().getBooleanExtra("call", false);
        keycodeNumber = getIntent().getStringExtra("keycode_number");
        // The thread runs at background priority so filtering does not compete with the UI.
        // onDestroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("filter",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        workerHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        FilterActivity.FilterRequest data = (FilterActivity.FilterRequest) msg.obj;
                        try {
                            // Any exception in matching becomes an empty result, so the finally
                            // block still always answers the main thread and the list is cleared
                            // instead of left stale.
                            data.result = filterDispatchers(data.keyword);
                        } catch (Exception e) {
                            data.result = new FilterActivity.FilterResult();
                        } finally {
                            // Clearing undelivered results before posting means a result for an
                            // older keyword can never overwrite a newer one.
                            resultHandler.removeCallbacksAndMessages(null);
                            Message rspMsg = resultHandler.obtainMessage();
                            rspMsg.obj = data;
                            rspMsg.sendToTarget();
                        }
                        break;

                }
            }
        };
        // Created on the main thread, so it binds to the main looper and may touch views.
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                FilterActivity.FilterRequest data = (FilterActivity.FilterRequest) msg.obj;
                adapter.setItems(data.result.addressBookEntries, data.keyword);
                // An empty keyword restores the default number; otherwise the typed text itself is
                // announced as the current number.
                if (TextUtils.isEmpty(data.keyword)) {
                    CallNumberHelper.getInstance().loadDefaultNumber();
                } else {
                    NotifyManager.getInstance().notifyNumberChanged(data.keyword, 0);

                }
            }
        };
        // Variant A uses its own layout and title and shows the filter menu button; other devices
        // get the plain layout without it.
        if (DeviceInfo.getInstance().isVariantA()) {
            setContentView(R.layout.filter_fragment_x3);
            setTitle(R.layout.filter_title_x3);

            filterButton = (ImageButton) findViewById(R.id.menu_filter);
            filterButton.setOnClickListener(this);
            filterButton.setVisibility(View.VISIBLE);

        } else {
            setContentView(R.layout.filter_fragment);
            setTitle(R.layout.filter_title);
        }

        emptyView = (TextView) findViewById(R.id.title_layout_no_friends);
        inputEdit = (ClearEditText) findViewById(R.id.filter_edit);
        inputEdit.clearComposingText();
        inputEdit.requestFocus();
        // Numeric raw input brings up a number keyboard, but showTitle may later switch it to
        // phone input.
        inputEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        emptyView.setText(R.string.no_dispatchers);
        listView = (ListView) findViewById(R.id.list);
        // On supported phones the list gets a 130-pixel bottom margin.
        if(DeviceInfo.getInstance().isSupportedPhone()){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(listView.getLayoutParams());
            params.setMargins(0,0,0,130);
            listView.setLayoutParams(params);
        }
        adapter = new DispatcherAdapter();
        listView.setAdapter(adapter);
        // Selection changes are broadcast only while the list has focus, so the number follows
        // keypad navigation through the rows.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                       long arg3) {
                if (listView.hasFocus()) {
                    Object obj = adapter.getItem(position);
                    String number = null;
                    if (obj instanceof ContactRecord) {
                        number = ((ContactRecord) obj).getNumber();
                    }
                    NotifyManager.getInstance().notifyNumberChanged(number, 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // When the list gains focus, the number of the row already selected is announced. If
        // nothing is selected, getItem returns null and a null number is sent.
        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int index = listView.getSelectedItemPosition();
                    Object obj = adapter.getItem(index);
                    String number = null;
                    if (obj instanceof ContactRecord) {
                        number = ((ContactRecord) obj).getNumber();
                    }
                    NotifyManager.getInstance().notifyNumberChanged(number, 0);
                }
            }
        });
        // A click opens the message screen with number type 2 for the tapped row's number.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Object obj = adapter.getItem(position);
                String number = null;
                if (obj instanceof ContactRecord) {
                    number = ((ContactRecord) obj).getNumber();
                }
                openMessages(number, 2);
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull-to-refresh is disabled; the list is reloaded only through loadDispatchers here.
        refreshLayout.setEnabled(false);
        dispatcherProvider = AddrBookHelper.getInstance();
        contactMatcher = ContactIndex.getInstance();
        contactHelper = new ContactComparator();
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every change, including clearing the box, posts a request; an empty string
                // yields an empty result and restores the default number.
                sendFilterMessage(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Loading starts after the TextWatcher is attached, so a keycode number applied on
        // completion is filtered.
        loadDispatchers();
        if (callMode) {
            showTitle();
        }
        groupFilterView = (GroupFilterBottomView) findViewById(R.id.group_filter_bottom_layout);
        if (groupFilterView != null) {
            groupFilterView.setVisibility(View.GONE);
        }

    }

    /**
     * Only the call key, when no duplex incoming call is active, is handled here; other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){

        boolean result = false;
        String number;
        if (keyCode == KeyEvent.KEYCODE_CALL && !CallController2.getInstance().isDuplexInComingCall()){

            int index = listView.getSelectedItemPosition();
            // The focused, selected row takes priority over the typed text. A selected item that
            // is not a ContactRecord consumes the key without dialing.
            if (index != ListView.INVALID_POSITION && listView.hasFocus()) {
                Object obj = adapter.getItem(index);
                if(!(obj instanceof ContactRecord)){
                    return true;
                }
                number = ((ContactRecord) obj).getNumber();
            }else{
                number = inputEdit.getEditableText().toString();
            }
            Log.d("DispatcherFilter", "onKeyUp:number--" + number);

            // Dialing requires a non-empty number made only of digits, '+', '*' and '#'. For
            // example, "123#" is dialed, while "12a" shows the invalid-number toast and "" shows
            // the empty-number toast.
            if(!TextUtils.isEmpty(number) && !containsNonDialChar(number)) {
                CallController2.getInstance().placeCall(number, 3, 0);

            }else{
                if(TextUtils.isEmpty(number)){
                    Toast.makeText(this,R.string.person_num_is_empty,Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this,R.string.person_num_is_invaild,Toast.LENGTH_SHORT).show();
                }
            }
            // The call key is consumed in every handled case, even when no call is placed.
            result =  true;
        }else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden on leave only on the device models this check names.
        if(DeviceInfo.getInstance().isE68OrQ91()){
            hideInputMethod();
        }

        // On devices that are not supported phones, alarm speaking is turned off here and turned
        // back on in onResume.
        if (!DeviceInfo.getInstance().isSupportedPhone()){
            CallController2.getInstance().setAlarmSpeaking(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
       // When the shared call bottom bar is visible, the list gets bottom padding so its last rows
       // are not covered.
       if(MinotiaApp.mCallBottomView != null && MinotiaApp.mCallBottomView.getVisibility() == View.VISIBLE){
           int padding_bottom = getResources().getDimensionPixelSize(R.dimen.padding_size_100);
           listView.setPadding(0,0,0,padding_bottom);
       }
        // A non-empty box is re-filtered on return so the rows reflect the current dispatcher data
        // and the number is announced again.
        if(inputEdit.getText().toString() != null && !inputEdit.getText().toString().equals("")){
            sendFilterMessage(inputEdit.getText().toString());
        }
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            CallController2.getInstance().setAlarmSpeaking(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the filter thread. Requests queued after this are not
        // processed.
        workerHandler.getLooper().quit();
    }


}
