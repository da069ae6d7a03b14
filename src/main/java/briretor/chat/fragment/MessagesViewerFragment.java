package briretor.chat.fragment;

import android.accounts.Account;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.PopupMenuCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.MainActivity;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.GeoLocation;
import briretor.chat.api.Message;
import briretor.chat.api.User;
import briretor.chat.api.conf.Configuration;
import briretor.chat.api.conf.ConfigurationBuilder;
import briretor.chat.api.http.HttpClient;
import briretor.chat.api.http.HttpClientWrapper;
import briretor.chat.api.http.HttpResponse;
import briretor.chat.model.ParcelableAccount;
import briretor.chat.model.ParcelableMessage;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.TaskResponse;
import briretor.chat.model.indices.MessageCursorIndices;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.text.HighlightSpan;
import briretor.chat.util.AnimatorUtils;
import briretor.chat.util.CatchChatAutofitHelper;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.LocaleUnit;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;
import briretor.chat.util.VideoLoader;
import briretor.chat.util.content.ContentResolverUtils;
import briretor.chat.util.task.BaseAddFriendTask;
import briretor.chat.view.BadgeView;
import briretor.chat.view.MessageBottomRelativeLayout;
import briretor.chat.view.MessageDraggableContainer;
import briretor.chat.view.MessageInfoContainer;
import briretor.chat.view.MessageViewerFrameLayout;
import briretor.chat.view.ShaderFrameLayout;
import briretor.chat.view.ShortTimeView;
import briretor.chat.view.VideoView;
import briretor.chat.view.WeatherIconView;
import briretor.chat.view.helper.GestureViewHelper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.enrique.stackblur.StackBlurManager;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.Expression;
import org.mariotaku.querybuilder.Tables;
import org.mariotaku.querybuilder.query.SQLSelectQuery;

/**
 * The fragment is itself the listener for its views, loader, media player, image and video
 * loaders, drag container, map, popup menu and text field, so handlers branch on view id where one
 * interface serves several views.
 */
public class MessagesViewerFragment extends Fragment implements Constants, LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, View.OnLongClickListener, ImageLoadingListener, ImageLoadingProgressListener,
        MediaPlayer.OnPreparedListener, VideoLoader.VideoLoadingListener, MessageDraggableContainer.DragListener,
        AMap.OnMapClickListener, MessageViewerFrameLayout.Callback, MediaPlayer.OnErrorListener,
        VideoView.MediaPlayerLifecycleListener, PopupMenu.OnMenuItemClickListener,
        ToolTipView.OnToolTipViewClickedListener, TextWatcher {


    private static final Object SHOWCASE_TAG_NEXT_MESSAGE = "next_message";
    private static final Object SHOWCASE_TAG_REPLY = "reply";
    private ToolTipRelativeLayout mMessageTooltipContainer;
    private View mMessageLoadProgress;
    private ProgressBar mMessageVideoProgress;
    private VideoView mMessageVideoView;
    private TextView mMessageLoadProgressText;
    private ImageView mMessageImageView;
    private View mMessageVideoContainer;
    private ImageView mProfileImageView;
    private ImageView mRequestProfileImageView;
    private TextView mNameView;
    private TextView mDistanceView;
    private MapView mMapView;
    private TextView mMessageView;
    private TextView mRequestMessageView;
    private View mFriendRequestContent;
    private ShortTimeView mTimeView;
    private WeatherIconView mMessageWeatherIconView;
    private TextView mMessageTemperatureView;
    private BadgeView mUnreadCountView;
    private View mUnreadFinishView;
    private View mNextMessageContainer;
    private View mLowBatteryView;
    private View mMoreMenuButton;
    private View mCloseMessageButton;
    private View mReloadMediaButton;
    private View mRequestAcceptButton;
    private View mRequestDeclineButton;

    private View mUnknownPlaceIndicator;
    private View mUnknownPlaceBackground;
    private TextView mMessageWeatherNameView;
    /**
     * Row `_id` of the message on screen, or -1 when none; `onLoadFinished` reopens this id so a
     * reloaded cursor keeps showing the same message when it is still present.
     */
    private long mCurrentCursorId = -1;
    /**
     * Reused by `isLongClickMovedOut` so each scroll event does not allocate a new rectangle.
     */
    private Rect mTempRect = new Rect();
    /**
     * True once the full-map markers and line are on the map; `setFullMapScroll` sets it back to
     * false when the scroll returns to 0, so the next expansion draws them again.
     */
    private boolean mMarkersAdded;
    /**
     * Width reported by the last `onSizeChanged`, used by `setMapViewTranslation` when the map
     * view has not been measured yet.
     */
    private int mViewWidth;
    private EditText mEditMessage;
    private ImageView mEditMessageBlurred;
    private InputMethodManager mInputMethodManager;
    private View mActionBarView;
    private View mSendReplyButton;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Each edit of the reply text refreshes the send button state.
        updateReplyMessageButton();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void fitSystemWindows(Rect insets) {

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Translations in `setFullMapScroll` are proportional to view widths, so they are
        // reapplied at the current full-map state whenever the size changes.
        mViewWidth = w;
        setFullMapScroll(isFullMapVisible() ? 1 : 0);
    }

    public Account getCurrentAccount() {
        return getMainActivity().getCurrentAccount();
    }

    public Location getCurrentLocation() {
        return getMainActivity().getCurrentLocation();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * 0 means the reply panel is closed; `onDragOffsetChanged` treats 1 or more as fully dragged
     * and opens the camera there.
     */
    public float getMessageDragOffset() {
        return mMessageDraggableContainer.getDragOffset();
    }

    public void hideTutorials() {
        // Removes both tooltips added by `showTutorials`.
        mMessageTooltipContainer.removeAllToolTips();
    }

    public boolean isFullMapVisible() {
        return mFullMapVisible;
    }

    public void setFullMapVisible(boolean fullMap) {
        // The flag flips at once while the animation runs, so `isFullMapVisible` reports the
        // target state during the 300 ms transition.
        mFullMapVisible = fullMap;
        final ObjectAnimator animator;
        if (fullMap) {
            // `FullMapProperty.set` is called on each animation frame and forwards the value to
            // `setFullMapScroll`, moving the containers between 0 (normal) and 1 (full map).
            animator = ObjectAnimator.ofFloat(this, new FullMapProperty(), 0, 1);
        } else {
            animator = ObjectAnimator.ofFloat(this, new FullMapProperty(), 1, 0);
        }
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        mProfileImageContainer.setVisibility(fullMap ? View.GONE : View.VISIBLE);
        mActionBarView.setVisibility(fullMap ? View.GONE : View.VISIBLE);
        // Map gestures are on only in full-map mode, so the small preview map does not take
        // touches meant for the message.
        final UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(fullMap);
        final float dragOffset = getMessageDragOffset();
        // The bottom container can be clicked only when the map is not full and the reply panel is
        // not fully open.
        updateBottomContainerState(fullMap, dragOffset >= 1);

        // Video keeps playing only while the message is in its plain state; showing the full map
        // or any reply drag pauses it.
        if (mMessageVideoContainer.getVisibility() == View.VISIBLE) {
            if (fullMap || dragOffset > 0) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
    }

    public boolean onBackPressed() {
        // The full map is closed before the reply panel, so one back press undoes one layer; false
        // tells the caller that nothing was consumed.
        if (isFullMapVisible()) {
            setFullMapVisible(false);
            return true;
        } else if (isReplyOpened()) {
            setReplyOpened(false);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.toggle_edit_message: {
                // The toggle's activated state is set by `startEditMessage` and cleared by
                // `stopEditMessage`, so it records whether editing is on.
                if (v.isActivated()) {
                    stopEditMessage();
                } else {
                    startEditMessage();
                }
                break;
            }
            case R.id.next_message_container: {
                // The current message is marked read before advancing; the loader query excludes
                // read ids, so a later reload will not bring it back.
                AnimatorUtils.playPulseAnimation(v, 300L);
                final ParcelableMessage message = getCurrentMessage();
                if (message != null) {
                    markMessageRead(message);
                }
                openNextMessage();
                break;
            }
            case R.id.message_profile_image: {
                final ParcelableMessage message = getCurrentMessage();
                if (message == null) return;
                if (isReplyOpened()) {
                    // `onLongClick` returns false, so a click can still arrive after a long press;
                    // `mLongClicking` stops that click from also taking a picture.
                    if (!mLongClicking) {
                        takePicture(v, message.getFrom());
                    }
                } else {
                    // A plain tap on the sender's image opens the reply panel first; a tap while
                    // it is open takes a picture addressed to the sender.
                    setReplyOpened(true);
                }
                break;
            }
            case R.id.close_message: {
                closeMessageViewer();
                break;
            }
            case R.id.more_menu: {
                // Any earlier popup is dismissed so at most one menu is open.
                if (mPopupMenu != null) {
                    mPopupMenu.dismiss();
                }
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.inflate(R.menu.menu_messages_viewer);
                popupMenu.setOnMenuItemClickListener(this);
                // The button also gets a drag-to-open listener, so pressing and sliding onto an
                // item picks it in one gesture.
                v.setOnTouchListener(PopupMenuCompat.getDragToOpenListener(popupMenu));
                popupMenu.show();
                mPopupMenu = popupMenu;
                break;
            }
            case R.id.friend_request_decline: {
                final ParcelableMessage message = getCurrentMessage();
                if (message != null) {
                    final Account account = getCurrentAccount();
                    final User user = message.getFrom();
                    // Declining marks every stored message from that sender for this account as
                    // read, not just the one shown, and then moves on.
                    final String where = String.format("%s = ? AND %s = ?", "account_id", "from_id");
                    String[] whereArgs = {Utils.getAccountId(getMainActivity(), account), user.getId()};
                    ContentResolver cr = getMainActivity().getContentResolver();
                    Cursor c = cr.query(CatchChatDataStore.Messages.CONTENT_URI,
                            CatchChatDataStore.Messages.COLUMNS, where, whereArgs, null);
                    MessageCursorIndices ci = new MessageCursorIndices(c);
                    while (c.moveToNext()) {
                        markMessageRead(new ParcelableMessage(c, ci));
                    }
                    c.close();
                    openNextMessage();
                }
                break;
            }
            case R.id.friend_request_accept: {
                // A second tap while an add-friend task is running is ignored, so the request is
                // not sent twice.
                if (mAddFriendTask != null && mAddFriendTask.getStatus() == AsyncTask.Status.RUNNING)
                    break;
                final ParcelableMessage message = getCurrentMessage();
                if (message == null) return;
                mAddFriendTask = new AddFriendTask(this, getCurrentAccount(), message.getFrom());
                mAddFriendTask.execute();
                break;
            }
            case R.id.send_message_reply: {
                String message = ParseUtils.parseString(mEditMessage.getText());
                // Empty or blank reply text does nothing.
                if (TextUtils.isEmpty(message)) return;
                ReplyMessageTask task = new ReplyMessageTask(this, getCurrentAccount(), getCurrentMessage(),
                        message, getCurrentLocation());
                // The serial executor makes replies blur, save and send one after another, in the
                // order they were sent.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                // Editing is closed right after queuing the task, which also clears the text
                // field.
                stopEditMessage();
                break;
            }
            case R.id.reload_media: {
                final ParcelableMessage message = getCurrentMessage();
                if (message == null) return;
                // Retries the media download of the current message after a failure showed the
                // reload button.
                loadMedia(message);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final MainActivity activity = getMainActivity();
        final Account account = getCurrentAccount();
        final User accountUser = ParcelableUser.createFromAccount(activity, account);

        Uri uri = CatchChatDataStore.Messages.CONTENT_URI;
        String[] projection = CatchChatDataStore.Messages.COLUMNS;

        // Subquery: ids of users this account has marked as blocked in its friends table.
        SQLSelectQuery.Builder blockedIdsQueryBuilder = new SQLSelectQuery.Builder();
        blockedIdsQueryBuilder.select(new Columns.Column("user_id"));
        blockedIdsQueryBuilder.from(new Tables("friends"));
        Expression blockedIdsWhere = Expression.and(Expression.equalsArgs("account_id"),
                Expression.equals(new Columns.Column("blocked"), 1L));
        blockedIdsQueryBuilder.where(blockedIdsWhere);

        // Subquery: message ids this account has already read; it takes the account id as its own
        // argument.
        SQLSelectQuery.Builder readIdsQueryBuilder = new SQLSelectQuery.Builder();
        readIdsQueryBuilder.select(new Columns.Column("message_id"));
        readIdsQueryBuilder.from(new Tables("read_message_ids"));
        Expression readIdsWhere = Expression.and(Expression.equalsArgs("account_id"));
        readIdsQueryBuilder.where(readIdsWhere);

        String selection;
        String[] selectionArgs;

        // `initLoader` in `onActivityCreated` passes null arguments, so that call takes the branch
        // that shows all senders.
        if (args != null && args.containsKey("user_id")) {
            selection = String.format(Locale.ROOT, "%s = ? AND %s = ? AND %s NOT IN(%s) AND %s NOT IN (%s)",
                    "account_id", "from_id", "from_id",
                    blockedIdsQueryBuilder.buildSQL(), "message_id", readIdsQueryBuilder.buildSQL());
            // The argument order follows the placeholders: account id, sender id, then account id
            // for the blocked subquery and account id for the read subquery.
            selectionArgs = new String[]{accountUser.getId(),
                    args.getString("user_id"),
                    accountUser.getId(), accountUser.getId()};
        } else {
            selection = String.format(Locale.ROOT, "%s = ? AND %s NOT IN(%s) AND %s NOT IN (%s)",
                    "account_id", "from_id", blockedIdsQueryBuilder.buildSQL(),
                    "message_id", readIdsQueryBuilder.buildSQL());
            selectionArgs = new String[]{accountUser.getId(),
                    accountUser.getId(), accountUser.getId()};
        }


        // Oldest messages come first, so moving the cursor forward shows newer messages.
        return new CursorLoader(activity, uri, projection, selection, selectionArgs,
                "timestamp ASC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Reopens the previously shown row; if it is gone, `openMessageWithId` falls back to the
        // first row or closes the viewer when no rows are left.
        if (cursor != null) {
            mCursor = cursor;
            openMessageWithId(mCurrentCursorId);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    @Override
    public void onCreateMediaPlayer() {
        // Runs when the video view creates its player; a file that finished loading while no
        // player existed is prepared here.
        if (mVideoFile != null) {
            try {
                mMessageVideoView.setDataSource(mVideoFile.getAbsolutePath());
                mMessageVideoView.prepareAsync();
            } catch (IOException e) {
                Log.w("CatchChat", e);
            }
        }
    }

    @Override
    public void onDestroyMediaPlayer() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up in `onViewCreated` and wired in
        // `onActivityCreated`.
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Binds every view field; nothing is configured yet, so these fields must be set before
        // `onActivityCreated` uses them.
        super.onViewCreated(view, savedInstanceState);
        mMessageVideoContainer = view.findViewById(R.id.message_video_container);
        mMessageVideoView = (VideoView) view.findViewById(R.id.message_video);
        mMessageVideoProgress = (ProgressBar) view.findViewById(R.id.message_video_progress);
        mMessageImageView = (ImageView) view.findViewById(R.id.message_image);
        mMapView = (MapView) view.findViewById(R.id.message_map);
        mNameView = (TextView) view.findViewById(R.id.message_name);
        mTimeView = (ShortTimeView) view.findViewById(R.id.message_time);
        mDistanceView = (TextView) view.findViewById(R.id.message_distance);
        mMessageWeatherIconView = (WeatherIconView) view.findViewById(R.id.message_weather_icon);
        mMessageTemperatureView = (TextView) view.findViewById(R.id.message_weather_temperature);
        mMessageWeatherNameView = (TextView) view.findViewById(R.id.message_weather_name);
        mMessageView = (TextView) view.findViewById(R.id.message_text);
        mProfileImageView = (ImageView) view.findViewById(R.id.message_profile_image);
        mUnreadCountView = (BadgeView) view.findViewById(R.id.unread_count);
        mUnreadFinishView = view.findViewById(R.id.unread_finish);
        mNextMessageContainer = view.findViewById(R.id.next_message_container);
        mMessageLoadProgress = view.findViewById(R.id.message_load_progress);
        mMessageLoadProgressText = (TextView) view.findViewById(R.id.message_load_progress_text);
        mUnknownPlaceIndicator = view.findViewById(R.id.unknown_place_indicator);
        mUnknownPlaceBackground = view.findViewById(R.id.unknown_place_background);
        mMessageDraggableContainer = (MessageDraggableContainer) view.findViewById(R.id.message_drag_container);
        mProfileImageContainer = (ViewGroup) view.findViewById(R.id.message_profile_image_container);
        mMessageMapContainer = (ShaderFrameLayout) view.findViewById(R.id.message_map_container);
        mMessageBottomContainer = (MessageBottomRelativeLayout) view.findViewById(R.id.message_bottom_container);
        mMessageInfoContainer = (MessageInfoContainer) view.findViewById(R.id.message_info_container);
        mMessageControlsContainer = view.findViewById(R.id.message_controls_container);
        mReloadMediaButton = view.findViewById(R.id.reload_media);
        mFriendRequestContent = view.findViewById(R.id.friend_request_content);
        mRequestProfileImageView = (ImageView) view.findViewById(R.id.friend_request_profile_image);
        mRequestMessageView = (TextView) view.findViewById(R.id.friend_request_message);
        mRequestAcceptButton = view.findViewById(R.id.friend_request_accept);
        mRequestDeclineButton = view.findViewById(R.id.friend_request_decline);
        mCloseMessageButton = view.findViewById(R.id.close_message);
        mMoreMenuButton = view.findViewById(R.id.more_menu);
        mMessageTooltipContainer = (ToolTipRelativeLayout) view.findViewById(R.id.message_tooltip_container);
        mActionBarView = view.findViewById(R.id.action_bar);
        mEditMessageToggle = (ImageButton) view.findViewById(R.id.toggle_edit_message);
        mEditMessage = (EditText) view.findViewById(R.id.edit_media_message);
        mEditMessageMask = view.findViewById(R.id.edit_media_message_mask);
        mEditMessageBlurred = (ImageView) view.findViewById(R.id.edit_media_message_blurred);
        mSendReplyButton = view.findViewById(R.id.send_message_reply);
        mLowBatteryView = view.findViewById(R.id.low_battery);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mScreenshotObserver = new ScreenshotObserver(this);
        mHandler = new Handler();
        final MainActivity activity = getMainActivity();
        // Private preferences are read through the activity rather than the fragment.
        mPreferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        CatchChatApplication app = CatchChatApplication.getInstance(activity);
        mImageLoader = app.getImageLoaderWrapper();
        mVideoLoader = app.getVideoPreloader();
        // The map view needs the fragment's lifecycle forwarded to it: create here, then resume,
        // pause, save state and destroy in the matching callbacks below.
        mMapView.onCreate(savedInstanceState);
        mMap = mMapView.getMap();

        View decor = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decor.getViewTreeObserver();
        // A global layout listener on the window's decor view detects the soft keyboard opening
        // and closing; it is removed again in `onDestroyView`.
        observer.addOnGlobalLayoutListener(mIMEStateListener = new IMEStateListener(this, decor));

        final UiSettings uiSettings = mMap.getUiSettings();
        // The preview starts with zoom controls, compass and gestures off; `setFullMapVisible`
        // turns gestures on for full-map mode.
        uiSettings.setLogoPosition(2);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setAllGesturesEnabled(false);
        mMapView.getMap().setOnMapClickListener(this);

        mMessageView.setMovementMethod(ArrowKeyMovementMethod.getInstance());

        // The message text shrinks from 36 sp down to 22 sp so that it fits in two lines; the
        // reply field uses the same limits, so both look alike.
        final CatchChatAutofitHelper messageFitHelper = CatchChatAutofitHelper.create(mMessageView);
        messageFitHelper.setEnabled(true);
        messageFitHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        messageFitHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        messageFitHelper.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        messageFitHelper.setMaxLines(2);
        final CatchChatAutofitHelper editMessageHelper = CatchChatAutofitHelper.create(mEditMessage);
        editMessageHelper.setEnabled(true);
        editMessageHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        editMessageHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        editMessageHelper.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        editMessageHelper.setMaxLines(2);
        // The fragment watches the reply text, and `onTextChanged` updates the send button.
        mEditMessage.addTextChangedListener(this);
        mEditMessageToggle.setOnClickListener(this);

        mMessageDraggableContainer.setDragListener(this);
        mMessageVideoView.setMediaPlayerLifecycleListener(this);
        mMessageVideoView.setOnPreparedListener(this);
        mNextMessageContainer.setOnClickListener(this);
        mRequestAcceptButton.setOnClickListener(this);
        mRequestDeclineButton.setOnClickListener(this);
        mCloseMessageButton.setOnClickListener(this);
        mMoreMenuButton.setOnClickListener(this);
        mProfileImageView.setOnClickListener(this);
        mProfileImageView.setOnLongClickListener(this);
        // Starts the unread-message loader; its results arrive in `onLoadFinished`.
        getLoaderManager().initLoader(0, null, this);
        mUnreadCountView.setVisibility(View.GONE);
        mSendReplyButton.setOnClickListener(this);
        // Taps, scrolls and releases on the bottom area drive the full-map toggle and the
        // press-and-hold recording gesture.
        mMessageBottomContainer.setOnGestureListener(new MessageBottomContainerGestureListener(this));
        // Used to re-enable the next-message button after a short delay each time a message is
        // shown.
        mAllowClickNextRunnable = new AllowClickNextRunnable(this);
        // The send button stays hidden until editing starts.
        mSendReplyButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        final MainActivity activity = getMainActivity();
        // The screenshot observer and the video broadcast receiver are registered here and
        // unregistered in `onStop`, so they are active only while the fragment is started.
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, mScreenshotObserver);
        IntentFilter filter = new IntentFilter("briretor.chat.video_preloader.broadcast.VIDEO_LOAD_FINISHED");
        activity.registerReceiver(mStateReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        final MainActivity activity = getMainActivity();
        final boolean fullMap = isFullMapVisible();
        final float dragOffset = getMessageDragOffset();
        final float openOffset = activity.getMessageOpenOffset();
        if (mMessageVideoContainer.getVisibility() == View.VISIBLE) {
            if (fullMap || dragOffset > 0 || openOffset < 1) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its own state in the fragment's saved bundle.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        // Playback pauses whenever the fragment pauses, whatever the drag or map state.
        pausePlayback();
        super.onPause();
    }

    @Override
    public void onStop() {
        final MainActivity activity = getMainActivity();
        activity.getContentResolver().unregisterContentObserver(mScreenshotObserver);
        activity.unregisterReceiver(mStateReceiver);
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();
        View decor = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decor.getViewTreeObserver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(mIMEStateListener);
        } else {
            //noinspection deprecation
            observer.removeGlobalOnLayoutListener(mIMEStateListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDragOffsetChanged(float dragOffset) {
        final MainActivity activity = getMainActivity();
        final float openOffset = activity.getMessageOpenOffset();
        // The camera is made visible as soon as the panel moves or the message view is not fully
        // open, and its foreground fades as (1 - drag) × open; for example drag 0.25 and open 1
        // give alpha 0.75.
        activity.setCameraVisible(dragOffset > 0 || activity.getMessageOpenOffset() < 1);
        activity.setCameraForegroundAlpha((1 - dragOffset) * openOffset);
        if (mMessageVideoContainer.getVisibility() == View.VISIBLE) {
            if (dragOffset > 0 || openOffset < 1) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
        // The map slides with the drag at full-map factor 0, so dragging never counts as full-map
        // mode.
        setMapViewTranslation(dragOffset, 0);
        final Drawable profileFrame = mProfileImageContainer.getBackground();
        if (profileFrame != null) {
            // The frame fades with the drag: at drag 0.5 the alpha is round(127.5) = 128.
            profileFrame.setAlpha(Math.round(255 * (1 - dragOffset)));
            profileFrame.invalidateSelf();
        }
        mMessageMapContainer.setShaderAlpha(dragOffset);
        // For a message with no location, the bottom state, camera opening and action bar are left
        // unchanged by dragging.
        if (mUnknownPlaceIndicator.getVisibility() != View.VISIBLE) {
            updateBottomContainerState(isFullMapVisible(), dragOffset >= 1);
            final CameraFragment cf = getCameraFragment();
            // Reaching the fully dragged position opens the camera for the reply.
            if (cf != null && dragOffset >= 1) {
                cf.openCamera();
            }
            mActionBarView.setAlpha(1 - dragOffset);
            mActionBarView.setVisibility(dragOffset >= 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false marks the error as not handled by this listener.
        return false;
    }

    @Override
    public void onLoadingStarted(final String imageUri, final View view) {
        // Download start: the percentage text appears, and the message text and reload button hide
        // until the image arrives.
        setProgressText(0);
        mMessageLoadProgress.setVisibility(View.VISIBLE);
        mMessageLoadProgressText.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.GONE);
        mReloadMediaButton.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
        // Failure hides the progress and shows the reload button so the user can retry through
        // `loadMedia`.
        setProgressText(0);
        mMessageLoadProgress.setVisibility(View.GONE);
        mMessageLoadProgressText.setVisibility(View.GONE);
        mMessageView.setVisibility(View.VISIBLE);
        mReloadMediaButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
        // Success hides the progress and shows the caption over the image.
        setProgressText(0);
        mMessageLoadProgress.setVisibility(View.GONE);
        mMessageLoadProgressText.setVisibility(View.GONE);
        mMessageView.setVisibility(View.VISIBLE);
        mReloadMediaButton.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(final String imageUri, final View view) {
        // Cancellation hides the progress but leaves the reload button unchanged.
        setProgressText(0);
        mMessageLoadProgress.setVisibility(View.GONE);
        mMessageLoadProgressText.setVisibility(View.GONE);
        mMessageView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onLongClick(final View v) {
        switch (v.getId()) {
            case R.id.message_profile_image: {
                // Reads the field directly, the same value `getCurrentMessage` returns.
                final ParcelableMessage message = mCurrentMessage;
                if (message == null) return false;
                // Holding the sender's image while the reply panel is open records a video to the
                // sender; otherwise the hold only opens the panel.
                if (mMessageDraggableContainer.isOpened()) {
                    recordVideo(v, message.getFrom());
                } else {
                    mMessageDraggableContainer.open();
                }
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Remembers the held view so later scroll events can tell whether the finger left
                // it, and sets the flag that stops the trailing click in `onClick`.
                setLongClickingView(v);
                setLongClicking(true);
                break;
            }
        }
        // Not consuming the long click lets the gesture continue to the click handler.
        return false;
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        // A tap on the map closes only the full map; in the preview, map taps change nothing.
        if (isFullMapVisible()) {
            setFullMapVisible(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.block: {
                // Block and report both open a dialog in the child fragment manager for the sender
                // of the message shown.
                final FragmentManager fm = getChildFragmentManager();
                final Account account = getCurrentAccount();
                final ParcelableUser user = getCurrentMessage().getFrom();
                BlockFriendsDialogFragment.show(fm, account, user);
                return true;
            }
            case R.id.report: {
                final FragmentManager fm = getChildFragmentManager();
                final Account account = getCurrentAccount();
                final ParcelableUser user = getCurrentMessage().getFrom();
                ReportUsersDialogFragment.show(fm, account, user);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        Log.d("CatchChat", String.format("onPrepared, dur:%d", mp.getDuration()));
        final MainActivity activity = getMainActivity();
        if (activity.isMessageVisible()) {
            mp.setLooping(true);
            mp.start();
            mMessageLoadProgress.setVisibility(View.GONE);
            mMessageVideoView.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.VISIBLE);
            mMessageVideoProgress.setVisibility(View.VISIBLE);
            // The progress runnable reposts itself every 16 ms; `showMessage` stops it by clearing
            // all handler callbacks when the message changes.
            mHandler.post(new VideoPlayProgressRunnable(mHandler, mMessageVideoProgress, mMessageVideoView));
        }
    }

    @Override
    public void onProgressUpdate(final String imageUri, final View view, final int current, final int total) {
        final ParcelableMessage message = getCurrentMessage();
        // Updates for a different URI are ignored, and a total of 0 is skipped to avoid dividing
        // by zero; 512 of 2048 bytes shows "25%".
        if (message == null || total == 0 || !imageUri.equals(message.getAttachment())) return;
        setProgressText(current * 100 / total);
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {

    }

    @Override
    public void onVideoLoadingStarted(final String uri, final VideoLoader.VideoLoadingListener listener) {
        // A new download clears `mVideoFile`, so `resumePlayback` will not start a player with no
        // ready file.
        setProgressText(0);
        mMessageVideoView.setVisibility(View.INVISIBLE);
        mMessageVideoProgress.setVisibility(View.GONE);
        mMessageLoadProgress.setVisibility(View.VISIBLE);
        mMessageLoadProgressText.setVisibility(View.VISIBLE);
        mReloadMediaButton.setVisibility(View.GONE);
        mVideoFile = null;
    }

    @Override
    public void onVideoLoadingFailed(final String uri, final VideoLoader.VideoLoadingListener listener, final Exception reason) {
        setProgressText(0);
        mMessageVideoView.setVisibility(View.INVISIBLE);
        mMessageVideoProgress.setVisibility(View.GONE);
        mMessageLoadProgress.setVisibility(View.GONE);
        mMessageLoadProgressText.setVisibility(View.GONE);
        mReloadMediaButton.setVisibility(View.VISIBLE);
        mVideoFile = null;
    }

    @Override
    public void onVideoLoadingProgressUpdate(final String uri, final VideoLoader.VideoLoadingListener listener, final int current, final int total) {
        final ParcelableMessage message = getCurrentMessage();
        // Same stale-URI and zero-total checks as the image progress callback.
        if (message == null || total == 0 || !uri.equals(message.getAttachment())) return;
        setProgressText(current * 100 / total);
    }

    @Override
    public void onVideoLoadingCancelled(final String uri, final VideoLoader.VideoLoadingListener listener) {
        setProgressText(0);
        mMessageVideoView.setVisibility(View.INVISIBLE);
        mMessageVideoProgress.setVisibility(View.GONE);
        mMessageLoadProgress.setVisibility(View.GONE);
        mMessageLoadProgressText.setVisibility(View.GONE);
        mVideoFile = null;
    }

    @Override
    public void onVideoLoadingComplete(final String uri, final VideoLoader.VideoLoadingListener listener, final File file) {
        final ParcelableMessage message = getCurrentMessage();
        // The video of a message shown earlier leaves the shown one and its playback alone.
        if (message == null || uri == null || !uri.equals(message.getAttachment())) return;
        setProgressText(0);
        mMessageVideoProgress.setVisibility(View.GONE);
        mMessageVideoView.setVisibility(View.VISIBLE);
        mMessageLoadProgressText.setVisibility(View.GONE);
        // The same file can be reported twice, by the loader listener and by the broadcast through
        // `notifyVideoLoadFinish`; the second report leaves the running player alone.
        if (file.equals(mVideoFile)) return;
        mVideoFile = file;
        // The player is stopped and reset before it gets a new data source.
        if (mMessageVideoView.isPlaying()) {
            mMessageVideoView.stop();
        }
        mMessageVideoView.reset();
        // The file is prepared only if the reply panel is closed and the player exists. Otherwise
        // mVideoFile is kept, and onCreateMediaPlayer prepares it once the player is created.
        if (getMessageDragOffset() <= 0 && mMessageVideoView.isMediaPlayerCreated()) {
            try {
                mMessageVideoView.setDataSource(file.getAbsolutePath());
                mMessageVideoView.prepareAsync();
            } catch (IOException e) {
                Log.w("CatchChat", e);
            }
        }
        // A loaded video no longer needs the retry button.
        mReloadMediaButton.setVisibility(View.GONE);
    }

    /**
     * Pauses only a playing video, so calling it in any state does nothing harmful.
     */
    public void pausePlayback() {
        if (mMessageVideoView.isPlaying()) {
            mMessageVideoView.pause();
        }
    }

    public void resumePlayback() {
        // Resumes only a paused video whose file is ready and only while editing is off, so edit
        // mode keeps the video still.
        if (mMessageVideoView.isPaused() && mVideoFile != null && !mEditMessageToggle.isActivated()) {
            mMessageVideoView.start();
        }
    }

    /**
     * Shows two tooltips, one on the next-message button and one on the sender's image; the
     * fragment is their click listener.
     */
    public void showTutorials() {
        // Remove all tutorials
        mMessageTooltipContainer.removeAllToolTips();
        CharSequence nextMessage = Html.fromHtml(getString(R.string.tutorial_message_next_message));
        ToolTip nextMessageToolTip = ThemeUtils.getThemedToolTip(getActivity(), nextMessage);
        ToolTipView nextMessageToolTipView = mMessageTooltipContainer.showToolTipForView(nextMessageToolTip,
                mNextMessageContainer);
        nextMessageToolTipView.setOnToolTipViewClickedListener(this);

        CharSequence replyMessage = Html.fromHtml(getString(R.string.tutorial_message_reply));
        ToolTip replyToolTip = ThemeUtils.getThemedToolTip(getActivity(), replyMessage);
        ToolTipView replyToolTipView = mMessageTooltipContainer.showToolTipForView(replyToolTip,
                mProfileImageView);
        replyToolTipView.setOnToolTipViewClickedListener(this);
    }

    public void updateNextVisible() {
        // The next-message button hides while the camera is recording or a reply is being typed.
        final boolean visible = !isRecording() && !mEditMessageToggle.isActivated();
        mNextMessageContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the upload and send straight to the activity.
     */
    public void uploadAndSendMessage(Account account, String attachmentPath, boolean save,
                                     String type, String message, Location location,
                                     String groupName, User... targets) {
        final MainActivity activity = getMainActivity();
        activity.uploadAndSendMessage(account, attachmentPath, save, type, message, location, groupName, targets);
    }

    /**
     * Each camera helper below checks that the activity has a camera fragment before calling it.
     */
    private void cancelRecordCountdown() {
        final CameraFragment f = getCameraFragment();
        if (f != null) {
            f.cancelRecordCountdown();
        }
    }

    private void closeMessageViewer() {
        getMainActivity().setMessageVisible(false);
    }

    private CameraFragment getCameraFragment() {
        final MainActivity activity = getMainActivity();
        return activity.getCameraFragment();
    }

    private ParcelableMessage getCurrentMessage() {
        return mCurrentMessage;
    }

    /**
     * Returns the cached local file of the message's media, or null for other types; the result
     * can be null or missing when the media is not cached.
     */
    private File getMediaFile(ParcelableMessage message) {
        switch (message.getType()) {
            case IMAGE: {
                return mImageLoader.getCachedImageFile(message.getAttachment());
            }
            case VIDEO: {
                return mVideoLoader.getCachedVideoFile(message.getAttachment(), false);
            }
        }
        return null;
    }

    /**
     * Moves the shared cursor forward as a side effect, so the next `openNextMessage` starts from
     * the new position.
     */
    private long getNextMessageCursorId() {
        final Cursor cursor = mCursor;
        if (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return -1;
    }

    /**
     * Compares raw screen coordinates with the image's on-screen rectangle, edges included, so a
     * tap on the image is not also taken as a full-map toggle.
     */
    private boolean isClickingProfileImageView(MotionEvent e) {
        final int[] location = new int[2];
        mProfileImageView.getLocationOnScreen(location);
        final float x = e.getRawX(), y = e.getRawY();
        final int left = location[0], top = location[1];
        final int bottom = top + mProfileImageView.getHeight(), right = left + mProfileImageView.getWidth();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private boolean isLongClickMovedOut(float rawX, float rawY) {
        // With no long-click view set, the finger never counts as moved out.
        if (mLongClickingView == null) return false;
        mLongClickingView.getGlobalVisibleRect(mTempRect);
        return !mTempRect.contains(Math.round(rawX), Math.round(rawY));
    }

    private boolean isRecording() {
        final CameraFragment f = getCameraFragment();
        return f != null && f.isRecording();
    }

    private boolean isReplyOpened() {
        // The reply panel state is the draggable container's open state.
        return mMessageDraggableContainer.isOpened();
    }

    private void setReplyOpened(final boolean replyOpened) {
        if (replyOpened) {
            mMessageDraggableContainer.open();
        } else {
            mMessageDraggableContainer.close();
        }
    }

    /**
     * Clears the previous media and starts loading this message's image or video; the loader
     * callbacks then update progress and visibility.
     */
    private void loadMedia(final ParcelableMessage message) {
        mMessageVideoView.setVisibility(View.INVISIBLE);
        // The video surface is painted black, when available, so the last frame of the previous
        // video does not show while the next one loads.
        if (mMessageVideoView.isAvailable()) {
            final Canvas canvas = mMessageVideoView.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                mMessageVideoView.unlockCanvasAndPost(canvas);
            }
        }
        switch (message.getType()) {
            case IMAGE: {
                mMessageImageView.setVisibility(View.VISIBLE);
                mMessageVideoContainer.setVisibility(View.INVISIBLE);
                // The fragment receives both the loading and the progress callbacks for the image.
                mImageLoader.displayImage(message.getAttachment(), mMessageImageView, this, this);
                break;
            }
            case VIDEO: {
                mMessageImageView.setVisibility(View.INVISIBLE);
                mMessageVideoContainer.setVisibility(View.VISIBLE);
                // A video message cancels any image still loading into the image view, so a late
                // image does not appear behind the video.
                mVideoLoader.loadVideo(message.getAttachment(), this);
                mImageLoader.cancelDisplaying(mMessageImageView);
                break;
            }
        }
    }

    private void markMessageRead(ParcelableMessage message) {
        final MainActivity activity = getMainActivity();
        final Account account = getCurrentAccount();
        // Nothing is marked when the activity, account or message is missing.
        if (activity == null || account == null || message == null) return;
        activity.markMessagesRead(new ParcelableAccount(account), message);
    }

    private void notifyScreenshotTaken() {
        final MainActivity activity = getMainActivity();
        final ParcelableMessage message = getCurrentMessage();
        final Account account = getCurrentAccount();
    }

    private void notifyVideoLoadFinish(String uri) {
        // Broadcast from the video preloader: only the current message's attachment matters, and
        // the result is taken from the cache, which decides success or failure.
        final ParcelableMessage message = getCurrentMessage();
        if (message == null || !uri.equals(message.getAttachment())) return;
        File file = mVideoLoader.getCachedVideoFile(uri, false);
        if (file != null) {
            onVideoLoadingComplete(uri, this, file);
        } else {
            onVideoLoadingFailed(uri, this, null);
        }
    }

    private void onLongClickMovedIn() {
        // Moving the finger back onto the held view clears the cancel mark, but only while
        // recording has not started.
        final CameraFragment f = getCameraFragment();
        if (f != null && !f.isRecording()) {
            f.setRecordingCancelled(false);
        }
    }

    private void onLongClickMovedOut() {
        // Leaving the held view during recording marks the recording to be cancelled and shows a
        // hint at the top of the screen.
        final CameraFragment f = getCameraFragment();
        if (f != null && f.isRecording()) {
            Toast toast = Toast.makeText(getMainActivity(), R.string.move_out_to_cancel_recording,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            f.setRecordingCancelled(true);
        }
    }

    /**
     * Looks for the row with the given id; if found it is shown, otherwise the cursor falls
     * through to the first row, and an empty or missing cursor closes the viewer.
     */
    private void openMessageWithId(final long id) {
        final Cursor cursor = mCursor;
        if (cursor != null && !cursor.isClosed()) {
            if (id != -1) {
                final int idIndex = cursor.getColumnIndex("_id");
                // Rewinds to before the first row so the scan covers every row, whatever the
                // current position.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (id == cursor.getLong(idIndex)) {
                        showMessage(cursor);
                        return;
                    }
                }
                showEmptyMessage();
            }
            // With id -1, or an id that is no longer present, the first unread row is shown.
            if (cursor.moveToFirst()) {
                showMessage(cursor);
            } else {
                showEmptyMessage();
                closeMessageViewer();
            }
        } else {
            showEmptyMessage();
            closeMessageViewer();
        }
    }

    private void openNextMessage() {
        // Advances the shared cursor one row; past the last row the viewer closes instead of
        // wrapping around.
        final Cursor cursor = mCursor;
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToNext()) {
                showMessage(cursor);
            } else {
                closeMessageViewer();
            }
        } else {
            closeMessageViewer();
        }
    }

    private void recordVideo(final View view, final User... target) {
        // Needs at least one target and an attached activity; otherwise it does nothing.
        if (target == null || target.length == 0) return;
        final MainActivity activity = getMainActivity();
        if (activity == null) return;
        activity.recordVideo(view, null, target);
    }

    private void setFriendRequestVisible(boolean visible) {
        mFriendRequestContent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies full-map progress 0..1: each container moves up by its own width times the value,
     * and the bottom container is shown only at 0.
     */
    private void setFullMapScroll(float value) {
        mMessageDraggableContainer.setTranslationY(-mMessageDraggableContainer.getWidth() * value);
        setMapViewTranslation(getMessageDragOffset(), value);
        mMessageMapContainer.setTranslationY(-mMessageMapContainer.getWidth() * value);
        mMessageControlsContainer.setTranslationY(-mMessageControlsContainer.getWidth() * value);
        mMessageInfoContainer.setFullMapScroll(value);
        mMessageBottomContainer.setVisibility(value <= 0 ? View.VISIBLE : View.GONE);

        final ParcelableMessage message = getCurrentMessage();
        if (message == null) return;
        final Location friendLocation = Utils.fromGeoLocation(message.getLocation());
        if (friendLocation == null) return;
        // At 0 the map is cleared and recentred on the sender at zoom 15, and `mMarkersAdded`
        // resets so markers are drawn again next time.
        if (value <= 0) {
            mMap.clear();
            final LatLng latLng = new LatLng(friendLocation.getLatitude(),
                    friendLocation.getLongitude());
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
            mMap.moveCamera(cameraUpdate);
            mMarkersAdded = false;
        } else if (!mMarkersAdded) {
            mMarkersAdded = true;
            final MainActivity activity = getMainActivity();
            final MarkerOptions friendMarkerOptions = new MarkerOptions();
            friendMarkerOptions.position(new LatLng(friendLocation.getLatitude(),
                    friendLocation.getLongitude()));
            friendMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerIcon(activity,
                    message.getFrom())));
            friendMarkerOptions.anchor(0.5f, 0.5f);
            mMap.addMarker(friendMarkerOptions);

            final Location currentLocation = getCurrentLocation();
            // The user's marker and the connecting line are drawn only when the user's location is
            // known and differs from the sender's.
            if (currentLocation != null && currentLocation.distanceTo(friendLocation) > 0) {
                final MarkerOptions myMarkerOptions = new MarkerOptions();
                myMarkerOptions.position(new LatLng(currentLocation.getLatitude(), currentLocation
                        .getLongitude()));
                myMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerIcon(activity,
                        ParcelableUser.createFromAccount(activity, getCurrentAccount()))));
                myMarkerOptions.anchor(0.5f, 0.5f);
                mMap.addMarker(myMarkerOptions);
                final PolylineOptions polylineOptions = new PolylineOptions();
                final Resources res = getResources();
                final int bubbleSize = res.getDimensionPixelSize(R.dimen.map_bubble_size_message);
                polylineOptions.color(res.getColor(R.color.cl_red));
                polylineOptions.add(friendMarkerOptions.getPosition(), myMarkerOptions.getPosition());
                polylineOptions.geodesic(true);
                // A failure to add the line is logged and the markers remain.
                try {
                    mMap.addPolyline(polylineOptions);
                } catch (IllegalStateException e) {
                    Log.e("CatchChat", "Error adding PolyLine", e);
                }
                final LatLng friendPos = friendMarkerOptions.getPosition(), myPos = myMarkerOptions.getPosition();
                final LatLngBounds bounds;
                // The two positions go into the bounds lower latitude first, as the south-west and
                // north-east corners.
                if (friendPos.latitude > myPos.latitude) {
                    bounds = new LatLngBounds(myPos, friendPos);
                } else {
                    bounds = new LatLngBounds(friendPos, myPos);
                }
                // Half a bubble of padding keeps both markers fully inside the view.
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, bubbleSize / 2);
                mMap.animateCamera(cameraUpdate, 400, null);
            } else {
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(friendMarkerOptions.getPosition(),
                        15);
                mMap.animateCamera(cameraUpdate, 400, null);
            }
        }
    }

    private void setLongClicking(boolean longClicking) {
        mLongClicking = longClicking;
    }

    private void setLongClickingView(View view) {
        if (view == mLongClickingView) return;
        mLongClickingView = view;
    }


    private void setMapViewTranslation(float dragOffset, float fullMapFactor) {
        // The drag term moves the map by height minus half the width, and the full-map term adds
        // half the width at factor 0 and nothing at factor 1. With width 1080 and height 1500,
        // drag 0.5 and factor 0 give 960 × 0.5 + 540 = 1020.
        int width = mMapView.getWidth();
        int height = mMapView.getHeight();
        final float originTranslation = height - width / 2;
        // Before layout the width is 0, and the width from `onSizeChanged` is used for the
        // full-map term.
        if (width == 0) {
            width = mViewWidth;
        }
        final float fullMapTranslation = (1 - fullMapFactor) * width / 2;
        float translation = originTranslation * dragOffset + fullMapTranslation;
        mMapView.setTranslationY(translation);
    }


    private void setProgressText(final int progress) {
        // The locale-independent format gives "25%" for 25.
        mMessageLoadProgressText.setText(String.format(Locale.ROOT, "%d%%", progress));
    }

    private void showEmptyMessage() {

    }

    /**
     * Shows the row under the cursor; a cursor that is closed or outside its rows clears the
     * current message and stops the video.
     */
    private void showMessage(final Cursor cursor) {
        // The badge is computed from the cursor position before anything else changes.
        updateUnreadCount();
        if (cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            mCurrentCursorId = cursor.getLong(cursor.getColumnIndex("_id"));
            final ParcelableMessage message = new ParcelableMessage(cursor, new MessageCursorIndices(cursor));
            // The same message coming back after a reload returns early, so its media is not
            // restarted.
            if (message.equals(mCurrentMessage)) return;
            // Clears every pending handler task, including the playback progress runnable of the
            // old video.
            mHandler.removeCallbacksAndMessages(null);
            final MainActivity activity = getMainActivity();
            // Records when each message id was shown.
            mHistoryMap.put(message.getId(), System.currentTimeMillis());
            if (mMessageVideoView.isPlaying()) {
                mMessageVideoView.stop();
            }
            // The old video file is dropped so `resumePlayback` cannot start it for the new
            // message.
            mVideoFile = null;
            mCurrentMessage = message;
            final Location myLocation = getCurrentLocation();
            final ParcelableUser from = message.getFrom();
            // Senders who are not friends get the friend-request panel with accept and decline.
            final boolean isFriend = Utils.hasFriend(activity, getCurrentAccount(), from.getId());
            if (isFriend) {
                mFriendRequestContent.setVisibility(View.GONE);
                mImageLoader.cancelDisplaying(mRequestProfileImageView);
            } else {
                String displayName = Utils.getDisplayName(from.getUsername(), from.getNickname());
                String template = getString(R.string.friend_request_message);
                // The text before the placeholder is unchanged by formatting, so the name starts
                // at the placeholder's index in the template and the highlight covers exactly the
                // inserted name.
                final int start = template.indexOf("%s");
                final int end = start + displayName.length();
                mFriendRequestContent.setVisibility(View.VISIBLE);
                SpannableStringBuilder messageBuilder = new SpannableStringBuilder(getString(R.string.friend_request_message, displayName));
                messageBuilder.setSpan(new HighlightSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mRequestMessageView.setText(messageBuilder);
                mImageLoader.displayProfileImage(from, mRequestProfileImageView);
            }
            final String nick = from.getNickname();
            final String user = from.getUsername();
            final String screenName = Utils.getDisplayName(user, nick);
            mNameView.setText(screenName);
            mTimeView.setTime(message.getCreatedAt().getTime());
            mMessageDraggableContainer.setTopLabel(getString(R.string.reply_to_display_name, screenName));
            mMessageView.setText(message.getMessage());
            mMessageView.setVisibility(View.GONE);
            mImageLoader.displayProfileImage(from, mProfileImageView);
            final GeoLocation location = message.getLocation();
            // A located message recentres the preview map at zoom 15; without a location the map
            // is hidden.
            if (location != null) {
                final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                mMap.moveCamera(cameraUpdate);
            }
            mMapView.setVisibility(location != null ? View.VISIBLE : View.GONE);
            // A weather request still running for the previous message is cancelled, and a
            // cancelled task does not reach `onPostExecute`.
            if (mShowWeatherTask != null && !mShowWeatherTask.isCancelled()) {
                mShowWeatherTask.cancel(true);
            }
            mShowWeatherTask = null;
            if (location != null) {
                final ShowWeatherTask task = new ShowWeatherTask(MessagesViewerFragment.this, location);
                task.execute();
                mShowWeatherTask = task;
            } else {
                // No location means no weather, so the weather views are cleared at once.
                showWeather(null);
            }
            if (location != null && myLocation != null) {
                mDistanceView.setVisibility(View.VISIBLE);
                Location messageLocation = new Location(LocationManager.NETWORK_PROVIDER);
                messageLocation.setLatitude(location.getLatitude());
                messageLocation.setLongitude(location.getLongitude());
                float distance = myLocation.distanceTo(messageLocation);
                // `distanceTo` gives metres, so anything under 100 m shows the "near you" text
                // instead of a number.
                if (distance < 100) {
                    mDistanceView.setText(R.string.near_you);
                } else {
                    mDistanceView.setText(getString(R.string.distance_template, Utils.getDistanceText(activity, distance)));
                }
            } else {
                mDistanceView.setVisibility(View.GONE);
            }
            // The unknown-place views cover the map area for messages without a location.
            mUnknownPlaceIndicator.setVisibility(location != null ? View.GONE : View.VISIBLE);
            mUnknownPlaceBackground.setVisibility(location != null ? View.GONE : View.VISIBLE);
            loadMedia(message);

            // Close reply view after opening next message
            if (mMessageDraggableContainer.isOpened()) {
                mMessageDraggableContainer.close();
            }
            // Next-message clicks are off for 1000 ms after a video and 500 ms after an image, so
            // a quick double tap cannot skip a message before it appears.
            mNextMessageContainer.setOnClickListener(null);
            mNextMessageContainer.removeCallbacks(mAllowClickNextRunnable);
            mNextMessageContainer.postDelayed(mAllowClickNextRunnable, message.getType() == Message.Type.VIDEO ? 1000 : 500);

            // The sender's battery level is a fraction here, so levels below 20% show the warning.
            mLowBatteryView.setVisibility(message.getBatteryLevel() < 0.2 ? View.VISIBLE : View.GONE);
            updateReplyMessageButton();
        } else {
            mHandler.removeCallbacksAndMessages(null);
            mCurrentMessage = null;
            mCurrentCursorId = -1;
            if (mMessageVideoView.isPlaying()) {
                mMessageVideoView.stop();
            }
            mVideoFile = null;
            mMessageVideoView.reset();
            showEmptyMessage();
        }
    }

    /**
     * Shows the first weather entry's icon, temperature and localized name; null or an empty list
     * clears all three.
     */
    private void showWeather(final WeatherInfo info) {
        if (info != null && info.getWeathers().length != 0) {
            String icon = info.getWeathers()[0].getIcon();
            mMessageWeatherIconView.setIcon(icon);
            // The temperature value is formatted by the default locale unit helper.
            mMessageTemperatureView.setText(LocaleUnit.getDefault().getString(info.getMain().getTemp()));
            mMessageWeatherNameView.setText(WeatherIconView.getLocalizedWeatherString(getActivity(), icon));
        } else {
            mMessageWeatherIconView.setIcon(null);
            mMessageTemperatureView.setText(null);
            mMessageWeatherNameView.setText(null);
        }
    }

    /**
     * Enters reply-edit mode over a blurred copy of the media; without a cached media file, edit
     * mode is not entered.
     */
    private void startEditMessage() {
        mEditMessageBlurred.setImageDrawable(null);
        final ParcelableMessage message = getCurrentMessage();
        if (message == null) return;
        File file = getMediaFile(message);
        if (file == null || !file.exists()) return;
        // The blur is taken from the cached local file, so it matches what the reply task will
        // blur and send.
        mImageLoader.displayBlurImage(Uri.fromFile(file).toString(), mEditMessageBlurred, null, null);
        mEditMessageMask.setVisibility(View.GONE);
        mEditMessageBlurred.setVisibility(View.VISIBLE);
        mSendReplyButton.setVisibility(View.VISIBLE);
        mEditMessage.requestFocus();
        // Shows the keyboard on the focused field; `IMEStateListener` later notices when it closes
        // and ends editing.
        mInputMethodManager.showSoftInput(mEditMessage, InputMethodManager.SHOW_IMPLICIT, null);
        mEditMessage.setCursorVisible(true);
        mEditMessage.setHint(R.string.edit_message);
        mEditMessage.setHintTextColor(Color.argb(192, 255, 255, 255));
        // The activated toggle is what `onClick`, `resumePlayback` and `updateNextVisible` check
        // for edit mode.
        mEditMessageToggle.setActivated(true);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mMessageView, View.ALPHA, 1, 0);
        animator.setDuration(200L);
        animator.start();
        updateNextVisible();
        // Video is paused during editing and dragging is disabled, so the panel cannot open
        // underneath the keyboard.
        if (mMessageVideoContainer.getVisibility() == View.VISIBLE) {
            pausePlayback();
        }
        mMessageDraggableContainer.setDragEnabled(false);
    }

    /**
     * Undoes `startEditMessage`: it hides the keyboard and blur, clears the text and restores
     * dragging, and it is safe to call when editing is not active.
     */
    private void stopEditMessage() {
        mEditMessageMask.setVisibility(View.VISIBLE);
        mEditMessageBlurred.setVisibility(View.GONE);
        mSendReplyButton.setVisibility(View.GONE);
        mEditMessage.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mEditMessage.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        mEditMessage.setCursorVisible(false);
        mEditMessage.setHint(null);
        mEditMessageToggle.setActivated(false);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mMessageView, View.ALPHA, 0, 1);
        animator.setDuration(200L);
        animator.start();
        updateNextVisible();
        // Playback resumes only if the map is not full and the reply panel is closed.
        if (mMessageVideoContainer.getVisibility() == View.VISIBLE) {
            final boolean fullMap = isFullMapVisible();
            final float dragOffset = getMessageDragOffset();
            if (!fullMap && dragOffset <= 0) {
                resumePlayback();
            }
        }
        // Clearing the text triggers `onTextChanged`, which updates the send button.
        mEditMessage.setText(null);
        mMessageDraggableContainer.setDragEnabled(true);
    }

    private void stopRecording() {
        final CameraFragment f = getCameraFragment();
        if (f != null) {
            f.stopRecording();
        }
    }

    private void takePicture(final View view, final User... target) {
        // Needs at least one target and an attached activity; the activity takes the picture.
        if (target == null || target.length == 0) return;
        final MainActivity activity = getMainActivity();
        if (activity == null) return;
        activity.takePicture(null, view, target);
    }

    private void toggleFullMap() {
        // Messages without a location have no map to expand, so the toggle does nothing for them.
        if (mUnknownPlaceIndicator.getVisibility() == View.VISIBLE) return;
        setFullMapVisible(!isFullMapVisible());
    }

    private void updateBottomContainerState(boolean fullMap, boolean replyOpened) {
        // Full-map mode disables the bottom container, and an open reply panel makes it
        // unclickable.
        mMessageBottomContainer.setClickable(!fullMap && !replyOpened);
        mMessageBottomContainer.setEnabled(!fullMap);
    }

    private void updateReplyMessageButton() {

    }


    /**
     * The badge counts the rows from the current position to the end, the current one included; at
     * the last row it gives way to the "finished" view.
     */
    private void updateUnreadCount() {
        mUnreadCountView.setVisibility(View.VISIBLE);
        final Cursor cursor = mCursor;
        if (cursor != null && !cursor.isClosed()) {
            final int count = cursor.getCount();
            final int index = cursor.getPosition();
            if (index >= count - 1) {
                mUnreadFinishView.setVisibility(View.VISIBLE);
                mUnreadCountView.setVisibility(View.GONE);
            } else {
                mUnreadFinishView.setVisibility(View.GONE);
                mUnreadCountView.setVisibility(View.VISIBLE);
            }
            // With 5 rows at position 2 the badge shows 3; above 99 it shows "..".
            final int unread = count - index;
            if (unread > 99) {
                mUnreadCountView.setText("..");
            } else {
                mUnreadCountView.setText(String.valueOf(unread));
            }
        }
    }

    private MessageInfoContainer mMessageInfoContainer;
    private boolean mFullMapVisible;
    private ShaderFrameLayout mMessageMapContainer;
    private View mMessageControlsContainer;
    private ViewGroup mProfileImageContainer;
    private boolean mLongClicking;
    private View mLongClickingView;
    private MessageBottomRelativeLayout mMessageBottomContainer;

    private PopupMenu mPopupMenu;

    /**
     * Builds a reply by blurring the cached media of the message being answered, saving it as a
     * JPEG and sending it as an image with the typed text to the original sender.
     */
    private static class ReplyMessageTask extends AsyncTask<Void, Void, String> {

        private final MessagesViewerFragment mFragment;
        private final Account mAccount;
        private final ParcelableMessage mMessage;
        private final ImageLoaderWrapper mLoader;
        private final String mReplyMessage;
        private final Location mLocation;
        private final MainActivity mActivity;

        /**
         * The loader and activity are captured on the UI thread at creation, so the background
         * step does not have to reach the fragment's activity.
         */
        ReplyMessageTask(MessagesViewerFragment fragment, Account account, ParcelableMessage message,
                         String replyMessage, Location location) {
            mFragment = fragment;
            mAccount = account;
            mMessage = message;
            mReplyMessage = replyMessage;
            mLocation = location;
            final CatchChatApplication app = CatchChatApplication.getInstance(fragment.getActivity());
            mLoader = app.getImageLoaderWrapper();
            mActivity = fragment.getMainActivity();
        }

        @Override
        protected String doInBackground(Void... params) {
            File file = mFragment.getMediaFile(mMessage);
            Uri uri = Uri.fromFile(file);
            Bitmap bitmap = mLoader.loadBlurImage(uri.toString());
            StackBlurManager blurManager = new StackBlurManager(bitmap);
            blurManager.process(mLoader.getBlurRadius());
            File outputFile = getBlurredImageFile();
            String absolutePath = outputFile.getAbsolutePath();
            blurManager.saveIntoFile(absolutePath);
            return absolutePath;
        }

        /**
         * Places the file in a shared camera folder, or in the app cache if that folder cannot be
         * created.
         */
        private File getBlurredImageFile() {
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File catchChatCamDir = new File(dcimDir, "CatchChat");
            // The cache takes the file when the public folder can't be made; the file is deleted
            // once sent either way.
            if (!catchChatCamDir.exists() && !catchChatCamDir.mkdirs()) {
                catchChatCamDir = mActivity.getCacheDir();
            }
            // A millisecond timestamp in the name gives each reply its own file.
            String name = String.format(Locale.ROOT, "catchchat_blurred_%d.jpg", System.currentTimeMillis());
            return new File(catchChatCamDir, name);
        }

        @Override
        protected void onPostExecute(String blurredImagePath) {
            File blurredImageFile = new File(blurredImagePath);
            mActivity.uploadAndSendMessage(mAccount, blurredImagePath, false, Message.Type.IMAGE.getValue(),
                    mReplyMessage, mLocation, null, mMessage.getFrom());
            if (blurredImageFile.exists()) {
                mActivity.startSendAnimation(blurredImageFile, mFragment.mProfileImageContainer);
            }
        }
    }

    /**
     * Gesture handling for the bottom area: a tap toggles the full map, and during a press it
     * tracks whether the finger left the held view so recording can be cancelled or kept.
     */
    private static class MessageBottomContainerGestureListener extends GestureDetector.SimpleOnGestureListener implements GestureViewHelper.OnUpListener, GestureViewHelper.OnCancelListener {
        /**
         * Whether the finger was outside the held view at the last scroll event; it is used so
         * only changes of state trigger a callback.
         */
        private boolean mMovedOut;
        private final MessagesViewerFragment mFragment;

        public MessageBottomContainerGestureListener(MessagesViewerFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onCancel(MotionEvent event) {
            mFragment.cancelRecordCountdown();
            mFragment.setLongClickingView(null);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Consuming the tap-up lets the detector go on to confirm single taps.
            return true;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Callbacks fire only when the in/out state flips, so the cancel hint is not repeated
            // on every move.
            final boolean isMovedOut = mFragment.isLongClickMovedOut(e2.getRawX(), e2.getRawY());
            if (mMovedOut != isMovedOut) {
                if (isMovedOut) {
                    mFragment.onLongClickMovedOut();
                } else {
                    mFragment.onLongClickMovedIn();
                }
            }
            mMovedOut = isMovedOut;
            // Scrolls are not consumed, so the container can still handle them.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new press resets the moved-out state and the long-click flag that `onClick`
            // checks.
            mMovedOut = false;
            mFragment.setLongClicking(false);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps on the sender's image are left to that image's own click handling.
            if (mFragment.isClickingProfileImageView(e)) return false;
            mFragment.toggleFullMap();
            return true;
        }

        @Override
        public void onUp(MotionEvent event) {
            // Lifting the finger ends any recording, cancels a pending countdown and forgets the
            // held view.
            mMovedOut = false;
            if (mFragment.isRecording()) {
                mFragment.stopRecording();
            }
            mFragment.cancelRecordCountdown();
            mFragment.setLongClickingView(null);
        }
    }

    private IMEStateListener mIMEStateListener;
    private AllowClickNextRunnable mAllowClickNextRunnable;
    /**
     * Watches the window's visible frame: it keeps the send and edit buttons above the keyboard
     * and ends reply editing when the keyboard closes.
     */
    private class IMEStateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final Rect mVisibleDisplayFrame;
        private final MessagesViewerFragment mFragment;
        private final View mDecorView;
        /**
         * The first frame height seen serves as the keyboard-closed baseline.
         */
        private int mFrameHeight = 0;
        private boolean mIMEOpened;


        IMEStateListener(MessagesViewerFragment fragment, View decorView) {
            mFragment = fragment;
            mDecorView = decorView;
            mVisibleDisplayFrame = new Rect();
        }

        @Override
        public void onGlobalLayout() {
            mDecorView.getWindowVisibleDisplayFrame(mVisibleDisplayFrame);
            final View mediaContent = mFragment.mMessageDraggableContainer.getContent();
            final int frameHeight = mVisibleDisplayFrame.height();

            // When the media content starts at the top of its parent, the buttons move up by how
            // far the content runs below the visible frame; a visible bottom of 1200 and a content
            // bottom of 1800 give -600, and never a downward move.
            if (mediaContent.getTop() == 0) {
                int delta = mVisibleDisplayFrame.bottom - mediaContent.getBottom();
                mFragment.mSendReplyButton.setTranslationY(Math.min(0, delta));
                mFragment.mEditMessageToggle.setTranslationY(Math.min(0, delta));
            } else {
                mFragment.mSendReplyButton.setTranslationY(0);
                mFragment.mEditMessageToggle.setTranslationY(0);
            }

            // The first layout only records the baseline.
            if (mFrameHeight == 0) {
                mFrameHeight = frameHeight;
                return;
            }
            // A frame shorter than the baseline means the keyboard is up; the next layout that is
            // not shorter after that ends editing.
            if (frameHeight < mFrameHeight) {
                mIMEOpened = true;
            } else if (mIMEOpened) {
                // IME closed.
                mIMEOpened = false;
                mFragment.stopEditMessage();
            }
        }
    }

    /**
     * Turns next-message clicks back on after the delay set in `showMessage`.
     */
    private static class AllowClickNextRunnable implements Runnable {

        private final MessagesViewerFragment mFragment;

        AllowClickNextRunnable(MessagesViewerFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void run() {
            mFragment.mNextMessageContainer.setOnClickListener(mFragment);
        }
    }

    /**
     * Animation property for the full-map transition; `get` returns the last value set, and each
     * animation uses a new instance.
     */
    private static class FullMapProperty extends Property<MessagesViewerFragment, Float> {

        private float mValue;

        public FullMapProperty() {
            super(float.class, null);
        }

        @Override
        public void set(final MessagesViewerFragment object, final Float value) {
            mValue = value;
            object.setFullMapScroll(value);
        }

        @Override
        public Float get(final MessagesViewerFragment object) {
            return mValue;
        }
    }

    /**
     * Add-friend result: on success the request panel hides, and on failure the viewer closes.
     */
    private static class AddFriendTask extends BaseAddFriendTask {
        private final MessagesViewerFragment mFragment;

        public AddFriendTask(MessagesViewerFragment fragment, Account account, User friend) {
            super(fragment.getActivity(), account, friend);
            mFragment = fragment;
        }

        @Override
        protected void onFriendAddFailed(Account account, User friend) {
            mFragment.closeMessageViewer();
        }

        @Override
        protected void onFriendAdded(Account account, User friend) {
            mFragment.setFriendRequestVisible(false);
        }
    }

    private AddFriendTask mAddFriendTask;
    private MessageDraggableContainer mMessageDraggableContainer;

    private static class ShowWeatherTask extends AsyncTask<Void, Void, TaskResponse<WeatherInfo>> {
        /**
         * Latitude and longitude are formatted to two decimals, so 31.2345 becomes 31.23.
         */
        private static final String URL_WEATHER_REQUEST_TEMPLATE = "http://api.openweathermap.org/data/2.5/weather?lat=%.2f&lon=%.2f";
        private final MessagesViewerFragment mFragment;
        private final GeoLocation mLocation;

        private ShowWeatherTask(final MessagesViewerFragment fragment, final GeoLocation location) {
            mFragment = fragment;
            mLocation = location;
        }

        @Override
        protected TaskResponse<WeatherInfo> doInBackground(final Void... params) {
            final GeoLocation location = mLocation;
            final Configuration conf = new ConfigurationBuilder().build();
            final HttpClient client = conf.getHttpClientFactory().newHttpClient(conf);
            final HttpClientWrapper http = new HttpClientWrapper(client);
            try {
                final HttpResponse resp = http.get(String.format(Locale.ROOT, URL_WEATHER_REQUEST_TEMPLATE,
                        location.getLatitude(), location.getLongitude()));
                final JSONObject json = resp.asJSONObject();
                return TaskResponse.getInstance(new WeatherInfo(json));
            } catch (final CatchChatException e) {
                return TaskResponse.getInstance(e);
            } catch (final JSONException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFragment.showWeather(null);
        }

        @Override
        protected void onPostExecute(final TaskResponse<WeatherInfo> result) {
            // Results are shown only if the current message still has the same location, so a slow
            // reply for an earlier message is dropped.
            if (result.hasData()) {
                final ParcelableMessage message = mFragment.getCurrentMessage();
                if (mLocation.equals(message.getLocation())) {
                    mFragment.showWeather(result.getData());
                }
            } else {
                mFragment.showWeather(null);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Parses the weather reply's `main` object and `weather` array; a missing key throws
     * `JSONException`, which the task reports as an error.
     */
    private static class WeatherInfo {
        private final Main main;
        private final Weather[] weathers;

        WeatherInfo(final JSONObject json) throws JSONException {
            main = new Main(json.getJSONObject("main"));
            weathers = Weather.fromJSONArray(json.getJSONArray("weather"));
        }

        public Main getMain() {
            return main;
        }

        public Weather[] getWeathers() {
            return weathers;
        }

        static class Main {
            private final int temp;

            Main(JSONObject json) throws JSONException {
                // The temperature is read as an int in the unit the service returned.
                temp = json.getInt("temp");
            }

            public int getTemp() {
                return temp;
            }
        }

        static class Weather {
            private final long id;
            private final String main, description, icon;

            Weather(JSONObject obj) throws JSONException {
                id = obj.getLong("id");
                main = obj.getString("main");
                description = obj.getString("description");
                icon = obj.getString("icon");
            }

            /**
             * Converts the JSON array to an array of the same length and order.
             */
            public static Weather[] fromJSONArray(final JSONArray array) throws JSONException {
                final Weather[] weathers = new Weather[array.length()];
                for (int i = 0, j = array.length(); i < j; i++) {
                    weathers[i] = new Weather(array.getJSONObject(i));
                }
                return weathers;
            }

            public String getDescription() {
                return description;
            }

            public String getIcon() {
                return icon;
            }

            public long getId() {
                return id;
            }

            public String getMain() {
                return main;
            }
        }
    }

    /**
     * Watches the external image store and reports a screenshot when a new image has exactly the
     * screen's size.
     */
    private static class ScreenshotObserver extends ContentObserver {

        private final MessagesViewerFragment mFragment;

        public ScreenshotObserver(MessagesViewerFragment fragment) {
            super(fragment.mHandler);
            mFragment = fragment;
        }

        @Override
        public void onChange(final boolean selfChange) {
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            final MainActivity activity = mFragment.getMainActivity();
            final String lastPathSegment = uri.getLastPathSegment();
            final long segment = ParseUtils.parseLong(lastPathSegment, -1);
            if (segment != -1) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decoding only the bounds reads the image size without loading its pixels.
                o.inJustDecodeBounds = true;
                final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                final Cursor cur = ContentResolverUtils.query(activity.getContentResolver(),
                        uri, projection, null, null, null);
                if (cur != null) {
                    try {
                        if (cur.moveToFirst()) {
                            final String path = cur.getString(0);
                            BitmapFactory.decodeFile(path, o);
                            Point windowSize = new Point();
                            Display display = activity.getWindowManager().getDefaultDisplay();
                            // Support for devices below API 17
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                display.getRealSize(windowSize);
                            } else {
                                display.getSize(windowSize);
                            }
                            // The size must match the display in either orientation, so landscape
                            // screenshots also count.
                            if (o.outWidth == windowSize.x && o.outHeight == windowSize.y || o.outWidth == windowSize.y
                                    && o.outHeight == windowSize.x) {
                                mFragment.notifyScreenshotTaken();
                            }
                        }
                    } finally {
                        // The cursor is closed even if decoding fails.
                        cur.close();
                    }
                }
            }
        }
    }

    /**
     * Updates the video progress bar from the player's position, reposting itself about every 16
     * ms.
     */
    private static class VideoPlayProgressRunnable implements Runnable {
        private final Handler mHandler;
        private final ProgressBar mProgressBar;
        private final MediaController.MediaPlayerControl mMediaPlayerControl;

        VideoPlayProgressRunnable(final Handler handler, final ProgressBar bar,
                                  final MediaController.MediaPlayerControl player) {
            mHandler = handler;
            mProgressBar = bar;
            mMediaPlayerControl = player;
            // The bar runs 0..1000, so a position of 2500 ms in a 10000 ms video gives 250.
            mProgressBar.setMax(1000);
        }

        @Override
        public void run() {
            final int duration = mMediaPlayerControl.getDuration();
            final int currentPosition = mMediaPlayerControl.getCurrentPosition();
            // With no known duration the runnable stops reposting.
            if (duration > 0 && currentPosition >= 0) {
                mProgressBar.setProgress(Math.round((float) (currentPosition * 1000) / duration));
                mHandler.postDelayed(VideoPlayProgressRunnable.this, 16L);
            }
        }
    }

    /**
     * Receives the video preloader's load-finished broadcast, registered in `onStart`, and passes
     * its "uri" extra to `notifyVideoLoadFinish`.
     */
    private static class StateBroadcastReceiver extends BroadcastReceiver {
        private final MessagesViewerFragment mFragment;

        public StateBroadcastReceiver(final MessagesViewerFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "briretor.chat.video_preloader.broadcast.VIDEO_LOAD_FINISHED": {
                    final String uri = intent.getStringExtra("uri");
                    mFragment.notifyVideoLoadFinish(uri);
                    break;
                }
            }
        }
    }

    private ScreenshotObserver mScreenshotObserver;
    private boolean mTutorialsShown;

    private ImageLoaderWrapper mImageLoader;
    private VideoLoader mVideoLoader;
    /**
     * Message id to the time, in milliseconds, that `showMessage` last displayed it.
     */
    private Map<String, Long> mHistoryMap = new HashMap<>();
    private BroadcastReceiver mStateReceiver = new StateBroadcastReceiver(this);
    private ImageButton mEditMessageToggle;
    private View mEditMessageMask;
    private SharedPreferences mPreferences;

    private ParcelableMessage mCurrentMessage;
    private AMap mMap;
    private Handler mHandler;
    /**
     * Unread rows from the loader; its position marks the current message and is moved by
     * `openNextMessage` and `getNextMessageCursorId`.
     */
    private Cursor mCursor;
    private ShowWeatherTask mShowWeatherTask;
    /**
     * Downloaded video file of the current message, or null while it is loading, failed or
     * replaced.
     */
    private File mVideoFile;

}
