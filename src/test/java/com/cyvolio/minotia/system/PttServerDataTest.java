package com.cyvolio.minotia.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.dataprovider.LteAddrBookReader;
import com.cyvolio.minotia.system.gbcode.GBCodeReceiver;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PermissionState;
import com.cyvolio.model.PubDefine;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PttServer;

/** Issue 5: what the PTT server sends reaches the app's store and listeners; the account requests reach the server. */
@RunWith(RobolectricTestRunner.class)
public class PttServerDataTest {
    private PttTestBed bed;
    private GotaSystem gota;
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        bed = new PttTestBed();
        gota = bed.gota;
        server = bed.server;
        server.accounts.get("10001").workGroup = null;
    }

    @After
    public void tearDown() {
        bed.close();
    }

    private void attach() throws Exception {
        gota.attach();
        assertEquals(0, ((PubDefine.Flags) bed.next(1).userObj).flagA);
    }

    private static List<String> groupNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (GroupContact g : GroupDataProvider.getInstance().getAllGroups()) {
            numbers.add(g.getNumber());
        }
        java.util.Collections.sort(numbers);
        return numbers;
    }

    @Test
    public void groupListIsStoredAndToldThenChangedByAnUpdate() throws Exception {
        gota.registerForReadGroupInfo(bed.handler, 2, null);
        gota.registerReadGroupInfoUpdated(bed.handler, 3, null);
        attach();
        PubDefine.GroupBook book = (PubDefine.GroupBook) bed.next(2).userObj;
        assertEquals(2, book.groups.size());
        assertEquals("1", bed.next(3).userObj);
        assertEquals(java.util.Arrays.asList("20001", "20002"), groupNumbers());
        server.sendGroupChange(server.groupsOf("10001").get(1), 2);
        bed.next(2);
        assertEquals(java.util.Arrays.asList("20001"), groupNumbers());
    }

    @Test
    public void addressBookIsStoredToldAndBroadcast() throws Exception {
        gota.registerForReadAddrBookInfo(bed.handler, 2, null);
        attach();
        PubDefine.AddrBook book = (PubDefine.AddrBook) bed.next(2).userObj;
        assertEquals(2, book.entries.size());
        List<PubDefine.AddrBookEntry> stored = LteAddrBookReader.readAllEntries(bed.ctx);
        assertEquals(2, stored.size());
        assertEquals("Dispatch Center", stored.get(0).name);
        PttTestBed.await("addrbook_updated", () -> bed.broadcastSent("com.minotia.action.addrbook_updated"));
    }

    @Test
    public void memberQueryComesBackWithTheMembersStatus() throws Exception {
        gota.registerForGroupMemberInfoResponse(bed.handler, 2, null);
        attach();
        gota.queryGroupMemberInfo("20001", 1, 0);
        AsyncResult ar = bed.next(2);
        assertEquals(0, ((Integer) ar.result).intValue());
        List<PubDefine.GroupMember> members = ((PubDefine.QueryResult) ar.userObj).getSortedMembers();
        assertEquals(3, members.size());
        assertEquals("10001", members.get(0).getNumber());
        assertEquals("Alice", members.get(0).getName());
        assertEquals(1, members.get(0).getStatus());
        assertEquals(2, members.get(1).getStatus());
    }

    @Test
    public void serversWorkGroupBecomesTheFastCallGroupAndSettingItReachesTheServer() throws Exception {
        server.accounts.get("10001").workGroup = "20002";
        attach();
        PttTestBed.await("work group from the server", () -> GroupDataProvider.getInstance().getFirstFastCall() != null
                && "20002".equals(GroupDataProvider.getInstance().getFirstFastCall().getNumber()));
        // set as the app sets it: its group update hands the work group to the server (and so it does after the login)
        GroupDataProvider.getInstance().setFastCallGroup("20001", 0);
        PttTestBed.await("work group at the server", () -> "20001".equals(server.registeredUser().workGroup));
    }

    @Test
    public void userInfoReachesTheSettingsAndPasswordChangeComesBack() throws Exception {
        gota.registerForUserInfoUpdateState(bed.handler, 2, null);
        attach();
        assertArrayEquals(new int[] {0, 0}, (int[]) bed.next(2).userObj);
        assertEquals("Alice", GotaSettings.getInstance().getUsername());
        assertEquals(30, PermissionState.getInstance().getGpsFrequency());
        gota.modifyUserPwd("wrong1", "abcdef");
        assertArrayEquals(new int[] {2, 1}, (int[]) bed.next(2).userObj);
        gota.modifyUserPwd("123456", "abcdef");
        assertArrayEquals(new int[] {2, 0}, (int[]) bed.next(2).userObj);
        assertEquals("abcdef", server.accounts.get("10001").password);
        server.accounts.get("10001").password = "123456";
        gota.modifyUserName("Ally");
        assertArrayEquals(new int[] {1, 0}, (int[]) bed.next(2).userObj);
        assertEquals("Ally", server.accounts.get("10001").name);
        server.accounts.get("10001").name = "Alice";
    }

    @Test
    public void alarmTextReachesItsListenersAndEmergencyAlarmReachesTheServer() throws Exception {
        gota.registerForAlarmMessageReceiver(bed.handler, 2, null);
        attach();
        server.sendAlarmText("Fire at gate 3");
        assertEquals("Fire at gate 3", bed.next(2).userObj);
        gota.startEmergAlarm("30001");
        PttTestBed.await("alarm at the server", () -> server.requested("startEmergAlarm|sip:30001@127.0.0.1:13001|null"));
    }

    private void syncGbCode(String code) {
        Intent sync = new Intent("com.beltetra.echat.info.deviceid.sync");
        sync.putExtra("type", 1);
        sync.putExtra("number", "10001");
        sync.putExtra("deviceid", code);
        bed.ctx.sendBroadcast(sync);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void gbCodeSyncIsStoredBeforeLoginAndSentWhenLoggedIn() throws Exception {
        GBCodeReceiver.addCallback(code -> { });
        syncGbCode("34010000001320000000");
        assertEquals("34010000001320000000", GotaSettings.getInstance().getGbCode());
        GBCodeReceiver.clearCallbacks();
        attach();
        syncGbCode("34010000001320000001");
        PttTestBed.await("GB code at the server", () -> "34010000001320000001".equals(server.registeredUser().gbCode));
        assertEquals("34010000001320000001", GotaSettings.getInstance().getGbCode());
    }
}
