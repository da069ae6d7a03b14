/*
 * Declares the account operations a client runs against the chat service: availability check,
 * sign-up, several sign-in routes returning either a User or an access token, push registration,
 * SMS verification, password reset, and profile or username changes. Every method declares
 * CatchChatException for failures. getTokenByLogin and getUser name their briretor.chat.model
 * return types in full because AccessToken and User are already imported from briretor.chat.api.
 */
package briretor.chat.api.resource;

import briretor.chat.api.AccessToken;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.NewUser;
import briretor.chat.api.User;
import briretor.chat.model.EmptyResult;

public interface AccountResources {

	CatchChatResponse checkAvailability() throws CatchChatException;

	User createUser(NewUser newUser) throws CatchChatException;

	User loginBySecurityCode(String username, String securityCode) throws CatchChatException;

	User loginWithPassword(String username, String password) throws CatchChatException;

	CatchChatResponse registerPush(String deviceToken) throws CatchChatException;

	CatchChatResponse resetToken(String username) throws CatchChatException;

	CatchChatResponse sendVerifyCodeBySMS(String countryCode, String phoneNumber) throws CatchChatException;

	/**
	 * Returns the api AccessToken, unlike getTokenByLogin below, which returns the model type.
	 */
	AccessToken signInByLogin(String login, String password, long timestamp) throws CatchChatException;

	AccessToken signInByMobile(String phoneNumber, String securityCode, long timestamp) throws CatchChatException;

	User updateProfile(String nickname, String avatar) throws CatchChatException;

	CatchChatResponse verifyPhoneNumber(String verifyCode) throws CatchChatException;

	User updateUsername(String username) throws CatchChatException;

	/**
	 * Texts a code to the phone number, for resetPassword.
	 */
	EmptyResult sendResetPasswordToken(String phoneNumber, String countryCode) throws CatchChatException;

	/**
	 * Takes the code texted by sendResetPasswordToken as verifyCode; the country code comes first
	 * here but second in that method, so argument order must be watched.
	 */
	EmptyResult resetPassword(String countryCode, String phoneNumber, String password, String passwordConfirmation,
							  String verifyCode) throws CatchChatException;

	/**
	 * The login is a username or a phone number.
	 */
	briretor.chat.model.AccessToken getTokenByLogin(String login, String password, long expires, int client)
			throws CatchChatException;

	/**
	 * The user this client is signed in as.
	 */
	briretor.chat.model.User getUser() throws CatchChatException;

}
