package com.cyvolio.minotia.system.d.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvolio.model.PubDefine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the parsers the server's group, address-book, member and alarm messages go through. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessageParsersTest {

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

    private static String contact(String mdn, String name, int opr) {
        return "<Contact><FleetNum>1</FleetNum><MDN>" + mdn + "</MDN><IMSI>4600" + mdn + "</IMSI><SubscriberName>" + name
                + "</SubscriberName><OprMode>" + opr + "</OprMode></Contact>";
    }

    @Test
    public void contactsAddThenRemoveByNumber() throws Exception {
        PubDefine.AddrBook book = new PubDefine.AddrBook();
        ContactsParser.parseContacts(xml("<ContactList Num=\"2\">" + contact("30001", "D1", 1) + contact("30002", "D2", 1)
                + "</ContactList>"), book);
        ContactsParser.parseContacts(xml("<ContactList Num=\"1\"><Contact><MDN>30001</MDN><OprMode>2</OprMode></Contact></ContactList>"), book);
        assertEquals(1, book.entries.size());
        assertEquals(1, book.entryCount);
        assertEquals("30002", book.entries.get(0).number);
        assertEquals("D2", book.entries.get(0).name);
    }

    @Test
    public void membersWithNamesAndStatusLastPage() {
        PubDefine.QueryResult r = new PubDefine.QueryResult();
        assertEquals(0, GroupMemberParser.parseGroupMembers("2;1/1;20001;Alice:10001:1:3401;:10002:2", 1, r));
        assertEquals(2, r.getSortedMembers().size());
        assertEquals("20001", r.getVersion());
        PubDefine.GroupMember first = r.getSortedMembers().get(0);
        assertEquals("10001", first.getNumber());
        assertEquals("Alice", first.getName());
        assertEquals(1, first.getStatus());
        assertEquals("3401", first.getGbCode());
        assertEquals("10002", r.getSortedMembers().get(1).getName());
    }

    @Test
    public void memberWithAnEmptyStatusTakesNoOtherValue() {
        PubDefine.QueryResult r = new PubDefine.QueryResult();
        assertEquals(0, GroupMemberParser.parseGroupMembers("3;1/1;20001;Alice:10001:1;Bob:10002:;Carol:10003:3", 1, r));
        assertEquals(3, r.getSortedMembers().size());
        PubDefine.GroupMember bob = null;
        for (PubDefine.GroupMember m : r.getSortedMembers()) {
            if ("10002".equals(m.getNumber())) {
                bob = m;
            }
        }
        assertEquals("Bob", bob.getName());
        assertEquals(0, bob.getStatus());
    }

    @Test
    public void membersOfAnEarlierPageOrMalformedAreNotTheEnd() {
        PubDefine.QueryResult r = new PubDefine.QueryResult();
        assertEquals(-1, GroupMemberParser.parseGroupMembers("1;1/2;20001;10001:1", 2, r));
        assertEquals(1, r.getSortedMembers().size());
        assertEquals(-1, GroupMemberParser.parseGroupMembers("no separators", 2, r));
    }

    @Test
    public void alarmTextIsTheContentAndNoContentIsNoAlarm() throws Exception {
        assertEquals("Fire at gate 3", AlarmMessageParser.parse(xml("<Alarm><Content>Fire at gate 3</Content></Alarm>")));
        assertEquals(null, AlarmMessageParser.parse(xml("<Alarm><Level>1</Level></Alarm>")));
    }
}
