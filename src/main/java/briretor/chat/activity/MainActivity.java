/*
 * Runs the main screen and routes work between its parts. onCreate builds the fragments and wires
 * the views. onStart binds BackgroundOperationService and subscribes to its broadcasts and to the
 * message tables, and onStop undoes each of these. The friends grid, the groups grid and the
 * selected-users bar send every tap to takePicture and every hold to recordVideo, which hand the
 * work to CameraFragment. A RecordGestureListener on the friends container ends the recording.
 * Sending and marking messages read go through the bound service when it is connected, and through
 * static service calls otherwise. Multi-select state lives in the pager, and the friends grid and
 * the selected-users bar mirror it.
 */
package briretor.chat.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.FriendsGridAdapter;
import briretor.chat.adapter.ParcelableGroupsGridAdapter;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.User;
import briretor.chat.fragment.CameraFragment;
import briretor.chat.fragment.CreateGroupDialogFragment;
import briretor.chat.fragment.DashboardFragment;
import briretor.chat.fragment.MessageEntriesDialogFragment;
import briretor.chat.fragment.MessagesViewerFragment;
import briretor.chat.fragment.TutorialsFragment;
import briretor.chat.loader.ParcelableGroupsLoader;
import briretor.chat.model.ParcelableAccount;
import briretor.chat.model.ParcelableGroup;
import briretor.chat.model.ParcelableMessage;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;
import briretor.chat.util.push.BasicXGOperateCallback;
import briretor.chat.util.tutorial.LastPageController;
import briretor.chat.util.tutorial.ReceivedOfficialPhotoController;
import briretor.chat.util.tutorial.SendPhotoToOfficialController;
import briretor.chat.util.tutorial.SendVideoToOfficialController;
import briretor.chat.util.tutorial.WelcomeTutorialController;
import briretor.chat.view.BadgeView;
import briretor.chat.view.ExtendedViewPager;
import briretor.chat.view.FriendsContainerFrameLayout;
import briretor.chat.view.FriendsGridView;
import briretor.chat.view.MainViewPager;
import briretor.chat.view.MessagePane;
import briretor.chat.view.MessageViewerFrameLayout;
import briretor.chat.view.MultiSelectInfoTextView;
import briretor.chat.view.SelectedUsersContainer;
import briretor.chat.view.StatusBarProgressView;
import briretor.chat.view.helper.GestureViewHelper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen: the camera under a pager of the friends grid and the groups grid, the message
 * viewer sliding in over them, the dashboard in a drawer and the first-run tutorials on top. A tap
 * on a friend or group takes a photo for it, holding records a video until the finger lifts.
 */
public class MainActivity extends FragmentActivity implements Constants, CameraFragment.Callback,
        View.OnClickListener, View.OnLongClickListener, MessagePane.MessagePaneListener,
        MessageViewerFrameLayout.Callback, PullToRefreshBase.OnRefreshListener<ExtendedViewPager>,
        FriendsGridView.PullPercentListener, ServiceConnection, LocationListener {

    /**
     * Notified by setMessageVisible, which iterates a copy of this list. A listener may therefore
     * register or unregister during its own callback.
     */
    private final List<MessageOpenListener> mMessageOpenListeners = new ArrayList<>();
    /**
     * Holds the hash codes of message-refresh tasks that are still running. START broadcasts add
     * them and FINISH broadcasts remove them, so the bar keeps spinning until the last task ends.
     * A broadcast without a hash counts as task 0.
     */
    private final Set<Integer> mRefreshingTasks = new HashSet<>();

    private SharedPreferences mPreferences;
    private LocationManager mLocationManager;
    private Handler mHandler;
    private Account mAccount;
    private Location mLocation;
    /**
     * Read from the "location_enabled" preference, default true. While false, getCurrentLocation
     * returns null and no updates are requested.
     */
    private boolean mLocationEnabled;
    /**
     * True between onResume and onPause. setLocationEnabled uses it so it only restarts updates
     * while in the foreground.
     */
    private boolean mResumed;
    /**
     * Set by showMessagesFrom. Closing the viewer clears it and reloads all messages.
     */
    private boolean mMessagesFiltered;
    /**
     * Set in onCreate when tutorials were added; onStart consumes it once.
     */
    private boolean mTutorialsQueued;
    /**
     * The held cell whose bounds decide whether the finger has left it. It is null when no hold
     * recording is tracked.
     */
    private View mRecordingView;

    // The wrapper holds the binder weakly, so the binder itself is kept here while bound.
    private IBinder mServiceBinder;
    /**
     * Null before onServiceConnected and again after onStop or a disconnect. Callers check it and
     * then fall back to static service calls.
     */
    private BackgroundOperationService.BackgroundOperationServiceWrapper mService;

    private DrawerLayout mDrawerLayout;
    private View mCameraContainer;
    private View mCameraForeground;
    private FriendsContainerFrameLayout mFriendsContainer;
    private MainViewPager mViewPager;
    private BadgeView mUnreadCountView;
    private StatusBarProgressView mRefreshProgress;
    private View mMultiSelectContainer;
    private SelectedUsersContainer mSelectedUsersContainer;
    private MessagePane mMessagePane;
    private ToolTipRelativeLayout mToolTipContainer;
    private ImageView mSendAnimationView;
    private TextView mNotifyMessageView;

    private CameraFragment mCameraFragment;
    private MessagesViewerFragment mMessagesViewerFragment;
    private TutorialsFragment mTutorialsFragment;
    /**
     * Set by MainPagerAdapter.instantiateItem, not by a fragment lookup, because the pager owns
     * this fragment. It stays null until the pager has built page 0.
     */
    private FriendsGridFragment mFriendsGridFragment;

    /**
     * The Handler is created on the thread that constructs the activity, so onChange runs there
     * and can update the badge view.
     */
    private final ContentObserver mUnreadObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            updateUnreadCount();
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Defaults to 0 when the service sent no hash.
            final int hashCode = intent.getIntExtra("task_hashcode", 0);
            if (BackgroundOperationService.BROADCAST_SEND_TASK_START.equals(action)
                    || BackgroundOperationService.BROADCAST_SEND_TASK_FINISH.equals(action)) {
                // Each recipient's grid cell shows a progress wheel while its message uploads.
                final boolean start = BackgroundOperationService.BROADCAST_SEND_TASK_START.equals(action);
                final ParcelableUser[] users = Utils.newParcelableArray(intent.getParcelableArrayExtra("users"),
                        ParcelableUser.CREATOR);
                // Until the friends grid exists, the sending state of the cells is simply not
                // shown.
                if (mFriendsGridFragment != null && users != null) {
                    for (final ParcelableUser user : users) {
                        mFriendsGridFragment.setUserSending(user.getId(), start);
                    }
                }
                // A failure is reported when a finish broadcast has "succeeded" false or has no
                // such extra at all.
                if (!start && !intent.getBooleanExtra("succeeded", false)) {
                    showNotifyMessage(getString(R.string.unable_to_send_message), true);
                }
            } else if (BackgroundOperationService.BROADCAST_REFRESH_MESSAGES_TASK_START.equals(action)) {
                // The bar shows as soon as any refresh starts.
                mRefreshingTasks.add(hashCode);
                updateRefreshProgress();
            } else if (BackgroundOperationService.BROADCAST_REFRESH_MESSAGES_TASK_FINISH.equals(action)) {
                // The bar hides only after the last running refresh finishes.
                mRefreshingTasks.remove(hashCode);
                updateRefreshProgress();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = Utils.getCurrentAccount(this);
        // Without an account (e.g. a notification tapped after signing out) the launcher decides
        // where to go.
        if (mAccount == null) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
            return;
        }
        // Used by showNotifyMessage to schedule hiding the banner.
        mHandler = new Handler();
        mPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Missing preference means location is on.
        mLocationEnabled = mPreferences.getBoolean("location_enabled", true);
        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mCameraContainer = findViewById(R.id.camera_fragment_container);
        mCameraForeground = findViewById(R.id.camera_foreground);
        mFriendsContainer = (FriendsContainerFrameLayout) findViewById(R.id.friends_container);
        mViewPager = (MainViewPager) findViewById(R.id.main_pager);
        mUnreadCountView = (BadgeView) findViewById(R.id.unread_count);
        mRefreshProgress = (StatusBarProgressView) findViewById(R.id.refresh_progress);
        mMultiSelectContainer = findViewById(R.id.multi_select_container);
        mSelectedUsersContainer = (SelectedUsersContainer) findViewById(R.id.selected_users_container);
        mMessagePane = (MessagePane) findViewById(R.id.message_pane);
        mToolTipContainer = (ToolTipRelativeLayout) findViewById(R.id.tool_tip_container);
        mSendAnimationView = (ImageView) findViewById(R.id.send_animation);
        mNotifyMessageView = (TextView) findViewById(R.id.notify_message);
        final MultiSelectInfoTextView multiSelectInfo = (MultiSelectInfoTextView) findViewById(R.id.multi_select_info);
        multiSelectInfo.setText(Html.fromHtml(getString(R.string.multi_select_info)));
        // Touches on the hint must not reach the camera below it.
        multiSelectInfo.setBlockTouchEvent(true);

        final FragmentManager fm = getSupportFragmentManager();
        // On a recreate, the fragment manager restores the four fragments itself, so they are
        // added only on a first start. commitNow applies the transaction at once, so the lookups
        // below already find them.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.camera_fragment_container, new CameraFragment())
                    .replace(R.id.messages_fragment_container, new MessagesViewerFragment())
                    .replace(R.id.dashboard_fragment_container, new DashboardFragment())
                    .replace(R.id.tutorials_fragment_container, new TutorialsFragment())
                    .commitNow();
        }
        // Runs on both paths, so the fields point at either the new fragments or the restored
        // ones.
        mCameraFragment = (CameraFragment) fm.findFragmentById(R.id.camera_fragment_container);
        mMessagesViewerFragment = (MessagesViewerFragment) fm.findFragmentById(R.id.messages_fragment_container);
        mTutorialsFragment = (TutorialsFragment) fm.findFragmentById(R.id.tutorials_fragment_container);

        // Both pull directions must reach onRefresh: start enters or confirms multi-select, and
        // end leaves it.
        mViewPager.setMode(PullToRefreshBase.Mode.BOTH);
        mViewPager.setOnRefreshListener(this);
        // Creating the adapter leads the pager to instantiate its pages, and this is what sets
        // mFriendsGridFragment.
        mViewPager.setAdapter(new MainPagerAdapter(this));
        // Ends or cancels a hold recording based on where the finger moves and when it lifts.
        mFriendsContainer.setOnGestureListener(new RecordGestureListener(this));
        mMessagePane.setMessagePaneListener(this);
        mUnreadCountView.setOnClickListener(this);
        mSelectedUsersContainer.setOnClickListener(this);
        mSelectedUsersContainer.setOnLongClickListener(this);

        // The tutorials are queued on every start until the "tutorials_shown" preference is true.
        if (!mPreferences.getBoolean("tutorials_shown", false)) {
            // Shown from onStart, once the tutorials fragment has its inflater.
            mTutorialsFragment.addTutorial("welcome", new WelcomeTutorialController());
            mTutorialsFragment.addTutorial("send_photo_to_official", new SendPhotoToOfficialController());
            mTutorialsFragment.addTutorial("send_video_to_official", new SendVideoToOfficialController());
            mTutorialsFragment.addTutorial("received_official_photo", new ReceivedOfficialPhotoController());
            mTutorialsFragment.addTutorial("last_page", new LastPageController());
            mTutorialsQueued = true;
        }

        // Push registration, the update check and the initial refreshes run only on a first
        // creation, not on a recreate such as a rotation.
        if (savedInstanceState == null) {
            // The callback keeps only the application context, so it does not hold on to this
            // activity.
            XGPushManager.registerPush(this, new PushRegisterCallback(this, mAccount));
            BackgroundOperationService.checkUpdates(this);
            BackgroundOperationService.refreshMessages(this, mAccount);
            if (getIntent().getBooleanExtra("refresh_friend_list", false)) {
                BackgroundOperationService.refreshFriendsList(this, mAccount);
                BackgroundOperationService.refreshGroupsList(this, mAccount);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before showing, so a later onStart does not show the tutorials
        // again.
        if (mTutorialsQueued) {
            mTutorialsQueued = false;
            mTutorialsFragment.showNextTutorial();
        }
        // Paired with unbindService in onStop. mService becomes usable only once
        // onServiceConnected runs.
        bindService(new Intent(this, BackgroundOperationService.class), this, BIND_AUTO_CREATE);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BackgroundOperationService.BROADCAST_SEND_TASK_START);
        filter.addAction(BackgroundOperationService.BROADCAST_SEND_TASK_FINISH);
        filter.addAction(BackgroundOperationService.BROADCAST_REFRESH_MESSAGES_TASK_START);
        filter.addAction(BackgroundOperationService.BROADCAST_REFRESH_MESSAGES_TASK_FINISH);
        registerReceiver(mStateReceiver, filter);
        final ContentResolver cr = getContentResolver();
        // Watching descendants too means any change under either table recounts the unread
        // messages.
        cr.registerContentObserver(CatchChatDataStore.Messages.CONTENT_URI, true, mUnreadObserver);
        cr.registerContentObserver(CatchChatDataStore.ReadMessageIds.CONTENT_URI, true, mUnreadObserver);
        // Recounts at once, since changes made while the activity was stopped were not observed.
        updateUnreadCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Starts location updates only while resumed; onPause removes them.
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        // Listening stops outside the foreground. mLocation keeps the last fix it got.
        mLocationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Undoes onStart. onServiceDisconnected is not called for an unbind, so the service fields
        // are cleared here by hand.
        getContentResolver().unregisterContentObserver(mUnreadObserver);
        unregisterReceiver(mStateReceiver);
        unbindService(this);
        mService = null;
        mServiceBinder = null;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: the drawer, then the message viewer, then
        // multi-select. Only after these does the activity itself close.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (isMessageVisible()) {
            // The viewer closes its full map or reply panel first.
            if (!mMessagesViewerFragment.onBackPressed()) {
                setMessageVisible(false);
            }
        } else if (isMultiSelecting()) {
            endMultiSelect();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // A null binder leaves mService null, so calls keep using the static fallbacks.
        if (service == null) return;
        mServiceBinder = service;
        mService = new BackgroundOperationService.BackgroundOperationServiceWrapper(service);
        // Messages that failed earlier go out again whenever the main screen comes up.
        mService.sendUnsentMessages(new ParcelableAccount(mAccount));
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        mService = null;
        mServiceBinder = null;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Keeps the newest fix. getCurrentLocation hands it out only while location is enabled.
        mLocation = location;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.unread_count: {
                // The badge opens the inbox by sender; picking a sender opens their messages.
                new MessageEntriesDialogFragment().show(getSupportFragmentManager(), "message_entries");
                break;
            }
            case R.id.selected_users_container: {
                // Sends one photo to all selected friends, with no group name, starting from the
                // bar view.
                takePicture(null, v, mSelectedUsersContainer.getUsers());
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        switch (v.getId()) {
            case R.id.selected_users_container: {
                // Returning true consumes the long press, so no click follows it.
                recordVideo(v, null, mSelectedUsersContainer.getUsers());
                return true;
            }
        }
        return false;
    }

    /**
     * Pulling the pager from its start begins multi-select; pulling from the start again saves the
     * selected friends as a new group, and pulling from the end leaves multi-select.
     */
    @Override
    public void onRefresh(final PullToRefreshBase<ExtendedViewPager> refreshView) {
        // A pull from the end always leaves multi-select, and so does a confirm pull from the
        // start.
        if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            if (!isMultiSelecting()) {
                startMultiSelect();
            } else {
                final ParcelableUser[] users = mFriendsGridFragment.getSelectedUsers();
                // With nothing picked, the group dialog is skipped but multi-select still ends.
                if (users.length > 0) {
                    CreateGroupDialogFragment.show(getSupportFragmentManager(), mAccount, users);
                }
                endMultiSelect();
            }
        } else {
            endMultiSelect();
        }
        // Resets the pull header so the next pull can trigger again.
        refreshView.onRefreshComplete();
    }

    @Override
    public void onPullPercentChange(final float percent) {
        // While a refresh runs the bar spins; otherwise it shows how far the grid is pulled.
        if (!mRefreshingTasks.isEmpty()) return;
        mRefreshProgress.setIndeterminate(false);
        // The percent is clamped to 1 before scaling. With a max of 100, 0.5 gives 50 and 1.3
        // gives 100.
        mRefreshProgress.setProgress(Math.round(Math.min(1, percent) * mRefreshProgress.getMax()));
        // A percent of 0 hides the bar.
        mRefreshProgress.setVisibility(percent > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPullTriggered() {
        // Only the message refresh broadcasts task start and finish here, so only it drives the
        // spinning bar.
        BackgroundOperationService.refreshMessages(this, mAccount);
        BackgroundOperationService.refreshFriendsList(this, mAccount);
        BackgroundOperationService.refreshGroupsList(this, mAccount);
    }

    @Override
    public void onMessageOpenOffsetChanged(final float offset) {
        // The grid fades out as the viewer slides in; the viewer then sets the camera state for
        // its own drag offset.
        mFriendsContainer.setAlpha(1 - offset);
        // The viewer's view is null before it is created or after it is destroyed; the drag update
        // is then skipped. For example, offset 0.25 leaves the grid at alpha 0.75.
        if (mMessagesViewerFragment.getView() != null) {
            mMessagesViewerFragment.onDragOffsetChanged(mMessagesViewerFragment.getMessageDragOffset());
        }
    }

    @Override
    public void fitSystemWindows(final Rect insets) {
        // Forwarded from the viewer's frame layout to the fragment that lays out its content.
        mMessagesViewerFragment.fitSystemWindows(insets);
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        mMessagesViewerFragment.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public Account getCurrentAccount() {
        return mAccount;
    }

    public ParcelableUser getCurrentAccountUser() {
        // Builds a new user object from the account on each call.
        return ParcelableUser.createFromAccount(this, mAccount);
    }

    @Override
    public Location getCurrentLocation() {
        // Returns null while location is disabled, even when a fix is held.
        return mLocationEnabled ? mLocation : null;
    }

    public SharedPreferences getSharedPreferences() {
        return mPreferences;
    }

    public CameraFragment getCameraFragment() {
        return mCameraFragment;
    }

    public MessagesViewerFragment getMessagesViewerFragment() {
        return mMessagesViewerFragment;
    }

    public FriendsGridFragment getFriendsGridFragment() {
        return mFriendsGridFragment;
    }

    public ToolTipRelativeLayout getToolTipContainer() {
        return mToolTipContainer;
    }

    public void setLocationEnabled(final boolean enabled) {
        mLocationEnabled = enabled;
        // Always removed first, so enabling twice does not register the listener twice.
        // startLocationUpdates returns early when location is disabled.
        mLocationManager.removeUpdates(this);
        if (mResumed) {
            startLocationUpdates();
        }
    }

    @Override
    public void uploadAndSendMessage(final Account account, final String attachmentPath, final boolean save,
                                     final String type, final String message, final Location location,
                                     final String groupName, final User... targets) {
        // Goes through the bound service when connected, otherwise through the static
        // BackgroundOperationService call.
        if (mService != null) {
            mService.uploadAndSendMessage(new ParcelableAccount(account), attachmentPath, save, type, message,
                    location, groupName, ParcelableUser.createFromUsers(targets));
        } else {
            BackgroundOperationService.uploadAndSendMessage(this, account, attachmentPath, save, type, message,
                    location, targets);
        }
    }

    public void markMessagesRead(final ParcelableAccount account, final ParcelableMessage... messages) {
        // Same fallback as uploadAndSendMessage: the bound wrapper when connected, otherwise the
        // static call.
        if (mService != null) {
            mService.markMessagesRead(account, messages);
        } else {
            BackgroundOperationService.markMessagesRead(this, account, messages);
        }
    }

    public void takePicture(final String groupName, final View view, final User... targets) {
        // A null group name sends to the targets as individual users.
        mCameraFragment.takePicture(groupName, view, targets);
    }

    public void recordVideo(final View view, final String groupName, final User... targets) {
        // Kept so that sliding the finger off this view cancels the recording.
        mRecordingView = view;
        mCameraFragment.recordVideo(view, groupName, targets);
    }

    public void notifyRecordStarted() {
        // Paging and the drawer are locked while recording, so a swipe cannot interrupt the hold.
        mViewPager.setPagingEnabled(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mMessagesViewerFragment.updateNextVisible();
    }

    public void notifyRecordStopped() {
        mViewPager.setPagingEnabled(true);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mMessagesViewerFragment.updateNextVisible();
    }

    /**
     * Shows a line of text at the top for two seconds, on red when it reports a failure.
     */
    public void showNotifyMessage(final String message, final boolean error) {
        mNotifyMessageView.setText(message);
        mNotifyMessageView.setBackgroundResource(error ? R.color.cl_red : R.color.notify_background);
        mNotifyMessageView.setVisibility(View.VISIBLE);
        // The banner view is the token of its hide callback. A new message drops the pending hide
        // and restarts the two seconds.
        mHandler.removeCallbacksAndMessages(mNotifyMessageView);
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                mNotifyMessageView.setVisibility(View.GONE);
            }
        }, mNotifyMessageView, SystemClock.uptimeMillis() + 2000);
    }

    /**
     * Flies a thumbnail of the sent photo or video from the tapped view up and out of the screen.
     */
    public void startSendAnimation(final File file, final View view) {
        // Nothing is animated without a source view or an existing file.
        if (view == null || !file.exists()) return;
        final int size = getResources().getDimensionPixelSize(R.dimen.image_size_send_animation);
        final Bitmap bitmap;
        if (file.getName().endsWith(".mp4")) {
            // The file name decides the kind: names ending in ".mp4" get a video thumbnail,
            // everything else is decoded as an image.
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        } else {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            o.inJustDecodeBounds = false;
            // The smaller side divided by the target size gives the sample factor. For 1920x1080
            // with size 120 that is 1080 / 120 = 9, which the decoder rounds down to 8. A failed
            // bounds decode leaves negative sizes, and max() turns that into 1.
            o.inSampleSize = Math.max(1, Math.min(o.outWidth, o.outHeight) / size);
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        }
        if (bitmap == null) return;
        final int[] parentLocation = new int[2], viewLocation = new int[2];
        ((View) mSendAnimationView.getParent()).getLocationInWindow(parentLocation);
        view.getLocationInWindow(viewLocation);
        // Centres the thumbnail on the tapped view in the parent's coordinates. A view at x 300
        // that is 200 wide, with size 120, starts at 300 + 40 = 340.
        final float startX = viewLocation[0] - parentLocation[0] + (view.getWidth() - size) / 2f;
        final float startY = viewLocation[1] - parentLocation[1] + (view.getHeight() - size) / 2f;
        // Stops any earlier flight before the view is set up for this one.
        mSendAnimationView.animate().cancel();
        mSendAnimationView.setImageBitmap(bitmap);
        mSendAnimationView.setX(startX);
        mSendAnimationView.setY(startY);
        mSendAnimationView.setAlpha(1f);
        mSendAnimationView.setVisibility(View.VISIBLE);
        // Ending at y = -size places the whole thumbnail above the parent's top edge as it fades.
        mSendAnimationView.animate().y(-size).alpha(0f).setDuration(600L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mSendAnimationView.setVisibility(View.GONE);
                // Drops the bitmap once the flight ends, so it is not kept in memory.
                mSendAnimationView.setImageDrawable(null);
            }
        }).start();
    }

    public boolean isMessageVisible() {
        return mMessagePane.isOpened();
    }

    public void setMessageVisible(final boolean visible) {
        // Measured before open or close changes the pane's state.
        final boolean changed = visible != mMessagePane.isOpened();
        if (visible) {
            mMessagePane.open();
        } else {
            mMessagePane.close();
            // Messages picked from the inbox were of one sender; the next opening shows all.
            if (mMessagesFiltered) {
                mMessagesFiltered = false;
                // Restarting with null arguments reloads the viewer without the sender filter.
                mMessagesViewerFragment.getLoaderManager().restartLoader(0, null, mMessagesViewerFragment);
            }
        }
        // Listeners hear only real changes: the viewer also closes itself when it has nothing
        // to show.
        if (!changed) return;
        // Iterates a copy, so listeners may register or unregister during the callback.
        for (final MessageOpenListener listener : new ArrayList<>(mMessageOpenListeners)) {
            if (visible) {
                listener.onMessageOpen();
            } else {
                listener.onMessageClose();
            }
        }
    }

    public float getMessageOpenOffset() {
        return mMessagePane.getOpenOffset();
    }

    public void showMessagesFrom(final String userId) {
        final Bundle args = new Bundle();
        args.putString("user_id", userId);
        mMessagesFiltered = true;
        // The filter is applied first, so the viewer opens on only this sender's messages. Setting
        // the flag makes the next close restore all messages.
        mMessagesViewerFragment.getLoaderManager().restartLoader(0, args, mMessagesViewerFragment);
        setMessageVisible(true);
    }

    public void setCameraVisible(final boolean visible) {
        // INVISIBLE hides the camera while keeping its place in the layout.
        mCameraContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCameraForegroundAlpha(final float alpha) {
        mCameraForeground.setAlpha(alpha);
    }

    public void registerMessageOpenListener(final MessageOpenListener listener) {
        mMessageOpenListeners.add(listener);
    }

    public void unregisterMessageOpenListener(final MessageOpenListener listener) {
        mMessageOpenListeners.remove(listener);
    }

    public boolean isMultiSelecting() {
        // The pager holds the multi-select state; the grid and the bar follow it.
        return mViewPager.isMultiSelecting();
    }

    public void startMultiSelect() {
        // Calling it again while already selecting does nothing; endMultiSelect guards the same
        // way.
        if (isMultiSelecting()) return;
        mViewPager.setMultiSelecting(true);
        // Jumps to the friends page, since only friends can be picked.
        mViewPager.getRefreshableView().setCurrentItem(0);
        mFriendsGridFragment.setMultiSelecting(true);
        mMultiSelectContainer.setVisibility(View.VISIBLE);
        // The grid just cleared its choices, so this shows an empty, disabled bar.
        updateSelectedUsers();
    }

    public void endMultiSelect() {
        if (!isMultiSelecting()) return;
        mViewPager.setMultiSelecting(false);
        mFriendsGridFragment.setMultiSelecting(false);
        mMultiSelectContainer.setVisibility(View.GONE);
        mSelectedUsersContainer.clearUsers();
    }

    public void updateSelectedUsers() {
        final ParcelableUser[] users = mFriendsGridFragment.getSelectedUsers();
        mSelectedUsersContainer.setUsers(new ArrayList<>(Arrays.asList(users)));
        // A disabled bar ignores taps and holds, so nothing is sent to an empty selection.
        mSelectedUsersContainer.setEnabled(users.length > 0);
    }

    private void startLocationUpdates() {
        // Requires both the preference and the fine-location permission; with either missing, no
        // provider is asked.
        if (!mLocationEnabled || checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        // getProviders(true) returns only the providers that are enabled.
        for (final String provider : mLocationManager.getProviders(true)) {
            final Location last = mLocationManager.getLastKnownLocation(provider);
            // Seeds mLocation with the newest last-known fix across providers. A GPS fix five
            // minutes old loses to a network fix one minute old.
            if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                mLocation = last;
            }
            // At most once a minute or every 100 metres.
            mLocationManager.requestLocationUpdates(provider, 60000L, 100f, this);
        }
    }

    private void updateRefreshProgress() {
        // Task progress has no known amount, so the bar spins rather than filling.
        mRefreshProgress.setIndeterminate(true);
        mRefreshProgress.setVisibility(mRefreshingTasks.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Counts the unread messages of senders who are not blocked, as the viewer will show them.
     */
    private void updateUnreadCount() {
        final String accountId = Utils.getAccountId(this, mAccount);
        // Counts the messages of this account whose id is not in the read list and whose sender is
        // not a blocked friend of the account.
        final String where = "account_id = ? AND message_id NOT IN (SELECT message_id FROM read_message_ids"
                + " WHERE account_id = ?) AND from_id NOT IN (SELECT user_id FROM friends WHERE account_id = ?"
                + " AND blocked = 1)";
        final String[] whereArgs = {accountId, accountId, accountId};
        final Cursor c = getContentResolver().query(CatchChatDataStore.Messages.CONTENT_URI,
                new String[]{"_id"}, where, whereArgs, null);
        // A null cursor counts as zero unread messages.
        final int count = c != null ? c.getCount() : 0;
        if (c != null) {
            c.close();
        }
        // 7 shows "7" and 120 shows ".."; a count of zero hides the badge.
        mUnreadCountView.setText(count > 99 ? ".." : String.valueOf(count));
        mUnreadCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Lets the tutorials know when the message viewer opens and closes.
     */
    public interface MessageOpenListener {
        void onMessageOpen();

        void onMessageClose();
    }

    /**
     * The friends grid: tap a friend for a photo, hold for a video. In multi-select a tap picks or
     * drops a friend instead. The cell after the friends opens the add-friends screen.
     */
    public static class FriendsGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        private FriendsGridView mGridView;
        private FriendsGridAdapter mAdapter;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_friends_grid, container, false);
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final MainActivity activity = (MainActivity) getActivity();
            mGridView = (FriendsGridView) getView().findViewById(R.id.friends_grid);
            // The column count comes from the same integer as the layout; the grid reports its own
            // only after measuring.
            mAdapter = new FriendsGridAdapter(activity, getResources().getInteger(R.integer.grid_columns));
            mAdapter.setDisplayUsername(true);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(this);
            mGridView.setOnItemLongClickListener(this);
            mGridView.setPullPercentListener(activity);
            // Loader id 0; on a recreate, initLoader reconnects to the existing loader instead of
            // querying again.
            getLoaderManager().initLoader(0, null, this);
        }

        public GridView getGridView() {
            return mGridView;
        }

        public void setOfficialOnTop(final boolean officialOnTop) {
            // Setting the same value again does nothing and does not reload.
            if (mAdapter.isOfficialOnTop() == officialOnTop) return;
            mAdapter.setOfficialOnTop(officialOnTop);
            // The adapter takes the change on its next cursor.
            getLoaderManager().restartLoader(0, null, this);
        }

        public void setUserSending(final String userId, final boolean sending) {
            if (sending) {
                mAdapter.addSendingUserId(userId);
            } else {
                mAdapter.removeSendingUserId(userId);
            }
        }

        public void setMultiSelecting(final boolean multiSelecting) {
            // Choices are cleared before the mode changes, so no old selection carries into the
            // new mode.
            mGridView.clearChoices();
            mGridView.setChoiceMode(multiSelecting ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
            // Without a choice mode the grid no longer resets the cells it had activated.
            for (int i = 0, j = mGridView.getChildCount(); i < j; i++) {
                mGridView.getChildAt(i).setActivated(false);
            }
            // Redraws the cells for the new mode.
            mAdapter.notifyDataSetChanged();
        }

        public ParcelableUser[] getSelectedUsers() {
            final List<ParcelableUser> users = new ArrayList<>();
            // The grid returns null here in CHOICE_MODE_NONE, so outside multi-select the result
            // is an empty array.
            final SparseBooleanArray checked = mGridView.getCheckedItemPositions();
            if (checked != null) {
                for (int i = 0, j = checked.size(); i < j; i++) {
                    // Entries can be false after a cell was unchecked, and positions that are not
                    // users yield no user; both are skipped.
                    final ParcelableUser user = checked.valueAt(i) ? mAdapter.getUser(checked.keyAt(i)) : null;
                    if (user != null) {
                        users.add(user);
                    }
                }
            }
            return users.toArray(new ParcelableUser[users.size()]);
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final MainActivity activity = (MainActivity) getActivity();
            final ParcelableUser user = mAdapter.getUser(position);
            if (activity.isMultiSelecting()) {
                // The grid has already toggled the cell; only friends can be picked.
                if (user == null) {
                    mGridView.setItemChecked(position, false);
                }
                activity.updateSelectedUsers();
            } else if (user != null) {
                activity.takePicture(null, view, user);
            } else if (position == mAdapter.getActualCount()) {
                final Intent intent = new Intent(activity, InviteFriendsActivity.class);
                intent.putExtra("account", activity.getCurrentAccount());
                startActivity(intent);
            }
        }

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final MainActivity activity = (MainActivity) getActivity();
            final ParcelableUser user = mAdapter.getUser(position);
            // Returning false leaves the press unhandled in multi-select or on a non-user cell.
            if (activity.isMultiSelecting() || user == null) return false;
            activity.recordVideo(view, null, user);
            return true;
        }

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            final MainActivity activity = (MainActivity) getActivity();
            final String accountId = Utils.getAccountId(activity, activity.getCurrentAccount());
            final String where;
            final String[] whereArgs;
            // With the official account drawn on top, its own row would show twice.
            if (mAdapter.isOfficialOnTop()) {
                where = "account_id = ? AND user_id != ?";
                whereArgs = new String[]{accountId, Utils.getOfficialUser().getId()};
            } else {
                where = "account_id = ?";
                whereArgs = new String[]{accountId};
            }
            final boolean sortAutomatically = activity.getSharedPreferences().getBoolean("sort_automatically", true);
            // With "sort_automatically" on (the default), friends with the newest messages come
            // first; otherwise the stored sort_order is used.
            final String sortOrder = sortAutomatically ? "latest_message_timestamp DESC" : "sort_order";
            return new CursorLoader(activity, CatchChatDataStore.Friends.CONTENT_URI,
                    CatchChatDataStore.Friends.COLUMNS, where, whereArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
            // The adapter shows each new result of the friends query as the loader delivers it.
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * The groups grid: tap a group for a photo to its members, hold for a video. The last cell
     * starts multi-select, whose confirm saves the picked friends as a group.
     */
    public static class GroupsGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<ParcelableGroup[]>,
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        private ParcelableGroupsGridAdapter mAdapter;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_groups_grid, container, false);
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final GridView gridView = (GridView) getView().findViewById(R.id.groups_grid);
            mAdapter = new ParcelableGroupsGridAdapter(getActivity());
            gridView.setAdapter(mAdapter);
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final MainActivity activity = (MainActivity) getActivity();
            final ParcelableGroup group = mAdapter.getItem(position);
            // The cell without a group is the one that starts multi-select.
            if (group == null) {
                activity.startMultiSelect();
            } else {
                activity.takePicture(group.getName(), view, group.getMembers());
            }
        }

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final ParcelableGroup group = mAdapter.getItem(position);
            // Holding that cell records nothing and leaves the press unhandled.
            if (group == null) return false;
            ((MainActivity) getActivity()).recordVideo(view, group.getName(), group.getMembers());
            return true;
        }

        @Override
        public Loader<ParcelableGroup[]> onCreateLoader(final int id, final Bundle args) {
            final MainActivity activity = (MainActivity) getActivity();
            // Loads the groups of the current account only.
            return new ParcelableGroupsLoader(activity, Utils.getAccountId(activity, activity.getCurrentAccount()));
        }

        @Override
        public void onLoadFinished(final Loader<ParcelableGroup[]> loader, final ParcelableGroup[] data) {
            // Clears first, so a null result leaves the grid empty.
            mAdapter.clear();
            if (data != null) {
                mAdapter.addAll(Arrays.asList(data));
            }
        }

        @Override
        public void onLoaderReset(final Loader<ParcelableGroup[]> loader) {
            mAdapter.clear();
        }
    }

    /**
     * Page 0 is the friends grid, page 1 the groups grid.
     */
    private static class MainPagerAdapter extends FragmentPagerAdapter {

        private final MainActivity mActivity;

        MainPagerAdapter(final MainActivity activity) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
        }

        @Override
        public Fragment getItem(final int position) {
            // Any position other than 0 gets the groups grid.
            return position == 0 ? new FriendsGridFragment() : new GroupsGridFragment();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Also reached for pages the fragment manager restored, which getItem never sees.
            final Object item = super.instantiateItem(container, position);
            if (item instanceof FriendsGridFragment) {
                mActivity.mFriendsGridFragment = (FriendsGridFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two branches of getItem.
            return 2;
        }
    }

    /**
     * Ends a recording started by holding a cell when the finger lifts, and marks it cancelled
     * while the finger is outside that cell.
     */
    private static class RecordGestureListener extends GestureDetector.SimpleOnGestureListener implements
            GestureViewHelper.OnUpListener, GestureViewHelper.OnCancelListener {

        private final MainActivity mActivity;
        private final Rect mTempRect = new Rect();
        private boolean mMovedOut;

        RecordGestureListener(final MainActivity activity) {
            mActivity = activity;
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            // Each new touch starts as inside the cell.
            mMovedOut = false;
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            final CameraFragment f = mActivity.getCameraFragment();
            final View view = mActivity.mRecordingView;
            // Moves are ignored unless a hold recording is both tracked and running.
            if (view == null || !f.isRecording()) return false;
            view.getGlobalVisibleRect(mTempRect);
            // Compares the finger's raw position with the held view's visible rectangle.
            final boolean movedOut = !mTempRect.contains(Math.round(e2.getRawX()), Math.round(e2.getRawY()));
            // Only a crossing of the cell's edge changes the state, so moving back inside restores
            // a recording that was marked cancelled.
            if (movedOut != mMovedOut) {
                f.setRecordingCancelled(movedOut);
                mMovedOut = movedOut;
            }
            return false;
        }

        @Override
        public void onUp(final MotionEvent event) {
            stopRecording();
        }

        @Override
        public void onCancel(final MotionEvent event) {
            stopRecording();
        }

        private void stopRecording() {
            final CameraFragment f = mActivity.getCameraFragment();
            if (f.isRecording()) {
                f.stopRecording();
            }
            // Runs even when no recording is active.
            f.cancelRecordCountdown();
            // Cleared so that later moves are ignored by onScroll.
            mActivity.mRecordingView = null;
            mMovedOut = false;
        }
    }

    /**
     * Sends the device's push token to the chat service when it differs from the one the account
     * last registered.
     */
    private static class PushRegisterCallback extends BasicXGOperateCallback {

        private final Context mContext;
        private final Account mAccount;

        PushRegisterCallback(final Context context, final Account account) {
            // The application context outlives this activity, so the callback does not keep the
            // activity alive.
            mContext = context.getApplicationContext();
            mAccount = account;
        }

        @Override
        public void onSuccess(final Object data, final int flags) {
            final String token = String.valueOf(data);
            // An unchanged token skips the network call.
            if (token.equals(AccountManager.get(mContext).getUserData(mAccount, "push_token"))) return;
            // Runs on the thread pool, so it does not wait behind tasks on the serial executor.
            new RegisterPushTask(mContext, mAccount, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class RegisterPushTask extends AsyncTask<Object, Object, Object> {

        private final Context mContext;
        private final Account mAccount;
        private final String mToken;

        RegisterPushTask(final Context context, final Account account, final String token) {
            mContext = context;
            mAccount = account;
            mToken = token;
        }

        @Override
        protected Object doInBackground(final Object... params) {
            try {
                Utils.getCatchChatInstance(mContext, mAccount).registerPush(mToken);
                // Stored only after the server accepted the token, so a failed attempt is retried
                // at the next push registration.
                AccountManager.get(mContext).setUserData(mAccount, "push_token", mToken);
            } catch (CatchChatException e) {
                // A failure is only logged, and the stored token stays as it was.
                Log.w("CatchChat", e);
            }
            return null;
        }
    }
}
