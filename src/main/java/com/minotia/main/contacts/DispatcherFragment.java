/*
 * Shows the address-book contacts as a list in a legacy android.app.Fragment, loading them in an
 * AsyncTask on resume or when dispatcher message 252 arrives, and replacing them when the system
 * delivers an address book through handler message 4098. Both paths clear the shared contacts
 * list, refill it, sort it and notify the adapter, whose count and items are read from that same
 * list through its overrides. On supported phones the sort puts the default dispatcher first and,
 * when no valid default exists, stores the first contact's number as setting 46. Handler
 * registrations made in onCreate are undone in onDestroy, and a background thread started in
 * onCreate clears all address books when the user's own number has none. Item clicks open a
 * details activity and digit keys open a filter screen.
 */
package com.minotia.main.contacts;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.MessageDispatcher;
import com.minotia.main.message.ActivityDetails;
import com.cyvolio.model.ContactRecord;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DispatcherFragment extends Fragment {
    private static final String TAG = "DispatcherFragment";

    private Context context;
    private View contentView;
    private View contactsLayout;
    private TextView hintText;
    private ListView listView = null;
    private AddrBookHelper contactManager = null;
    /**
     * Number of the last selected contact; written by refreshList, by both selection listeners and
     * by selectItem.
     */
    private String selectedNumber = null;

    private ArrayList<ContactRecord> contacts = new ArrayList<ContactRecord>();
    private ContactAdapter contactAdapter = null;
    private RelativeLayout addrBookHintLayout;
    /**
     * Filled from the launching intent's "number" extra in onCreate.
     */
    private String number = null;
    /**
     * Written on the NumberCheckTask thread, not the UI thread.
     */
    private boolean numberFound;
    /**
     * bind writes a row's name text only while this is null.
     */
    private String searchCode;

    private class ContactAdapter extends ArrayAdapter {
        /**
         * -1 means no row is selected; setSelectedPosition redraws every visible row.
         */
        private int selectedPosition = -1;

        public ContactAdapter(Context context, int textViewResourceId,
                              ArrayList<ContactRecord> contactRecords) {
            super(context, textViewResourceId);
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts the fragment's contacts list, so every change to that list must be followed
            // by notifyDataSetChanged for the ListView to match it.
            return contacts == null ? 0 : contacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Also serves ListView.getItemAtPosition in the listeners below, so items are the same
            // ContactRecord objects held in contacts.
            return contacts == null ? null : contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ContactHolder holder;

            // A new row is inflated only when no recycled view is offered; the holder is stored in
            // the tag so recycled rows skip the findViewById lookups.
            if (v == null) {
                if (DeviceInfo.getInstance().isVariantA()) {
                    v = LayoutInflater.from(getActivity()).inflate(
                            R.layout.fragment_dispatcher_item_x3, parent, false);
                } else {
                    v = LayoutInflater.from(getActivity()).inflate(
                            R.layout.fragment_dispatcher_item, parent, false);
                }

                holder = new ContactHolder();
                if (DeviceInfo.getInstance().isSupportedByFeatures()) {
                    holder.itemLayout = v.findViewById(R.id.fragment_dispatcher_item_layout);
                    // LayoutParams heights are in raw pixels, so this row is 32 pixels tall
                    // whatever the screen density.
                    holder.itemLayout.getLayoutParams().height = 32;
                }
                holder.nameText = (TextView) v.findViewById(R.id.dispatcher_name);
                holder.numberText = (TextView) v.findViewById(R.id.dispatcher_num);
                holder.photoImage = (ImageView) v.findViewById(R.id.dispatcher_photo);
                holder.watchImage = (ImageView) v.findViewById(R.id.watch_dispatcher);
                v.setTag(holder);
            } else {
                holder = (ContactHolder) v.getTag();
            }
            // Binds only positions inside the current list; for any other position the recycled
            // row keeps whatever it showed before.
            if (holder != null && contacts.size() > 0) {
                if (position < contacts.size()) {
                    holder.bind(contacts.get(position));
                }
            }
            return v;
        }

        private class ContactHolder {
            View itemLayout;
            TextView nameText;
            TextView numberText;
            ImageView photoImage;
            ImageView watchImage;

            public void bind(ContactRecord info) {
                if (info != null) {
                    // Falls back to the number when the name is null or empty, e.g. name "" and
                    // number "555" shows "555".
                    String name = (info.getName() == null || info.getName().isEmpty()) ? info
                            .getNumber() : info.getName();
                    if (searchCode == null) {
                        nameText.setText(name);
                    }

                    // Marks the current default dispatcher
                    if (watchImage != null) {
                        // Compares with equals on the record's number, so that number must be
                        // non-null; only the row matching the default dispatcher shows the watch
                        // icon.
                        if (info.getNumber().equals(
                                GotaSettings.getInstance().getDefaultDispatcher())) {
                            watchImage.setVisibility(View.VISIBLE);
                        } else {
                            watchImage.setVisibility(View.GONE);
                        }
                    }

                    AddrBookHelper.getInstance().findAddrBooksByNumber(info.getNumber());
                }
            }
        }
    }


    /**
     * Created on the thread that constructs the fragment, so handleMessage runs there for both the
     * dispatcher registration and the system registrations.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, " handleMessage  " + msg.what);
            switch (msg.what) {
                case 252:
                    // Same full reload as onResume: a null search number means all address books.
                    loadAddrBook(null);
                    break;
                case 4098:
                    AsyncResult ar1 = (AsyncResult) msg.obj;
                    PubDefine.AddrBook book = (PubDefine.AddrBook) ar1.userObj;
                    // A null book still reaches buildContacts, which returns an empty list, so the
                    // displayed list is emptied rather than left as it was.
                    if (book != null) {
                        Log.v(TAG, "EVENT_READ_ADDRBOOK, ar = " + book.entries);
                    } else {
                        Log.e(TAG, "EVENT_READ_ADDRBOOK, groups null");
                    }
                    refreshList(buildContacts(book));
                    break;
                case 4099:
                    AsyncResult ar2 = (AsyncResult) msg.obj;
                    // Message 4099 is only logged; the list is not changed.
                    String result = (String) ar2.userObj;
                    Log.v(TAG, "EVENT_READ_ADDRBOOK_UPDATED result = " + result);
                    break;
                default:
                    Log.e(TAG, "ERR MSG: " + msg.toString());
                    break;
            }
        }
    };

    /**
     * Copies number and name of each entry into a new ContactRecord; the result is never null, and
     * a null book gives an empty list.
     */
    private ArrayList<ContactRecord> buildContacts(PubDefine.AddrBook book) {
        ArrayList<ContactRecord> c = new ArrayList<ContactRecord>();
        if (book != null) {
            for (PubDefine.AddrBookEntry v : book.entries) {
                ContactRecord r = new ContactRecord();
                r.setNumber(v.number);
                r.setName(v.name);
                c.add(r);
            }
        }
        Log.v(TAG, "dataExchangeAddrBoo " + c);
        return c;
    }

    /**
     * Storing the position in the adapter triggers a redraw of the list.
     */
    private void selectItem(int position, ContactRecord info) {
        Log.d(TAG, "setSelectionAddrBook");
        contactAdapter.setSelectedPosition(position);
        selectedNumber = info.getNumber();
    }

    /**
     * An empty or null number loads every address book, any other value looks up by that number;
     * the parameter hides the field of the same name. The query runs in doInBackground off the UI
     * thread, while contacts is changed only in onPostExecute on the UI thread.
     */
    private void loadAddrBook(String number) {

        Log.d(TAG, "initAddrBookData(): searchCode = " + number);

        AsyncTask<Void, Void, ArrayList<ContactRecord>> listTask = new AsyncTask<Void, Void, ArrayList<ContactRecord>>() {

            @Override
            protected ArrayList<ContactRecord> doInBackground(Void... params) {
                ArrayList<ContactRecord> result = null;
                if (TextUtils.isEmpty(number)) {
                    result = AddrBookHelper.getInstance().getAllAddrBooks();
                } else {
                    result = contactManager.findAddrBooksByNumber(number);
                }
                Log.d(TAG, "initAddrBookData(): result = " + result);
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<ContactRecord> result) {
                Log.d(TAG, "initAddrBookData:onPostExecute");
                contacts.clear();
                // A null or empty result leaves the list empty and shows the hint layout instead.
                if (result == null || result.size() == 0) {
                    setHintVisible(true);
                } else {
                    contacts.addAll(result);
                    setHintVisible(false);
                }
                sortContacts();
                if (contactAdapter != null) {
                    Log.d(TAG, "mAddrBookFragmentAdapter.notifyDataSetChanged()");
                    contactAdapter.notifyDataSetChanged();
                }
            }
        };
        listTask.execute();
    }

    /**
     * The argument must be non-null. selectedNumber takes the first record before sorting, so it
     * is the first of the unsorted input, not the first row shown.
     */
    private void refreshList(ArrayList<ContactRecord> contactReocrds) {
        contacts.clear();
        if (contactReocrds.size() > 0) {
            contactReocrds.get(0).getName();
            selectedNumber = contactReocrds.get(0).getNumber();
        }
        contacts.addAll(contactReocrds);
        sortContacts();
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    private void setHintVisible(boolean show) {
        Log.d(TAG, "setAddrBookHint:show " + show);
        // Switches only between GONE and VISIBLE, so an INVISIBLE layout is left unchanged; the
        // layout is set in onCreateView, which must have run first.
        if (show && addrBookHintLayout.getVisibility() == View.GONE) {
            addrBookHintLayout.setVisibility(View.VISIBLE);
        } else if (!show && addrBookHintLayout.getVisibility() == View.VISIBLE) {
            addrBookHintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        // getActivity is non-null during onCreate because the fragment is attached by then.
        number = getActivity().getIntent().getStringExtra("number");
        context = getActivity();

        contactManager = AddrBookHelper.getInstance();
        MessageDispatcher.getInstance()
                .addHandler(252, handler);

        registerAddrBookListeners();

        // A plain thread not tied to the fragment's lifecycle, so it can still be running while
        // the first load happens or after the fragment is destroyed.
        new Thread(new NumberCheckTask()).start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        if (DeviceInfo.getInstance().isVariantA()) {
            contentView =
                    inflater.inflate(R.layout.dispatcher_fragment_x3, container, false);
        } else {
            contentView =
                    inflater.inflate(R.layout.dispatcher_fragment, container, false);
        }

        contactsLayout = contentView.findViewById(R.id.contacts_dispatcher_layout);
        hintText = (TextView) contentView.findViewById(R.id.contacts_dispatcher_textview);
        listView = (ListView) contentView.findViewById(R.id.dispatcher_list);

        addrBookHintLayout = (RelativeLayout) contentView.findViewById(R.id.available_dispatcher);

        contactAdapter = new ContactAdapter(context, 0, contacts);
        // The footer is added before setAdapter; on older ListView versions footers must be added
        // before the adapter is set.
        boolean isShowCallLayout = MinotiaApp.mCallBottomView.getVisibility() == View.VISIBLE;
        if (isShowCallLayout) {
            addFooterView();
        }
        listView.setAdapter(contactAdapter);

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ContactRecord info = (ContactRecord) parent.getItemAtPosition(position);
                Log.d(TAG,
                        "onItemSelected(): position = " + position + " info number "
                                + info.getNumber() + " focus " + listView.hasFocus());
                // Selection is taken only while the list has focus, so selection changes made
                // while focus is elsewhere do not change selectedNumber.
                if (info != null && listView.hasFocus()) {
                    selectedNumber = info.getNumber();
                    info.getName();
                    selectItem(position, info);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange(): hasfocus = " + hasFocus);

                // With no selected row this gives INVALID_POSITION (-1), for which
                // getItemAtPosition returns null, so nothing is selected.
                int position = listView.getSelectedItemPosition();
                ContactRecord info = (ContactRecord) listView.getItemAtPosition(position);
                if (info != null) {
                    Log.d(TAG,
                            "onFocusChangel(): position = " + position + " info number "
                                    + info.getNumber() + " focus " + hasFocus);
                    selectedNumber = info.getNumber();
                    selectItem(position, info);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick(): position = " + position);
                // On feature-supported devices a click does nothing here.
                if (!DeviceInfo.getInstance().isSupportedByFeatures()) {
                    ContactRecord info = (ContactRecord) parent.getItemAtPosition(position);
                    openDetails(info);
                }
            }
        });
        return contentView;
    }

    private void registerAddrBookListeners() {
        if (MinotiaApp.getGotaSystem() != null) {
            MinotiaApp.getGotaSystem().registerForReadAddrBookInfo(handler,
                    4098, null);
            MinotiaApp.getGotaSystem().registerReadAddrBookInfoUpdated(handler,
                    4099, null);
        }
    }

    public void addFooterView() {
        Log.d(TAG, "addFooterView");
        View footerView = new View(getActivity());
        // getHeight returns 0 if the call-state image has not been laid out yet, which gives a
        // zero-height footer.
        int height = MinotiaApp.mCallBottomView.findViewById(R.id.call_state_image).getHeight();
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        // The footer is passed as not selectable, so it takes no clicks or selection.
        listView.addFooterView(footerView, null, false);
    }

    protected void openDetails(ContactRecord info) {
        Intent intent = new Intent();
        // ActivityDetails receives the contact's number and name, with fixed type values 2 and 1.
        intent.putExtra("number", info.getNumber());
        intent.putExtra("user", info.getName());
        intent.putExtra("number_type", 2);
        intent.putExtra("user_type", 1);
        intent.setClass(context, ActivityDetails.class);
        Log.d(TAG, "start Details number" + info.getNumber() + "--name:" + info.getName());
        startActivity(intent);
    }

    /**
     * Sorting happens only on isSupportedPhone devices. The default dispatcher goes first and the
     * rest sort by name; a missing name sorts as an empty one.
     */
    private void sortContacts() {
        // On other devices contacts keep the order the address-book source returned.
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            return;
        }
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        // The default dispatcher goes first, the rest by name
        Collections.sort(contacts, new Comparator<ContactRecord>() {
            @Override
            public int compare(ContactRecord object1, ContactRecord object2) {
                if (isCurrentNumber(object1)) {
                    return -1;
                }
                if (isCurrentNumber(object2)) {
                    return 1;
                }
                String name1 = object1.getName() == null ? "" : object1.getName();
                String name2 = object2.getName() == null ? "" : object2.getName();
                return name1.compareTo(name2);
            }
        });
        // If the default is null, empty, or has no address book, the first contact after sorting
        // becomes the default; e.g. default "100" missing, contacts Bob(200) and Al(300) sort by
        // name to Al, Bob, so "300" is stored.
        if (GotaSettings.getInstance().getDefaultDispatcher() == null
                || "".equals(GotaSettings.getInstance().getDefaultDispatcher())
                || isNumberMissing(GotaSettings.getInstance().getDefaultDispatcher())) {
            GotaSettings.getInstance().setStringSetting(46, contacts.get(0).getNumber());
        }
    }

    private boolean isCurrentNumber(ContactRecord info) {
        String number = GotaSettings.getInstance().getDefaultDispatcher();
        // TextUtils.equals treats two nulls as equal, so a null default matches a record whose
        // number is null.
        return info != null && (TextUtils.equals(number, info.getNumber()));
    }

    private boolean isNumberMissing(String number) {
        return contactManager.getAddrBookByNumber(number) == null;
    }

    /**
     * Digits 0–9 send the typed digit as a string. It returns false, so the event is never consumed.
     */
    public boolean handleNumberKey(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            Intent intent = new Intent(getActivity(), FilterActivity.class);
            // getNumber gives the character for the key, e.g. KEYCODE_7 yields '7' and the extra
            // is "7".
            intent.putExtra("keycode_number", String.valueOf(event.getNumber()));
            getActivity().startActivity(intent);
        }
        return false;
    }

    public boolean handleFocusKey(int keyCode, KeyEvent event) {
        // Only on isE68OrQ91 devices does DPAD_DOWN make the list focusable so focus can move into
        // it; false is returned either way, so the key still gets its default handling.
        if (!DeviceInfo.getInstance().isE68OrQ91()) {
            return false;
        }
        if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
            listView.setFocusable(true);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v(TAG, "resume");

        // Reloading on every resume makes the list show the current address books after returning
        // from the details or filter screens.
        loadAddrBook(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Mirrors the registration for message 252 made in onCreate.
        if (handler != null) {
            MessageDispatcher.getInstance().removeHandler(252, handler);
        }
        if (MinotiaApp.getGotaSystem() != null) {
            // Mirrors registerAddrBookListeners; both are skipped when the system object is null,
            // as registration was.
            MinotiaApp.getGotaSystem().unregisterForReadAddrBookInfo(handler);
            MinotiaApp.getGotaSystem().unregisterReadAddrBookInfoUpdated(handler);
        }
        super.onDestroy();
    }

    private class NumberCheckTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "--currentThread:" + android.os.Process.myTid());
            // If the user's own number has no address book, every address book is cleared;
            // contacts already on screen stay until the next reload.
            String self = GotaSettings.getInstance().getUserNumber();
            numberFound = AddrBookHelper.getInstance().isAddrBookExist(self);
            if (!numberFound) {
                Log.d(TAG, "switch number");
                AddrBookHelper.getInstance().clearAllAddrBooks();
            }
        }
    }
}
