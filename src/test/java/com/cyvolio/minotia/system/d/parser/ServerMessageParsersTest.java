package com.cyvolio.minotia.system.d.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.PubDefine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules of the parsers the server's group, address-book, member and alarm messages go through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerMessageParsersTest {

    @Before
    public void setUp() {
        GotaSystem.setGloablContext(RuntimeEnvironment.getApplication());
    }

    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String group(String gid, String gmdn, String name, int opr) {
        return "<GrpInfo><GID>" + gid + "</GID><GMDN>" + gmdn + "</GMDN><GroupName>" + name
                + "</GroupName><GrpProperty>33</GrpProperty><OprMode>" + opr + "</OprMode></GrpInfo>";
    }

    @Test
    public void groupPagesAddReplaceAndRemove() throws Exception {
        PubDefine.GroupBook book = new PubDefine.GroupBook();
        assertFalse(ContactsParser.parseGroups(xml("<GrpInfoList Num=\"2\"><Currentpage>1</Currentpage><Totalpage>2</Totalpage>"
                + group("1", "20001", "A", 1) + group("2", "20002", "B", 1) + "</GrpInfoList>"), book));
        assertTrue(ContactsParser.parseGroups(xml("<GrpInfoList Num=\"2\"><Currentpage>2</Currentpage><Totalpage>2</Totalpage>"
                + group("1", "20001", "A2", 3) + group("2", "20002", "B", 2) + "</GrpInfoList>"), book));
        assertEquals(1, book.groups.size());
        assertEquals(1, book.count);
        assertEquals("A2", book.groups.get(0).groupName);
        assertEquals(2, book.groups.get(0).groupType);
    }

    @Test
    public void emptyGroupListChangesNothing() throws Exception {
        PubDefine.GroupBook book = new PubDefine.GroupBook();
        assertTrue(ContactsParser.parseGroups(xml("<GrpInfoList Num=\"0\">" + group("1", "20001", "A", 1) + "</GrpInfoList>"), book));
        assertEquals(0, book.groups.size());
    }

    @Test
    public void contactsAddThenRemoveByNumber() throws Exception {
        PubDefine.AddrBook book = new PubDefine.AddrBook();
        ContactsParser.parseContacts(xml("<ContactList Num=\"2\"><Contact><MDN>30001</MDN><SubscriberName>D1</SubscriberName>"
                + "<OprMode>1</OprMode></Contact><Contact><MDN>30002</MDN><SubscriberName>D2</SubscriberName><OprMode>1</OprMode>"
                + "</Contact></ContactList>"), book);
        ContactsParser.parseContacts(xml("<ContactList Num=\"1\"><Contact><MDN>30001</MDN><OprMode>2</OprMode></Contact></ContactList>"), book);
        assertEquals(1, book.entries.size());
        assertEquals(1, book.entryCount);
        assertEquals("30002", book.entries.get(0).number);
        assertEquals("D2", book.entries.get(0).name);
    }

    @Test
    public void membersWithNamesAndStatusLastPage() {
        PubDefine.QueryResult r = new PubDefine.QueryResult();
        assertEquals(0, GroupMemberParser.parseGroupMembers("2;1/1;20001;Alice:10001:1:1;:10002:2", 1, r));
        assertEquals(2, r.getSortedMembers().size());
        assertEquals("20001", r.getVersion());
        PubDefine.GroupMember first = r.getSortedMembers().get(0);
        assertEquals("10001", first.getNumber());
        assertEquals("Alice", first.getName());
        assertEquals(1, first.getStatus());
        assertEquals("10002", r.getSortedMembers().get(1).getName());
    }

    @Test
    public void membersOfAnEarlierPageOrMalformedAreNotTheEnd() {
        PubDefine.QueryResult r = new PubDefine.QueryResult();
        assertEquals(-1, GroupMemberParser.parseGroupMembers("1;1/2;20001;10001:1", 2, r));
        assertEquals(1, r.getSortedMembers().size());
        assertEquals(-1, GroupMemberParser.parseGroupMembers("x;1/1;g;a:1", 2, r));
        assertEquals(-1, GroupMemberParser.parseGroupMembers("no separators", 2, r));
    }

    @Test
    public void alarmTextIsTheContent() throws Exception {
        assertEquals("Fire at gate 3", AlarmMessageParser.parse(xml("<Alarm><Content>Fire at gate 3</Content></Alarm>")));
    }
}
