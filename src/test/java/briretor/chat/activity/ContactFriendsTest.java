/*
 * Checks the contacts path end to end: once contacts access is allowed on the hub, the phone book
 * is uploaded and the service user whose number matches a contact comes back as a ContactFriends
 * row. ContactFriendsActivity then lists that match next to the plain contacts, inviting the rest
 * by SMS and adding the match as a friend. PhoneBook supplies the device phone book by registering
 * under the ContactsContract authority. The test seeds it and creates the matching user before
 * signing in, because the upload starts as soon as access is allowed.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.api.NewUser;
import briretor.chat.api.User;
import briretor.chat.fragment.DashboardFragment;
import briretor.chat.provider.CatchChatDataStore.ContactFriends;
import briretor.chat.provider.CatchChatDataStore.Friends;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone book uploaded once contacts access is allowed, the users it matched listed as contact
 * friends to add, and the other contacts invited by SMS.
 */
public class ContactFriendsTest extends AppTestCase {

    /**
     * The device's phone book, which Robolectric lacks: contacts and their phone rows in SQLite,
     * answering the contacts and phones URIs with the projection and selection asked for.
     */
    public static class PhoneBook extends ContentProvider {
        /**
         * Set in onCreate to an in-memory database, so each provider instance starts with an empty
         * phone book.
         */
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            mDatabase = SQLiteDatabase.create(null);
            // Columns carry the names the app's queries use, so query can hand projection and
            // selection to SQLite unchanged; a column the table lacks would make SQLite throw.
            mDatabase.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT,"
                    + " sort_key_alt TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER, times_contacted INTEGER,"
                    + " last_time_contacted INTEGER)");
            // One phone row per contact, tied by contact_id, with the number in data1 as written
            // text.
            mDatabase.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
            return true;
        }

        /**
         * The display name fills both sort keys, has_phone_number is 1 and last_time_contacted is
         * 0. timesContacted is 5 for Frank and 0 for Erin, and only Frank shows under contacted
         * often.
         */
        void add(long id, String name, String number, int timesContacted) {
            mDatabase.execSQL("INSERT INTO contacts VALUES (?, ?, ?, ?, NULL, 1, ?, 0)",
                    new Object[]{id, name, name, name, timesContacted});
            mDatabase.execSQL("INSERT INTO phones VALUES (?, ?)", new Object[]{id, number});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI path ending in phones reads the phones table; every other URI, including
            // contacts, reads contacts.
            final String table = uri.getPath().endsWith("phones") ? "phones" : "contacts";
            return mDatabase.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneBookFindsFriendsAndInvitesTheRest() throws Exception {
        final ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Registering under ContactsContract.AUTHORITY makes the app's contact queries reach this
        // provider.
        final PhoneBook phoneBook = Robolectric.buildContentProvider(PhoneBook.class).create(info).get();
        phoneBook.add(1, "Erin", "+86 138 0000 0002", 0);
        phoneBook.add(2, "Frank", "+86 139 0000 0003", 5);
        // Her country code and number are the same digits as Erin's phone book entry, which is
        // what ties her to that contact.
        final User erin = Utils.getCatchChatInstance(mApp).createUser(new NewUser("erin_e", "secret")
                .countryCode("86").phoneNumber("13800000002"));
        final Account account = addAccount(createUser("alice", "secret"));
        final String accountId = AccountManager.get(mApp).getUserData(account, USER_DATA_ID);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        final MainActivity main = next(MainActivity.class);
        runStartedServices();
        final ListView drawer = ((DashboardFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.dashboard_fragment_container)).getListView();
        drawer.performItemClick(null, drawer.getHeaderViewsCount(), 0);
        final InviteFriendsActivity hub = next(InviteFriendsActivity.class);
        final DialogFragment confirm = (DialogFragment) hub.getSupportFragmentManager()
                .findFragmentByTag(InviteFriendsActivity.ContactsAccessConfirmDialogFragment.FRAGMENT_TAG);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the contacts refresh command that the allowed dialog started.
        runStartedServices();
        // Waits until the account has exactly one ContactFriends row and it holds erin's user id.
        waitFor(() -> {
            try (Cursor c = mApp.getContentResolver().query(ContactFriends.CONTENT_URI, null,
                    ContactFriends.ACCOUNT_ID + " = ?", new String[]{accountId}, null)) {
                return c.getCount() == 1 && c.moveToFirst()
                        && erin.getId().equals(c.getString(c.getColumnIndex(ContactFriends.USER_ID)));
            }
        });

        ((ListView) hub.findViewById(android.R.id.list)).performItemClick(null, 2, 0);
        final ContactFriendsActivity contacts = next(ContactFriendsActivity.class);
        final ListView list = (ListView) contacts.findViewById(android.R.id.list);
        // sections: in the service (erin), contacted often (Frank), all contacts (Erin, Frank)
        waitFor(() -> list.getCount() == 7);
        // The 7 rows are 3 section headers plus erin, Frank, Erin and Frank, so position 1 is erin
        // and position 3 is Frank. Erin is shown by her phone book name, not by her username.
        final TextView screenName = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.user_screen_name);
        assertEquals(mApp.getString(R.string.name_in_your_contact, "Erin"), screenName.getText().toString());

        // a contact not on the service gets an SMS invitation with the username
        list.performItemClick(null, 3, 0);
        // Tapping Frank, who has no account, starts a chooser wrapping an SMS intent.
        final Intent sms = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The smsto URI carries the number exactly as stored, spaces included.
        assertEquals("smsto:+86 139 0000 0003", sms.getDataString());
        assertEquals(mApp.getString(R.string.catchchat_share_template, "alice"), sms.getStringExtra("sms_body"));

        // the contact friend is added with the row's button
        list.getAdapter().getView(1, null, list).findViewById(R.id.user_add_friend).performClick();
        // The added friend is stored locally for this account.
        waitFor(() -> {
            try (Cursor c = mApp.getContentResolver().query(Friends.CONTENT_URI, null, Friends.ACCOUNT_ID + " = ? AND "
                    + Friends.USER_ID + " = ?", new String[]{accountId, erin.getId()}, null)) {
                return c.getCount() == 1;
            }
        });
        waitFor(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.user_add_friend).isActivated());
        // On the service the add shows as one pending request for erin.
        assertTrue(Utils.getCatchChatInstance(mApp, erin.getId(), erin.getToken()).getFriendRequests().size() == 1);
    }
}
