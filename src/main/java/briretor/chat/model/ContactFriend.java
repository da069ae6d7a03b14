/*
 * Pairs an API user with the device address book entry it matched, and reads contacts that have
 * phone numbers from the device. getContactPersons queries every contact flagged as having a phone
 * number, then queries each contact's phone rows. Each number is parsed with libphonenumber
 * against a country taken from the network, the SIM or the locale. One Person is produced per
 * parseable number, so a contact with two numbers yields two entries that share the same contact
 * id.
 */
package briretor.chat.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import briretor.chat.api.User;
import briretor.chat.util.StringUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.Expression;

public class ContactFriend extends ParcelableUser {

    private final Person person;

    public ContactFriend(User user, @NonNull Person person) {
        super(user);
        this.person = person;
    }

    public Person getPerson() {
        return person;
    }

    public static class Person {
        private final long contactId;
        private final String sortKey;
        private final String displayName;
        private final String rawPhoneNumber;
        /**
         * Holds only the national number, without the country code, as parsed by libphonenumber;
         * rawPhoneNumber keeps the text as stored in the contact.
         */
        private final long phoneNumber;

        public Person(long contactId, String sortKey, String displayName, String rawPhoneNumber, long phoneNumber) {
            this.contactId = contactId;
            this.sortKey = sortKey;
            this.displayName = displayName;
            this.rawPhoneNumber = rawPhoneNumber;
            this.phoneNumber = phoneNumber;
        }

        public static ArrayList<Person> getContactPersons(Context context) {
            final PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String networkGeoCountry = telephonyManager.getNetworkCountryIso();
            final String simGeoCountry = telephonyManager.getSimCountryIso();
            final String localeGeoCountry = context.getResources().getConfiguration().locale.getCountry();
            // The first non-empty of the network ISO, the SIM ISO and the locale's country wins,
            // and it is upper-cased because libphonenumber expects region codes in that form. For
            // example, an empty network value and a SIM value of "us" give "US".
            final String countryCode = StringUtils.toUpperCase(!TextUtils.isEmpty(networkGeoCountry) ? networkGeoCountry : (!TextUtils.isEmpty(simGeoCountry) ? simGeoCountry : localeGeoCountry), Locale.US);
            final ContentResolver cr = context.getContentResolver();
            final Expression where = Expression.equals(new Columns.Column(Contacts.HAS_PHONE_NUMBER), 1L);
            final String[] projection = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_ALTERNATIVE};
            // Only contacts with at least one phone number are listed, and the alternative sort
            // key is read as each person's sort key.
            final Cursor cursor = cr.query(Contacts.CONTENT_URI, projection, where.getSQL(), null, null);
            final ArrayList<Person> persons = new ArrayList<>();
            final int idxId = cursor.getColumnIndex(Contacts._ID);
            final int idxDisplayName = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            final int idxSortKey = cursor.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE);
            while (cursor.moveToNext()) {
                final long contactId = cursor.getLong(idxId);
                final String displayName = cursor.getString(idxDisplayName);
                final String sortKey = cursor.getString(idxSortKey);
                // Runs one extra query per contact, with the long contact id written directly into
                // the selection.
                final Cursor phones = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,
                        CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                final int idxNumber = phones.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                while (phones.moveToNext()) {
                    final String rawNumber = phones.getString(idxNumber);
                    // Empty numbers, and numbers that libphonenumber cannot parse for the chosen
                    // region, are skipped without error.
                    if (TextUtils.isEmpty(rawNumber)) continue;
                    final Phonenumber.PhoneNumber number;
                    try {
                        number = numberUtil.parse(rawNumber, countryCode);
                    } catch (NumberParseException e) {
                        continue;
                    }
                    persons.add(new Person(contactId, sortKey, displayName, rawNumber, number.getNationalNumber()));
                }
                // Each phone cursor is closed inside the loop, so they do not pile up across
                // contacts.
                phones.close();
            }
            cursor.close();
            return persons;
        }

        public String getSortKey() {
            return sortKey;
        }

        public String getRawPhoneNumber() {
            return rawPhoneNumber;
        }

        public long getContactId() {
            return contactId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public long getPhoneNumber() {
            return phoneNumber;
        }
    }
}
