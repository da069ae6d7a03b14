/*
 * Runs password reset as a two-page pager that shares one pair of Back and Next buttons. The first
 * page takes a country code and phone number and asks the server to send a reset code; the second
 * takes that code and a new password. Next hands control to the current page's onNextPage, and the
 * pages call back into the activity to start background tasks. Once the code is sent, the activity
 * stores the number and advances. The reset then logs in with the new password, loads the user and
 * returns the user's fields and access token to the caller as an OK result.
 */
package briretor.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.iface.ISignInSignUpActivity;
import briretor.chat.adapter.FragmentListPagerAdapter;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.fragment.AbsSignInSignUpPageFragment;
import briretor.chat.fragment.ErrorMessageDialogFragment;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.model.AccessToken;
import briretor.chat.model.EmptyResult;
import briretor.chat.model.TaskResponse;
import briretor.chat.model.User;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.Utils;

/**
 * ISignInSignUpActivity is the interface the page fragments use to enable, relabel and advance the
 * shared Next button and pager.
 */
public class ResetPasswordActivity extends BaseActivity implements Constants, View.OnClickListener,
        ISignInSignUpActivity {

    private ViewPager mViewPager;
    private Button mBackButton, mNextButton;

    /**
     * Holds the pages in the order they were added: index 0 is the phone number page and index 1
     * the new password page.
     */
    private FragmentListPagerAdapter mPagerAdapter;

    /**
     * Set only after a reset code was sent successfully, and read when the reset task is built
     * from the second page.
     */
    private String mPhoneNumber, mCountryCode;

    /**
     * These references let a repeated Next tap be ignored while a request of the same kind is
     * still running.
     */
    private ResetPasswordAndSignInTask mResetPasswordAndSignInTask;
    private SendResetPasswordMessageTask mSendResetPasswordMessageTask;

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.sign_in_back: {
                finish();
                break;
            }
            case R.id.sign_in_next: {
                // Asks the adapter for the fragment at the current position and lets that page
                // decide what Next does.
                Fragment fragment = (Fragment) mPagerAdapter.instantiateItem(mViewPager,
                        mViewPager.getCurrentItem());
                if (fragment instanceof AbsSignInSignUpPageFragment) {
                    ((AbsSignInSignUpPageFragment) fragment).onNextPage();
                }
                // The soft keyboard is then hidden for the window of the tapped button.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                break;
            }
        }
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mBackButton = (Button) findViewById(R.id.sign_in_back);
        mNextButton = (Button) findViewById(R.id.sign_in_next);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home finishes the screen but still falls through to the superclass, whose result
                // is returned.
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mBackButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPagerAdapter = new FragmentListPagerAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setEnabled(false);
        // The order of these calls fixes the page order that gotoNextPage follows.
        mPagerAdapter.add(PhoneNumberFragment.class, null, null);
        mPagerAdapter.add(NewPasswordFragment.class, null, null);
    }

    @Override
    public void gotoNextPage() {
        // Moves forward one page unless already on the last. With the two pages here, a call on
        // page 0 shows page 1 and a call on page 1 does nothing.
        final int current = mViewPager.getCurrentItem();
        if (current < mPagerAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(current + 1);
        }
    }

    @Override
    public void setNextButtonEnabled(boolean enabled) {
        mNextButton.setEnabled(enabled);
    }

    @Override
    public Fragment getCurrentFragment() {
        // Uses the same lookup as Next, so callers get the page that Next would act on.
        return (Fragment) mPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
    }

    @Override
    public void setNextButtonText(CharSequence text) {
        mNextButton.setText(text);
    }

    private void resetPasswordAndSignIn(final String verifyCode, final String password) {
        // An empty code or password returns without a request. The phone number and country code
        // come from the fields set when the code was sent, not from the caller.
        if (TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(password)) return;
        if (mResetPasswordAndSignInTask == null
                || mResetPasswordAndSignInTask.getStatus() != AsyncTask.Status.RUNNING) {
            mResetPasswordAndSignInTask = new ResetPasswordAndSignInTask(this, mPhoneNumber, mCountryCode,
                    verifyCode, password);
            mResetPasswordAndSignInTask.execute();
        }
    }

    public void sendResetPasswordMessage(final String countryCode, final String phoneNumber) {
        // A new task starts only if none has been created or the last one is no longer running.
        if (mSendResetPasswordMessageTask == null || mSendResetPasswordMessageTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSendResetPasswordMessageTask = new SendResetPasswordMessageTask(this, phoneNumber, countryCode);
            mSendResetPasswordMessageTask.execute();
        }
    }

    /**
     * Records the number the code was sent to, for use by the reset task.
     */
    private void setPhoneNumber(String countryCode, String phoneNumber) {
        mCountryCode = countryCode;
        mPhoneNumber = phoneNumber;
    }

    /**
     * Second page: a verification code field and a new password field, with Next enabled only
     * while both are non-empty.
     */
    public static class NewPasswordFragment extends AbsSignInSignUpPageFragment implements TextWatcher {

        private EditText mEditPassword, mEditVerifyCode;

        @Override
        public void afterTextChanged(final Editable s) {

        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Listeners are added here because the fields are looked up in onViewCreated, which
            // runs earlier.
            mEditVerifyCode.addTextChangedListener(this);
            mEditPassword.addTextChangedListener(this);
        }

        @Override
        public void onNextPage() {
            final ISignInSignUpActivity activity = getISignInSignUpActivity();
            // Acts only when the page is hosted by a ResetPasswordActivity.
            if (activity instanceof ResetPasswordActivity) {
                String verifyCode = ParseUtils.parseString(mEditVerifyCode.getText());
                String password = ParseUtils.parseString(mEditPassword.getText());
                // The password field must be visible and non-empty. An empty code is rejected
                // later by resetPasswordAndSignIn.
                if (mEditPassword.isShown() && !TextUtils.isEmpty(password)) {
                    ((ResetPasswordActivity) activity).resetPasswordAndSignIn(verifyCode, password);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_reset_password_new, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mEditVerifyCode = (EditText) view.findViewById(R.id.verify_code);
            mEditPassword = (EditText) view.findViewById(R.id.new_password);
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {
            // Each edit in either field recomputes whether Next is enabled.
            updateNextButton();
        }

        @Override
        public void setUserVisibleHint(final boolean isVisibleToUser) {
            // The Next button is shared by all pages, so when this page becomes visible its own
            // rule is applied to the button again.
            super.setUserVisibleHint(isVisibleToUser);
            updateNextButton();
        }

        @Override
        protected void updateNextButton() {
            final ISignInSignUpActivity activity = getISignInSignUpActivity();
            final EditText editVerifyCode = mEditVerifyCode;
            final EditText editPassword = mEditPassword;
            // Returns early while the activity or either field is not yet available, since the
            // visibility hint can arrive before the view exists.
            if (activity == null || editVerifyCode == null || editPassword == null) return;
            activity.setNextButtonEnabled(!TextUtils.isEmpty(editVerifyCode.getText())
                    && !TextUtils.isEmpty(editPassword.getText()));
        }

    }

    /**
     * First page: reuses the sign-up phone number form and, on Next, asks the activity to send a
     * reset code.
     */
    public static class PhoneNumberFragment extends SignUpActivity.AbsPhoneNumberFragment {
        @Override
        public void onNextPage() {
            // The cast assumes this page is hosted by a ResetPasswordActivity; with no host it
            // does nothing.
            ResetPasswordActivity activity = (ResetPasswordActivity) getISignInSignUpActivity();
            if (activity == null) return;
            String countryCode = ParseUtils.parseString(getCountryCode());
            String phoneNumber = ParseUtils.parseString(getPhoneNumber());
            activity.sendResetPasswordMessage(countryCode, phoneNumber);
        }
    }

    /**
     * Requests a reset code for the number and, on success, records the number and moves to the
     * password page.
     */
    private static class SendResetPasswordMessageTask extends AsyncTask<Object, Object, TaskResponse<EmptyResult>> {

        private static final String FRAGMENT_TAG = "send_reset_password_message";
        /**
         * Tag under which the error dialog of this task is shown.
         */
        private static final String UNABLE_TO_SEND_RESET_PASSWORD = "unable_to_send_reset_password_message";


        private final ResetPasswordActivity mActivity;
        private final String mPhoneNumber, mCountryCode;

        private SendResetPasswordMessageTask(ResetPasswordActivity activity, String phoneNumber, String countryCode) {
            mActivity = activity;
            mPhoneNumber = phoneNumber;
            mCountryCode = countryCode;
        }

        @Override
        protected TaskResponse<EmptyResult> doInBackground(final Object... params) {
            CatchChat catchChat = Utils.getCatchChatInstance(mActivity);
            try {
                // This call takes the number before the country code, the reverse of
                // sendResetPasswordMessage's parameter order.
                return TaskResponse.getInstance(catchChat.sendResetPasswordToken(mPhoneNumber, mCountryCode));
            } catch (CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPostExecute(TaskResponse<EmptyResult> response) {
            super.onPostExecute(response);
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            // Dismissal is skipped when FragmentTrojan reports saved state for the dialog
            // fragment; otherwise it is dismissed with state loss allowed.
            if (f instanceof DialogFragment && FragmentTrojan.getSavedFragmentState(f) == null) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
            // Three outcomes: with data, the number is stored and the pager advances; with an
            // exception, the API's message is shown, or a fixed message when it has none; with
            // neither, the fixed message is shown too.
            if (response.hasData()) {
                mActivity.setPhoneNumber(mCountryCode, mPhoneNumber);
                mActivity.gotoNextPage();
            } else if (response.hasException()) {
                Log.w("CatchChat", response.getException());
                Exception exception = response.getException();
                String errorMessage = Utils.getApiErrorMessage(exception);
                if (TextUtils.isEmpty(errorMessage)) {
                    ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string
                            .unable_to_send_security_code_message), UNABLE_TO_SEND_RESET_PASSWORD);
                } else {
                    ErrorMessageDialogFragment.show(mActivity, errorMessage,
                            UNABLE_TO_SEND_RESET_PASSWORD);
                }
            } else {
                ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string
                        .unable_to_send_security_code_message), UNABLE_TO_SEND_RESET_PASSWORD);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
        }

    }

    /**
     * Pairs the loaded user with the login token so onPostExecute can put both into the result
     * intent.
     */
    private static class SignInResult {
        User user;
        AccessToken token;

        public SignInResult(User user, AccessToken token) {
            this.user = user;
            this.token = token;
        }
    }

    /**
     * Resets the password, logs in with it and loads the user in one background run. The first
     * failure ends the chain and becomes the response's exception.
     */
    private static class ResetPasswordAndSignInTask extends AsyncTask<Void, Void, TaskResponse<SignInResult>> {

        private static final String FRAGMENT_TAG = "login_user_by_password_process";

        private final ResetPasswordActivity mActivity;
        private final String mPhoneNumber, mCountryCode, mVerifyCode, mPassword;

        public ResetPasswordAndSignInTask(ResetPasswordActivity activity, String phoneNumber, String countryCode, String
                verifyCode, String password) {
            mActivity = activity;
            mPhoneNumber = phoneNumber;
            mCountryCode = countryCode;
            mVerifyCode = verifyCode;
            mPassword = password;
        }


        @Override
        protected void onPostExecute(TaskResponse<SignInResult> response) {
            super.onPostExecute(response);
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            // The progress dialog is dismissed under the same saved-state condition as in the
            // code-sending task.
            if (f instanceof DialogFragment && FragmentTrojan.getSavedFragmentState(f) == null) {
                ((DialogFragment) f).dismiss();
            }
            if (response.hasData()) {
                SignInResult result = response.getData();
                // The caller receives the user's id, name, username, nickname, avatar URL and
                // token as extras under these keys.
                Intent intent = new Intent();
                intent.putExtra("id", result.user.getId());
                intent.putExtra("name", result.user.getName());
                intent.putExtra("username", result.user.getUsername());
                intent.putExtra("nickname", result.user.getNickname());
                intent.putExtra("avatar_url", result.user.getAvatarUrl());
                intent.putExtra("token", result.token.getAccessToken());
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            } else {
                // Any response without data shows an error dialog; getErrorMessage is given a
                // fallback string resource.
                String errorMessage = Utils.getErrorMessage(mActivity, response.getException(),
                        R.string.unable_to_login_message);
                ErrorMessageDialogFragment.show(mActivity, errorMessage, "unable_to_login");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
        }

        @Override
        protected TaskResponse<SignInResult> doInBackground(final Void... params) {
            CatchChat catchChat = Utils.getCatchChatInstance(mActivity);
            try {
                // The new password is passed for two of the parameters, and the stored country
                // code and number pick the account.
                catchChat.resetPassword(mCountryCode, mPhoneNumber, mPassword, mPassword, mVerifyCode);
                // Login uses the phone number without the country code; the last two arguments are
                // passed as they stand.
                AccessToken token = catchChat.getTokenByLogin(mPhoneNumber, mPassword, 0L, 2);
                // A second client built from the new token fetches the signed-in user.
                CatchChat instance = Utils.getCatchChatInstanceByToken(mActivity, token.getAccessToken());
                User user = instance.getUser();
                return TaskResponse.getInstance(new SignInResult(user, token));
            } catch (CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }
    }
}
