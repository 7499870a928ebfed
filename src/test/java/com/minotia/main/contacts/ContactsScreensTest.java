package com.minotia.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.minotia.LoginTest;
import com.minotia.R;
import com.minotia.main.call.CallController2;
import com.minotia.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PttServer;

/** Issue 9: the groups and contacts screens as the main screen opens them, on the PTT server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {

	private static ListView groupsTab(MainActivity main) {
		main.findViewById(R.id.contacts_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView groups = (ListView) main.findViewById(R.id.group_list);
		assertTrue(LoginTest.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2));
		return groups;
	}

	@Test
	public void aGroupOfferedToTheMenuBecomesTheWorkGroup() {
		MainActivity main = LoginTest.loggedInMainScreen();
		ListView groups = groupsTab(main);
		String offered = ((com.cyvolio.model.GroupContact) groups.getAdapter().getItem(1)).getNumber();
		// what the groups tab does with the selected row on a key-driven device
		main.setWorkGroupNumber(true, offered);
		main.onMenuItemClick(2);
		assertTrue(LoginTest.waitFor(() -> offered.equals(GroupDataProvider.getInstance().getFirstFastCall().getNumber())));
		assertTrue(LoginTest.waitFor(() -> PttServer.start().requests.toString().contains("setWorkGroupMDN|null|" + offered)));
		ListView shown = groupsTab(main);
		LoginTest.waitFor(() -> offered.equals(((com.cyvolio.model.GroupContact) shown.getAdapter().getItem(0)).getNumber()));
		assertEquals(offered, ((com.cyvolio.model.GroupContact) shown.getAdapter().getItem(0)).getNumber());
	}

	@Test
	public void dialPadTypesDigitsAndPlacesAPttCall() {
		MainActivity main = LoginTest.loggedInMainScreen();
		groupsTab(main);
		typeBob(main);
		assertEquals("10002", ((EditText) main.findViewById(R.id.digits)).getText().toString());
		// "more": a number that is no contact yet is offered for adding, then for updating
		PersonEditOrAddActivity add = moreEntry(main, R.id.add, R.id.update);
		((EditText) add.findViewById(R.id.edit_person_name)).setText("Bob");
		add.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.waitFor(() -> LoginTest.toastShown(R.string.person_add_succeed)));
		PersonEditOrAddActivity update = moreEntry(main, R.id.update, R.id.add);
		assertEquals("10002", ((EditText) update.findViewById(R.id.edit_person_num)).getText().toString());
		((EditText) update.findViewById(R.id.edit_person_name)).setText("Bobby");
		update.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.waitFor(() -> LoginTest.toastShown(R.string.person_update_succeed)));
		assertEquals("Bobby", new ContactsDao(main).findPersonByNumber("10002").getName());
		// a change of case alone is a change too
		PersonEditOrAddActivity recase = moreEntry(main, R.id.update, R.id.add);
		((EditText) recase.findViewById(R.id.edit_person_name)).setText("BOBBY");
		recase.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.waitFor(() -> {
			com.cyvolio.model.GroupInfo bobby = new ContactsDao(main).findPersonByNumber("10002");
			return bobby != null && "BOBBY".equals(bobby.getName());
		}));

		main.findViewById(R.id.ptt_keypad_image).performClick();
		assertTrue(LoginTest.waitFor(() -> new ArrayList<String>(PttServer.start().requests).contains("invite|10002|2")));
		CallController2.getInstance().endCall();
		assertTrue(LoginTest.waitFor(() -> !CallController2.getInstance().isCallActive()));
		// the next call may start only more than a second after the last one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// the duplex call to the typed number
		typeBob(main);
		main.findViewById(R.id.dial_image).performClick();
		assertTrue(LoginTest.waitFor(() -> new ArrayList<String>(PttServer.start().requests).contains("invite|10002|1")));
	}

	private static void typeBob(MainActivity main) {
		for (int id : new int[] {R.id.Button_1, R.id.Button_0, R.id.Button_0, R.id.Button_0, R.id.Button_2}) {
			main.findViewById(id).setPressed(true);
			main.findViewById(id).setPressed(false);
		}
	}

	/** Opens the dial pad's "more" dialog, checks which entry it offers and opens the contact editor through it. */
	private static PersonEditOrAddActivity moreEntry(MainActivity main, int shown, int hidden) {
		main.findViewById(R.id.more_Button).performClick();
		Window dialog = ShadowDialog.getLatestDialog().getWindow();
		assertEquals(View.GONE, dialog.findViewById(hidden).getVisibility());
		dialog.findViewById(shown).performClick();
		Intent editor = LoginTest.startedActivity();
		assertEquals(PersonEditOrAddActivity.class.getName(), editor.getComponent().getClassName());
		return Robolectric.buildActivity(PersonEditOrAddActivity.class, editor).setup().get();
	}

	@Test
	public void contactEditorAddsAndRefusesAsItSays() {
		LoginTest.loggedInMainScreen();
		Intent add = new Intent(RuntimeEnvironment.getApplication(), PersonEditOrAddActivity.class)
				.putExtra("flag_edit", true);
		PersonEditOrAddActivity editor = Robolectric.buildActivity(PersonEditOrAddActivity.class, add).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.edit_person_name);
		EditText number = (EditText) editor.findViewById(R.id.edit_person_num);
		number.setText("12345");
		editor.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.toastShown(R.string.person_name_is_empty));
		name.setText("Dan");
		number.setText("12a");
		editor.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.toastShown(R.string.person_num_type_phone));
		number.setText("12345");
		editor.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.waitFor(() -> LoginTest.toastShown(R.string.person_add_succeed)));
		assertTrue(new ContactsDao(editor).hasPhoneNumber("12345"));

		PersonEditOrAddActivity again = Robolectric.buildActivity(PersonEditOrAddActivity.class, add).setup().get();
		((EditText) again.findViewById(R.id.edit_person_name)).setText("Dan2");
		((EditText) again.findViewById(R.id.edit_person_num)).setText("12345");
		again.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.toastShown(R.string.person_num_is_repeat));
	}

	@Test
	public void dispatchersListTheServersAddressBook() {
		LoginTest.loggedInMainScreen();
		DispatcherActivity screen = Robolectric.buildActivity(DispatcherActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.dispatcher_list);
		assertTrue(LoginTest.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2));
		assertEquals("Dispatch Center", ((com.cyvolio.model.ContactRecord) list.getAdapter().getItem(0)).getName());
		assertEquals("Night Desk", ((com.cyvolio.model.ContactRecord) list.getAdapter().getItem(1)).getName());
	}

	@Test
	public void aClosedListHearsNoMoreOfTheServersUpdates() {
		LoginTest.loggedInMainScreen();
		closeReopenAndPush(DispatcherActivity.class, null, R.id.dispatcher_list, () -> PttServer.start().sendAddrBook());
		closeReopenAndPush(ContactsChooseActivity.class, new Intent("com.minotia.message.forward").putExtra("_id", 5),
				R.id.group_list, () -> PttServer.start().sendGroupList());
	}

	/** Closes the screen, opens it again and has the server push its list: only the open screen's list takes it. */
	private static void closeReopenAndPush(Class<? extends Activity> screen, Intent intent, int listId, Runnable push) {
		ActivityController<? extends Activity> closed = Robolectric.buildActivity(screen, intent);
		ListView old = (ListView) closed.setup().get().findViewById(listId);
		closed.pause().stop().destroy();
		ListView shown = (ListView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(listId);
		assertTrue(LoginTest.waitFor(() -> shown.getAdapter() != null
				&& shown.getAdapter().getCount() - shown.getHeaderViewsCount() - shown.getFooterViewsCount() == 2));
		boolean[] changed = new boolean[2];
		old.getAdapter().registerDataSetObserver(changeFlag(changed, 0));
		shown.getAdapter().registerDataSetObserver(changeFlag(changed, 1));
		push.run();
		assertTrue(LoginTest.waitFor(() -> changed[1]));
		assertFalse(changed[0]);
	}

	private static DataSetObserver changeFlag(boolean[] changed, int index) {
		return new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[index] = true;
			}
		};
	}

	@Test
	public void searchFindsGroupsAndDispatchersByName() {
		LoginTest.loggedInMainScreen();
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		EditText edit = (EditText) filter.findViewById(R.id.filter_edit);
		ListView list = (ListView) filter.findViewById(R.id.list);
		edit.setText("team");
		assertTrue(LoginTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		edit.setText("night");
		assertTrue(LoginTest.waitFor(() -> list.getAdapter().getCount() == 1));
	}

	@Test
	public void searchByFullPinyinMarksTheChineseName() {
		LoginTest.loggedInMainScreen();
		Intent add = new Intent(RuntimeEnvironment.getApplication(), PersonEditOrAddActivity.class).putExtra("flag_edit", true);
		PersonEditOrAddActivity editor = Robolectric.buildActivity(PersonEditOrAddActivity.class, add).setup().get();
		((EditText) editor.findViewById(R.id.edit_person_name)).setText("\u5f20\u4e09");
		((EditText) editor.findViewById(R.id.edit_person_num)).setText("12346");
		editor.findViewById(R.id.save).performClick();
		assertTrue(LoginTest.waitFor(() -> LoginTest.toastShown(R.string.person_add_succeed)));
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		ListView list = (ListView) filter.findViewById(R.id.list);
		((EditText) filter.findViewById(R.id.filter_edit)).setText("zhang");
		assertTrue(LoginTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		android.text.Spanned name = (android.text.Spanned) ((android.widget.TextView) list.getAdapter()
				.getView(0, null, list).findViewById(R.id.person_name)).getText();
		Object marked = name.getSpans(0, name.length(), android.text.style.ForegroundColorSpan.class)[0];
		assertEquals(1, name.getSpanEnd(marked));
		// a blank keeps its place: "desk" marks "Desk" of "Night Desk"
		((EditText) filter.findViewById(R.id.filter_edit)).setText("desk");
		assertTrue(LoginTest.waitFor(() -> list.getAdapter().getCount() > 0
				&& list.getAdapter().getView(0, null, list).findViewById(R.id.dispatcher_name) != null));
		name = (android.text.Spanned) ((android.widget.TextView) list.getAdapter()
				.getView(0, null, list).findViewById(R.id.dispatcher_name)).getText();
		marked = name.getSpans(0, name.length(), android.text.style.ForegroundColorSpan.class)[0];
		assertEquals(6, name.getSpanStart(marked));
		assertEquals(10, name.getSpanEnd(marked));
	}

	@Test
	public void groupMembersComeFromTheServerAndFilterAsYouType() {
		LoginTest.loggedInMainScreen();
		Intent intent = new Intent("com.echat.group.number.list").putExtra("keycode_number", "20001");
		GroupFilterActivity members = Robolectric.buildActivity(GroupFilterActivity.class, intent).setup().get();
		ListView list = (ListView) members.findViewById(R.id.list);
		// the group's members other than the user
		assertTrue(LoginTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		((EditText) members.findViewById(R.id.filter_edit)).setText("bob");
		assertTrue(LoginTest.waitFor(() -> list.getAdapter().getCount() == 1));
	}

	@Test
	public void forwardChooserHandsTheMessageToTheContactsList() {
		LoginTest.loggedInMainScreen();
		Intent forward = new Intent("com.minotia.message.forward").putExtra("_id", 5).putExtra("number", "10002");
		ContactsChooseActivity chooser = Robolectric.buildActivity(ContactsChooseActivity.class, forward).setup().get();
		chooser.findViewById(R.id.person_contacts_textview).performClick();
		Intent started = LoginTest.startedActivity();
		assertEquals(PersonActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("forward", false));
		assertEquals(5, started.getIntExtra("message_id", -1));
		assertTrue(chooser.isFinishing());
	}
}
