package com.cyvolio.minotia.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.cyvolio.minotia.system.gather.GatherHistoryInfo;
import com.cyvolio.minotia.system.gather.GatherTaskInfo;
import com.cyvolio.minotia.system.signin.SignInInfo;
import com.cyvolio.model.AvatarInfo;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.ContactRecord;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.GroupMember;
import com.cyvolio.model.PubDefine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Issue 3 job 1: the providers over GoTaDb.db, through their helpers. */
@RunWith(RobolectricTestRunner.class)
public class DataProvidersTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        GotaSettings.getInstance().setStringSetting(40, "10001");
    }

    private boolean sent(String action) {
        for (android.content.Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void insertGroup(String number, String name) {
        ContentValues v = new ContentValues();
        v.put("Number", number);
        v.put("Name", name);
        resolver.insert(GroupProviderContract.Groups.groupsUri, v);
    }

    @Test
    public void groupsKeepOneFastGroupThatFollowsItsGroup() {
        insertGroup("100", "G1");
        insertGroup("200", "G2");
        GroupDataProvider groups = GroupDataProvider.getInstance();
        // the first group inserted becomes the fast group; the provider fills the defaults
        assertEquals("100", groups.getFirstFastCall().getNumber());
        assertEquals("G1", groups.getFirstFastCall().getName());
        Cursor row = resolver.query(GroupProviderContract.Groups.groupsUri, new String[]{"Scan_Priority"}, "Number='200'", null, null);
        row.moveToFirst();
        assertEquals(19, row.getInt(0));
        row.close();

        groups.setFastCallGroup("200", 1);
        assertEquals(1, groups.getFastCalls().size());
        assertEquals("200", groups.getFirstFastCall().getNumber());
        assertTrue(sent("com.minotia.action.group_updated"));

        resolver.delete(GroupProviderContract.Groups.groupsUri, "Number=?", new String[]{"200"});
        assertNull(groups.getFirstFastCall());
        assertEquals(1, groups.getAllGroups().size());
    }

    @Test
    public void addressBookIsTheServersListForTheCurrentUser() {
        PubDefine.AddrBook book = new PubDefine.AddrBook();
        book.entries.add(new PubDefine.AddrBookEntry("1", "Dispatcher A", "900", "460001", "", "", "2"));
        book.entries.add(new PubDefine.AddrBookEntry("1", "Dispatcher B", "901", "460002", "", "", "2"));
        book.entryCount = 2;
        LteAddrBookReader.replaceAddrBook(app, book);
        book.entries.remove(0);
        book.entryCount = 1;
        LteAddrBookReader.replaceAddrBook(app, book);

        ArrayList<ContactRecord> all = AddrBookHelper.getInstance().getAllAddrBooks();
        assertEquals(1, all.size());
        assertEquals("901", all.get(0).getNumber());
        assertEquals("10001", all.get(0).getUserNumber());
        assertFalse(AddrBookHelper.getInstance().isAddrBookExist("900"));
        assertEquals("Dispatcher B", LteAddrBookReader.readAllEntries(app).get(0).name);
    }

    @Test
    public void callLogRowPerCallWithItsDirection() {
        CallRecord2 call = new CallRecord2();
        call.callNum = "300";
        call.callDirection = 1;
        call.duration = 12;
        call.saveCallLog(false, app);
        call.saveCallLog(true, app);

        CallLogHelper log = new CallLogHelper(app);
        assertEquals(2, log.getCallCount(PubDefine.CallFilter.ALL));
        assertEquals(1, log.getCallCount(PubDefine.CallFilter.MISSED));
        assertEquals(1, log.getCallCount(PubDefine.CallFilter.INCOMING));
        // the missed-call list is served and typed like the others
        Cursor missed = resolver.query(CallLogContract.CallLogColumns.missCallUri, null, "Unread=1", null, null);
        assertEquals(1, missed.getCount());
        missed.close();
        assertEquals("vnd.android.cursor.dir/vnd.cyvolio.contacts",
                resolver.getType(CallLogContract.CallLogColumns.missCallUri));
    }

    private static GroupInfo person(String name, String number) {
        GroupMember phone = new GroupMember();
        phone.setName(number);
        ArrayList<GroupMember> phones = new ArrayList<GroupMember>();
        phones.add(phone);
        GroupInfo p = new GroupInfo();
        p.setName(name);
        p.setMembers(phones);
        return p;
    }

    @Test
    public void contactsOfTheUserSortedByPinyinAndDeletedWithTheirNumbers() {
        ContactsDao contacts = new ContactsDao(app);
        contacts.savePerson(person("Zoe", "13800000002"));
        contacts.savePerson(person("Adam", "13800000001"));
        contacts.savePerson(person("\u674e\u56db", "13800000003")); // Li Si
        ArrayList<AvatarInfo> all = contacts.getAllPersons();
        assertEquals(3, all.size());
        assertEquals("Adam", all.get(0).getPath());
        assertEquals("13800000001", all.get(0).getUrl());
        assertEquals("13800000003", all.get(1).getUrl());

        GroupInfo zoe = contacts.findPersonByNumber("13800000002");
        assertEquals("Zoe", zoe.getName());
        assertTrue(contacts.hasPhoneNumber("13800000002"));
        contacts.deletePerson(zoe);
        assertFalse(contacts.hasPhoneNumber("13800000002"));
        Cursor raw = resolver.query(ContactsProviderContract.RawContacts.contentUri, null, null, null, null);
        assertEquals(2, raw.getCount());
        raw.close();
    }

    @Test
    public void settingsRowIsSeededOnceAndKeepsWrites() {
        GotaSettings settings = GotaSettings.getInstance();
        settings.setStringSetting(44, "127.0.0.1");
        settings.setPassword("secret1");
        assertEquals("127.0.0.1", settings.getMdsServerIp());
        assertEquals("secret1", settings.getPassword());
        assertEquals(2, settings.getScanType());
        assertEquals(5222, settings.getMmServerPort());
        Cursor c = resolver.query(SettingsContract.Settings2.contentUri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals("vnd.android.cursor.dir/vnd.cyvolio.contacts", resolver.getType(SettingsContract.Settings2.contentUri));
    }

    @Test
    public void settingsKeepTheirValuesWhenTheTableHoldsTwoRows() {
        GotaSettings settings = GotaSettings.getInstance();
        settings.setPassword("secret1");
        // a second row, as two first starts at once leave it
        resolver.insert(SettingsContract.Settings2.contentUri, new ContentValues());
        assertEquals("secret1", settings.getPassword());
        settings.setStringSetting(44, "127.0.0.1");
        new GotaSettings(app);
        assertEquals("secret1", settings.getPassword());
        assertEquals("10001", settings.getUserNumber());
        assertEquals("127.0.0.1", settings.getMdsServerIp());
        Cursor c = resolver.query(SettingsContract.Settings2.contentUri, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void signInRecordsOfOneDayKeepTheirPosition() {
        SignInInfo info = new SignInInfo();
        info.setMsgId("1");
        info.setDate(System.currentTimeMillis());
        info.setResult(0);
        info.setUser("10001");
        info.setLongitude(116.5);
        info.setLatitude(39.9);
        SignInRecordHelper.getInstance().insertRecord(info);

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ArrayList<SignInInfo> records = SignInRecordHelper.getInstance().queryOneDayRecords(today, "10001");
        assertEquals(1, records.size());
        assertEquals(116.5, records.get(0).getLongitude(), 0);
        assertEquals(39.9, records.get(0).getLatitude(), 0);
        assertTrue(SignInRecordHelper.getInstance().queryOneDayRecords("2000-01-01", "10001").isEmpty());
    }

    @Test
    public void gatherTasksAndHistory() {
        GatherTaskInfo task = new GatherTaskInfo();
        task.setDefenseId("d1");
        task.setDefenseName("Gate");
        task.setUserNumber("10001");
        GatherTaskHelper.getInstance().addGatherTask(task);
        assertTrue(GatherTaskHelper.getInstance().hasGatherTask("d1"));
        assertEquals("Gate", GatherTaskHelper.getInstance().findGatherTasksByUserNumber("10001").get(0).getDefenseName());
        GatherTaskHelper.getInstance().deleteGatherTasksByDefenseId("d1");
        assertFalse(GatherTaskHelper.getInstance().hasGatherTask("d1"));

        GatherHistoryInfo history = new GatherHistoryInfo();
        history.setResId("r1");
        history.setLocName("North gate");
        history.userNumber = "10001";
        GatherHistoryHelper.getInstance().addHistory(history);
        assertEquals("North gate", GatherHistoryHelper.getInstance().getHistoryByResId("r1").get(0).getLocName());
        assertEquals(1, GatherHistoryHelper.getInstance().getHistoryByUserNumber("10001").size());
    }
}
