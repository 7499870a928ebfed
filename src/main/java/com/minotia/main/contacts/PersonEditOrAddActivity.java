/*
 * Validates and saves a single contact, made of a name and one phone number, either as a new
 * record or as an edit of an existing one. The launching intent picks the mode ("flag_edit"),
 * pre-fills both fields and gives the record id. Pressing save hides the keyboard and runs
 * saveContact, which checks the input and then hands a GroupInfo to addPerson or updatePerson.
 * Each of those writes through ContactsDao on a background AsyncTask. On success it broadcasts a
 * CONTACT_CHANGE intent carrying the name and number, then closes the screen.
 */
package com.minotia.main.contacts;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.GroupMember;
import com.cyvolio.minotia.dataprovider.ContactsDao;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonEditOrAddActivity extends BaseActivity {

	private ContactsDao personProvider = null;
	private EditText nameEdit = null;
	private EditText numberEdit = null;
	private LinearLayout numberLayout = null;
	/**
	 * Rebuilt on every save that passes validation, so it always holds exactly one member, whose
	 * name field carries the normalized number.
	 */
	private GroupInfo person = null;
	/**
	 * Both originals come from the launching intent and may be null. Edit mode compares against
	 * them to skip unchanged saves and passes them unchanged to the DAO update.
	 */
	private String originalName = null;
	private String originalNumber = null;
	/**
	 * Read from "flag_edit" with a default of true, so an intent without that extra opens the add
	 * screen.
	 */
	private boolean addMode = true;
	/**
	 * Read from "flag_id" and defaults to -1. It is put on the record only in edit mode.
	 */
	private long contactId = -1;

	@Override
	public void onBackButtonClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Variant A is tested before the restricted-device check, so a device matching both gets
		// the x3 layout.
		if (DeviceInfo.getInstance().isVariantA()) {
			setContentView(R.layout.activity_person_edit_x3);
			setTitle(R.layout.title_person_activity_x3);
		} else if (DeviceInfo.getInstance().isRestrictedDevice()) {
			this.setTitle(R.layout.title_style_one_i6);
			this.setContentView(R.layout.activity_person_edit_i6);

		} else {
			this.setContentView(R.layout.activity_person_edit);
			this.setTitle(R.layout.title_person_activity);
		}

		this.personProvider = new ContactsDao(this);

		// Must run after setContentView, because initViews looks up views inside whichever layout
		// was chosen above.
		this.initViews();
	}

	private void initViews() {

		TextView rom_title = null;
		ImageButton imgbtn = null;
		// The title and back-button ids depend on the layout. Restricted devices use one pair,
		// while variant A and the default layout share the other.
		if (DeviceInfo.getInstance().isRestrictedDevice()) {
			rom_title = (TextView) findViewById(R.id.title_name);
			imgbtn = (ImageButton) findViewById(R.id.title_image);
		} else {
			rom_title = (TextView) findViewById(R.id.title);
			imgbtn = (ImageButton) findViewById(R.id.searche_back_image);

		}
		addMode = getIntent().getBooleanExtra("flag_edit", true);
		if (addMode) {
			rom_title.setText(R.string.add_contact);
		} else {
			rom_title.setText(R.string.edit_contact);
		}
		View.OnClickListener back = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
		imgbtn.setOnClickListener(back);

		nameEdit = (EditText) findViewById(R.id.edit_person_name);

		originalName = getIntent().getStringExtra("edit_name");
		Log.d("PersonEditOrAddActivity", "name: " + originalName);
		nameEdit.requestFocus();
		if (TextUtils.isEmpty(originalName)) {
			nameEdit.setText("");
		} else {
			this.nameEdit.setText(originalName);
			// Places the cursor after the pre-filled text, so typing appends to the name.
			this.nameEdit.setSelection(originalName.length());
		}

		this.numberEdit = (EditText) this.findViewById(R.id.edit_person_num);
		numberLayout = (LinearLayout) this.findViewById(R.id.person_num);
		if (addMode) {
			numberLayout.setVisibility(View.VISIBLE);
			numberLayout.setClickable(true);
			numberEdit.setFocusable(true);
			this.numberEdit.setClickable(true);
			this.numberEdit.setFocusableInTouchMode(true);
		} else {
			// In edit mode the number field cannot take focus or clicks, so the saved number stays
			// as passed in unless code changes it.
			numberLayout.setClickable(false);
			numberEdit.setFocusable(false);
			this.numberEdit.setClickable(false);
			this.numberEdit.setFocusableInTouchMode(false);
		}
		originalNumber = getIntent().getStringExtra("edit_number");
		Log.d("PersonEditOrAddActivity", "number: " + originalNumber);
		if (TextUtils.isEmpty(originalNumber)) {
			numberEdit.setText("");
		} else {
			this.numberEdit.setText(originalNumber);
			this.numberEdit.setSelection(originalNumber.length());
		}

		this.numberEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		contactId = getIntent().getLongExtra("flag_id", -1);

		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				saveContact();
			}
		});
	}

	/**
	 * Runs savePerson off the UI thread and reacts to its boolean on the UI thread.
	 */
	private void addPerson(final GroupInfo person) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				success = personProvider.savePerson(person);
				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					CommonUtils.showToast(PersonEditOrAddActivity.this, R.string.person_add_succeed);
					Intent intent = new Intent("intent.minotia.action.CONTACT_CHANGE");
					intent.putExtra("account_phonename", person.getName());
					// Member 0 is the only member, and its name holds the number.
					intent.putExtra("account_phonenumber", ((GroupMember) person.getMembers().get(0)).getName());
					sendBroadcast(intent);
					// The broadcast intent is reused as the activity result, so a caller waiting
					// for a result also gets the name and number.
					setResult(RESULT_OK, intent);

					finish();
				} else {
					CommonUtils.showToast(PersonEditOrAddActivity.this, R.string.person_add_failed);
				}
			}
		}.execute();
	}

	private void saveContact() {

		// Checks run in order: empty name, then a dash in the raw text with a non-digit normalized
		// number, then an empty number, then any non-digit number. For example, a name "Ann" with
		// number "12a" fails the "[0-9]+" match and shows the phone-type toast.
		String name = nameEdit.getText().toString().trim();
		String newNumber = numberEdit.getText().toString().trim();
		String realNumber = CommonUtils.normalizeNumber(newNumber);

		if (TextUtils.isEmpty(name)) {
			CommonUtils.showToast(this, R.string.person_name_is_empty);

		} else {
			Pattern pattern = Pattern.compile("[0-9]+");
			Matcher matcher = pattern.matcher(realNumber);

			if (numberEdit.getText().toString().trim().contains("-") && (!matcher.matches())) {
				CommonUtils.showToast(this, R.string.person_num_type_phone);
			} else if (TextUtils.isEmpty(realNumber)) {
				CommonUtils.showToast(this, R.string.person_num_is_empty);
			} else if (!matcher.matches()) {
				CommonUtils.showToast(this, R.string.person_num_type_phone);

			} else {
				Log.d("PersonEditOrAddActivity", "is not the only number in the contact: " + personProvider.hasPhoneNumber(realNumber) + "/nid" + contactId);

				// The duplicate check against stored numbers applies only in add mode, so an edit
				// may keep its own number. Private numbers are refused in both modes.
				if ((addMode && personProvider.hasPhoneNumber(realNumber)) || CommonUtils.isPrivateNumber(realNumber)) {

					CommonUtils.showToast(this, R.string.person_num_is_repeat);
				} else {
					person = new GroupInfo();
					person.setName(name);

					List<GroupMember> members = new ArrayList<GroupMember>();
					GroupMember member = new GroupMember();
					member.setName(realNumber);
					// Role 0 is set on the only member; this code assigns no other role.
					member.setRole(0);
					members.add(member);
					person.setMembers(members);
					if (addMode) {

						addPerson(person);
					} else {
						// The name comparison is case-sensitive. If nothing changed, the screen closes
						// without a database write. A null original never compares equal, so the
						// update runs.
						if (name.equals(originalName) && realNumber.equalsIgnoreCase(originalNumber)) {

							finish();
						} else {
							person.setId(contactId);
							updatePerson(person);
						}
					}
				}
			}
		}

	}

	/**
	 * Passes the original name and number together with the new record, so the DAO receives both
	 * the old and the new values.
	 */
	private void updatePerson(final GroupInfo person) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean updated = false;
				updated = personProvider.updatePersonAccount(person, originalName, originalNumber);
				return updated;
			}

			@Override
			protected void onPostExecute(Boolean updated) {
				if (updated) {
					CommonUtils.showToast(PersonEditOrAddActivity.this, R.string.person_update_succeed);
					Intent intent = new Intent("intent.minotia.action.CONTACT_CHANGE");
					intent.putExtra("account_phonename", person.getName());
					intent.putExtra("account_phonenumber", ((GroupMember) person.getMembers().get(0)).getName());
					PersonEditOrAddActivity.this.sendBroadcast(intent);
					// Raises the app-wide flag after a successful edit. Unlike the add path, no
					// activity result is set here.
					MinotiaApp.detailFlag = true;
					finish();
				} else {
					CommonUtils.showToast(PersonEditOrAddActivity.this, R.string.person_update_failed);
				}
			}
		}.execute();
	}

	/**
	 * Hides the soft keyboard against the window, number and name tokens in turn, then clears
	 * focus from both fields so neither keeps the cursor.
	 */
	private void hideKeyboard() {
		InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		methodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		methodManager.hideSoftInputFromWindow(numberEdit.getWindowToken(), 0);
		methodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		numberEdit.clearFocus();
		nameEdit.clearFocus();

	}

}
