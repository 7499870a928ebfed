/*
 * Reads address book records from a content provider and turns each cursor row into a
 * ContactRecord. Every query goes through one static ContentResolver, which is set when an
 * instance is built, so getInstance must succeed before any lookup. Each lookup builds a
 * selection, runs it either through queryAddrBooks or directly, and parses the rows by column
 * position in parseAddrBook. getAddrBookInfoDigest folds all records of the configured user number
 * into one salted MD5 hex string using saltedMd5 and md5Hex.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.cyvolio.model.ContactRecord;
import com.cyvolio.minotia.system.GotaSystem;

import java.security.MessageDigest;
import java.util.ArrayList;

public class AddrBookHelper {

    /**
     * Static, so all callers share the resolver from the most recently built instance. It is null
     * until an instance exists.
     */
    private static ContentResolver resolver = null;
    private static AddrBookHelper instance = null;

    public AddrBookHelper(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Reads columns by position, not by name: 0 record index, 1 system index, 2 fleet id, 3 name,
     * 4 number, 5 IMSI, 6 short number, 7 user number, 8 user type. With a null projection, this
     * must match the provider's column order. It never returns null.
     */
    private static ContactRecord parseAddrBook(Cursor cur) {
        Log.d("GotaAddrBookHelper", "createSystemAddrBookFromCursor");
        ContactRecord addrBook = new ContactRecord();

        try {
            // A value that does not parse as an int, such as "abc", falls back to 0. A null value
            // also lands here, because Integer.parseInt(null) throws NumberFormatException.
            addrBook.setSystemIndex(Integer.parseInt(cur.getString(1)));
        } catch (NumberFormatException e) {
            addrBook.setSystemIndex(0);
        }

        addrBook.setRecordIndex(cur.getInt(0));
        addrBook.setFleetId(cur.getString(2));
        addrBook.setName(cur.getString(3));
        addrBook.setNumber(cur.getString(4));
        addrBook.setImsi(cur.getString(5));
        addrBook.setShortNumber(cur.getString(6));
        addrBook.setUserNumber(cur.getString(7));
        addrBook.setUserType(cur.getString(8));

        return addrBook;
    }

    /**
     * Returns null while GotaSystem has no global context. A later call tries again.
     */
    public static AddrBookHelper getInstance() {
        if (instance == null) {
            if (GotaSystem.getGlobalContext() != null) {
                instance = new AddrBookHelper(GotaSystem.getGlobalContext());
            }
        }
        return instance;
    }

    /**
     * Rows come newest first by _id. Callers pass a complete selection with no arguments.
     */
    private static Cursor queryAddrBooks(String where) {
        return resolver.query(AddrBookContract.AddrBookColumns.addrBooksUri, null, where, null, "_id desc");
    }

    /**
     * Encodes the MD5 of the UTF-8 bytes as hex, so the 16 digest bytes become 32 lowercase
     * characters. Any exception is printed and the method returns null.
     */
    private static final String md5Hex(String src) {
        char hexDigits[] = {'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};

        String ret = null;
        try {
            byte[] strTemp = src.getBytes("UTF-8");
            //使用MD5创建MessageDigest对象
            MessageDigest mdTemp = MessageDigest.getInstance("md5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];//取第i个字节
                //取字节中高四位的值作为hexDigits数组的索引,然后赋给第K个字符
                str[k++] = hexDigits[byte0 >> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];//取字节中低四位的值作为hexDigits数组的索引，然后赋给第K+1个字符
            }
            ret = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Hashes twice: the hex MD5 of the text, with a constant suffix appended, is hashed again.
     */
    private static String saltedMd5(String text) {
        return md5Hex(md5Hex(text) + "DIGEST_SALT_PLACEHOLDER");
    }

    /**
     * The loop overwrites on each row. Under the _id desc order, the result is the matching row
     * with the smallest _id. It is null if nothing matches or the input is null.
     */
    public ContactRecord getAddrBookByNumber(CharSequence addrBookNum) {
        ContactRecord addrBook = null;

        if (addrBookNum != null) {
            Log.d("GotaAddrBookHelper", "getAddrBookByNumber : address book number is " + addrBookNum);
            String str = addrBookNum.toString();
            // Doubling quotes keeps the value inside the SQL literal, so a'b becomes 'a''b'.
            str = str.replace("'", "''");

            String where;
            where = "Number = '" + str + "'";

            Cursor cur = queryAddrBooks(where);
            Log.v("GotaAddrBookHelper", "getAddrBookByNumber result cursor: " + cur);

            while (cur.moveToNext()) {
                addrBook = parseAddrBook(cur);
            }

            cur.close();
        } else {
            Log.d("GotaAddrBookHelper", "getAddrBookByNumber : address book number is null");
        }

        return addrBook;
    }

    /**
     * True when any record's UserNumber contains userNumber as a substring. A null userNumber
     * gives an empty list, so the result is false.
     */
    public boolean isAddrBookExist(String userNumber) {
        boolean ret = false;
        Log.d("GotaAddrBookHelper", "isExistAddrBookByUserNum:userNumber--" + userNumber);

        ArrayList<ContactRecord> addrBooks = findAddrBooksByUserNumber(userNumber);

        if (addrBooks.size() != 0) {
            Log.d("GotaAddrBookHelper", "exist addr book");
            ret = true;
        }
        return ret;
    }

    /**
     * Matches UserNumber exactly, binding the value as a selection argument, and sorts by Number.
     * Without settings it matches the empty string. A failed query is printed and gives an empty
     * list.
     */
    public ArrayList<ContactRecord> getAllAddrBooks() {
        Log.d("GotaAddrBookHelper", "getAllAddrBookOrderByNum");
        String userNumber = "";
        if (GotaSettings.getInstance() != null) {
            userNumber = GotaSettings.getInstance().getUserNumber();
        }
        ArrayList<ContactRecord> addrBookNode = new ArrayList<ContactRecord>();
        String localUserNumberParam = "UserNumber = ?";
        String[] localUserNumberParams = {userNumber};
        Cursor cur = null;
        try {
            cur = resolver.query(AddrBookContract.AddrBookColumns.addrBooksUri, null, localUserNumberParam, localUserNumberParams, "Number asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("GotaAddrBookHelper", "cur:" + cur);
        if (cur != null) {
            while (cur.moveToNext()) {
                ContactRecord addBook = parseAddrBook(cur);
                if (addBook != null) {
                    addrBookNode.add(addBook);
                }
            }
            cur.close();
        }
        return addrBookNode;
    }

    /**
     * A record matches if the text equals its Number, its Name or its ShortNumber.
     */
    public ArrayList<ContactRecord> findAddrBooksByNumber(CharSequence addrBookNum) {
        ArrayList<ContactRecord> addrBookNode = new ArrayList<ContactRecord>();
        if (addrBookNum != null) {
            Log.d("GotaAddrBookHelper", "findAddrBooksByNumber : address book number is " + addrBookNum);
            String str = addrBookNum.toString();
            str = str.replace("'", "''");

            String where;
            where = "Number = '" + str + "'"
                    + " OR " + "Name = '" + str + "'"
                    + " OR " + "ShortNumber = '" + str + "'";

            Cursor cur = queryAddrBooks(where);

            if (cur != null) {
                while (cur.moveToNext()) {
                    ContactRecord addBook = parseAddrBook(cur);
                    if (addBook != null)
                        addrBookNode.add(addBook);
                }
                if (cur != null) {
                    cur.close();
                    cur = null;
                }

            }
        } else {
            Log.d("GotaAddrBookHelper", "findAddrBooksByNumber : address book number is null");
        }
        return addrBookNode;
    }

    public ArrayList<ContactRecord> findAddrBooksByUserNumber(CharSequence userNumber) {
        ArrayList<ContactRecord> addrBookNode = new ArrayList<ContactRecord>();
        if (userNumber != null) {
            Log.d("GotaAddrBookHelper", "findAddrBooksByUserNumber : address book userNumber is " + userNumber);

            String str = userNumber.toString();
            str = str.replace("'", "''");

            // The % on both sides means "12" matches "1234" and "5123". A % or _ in the input also
            // acts as a wildcard.
            String where = "UserNumber like " + "'%" + str + "%'";
            Cursor cur = queryAddrBooks(where);

            if (cur != null) {
                while (cur.moveToNext()) {
                    ContactRecord addBook = parseAddrBook(cur);
                    if (addBook != null)
                        addrBookNode.add(addBook);
                }
                if (cur != null) {
                    cur.close();
                    cur = null;
                }

            }
        } else {
            Log.d("GotaAddrBookHelper", "findAddrBooksByNumber : address book number is null");
        }
        return addrBookNode;
    }

    // delete all addrbooks
    public void clearAllAddrBooks() {
        Log.d("GotaAddrBookHelper", "clearAllAddrBooks");
        if (resolver != null) {
            resolver.delete(AddrBookContract.AddrBookColumns.addrBooksUri, null, null);
        }
    }

    /**
     * Takes the user type of the first match, which is the newest. It returns -1 when nothing
     * matches, and throws if the stored type is not numeric.
     */
    public int findUserTypeByNumber(CharSequence number) {
        int ret = -1;
        ArrayList<ContactRecord> addrBocks = findAddrBooksByNumber(number);

        if (addrBocks != null && addrBocks.size() != 0) {
            ret = Integer.parseInt(addrBocks.get(0).getUserType());
        }

        Log.d("GotaAddrBookHelper", "findUserTypeByNum--userType:" + ret);

        return ret;
    }

    /**
     * For each record in Number order, appends the salted MD5 of Number + Name + UserNumber, then
     * returns the salted MD5 of the joined string. Two records give 64 characters, which hash down
     * to 32. With no records it returns null.
     */
    public String getAddrBookInfoDigest() {
        Log.d("GotaAddrBookHelper", "getAddrBKInfoStr");
        String sb = null;
        StringBuffer MD5Sb = new StringBuffer("");
        ArrayList<ContactRecord> addrBooks = getAllAddrBooks();
        String orgStr = "";
        if (addrBooks == null || addrBooks.size() == 0) {
            Log.d("GotaAddrBookHelper", "no address book info");
        } else {
            for (ContactRecord addBook : addrBooks) {
                // There is no separator between fields, so number "12" with name "3" hashes the
                // same as number "1" with name "23".
                orgStr = addBook.getNumber() + addBook.getName() + addBook.getUserNumber();
                Log.d("GotaAddrBookHelper", "Before " + orgStr);
                orgStr = saltedMd5(orgStr);
                MD5Sb.append(orgStr);
                Log.d("GotaAddrBookHelper", "After " + MD5Sb.toString());
            }
            addrBooks.clear();
            sb = saltedMd5(MD5Sb.toString());
            Log.d("GotaAddrBookHelper", "md5str " + sb);
        }
        return sb;
    }
}
