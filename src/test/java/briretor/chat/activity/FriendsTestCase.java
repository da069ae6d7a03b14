/*
 * Shared setup and Friends-table queries for the friends tests. signInWithFriends must run first,
 * because it fills the protected fields the other helpers use, and friendIds, column and
 * friendValue all filter by mAccountId. Setup creates three users on the server, makes bob and
 * carol alice's friends and adds alice's account. It then steps from the launcher to the main
 * screen, triggers a pull and waits for two friend rows.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.fragment.DashboardFragment;
import briretor.chat.provider.CatchChatDataStore.Friends;
import briretor.chat.service.BackgroundOperationService;

import static org.robolectric.Shadows.shadowOf;

/**
 * alice signed in on the device with the friends bob and carol, her main screen up and her
 * friends list fetched the way a pull on the grid fetches it.
 */
public abstract class FriendsTestCase extends AppTestCase {

    /**
     * Users created on the server by signInWithFriends.
     */
    protected User mAlice, mBob, mCarol;
    protected Account mAccount;
    /**
     * The account's USER_DATA_ID, which Friends rows carry as their account id.
     */
    protected String mAccountId;
    /**
     * The main screen reached from the launcher; tests pull on it and open the drawer through it.
     */
    protected MainActivity mMain;

    protected void signInWithFriends() throws Exception {
        mAlice = createUser("alice", "secret");
        mBob = createUser("bob", "secret");
        mCarol = createUser("carol", "secret");
        befriend(mAlice, mBob);
        befriend(mAlice, mCarol);
        mAccount = addAccount(mAlice);
        mAccountId = AccountManager.get(mApp).getUserData(mAccount, USER_DATA_ID);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        mMain = next(MainActivity.class);
        // The pull is triggered by a direct call instead of a drag, and the services started so
        // far are run afterwards.
        mMain.onPullTriggered();
        runStartedServices();
        // Exactly two rows, one each for bob and carol, under alice's account id.
        waitFor(() -> friendIds(null).size() == 2);
    }

    /**
     * Opens "edit friends" from the drawer.
     */
    protected ActivityController<FriendsEditorActivity> openFriendsEditor() {
        final DashboardFragment dashboard = (DashboardFragment) mMain.getSupportFragmentManager()
                .findFragmentById(R.id.dashboard_fragment_container);
        final ListView list = dashboard.getListView();
        // The position is shifted by the header count so that it points at the item one past the
        // headers.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        // The click starts the editor through the application, so its intent is taken from the
        // application's shadow.
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        return Robolectric.buildActivity(FriendsEditorActivity.class, intent).setup();
    }

    /**
     * The account's friends' user ids in the given order.
     */
    protected List<String> friendIds(String sortOrder) {
        // A null sortOrder leaves the order to the provider's default.
        return column(Friends.USER_ID, Friends.ACCOUNT_ID + " = ?", sortOrder, mAccountId);
    }

    /**
     * Reads one Friends column as strings for the given selection; getString returns numeric
     * columns as text.
     */
    protected List<String> column(String column, String where, String sortOrder, String... whereArgs) {
        final List<String> values = new ArrayList<>();
        try (Cursor c = mApp.getContentResolver().query(Friends.CONTENT_URI, new String[]{column}, where,
                whereArgs, sortOrder)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    protected String friendValue(User friend, String column) {
        // get(0) throws IndexOutOfBoundsException, rather than returning null, when the friend has
        // no row under this account.
        return column(column, Friends.ACCOUNT_ID + " = ? AND " + Friends.USER_ID + " = ?", null, mAccountId,
                friend.getId()).get(0);
    }
}
