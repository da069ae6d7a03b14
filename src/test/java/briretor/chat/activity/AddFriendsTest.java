/*
 * Drives the add-friends flows end to end against the local chat server: the InviteFriendsActivity
 * hub reached from the drawer, UsersSearchActivity and FriendsRequestActivity. What other users do
 * (befriending, sending requests) is done directly through client(), so the app meets it as server
 * state. Each outcome is checked both in the list rows and in the Friends table of the app's
 * provider, scoped to the signed-in account. signIn must run before openHub, search or
 * isFriendStored, because they rely on the current account and on mAccountId, which it sets.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.api.UserSuggestion;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.fragment.AddFriendDialogFragment;
import briretor.chat.fragment.DashboardFragment;
import briretor.chat.provider.CatchChatDataStore.Friends;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding friends from the drawer: the hub (search, suggestions, requests, contacts, invite, share),
 * a user found by username added through the dialog, and a friend request accepted.
 */
public class AddFriendsTest extends AppTestCase {

    /**
     * Both are set by signIn; mAccountId is the account's USER_DATA_ID and scopes every Friends
     * query.
     */
    private User mAlice;
    private String mAccountId;

    private void signIn() throws Exception {
        mAlice = createUser("alice", "secret");
        final Account account = addAccount(mAlice);
        mAccountId = AccountManager.get(mApp).getUserData(account, USER_DATA_ID);
    }

    /**
     * From the launcher to the main screen, then "add friend" in the drawer.
     */
    private InviteFriendsActivity openHub() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final MainActivity main = next(MainActivity.class);
        // Runs the service commands the main screen started before the hub is opened.
        runStartedServices();
        final DashboardFragment dashboard = (DashboardFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.dashboard_fragment_container);
        final ListView list = dashboard.getListView();
        // The first position after the header rows is the add-friend item; a click with a null
        // view only fires the list's listener.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        return next(InviteFriendsActivity.class);
    }

    /**
     * True only when exactly one Friends row ties mAccountId to this user; try-with-resources
     * closes the cursor.
     */
    private boolean isFriendStored(User user) {
        try (Cursor c = mApp.getContentResolver().query(Friends.CONTENT_URI, null, Friends.ACCOUNT_ID + " = ? AND "
                + Friends.USER_ID + " = ?", new String[]{mAccountId, user.getId()}, null)) {
            return c.getCount() == 1;
        }
    }

    private static List<String> ids(List<User> users) {
        final List<String> ids = new ArrayList<>();
        for (User user : users) ids.add(user.getId());
        return ids;
    }

    /**
     * Asks the adapter for a fresh row view instead of a laid-out child, so every call reflects
     * the adapter's current state, which the waits below depend on.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickOk(FragmentActivity activity) {
        // Commits the dialog's fragment transaction and idles the looper so the dialog exists
        // before its button is clicked; with no AddFriendDialogFragment shown, the lookup is null
        // and the cast call throws.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment df = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AddFriendDialogFragment.FRAGMENT_TAG);
        ((CatchChatAlertDialog) df.getDialog()).getButton(CatchChatAlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void hubShowsSuggestionsSearchesInvitesAndShares() throws Exception {
        signIn();
        final User bobby = createUser("bobby", "secret"), carol = createUser("carol", "secret");
        // Alice and bobby become mutual friends, and so do bobby and carol, which makes carol a
        // friend of a friend to alice.
        client(mAlice).addFriend(bobby.getId());
        client(bobby).addFriend(mAlice.getId());
        client(bobby).addFriend(carol.getId());
        client(carol).addFriend(bobby.getId());
        final InviteFriendsActivity hub = openHub();
        final ListView list = (ListView) hub.findViewById(android.R.id.list);

        // contacts access asked once; allowed, it adds the contacts row and uploads the phone book
        final DialogFragment confirm = (DialogFragment) hub.getSupportFragmentManager()
                .findFragmentByTag(InviteFriendsActivity.ContactsAccessConfirmDialogFragment.FRAGMENT_TAG);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirm button run, so the contacts refresh service start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundOperationService.ACTION_REFRESH_CONTACT_FRIENDS_LIST,
                shadowOf(mApp).getNextStartedService().getAction());
        // With contacts allowed, position 2 is the contacts row.
        assertEquals(mApp.getString(R.string.contacts),
                ((TextView) row(list, 2).findViewById(android.R.id.title)).getText().toString());

        // carol, bobby's friend, is suggested with one friend in common; her button adds her
        waitFor(() -> list.getCount() > 6);
        // Suggestions follow the fixed rows, and carol is the only one, so she is the last
        // position.
        final int carolRow = list.getCount() - 1;
        assertEquals(carol.getId(), ((UserSuggestion) list.getItemAtPosition(carolRow)).getId());
        assertEquals("1 friend in common",
                ((TextView) row(list, carolRow).findViewById(R.id.user_summary)).getText().toString());
        row(list, carolRow).findViewById(R.id.user_add_friend).performClick();
        // The local store and the button's activated state update separately, so the wait needs
        // both.
        waitFor(() -> isFriendStored(carol) && row(list, carolRow).findViewById(R.id.user_add_friend).isActivated());

        // username search: only a valid username enables it, and it opens the search screen
        final EditText search = (EditText) hub.findViewById(R.id.edit_search_username);
        search.setText("ab");
        assertFalse(hub.findViewById(R.id.search_users).isEnabled());
        search.setText("dave_1");
        hub.findViewById(R.id.search_users).performClick();
        final Intent searchIntent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(UsersSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        assertEquals("dave_1", searchIntent.getStringExtra("query"));
        // Starting the search also clears the field.
        assertEquals("", search.getText().toString());

        // invite and share hand the username text to other apps
        final String text = hub.getString(R.string.catchchat_share_template, "alice");
        // Positions 3 and 4 are invite and share; each starts a chooser whose target intent is
        // under EXTRA_INTENT.
        list.performItemClick(null, 3, 0);
        final Intent invite = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite text only has to begin with the share text, while share must match it exactly
        // and also carry a stream attachment.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        list.performItemClick(null, 4, 0);
        final Intent share = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void addFriendFoundByUsername() throws Exception {
        signIn();
        final User carol = createUser("carol", "secret");
        final InviteFriendsActivity hub = openHub();
        ((EditText) hub.findViewById(R.id.edit_search_username)).setText("carol");
        hub.findViewById(R.id.search_users).performClick();
        final UsersSearchActivity search = next(UsersSearchActivity.class);
        final ListView list = (ListView) search.findViewById(android.R.id.list);
        // The query for carol must bring back exactly one row, hers.
        waitFor(() -> list.getCount() == 1);

        list.performItemClick(null, 0, 0);
        // Tapping the row opens AddFriendDialogFragment, and clickOk confirms it.
        clickOk(search);
        final DialogFragment df = (DialogFragment) search.getSupportFragmentManager()
                .findFragmentByTag(AddFriendDialogFragment.FRAGMENT_TAG);
        final CatchChatAlertDialog dialog = (CatchChatAlertDialog) df.getDialog();
        // The dialog names the user being added.
        assertEquals("carol", ((TextView) dialog.findViewById(R.id.user_screen_name)).getText().toString());
        waitFor(() -> isFriendStored(carol));
        // On the service, the add shows up as a request from alice among carol's friend requests.
        assertTrue(ids(client(carol).getFriendRequests()).contains(mAlice.getId()));
        waitFor(() -> !dialog.isShowing());
        // The dialog closes itself once the add succeeds, and by then the row's button is
        // activated.
        assertTrue(row(list, 0).findViewById(R.id.user_add_friend).isActivated());
    }

    /**
     * Opens the search screen straight from an intent with the query and the current account,
     * skipping the hub.
     */
    private UsersSearchActivity search(String query) {
        return Robolectric.buildActivity(UsersSearchActivity.class, new Intent(mApp, UsersSearchActivity.class)
                .putExtra("query", query).putExtra("account", Utils.getCurrentAccount(mApp))).setup().get();
    }

    @Test
    public void unknownUserFoundNorOwnAddStored() throws Exception {
        signIn();
        final UsersSearchActivity nobody = search("nobody");
        // An unknown name ends with the empty view shown and no rows.
        waitFor(() -> nobody.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) nobody.findViewById(android.R.id.list)).getCount());

        // the service refuses adding oneself: a toast, and nothing is stored
        final UsersSearchActivity self = search("alice");
        final ListView list = (ListView) self.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 1);
        // This is alice's own row; the service refuses adding oneself.
        row(list, 0).findViewById(R.id.user_add_friend).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.unable_to_add_friend), ShadowToast.getTextOfLatestToast());
        assertFalse(isFriendStored(mAlice));
    }

    @Test
    public void acceptFriendRequest() throws Exception {
        signIn();
        final User dave = createUser("dave", "secret");
        // Dave's add reaches alice as a pending friend request.
        client(dave).addFriend(mAlice.getId());
        final InviteFriendsActivity hub = openHub();
        final ListView hubList = (ListView) hub.findViewById(android.R.id.list);
        // Position 1 of the hub is friend requests.
        hubList.performItemClick(null, 1, 0);
        final FriendsRequestActivity requests = next(FriendsRequestActivity.class);
        shadowOf(requests).clickMenuItem(R.id.refresh);
        // The refresh menu item starts a service command that fetches requests, and
        // runStartedServices runs it.
        runStartedServices();
        final ListView list = (ListView) requests.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 1);
        // the request came after the list was last opened: the hub counts it unread
        final TextView badge = (TextView) row(hubList, 1).findViewById(R.id.unread_friend_request);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge counts the one request from dave.
        assertEquals("1", badge.getText().toString());

        // accepting is adding back: dave becomes a friend here and on the service
        list.performItemClick(null, 0, 0);
        // The item click opens the same add-friend dialog, and confirming it is the acceptance.
        clickOk(requests);
        waitFor(() -> isFriendStored(dave));
        // Dave's friends on the service now include alice.
        assertTrue(ids(client(dave).getUsersFriends()).contains(mAlice.getId()));
        waitFor(() -> row(list, 0).findViewById(R.id.user_add_friend).isActivated());
    }
}
