/*
 * Runs a two-page sign-in flow in a ViewPager whose own enabled state is turned off, so pages
 * advance through the next button and gotoNextPage. The first page either signs in with a username
 * and password or asks the server to send a security code. The second page takes that code, typed
 * in or filled from an incoming SMS, and signs in with it. Each page that becomes visible
 * registers itself as the activity's current fragment and sets the next button's text and enabled
 * state, and the next button forwards to that page's onNextPage. Three AsyncTasks make the network
 * calls behind a non-cancelable progress dialog, and a successful login returns a ParcelableUser
 * under the extra "user" with RESULT_OK and finishes.
 */
package briretor.chat.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTrojan;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.FragmentListPagerAdapter;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.User;
import briretor.chat.fragment.ErrorMessageDialogFragment;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.TaskResponse;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;

public class SignInActivity extends BaseFragmentActivity implements Constants, View.OnClickListener {

    private ViewPager mViewPager;
    private Button mBackButton, mNextButton;
    private FragmentListPagerAdapter mPagerAdapter;

    /**
     * Page that most recently reported itself visible, set from
     * AbsSignInPageFragment.setUserVisibleHint; next-button clicks go to it, and it stays null
     * until a page registers.
     */
    private AbsSignInPageFragment mCurrentFragment;
    /**
     * Username from the last sendVerifyCode call; signInBySecurityCode and the code page's message
     * both read it, so the code page depends on the first page having run.
     */
    private String mUsername;

    /**
     * One slot per request kind; a new task of a kind starts only when the previous one is absent
     * or not RUNNING, so repeated clicks during a request don't send duplicates.
     */
    private LoginUserTask mLoginUserTask;
    private SendSecurityCodeTask mSendSecurityCodeTask;
    private SignInByPasswordTask mSignInByPasswordTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, getTitle()));
        }
        // setContentView triggers onContentChanged, which looks up the pager and buttons, so the
        // listener and adapter calls below must come after it.
        setContentView(R.layout.activity_sign_in);
        mBackButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPagerAdapter = new FragmentListPagerAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setEnabled(false);
        // Page order is fixed: index 0 is the username page and index 1 the code page, which
        // gotoNextPage reaches after a code is sent.
        mPagerAdapter.add(UsernameFragment.class, null, null);
        mPagerAdapter.add(SMSVerifyFragment.class, null, null);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.sign_in_back: {
                finish();
                break;
            }
            case R.id.sign_in_next: {
                if (mCurrentFragment != null) {
                    // The visible page decides what "next" means; with no registered page the
                    // click only affects the keyboard.
                    mCurrentFragment.onNextPage();
                }
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Showing and then hiding the soft input on the button's window token leaves the
                // keyboard closed after the click.
                imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            }
        }
    }

    /**
     * Moves forward one page, stopping at the last: with two pages, item 0 becomes 1 and item 1
     * stays put.
     */
    private void gotoNextPage() {
        final int currentItem = mViewPager.getCurrentItem();
        if (currentItem < mPagerAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(currentItem + 1);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mBackButton = (Button) findViewById(R.id.sign_in_back);
        mNextButton = (Button) findViewById(R.id.sign_in_next);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        // Home finishes the activity, but the superclass is still consulted for the return value.
        return super.onOptionsItemSelected(item);
    }

    private void setCurrentFragment(final AbsSignInPageFragment fragment) {
        mCurrentFragment = fragment;
    }

    private void setNextButtonText(final CharSequence text) {
        mNextButton.setText(text);
    }

    /**
     * The username is stored before the empty check, so an empty value still replaces the stored
     * one but sends nothing; on success SendSecurityCodeTask moves the pager to the code page.
     */
    private void sendVerifyCode(final String username) {
        mUsername = username;
        if (TextUtils.isEmpty(username)) return;
        if (mSendSecurityCodeTask == null || mSendSecurityCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSendSecurityCodeTask = new SendSecurityCodeTask(this, username);
            mSendSecurityCodeTask.execute();
        }
    }

    private void setNextButtonEnabled(final boolean enabled) {
        mNextButton.setEnabled(enabled);
    }

    private String getUsername() {
        return mUsername;
    }

    /**
     * Takes the username stored by sendVerifyCode rather than any field on the code page, and
     * needs both it and the code to be non-empty.
     */
    private void signInBySecurityCode(final String verifyCode) {
        final String username = mUsername;
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(verifyCode)) return;
        if (mLoginUserTask == null || mLoginUserTask.getStatus() != AsyncTask.Status.RUNNING) {
            mLoginUserTask = new LoginUserTask(this, username, verifyCode);
            mLoginUserTask.execute();
        }
    }

    /**
     * Both fields must be non-empty; the first page never calls this with an empty password
     * because it falls back to requesting a code.
     */
    private void signInByPassword(final String username, final String password) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) return;
        if (mSignInByPasswordTask == null || mSignInByPasswordTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSignInByPasswordTask = new SignInByPasswordTask(this, username, password);
            mSignInByPasswordTask.execute();
        }
    }

    /**
     * Base for every pager page: ties the visible page to the activity's next button and, by
     * default, just advances the pager when next is pressed.
     */
    private static abstract class AbsSignInPageFragment extends Fragment {

        public void onNextPage() {
            final SignInActivity activity = getSignInActivity();
            if (activity != null) {
                activity.gotoNextPage();
            }
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // setUserVisibleHint can be called before the fragment is attached, when no activity
            // is found. The visible page therefore registers itself again once it has an
            // activity.
            if (getUserVisibleHint()) {
                setUserVisibleHint(true);
            }
        }

        /**
         * Returns null while detached or when hosted by another activity type, so every caller
         * checks for null.
         */
        protected SignInActivity getSignInActivity() {
            final FragmentActivity activity = getActivity();
            return activity instanceof SignInActivity ? (SignInActivity) activity : null;
        }

        /**
         * Default does nothing; subclasses enable or disable the next button from their own input.
         */
        protected void updateNextButton() {

        }

        public CharSequence getNextButtonText() {
            return getString(R.string.next);
        }

        @Override
        public void setUserVisibleHint(final boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            final SignInActivity activity = getSignInActivity();
            if (activity != null && isVisibleToUser) {
                activity.setNextButtonText(getNextButtonText());
                activity.setCurrentFragment(this);
            }
            updateNextButton();
        }
    }

    /**
     * First page: username plus an optional password, with a label that hides the password field.
     */
    public static class UsernameFragment extends AbsSignInPageFragment implements TextWatcher, View.OnClickListener {

        private EditText mEditUsername, mEditPassword;
        private View mForgotPasswordLabel, mSendSecurityCodeLabel;

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            // onViewCreated has already run by this point, so the view fields are set before
            // listeners are attached.
            super.onActivityCreated(savedInstanceState);
            mEditUsername.addTextChangedListener(this);
            mEditPassword.addTextChangedListener(this);
            mForgotPasswordLabel.setOnClickListener(this);
            mSendSecurityCodeLabel.setOnClickListener(this);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_sign_in_username, container, false);
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mEditUsername = (EditText) view.findViewById(R.id.sign_in_username);
            mEditPassword = (EditText) view.findViewById(R.id.sign_in_password);
            mForgotPasswordLabel = view.findViewById(R.id.forgot_password_label);
            mSendSecurityCodeLabel = view.findViewById(R.id.send_security_code_label);
        }

        @Override
        public void onNextPage() {
            final SignInActivity activity = getSignInActivity();
            if (activity != null) {
                final String username = ParseUtils.parseString(mEditUsername.getText());
                final String password = ParseUtils.parseString(mEditPassword.getText());
                if (!mEditPassword.isShown() || TextUtils.isEmpty(password)) {
                    activity.sendVerifyCode(username);
                } else {
                    activity.signInByPassword(username, password);
                }
            }
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            updateNextButton();
        }

        @Override
        public void setUserVisibleHint(final boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            updateNextButton();
        }

        @Override
        protected void updateNextButton() {
            final SignInActivity activity = getSignInActivity();
            final EditText editUsername = mEditUsername;
            if (activity != null && editUsername != null) {
                activity.setNextButtonEnabled(Utils.isValidUsername(editUsername.getText()));
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.forgot_password_label: {
                    mEditPassword.setVisibility(View.GONE);
                    mForgotPasswordLabel.setVisibility(View.GONE);
                    mSendSecurityCodeLabel.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Second page: shows which username the code was sent for, accepts the code and signs in with
     * it.
     */
    public static class SMSVerifyFragment extends AbsSignInPageFragment implements TextWatcher {

        private TextView mSMSVerifyMessage;
        private EditText mEditSMSVerifyCode;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_sign_in_sms_verify, container, false);
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mSMSVerifyMessage = (TextView) view.findViewById(R.id.sms_verify_message);
            mEditSMSVerifyCode = (EditText) view.findViewById(R.id.sms_verify_code);
            mEditSMSVerifyCode.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            updateNextButton();
        }

        @Override
        public void onNextPage() {
            final SignInActivity activity = getSignInActivity();
            if (activity != null) {
                final String verifyCode = ParseUtils.parseString(mEditSMSVerifyCode.getText());
                activity.signInBySecurityCode(verifyCode);
            }
        }

        @Override
        public void onStop() {
            final SignInActivity activity = getSignInActivity();
            if (activity != null) {
                activity.unregisterReceiver(mSMSReceiver);
            }
            super.onStop();
        }

        @Override
        public void onStart() {
            super.onStart();
            final SignInActivity activity = getSignInActivity();
            if (activity != null) {
                // Listens for the platform's incoming-SMS broadcast so a verification message can
                // fill in the code.
                activity.registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
            }
        }

        @Override
        public CharSequence getNextButtonText() {
            return getString(R.string.finish);
        }

        @Override
        public void setUserVisibleHint(final boolean isVisibleToUser) {
            // Re-renders the message with the activity's stored username on every visibility
            // change while attached, so it shows the username most recently passed to
            // sendVerifyCode.
            super.setUserVisibleHint(isVisibleToUser);
            final SignInActivity activity = getSignInActivity();
            if (activity != null) {
                mSMSVerifyMessage.setText(getString(R.string.hint_sign_in_sms_verify_message, activity.getUsername()));
                updateNextButton();
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }

        @Override
        protected void updateNextButton() {
            final SignInActivity activity = getSignInActivity();
            final EditText editSMSVerifyCode = mEditSMSVerifyCode;
            if (activity != null && editSMSVerifyCode != null) {
                activity.setNextButtonEnabled(editSMSVerifyCode.length() > 0);
            }
        }

        // Fills in the security code from an incoming verification SMS
        private BroadcastReceiver mSMSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Utils.getPINFromVerifyMessage pulls the code from the broadcast; an empty result
                // leaves the field alone, and a found code is fully selected so typing replaces
                // it.
                final String pin = Utils.getPINFromVerifyMessage(intent);
                if (!TextUtils.isEmpty(pin)) {
                    mEditSMSVerifyCode.setText(pin);
                    mEditSMSVerifyCode.setSelection(0, mEditSMSVerifyCode.length());
                }

            }
        };
    }

    /**
     * Asks the server, via catchChat.resetToken, to send a security code for the username, and on
     * success moves to the code page.
     */
    private static class SendSecurityCodeTask extends AsyncTask<Void, Void, TaskResponse<CatchChatResponse>> {

        private final SignInActivity mActivity;
        private final String mUsername;

        private static final String FRAGMENT_TAG = "send_verify_process";

        public SendSecurityCodeTask(final SignInActivity activity, final String username) {
            mActivity = activity;
            mUsername = username;
        }

        @Override
        protected TaskResponse<CatchChatResponse> doInBackground(final Void... params) {
            // Catches CatchChatException into the TaskResponse, so onPostExecute handles success
            // and failure on the UI thread through one object.
            final CatchChat catchChat = Utils.getCatchChatInstance(mActivity);
            try {
                return TaskResponse.getInstance(catchChat.resetToken(mUsername));
            } catch (final CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPostExecute(final TaskResponse<CatchChatResponse> response) {
            super.onPostExecute(response);
            // Dismisses the progress dialog shown in onPreExecute, found by tag, only when it is a
            // DialogFragment and FragmentTrojan.getSavedFragmentState returns null for it.
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (f instanceof DialogFragment && FragmentTrojan.getSavedFragmentState(f) == null) {
                ((DialogFragment) f).dismiss();
            }
            // Success needs both a response body and a true status; anything else shows the error
            // dialog and logs an exception if one was caught.
            if (response.hasData() && response.getData().getStatusBoolean()) {
                mActivity.gotoNextPage();
            } else {
                ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_send_security_code_message), "unable_to_send_verify");
                if (response.hasException()) {
                    Log.w("CatchChat", response.getException());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is non-cancelable and tagged with FRAGMENT_TAG so onPostExecute can find
            // and dismiss it.
            ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
        }

    }

    /**
     * Signs in with the stored username and the security code from the code page.
     */
    private static class LoginUserTask extends AsyncTask<Void, Void, TaskResponse<User>> {

        private final SignInActivity mActivity;
        private final String mUsername, mSecurityCode;

        private static final String FRAGMENT_TAG = "login_user_process";

        public LoginUserTask(final SignInActivity activity, final String username, final String securityCode) {
            mActivity = activity;
            mUsername = username;
            mSecurityCode = securityCode;
        }

        @Override
        protected TaskResponse<User> doInBackground(final Void... params) {
            final CatchChat catchChat = Utils.getCatchChatInstance(mActivity);
            try {
                return TaskResponse.getInstance(catchChat.loginBySecurityCode(mUsername, mSecurityCode));
            } catch (final CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPostExecute(final TaskResponse<User> response) {
            super.onPostExecute(response);
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (f instanceof DialogFragment && FragmentTrojan.getSavedFragmentState(f) == null) {
                ((DialogFragment) f).dismiss();
            }
            // Any returned user counts as success: it is wrapped as a ParcelableUser under "user",
            // set as the RESULT_OK result, and the activity finishes.
            if (response.hasData()) {
                final ParcelableUser user = new ParcelableUser(response.getData());
                final Intent data = new Intent();
                data.putExtra("user", user);
                mActivity.setResult(RESULT_OK, data);
                mActivity.finish();
            } else {
                ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_login_message), "unable_to_login");
                if (response.hasException()) {
                    Log.w("CatchChat", response.getException());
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
     * Signs in with username and password from the first page; apart from the API call and dialog
     * tag it handles results the same way as LoginUserTask.
     */
    private static class SignInByPasswordTask extends AsyncTask<Void, Void, TaskResponse<User>> {

        private final SignInActivity mActivity;
        private final String mUsername;
        private final String mPassword;

        private static final String FRAGMENT_TAG = "login_user_by_password_process";

        public SignInByPasswordTask(final SignInActivity activity, final String username, final String password) {
            mActivity = activity;
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected TaskResponse<User> doInBackground(final Void... params) {
            final CatchChat catchChat = Utils.getCatchChatInstance(mActivity);
            try {
                return TaskResponse.getInstance(catchChat.loginWithPassword(mUsername, mPassword));
            } catch (final CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPostExecute(final TaskResponse<User> response) {
            super.onPostExecute(response);
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (f instanceof DialogFragment && FragmentTrojan.getSavedFragmentState(f) == null) {
                ((DialogFragment) f).dismiss();
            }
            if (response.hasData()) {
                final ParcelableUser user = new ParcelableUser(response.getData());
                final Intent data = new Intent();
                data.putExtra("user", user);
                mActivity.setResult(RESULT_OK, data);
                mActivity.finish();
            } else {
                ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_login_message), "unable_to_login");
                if (response.hasException()) {
                    Log.w("CatchChat", response.getException());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
        }

    }
}
