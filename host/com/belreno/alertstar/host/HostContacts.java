package com.belreno.alertstar.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's contacts: the device's contacts provider (authority com.android.contacts), answering the
 * list of contacts and the phone numbers of one contact (selection "contact_id = ?") from a small list
 * the host holds. CONTACTS is the phone book: {name, number, number, ...}; a name without a number is
 * listed without phones.
 */
public class HostContacts extends ContentProvider {
    public static final List<String[]> CONTACTS = new ArrayList<>();

    /** Gives the device its contacts provider with the host's phone book. */
    public static void install() {
        CONTACTS.clear();
        CONTACTS.add(new String[]{"Kofi Yao", "+225 100 000 002"});
        CONTACTS.add(new String[]{"Yaw Mensah", "+225 100 000 009"});
        CONTACTS.add(new String[]{"Grandma Adjoua", "+225 100 000 011", "+33 6 12 34 56 78"});
        CONTACTS.add(new String[]{"Plumber"});
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(Contacts.CONTENT_URI)) {
            MatrixCursor c = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < CONTACTS.size(); i++) {
                c.addRow(new Object[]{i + 1, CONTACTS.get(i)[0], CONTACTS.get(i).length > 1 ? 1 : 0});
            }
            return c;
        }
        if (uri.equals(Phone.CONTENT_URI)) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.PHOTO_URI});
            for (int i = 0; i < CONTACTS.size(); i++) {
                if (args != null && args.length > 0 && !args[0].equals(String.valueOf(i + 1))) continue;
                for (String number : Arrays.asList(CONTACTS.get(i)).subList(1, CONTACTS.get(i).length)) {
                    c.addRow(new Object[]{i + 1, number, null});
                }
            }
            return c;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
