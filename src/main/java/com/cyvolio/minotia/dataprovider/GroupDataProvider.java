/*
 * Reads and writes call groups and their fast-call entries through a content provider, turning
 * cursor rows into GroupContact and ContactBase objects. The constructor stores the context and
 * its ContentResolver in static fields, and the static query helpers rely on them, so an instance
 * must be built (normally through getInstance) before any lookup runs. Single-group lookups filter
 * with SQL text built from the caller's value, list queries choose their own sort order, and
 * fast-call rows are enriched with the matching group. getGroupInfoString folds every group's
 * number and name into one salted MD5 fingerprint.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PubDefine.ContactBase;
import com.cyvolio.minotia.system.GotaSystem;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

public class GroupDataProvider {
    /**
     * Static and shared by all instances: each constructor call replaces it, so the most recently
     * built instance decides which context every method uses.
     */
    private static Context context;
    private static GroupDataProvider instance;
    private ContentObserver observer;
    private static ContentObserver groupObserver;
    private static ContentObserver fastCallObserver;

    private static ContentResolver resolver;

    static {
        resolver = null;
        groupObserver = null;
        fastCallObserver = null;
    }

    public GroupDataProvider(Context context) {
        this.observer = null;
        GroupDataProvider.context = context;
        GroupDataProvider.resolver = context.getContentResolver();
    }

    /**
     * Maps a contact to the fast-call table columns; the contact's state is stored in the
     * "Service" column.
     */
    private static ContentValues buildValues(ContactBase contact) {
        ContentValues values = new ContentValues();
        values.put("SystemIndex", Integer.valueOf(contact.getSystemIndex()));
        values.put("Number", contact.getNumber());
        values.put("Service", Integer.valueOf(contact.getState()));
        return values;
    }

    /**
     * Reads columns by position: 0 owner id, 1 system index, 2 name, 3 group id, 4 number, 5 short
     * number, 6 group type, 8 scan, 9 scan priority; column 7 is not read. Text columns that fail
     * Integer.parseInt (including null) fall back to defaults, e.g. a scan priority of "x" gives
     * 19.
     */
    private static GroupContact readGroup(Cursor cursor) {
        GroupContact group = new GroupContact();
        try {
            group.setSystemIndex(Integer.parseInt(cursor.getString(1)));
        } catch (NumberFormatException e) {
            group.setSystemIndex(0);
        }
        group.setOwnerId(cursor.getInt(0));
        group.setName(cursor.getString(2));
        group.setNumber(cursor.getString(4));
        group.setGroupId(cursor.getString(3));
        group.setShortNumber(cursor.getString(5));
        group.setGroupType(cursor.getInt(6));
        try {
            group.setScan(Integer.parseInt(cursor.getString(8)));
        } catch (NumberFormatException e2) {
            Log.i("GroupHelper", e2.getMessage());
            group.setScan(0);
        }
        try {
            group.setScanPriority(Integer.parseInt(cursor.getString(9)));
        } catch (NumberFormatException e3) {
            Log.i("GroupHelper", e3.getMessage());
            group.setScanPriority(19);
        }
        return group;
    }

    /**
     * Builds the instance lazily from the global context; returns null while no instance exists
     * and that context is still null.
     */
    public static GroupDataProvider getInstance() {
        if (GroupDataProvider.instance == null && GotaSystem.getGlobalContext() != null) {
            GroupDataProvider.instance = new GroupDataProvider(GotaSystem.getGlobalContext());
        }
        return GroupDataProvider.instance;
    }

    /**
     * Rows come back newest first (_id desc); resolver must already be set, and query exceptions
     * propagate to the caller.
     */
    private static Cursor queryGroups(String selection) {
        Cursor cursor = resolver.query(GroupProviderContract.Groups.groupsUri, null, selection, null, "_id desc");
        return cursor;
    }

    /**
     * Column 1 is the system index (default 0), 2 the number, and 3 the state (default 1 when it
     * fails to parse).
     */
    private static ContactBase readFastCall(Cursor cursor) {
        ContactBase contact = new ContactBase();
        try {
            contact.setSystemIndex(Integer.parseInt(cursor.getString(1)));
        } catch (NumberFormatException e) {
            contact.setSystemIndex(0);
        }
        contact.setNumber(cursor.getString(2));
        try {
            contact.setState(Integer.parseInt(cursor.getString(3)));
        } catch (NumberFormatException e2) {
            contact.setState(1);
        }
        return contact;
    }

    /**
     * Returns null when no resolver has been set or when the query throws, so callers must check
     * for null.
     */
    private static Cursor queryFastCalls(String selection) {
        Cursor cur = null;
        if (resolver != null) {
            try {
                cur = resolver.query(GroupProviderContract.FastGroups.contentUri, null, selection, null, "_id desc");
            } catch (Exception e) {
                e.printStackTrace();
                if (cur != null) {
                    cur.close();
                    cur = null;
                }
            }
        }
        return cur;
    }

    // Lower-case hex MD5 of the UTF-8 bytes; null on failure.
    private static final String md5Hex(String data) {
        char[] hex = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] bytes = data.getBytes("UTF-8");
            // The digest is 16 bytes, so the result is always 32 hex characters when hashing
            // succeeds.
            MessageDigest md5 = MessageDigest.getInstance("md5");
            md5.update(bytes);
            byte[] digest = md5.digest();
            char[] chars = new char[(digest.length * 2)];
            int k = 0;
            for (byte b : digest) {
                // The mask drops the sign extension of negative bytes: byte 0xAB (-85) gives high
                // nibble 10 ('a') and low nibble 11 ('b').
                char c = hex[(b >> 4) & 15];
                // k advances by two per byte, so chars is filled exactly with no gap.
                int i = k + 1;
                chars[k] = c;
                k = i + 1;
                chars[i] = hex[b & 15];
            }
            return new String(chars);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes twice: the 32-character hex digest of src, with the fixed suffix appended, is hashed
     * again.
     */
    private static String digestWithSalt(String src) {
        return md5Hex(md5Hex(src) + "SALT_PLACEHOLDER");
    }

    /**
     * Returns 0 when no group matches the number.
     */
    public int getGroupType(String number) {
        int nReturn = 0;
        GroupContact group = getGroupByNumber(number);
        if (group != null) {
            return group.getGroupType();
        }
        Log.d("GroupHelper", "group is null");
        return nReturn;
    }

    /**
     * Doubling single quotes keeps the value inside the SQL string literal. The loop keeps only
     * the last row read; with the _id desc order from queryGroups, that is the matching row with
     * the lowest _id.
     */
    public GroupContact getGroupByNumber(CharSequence number) {
        GroupContact group = null;
        if (number != null) {
            Log.d("GroupHelper", "getGroupByNumber : group nuber is " + number);
            Cursor cursor = queryGroups("Number = '" + number.toString().replace("'", "''") + "'");
            Log.v("GroupHelper", "getGroupByNumber result cursor: " + cursor);
            while (cursor.moveToNext()) {
                group = readGroup(cursor);
            }
            cursor.close();
        } else {
            Log.d("GroupHelper", "getGroupByNumber : group nuber is null");
        }
        return group;
    }

    /**
     * Resolves a name only for call types 1 and 4; any other type returns null without querying.
     */
    public String getGroupName(String number, int callType) {
        if (callType != 1) {
            if (callType != 4) {
                return null;
            }
        }
        GroupContact group = getGroupByNumber(number);
        String name = null;
        if (group != null) {
            name = group.getName();
        }
        return name;
    }

    /**
     * The row is chosen by groupContact's owner id appended to groupUri; the group argument only
     * gates and logs the update. Returns false when group is null because nRv stays -1. When scan
     * is 1, setting 4 is set to "1" whether or not the update ran.
     */
    public boolean updateGroup(CharSequence group, GroupContact groupContact) {
        int nRv = -1;
        if (group != null) {
            Log.d("GroupHelper", "modifyGroup : target group name is " + group);
            group.toString().replace("'", "''");
            Uri updateUri = ContentUris.withAppendedId(GroupProviderContract.Groups.groupUri, (long) groupContact.getOwnerId());
            nRv = resolver.update(updateUri, groupContact.toContentValues(), null, null);
        } else {
            Log.d("GroupHelper", "modifyGroup : target group name is null");
        }
        if (groupContact.getScan() == 1) {
            GotaSettings.getInstance().setStringSetting(4, Integer.toString(1));
        }
        if (nRv >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Same lookup as getGroupByNumber but filters on the GroupId column, again keeping the
     * lowest-_id match.
     */
    public GroupContact getGroupById(CharSequence id) {
        GroupContact group = null;
        if (id != null) {
            Log.d("GroupHelper", "getGroupByNumber : group nuber is " + id);
            Cursor cursor = queryGroups("GroupId = '" + id.toString().replace("'", "''") + "'");
            Log.v("GroupHelper", "getGroupByNumber result cursor: " + cursor);
            while (cursor.moveToNext()) {
                group = readGroup(cursor);
            }
            cursor.close();
        } else {
            Log.d("GroupHelper", "getGroupByNumber : group id is null");
        }
        return group;
    }

    /**
     * Answers only for call type 4, and passes name to the number lookup, so it matches against
     * the Number column.
     */
    public String getGroupNumber(String name, int callType) {
        if (callType != 4) {
            return null;
        }
        GroupContact group = getGroupByNumber(name);
        String number = null;
        if (group != null) {
            number = group.getNumber();
        }
        return number;
    }

    /**
     * Does nothing while either the resolver or fastCallObserver is null.
     */
    public void unregisterObserver() {
        if (!(resolver == null || fastCallObserver == null)) {
            resolver.unregisterContentObserver(fastCallObserver);
        }
    }

    /**
     * Sorted by ascending Scan_Priority. Returns null if the query throws or yields no cursor, and
     * an empty list if there are no rows.
     */
    public ArrayList<GroupContact> getAllGroups() {
        Log.d("GroupHelper", "getAllGroups");
        ArrayList<GroupContact> sr = new ArrayList();
        Cursor cur = null;
        try {
            cur = resolver.query(GroupProviderContract.Groups.groupsUri, null, null, null, "Scan_Priority asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("GroupHelper", "cur:" + cur);
        if (cur == null) {
            return null;
        }
        while (cur.moveToNext()) {
            GroupContact group = readGroup(cur);
            if (group != null) {
                sr.add(group);
            }
        }
        cur.close();
        return sr;
    }

    /**
     * Substring match against either Number or Name, e.g. "12" matches the number "3124". A null
     * argument gives an empty list, but a null cursor gives null.
     */
    public ArrayList<GroupContact> findGroupsByNumber(CharSequence number) {
        ArrayList<GroupContact> sr = new ArrayList();
        if (number != null) {
            Log.d("GroupHelper", "findGroupsByNumber : group nuber is " + number);
            String num = number.toString().replace("'", "''");
            Cursor cur = queryGroups("Number like '%" + num + "%' OR " + "Name like '%" + num + "%'");
            if (cur == null) {
                return null;
            }
            while (cur.moveToNext()) {
                GroupContact group = readGroup(cur);
                if (group != null) {
                    sr.add(group);
                }
            }
            cur.close();
        } else {
            Log.d("GroupHelper", "findGroupsByNumber : group nuber is null");
        }
        return sr;
    }

    /**
     * An empty number only sends the group_updated broadcast. An unknown number is logged and
     * sends nothing. Otherwise a fast-call row is inserted with the group's system index and the
     * given state, then the broadcast is sent.
     */
    public void setFastCallGroup(String groupNumber, int state) {
        Log.e("GotaContactsProvider", "setFastCallGroup groupNumber=" + groupNumber);
        if (TextUtils.isEmpty(groupNumber)) {
            context.sendBroadcast(new Intent("com.minotia.action.group_updated"));
            return;
        }
        ContactBase contact = new ContactBase();
        GroupContact group = getGroupByNumber(groupNumber);
        if (group != null) {
            contact.setSystemIndex(group.getSystemIndex());
            contact.setNumber(groupNumber);
            contact.setState(state);
            resolver.insert(GroupProviderContract.FastGroups.contentUri, buildValues(contact));
            context.sendBroadcast(new Intent("com.minotia.action.group_updated"));
        } else {
            Log.e("GotaContactsProvider", "setFastCallGroup error:no that number>" + groupNumber);
        }
    }

    /**
     * Same as getAllGroups but ordered by Number ascending, which gives getGroupInfoString a
     * stable order.
     */
    public ArrayList<GroupContact> getGroupsSortedByNumber() {
        ArrayList<GroupContact> sr = new ArrayList();
        Cursor cur = null;
        try {
            cur = resolver.query(GroupProviderContract.Groups.groupsUri, null, null, null, "Number asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cur == null) {
            return null;
        }
        while (cur.moveToNext()) {
            GroupContact group = readGroup(cur);
            if (group != null) {
                sr.add(group);
            }
        }
        cur.close();
        return sr;
    }

    /**
     * Skips the write when no group matches or the type is unchanged. The number is passed as
     * updateGroup's first argument so its null check passes.
     */
    public void updateGroupType(String grpNumber, int newGroupType) {
        Log.d("GroupHelper", "updateGrpType");
        GroupContact grp = getGroupByNumber(grpNumber);
        if (grp == null || grp.getGroupType() == newGroupType) {
            Log.d("GroupHelper", "group is null");
            return;
        }
        grp.setGroupType(newGroupType);
        updateGroup(grpNumber, grp);
    }

    /**
     * Empties both the groups and fast-call tables; nothing happens before a resolver exists.
     */
    public void clearAll() {
        if (resolver != null) {
            resolver.delete(GroupProviderContract.Groups.groupsUri, null, null);
            resolver.delete(GroupProviderContract.FastGroups.contentUri, null, null);
        }
    }

    /**
     * Runs one extra group query per fast-call row to copy group details and the group id onto the
     * entry. Rows without a matching group are kept unenriched, and the method returns null when
     * queryFastCalls does.
     */
    public ArrayList<ContactBase> getFastCalls() {
        ArrayList<ContactBase> sr = new ArrayList();
        Cursor cur = queryFastCalls(null);
        if (cur == null) {
            return null;
        }
        while (cur.moveToNext()) {
            ContactBase fastCall = readFastCall(cur);
            if (fastCall != null) {
                GroupContact group = getGroupByNumber(fastCall.getNumber());
                if (group != null) {
                    fastCall.copyFrom(group);
                    fastCall.setGroupId(group.getGroupId());
                }
                sr.add(fastCall);
            }
        }
        cur.close();
        return sr;
    }

    /**
     * The first entry is the newest fast-call row, because queryFastCalls sorts by _id desc.
     */
    public ContactBase getFirstFastCall() {
        ArrayList<ContactBase> contacts = getFastCalls();
        if (contacts == null || contacts.size() <= 0) {
            return null;
        }
        return (ContactBase) contacts.get(0);
    }

    /**
     * Each group adds the 32-character salted digest of number+name in Number order, and the whole
     * concatenation is digested once more. For example, two groups give 64 characters that hash to
     * one 32-character value, so the result changes when any number or name changes. Returns null
     * when there are no groups.
     */
    public String getGroupInfoString() {
        Log.d("GroupHelper", "getGrpInfoStr");
        ArrayList<GroupContact> groups = getGroupsSortedByNumber();
        if (groups == null || groups.size() == 0) {
            Log.d("GroupHelper", "no group info");
            return null;
        }
        StringBuffer sb = new StringBuffer("");
        Iterator<GroupContact> iterator = groups.iterator();
        while (iterator.hasNext()) {
            GroupContact group = iterator.next();
            sb.append(digestWithSalt(group.getNumber() + group.getName()));
        }
        groups.clear();
        return digestWithSalt(sb.toString());
    }
}
