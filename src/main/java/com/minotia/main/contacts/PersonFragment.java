/*
 * Shows the contact list with a pinned letter header, a letter side bar, and flows to open,
 * forward, edit or delete a contact. On every resume, loadPersons reads all persons from
 * ContactsDao off the UI thread. It tags copies with a catalog letter, sorts them with
 * ContactComparator and gives them to ContactAdapter. In these AvatarInfo entries the path holds
 * the name, the url holds the number and lastModified holds the contact id; both the delete and
 * edit paths rely on this. Mode flags read from the host intent decide whether a tap opens
 * details, forwards a message or edits a contact. The host activity calls handleKeyUp and
 * handleKeyDown to add hardware-key shortcuts.
 */
package com.minotia.main.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.NotifyManager;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.message.ActivityDetails;
import com.cyvolio.model.AvatarInfo;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.ContactsDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonFragment extends Fragment implements ContactAdapter.ContactActionListener {

	private Context context;
	private ContactsDao dataProvider;
	private ContactAdapter adapter;
	/**
	 * The same list object is handed to the adapter, and deletePerson removes entries from it by
	 * index. Indexes here therefore have to match adapter positions.
	 */
	private List<AvatarInfo> personList = new ArrayList<AvatarInfo>();
	private View rootView, addContactLayout;
	/**
	 * Only read inside the frame click listener.
	 */
	private boolean clickLocked = false;
	/**
	 * updateMode, number, forwardMode and messageId come from the host intent in onCreate.
	 * setForwardMode and setMessageId can overwrite the last two.
	 */
	private boolean updateMode;
	private String number;
	private boolean forwardMode = false;
	private int messageId = -1;
	private LinearLayout titleLayout;
	private TextView titleCatalog;
	private ListView listView;
	private SideBar sideBar;
	private ContactIndex pinyinHelper;
	private ContactComparator nameComparator;
	private AlertDialog longClickDialog = null;
	/**
	 * The first visible row seen on the previous scroll callback. The header text is reset only
	 * when that row changes.
	 */
	private int lastFirstVisible = -1;
	private View splitLine;
	private View frameLayout;

	private RelativeLayout availableLayout;

	/**
	 * Set to -1 when the list loses focus and to the selected row while it has focus. At -1,
	 * loadPersons moves the selection back to row 0 and the call key is ignored.
	 */
	private int focusedPosition = -1;

	/**
	 * Set when the view is created and, on E68/Q91 devices, when the add entry was focused at
	 * pause. While set, onResume moves focus to the add entry until a DPAD_DOWN makes the list
	 * focusable again.
	 */
	private boolean needFocusReset = false;

	/**
	 * Copies each entry instead of sorting in place; the caller sorts the copies. The description
	 * gets the upper-cased first pinyin letter of the name. For example, a pinyin of "zhang" gives
	 * "Z", while "123" or an empty pinyin gives "#".
	 */
	private List<AvatarInfo> buildSortedList(List<AvatarInfo> persons) {

		List<AvatarInfo> sortedCopy = new ArrayList<AvatarInfo>();

		for (int index = 0; index < persons.size(); index++) {

			AvatarInfo avater = new AvatarInfo();
			avater.setPath(persons.get(index).getPath());
			avater.setUrl(persons.get(index).getUrl());
			avater.setLastModified(persons.get(index).getLastModified());
			String pinyin = pinyinHelper.getPinyin(persons.get(index).getPath());
			if (pinyin.length() >= 1 && pinyin.substring(0, 1).toUpperCase().matches("[A-Z]")) {
				avater.setDescription(pinyin.substring(0, 1).toUpperCase());
			} else {
				avater.setDescription("#");
			}
			sortedCopy.add(avater);

		}
		return sortedCopy;
	}

	/**
	 * Called from onResume, so the list is reloaded each time the fragment returns to the screen.
	 */
	private void loadPersons() {

		new AsyncTask<Void, Void, List<AvatarInfo>>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected List<AvatarInfo> doInBackground(Void... value) {
				ArrayList<AvatarInfo> tempList = dataProvider.getAllPersons();
				List<AvatarInfo> sortedList = buildSortedList(tempList);
				Collections.sort(sortedList, nameComparator);
				return sortedList;
			}

			@Override
			protected void onPostExecute(List<AvatarInfo> result) {

				if (result != null) {
					personList = result;
					// The adapter is created once, on the first load. Later loads only swap its
					// contents, so listeners and scroll state stay attached.
					if (adapter == null) {
						adapter = new ContactAdapter(context, personList, PersonFragment.this);
						listView.setAdapter(adapter);
					} else {
						adapter.setContacts(personList);
					}

					// Selection goes back to the top only when the list has no tracked focus.
					if (focusedPosition == -1) {
						adapter.setSelectedIndex(0);
						listView.setSelection(0);
					}
				}
				// Runs even when the load returned null, so the empty-state view still matches the
				// current list.
				updateEmptyView();
			}
		}.execute();
	}

	/**
	 * The DAO reports a row count, and any count above zero counts as a deletion. The list entry
	 * is read for the broadcast before it is removed, because removal shifts the indexes.
	 */
	private void deletePerson(final long id, final int listPosition) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean deleted = false;
				deleted = dataProvider.deletePersonById(id) > 0 ? true : false;
				return deleted;
			}

			@Override
			protected void onPostExecute(Boolean deleted) {
				if (deleted) {
					CommonUtils.showToast(context, R.string.person_del_succeed);
					AvatarInfo delPerson = personList.get(listPosition);
					Intent intent = new Intent("intent.minotia.action.CONTACT_CHANGE");
					intent.putExtra("account_phonename", delPerson.getPath());
					intent.putExtra("account_phonenumber", delPerson.getUrl());
					context.sendBroadcast(intent);

					personList.remove(listPosition);
					updateEmptyView();
					adapter.notifyDataSetChanged();

				} else {
					CommonUtils.showToast(context, R.string.person_del_failed);
				}
			}
		}.execute();
	}

	/**
	 * Does nothing for id -1. "flag_edit" false opens the edit screen in edit mode, with the
	 * number prefilled and locked, and "flag_id" carries the record id.
	 */
	private void editPerson(long id, String number) {
		if (id != -1) {
			Intent intent = new Intent();
			intent.setClass(context, PersonEditOrAddActivity.class);
			intent.putExtra(" update", true);
			intent.putExtra("number", number);
			intent.putExtra("id", id);
			intent.putExtra("edit_number", number);
			intent.putExtra("flag_id", id);
			intent.putExtra("flag_edit", false);
			startActivity(intent);
		}
	}

	private void openDetails(String number, long id) {
		Intent intent = new Intent();
		intent.putExtra("number", number);
		intent.putExtra("number_type", 2);
		intent.putExtra("contacts_id", id);
		intent.putExtra("user_type", 0);
		intent.setClass(getActivity(), ActivityDetails.class);
		Log.d("PersonFragment", "start Details number" + number);
		startActivity(intent);
	}

	/**
	 * The visibility checks make each switch happen only on an actual change between empty and
	 * non-empty. The pinned header is hidden only when the empty view appears.
	 */
	private void updateEmptyView() {
		if (personList.size() == 0 && availableLayout.getVisibility() == View.GONE) {
			availableLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
		} else if (personList.size() != 0 && availableLayout.getVisibility() == View.VISIBLE) {
			availableLayout.setVisibility(View.GONE);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("PersonFragment", "onCreateView");

		if (DeviceInfo.getInstance().isVariantA() || DeviceInfo.getInstance().isRestrictedDevice()) {
			rootView = inflater.inflate(R.layout.person_fragment_x3, container, false);
		} else {
			rootView = inflater.inflate(R.layout.person_fragment, container, false);
		}

		addContactLayout = rootView.findViewById(R.id.add_contact_layout);
		// Picking a contact for forwarding or updating hides the add-contact entry.
		if (forwardMode || updateMode) {
			addContactLayout.setVisibility(View.GONE);
		}
		listView = (ListView) rootView.findViewById(R.id.person_list);
		titleLayout = (LinearLayout) rootView.findViewById(R.id.title_layout);
		titleCatalog = (TextView) rootView.findViewById(R.id.title_layout_catalog);
		splitLine = rootView.findViewById(R.id.gh650_split);
		availableLayout = (RelativeLayout) rootView.findViewById(R.id.available_layout);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false lets the long press pass through without a menu. This happens on
				// devices that are neither a supported phone nor variant A, and when there is no
				// contact at that row.
				if ((!DeviceInfo.getInstance().isSupportedPhone() && !DeviceInfo.getInstance().isVariantA()) || adapter.getContact(position) == null) {
					return false;
				}

				showLongClickMenu(position);
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("PersonFragment", "onItemInClick");
				onItemClick2(position);
			}
		});

		listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("PersonFragment", "onFocusChange() focus=" + hasFocus);
				if (hasFocus) {
					// Gaining focus assumes row 0 until onItemSelected reports the real position.
					focusedPosition = 0;
				} else {
					focusedPosition = -1;
				}
			}
		});

		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
				focusedPosition = position;
				Log.d("PersonFragment", "on Item Select :" + position + ", item : " + adapter.getContact(position));

				final String num = adapter.getContact(position).getUrl();
				// Every selection change pushes the highlighted contact's number to NotifyManager;
				// onNothingSelected restores the default number instead.
				NotifyManager.getInstance().notifyNumberChanged(num, 0);

				// getChildAt counts only visible rows, so the adapter position is offset by the
				// first visible position. For example, position 12 with row 10 first on screen is
				// child 2.
				View row = listView.getChildAt(focusedPosition - listView.getFirstVisiblePosition());
				if (!DeviceInfo.getInstance().isSupportedPhone() && row != null) {
					((TextView) row.findViewById(R.id.person_name)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
				}

			}

			@Override

			public void onNothingSelected(AdapterView<?> arg0) {

				CallNumberHelper.getInstance().loadDefaultNumber();

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.d("PersonFragment", "onScroll first Item " + firstVisibleItem + " totalItemCount " + totalItemCount + " personList size " + personList.size());
				// The pinned header is managed only for lists with more than five contacts.
				if (personList.size() > 5) {
					if (titleLayout.getVisibility() == View.GONE) {
						// The header is made visible here only on layouts without the split line
						// view.
						if (splitLine == null)
							titleLayout.setVisibility(View.VISIBLE);
					}
					int currentCatalogChar = getCatalogChar(firstVisibleItem);
					int nextTitleChar = getCatalogChar(firstVisibleItem + 1);
					int nextCatalogPosition = findCatalogPosition(nextTitleChar);

					// Whenever a new row reaches the top, the margin is reset and the header shows
					// the letter of the first entry in the top row's group.
					if (firstVisibleItem != lastFirstVisible) {
						ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
						mLayoutParams.topMargin = 0;
						titleLayout.setLayoutParams(mLayoutParams);
						titleCatalog.setText(personList.get(findCatalogPosition(currentCatalogChar)).getDescription());
					}

					// When the next row starts a new letter, the header is pushed up as that row's
					// boundary rises. For example, a header 40 px tall and a top row ending at 25
					// px give topMargin 25 - 40 = -15.
					if (nextCatalogPosition == firstVisibleItem + 1) {
						View childView = listView.getChildAt(0);
						if (childView != null) {
							int titleHeight = titleLayout.getHeight();
							int bottom = childView.getBottom();
							ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
							if (bottom < titleHeight) {
								float pushedDistance = bottom - titleHeight;
								mLayoutParams.topMargin = (int) pushedDistance;
								titleLayout.setLayoutParams(mLayoutParams);
							} else {
								if (mLayoutParams.topMargin != 0) {
									mLayoutParams.topMargin = 0;
									titleLayout.setLayoutParams(mLayoutParams);
								}
							}
						}
					}
					lastFirstVisible = firstVisibleItem;
				}
			}
		});

		sideBar = (SideBar) rootView.findViewById(R.id.sidebar);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {

				if (adapter != null) {
					// The touched letter is mapped to the adapter's first row in that section. A
					// result of -1 means no contact has that letter, so the list does not move.
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						listView.setSelection(position);
					}
				} else {
					Log.e("PersonFragment", "mAdatper is NULL !!!");
				}

			}

		});

		if (DeviceInfo.getInstance().isSupportedPhone()) {
			frameLayout = rootView.findViewById(R.id.person_fragment_frameLayout);
			frameLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!clickLocked) {
					}
				}

			});
		}

		// A newly built view starts with no tracked focus and requests the focus reset on the next
		// resume.
		focusedPosition = -1;
		needFocusReset = true;
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// On E68/Q91 devices, leaving while the add entry has focus makes the next resume put
		// focus back on it.
		if (DeviceInfo.getInstance().isE68OrQ91()) {
			if (addContactLayout.isFocused()) {
				needFocusReset = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("PersonFragment", "onResume");
		loadPersons();
		if (needFocusReset && DeviceInfo.getInstance().isE68OrQ91()) {
			// Making the list unfocusable stops it from taking focus ahead of the add entry.
			// DPAD_DOWN in handleKeyDown makes it focusable again.
			listView.setFocusable(false);
			addContactLayout.requestFocus();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Mode flags come from the host activity's intent, so this fragment reads them from its
		// host instead of from fragment arguments.
		context = getActivity();
		pinyinHelper = ContactIndex.getInstance();
		nameComparator = new ContactComparator();
		dataProvider = new ContactsDao(context);
		updateMode = getActivity().getIntent().getBooleanExtra(" update", false);
		number = getActivity().getIntent().getStringExtra("number");
		forwardMode = getActivity().getIntent().getBooleanExtra("forward", false);
		messageId = getActivity().getIntent().getIntExtra("message_id", -1);

		Log.d("PersonFragment", " oncreate mForward" + forwardMode + "mNumber=" + number + "mMessageID=" + messageId + "mUpdate=" + updateMode);

		Log.d("PersonFragment", " now is forward state");
	}

	@Override
	public void onDelete(int position) {
		confirmDelete(position);
	}

	public void setForwardMode(boolean forward) {
		forwardMode = forward;

	}

	/**
	 * Builds a fresh dialog on each long press. Its content view is set after show() so the
	 * dialog's own layout does not replace it. The forward entry is hidden, which leaves delete as
	 * the only action.
	 */
	private void showLongClickMenu(final int position) {
		Log.d("PersonFragment", "showDialog(): mDialog==null");
		longClickDialog = new AlertDialog.Builder(getActivity()).create();

		longClickDialog.show();

		longClickDialog.getWindow().setContentView(R.layout.threads_long_click_dialog_view);
		TextView forwardTv = (TextView) longClickDialog.getWindow().findViewById(R.id.switch_group_tv_id);
		forwardTv.setVisibility(View.GONE);

		TextView deleteThreadTv = (TextView) longClickDialog.getWindow().findViewById(R.id.delete_tv_id);

		deleteThreadTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDelete(position);
				longClickDialog.dismiss();
			}
		});
	}

	/**
	 * On confirm, the contact at the position is read from the adapter and deleted by its
	 * lastModified value, which holds the record id.
	 */
	private void confirmDelete(final int position) {
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.common_is_delete) + "?").setCancelable(true) // set the dialog to be cancelable
				.setPositiveButton(getString(R.string.common_confirm), new DialogInterface.OnClickListener() { // set the confirm button
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AvatarInfo delPerson = adapter.getContact(position);
						deletePerson(delPerson.getLastModified(), position);
					}
				}).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() { // set the cancel button
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// no operation, only close the dialog
					}
				}).create().// create the dialog
				show();// show the dialog
	}

	public void setMessageId(int id) {
		messageId = id;
	}

	/**
	 * Sends the chosen contact's number back to the messages list with the forward flag, number
	 * type 2 and the message id. Forward mode is then cleared and the host activity closed, so
	 * only one forward happens per pick.
	 */
	protected void forwardPerson(AvatarInfo person) {

		Intent intent = new Intent();
		intent.putExtra("number", person.getUrl());
		intent.setAction("com.minotia.messages.list");

		intent.putExtra("forward", forwardMode);
		intent.putExtra("number_type", 2);
		intent.putExtra("message_id", messageId);
		Log.d("PersonFragment", " setResult forward " + forwardMode);
		startActivity(intent);
		forwardMode = false;
		getActivity().finish();
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		// Returns true only when a call was placed. A digit key opens the filter screen but still
		// returns false, so the host may handle the key as well.
		boolean ret = false;

		// Digit keys open the filter screen with the typed digit
		if (keyCode >= 7 && keyCode <= 16) {

			// Key codes 7..16 are KEYCODE_0..KEYCODE_9. The extra carries the digit as text.
			Intent intent = new Intent(getActivity(), FilterActivity.class);
			intent.putExtra("keycode_number", String.valueOf(event.getNumber()));
			getActivity().startActivity(intent);

		}

		// handle the situation while key call pressed.
		if (!DeviceInfo.getInstance().isYlT3() && keyCode == KeyEvent.KEYCODE_CALL && listView.isFocused() && focusedPosition != -1) {

			// The focused row is the last position reported by onItemSelected.
			AvatarInfo person = adapter.getContact(focusedPosition);
			if (person != null && !person.equals("")) {
				String number = person.getUrl();

				CallController2.getInstance().placeCall(number, 3, 0);
				ret = true;
			}

		}

		return ret;
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;
		// DEL is consumed whenever the branch applies, even if no row is selected and so no
		// deletion is offered.
		if (keyCode == KeyEvent.KEYCODE_DEL && listView.hasFocus()) {
			if (!DeviceInfo.getInstance().isSupportedPhone() || DeviceInfo.getInstance().isGm65()) {
				int selected = listView.getSelectedItemPosition();
				if (selected != AdapterView.INVALID_POSITION) {
					confirmDelete(selected);
				}
				ret = true;
			}
		} else if (DeviceInfo.getInstance().isE68OrQ91() && KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
			if (needFocusReset) {
				listView.setFocusable(true);
				needFocusReset = false;
			}
		}

		return ret;
	}

	@Override
	public void onItemClick2(int position) {
		Log.d("PersonFragment", " mForward= " + forwardMode + " is update " + updateMode);
		AvatarInfo person = adapter.getContact(position);
		Log.d("PersonFragment", "xb info.getNumber() :" + person.getUrl() + " info id " + person.getLastModified());

		if (forwardMode) {
			Log.d("PersonFragment", "mNumber = " + number);
			// Refuses to forward to the same number that the host intent passed in.
			if (number.equals(person.getUrl())) {

				CommonUtils.showToast(context, R.string.cannot_forward);
			} else {
				forwardPerson(person);
			}

		} else if (updateMode) {

			// The number from the host intent, not the tapped contact's number, goes to the edit
			// screen. The host then closes, so returning leaves the edit screen on top.
			editPerson(person.getLastModified(), number);
			getActivity().finish();
		} else {
			openDetails(person.getUrl(), person.getLastModified());
		}
	}

	/**
	 * Returns the first character of the entry's catalog letter as an int code, so it can be
	 * compared directly in findCatalogPosition.
	 */
	public int getCatalogChar(int position) {
		return personList.get(position).getDescription().charAt(0);
	}

	/**
	 * Linear scan for the first entry whose upper-cased catalog letter matches. It returns -1 when
	 * none does. Because the list is sorted, this is the start of that letter's group.
	 */
	public int findCatalogPosition(int catatlog) {
		for (int i = 0; i < personList.size(); i++) {
			if (personList.get(i).getDescription().toUpperCase().charAt(0) == catatlog) {
				return i;
			}
		}
		return -1;
	}
}
