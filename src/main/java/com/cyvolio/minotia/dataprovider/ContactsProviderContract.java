/*
 * Holds the content URIs of the contacts provider, one nested class per table: raw_contacts for
 * phone rows, contacts for contact rows, and view_contacts for the joined view. Each class offers
 * a collection URI and an id URI; ContactsDao deletes a contact by appending its id to
 * Contacts.idContentUri.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContactsProviderContract {

    /**
     * BaseColumns supplies the _ID and _COUNT column name constants.
     */
    public static final class RawContacts implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotacontactsprovider/raw_contacts");
        public static final Uri idContentUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotacontactsprovider/raw_contacts_id");

    }

    public static final class Contacts implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotacontactsprovider/contacts");
        public static final Uri idContentUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotacontactsprovider/contacts_id");
    }

    public static final class ViewContacts implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotacontactsprovider/view_contacts");
        public static final Uri idContentUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotacontactsprovider/view_contacts_id");
    }
}
