/*
 * Reads and writes contacts through a content provider with three tables: a contact row (name,
 * photo, account fields, sort key, owning user number), its phone rows keyed by contact_id, and a
 * joined view used for lookups and lists. Writes go through insertPerson and updatePerson, which
 * store the contact row first and then its phone rows under the new or existing id. Reads turn
 * cursor rows into AvatarInfo or GroupInfo objects, decoding photo blobs into bitmaps and loading
 * phone lists through queryPhones. The current user number from GotaSettings scopes saves, full
 * listings and number checks.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.model.AvatarInfo;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.GroupMember;
import com.cyvolio.bluetooth.storage.PinyinHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactsDao {
    /**
     * Left null when the constructor gets a null Context.
     */
    private ContentResolver resolver;
    private Context context;

    public ContactsDao(Context context) {
        this.context = context;
        if (this.context != null) {
            this.resolver = this.context.getContentResolver();
        }
    }

    /**
     * Returns an escaped SQL string literal for a LIKE clause, or "" for null or empty input. With
     * isStart true each character is preceded by %, so the characters only have to appear in order
     * with anything between them: "138" gives '%1%3%8%'. With isStart false the text must appear
     * as one run: "138" gives '%138%'.
     */
    private String buildLikePattern(String seq, boolean isStart) {
        String ret = "";

        if ((seq != null) && (!seq.isEmpty())) {

            StringBuffer buffer = new StringBuffer("");

            char[] chs = seq.toCharArray();
            for (int i = 0; i < chs.length; i++) {
                buffer.append("%").append(chs[i]);
            }

            if (isStart)
                ret = DatabaseUtils.sqlEscapeString(buffer.toString() + "%");
            else
                ret = DatabaseUtils.sqlEscapeString("%" + seq + "%");
        }

        return ret;
    }

    /**
     * Drains and closes the view cursor, turning each row into an AvatarInfo; a null cursor gives
     * an empty list. The AvatarInfo fields are reused as follows: description holds the sort key,
     * lastModified the contact id, path the name, url the phone number, type the phone type,
     * subtitle and extra the account name and type, and thumbUrl the owning user number.
     */
    private ArrayList<AvatarInfo> readPersons(Cursor cursor, String condition) {
        Log.d("xb", "getRawPersonList");
        ArrayList<AvatarInfo> persons = new ArrayList<>();
        Bitmap bt;
        boolean append = true;
        if (cursor != null) {
            Log.d("xb", "cursor != null,size=" + cursor.getCount());
            while (cursor.moveToNext()) {
                Log.d("xb", "moveToNext");
                append = true;
                AvatarInfo person = new AvatarInfo();
                long id = cursor.getLong(cursor.getColumnIndex("contact_id"));
                String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                Log.d("xb", "contactid:" + id);
                Log.d("xb", "contactName:" + name);

                // Local search
                if (condition != null) {
                    if ((condition != null) && (isAlphabetic(condition))) {
                        String pinyin = PinyinHelper.toPinyin(name).toLowerCase();
                        String c = condition.toLowerCase();
                        if (!pinyin.contains(c))
                            append = false;
                    }
                }

                if (append) {
                    String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                    String accountType = cursor.getString(cursor.getColumnIndex("account_type"));
                    String phone = cursor.getString(cursor.getColumnIndex("phone_number"));
                    int type = cursor.getInt(cursor.getColumnIndex("phone_type"));
                    String user_number = cursor.getString(cursor.getColumnIndex("user_number"));
                    bt = null;
                    Log.d("xb", "accountName:" + accountName + " accountType:" + accountType
                            + " phoneNumber:" + phone + " phoneType:" + type+" userNumber:"+user_number);
                    byte[] bytes = cursor.getBlob(cursor
                            .getColumnIndex("photo"));

                    // A null blob leaves the image null, and a blob that BitmapFactory cannot
                    // decode also yields null.
                    if (bytes != null) {
                        bt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }

                    String sortKey = cursor.getString(cursor
                            .getColumnIndex("sort_key"));


                    person.setDescription(sortKey);
                    Log.d("xb","userNumber="+user_number);
                    person.setLastModified(id);
                    person.setPath(name);
                    person.setUrl(phone);
                    person.setType(type);
                    person.setSubtitle(accountName);
                    person.setExtra(accountType);
                    person.setThumbUrl(user_number);
                    person.setImage(bt);

                    persons.add(person);
                }
            }
            cursor.close();
        }
        // A list of zero or one row needs no ordering. Longer lists are sorted by the sort key
        // stored in description.
        if (persons.size() > 1)
            return sortByName(persons, persons.size());
        else
            return persons;
    }

    /**
     * sort function
     */
    private ArrayList<AvatarInfo> sortByName(ArrayList<AvatarInfo> contactslist, int len) {
        ArrayList<AvatarInfo> resultlist = new ArrayList<AvatarInfo>();
        // Bubble sort over two parallel arrays: Key holds the lowercased sort keys and index holds
        // the matching positions in the input. Only these arrays move, and the result list is
        // rebuilt from index at the end. For keys "li","an","wu", the first pass swaps li and an,
        // then leaves li before wu, giving index 1,0,2. Keys come from getDescription, so each
        // entry needs a non-null description, which readPersons sets from sort_key.
        int[] index = new int[len];
        String[] Key = new String[len];

        for (int i = 0; i < len; i++) {
            index[i] = i;
            Key[i] = contactslist.get(i).getDescription().toLowerCase();
        }

        int ii, jj;
        boolean need_sort = true;

        // Each pass carries the largest remaining key to the end, so the inner loop stops before
        // the slots already settled. A pass that makes no swap ends the sort.
        for (ii = 0; (ii < (len - 1)) && (need_sort); ii++) {
            need_sort = false;
            for (jj = 0; jj < ((len - 1) - ii); jj++) {
                if (Key[jj].compareTo(Key[jj + 1]) >= 0) {
                    int curidx = index[jj];
                    String curStr = Key[jj];
                    index[jj] = index[jj + 1];
                    Key[jj] = Key[jj + 1];
                    index[jj + 1] = curidx;
                    Key[jj + 1] = curStr;
                    need_sort = true;
                }
            }
        }

        for (ii = 0; ii < len; ii++) {
            resultlist.add(contactslist.get(index[ii]));
        }

        return resultlist;
    }

    /**
     * Loads every phone row of one contact as GroupMembers. Each member's name is the number with
     * dashes and spaces removed, and its role is the phone type; a null cursor gives an empty
     * list.
     */
    private ArrayList<GroupMember> queryPhones(long personId) {
        ArrayList<GroupMember> result = new ArrayList<GroupMember>();
        String selection = "contact_id" + " = " + personId;

        Cursor cursor = resolver.query(
                ContactsProviderContract.RawContacts.contentUri,
                null, selection, null, "contact_id"
                        + " " + "asc");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                GroupMember gm = new GroupMember();
                String number = cursor.getString(cursor
                        .getColumnIndex("phone_number"));
                int phoneType = cursor.getInt(cursor
                        .getColumnIndex("phone_type"));
                gm.setName(normalizeNumber(number));
                gm.setRole(phoneType);
                result.add(gm);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Inserts the contact row, writes the new id back into person, then inserts one phone row per
     * member under that id. With no avatar the stream stays empty, so photo becomes an empty byte
     * array. If the insert returns no URI, no phones are written but true is still returned. Any
     * exception returns false, possibly after some phone rows were already inserted.
     */
    private boolean insertPerson(GroupInfo person) {
        boolean result = true;
        try {
            ContentValues values = new ContentValues();
            Bitmap b = person.getAvatar();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (b != null) {
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            values.put("name", person.getName());
            if (stream != null)
                values.put("photo", stream.toByteArray());
            else
                values.put("photo", "");
            values.put("account_type", person.getOwnerPhone());
            values.put("account_name", person.getOwnerName());
            // The pinyin of the name becomes sort_key, which orders the view queries and
            // sortByName.
            values.put("sort_key", PinyinHelper.toPinyin(person.getName()));
            // Notice carries the owning user number that savePerson sets.
            values.put("user_number",person.getNotice());
            Uri uri = resolver.insert(ContactsProviderContract.Contacts.contentUri, values);

            if (uri != null) {
                long contactId = ContentUris.parseId(uri);
                person.setId(contactId);

                for (int i = 0; i < person.getMembers().size(); i++) {
                    ContentValues rawvals = new ContentValues();
                    rawvals.put("contact_id", person.getId());
                    rawvals.put("phone_number", person.getMembers().get(i).getName());
                    rawvals.put("phone_type", person.getMembers().get(i).getRole());

                    resolver.insert(ContactsProviderContract.RawContacts.contentUri, rawvals);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Rewrites the contact row matched by person's id, leaving its user_number untouched, then
     * replaces its phone rows by deleting all of them and inserting one per member. Unlike
     * insertPerson, a missing avatar stores photo as an empty string.
     */
    private boolean updatePerson(GroupInfo person) {
        boolean result = true;
        try {
            ContentValues values = new ContentValues();
            Bitmap b = person.getAvatar();


            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (b != null) {
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } else {
                stream = null;
            }
            values.put("name", person.getName());
            if (stream != null) {
                values.put("photo", stream.toByteArray());
            } else {
                values.put("photo", "");
            }

            values.put("account_type", person.getOwnerPhone());
            values.put("account_name", person.getOwnerName());
            values.put("sort_key", PinyinHelper.toPinyin(person.getName()));
            String delClause = "_id" + " = " + person.getId();
            int count = resolver.update(ContactsProviderContract.Contacts.contentUri, values, delClause, null);


            // Phones are touched only when the contact row was updated. Members are reinserted
            // only when the delete removed at least one old phone row.
            if (count > 0) {
                String selection = "contact_id" + " = " + person.getId();
                Log.i("updatePerson", "person=" + String.valueOf(person.getId()));

                count = resolver.delete(ContactsProviderContract.RawContacts.contentUri, selection, null);

                Log.i("updatePerson", "count=" + String.valueOf(count));

                if (count > 0) {
                    for (int i = 0; i < person.getMembers().size(); i++) {
                        ContentValues rawvals = new ContentValues();
                        rawvals.put("contact_id", person.getId());
                        rawvals.put("phone_number", person.getMembers().get(i).getName());
                        rawvals.put("phone_type", person.getMembers().get(i).getRole());

                        resolver.insert(ContactsProviderContract.RawContacts.contentUri, rawvals);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * True when the whole string is ASCII letters, including the empty string, since matches()
     * must cover all of it.
     */
    private boolean isAlphabetic(String name) {
        return name.matches("^[a-zA-Z]*");
    }

    /**
     * Removes every dash and space and then trims, so "138-0000 1234" gives "13800001234"; null
     * stays null.
     */
    private String normalizeNumber(String num) {
        String myCopy = num;

        if (myCopy != null) {
            myCopy = myCopy.replaceAll("-", "");
            myCopy = myCopy.replaceAll(" ", "");
        }

        return myCopy != null ? myCopy.trim() : null;
    }

    private Cursor queryContacts(String selection) {
        return resolver.query(
                ContactsProviderContract.Contacts.contentUri,
                null, selection, null, "_id" + " " + "asc");
    }

    /**
     * Rows come back ordered by sort_key; a null selection returns all rows.
     */
    private Cursor queryViewContacts(String selection) {
        Log.d("xb", "where:" + selection);
        return resolver.query(
                ContactsProviderContract.ViewContacts.contentUri,
                null, selection, null, "sort_key");
    }

    /**
     * Returns the contact with this _id, with its phones loaded by queryPhones, or null when no
     * row matches; only the first row is read. Account type goes into ownerPhone and account name
     * into ownerName, matching how insertPerson writes them.
     */
    public GroupInfo getPerson(long personId) {
        GroupInfo Person = null;
        String selection = "_id" + " = '" + personId + "'";
        Cursor cursor = queryContacts(selection);

        if ((cursor != null) && (cursor.moveToFirst())) {
            // 对联系人的一些基本信息进行读取
            Person = new GroupInfo();
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Bitmap bt = null;
            byte[] bytes = cursor.getBlob(cursor
                    .getColumnIndex("photo"));

            if (bytes != null) {
                bt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }

            String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
            String accountType = cursor.getString(cursor.getColumnIndex("account_type"));


            Person.setId(id);
            Person.setAvatar(bt);
            Person.setName(name);
            Person.setMembers(queryPhones(personId));

            Person.setOwnerName(accountName);
            Person.setOwnerPhone(accountType);


        }
        if (cursor != null)
            cursor.close();

        return Person;
    }


    /**
     * Drops the first matching prefix and then trims. "+86" is three characters long; "17951" and
     * "12593" are five. For example, "+86 13800001234" gives "13800001234". Null returns null.
     */
    public String stripCountryCode(String number) {
        String ret = null;

        if (number != null) {
            if (number.startsWith("+86"))
                ret = number.substring(3);
            else if (number.startsWith("17951"))
                ret = number.substring(5);
            else if (number.startsWith("12593"))
                ret = number.substring(5);
            else
                ret = number;

            ret = ret.trim();
        }

        return ret;
    }

    /**
     * Lists view rows owned by the current user number, or every row when that number is empty or
     * settings are unavailable. Rows are ordered by sort_key in the query and again by sortByName.
     */
    public ArrayList<AvatarInfo> getAllPersons() {
        String number = null;
        if (GotaSettings.getInstance() != null) {
            number = GotaSettings.getInstance().getUserNumber();
        }
        String where = null;
        if (!TextUtils.isEmpty(number)) {
            where = "user_number" + " = " + DatabaseUtils.sqlEscapeString(number);
        }
        Log.d("xb", "where" + where);
        Cursor cursor = queryViewContacts(where);
        Log.d("xb", "cursor:" + cursor);
        return readPersons(cursor, null);
    }


    /**
     * Stamps the current user number into notice, which insertPerson stores as user_number so
     * getAllPersons and hasPhoneNumber can filter by it. Without settings, the existing notice is
     * kept.
     */
    public boolean savePerson(GroupInfo person) {
        if (GotaSettings.getInstance() != null) {
            String number = GotaSettings.getInstance().getUserNumber();
            person.setNotice(number);
            Log.d("xb", "Usernumber" + GotaSettings.getInstance().getUserNumber());
        }
        return insertPerson(person);
    }

    public boolean updatePersonAccount(GroupInfo person, String newName, String newType) {
        return updatePerson(person);
    }

    /**
     * Looks the contact up first, so an unknown id returns 0 without deleting anything.
     */
    public int deletePersonById(long personId) {
        return deletePerson(getPerson(personId));
    }

    public int deletePerson(GroupInfo person) {
        if (person == null)
            return 0;

        String deleteClause = "_id" + "= '" + person.getId() + "'";
        // Deletes through the id URI with the id appended as the last path segment; the count
        // returned is whatever the provider reports.
        int count = resolver.delete(ContentUris.withAppendedId(ContactsProviderContract.Contacts.idContentUri, person.getId()), null, null);
        Log.i("deletePerson", "count=" + String.valueOf(count));

        return count;
    }

    /**
     * Finds the first contact, in sort_key order, with a phone equal to the number after prefixes,
     * dashes and spaces are stripped. The LIKE '%number%' query narrows the candidates, and an
     * exact compare then rejects partial hits: for "+86 12345", a stored "0012345" passes the LIKE
     * but stays "0012345" after normalizing, so it is skipped. Returns null for blank input, a
     * null cursor or no match; the cursor is closed in finally on every path.
     */
    public GroupInfo findPersonByNumber(String number) {
        if (number == null || number.trim().length() == 0)
            return null;

        ArrayList<GroupInfo> contactslist = new ArrayList<>();

        // Strip the prefix
        String myNumber = stripCountryCode(number);
        if ((myNumber == null) || (myNumber.trim().length() == 0))
            return null;

        // Prepare the where clause
        String selection = "phone_number" + " like " + buildLikePattern(myNumber, false);

        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsProviderContract.ViewContacts.contentUri, null, selection, null, "sort_key");

            // Read all the valid records and save them to a list
            GroupInfo gp = null;
            if (cursor != null) {
                long id;
                String name;
                String phone;
                String type;
                gp = null;
                while (cursor.moveToNext()) {
                    gp = new GroupInfo();
                    name = cursor.getString(cursor.getColumnIndex("contact_name"));
                    phone = cursor.getString(cursor.getColumnIndex("phone_number"));
                    if (!TextUtils.isEmpty(phone)) {
                        // Remove dashes and spaces
                        String phone_no_preffix = normalizeNumber(phone);
                        // myNumber already had its prefix removed, so a stored number that still
                        // carries such a prefix, like "+8612345", never equals it.
                        if (phone_no_preffix.equals(myNumber)) {
                            type = cursor.getString(cursor.getColumnIndex("phone_type"));
                            id = cursor.getLong(cursor.getColumnIndex("contact_id"));

                            Bitmap bt = null;
                            byte[] bytes = cursor.getBlob(cursor.getColumnIndex("photo"));

                            if (bytes != null) {
                                bt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            }

                            gp.setId(id);
                            gp.setName(name);
                            // Members are reloaded from the phone rows, so gp holds all of the
                            // contact's numbers, not just the one matched.
                            gp.setMembers(queryPhones(id));
                            gp.setAvatar(bt);

                            contactslist.add(gp);
                        }
                    }
                }
            } else {
                return null;
            }

            // If the list have valid items, return it
            if ((contactslist != null) && (contactslist.size() > 0)) {
                return contactslist.get(0);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Matches phone_number exactly, narrowed to the current user when a user number is known;
     * String.valueOf turns a null argument into the text "null". Unlike getAllPersons, an empty
     * user number still filters, matching only rows whose user_number is empty.
     */
    public boolean hasPhoneNumber(String phoneNumber) {
        String number = null;
        if (GotaSettings.getInstance() != null) {
            number = GotaSettings.getInstance().getUserNumber();
        }
        String where = "phone_number" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(phoneNumber));
        if (number != null) {
            where = where + " and " + "user_number" + " = " + DatabaseUtils.sqlEscapeString(number);
        }
        Cursor c = queryViewContacts(where);
        if (c != null) {
            int count = c.getCount();
            c.close();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

}
