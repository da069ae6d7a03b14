/*
 * Robolectric tests for groups: making one from the main screen's pager and friends grid, editing
 * it in the group editor, keeping a new name across recreation, reusing rows in the groups list,
 * and the pager's pull gesture. pull feeds the pager a synthetic drag, and confirm fills in a
 * group name dialog found by its fragment tag and accepts it. groupNames reads the Groups.Members
 * table, and memberObservers counts the observers registered on that table. The first test runs in
 * a fixed order: create the group, open the friends editor, stop it while the group editor runs,
 * restart it, check the server and delete.
 */
package briretor.chat.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.adapter.FriendsGridAdapter;
import briretor.chat.adapter.GroupMembersEditorGridAdapter;
import briretor.chat.adapter.ParcelableGroupsListAdapter;
import briretor.chat.api.Group;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.model.ParcelableGroup;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore.Groups;
import briretor.chat.util.Utils;
import briretor.chat.util.content.ContentValuesCreator;
import briretor.chat.view.MainViewPager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group made from the main screen's multi-select, then in the editor renamed, a member
 * dropped and saved to the server when the editor is left, and at last deleted. Then a new name
 * kept through the editor's recreation, and the groups list's reused rows.
 */
public class GroupsTest extends FriendsTestCase {

    @Test
    public void createEditSaveAndDeleteAGroup() throws Exception {
        signInWithFriends();
        // Pull to start multi-select, pick both friends, pull again to save them as a group.
        final MainViewPager pager = (MainViewPager) mMain.findViewById(R.id.main_pager);
        // The first pull puts the main screen into multi-select, and the grid and adapter are read
        // after it.
        pull(pager);
        final GridView grid = mMain.getFriendsGridFragment().getGridView();
        final FriendsGridAdapter adapter = (FriendsGridAdapter) grid.getAdapter();
        // One cell per friend before any item is clicked.
        waitFor(() -> adapter.getActualCount() == 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        pull(pager);
        // confirm answers the dialog that the second pull brings up.
        confirm(mMain, "create_group", "pals");
        // Every member row names its group, so a group of two gives two rows.
        waitFor(() -> groupNames().size() == 2);

        final ActivityController<FriendsEditorActivity> editor = openFriendsEditor();
        final ListView groups = (ListView) editor.get().findViewById(android.R.id.list);
        waitFor(() -> groups.getCount() == 1);
        // The observer count is taken while only the friends editor's list observes the members
        // URI, so it can be compared once the group editor is gone.
        final int observers = memberObservers();
        assertEquals("pals", ((ParcelableGroup) groups.getItemAtPosition(0)).getName());
        groups.performItemClick(null, 0, 0);
        // Stopped but not destroyed, so the friends editor can be restarted later.
        editor.pause().stop();
        final ActivityController<GroupEditorActivity> group = Robolectric.buildActivity(GroupEditorActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        final StickyGridHeadersGridView members = (StickyGridHeadersGridView) group.get().findViewById(R.id.group_members_grid);
        final GroupMembersEditorGridAdapter memberCells = (GroupMembersEditorGridAdapter)
                ((StickyGridHeadersBaseAdapterWrapper) members.getAdapter()).getWrappedAdapter();
        waitFor(() -> memberCells.getMembersCount() == 2);
        group.get().onOptionsItemSelected(new RoboMenuItem(R.id.rename));
        confirm(group.get(), "edit_group_name_confirm", "mates");
        // The grid hands a tap on the first member cell on with the cell's own position.
        group.get().onItemClick(members, null, 0, 0);
        // Dropping one member leaves a single member row.
        waitFor(() -> groupNames().size() == 1);
        // Leaving the group editor is where the group is expected to reach the server, which is
        // checked below.
        group.pause().stop().destroy();
        editor.restart().resume();
        waitFor(() -> groupNames().get(0).equals("mates"));
        // The group editor's loader let go of its observer, and the restarted list holds one.
        assertEquals(observers, memberObservers());
        editor.pause().stop().destroy();

        // The server must hold one group named mates with one member id; any exception from the
        // call fails the test at once instead of counting as not yet.
        waitFor(() -> {
            try {
                final List<Group> saved = Utils.getCatchChatInstance(mApp, mAlice.getId(), mAlice.getToken()).getGroups();
                return saved.size() == 1 && saved.get(0).getName().equals("mates")
                        && saved.get(0).getMemberIDs().getIDs().length == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A new group editor is built from the first one's intent now that the first is destroyed.
        final GroupEditorActivity again = Robolectric.buildActivity(GroupEditorActivity.class,
                group.get().getIntent()).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // Idling lets the delete confirmation fragment be added before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Dialog dialog = ((DialogFragment) again.getSupportFragmentManager()
                .findFragmentByTag("delete_group_confirm")).getDialog();
        ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No member rows may remain once the positive button is pressed, and this is checked
        // without waiting.
        assertArrayEquals(new String[0], groupNames().toArray());
    }

    @Test
    public void aRenamedGroupKeepsItsNameWhenTheEditorIsRecreated() throws Exception {
        // Only an account is needed here; the editor is opened straight from an intent with
        // group_order 0.
        mAccount = addAccount(createUser("alice", "secret"));
        final Intent intent = new Intent(mApp, GroupEditorActivity.class).putExtra("account", mAccount)
                .putExtra("group_order", 0);
        final ActivityController<GroupEditorActivity> group = Robolectric.buildActivity(GroupEditorActivity.class,
                intent).setup();
        group.get().onOptionsItemSelected(new RoboMenuItem(R.id.rename));
        confirm(group.get(), "edit_group_name_confirm", "mates");
        // as on a rotation
        group.recreate();
        // The title after recreation is edit_group_name formatted with the new name.
        assertEquals(mApp.getString(R.string.edit_group_name, "mates"), group.get().getTitle().toString());
    }

    /**
     * A row of the groups list still loading a face of its group, then reused for a group with
     * fewer members: the late face stays out of the emptied slot.
     */
    @Test
    public void aReusedGroupRowShowsNoEarlierFace() throws Exception {
        final ParcelableUser bob = new ParcelableUser("2", "bob", null, null, null, null);
        final ParcelableUser carol = new ParcelableUser("3", "carol", null, null, null, null);
        final ContentResolver cr = mApp.getContentResolver();
        // pals (order 0) gets bob at 0 and carol at 1; duo (order 1) gets only bob, so it has
        // fewer members.
        cr.insert(Groups.Members.CONTENT_URI, ContentValuesCreator.fromGroupMember(bob, "1", "pals", 0, 0));
        cr.insert(Groups.Members.CONTENT_URI, ContentValuesCreator.fromGroupMember(carol, "1", "pals", 0, 1));
        cr.insert(Groups.Members.CONTENT_URI, ContentValuesCreator.fromGroupMember(bob, "1", "duo", 1, 0));
        final ParcelableGroupsListAdapter adapter = new ParcelableGroupsListAdapter(mApp);
        // The groups are built from the rows inserted under the same id "1".
        adapter.addAll(Arrays.asList(ParcelableGroup.fromGroupMembers(mApp, "1")));
        final ListView list = new ListView(mApp);
        // The row is first bound to pals, which fills its second slot with carol, and is then
        // rebound at once to duo, which has no second member.
        final View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        final ImageView emptied = (ImageView) row.findViewById(R.id.user_profile_image_2);
        // a fresh row of the first group loads carol's face as well
        final ImageView carolFace = (ImageView) adapter.getView(0, null, list).findViewById(R.id.user_profile_image_2);
        final ImageLoader loader = CatchChatApplication.getInstance(mApp).getImageLoader();
        // Both views are waited on until the loader has no pending URI for either, so a late face
        // would already be in place before the check.
        waitFor(() -> loader.getLoadingUriForView(emptied) == null && loader.getLoadingUriForView(carolFace) == null);
        assertNull(emptied.getDrawable());
    }

    /**
     * The pull from the start is there on the first page only: on a later page the same drag goes
     * back a page.
     */
    @Test
    public void pullFromStartOnlyOnFirstPage() {
        // A plain activity hosts a lone MainViewPager with three empty pages, apart from the app's
        // main screen.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MainViewPager pager = new MainViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // A one-element array lets the lambda count refreshes.
        final int[] refreshes = {0};
        pager.setOnRefreshListener(view -> {
            refreshes[0]++;
            view.onRefreshComplete();
        });
        activity.setContentView(pager);
        // Runs pending main-looper tasks before the first pull.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pull(pager);
        assertEquals(1, refreshes[0]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Moves the inner pager to page 1 without animation.
        pager.getRefreshableView().setCurrentItem(1, false);
        pull(pager);
        // The count stays at 1 and the pager ends up on page 0, so the drag turned the page back
        // instead of refreshing.
        assertEquals(1, refreshes[0]);
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * A finger's drag from the pager's start across three quarters of its width.
     */
    private static void pull(MainViewPager pager) {
        final long down = SystemClock.uptimeMillis();
        // The drag runs along the vertical middle from x 0 to three quarters of the width; on a
        // pager 400 pixels wide that is 0 to 300.
        final float y = pager.getHeight() / 2f, end = pager.getWidth() * 3 / 4f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each covering a further tenth of the way; on that 400-pixel
            // pager x goes 30, 60 and so on up to 300.
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, end * i / 10, y, 0));
        }
        // The finger lifts at 220 ms, 20 ms after the last move.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, end, y, 0));
    }

    /**
     * Types a name into a group name dialog and presses OK.
     */
    private static void confirm(FragmentActivity activity, String tag, String name) {
        // Idling first lets the dialog fragment added by the previous action be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_group_name)).setText(name);
        ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int memberObservers() {
        // Counts the observers registered on the members URI, as seen by the shadow content
        // resolver.
        return shadowOf(mApp.getContentResolver()).getContentObservers(Groups.Members.CONTENT_URI).size();
    }

    /**
     * The group name of each member row of the account.
     */
    private List<String> groupNames() {
        final List<String> names = new java.util.ArrayList<>();
        // One name per member row, so a group of two members contributes its name twice;
        // mAccountId comes from signInWithFriends.
        try (android.database.Cursor c = mApp.getContentResolver().query(Groups.Members.CONTENT_URI,
                new String[]{Groups.Members.GROUP_NAME}, "account_id = ?", new String[]{mAccountId}, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }
}
