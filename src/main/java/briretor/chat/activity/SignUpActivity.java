/*
 * Runs a three-page sign-up wizard in a ViewPager: profile (username, password, optional avatar),
 * phone number, then an SMS code. The shared Next button is routed to whichever page last became
 * visible, and each page's onNextPage hands its input to an activity method that starts an
 * AsyncTask. Each task's onPostExecute either advances the pager or finishes the activity, and on
 * failure it shows an error dialog and stays on the page. The user created on the first page is
 * kept in mCreatedUser; its id and token authenticate the phone steps, which do nothing while it
 * is null.
 */
package briretor.chat.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTrojan;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.FragmentListPagerAdapter;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.NewUser;
import briretor.chat.api.User;
import briretor.chat.fragment.AbsSignInSignUpPageFragment;
import briretor.chat.fragment.ErrorMessageDialogFragment;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.TaskResponse;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.StringUtils;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Listens for clicks on both the back and next buttons; which one was pressed is told apart by
 * view id in onClick.
 */
public class SignUpActivity extends BaseFragmentActivity implements Constants, View.OnClickListener {

	private Button mNextButton;
	private Button mBackButton;
	private ViewPager mViewPager;

	private FragmentListPagerAdapter mPagerAdapter;

	/**
	 * Page that receives Next clicks, set by AbsSignUpPageFragment.setUserVisibleHint(true); while
	 * it is still null, pressing Next does nothing.
	 */
	private AbsSignUpPageFragment mCurrentFragment;

	private VerifyPhoneNumberTask mVerifyPhoneNumberTask;

	/**
	 * Stays null until CreateUserTask succeeds, and is then returned to the caller as the "user"
	 * extra.
	 */
	private ParcelableUser mCreatedUser;

	/**
	 * Last values handed to sendVerifyCode, kept even when that call returns early;
	 * SMSVerifyFragment reads them to show the number the code was sent to.
	 */
	private String mCountryCode, mPhoneNumber;

	private CreateUserTask mCreateUserTask;
	private SendVerifyCodeTask mSendVerifyCodeTask;

	/**
	 * setContentView in onCreate triggers this callback, so these fields are already set when
	 * onCreate attaches the click listeners right after it.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mBackButton = (Button) findViewById(R.id.sign_up_back);
		mNextButton = (Button) findViewById(R.id.sign_up_next);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		ThemeUtils.overrideActivityCloseAnimation(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		ThemeUtils.overrideActivityOpenAnimation(this);
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, getTitle()));
		}
		setContentView(R.layout.activity_sign_up);
		mBackButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		// Pages are added right after the adapter is attached; gotoNextPage is the only code here
		// that moves the pager forward.
		mPagerAdapter = new FragmentListPagerAdapter(this, getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setEnabled(false);

		// Add order fixes the page order: 0 profile, 1 phone number, 2 SMS code, and gotoNextPage
		// steps through them in this order.
		mPagerAdapter.add(EditProfileFragment.class, null, null);
		mPagerAdapter.add(PhoneNumberFragment.class, null, null);
		mPagerAdapter.add(SMSVerifyFragment.class, null, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.sign_up_back: {
				finish();
				break;
			}
			case R.id.sign_up_next: {
				if (mCurrentFragment != null) {
					mCurrentFragment.onNextPage();
				}
				break;
			}
		}
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	/**
	 * Wraps the User in a ParcelableUser so it can be put into the result Intent and passed to the
	 * phone tasks.
	 */
	public void setCreatedUser(final User createdUser) {
		mCreatedUser = new ParcelableUser(createdUser);
	}

	/**
	 * Returns silently on an empty username or password, or while an earlier create task is still
	 * RUNNING, so repeated taps cannot start a second creation. An empty avatar means no image is
	 * uploaded.
	 */
	private void createUser(final String username, final String password, final String avatar) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) return;
		if (mCreateUserTask != null && mCreateUserTask.getStatus() == AsyncTask.Status.RUNNING) return;
		mCreateUserTask = new CreateUserTask(this, username, avatar, password);
		mCreateUserTask.execute();
	}

	/**
	 * Only reached with mCreatedUser set, either through verifyPhoneNumber or after
	 * VerifyPhoneNumberTask succeeds.
	 */
	private void finishSignUp() {
		final Intent intent = new Intent();
		intent.putExtra("user", mCreatedUser);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Does nothing on the last page: with 3 pages, from item 2 the test 2 < 2 fails and the pager
	 * stays put.
	 */
	private void gotoNextPage() {
		final int currentItem = mViewPager.getCurrentItem();
		if (currentItem < mPagerAdapter.getCount() - 1) {
			mViewPager.setCurrentItem(currentItem + 1);
		}
	}

	/**
	 * The number is stored before the checks, so the SMS page can show it even when no task is
	 * started.
	 */
	private void sendVerifyCode(final String countryCode, final String phoneNumber) {
		mCountryCode = countryCode;
		mPhoneNumber = phoneNumber;
		final ParcelableUser createdUser = mCreatedUser;
		if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneNumber) || createdUser == null) return;
		if (mSendVerifyCodeTask != null && mSendVerifyCodeTask.getStatus() == AsyncTask.Status.RUNNING) return;
		mSendVerifyCodeTask = new SendVerifyCodeTask(this, createdUser, countryCode, phoneNumber);
		mSendVerifyCodeTask.execute();
	}

	private void setCurrentFragment(final AbsSignUpPageFragment currentFragment) {
		mCurrentFragment = currentFragment;
	}

	private void setNextButtonEnabled(final boolean enabled) {
		mNextButton.setEnabled(enabled);
	}

	private void setNextButtonText(final CharSequence text) {
		mNextButton.setText(text);
	}

	/**
	 * An empty code means the user chose to skip, and sign-up finishes with the unverified user;
	 * otherwise the code is sent to the server, one task at a time.
	 */
	private void verifyPhoneNumber(final String verifyCode) {
		final ParcelableUser createdUser = mCreatedUser;
		if (createdUser == null) return;
		if (TextUtils.isEmpty(verifyCode)) {
			finishSignUp();
		} else {
			if (mVerifyPhoneNumberTask != null && mVerifyPhoneNumberTask.getStatus() == AsyncTask.Status.RUNNING) return;
			mVerifyPhoneNumberTask = new VerifyPhoneNumberTask(this, createdUser, verifyCode);
			mVerifyPhoneNumberTask.execute();
		}
	}

	/**
	 * Creates the account on a background thread; onPreExecute shows a non-cancelable progress
	 * dialog under FRAGMENT_TAG, and onPostExecute looks it up by the same tag to dismiss it.
	 */
	static class CreateUserTask extends AsyncTask<Void, Void, TaskResponse<User>> {

		private static final String FRAGMENT_TAG = "create_user_process";
		private final String mUsername;
		private final String mAvatar;
		private final String mPassword;

		private final SignUpActivity mActivity;

		CreateUserTask(final SignUpActivity activity, final String username, final String avatar,
		               final String password) {
			mActivity = activity;
			mUsername = username;
			mAvatar = avatar;
			mPassword = password;
		}

		@Override
		protected void onPostExecute(final TaskResponse<User> result) {
			super.onPostExecute(result);
			final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			if (f instanceof DialogFragment) {
				if (FragmentTrojan.getSavedFragmentState(f) == null) {
					((DialogFragment) f).dismissAllowingStateLoss();
				}
			}
			// On success the user is stored and the pager moves to the phone page. Every failure
			// shows a dialog under the same tag, "unable_to_create_user".
			if (result.hasData()) {
				mActivity.setCreatedUser(result.getData());
				mActivity.gotoNextPage();
			} else if (result.hasException()) {
				Log.w("CatchChat", result.getException());
				final Exception exception = result.getException();
				// An IOException, or one as the cause, gets the generic message; every other
				// exception is reported as the username being taken.
				if (exception instanceof IOException || exception.getCause() instanceof IOException) {
					ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_create_user_message),
							"unable_to_create_user");
				} else {
					ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.username_has_been_taken_message),
							"unable_to_create_user");
				}
			} else {
				// Neither data nor an exception came back, so the generic message is used.
				ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_create_user_message),
						"unable_to_create_user");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
		}

		@Override
		protected TaskResponse<User> doInBackground(Void... params) {
			// Steps run in order: upload the avatar, create the user, then add the official friend
			// as a best effort. Only an exception from the upload or the creation fails the task.
			final CatchChat catchChat = Utils.getCatchChatInstance(mActivity);
			InputStream body = null;
			File avatarFile = null;
			try {
				final String avatar;
				if (!TextUtils.isEmpty(mAvatar)) {
					// Upload the picked image first, then attach its URL to the new user
					final Uri avatarUri = Uri.parse(mAvatar);
					avatarFile = new File(avatarUri.getPath());
					body = new FileInputStream(avatarFile);
					avatar = Utils.uploadAvatar(catchChat, avatarFile.getName(), body,
							Utils.getImageMimeType(mActivity, avatarUri));
				} else {
					avatar = null;
				}
				final NewUser newUser = new NewUser(mUsername, mPassword);
				// The nickname starts out equal to the username.
				newUser.nickname(mUsername);
				if (avatar != null) {
					newUser.avatar(avatar);
				}
				newUser.channel(Utils.getAppChannel(mActivity));
				final User user = catchChat.createUser(newUser);
				try {
					// A second client is built with the new user's id and token, because these
					// calls act as that user. Any CatchChatException here is only logged, so
					// sign-up still succeeds.
					final CatchChat newInstance = Utils.getCatchChatInstance(mActivity, user.getId(), user.getToken());
					final String officialId = newInstance.requestOfficialFriend().getId();
					final SharedPreferences prefs = mActivity.getSharedPreferences("preferences",
							Context.MODE_PRIVATE);
					// The official friend's id is saved before addFriend runs, so it stays saved
					// even if addFriend throws.
					prefs.edit().putString("official_friend_id", officialId).apply();
					newInstance.addFriend(officialId);
				} catch (CatchChatException e) {
					Log.w("CatchChat", e);
				}
				// The picked file goes only once the user exists, so a failed attempt can be
				// tried again with it.
				if (avatarFile != null) {
					//noinspection ResultOfMethodCallIgnored
					avatarFile.delete();
				}
				return TaskResponse.getInstance(user);
			} catch (CatchChatException e) {
				return TaskResponse.getInstance(e);
			} catch (IOException e) {
				return TaskResponse.getInstance(e);
			} finally {
				// Runs on every path, including failures; body stays null when no avatar was
				// picked.
				Utils.closeSilently(body);
			}
		}
	}

	/**
	 * Asks the server to text a verification code to the number, authenticating as the created
	 * user; on success the pager moves to the SMS page.
	 */
	static class SendVerifyCodeTask extends AsyncTask<Void, Void, TaskResponse<CatchChatResponse>> {

		private static final String FRAGMENT_TAG = "send_verify_progress";

		private final SignUpActivity mActivity;
		private final ParcelableUser mCreatedUser;
		private String mCountryCode, mPhoneNumber;

		SendVerifyCodeTask(final SignUpActivity activity, final ParcelableUser createdUser,
		                   final String countryCode, final String phoneNumber) {
			mActivity = activity;
			mCreatedUser = createdUser;
			mCountryCode = countryCode;
			mPhoneNumber = phoneNumber;
		}

		@Override
		protected TaskResponse<CatchChatResponse> doInBackground(Void... params) {
			final String userId = mCreatedUser.getId();
			final String token = mCreatedUser.getToken();
			final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, userId, token);
			try {
				final CatchChatResponse result = catchChat.sendVerifyCodeBySMS(mCountryCode, mPhoneNumber);
				return TaskResponse.getInstance(result);
			} catch (CatchChatException e) {
				return TaskResponse.getInstance(e);
			}
		}

		@Override
		protected void onPostExecute(final TaskResponse<CatchChatResponse> result) {
			super.onPostExecute(result);
			final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			if (f instanceof DialogFragment) {
				if (FragmentTrojan.getSavedFragmentState(f) == null) {
					((DialogFragment) f).dismiss();
				}
			}
			// Success needs both a response and a true status; a false status shows the same error
			// as a thrown exception, and the page stays put.
			if (result.hasData() && result.getData().getStatusBoolean()) {
				mActivity.gotoNextPage();
			} else {
				ErrorMessageDialogFragment.show(mActivity,
						mActivity.getString(R.string.unable_to_send_verify_sms_message), "unable_to_send_verify_sms");
				if (result.hasException()) {
					Log.w("CatchChat", result.getException());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
		}
	}


	/**
	 * Sends the typed SMS code to the server as the created user; on a true status the activity
	 * returns the user with RESULT_OK.
	 */
	static class VerifyPhoneNumberTask extends AsyncTask<Void, Void, TaskResponse<CatchChatResponse>> {

		private static final String FRAGMENT_TAG = "verify_phone_process";

		private final SignUpActivity mActivity;
		private final ParcelableUser mCreatedUser;
		private final String mVerifyCode;

		VerifyPhoneNumberTask(final SignUpActivity activity, final ParcelableUser createdUser,
		                      final String verifyCode) {
			mActivity = activity;
			mCreatedUser = createdUser;
			mVerifyCode = verifyCode;
		}

		@Override
		protected TaskResponse<CatchChatResponse> doInBackground(Void... params) {
			final String userId = mCreatedUser.getId();
			final String token = mCreatedUser.getToken();
			final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, userId, token);
			try {
				final CatchChatResponse result = catchChat.verifyPhoneNumber(mVerifyCode);
				return TaskResponse.getInstance(result);
			} catch (CatchChatException e) {
				return TaskResponse.getInstance(e);
			}
		}

		@Override
		protected void onPostExecute(final TaskResponse<CatchChatResponse> result) {
			super.onPostExecute(result);
			final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			if (f instanceof DialogFragment) {
				if (FragmentTrojan.getSavedFragmentState(f) == null) {
					((DialogFragment) f).dismiss();
				}
			}
			if (result.hasData() && result.getData().getStatusBoolean()) {
				mActivity.finishSignUp();
			} else {
				ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_verify_phone_number),
						"unable_to_verify_phone_number");
				if (result.hasException()) {
					Log.w("CatchChat", result.getException());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
		}
	}

	/**
	 * Last page, for entering the SMS code. Next reads "skip" while the field is empty, and in
	 * that case verifyPhoneNumber finishes sign-up without verifying.
	 */
	public static class SMSVerifyFragment extends AbsSignUpPageFragment implements TextWatcher {

		private EditText mEditSMSVerifyCode;
		private TextView mSMSVerifyMessage;

		/**
		 * Fills the code field from an incoming SMS when Utils.getPINFromVerifyMessage finds a
		 * PIN. It is registered in onStart and unregistered in onStop.
		 */
		private BroadcastReceiver mSMSReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String pin = Utils.getPINFromVerifyMessage(intent);
				if (!TextUtils.isEmpty(pin)) {
					mEditSMSVerifyCode.setText(pin);
					// The whole code is selected, so typing replaces it rather than appending to
					// it.
					mEditSMSVerifyCode.setSelection(0, mEditSMSVerifyCode.length());
				}
			}
		};


		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		                         final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_sign_up_sms_verify, container, false);
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			mSMSVerifyMessage = (TextView) view.findViewById(R.id.sms_verify_message);
			mEditSMSVerifyCode = (EditText) view.findViewById(R.id.sms_verify_code);
			mEditSMSVerifyCode.addTextChangedListener(this);
		}

		@Override
		public void onNextPage() {
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null) {
				final String verifyCode = ParseUtils.parseString(mEditSMSVerifyCode.getText());
				activity.verifyPhoneNumber(verifyCode);
			}
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

		}

		@Override
		public CharSequence getNextButtonText() {
			final SignUpActivity activity = getSignUpActivity();
			final EditText editSMSVerifyCode = mEditSMSVerifyCode;
			if (activity == null || editSMSVerifyCode == null)
				return getString(R.string.finish);
			return getString(editSMSVerifyCode.length() > 0 ? R.string.finish : R.string.skip);
		}

		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			// Only the visible page may touch the shared button, since all pages exist at once in
			// the pager.
			if (getUserVisibleHint()) {
				updateNextButton();
			}
		}

		@Override
		public void onStop() {
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null) {
				activity.unregisterReceiver(mSMSReceiver);
			}
			super.onStop();
		}

		@Override
		public void onStart() {
			super.onStart();
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null) {
				activity.registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			}
		}

		public void afterTextChanged(final Editable s) {

		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			// The base call runs first; when visible, it registers this page as current and sets
			// the button text.
			super.setUserVisibleHint(isVisibleToUser);
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null) {
				final String countryCode = activity.getCountryCode();
				final String phoneNumber = activity.getPhoneNumber();
				// For example, country code "1" and number "5550100" give "+1 5550100"; the text
				// is rebuilt on every visibility change, so it reflects the latest sendVerifyCode
				// call.
				final String formattedNumber = String.format("+%s %s", countryCode, phoneNumber);
				mSMSVerifyMessage.setText(getString(R.string.hint_sign_up_sms_verify_message, formattedNumber));
				if (isVisibleToUser) {
					updateNextButton();
				}
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
	}

	/**
	 * First page: it collects the username, password and an optional square avatar, and its Next
	 * creates the account.
	 */
	public static class EditProfileFragment extends AbsSignUpPageFragment implements View.OnClickListener, TextWatcher {

		/**
		 * URI of the last picked image, or null. When a new image is picked, the file behind the
		 * old URI is deleted.
		 */
		private Uri mProfileImageUri;

		private ImageLoaderWrapper mImageLoader;

		private ImageView mUserProfileImage;
		private EditText mEditUsername, mEditPassword;

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		                         final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_sign_up_profile, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Listeners are attached here because the views were looked up in onViewCreated, which
			// runs before this callback.
			super.onActivityCreated(savedInstanceState);
			final CatchChatApplication app = CatchChatApplication.getInstance(getActivity());
			mImageLoader = app.getImageLoaderWrapper();
			mUserProfileImage.setOnClickListener(this);
			mEditUsername.addTextChangedListener(this);
			mEditPassword.addTextChangedListener(this);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
				case REQUEST_CODE_PICK_IMAGE: {
					// A cancelled pick, or one without data, keeps the current image and leaves
					// the old file in place.
					if (resultCode == RESULT_OK && data != null && data.getData() != null) {
						final Uri uri = data.getData();
						final Uri oldUri = mProfileImageUri;
						if (oldUri != null) {
							// The replaced file is deleted on a separate thread, and any error is
							// ignored.
							new Thread() {
								@Override
								public void run() {
									try {
										new File(oldUri.getPath()).delete();
									} catch (Exception e) {
										// Ignore.
									}
								}
							}.start();
						}
						mProfileImageUri = uri;
						mImageLoader.displaySignUpProfileImage(uri, mUserProfileImage);
						updateNextButton();
					}
					break;
				}
				default: {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			mEditUsername = (EditText) view.findViewById(R.id.edit_username);
			mEditPassword = (EditText) view.findViewById(R.id.edit_password);
			mUserProfileImage = (ImageView) view.findViewById(R.id.user_profile_image);
		}

		@Override
		public void onNextPage() {
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null) {
				final String username = ParseUtils.parseString(mEditUsername.getText());
				final String password = ParseUtils.parseString(mEditPassword.getText());
				// The URI travels as a string; CreateUserTask parses it back with Uri.parse and
				// reads the file at its path.
				final String avatar = ParseUtils.parseString(mProfileImageUri);
				activity.createUser(username, password, avatar);
			}
		}

		/**
		 * Replaces the base version and does not set the button text, which setUserVisibleHint
		 * already did. Next is enabled only for a username accepted by Utils.isValidUsername plus
		 * a non-empty password.
		 */
		protected void updateNextButton() {
			final SignUpActivity activity = getSignUpActivity();
			final EditText editUsername = mEditUsername;
			final EditText editPassword = mEditPassword;
			if (activity == null || editUsername == null || editPassword == null) return;
			activity.setNextButtonEnabled(Utils.isValidUsername(editUsername.getText())
					&& editPassword.length() > 0);
		}

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.user_profile_image: {
					// Asks ImagePickerActivity for a square 512 by 512 image without scaling up.
					// The result arrives in onActivityResult under REQUEST_CODE_PICK_IMAGE.
					final Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 512);
					intent.putExtra("outputY", 512);
					intent.putExtra("scaleUpIfNeeded", false);
					startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
					break;
				}
			}
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

		}

		/**
		 * This watcher is attached to both fields, so the username check below also runs while the
		 * password is typed.
		 */
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			if (getUserVisibleHint()) {
				updateNextButton();
			}
			final EditText editUsername = mEditUsername;
			if (editUsername != null) {
				final CharSequence username = editUsername.getText();
				// A valid but unsuggested username only gets a warning icon and message; it
				// doesn't disable Next, because the enabled state is decided by updateNextButton
				// alone.
				if (Utils.isValidUsername(username) && !Utils.isSuggestedUsername(username)) {
					final Drawable drawable = getResources().getDrawable(R.drawable.ic_input_warning);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					editUsername.setError(getString(R.string.error_username_not_suggested), drawable);
				}
			}
		}


		public void afterTextChanged(final Editable s) {

		}
	}

	/**
	 * Phone page for sign-up: Next asks the server to text a code, and the pager moves on only
	 * after SendVerifyCodeTask succeeds.
	 */
	public static class PhoneNumberFragment extends AbsPhoneNumberFragment {

		@Override
		public void onNextPage() {
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null) {
				final String countryCode = ParseUtils.parseString(getCountryCode());
				final String phoneNumber = ParseUtils.parseString(getPhoneNumber());
				activity.sendVerifyCode(countryCode, phoneNumber);
			}
		}
	}

	/**
	 * Phone number page, prefilled from the device; subclasses decide what Next does with the
	 * number (ResetPasswordActivity reuses it).
	 */
	public static abstract class AbsPhoneNumberFragment extends AbsSignUpPageFragment implements TextWatcher {


		private TelephonyManager mTelephonyManager;

		private EditText mEditCountryCode, mEditPhoneNumber;

		protected CharSequence getCountryCode() {
			return mEditCountryCode.getText();
		}

		protected CharSequence getPhoneNumber() {
			return mEditPhoneNumber.getText();
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			mTelephonyManager = (TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE);
			// Watchers are attached before the fields are prefilled, so the setText calls below
			// also refresh the Next button when this page is visible.
			mEditCountryCode.addTextChangedListener(this);
			mEditPhoneNumber.addTextChangedListener(this);

			final String networkCountryIso = mTelephonyManager.getNetworkCountryIso();
			final String simCountryIso = mTelephonyManager.getSimCountryIso();
			final String systemCountry = getResources().getConfiguration().locale.getCountry();
			// The region comes from the network ISO, then the SIM ISO, then the locale's country,
			// and is upper-cased with Locale.US. For example, an empty network ISO and a SIM ISO
			// of "us" give "US".
			final String countryCode = StringUtils.toUpperCase(!TextUtils.isEmpty(networkCountryIso) ? networkCountryIso : !TextUtils.isEmpty(simCountryIso) ? simCountryIso : systemCountry, Locale.US);
			final String phoneNumber = mTelephonyManager.getLine1Number();
			final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
			final int countryCodeInt;
			try {
				countryCodeInt = phoneNumberUtil.getCountryCodeForRegion(countryCode);
			} catch (Exception e) {
				// If the region cannot be mapped, both fields and the hint are left empty.
				return;
			}
			// The region's calling code, for example 1 for "US", is always shown as the hint once
			// the lookup succeeds.
			mEditCountryCode.setHint(String.valueOf(countryCodeInt));
			try {
				// If the device reports its own number and it parses, both fields are filled from
				// it. Otherwise only the country code field gets the region's calling code.
				final Phonenumber.PhoneNumber proto = phoneNumberUtil.parse(phoneNumber, countryCode);
				mEditCountryCode.setText(String.valueOf(proto.getCountryCode()));
				mEditPhoneNumber.setText(String.valueOf(proto.getNationalNumber()));
			} catch (NumberParseException e) {
				mEditCountryCode.setText(String.valueOf(countryCodeInt));
			}
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			mEditCountryCode = (EditText) view.findViewById(R.id.country_code);
			mEditPhoneNumber = (EditText) view.findViewById(R.id.phone_number);
		}

		/**
		 * Next is enabled when both fields hold any text; the number's format is not checked here.
		 */
		protected void updateNextButton() {
			final SignUpActivity activity = getSignUpActivity();
			final EditText editCountryCode = mEditCountryCode;
			final EditText editPhoneNumber = mEditPhoneNumber;
			if (activity == null || editCountryCode == null || editPhoneNumber == null) return;
			activity.setNextButtonEnabled(editCountryCode.length() > 0
					&& editPhoneNumber.length() > 0);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		                         final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_sign_up_phone_number, container, false);
		}

		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			if (getUserVisibleHint()) {
				updateNextButton();
			}
		}


		public void afterTextChanged(final Editable s) {

		}
	}

	/**
	 * Base for the wizard pages. It ties a page's visibility to the activity's shared Next button
	 * and current-page pointer.
	 */
	private static abstract class AbsSignUpPageFragment extends AbsSignInSignUpPageFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// A page already visible when its activity is created was told so before it had an
			// activity, so it registers itself as the current page now.
			if (getUserVisibleHint()) {
				setUserVisibleHint(true);
			}
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			// Only becoming visible has an effect; the page that takes over replaces
			// mCurrentFragment. The updateNextButton call dispatches to a subclass version where
			// one exists.
			super.setUserVisibleHint(isVisibleToUser);
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null && isVisibleToUser) {
				activity.setNextButtonText(getNextButtonText());
				activity.setCurrentFragment(this);
				updateNextButton();
			}
		}

		/**
		 * The base version only refreshes the label; the profile and phone pages replace it to set
		 * the button's enabled state instead.
		 */
		protected void updateNextButton() {
			final SignUpActivity activity = getSignUpActivity();
			if (activity == null || !getUserVisibleHint()) return;
			activity.setNextButtonText(getNextButtonText());
		}

		/**
		 * Default Next just advances the pager; each of the three pages here overrides it.
		 */
		public void onNextPage() {
			final SignUpActivity activity = getSignUpActivity();
			if (activity != null) {
				activity.gotoNextPage();
			}
		}

		/**
		 * Returns null when the page is detached or hosted by another activity, and every caller
		 * here checks for null.
		 */
		protected SignUpActivity getSignUpActivity() {
			final FragmentActivity activity = getActivity();
			return activity instanceof SignUpActivity ? (SignUpActivity) activity : null;
		}

		/**
		 * Default label; SMSVerifyFragment swaps it for "finish" or "skip".
		 */
		public CharSequence getNextButtonText() {
			return getString(R.string.next);
		}
	}
}
