/*
 * Moves address-book contacts between the AddrBookHelper store and PubDefine address-book types.
 * readAllEntries turns each stored ContactRecord into an AddrBookEntry. replaceAddrBook deletes
 * every stored contact through the content resolver, then inserts the given entries, giving each
 * the user number read from GotaSettings. Both methods take the class lock, so they never run at
 * the same time.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.cyvolio.model.ContactRecord;
import com.cyvolio.model.PubDefine;

import java.util.ArrayList;
import java.util.Iterator;

public class LteAddrBookReader {
    /**
     * An empty store is logged and gives an empty list, not null.
     */
    public static synchronized ArrayList<PubDefine.AddrBookEntry> readAllEntries(Context context) {
        ArrayList<PubDefine.AddrBookEntry> addrBookEntries;
        synchronized (LteAddrBookReader.class) {
            Log.d("LteSystemAddrBookReader", "ReadAllAddrBookInfo:");
            ArrayList<ContactRecord> contactRecords = AddrBookHelper.getInstance().getAllAddrBooks();
            addrBookEntries = new ArrayList<>();
            if (contactRecords.size() == 0) {
                Log.i("LteSystemAddrBookReader", "empty address book");
            }
            Iterator<ContactRecord> iterator = contactRecords.iterator();
            while (iterator.hasNext()) {
                ContactRecord cr = iterator.next();
                // Copies the record's fleet id, name, number, IMSI, short number, user number and
                // user type, in that order.
                addrBookEntries.add(new PubDefine.AddrBookEntry(cr.getFleetId(), cr.getName(), cr.getNumber(), cr.getImsi(), cr.getShortNumber(), cr.getUserNumber(), cr.getUserType()));
            }
        }
        return addrBookEntries;
    }

    public static synchronized void replaceAddrBook(Context context, PubDefine.AddrBook addrBook) {
        synchronized (LteAddrBookReader.class) {
            AddrBookHelper abh = AddrBookHelper.getInstance();
            ArrayList<ContactRecord> contactRecords = abh.getAllAddrBooks();
            // The store is left as it is only when it is empty and the incoming book is null or
            // empty. If the store holds contacts and the book is null or empty, the store is
            // cleared and stays empty.
            if (contactRecords.size() == 0 && (addrBook == null || addrBook.entryCount == 0)) {
                Log.i("LteSystemAddrBookReader", "empty address book");
            } else {
                Iterator iterator = contactRecords.iterator();
                while (iterator.hasNext()) {
                    Log.i("LteSystemAddrBookReader", "address book: " + ((ContactRecord) iterator.next()).toString());
                }
                ContentResolver resolver = context.getContentResolver();
                // Deletes all rows, since there is no selection, and logs the number removed
                // before any insert.
                Log.v("LteSystemAddrBookReader", "deleted raw = " + resolver.delete(AddrBookContract.AddrBookColumns.addrBooksUri, null, null));
                if (!(addrBook == null || addrBook.entryCount == 0)) {
                    // Every inserted record gets this device's user number from settings, not a
                    // value from the entry. The entry's extra1 becomes the short number.
                    String myUserNumber = GotaSettings.getInstance().getUserNumber();
                    // Loops to entryCount, not entries.size(), so entries must hold at least
                    // entryCount items.
                    for (int i = 0; i < addrBook.entryCount; i++) {
                        PubDefine.AddrBookEntry e = addrBook.entries.get(i);
                        ContactRecord c = new ContactRecord();

                        Log.d("LteSystemAddrBookReader", "FleetID:" + e.fleetId
                                + " AddrBookName:" + e.name
                                + " AddrBookNum:" + e.number
                                + " IMSI:" + e.imsi
                                + " ShortNum:" + e.extra1
                                + " UserNum:" + myUserNumber
                                + " UserType:" + e.userType);
                        c.setFleetId(e.fleetId);
                        c.setName(e.name);
                        c.setNumber(e.number);
                        c.setImsi(e.imsi);
                        c.setShortNumber(e.extra1);
                        c.setUserNumber(myUserNumber);
                        c.setUserType(e.userType);
                        // An entry is inserted only when getAddrBookByNumber finds no record for
                        // its number. When it finds one, that entry is skipped.
                        if (abh.getAddrBookByNumber((CharSequence) e.number) == null) {
                            resolver.insert(AddrBookContract.AddrBookColumns.addrBooksUri, c.toContentValues());
                        }
                    }
                }
            }
        }
    }
}
