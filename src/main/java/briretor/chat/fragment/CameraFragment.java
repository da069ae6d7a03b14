/*
 * Runs a camera screen that previews, takes still photos and records short video clips, then
 * passes each result on to be uploaded and sent to the chosen users. The fragment acts as the
 * camera view's listener for open, focus, shutter and record events. The host activity must
 * implement Callback to supply the account and location, or the capture methods throw. Photos go
 * through ProcessImageTask, which receives the JPEG bytes, crops, scales and rotates them on a
 * background executor, and writes a file before sending. Videos carry their send details in a
 * Target attached to the record transaction and are sent when recording stops, unless marked
 * cancelled. The chosen camera id is saved in shared preferences; the camera opens on resume and
 * is released on pause.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.MainActivity;
import briretor.chat.api.Message;
import briretor.chat.api.User;
import briretor.chat.graphic.LineDrawable;
import briretor.chat.model.TaskResponse;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.CatchChatAutofitHelper;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.Utils;
import briretor.chat.view.CameraContainerFrameLayout;
import briretor.chat.view.CatchChatCameraView;
import briretor.chat.view.FocusAreaView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.mariotaku.simplecamera.CameraUtils;
import org.mariotaku.simplecamera.CameraView;
import org.mariotaku.simplecamera.Preview;
import org.mariotaku.simplecamera.TexturePreview;

public class CameraFragment extends Fragment implements Constants, CameraView.CameraListener,
        Camera.AutoFocusCallback, Camera.ShutterCallback,
        CameraView.VideoRecordCallback, View.OnClickListener {

	/**
	 * A cached pool creates threads on demand, so each photo task starts without queueing behind
	 * another; being static, it is shared by every instance of the fragment.
	 */
	public static final Executor UNLIMITED_EXECUTOR = Executors.newCachedThreadPool();

	private static final String FRAGMENT_TAG_UNABLE_TO_ACCESS_CAMERA = "unable_to_access_camera";

	/**
	 * Orders frame-rate ranges by their first element, highest first: for example, {30, 30} sorts
	 * before {15, 30}.
	 */
	private static final Comparator<int[]> FPS_RANGE_COMPARATOR = new Comparator<int[]>() {
		@Override
		public int compare(final int[] lhs, final int[] rhs) {
			return rhs[0] - lhs[0];
		}
	};

	/**
	 * Last id passed to initCamera; switchCamera wraps ids into range before they reach
	 * initCamera.
	 */
	private int mCameraId;
	private boolean mAutoOpenCamera;
	private CatchChatCameraView mCameraView;
	private FocusAreaView mFocusAreaView;
	private EditText mEditMessage;
	private View mCameraOpeningLabel;
	private ProgressBar mVideoProgress;
	private ImageButton mEditMessageToggle, mFlashToggle, mCameraToggle;
	private View mCancelRecordingIcon, mButtonsBar;
	private TextView mCancelSendLabel;
	private RecorderCountdownTimer mRecordVideoCountdown;
	private InputMethodManager mInputMethodManager;
	private boolean isFront;
	private SharedPreferences mPreferences;
	private IMEStateListener mIMEStateListener;
	private CameraContainerFrameLayout mView;
	private CameraView.VideoRecordTransaction mVideoRecordTransaction;
	/**
	 * mRecordingCancelled decides in onRecordStopped whether the clip is deleted or sent;
	 * mIsResumed gates openCamera so the camera only opens while the fragment is resumed.
	 */
	private boolean mRecordingCancelled, mIsResumed;
	/**
	 * Flash modes of the camera being opened, captured in setParameterBeforeStartPreview; may be
	 * null when the camera reports none.
	 */
	private List<String> mFlashModes;

	/**
	 * Auto-open is on by default, so onResume opens the camera unless a caller turns it off first.
	 */
	public CameraFragment() {
		setAutoOpenCamera(true);
	}

	/**
	 * Hides the progress bar even when no countdown exists; a running countdown is cancelled and
	 * dropped so its onFinish never fires.
	 */
	public void cancelRecordCountdown() {
		mVideoProgress.setVisibility(View.GONE);
		if (mRecordVideoCountdown != null) {
			mRecordVideoCountdown.cancel();
			mRecordVideoCountdown = null;
		}
	}

	/**
	 * The opening label is shown only when the id differs from the camera the view is already
	 * opening. The id is saved under "camera_id" so onActivityCreated restores it later. Callers
	 * must pass an id that is already in range.
	 */
	public void initCamera(final int wantedId) {
		if (mCameraView.getOpeningCameraId() != wantedId) {
			mCameraOpeningLabel.setVisibility(View.VISIBLE);
		}
		mCameraView.openCamera(wantedId);
		mCameraId = wantedId;
		mPreferences.edit().putInt("camera_id", wantedId).apply();
	}

	public boolean isAutoFocusAvailable() {
		return mCameraView != null && mCameraView.isAutoFocusSupported();
	}

	/**
	 * Recording state is simply whether a transaction is held: recordVideo sets it, and
	 * onRecordStopped and onRecordError clear it.
	 */
	public boolean isRecording() {
		return mVideoRecordTransaction != null;
	}

	@Override
	public void onAutoFocus(final boolean success, final Camera camera) {
		// Ends the focus indicator on every outcome, whether or not focusing succeeded.
		mFocusAreaView.endFocus();
	}

	@Override
	public void onCameraInitialized(@NonNull final Camera camera) {
		final Preview preview = mCameraView.getPreview();
		// When the branch runs, the view is flipped horizontally (scale X of -1) for a
		// front-facing camera and set back to 1 for any other camera.
		if (preview instanceof TexturePreview && noMirrorFFC()) {
			final Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraView.getOpeningCameraId(), info);
			mCameraView.setScaleX(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1);
		}
		mCameraOpeningLabel.setVisibility(View.GONE);
	}

	@Override
	public void onCameraOpeningError(@NonNull final Exception e) {
		// Checks for an existing dialog under the tag before adding one, so repeated opening
		// errors do not stack dialogs.
		Log.e("CatchChat", "Error opening camera!!!", e);
		final FragmentManager fm = getFragmentManager();
		if (!(fm.findFragmentByTag(FRAGMENT_TAG_UNABLE_TO_ACCESS_CAMERA) instanceof DialogFragment)) {
			final UnableToAccessCameraDialogFragment f = new UnableToAccessCameraDialogFragment();
			f.show(fm, FRAGMENT_TAG_UNABLE_TO_ACCESS_CAMERA);
		}
	}

	@Override
	public void setParameterBeforeStartPreview(Camera camera, Camera.Parameters parameters) {
		// Picks the picture size in three tiers. First it tries the best size among those
		// supported both for pictures and for previews. If none fits, it tries the best picture
		// size alone, then the largest picture size. If every tier returns null, the camera keeps
		// its default size.
		final Resources res = getResources();
		final int pWidth = res.getInteger(R.integer.camera_picture_width);
		final int pHeight = res.getInteger(R.integer.camera_picture_height);

		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		final List<Camera.Size> sizesIntersection = new ArrayList<>(pictureSizes);
		// retainAll keeps only sizes that are also preview sizes; Camera.Size equality compares
		// width and height.
		sizesIntersection.retainAll(parameters.getSupportedPreviewSizes());
		final int cameraRotation = mCameraView.getCameraRotation();
		Point intersectedBestSize;
		if ((intersectedBestSize = CameraUtils.getBestSize(sizesIntersection, pWidth, pHeight,
				cameraRotation)) != null) {
			parameters.setPictureSize(intersectedBestSize.x, intersectedBestSize.y);
		} else {
			Point bestSize = CameraUtils.getBestSize(pictureSizes, pWidth, pHeight, cameraRotation);
			if (bestSize == null) {
				bestSize = CameraUtils.getLargestSize(pictureSizes);
			}
			if (bestSize != null) {
				parameters.setPictureSize(bestSize.x, bestSize.y);
			}
		}

		// Keep auto exposure unlocked
		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(false);
		}

		final List<String> flashModes = parameters.getSupportedFlashModes();
		// A null list and an empty list both disable the flash button and dim it to half opacity.
		final boolean flashSupported = flashModes != null ? !flashModes.isEmpty() : false;
		mFlashToggle.setEnabled(flashSupported);
		mFlashToggle.setAlpha(flashSupported ? 1 : 0.5f);
		// The icon reflects the flash mode the camera currently reports.
		mFlashToggle.setImageResource(Utils.getFlashModeIcon(parameters.getFlashMode()));
		mFlashModes = flashModes;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.toggle_edit_message: {
				if (v.isActivated()) {
					stopEditMessage();
				} else {
					startEditMessage();
				}
				break;
			}
			case R.id.camera_switch: {
				// isFront flips on every tap: true steps to the previous id, false to the next.
				// With cameras 0 and 1 and starting on 0, the previous step gives -1, which wraps
				// to 1. From 1, the next step gives 2, which wraps to 0, so repeated taps
				// alternate between the two.
				isFront = !isFront;
				final float centerX = mCameraToggle.getWidth() / 2.0f;
				final float centerY = mCameraToggle.getHeight() / 2.0f;
				// Spins the button a half turn, from 0 to -180 degrees about its center, over 500
				// ms. fillAfter keeps the final angle, and each tap restarts the spin from 0.
				final RotateAnimation rotateAnimation = new RotateAnimation(0, -180, centerX, centerY);
				rotateAnimation.setDuration(500);
				rotateAnimation.setFillAfter(true);
				mCameraToggle.startAnimation(rotateAnimation);
				if (isFront) {
					switchToPrevCamera();
				} else {
					switchToNextCamera();
				}
				break;
			}
			case R.id.flash_mode_toggle: {
				final Camera camera = mCameraView.getOpeningCamera();
				// Returns without changes when no camera is open or no flash modes are known.
				if (camera == null || mFlashModes == null || mFlashModes.isEmpty()) return;
				// Preview is stopped before the parameters change and restarted after they are
				// applied.
				camera.stopPreview();
				final Camera.Parameters parameters = camera.getParameters();
				final String oldMode = parameters.getFlashMode();
				final String flashMode;
				// Toggles only between on and off, and only when the target mode is supported.
				// Turning flash on sets torch for recording, because torch keeps the light lit
				// continuously during video.
				if (Camera.Parameters.FLASH_MODE_ON.equals(oldMode)
						&& mFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					flashMode = Camera.Parameters.FLASH_MODE_OFF;
					mCameraView.setFlashModeDuringRecording(flashMode);
				} else if (Camera.Parameters.FLASH_MODE_OFF.equals(oldMode)
						&& mFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					flashMode = Camera.Parameters.FLASH_MODE_ON;
					mCameraView.setFlashModeDuringRecording(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					// Any other current mode, such as auto or torch, is left unchanged. The icon
					// is then looked up with a null mode.
					flashMode = null;
				}
				if (flashMode != null) {
					parameters.setFlashMode(flashMode);
				}
				mFlashToggle.setImageResource(Utils.getFlashModeIcon(flashMode));
				camera.setParameters(parameters);
				camera.startPreview();
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final CameraContainerFrameLayout view = (CameraContainerFrameLayout) inflater.inflate(
				R.layout.fragment_camera, container, false);
		// The gesture listener gets the layout so it can find which child lies under each touch.
		view.setOnGestureListener(new CameraGestureListener(this, view));
		mView = view;
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mCameraView = (CatchChatCameraView) view.findViewById(R.id.camera_view);
		mCameraView.setDrawingCacheEnabled(true);
		mFocusAreaView = (FocusAreaView) view.findViewById(R.id.focus_area);
		mEditMessage = (EditText) view.findViewById(R.id.edit_media_message);
		mVideoProgress = (ProgressBar) view.findViewById(R.id.camera_video_progress);
		mCameraOpeningLabel = view.findViewById(R.id.camera_opening_label);
		mEditMessageToggle = (ImageButton) view.findViewById(R.id.toggle_edit_message);
		mButtonsBar = view.findViewById(R.id.camera_buttons_bar);
		mCameraToggle = (ImageButton) view.findViewById(R.id.camera_switch);
		mFlashToggle = (ImageButton) view.findViewById(R.id.flash_mode_toggle);
		mCancelSendLabel = (TextView) view.findViewById(R.id.cancel_record_label);
		mCancelRecordingIcon = view.findViewById(R.id.cancel_record_icon);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final FragmentActivity activity = getActivity();
		mPreferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		final View decor = activity.getWindow().getDecorView();
		final ViewTreeObserver observer = decor.getViewTreeObserver();
		// The listener is kept in a field so onDestroyView removes the same instance it added
		// here.
		observer.addOnGlobalLayoutListener(mIMEStateListener = new IMEStateListener(this, decor));
		mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Restores the saved camera id, falling back to the view's default id. This relies on
		// mCameraView having been found in onViewCreated.
		mCameraId = mPreferences.getInt("camera_id", mCameraView.getDefaultCameraId());

		mCameraView.setCameraListener(this);
		// The hint uses the text's RGB at half its alpha, by integer division: an alpha of 255
		// becomes 127.
		final int textColor = mEditMessage.getCurrentTextColor();
		mEditMessage.setHintTextColor(Color.argb(Color.alpha(textColor) / 2, Color.red(textColor),
				Color.green(textColor), Color.blue(textColor)));
		mEditMessage.setCursorVisible(false);
		mEditMessage.setMovementMethod(ArrowKeyMovementMethod.getInstance());


		// Autofits the message text between 22sp and 36sp across at most two lines, starting at
		// the largest size.
		final CatchChatAutofitHelper helper = CatchChatAutofitHelper.create(mEditMessage);
		helper.setEnabled(true);
		helper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		helper.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		helper.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		helper.setMaxLines(2);

		mEditMessageToggle.setOnClickListener(this);
		mCameraToggle.setOnClickListener(this);
		mFlashToggle.setOnClickListener(this);

		final Resources res = getResources();
		// The progress drawable is a red line clipped horizontally, so the visible length follows
		// the bar's progress level.
		final LineDrawable line = new LineDrawable();
		line.setColor(res.getColor(R.color.cl_red));
		line.setStrokeWidth(res.getDimensionPixelSize(R.dimen.element_spacing_msmall));
		final ClipDrawable progressDrawable = new ClipDrawable(line, Gravity.CENTER_VERTICAL,
				ClipDrawable.HORIZONTAL);
		mVideoProgress.setProgressDrawable(progressDrawable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is set before openCamera, which does nothing unless the fragment is resumed.
		mIsResumed = true;
		if (mAutoOpenCamera) {
			openCamera();
		}
	}

	@Override
	public void onPause() {
		// The flag is cleared first so a late openCamera call does nothing. Any recording is
		// stopped before the camera is released.
		mIsResumed = false;
		if (isRecording()) {
			stopRecording();
		}
		mCameraView.releaseCamera();
		super.onPause();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroyView() {
		final FragmentActivity activity = getActivity();
		final View decor = activity.getWindow().getDecorView();
		final ViewTreeObserver observer = decor.getViewTreeObserver();
		// removeOnGlobalLayoutListener only exists from API 16, so older releases use the
		// deprecated name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			observer.removeGlobalOnLayoutListener(mIMEStateListener);
		} else {
			observer.removeOnGlobalLayoutListener(mIMEStateListener);
		}
		super.onDestroyView();
	}

	@Override
	public void onError(final int error, final Camera camera) {
		final FragmentActivity activity = getActivity();
		switch (error) {
			// Only a dead media server is handled, and other codes are ignored. Marking the
			// recording cancelled before stopping makes onRecordStopped delete the clip instead of
			// sending it.
			case MediaRecorder.MEDIA_ERROR_SERVER_DIED: {
				mRecordingCancelled = true;
				stopRecording();
				if (activity != null) {
					Toast.makeText(activity, R.string.camera_hardware_error, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {

	}

	@Override
	public void onRecordStarted() {
		// The countdown runs 15000 ms; when it finishes it calls stopRecording, which caps each
		// clip at 15 seconds.
		mRecordVideoCountdown = new RecorderCountdownTimer(this, mVideoProgress, 15000);
		mRecordVideoCountdown.start();
		mCancelSendLabel.setVisibility(View.VISIBLE);
		mEditMessageToggle.setVisibility(View.GONE);
		final FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).notifyRecordStarted();
		}
	}

	@Override
	public void onRecordError(@NonNull Exception e) {
		// Clearing the transaction makes isRecording false again, so a new recording can start.
		mVideoRecordTransaction = null;
		mEditMessage.setText(null);
		Toast.makeText(getActivity(), R.string.unable_to_record_video, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecordStopped() {
		cancelRecordCountdown();
		mEditMessage.setText(null);
		mCancelSendLabel.setVisibility(View.GONE);
		mCancelRecordingIcon.setVisibility(View.GONE);
		mEditMessageToggle.setVisibility(View.VISIBLE);
		final FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).notifyRecordStopped();
		}
		// The transaction is read and cleared before any use, so a repeated stop callback finds
		// null and returns early.
		final CameraView.VideoRecordTransaction transaction = mVideoRecordTransaction;
		mVideoRecordTransaction = null;
		if (transaction == null) return;
		final CameraView.VideoRecordConfig config = transaction.getConfig();
		final String path = config.getOutputPath();
		if (path == null) return;
		final File videoFile = new File(path);
		// A cancelled clip is deleted and a notice is shown. Otherwise the Target attached in
		// recordVideo supplies the send details, and the file is sent as a video message.
		if (mRecordingCancelled) {
			if (activity instanceof MainActivity) {
				((MainActivity) activity).showNotifyMessage(getString(R.string.recording_cancelled), true);
			}
			if (!videoFile.delete()) {
				Log.w("CatchChat", "Unable to delete " + videoFile);
			}
		} else {
			final Object tag = transaction.getExtra();
			if (tag instanceof Target) {
				final User[] targets = ((Target) tag).targets;
				final String groupName = ((Target) tag).groupName;
				final Account account = ((Target) tag).account;
				final String message = ((Target) tag).message;
				final Location location = ((Target) tag).location;
				final boolean save = ((Target) tag).save;
				uploadAndSendMessage(account, videoFile.getAbsolutePath(), save,
						Message.Type.VIDEO.getValue(), message, location, groupName, targets);
				if (activity instanceof MainActivity) {
					((MainActivity) activity).startSendAnimation(videoFile, ((Target) tag).view);
				}
			}
		}
	}

	@Override
	public void onShutter() {
		playShutterAnimation();
	}

	public void openCamera() {
		// Opens only when no camera is available and the fragment is resumed; switchCamera wraps
		// the stored id into range.
		if (!mCameraView.isCameraAvailable() && mIsResumed) {
			switchCamera(mCameraId);
		}
	}

	public void recordVideo(View view, String groupName, User... targets) {
		// Returns when there are no targets. It then resets the cancel flag, which also restores
		// the swipe-up label, before refusing to start while a recording is already running.
		if (targets == null || targets.length == 0) return;
		setRecordingCancelled(false);
		if (isRecording()) return;
		final CameraView.VideoRecordConfig config = mCameraView.newVideoRecordConfig();
		if (config == null) return;
		config.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		final Resources res = getResources();
		final int vWidth = res.getInteger(R.integer.camera_video_width);
		final int vHeight = res.getInteger(R.integer.camera_video_height);
		final int cameraId = mCameraView.getOpeningCameraId();
		// Profile choice: the best profile matching the configured video size, else the camera's
		// default profile. If neither exists, recording is refused and shown as cancelled.
		CamcorderProfile profile = CameraUtils.getBestVideoProfile(mCameraView.getOpeningCameraId(),
				vWidth, vHeight, mCameraView.getCameraRotation());
		profile = profile != null ? profile : CameraUtils.getDefaultVideoProfile(cameraId);
		if (profile == null) {
			Toast.makeText(getActivity(), R.string.recording_not_supported, Toast.LENGTH_SHORT)
					.show();
			setRecordingCancelled(true);
			cancelRecordCountdown();
			return;
		}
		// For MPEG-4, audio becomes mono at 0.75 bits per sample-rate unit, and video gets 0.65 of
		// width × height × 4. For example, 44100 Hz gives 33075 bps of audio, and 640×480 gives
		// 1,228,800 × 0.65 = 798,720 bps of video.
		if (profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
			profile.audioBitRate = Math.round(profile.audioSampleRate * 0.75f);
			profile.audioChannels = 1;
			final int normalBitRate = profile.videoFrameWidth * profile.videoFrameHeight * 4;
			profile.videoBitRate = Math.round(normalBitRate * 0.65f);
		} else if (profile.fileFormat == MediaRecorder.OutputFormat.THREE_GPP
				&& !Utils.setSupportedVideoFormatIfPossible(profile)) {
			Toast.makeText(getActivity(), R.string.recording_not_supported, Toast.LENGTH_SHORT)
					.show();
			setRecordingCancelled(true);
			cancelRecordCountdown();
			return;
		}
		config.setProfile(profile);
		// Prefers a file in the public Movies directory and falls back to the app cache when that
		// folder cannot be created. save is true only for the public file.
		final File recordedFile = getRecordedVideoFile();
		final File file = recordedFile != null ? recordedFile : getFallbackRecordedVideoFile();
		boolean save = recordedFile != null;
		config.setOutputPath(file.getAbsolutePath());
		// The message and location are captured when recording starts and stored with the
		// transaction. onRecordStopped reads them back from the transaction extra.
		final CameraView.VideoRecordTransaction transaction = mCameraView.recordVideo(config, this);
		final Account account = getCurrentAccount();
		final String message = ParseUtils.parseString(mEditMessage.getText());
		final Location location = getCurrentLocation();
		transaction.setExtra(new Target(view, account, save, message, location, groupName, targets));
		mVideoRecordTransaction = transaction;
	}

	public void setAutoOpenCamera(boolean autoOpenCamera) {
		mAutoOpenCamera = autoOpenCamera;
	}

	public void setButtonsTopMargin(int topMargin) {
		// The margin is applied only when the bar's layout params support margins.
		final ViewGroup.LayoutParams lp = mButtonsBar.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) lp).topMargin = topMargin;
			mButtonsBar.setLayoutParams(lp);
		}
	}

	/**
	 * When cancelled, the label switches to the release prompt, and the icon pops in, scaling from
	 * 0 to 1.2 about its center over 400 ms. Otherwise the swipe prompt returns and the icon
	 * hides.
	 */
	public void setRecordingCancelled(boolean cancelled) {
		mRecordingCancelled = cancelled;
		if (cancelled) {
			mCancelSendLabel.setText(R.string.release_to_cancel_recording);
			mCancelRecordingIcon.setVisibility(View.VISIBLE);
			final ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1.2f, 0, 1.2f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(400);
			mCancelRecordingIcon.startAnimation(scaleAnimation);
		} else {
			mCancelSendLabel.setText(R.string.swipe_up_to_cancel_recording);
			mCancelRecordingIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Only asks the transaction to stop; clearing state, deleting or sending happen in
	 * onRecordStopped.
	 */
	public void stopRecording() {
		final CameraView.VideoRecordTransaction transaction = mVideoRecordTransaction;
		if (transaction != null) {
			transaction.stop();
		}
	}

	public void takePicture(String groupName, View view, User... targets) {
		// Ignores the request when there are no targets or autofocus is still running.
		if (targets == null || targets.length == 0 || isAutoFocusing()) return;
		final Account account = getCurrentAccount();
		final String message = ParseUtils.parseString(mEditMessage.getText());
		final Location location = getCurrentLocation();
		// The message is read and then cleared before capture, so the next photo starts with an
		// empty caption.
		mEditMessage.setText(null);
		// The task is passed as the picture callback, and it starts its own background processing
		// once the JPEG arrives.
		mCameraView.takePicture(this, new ProcessImageTask(this, account, message, location,
				groupName, view, targets));
	}

	public boolean touchFocus(MotionEvent event) {
		// The focus indicator appears at the touch point only when the camera view accepted the
		// focus request.
		final boolean startFocus = mCameraView.touchFocus(event, this);
		if (Utils.isDebugBuild()) {
			Log.d("CatchChat", String.format("Touch focus, succeeded: %b", startFocus));
		}
		if (startFocus) {
			mFocusAreaView.startFocus(event.getX(), event.getY());
		}
		return startFocus;
	}

	private Account getCurrentAccount() {
		final FragmentActivity activity = getActivity();
		// The host activity must implement Callback; any other host makes capture throw
		// IllegalArgumentException.
		if (!(activity instanceof Callback)) throw new IllegalArgumentException();
		return ((Callback) activity).getCurrentAccount();
	}

	private int getCurrentCameraId() {
		return mCameraId;
	}

	private Location getCurrentLocation() {
		final FragmentActivity activity = getActivity();
		if (!(activity instanceof Callback)) throw new IllegalArgumentException();
		return ((Callback) activity).getCurrentLocation();
	}

	private File getFallbackRecordedVideoFile() {
		// Names the file from the current time in milliseconds, so two calls in the same
		// millisecond yield the same name.
		final String fileName = String.format(Locale.ROOT, "catchchat_%d.mp4",
				System.currentTimeMillis());
		final FragmentActivity activity = getActivity();
		return new File(activity.getCacheDir(), fileName);
	}

	/**
	 * Returns null when the folder is missing and cannot be created, which sends the caller to the
	 * cache fallback.
	 */
	private File getRecordedVideoFile() {
		final File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		final File catchChatCamDir = new File(moviesDir, "CatchChat");
		if (!catchChatCamDir.exists()) {
			if (!catchChatCamDir.mkdirs()) return null;
		}
		final String fileName = String.format(Locale.ROOT, "catchchat_%d.mp4",
				System.currentTimeMillis());
		return new File(catchChatCamDir, fileName);
	}

	private boolean isAutoFocusing() {
		return mCameraView.isAutoFocusing();
	}

	private boolean noMirrorFFC() {
		return false;
	}

	private void playShutterAnimation() {
		mCameraView.playShutterAnimation();
	}

	private void startEditMessage() {
		if (mView == null) return;
		mView.setEnabled(false);
		mEditMessage.requestFocus();
		mInputMethodManager.showSoftInput(mEditMessage, InputMethodManager.SHOW_IMPLICIT, null);
		mEditMessage.setCursorVisible(true);
		mEditMessage.setHint(R.string.edit_message);
		mEditMessage.setHintTextColor(Color.argb(192, 255, 255, 255));
		mEditMessageToggle.setActivated(true);
	}

	private void stopEditMessage() {
		if (mView == null) return;
		mView.setEnabled(true);
		mEditMessage.clearFocus();
		mInputMethodManager.hideSoftInputFromWindow(mEditMessage.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		mEditMessage.setCursorVisible(false);
		mEditMessage.setHint(null);
		mEditMessageToggle.setActivated(false);
	}

	/**
	 * Ignored while recording. Ids wrap around: with 3 cameras, -1 opens camera 2, 3 opens camera
	 * 0, and 1 opens camera 1.
	 */
	private void switchCamera(final int wantedId) {
		if (isRecording()) return;
		final int camerasCount = Camera.getNumberOfCameras();
		if (wantedId < 0) {
			initCamera(camerasCount - 1);
		} else if (wantedId >= camerasCount) {
			initCamera(0);
		} else {
			initCamera(wantedId);
		}
	}

	private void switchToNextCamera() {
		switchCamera(getCurrentCameraId() + 1);
	}

	private void switchToPrevCamera() {
		switchCamera(getCurrentCameraId() - 1);
	}

	/**
	 * Prefers the host's Callback. Otherwise it calls the background service directly, which is
	 * not given the group name.
	 */
	private void uploadAndSendMessage(Account account, String attachmentPath, boolean save,
	                                  String type, String message, Location location,
	                                  String groupName, User... targets) {
		final FragmentActivity activity = getActivity();
		if (activity instanceof Callback) {
			((Callback) activity).uploadAndSendMessage(account, attachmentPath, save, type,
					message, location, groupName, targets);
		} else {
			BackgroundOperationService.uploadAndSendMessage(activity, account, attachmentPath,
					save, type, message, location, targets);
		}
	}

	/**
	 * Tracks the soft keyboard by comparing the visible frame height with the first height
	 * measured. The first layout only records that baseline. A shorter frame marks the keyboard
	 * open. Returning to full height after that ends message editing. On every layout, the edit
	 * toggle is lifted when the visible bottom sits above the camera view's bottom: a bottom of
	 * 1200 against a view bottom of 1800 shifts it by -600, and positive offsets clamp to 0.
	 */
	private class IMEStateListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private final CameraFragment mFragment;
		private final View mDecorView;
		private final Rect mVisibleDisplayFrame;

		private int mFrameHeight = 0;
		private boolean mIMEOpened;

		IMEStateListener(final CameraFragment fragment, final View decorView) {
			mFragment = fragment;
			mDecorView = decorView;
			mVisibleDisplayFrame = new Rect();
		}

		@Override
		public void onGlobalLayout() {
			mDecorView.getWindowVisibleDisplayFrame(mVisibleDisplayFrame);
			final int height = mVisibleDisplayFrame.height();
			final int replyOffset = mVisibleDisplayFrame.bottom - mCameraView.getBottom();
			mFragment.mEditMessageToggle.setTranslationY(Math.min(0, replyOffset));
			if (mFrameHeight == 0) {
				mFrameHeight = height;
				return;
			} else if (height < mFrameHeight) {
				mIMEOpened = true;
				return;
			} else if (mIMEOpened) {
				mIMEOpened = false;
				mFragment.stopEditMessage();
			}
		}
	}

	/**
	 * Ticks every 16 ms and maps remaining time onto 0..1000, so the bar shrinks as time runs out.
	 * For example, 7500 ms left of 15000 gives 500. On finish it stops the recording and hides the
	 * bar.
	 */
	private class RecorderCountdownTimer extends CountDownTimer {

		private final CameraFragment mFragment;
		private final ProgressBar mProgressBar;
		private final long mMaxDuration;

		public RecorderCountdownTimer(CameraFragment fragment, ProgressBar progressBar, long maxDuration) {
			super(maxDuration, 16);
			mFragment = fragment;
			mProgressBar = progressBar;
			mMaxDuration = maxDuration;
			mProgressBar.setMax(1000);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mProgressBar.setProgress(Math.round((float) millisUntilFinished / mMaxDuration * 1000));
		}

		@Override
		public void onFinish() {
			mFragment.stopRecording();
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Immutable bundle of send details attached to a video transaction and read back when
	 * recording stops.
	 */
	private class Target {
		private final View view;
		private final Account account;
		private final boolean save;
		private final String message;
		private final Location location;
		private final String groupName;
		private final User[] targets;

		public Target(View view, Account account, boolean save, String message,
		              Location location, String groupName, User... targets) {
			this.view = view;
			this.account = account;
			this.save = save;
			this.message = message;
			this.location = location;
			this.groupName = groupName;
			this.targets = targets;
		}
	}

	/**
	 * Turns touches on the camera container into actions. A long press starts message editing. A
	 * mostly horizontal fast fling switches cameras. A single tap focuses, except on the edit
	 * toggle. A double tap is consumed without action.
	 */
	private static class CameraGestureListener extends GestureDetector.SimpleOnGestureListener {

		private final CameraFragment mFragment;
		private final CameraContainerFrameLayout mLayout;
		private final int mMinFlingVelocity;

		public CameraGestureListener(CameraFragment fragment, CameraContainerFrameLayout layout) {
			mFragment = fragment;
			mLayout = layout;
			// The minimum fling speed comes from the system configuration, scaled for the display.
			mMinFlingVelocity = ViewConfiguration.get(fragment.getActivity()).getScaledMinimumFlingVelocity();
		}

		@Override
		public void onLongPress(MotionEvent e) {
			mFragment.startEditMessage();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The horizontal speed must exceed twice the vertical speed and the minimum fling
			// speed. For example, 2000 against 500 qualifies when 2000 is above the minimum.
			// Flinging right selects the previous camera, left the next.
			if (Math.abs(velocityX) > Math.abs(2 * velocityY)
					&& Math.abs(velocityX) > mMinFlingVelocity) {
				if (velocityX > 0) {
					mFragment.switchToPrevCamera();
				} else {
					mFragment.switchToNextCamera();
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returns false when the touch lands on the edit toggle or the buttons bar, and true
			// elsewhere.
			return shouldInterceptTouchEvent(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean consumed = true;
			final View child = Utils.getViewForPosition(mLayout, (int) e.getX(), (int) e.getY());
			// Taps on the edit toggle are not consumed; any other tap triggers touch focus and is
			// consumed.
			if (child != null && child.getId() == R.id.toggle_edit_message) {
				consumed = false;
			} else {
				mFragment.touchFocus(e);
			}
			return consumed;
		}

		private boolean shouldInterceptTouchEvent(MotionEvent e) {
			boolean shouldInterceptTouchEvent = true;
			final View child = Utils.getViewForPosition(mLayout, (int) e.getX(), (int) e.getY());
			if (child != null) {
				final int id = child.getId();
				switch (id) {
					case R.id.toggle_edit_message:
					case R.id.camera_buttons_bar: {
						shouldInterceptTouchEvent = false;
					}
				}
			}
			return shouldInterceptTouchEvent;
		}

	}

	/**
	 * Holds the written photo file and whether it sits in the public DCIM folder rather than the
	 * cache.
	 */
	private static class ProcessImageResult {
		private File file;
		private boolean save;

		ProcessImageResult(File file, boolean save) {
			this.file = file;
			this.save = save;
		}
	}

	/**
	 * Serves first as the picture callback, then runs itself on the shared executor with the JPEG
	 * bytes. Results return on the main thread to upload and send the image.
	 */
	public static class ProcessImageTask extends AsyncTask<Object, Void, TaskResponse<ProcessImageResult>>
			implements Camera.PictureCallback {

		private final CameraFragment mFragment;
		private final CameraView mCameraView;
		private final Account mAccount;
		private final String mMessage;
		private final Location mLocation;
		private final String mGroupName;
		private final User[] mTargets;
		private final View mView;

		ProcessImageTask(CameraFragment fragment, Account account, String message, Location location,
		                 String groupName, View view, User... targets) {
			mFragment = fragment;
			mCameraView = fragment.mCameraView;
			mAccount = account;
			mMessage = message;
			mLocation = location;
			mGroupName = groupName;
			mTargets = targets;
			mView = view;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Executes only while still pending, since an AsyncTask may run only once; later
			// callbacks are ignored.
			if (getStatus() == AsyncTask.Status.PENDING) {
				executeOnExecutor(UNLIMITED_EXECUTOR, data, camera);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected TaskResponse<ProcessImageResult> doInBackground(final Object... params) {

			// Decodes twice: first only the bounds, then with a sample size of the floor of the
			// larger size ratio, at least 1. For example, a 4000×3000 JPEG against a required
			// 1000×750 gives ratios of 4 and 4, so a sample size of 4.
			final byte[] data = (byte[]) params[0];
			if (data == null) return TaskResponse.getInstance(new IOException());
			try {
				final BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, o);

				// Read through the camera view, which keeps its context once the fragment leaves.
				final Resources res = mCameraView.getResources();
				final int requiredWidth = res.getInteger(R.integer.camera_picture_width);
				final int requiredHeight = res.getInteger(R.integer.camera_picture_height);

				final float widthRatio = (float) o.outWidth / requiredWidth;
				final float heightRatio = (float) o.outHeight / requiredHeight;
				o.inJustDecodeBounds = false;
				o.inSampleSize = (int) Math.max(1, Math.floor(Math.max(widthRatio, heightRatio)));
				final Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);

				if (b == null) return TaskResponse.getInstance(new IOException());
				final int bWidth = b.getWidth();
				final int bHeight = b.getHeight();
				final float requiredRatio = (float) requiredWidth / requiredHeight;
				final float bRatio = (float) bWidth / bHeight;

				int x, y, width, height;
				final Matrix matrix = new Matrix();

				// Crop to the required aspect ratio and scale down if larger than required
				if (requiredRatio > bRatio) {
					width = bWidth;
					height = Math.round(bWidth / requiredRatio);
					x = 0;
					y = (bHeight - height) / 2;
					if (bWidth > requiredWidth) {
						float scale = (float) requiredWidth / bWidth;
						matrix.setScale(scale, scale);

					}
				} else {
					width = Math.round(bHeight * requiredRatio);
					height = bHeight;
					x = (bWidth - width) / 2;
					y = 0;
					if (bHeight > requiredHeight) {
						float scale = (float) requiredHeight / bHeight;
						matrix.setScale(scale, scale);

					}
				}

				// Rotation is added after the scale, and createBitmap applies both to the cropped
				// region with filtering.
				matrix.postRotate(mCameraView.getPictureRotation());

				final Bitmap finalBitmap = Bitmap.createBitmap(b, x, y, width, height, matrix, true);


				// Same public-then-cache choice as for video, using a subfolder of the public DCIM
				// directory.
				final File takenCameraFile = getTakenCameraFile();
				final File file = takenCameraFile != null ? takenCameraFile :
						getFallbackTakenCameraFile();
				boolean save = takenCameraFile != null;

				final FileOutputStream os = new FileOutputStream(file);
				// Writes the JPEG at quality 85, then recycles both bitmaps once the file is
				// written.
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
				os.close();
				finalBitmap.recycle();
				b.recycle();

				return TaskResponse.getInstance(new ProcessImageResult(file, save));
			} catch (IOException e) {
				return TaskResponse.getInstance(e);
			}
		}

		@Override
		protected void onPostExecute(TaskResponse<ProcessImageResult> result) {
			// A successful result starts the send animation and then uploads; a failure is only
			// logged.
			if (result.hasData()) {
				final ProcessImageResult data = result.getData();
				final File file = data.file;
				final FragmentActivity activity = mFragment.getActivity();
				if (activity instanceof MainActivity) {
					((MainActivity) activity).startSendAnimation(file, mView);
				}
				mFragment.uploadAndSendMessage(mAccount, file.getAbsolutePath(),
						data.save, Message.Type.IMAGE.getValue(), mMessage, mLocation,
						mGroupName, mTargets);
			} else if (result.hasException()) {
				Log.w("CatchChat", result.getException());
			}
		}

		private File getFallbackTakenCameraFile() {
			final String fileName = String.format(Locale.ROOT, "catchchat_%d.jpg",
					System.currentTimeMillis());
			// Uses the camera view's context for the cache directory, so the fragment need not
			// still be attached.
			return new File(mCameraView.getContext().getCacheDir(), fileName);
		}

		private File getTakenCameraFile() {
			final File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			final File catchChatCamDir = new File(dcimDir, "CatchChat");
			if (!catchChatCamDir.exists()) {
				if (!catchChatCamDir.mkdirs()) return null;
			}
			final String fileName = String.format(Locale.ROOT, "catchchat_%d.jpg",
					System.currentTimeMillis());
			return new File(catchChatCamDir, fileName);
		}

	}

	/**
	 * Contract the host activity provides: the sending account, the current location, and the
	 * upload-and-send step.
	 */
	public static interface Callback {
		public Account getCurrentAccount();

		public Location getCurrentLocation();

		public void uploadAndSendMessage(Account account, String attachmentPath, boolean save,
		                                 String type, String message, Location location, String groupName,
		                                 User... targets);
	}

	/**
	 * Non-cancellable error dialog; pressing OK finishes the host activity when one is attached.
	 */
	public static final class UnableToAccessCameraDialogFragment extends DialogFragment implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			// The fragment's own flag is what the dialog ends up with.
			setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, this);
			builder.setMessage(R.string.unable_to_access_camera);
			return builder.create();
		}
	}
}
